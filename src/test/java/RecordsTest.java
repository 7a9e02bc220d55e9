/*
 * Stores a track record and a season record by calling the game's insertBestTime and
 * loadOrSaveTimes in the event thread. It then opens the records menus to check what each list
 * shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void theTrackRecordsAndTheSeasonRecordsAreListed() throws Exception {
        Phone phone = new Phone();
        // a track record and a season record, stored as a race and a season store them
        Class<?>[] insert = {long.class, byte.class, String.class};
        Class<?>[] save = {boolean.class, int.class};
        phone.call("RacingGameCanvas", "insertBestTime", insert, 61234L, (byte) 4, "Ann ");
        phone.call("RacingGameCanvas", "loadOrSaveTimes", save, true, 5);
        // A season total goes in as negative points, so -24 stands for 24 points, and a larger
        // total sorts ahead of it in the ascending list.
        phone.call("RacingGameCanvas", "insertBestTime", insert, -24L, (byte) 34, "Ann ");
        phone.call("RacingGameCanvas", "loadOrSaveTimes", save, true, 34);

        phone.pressTimes(Phone.DOWN, 3);
        phone.press(Phone.SELECT, Phone.SELECT); // records, track records
        phone.press(Phone.SELECT); // Australia: nothing yet
        assertTrue(phone.is("showHighScores"));
        assertFalse((Boolean) Phone.field(phone.canvas, "hasTimes"));
        phone.press(Phone.RIGHT_SOFT, Phone.SELECT); // back to the track list
        // Four DOWN presses from Australia reach index 4, the track filled above through slot 4
        // and saved with 5.
        phone.pressTimes(Phone.DOWN, 4);
        phone.press(Phone.SELECT); // Spain
        assertEquals(61234L, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[0]);
        assertEquals("Ann ", ((String[]) phone.get("RacingGameCanvas", "bestNames"))[0]);
        // hasTimes is read only after a short sleep, so a frame has passed.
        Thread.sleep(100);
        assertTrue((Boolean) Phone.field(phone.canvas, "hasTimes"));

        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT); // season records
        assertTrue(phone.is("showHighScores"));
        assertTrue(phone.is("showSeasonRecords"));
        assertEquals(-24L, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[0]);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.is("showHighScores"));
        assertSame(phone.get("RacingGameCanvas", "recordsMenuItems"), phone.get("RacingGameCanvas", "currentMenu"));
    }
}
