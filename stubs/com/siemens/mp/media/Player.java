/*
 * Stand-in for the Siemens phone's com.siemens.mp.media.Player, which no registry serves.
 * Each call goes to the emulator's javax.microedition.media player; getState keeps its values
 * (400 is started).
 */
package com.siemens.mp.media;

public class Player {

    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public int getState() {
        return player.getState();
    }

    public void realize() throws Exception {
        player.realize();
    }

    public void prefetch() throws Exception {
        player.prefetch();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void start() throws Exception {
        player.start();
    }

    public void stop() throws Exception {
        player.stop();
    }
}
