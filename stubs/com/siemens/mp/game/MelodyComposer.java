/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.MelodyComposer, which no registry
 * serves. It keeps the notes appended at the tempo set; getMelody() hands them on as a Melody.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {

    private int bpm = 120;
    private Vector notes = new Vector();

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    /**
     * Appends a note: note 0 is middle C, each step a semitone up; length 4 is one beat,
     * each step up halves it.
     */
    public void appendNote(int note, int length) {
        notes.addElement(new int[]{60 + note, 60000 * 16 / (bpm << length)});
    }

    public Melody getMelody() {
        int[][] tones = new int[notes.size()][];
        notes.copyInto(tones);
        return new Melody(tones);
    }

    public void resetMelody() {
        notes = new Vector();
    }
}
