import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void eachSettingChangesAndAllAreSavedWhenLeavingTheSettings() throws Exception {
        Phone phone = new Phone();
        phone.pressTimes(Phone.DOWN, 4);
        phone.press(Phone.SELECT); // settings
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT); // sound off, music off
        assertFalse(phone.is("soundOn"));
        assertFalse(phone.is("musicOn"));
        phone.press(Phone.DOWN, Phone.SELECT); // level hard
        // Hard sets difficulty to 40; easy is 25.
        assertEquals(40, phone.num("EnemyManager", "difficulty"));
        phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT); // qualifying laps 2, race laps 4
        phone.press(Phone.DOWN, Phone.SELECT); // name
        assertTrue(phone.is("enteringName"));
        // 50 to 54 type five letters; the sixth key (55) only ends the entry.
        phone.press(50, 51, 52, 53, 54, 55); // five letters, and a sixth key ends the name
        assertFalse(phone.is("enteringName"));
        phone.press(Phone.SELECT); // the name again: nothing of the last one is left
        phone.press(52); // g
        Thread.sleep(500);
        // Key 52 three times gives i, and key 53 three times gives l.
        phone.press(52, 52, 52, 53, 53, 53); // the same key after a pause begins again: i, l
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT); // name done, leave the settings

        assertSame(phone.get("RacingGameCanvas", "mainMenuItems"), phone.get("RacingGameCanvas", "currentMenu"));
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(phone.record(33)));
        assertFalse(settings.readBoolean()); // music
        assertFalse(settings.readBoolean()); // sound
        assertEquals(40, settings.readByte()); // level
        assertEquals(2, settings.readByte()); // qualifying laps
        assertEquals(4, settings.readByte()); // race laps
        assertEquals("Gil ", settings.readUTF());

        // a race on the hard level is run to those settings
        phone.chooseTrack(1, 0);
        phone.press(Phone.DOWN, Phone.SELECT);
        // Four race laps give a lapTarget of 5.
        assertEquals(5, phone.num("RacingGameCanvas", "lapTarget"));
        assertEquals(3000, phone.num("EnemyManager", "offsetMax"));
    }
}
