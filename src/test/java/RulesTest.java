/*
 * Calls the game's own static methods through Phone.call and drives its menus to check the rules
 * for best-time lists, grid places, season points, time format, name entry and menu wrap-around.
 * One Phone is shared by the tests. Before each test after the first, restart loads the game
 * classes anew over the same in-memory record store, so records written in one test remain for the
 * next.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, each case on a game started anew with the same records. */
public class RulesTest {

    /**
     * The field is static, so the emulator starts only once.
     */
    static Phone phone;
    static final Class<?>[] INSERT = {long.class, byte.class, String.class};
    static final Class<?>[] SAVE = {boolean.class, int.class};

    @Before
    public void start() throws Exception {
        if (phone == null) {
            phone = new Phone();
        } else {
            phone.restart();
        }
    }

    /**
     * Returns the index where the time went into the list, or -1 when it did not go in.
     */
    byte insert(long time, int slot, String name) throws Exception {
        return (Byte) phone.call("RacingGameCanvas", "insertBestTime", INSERT, time, (byte) slot, name);
    }

    /**
     * Returns the grid place, from 1 to 9, for the qualifying lap.
     */
    int place(long lap) throws Exception {
        return (Byte) phone.call("EnemyManager", "insertHighScore", new Class<?>[]{long.class}, lap);
    }

    /**
     * Returns the first long of a record, the time at the top of its list.
     */
    long firstTime(int record) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(phone.record(record))).readLong();
    }

    @Test
    public void aBestTimeGoesInAtItsPlaceAndThoseBelowShiftDown() throws Exception {
        long[] times = {60000, 50000, 55000, 70000, 65000, 80000};
        // Each place is an index among the times inserted so far. 55000 lands after 50000 at index
        // 1, and 70000 after 50000, 55000 and 60000 at index 3.
        int[] places = {0, 0, 1, 3, 3, 5};
        for (int i = 0; i < times.length; i++) {
            assertEquals(places[i], insert(times[i], 3, "P" + i));
            phone.call("RacingGameCanvas", "loadOrSaveTimes", SAVE, true, 4);
        }
        assertArrayEquals(new long[]{50000, 55000, 60000, 65000, 70000, 80000},
                (long[]) phone.get("RacingGameCanvas", "bestTimes"));
        assertArrayEquals(new String[]{"P1", "P2", "P0", "P4", "P3", "P5"},
                (String[]) phone.get("RacingGameCanvas", "bestNames"));
        // Six times fill the list, so a slower time is refused. A faster one goes in at the top
        // and drops the slowest.
        assertEquals(-1, insert(90000, 3, "Slow")); // the list is full
        assertEquals(-1, insert(999999, 0, "None")); // no lap
        assertEquals(0, insert(40000, 3, "Fast"));
        assertEquals(70000, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[5]); // 80000 dropped
    }

    @Test
    public void theHardLevelKeepsItsOwnRecords() throws Exception {
        // Selecting the level item once toggles it, so the same call at the end restores easy for
        // the tests that follow on the shared store.
        phone.setting(2, 1); // hard
        insert(61000, 0, "Hard");
        phone.call("RacingGameCanvas", "loadOrSaveTimes", SAVE, true, 1);
        insert(-7, 34, "Hard");
        phone.call("RacingGameCanvas", "loadOrSaveTimes", SAVE, true, 34);
        phone.pressTimes(Phone.DOWN, 2);
        phone.press(Phone.SELECT); // a new season
        // On the hard level, saving to 1 writes record 17 and saving to 34 writes record 35. The
        // new season puts -1 at the front of record 37, and the easy records 1, 34 and 36 keep
        // their values.
        assertEquals(61000, firstTime(17));
        assertNotEquals(61000, firstTime(1));
        assertEquals(-7, firstTime(35));
        assertNotEquals(-7, firstTime(34));
        assertEquals(-1, firstTime(37));
        assertNotEquals(-1, firstTime(36));
        phone.press(Phone.RIGHT_SOFT);
        phone.setting(2, 1); // easy again
    }

    @Test
    public void theSeasonCountsThePointsOfEachPlaceAndNoneForPlaceEleven() throws Exception {
        // Fifteen tracks are already placed and -1 marks the last one as not run, so continuing
        // the season goes to index 15. Place 11 scores nothing.
        long[] places = {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 1, 2, 3, 11, 9, -1};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < places.length; i++) {
            out.writeLong(places[i]);
        }
        RecordStore store = RecordStore.openRecordStore("EveryThing", false);
        store.setRecord(36, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        phone.pressTimes(Phone.DOWN, 2);
        phone.press(Phone.SELECT, Phone.SELECT); // championship, continue
        assertEquals(15, phone.num("RacingGameCanvas", "menuIndex"));
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT); // Japan: start the race
        phone.press(Phone.RIGHT_SOFT); // left at once: place 9
        Thread.sleep(100);
        phone.press(Phone.RIGHT_SOFT);
        // Place 9 also adds nothing, so the total stays 63 and is stored negated.
        assertTrue(phone.is("showSeasonRecords"));
        // 10+8+6+5+4+3+2+1 + 10+8+6
        assertEquals(-63, firstTime(34));
    }

    @Test
    public void theQualifyingLapPlacesThePlayerOnTheGrid() throws Exception {
        assertEquals(9, place(0)); // no lap timed
        assertEquals(1, place(1000));
        // Each call writes the lap into the nine-entry grid. 999999 leaves -1 in the last slot,
        // yet still gives place 9.
        assertEquals(1000L, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[0]);
        assertEquals(9, place(500000));
        assertEquals(500000L, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[8]);
        assertEquals(9, place(999999));
        assertEquals(-1L, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[8]);
    }

    @Test
    public void timesReadAsMinutesSecondsAndMilliseconds() throws Exception {
        // 61234 ms is 1 minute, 1 second and 234 ms, hence 1:01.234, with seconds and milliseconds
        // zero-padded.
        Class<?>[] time = {long.class};
        assertEquals("1:01.234", phone.call("RacingGameCanvas", "formatTime", time, 61234L));
        assertEquals("0:05.007", phone.call("RacingGameCanvas", "formatTime", time, 5007L));
        assertEquals("0:00.060", phone.call("RacingGameCanvas", "formatTime", time, 60L));
        // Both 999999 and -1 read as unset and show the string that getStringUpper(42) returns.
        Object notSet = phone.call("RacingGameCanvas", "getStringUpper", new Class<?>[]{int.class}, 42);
        assertEquals(notSet, phone.call("RacingGameCanvas", "formatTime", time, 999999L));
        assertEquals(notSet, phone.call("RacingGameCanvas", "formatTime", time, -1L));
    }

    @Test
    public void aNameIsTypedByTappingKeysUpToFiveLetters() throws Exception {
        phone.pressTimes(Phone.DOWN, 4);
        phone.press(Phone.SELECT);
        phone.pressTimes(Phone.DOWN, 5);
        phone.press(Phone.SELECT); // name
        phone.press(50, 50, 50);
        assertEquals("c", phone.get("RacingGameCanvas", "currentLetter"));
        phone.press(50);
        assertEquals("a", phone.get("RacingGameCanvas", "currentLetter")); // round again
        // The pending letter is taken in upper case as the first of the name. Key 3 starts its own
        // letter, which is taken after the pause.
        phone.press(51); // another key takes the letter
        assertEquals("A", phone.get("RacingGameCanvas", "playerName"));
        Thread.sleep(500); // so does a pause
        assertEquals("Ad", phone.get("RacingGameCanvas", "playerName"));
        assertEquals("_", phone.get("RacingGameCanvas", "currentLetter"));
        // Each different key takes the pending letter, and four taps of 9 give z. That fifth
        // letter ends name entry, and the letter from the last tap is not added.
        phone.press(52, 53, 57, 57, 57, 57, 54);
        Thread.sleep(500);
        assertEquals("Adgjz", phone.get("RacingGameCanvas", "playerName"));
        assertFalse(phone.is("enteringName"));
    }

    @Test
    public void menusGoRoundAtBothEnds() throws Exception {
        // From item 0, UP wraps to the last item, 6, and DOWN wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(6, phone.num("RacingGameCanvas", "menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("RacingGameCanvas", "menuIndex"));
    }
}
