/*
 * Starts practice on track 12 and drives two laps with Phone.drive. It checks that the road has no
 * opponents and that the lap time is also the best lap. Practice goes on until the player leaves
 * it, which returns to the track list with that track still chosen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {

    @Test
    public void drivesLapsAloneOnTheTrackChosenAndLeavesToTheTrackList() throws Exception {
        Phone phone = new Phone();
        phone.chooseTrack(0, 12); // practice, Hungary
        assertFalse(phone.is("inMenu"));
        assertEquals(12, phone.num("RoadScene", "roadIndex"));
        // The road's last segment index is the segment count minus one.
        assertEquals(((Object[]) phone.get("RoadScene", "segments")).length - 1, phone.num("RoadScene", "lastSegmentIndex"));
        assertTrue((Boolean) phone.get("EnemyManager", "noOpponents")); // no opponents

        phone.waitForStart();
        phone.drive(() -> phone.num("RoadScene", "lapCount") == 2, 120000);
        long lap = (Long) phone.get("RoadScene", "lastLapTime");
        assertTrue("lap time " + lap, lap > 40000 && lap < 70000);
        assertEquals(lap, ((Long) phone.get("RoadScene", "bestLapTime")).longValue());
        assertTrue(phone.is("showLapFlash"));
        assertFalse(phone.is("inMenu")); // practice goes on past the laps set

        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.is("inMenu"));
        assertTrue(phone.is("inTrackList"));
        assertSame(phone.get("RacingGameCanvas", "trackListItems"), phone.get("RacingGameCanvas", "currentMenu"));
        assertEquals(12, phone.num("RacingGameCanvas", "menuIndex")); // the list stands on Hungary
        // The sleep lets a frame pass before the road index and the track map shown in the list
        // are read.
        Thread.sleep(100);
        assertEquals(12, phone.num("RoadScene", "roadIndex"));
        assertNotNull(phone.get("RoadScene", "trackImage")); // the map in the list
    }
}
