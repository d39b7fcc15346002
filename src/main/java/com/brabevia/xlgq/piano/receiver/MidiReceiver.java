package com.brabevia.xlgq.piano.receiver;

/**
 * Hears what is played on one channel's piano.
 */
public interface MidiReceiver {
    void onNoteOn(int id, int note, int velocity);

    /**
     * A note-on with velocity 0 also reaches the game as a note-off, as key 62 does in
     * UsbPianoTest.
     */
    void onNoteOff(int id, int note, int velocity);

    /**
     * Called once for each program change, with the program number, e.g. 5.
     */
    void onProgramChange(int id, int program);

    void onSystemMessage(int id, int message);

    void onCustomMessage(int switchMode, int type);
}
