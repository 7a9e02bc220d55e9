/*
 * Exits from the main menu with the right soft key, then checks that the MIDlet is gone and that
 * settings record 33, one byte long after the splash, now holds the settings written on exit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuSavesTheSettingsAndDestroysTheMidlet() throws Exception {
        Phone phone = new Phone();
        assertEquals(1, phone.record(33).length); // the splash's empty settings record
        phone.keyDown(Phone.RIGHT_SOFT);

        assertNull(Phone.field(phone.midlet, "screen"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // The fields are read in the order the game writes them: two booleans, three bytes, then a
        // UTF name.
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(phone.record(33)));
        assertTrue(settings.readBoolean());
        assertTrue(settings.readBoolean());
        assertEquals(25, settings.readByte());
        assertEquals(1, settings.readByte());
        assertEquals(3, settings.readByte());
        assertEquals("Plyr ", settings.readUTF());
    }
}
