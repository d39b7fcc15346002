package com.brabevia.xlgq.piano.common;

import com.brabevia.xlgq.piano.utils.Constants;

/**
 * One connected piano, USB or Bluetooth, as PianoManager keeps it in its channel list.
 *
 * @param <T> the platform device it stands for (UsbDevice or BluetoothDevice)
 */
public interface IDevice<T> {
    /**
     * True when this object stands for the given platform device.
     */
    boolean match(T device);

    /**
     * For UsbMidiDevice this returns true even after an open that found no MIDI endpoints.
     */
    boolean close();

    boolean isConnected();

    void noteOn(int channel, int note, int velocity);

    void noteOff(int channel, int note, int velocity);

    void setParameter(int property, int value);

    int getParameter(int property);

    String getVersion(int property);

    Constants.DeviceType getDeviceType();
}
