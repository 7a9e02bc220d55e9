import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InRaceTest {

    @Test
    public void drivingDamageThePitStopTheMapPauseAndLeaving() throws Exception {
        Phone phone = new Phone();
        phone.setting(3, 1); // two practice laps: the pit is open at the end of the first

        // from the back of the grid into the car ahead
        phone.chooseTrack(1, 12);
        phone.press(Phone.DOWN, Phone.SELECT); // start the race
        // Key 2 is held down before the lights go out, so the car launches as soon as the race
        // starts.
        phone.keyDown(50); // held on the grid
        phone.waitForStart();
        // Full health is 1500; any contact with the car ahead lowers it.
        phone.waitFor(() -> phone.num("RacingGameCanvas", "carHealth") < 1500, 10000);
        phone.press(Phone.RIGHT_SOFT); // leave the race
        assertTrue(phone.is("inMenu"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT); // result, race menu, track list

        phone.chooseTrack(0, 12); // practice
        phone.waitForStart();
        // Key 2 accelerates; one second must bring the speed above 50.
        phone.hold(50, 1000);
        int speed = phone.num("RoadScene", "speedLevel");
        assertTrue("speed " + speed, speed > 50);
        int carX = phone.num("EnemyManager", "carX");
        // Key 4 raises carX and key 6 lowers it.
        phone.hold(52, 150);
        assertTrue(phone.num("EnemyManager", "carX") > carX);
        carX = phone.num("EnemyManager", "carX");
        phone.hold(54, 150);
        assertTrue(phone.num("EnemyManager", "carX") < carX);
        // Key 8 brakes: 150 ms must take off more than 40.
        phone.hold(56, 150);
        assertTrue(phone.num("RoadScene", "speedLevel") < speed - 40);

        // The map starts shown, so the first star hides it and the second shows it again.
        phone.press(Phone.KEY_STAR);
        assertFalse((Boolean) Phone.field(phone.canvas, "showMap"));
        phone.press(Phone.KEY_STAR);
        assertTrue((Boolean) Phone.field(phone.canvas, "showMap"));

        // Moves the car first, so a frozen distance during the pause means something.
        phone.hold(50, 500);
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.is("paused"));
        Object distance = phone.get("RoadScene", "totalDistance");
        Thread.sleep(300);
        assertEquals(distance, phone.get("RoadScene", "totalDistance"));
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.is("paused"));
        phone.hold(50, 200);
        assertNotEquals(distance, phone.get("RoadScene", "totalDistance"));
        assertEquals(1, phone.loops()); // going on starts no second game loop

        // another screen over the game pauses it; shown again, the same loop goes on
        Display display = Display.getDisplay(phone.midlet);
        // Showing another Displayable hides the canvas, and hiding pauses the game.
        display.setCurrent(new Form(""));
        phone.waitFor(() -> phone.is("paused"), 5000);
        display.setCurrent((Displayable) phone.canvas);
        phone.waitFor(() -> phone.is("running"), 5000);
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.is("paused"));
        assertEquals(1, phone.loops());

        // off the road
        int damage = phone.num("RacingGameCanvas", "carHealth");
        phone.keyDown(49);
        // carX above 123 is off the road, where the car takes damage.
        phone.waitFor(() -> phone.num("EnemyManager", "carX") > 123, 5000);
        Thread.sleep(100);
        assertTrue(phone.num("RacingGameCanvas", "carHealth") < damage);

        // the pit stop repairs the car
        phone.drive(() -> phone.is("pitOpen"), 120000);
        // Key 5 enters the pit while it is open.
        phone.press(53);
        assertTrue(phone.is("pitStopActive"));
        phone.waitFor(() -> !phone.is("pitStopActive"), 20000);
        assertEquals(1500, phone.num("RacingGameCanvas", "carHealth"));

        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.is("inMenu"));
        assertTrue(phone.is("inTrackList"));
    }
}
