package com.brabevia.xlgq.piano.common;

/**
 * Turns the bytes a piano sends into events for PianoManager.
 */
public interface Decoder {
    /**
     * Called with each batch of bytes read from the piano; only the first length bytes of data are
     * meant to be used.
     */
    void onBytesReceived(int length, byte[] data);
}
