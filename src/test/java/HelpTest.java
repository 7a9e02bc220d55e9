/*
 * Opens keypad help and then the credits from the main menu, checking that only the left soft key
 * closes help and that DOWN scrolls the credits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {

    @Test
    public void keysHelpAndCreditsOpenAndClose() throws Exception {
        Phone phone = new Phone();
        phone.pressTimes(Phone.DOWN, 5);
        phone.press(Phone.SELECT);
        assertTrue(phone.is("showKeypadHelp"));
        phone.press(Phone.RIGHT_SOFT); // not the way out, and no exit either
        assertTrue(phone.is("showKeypadHelp"));
        assertNotNull(Phone.field(phone.midlet, "screen"));
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.is("showKeypadHelp"));

        phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.is("showCredits"));
        phone.press(Phone.DOWN);
        assertEquals(-10, ((Integer) Phone.field(phone.canvas, "menuScroll")).intValue());
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.is("showCredits"));
        // Five DOWN presses reached keypad help at index 5; one more reached the credits, and
        // closing them leaves the menu on that item.
        assertEquals(6, phone.num("RacingGameCanvas", "menuIndex"));
    }
}
