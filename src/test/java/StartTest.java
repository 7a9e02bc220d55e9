/*
 * Starts the game and checks that the splash made 37 records and left the main menu. It then turns
 * sound off, exits and restarts to see the setting read back from the same store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashCreatesTheRecordsThenTheMenuShowsAndSettingsComeBackAtTheNextStart() throws Exception {
        Phone phone = new Phone();
        assertEquals(37, phone.records());
        assertFalse(phone.is("showingSplash"));
        assertSame(phone.get("RacingGameCanvas", "mainMenuItems"), phone.get("RacingGameCanvas", "currentMenu"));

        phone.pressTimes(Phone.DOWN, 4);
        phone.press(Phone.SELECT, Phone.SELECT, Phone.RIGHT_SOFT); // settings: sound off, back
        phone.keyDown(Phone.RIGHT_SOFT); // exit
        assertNull(Phone.field(phone.midlet, "screen"));

        phone.restart();
        assertFalse(phone.is("soundOn"));
        assertTrue(phone.is("musicOn"));
    }
}
