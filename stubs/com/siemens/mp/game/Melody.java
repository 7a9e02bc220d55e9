/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.Melody, which no registry serves.
 * play() hands its notes one after another to the emulator's Manager.playTone, in a
 * thread of its own, so that the game loop goes on.
 */
package com.siemens.mp.game;

import javax.microedition.media.Manager;

public class Melody implements Runnable {

    // each tone: MIDI note, length in milliseconds
    private final int[][] tones;

    Melody(int[][] tones) {
        this.tones = tones;
    }

    public void play() {
        new Thread(this).start();
    }

    public void run() {
        try {
            for (int i = 0; i < tones.length; i++) {
                Manager.playTone(tones[i][0], tones[i][1], 100);
                Thread.sleep(tones[i][1]);
            }
        } catch (Exception e) {
        }
    }
}
