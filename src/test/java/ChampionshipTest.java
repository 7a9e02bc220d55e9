import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ChampionshipTest {

    @Test
    public void aSeasonRunsTheTracksInOrderScoresThePlacesAndEndsInTheSeasonRecords() throws Exception {
        Phone phone = new Phone();
        // Selecting race laps 18 times wraps the count round to 1, so every race below is a single
        // lap.
        phone.setting(4, 18); // race laps 3 -> 20 -> 1
        phone.pressTimes(Phone.DOWN, 2);
        phone.press(Phone.SELECT); // championship: a new season
        assertEquals(0, phone.num("RacingGameCanvas", "menuIndex")); // the first track
        phone.press(Phone.SELECT, Phone.SELECT); // Australia, qualifying
        assertEquals(0, phone.num("RoadScene", "roadIndex"));
        phone.waitForStart();
        phone.drive(() -> phone.is("inMenu"), 240000);
        phone.press(Phone.RIGHT_SOFT, Phone.SELECT); // the grid, start the race
        phone.waitForStart();
        phone.drive(() -> phone.is("inMenu"), 240000);
        phone.waitFor(() -> !phone.is("showingSplash"), 10000);
        int place = phone.num("EnemyManager", "rank");
        phone.press(Phone.RIGHT_SOFT); // OK: the next track
        // Record 36 holds one long per track in track order; slot 0 is the place from the first
        // track.
        assertEquals(place, season(phone)[0]);
        assertEquals(1, phone.num("RacingGameCanvas", "menuIndex"));

        // Malaysia: into the wall until the damage runs out
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        phone.waitForStart();
        // Key 1 held with no steering back runs the car off the road until the damage ends the
        // race.
        phone.keyDown(49);
        phone.waitFor(() -> phone.is("inMenu"), 60000);
        // Place 11 marks a race ended by damage rather than a finishing place.
        assertEquals(11, phone.num("EnemyManager", "rank"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, season(phone)[1]);

        // the standings, the season records, then continue
        phone.press(Phone.RIGHT_SOFT); // the main menu
        phone.pressTimes(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        // With a season running, championship opens the season menu instead of starting anew.
        assertSame(phone.get("RacingGameCanvas", "seasonMenuItems"), phone.get("RacingGameCanvas", "currentMenu"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(phone.is("showStandings"));
        // The standings reuse the bestTimes array: one place per track, and -1 for a track not yet
        // raced.
        long[] standings = (long[]) phone.get("RacingGameCanvas", "bestTimes");
        assertEquals(place, standings[0]);
        assertEquals(11, standings[1]);
        assertEquals(-1, standings[2]);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT); // close, the season records
        assertTrue(phone.is("showSeasonRecords"));
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT); // close, continue
        assertTrue(phone.is("inTrackList"));
        // Continue goes on at the first track without a place, here index 2.
        assertEquals(2, phone.num("RacingGameCanvas", "menuIndex"));

        // the other tracks: each race left at once, place 9
        for (int track = 2; track < 16; track++) {
            phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
            assertEquals(track, phone.num("RoadScene", "roadIndex"));
            // The crash from the race before must not carry over into the next track.
            assertFalse((Boolean) phone.get("EnemyManager", "crashed")); // the wreck is gone
            phone.press(Phone.RIGHT_SOFT);
            // Gives the result screen time to come up before the second RIGHT_SOFT confirms it.
            Thread.sleep(100);
            phone.press(Phone.RIGHT_SOFT);
        }
        // Index 15 is the last of the 16 tracks.
        assertEquals(9, season(phone)[15]);

        // the season's total, in points, goes into the season records
        int points = ((byte[]) phone.get("RacingGameCanvas", "pointsTable"))[place];
        assertTrue(phone.is("showSeasonRecords"));
        // Season totals are stored negated, so the ascending record list puts the highest total
        // first.
        assertEquals(-points, ((long[]) phone.get("RacingGameCanvas", "bestTimes"))[0]);
        assertEquals(-points, new DataInputStream(new ByteArrayInputStream(phone.record(34))).readLong());
    }

    /** The running season's places, record 36. */
    static long[] season(Phone phone) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.record(36)));
        long[] places = new long[16];
        for (int i = 0; i < 16; i++) {
            places[i] = in.readLong();
        }
        return places;
    }
}
