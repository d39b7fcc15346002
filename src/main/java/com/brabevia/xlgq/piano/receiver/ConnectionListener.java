package com.brabevia.xlgq.piano.receiver;

import android.hardware.usb.UsbDevice;

/**
 * Hears of pianos being plugged, unplugged, allowed, connected and disconnected.
 */
public interface ConnectionListener {
    void onBluetoothConnectState(int channelId, int connectState);

    void onUsbConnectState(int channelId, int connectState);

    /**
     * Called with the USB device whose permission request was refused.
     */
    void onNoPermission(UsbDevice usbDevice);

    void onDeviceAttach(UsbDevice usbDevice);

    void onDeviceDetach(UsbDevice usbDevice);
}
