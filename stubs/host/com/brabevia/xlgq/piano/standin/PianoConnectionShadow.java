package com.brabevia.xlgq.piano.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB connection to a stand-in piano (Robolectric's own shadow cannot feed a
 * bulk IN read): IN reads take the piano's pending packets, OUT writes go to the piano. A
 * connection stays with the piano that was plugged in when it was first used.
 */
@Implements(UsbDeviceConnection.class)
public class PianoConnectionShadow {
    private StandInPiano piano;

    synchronized StandInPiano piano() {
        if (piano == null) {
            piano = StandInPiano.plugged;
        }
        return piano;
    }

    /**
     * Ignores timeout; Android's bulkTransfer honours it, 0 meaning no limit.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (piano() == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? piano.read(buffer, length) : piano.write(buffer, length);
    }
}
