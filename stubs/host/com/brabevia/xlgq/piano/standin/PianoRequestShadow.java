package com.brabevia.xlgq.piano.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stand-in for a queued USB request to a stand-in piano (Robolectric's own shadow reads on an OUT
 * endpoint and blocks): an OUT request's bytes go to the piano.
 */
@Implements(UsbRequest.class)
public class PianoRequestShadow {
    private StandInPiano piano;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.piano = ((PianoConnectionShadow) Shadow.extract(connection)).piano();
        this.endpoint = endpoint;
        return piano != null;
    }

    /**
     * IN requests return false here; Android queues them as reads.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (piano == null || endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return false;
        }
        byte[] data = new byte[length];
        buffer.get(data);
        return piano.write(data, length) == length;
    }
}
