/*
 * Runs a one-lap qualifying and race on track 12, then types a name on the keypad and checks that
 * the race time is kept under that name, both in the best-times list and in record 13.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class RaceTest {

    @Test
    public void qualifiesRacesFromTheGridPlaceToTheFinishAndKeepsTheTimeUnderTheNameTyped() throws Exception {
        Phone phone = new Phone();
        phone.setting(4, 18); // race laps 3 -> 20 -> 1
        phone.chooseTrack(1, 12); // race, Hungary
        phone.press(Phone.SELECT); // qualifying
        assertFalse(phone.is("inMenu"));
        phone.waitForStart();
        phone.drive(() -> phone.is("inMenu"), 240000);

        // the grid: the player's place is where the lap time falls among the others
        long lap = (Long) phone.get("RoadScene", "lastLapTime");
        // The grid holds nine times in ascending order, and the place is the 1-based position of
        // the player's lap. Every time above it is lower, and the next one, if any, is not lower.
        // For example, a lap of 55000 after 50000 and before 60000 gives place 2.
        int place = phone.num("RacingGameCanvas", "gridPosition");
        long[] grid = (long[]) phone.get("RacingGameCanvas", "bestTimes");
        assertEquals(9, grid.length);
        assertEquals(lap, grid[place - 1]);
        for (int i = 0; i < place - 1; i++) {
            assertTrue(grid[i] < lap);
        }
        assertTrue(place == 9 || grid[place] >= lap);

        phone.press(Phone.RIGHT_SOFT, Phone.SELECT); // the race menu, start the race
        // The race starts with the player's rank equal to the grid place.
        assertEquals(place, phone.num("EnemyManager", "rank"));
        assertFalse((Boolean) phone.get("EnemyManager", "noOpponents"));
        phone.waitForStart();
        phone.drive(() -> phone.is("inMenu"), 240000);
        phone.waitFor(() -> !phone.is("showingSplash"), 10000);

        assertTrue(phone.is("inRace"));
        int rank = phone.num("EnemyManager", "rank");
        assertTrue("place " + rank, rank >= 1 && rank <= 9);
        long time = (Long) phone.get("RoadScene", "lastLapTime");
        assertTrue("time " + time, time > 40000 && time < 120000);

        // Each sleep lets the letter being tapped be taken, so the next taps begin a new letter
        // instead of stepping on from the last one.
        phone.press(Phone.LEFT_SOFT, 50, 50); // name: B
        Thread.sleep(500);
        phone.press(54, 54, 54); // o
        Thread.sleep(500);
        phone.press(50, 50); // b
        phone.press(Phone.RIGHT_SOFT); // name done
        assertEquals("Bob ", phone.get("RacingGameCanvas", "playerName"));
        phone.press(Phone.RIGHT_SOFT); // OK: the race menu, on the best times
        phone.press(Phone.SELECT);
        assertTrue(phone.is("showHighScores"));
        assertEquals(time, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[0]);
        assertEquals("Bob ", ((String[]) phone.get("RacingGameCanvas", "bestNames"))[0]);

        // Record 13 starts with the track's best time as a long, followed by its name in UTF.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(phone.record(13)));
        assertEquals(time, record.readLong());
        assertEquals("Bob ", record.readUTF());
    }
}
