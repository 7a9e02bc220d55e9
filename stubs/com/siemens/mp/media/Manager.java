/*
 * Stand-in for the Siemens phone's com.siemens.mp.media.Manager, which no registry serves.
 * It hands the data on to the emulator's javax.microedition.media player, which calls
 * MIDI "audio/midi" where the phone says "audio/x-mid".
 */
package com.siemens.mp.media;

import java.io.InputStream;

public class Manager {

    public static Player createPlayer(InputStream stream, String type) throws Exception {
        if (type.equals("audio/x-mid")) {
            type = "audio/midi";
        }
        return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
    }
}
