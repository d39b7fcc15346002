package com.brabevia.xlgq.piano.common;

/**
 * Turns the app's commands into the bytes a piano reads.
 */
public interface Encoder {
    void onNoteOn(int channel, int note, int velocity);

    void onNoteOff(int channel, int note, int velocity);

    void onProgramChange(int channel, int program);

    /**
     * A varargs parameter, so a caller may pass either separate bytes or one byte[].
     */
    void onSystemMessage(byte... message);

    boolean beginBlock();

    void endBlock();
}
