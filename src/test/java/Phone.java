import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: Game started by MicroEmulator, headless, with the Siemens
 * device and the record store in memory. The game's classes come from MicroEmulator's class
 * loader, so they are reached by name; keys go to RacingGameCanvas in the phone's event thread.
 */
public class Phone {

    /**
     * Soft and arrow key codes come from the Siemens device; 42 is the MIDP code for the star key.
     */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, SELECT = -26, KEY_STAR = 42;

    MIDlet midlet;
    Object canvas;

    Phone() throws Exception {
        // "Game" is the MIDlet class MicroEmulator starts.
        Headless.main(new String[]{"--device", "siemens/device.xml", "Game"});
        attach();
    }

    /** Starts the MIDlet again on the same phone: new classes, the same record store. */
    void restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        attach();
    }

    private void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        // canvas must be set before the waits, because get reads its fields through it.
        canvas = field(midlet, "screen");
        waitFor(() -> Boolean.TRUE.equals(field(canvas, "initDone")), 10000);
        waitFor(() -> Boolean.TRUE.equals(get("RacingGameCanvas", "menuLoaded")), 10000);
    }

    Object get(String className, String name) {
        try {
            // The class comes from the MIDlet's loader; the same name loaded by the test's loader
            // would be a different class. Fields of classes other than the canvas's must be
            // static, since canvas is the only instance passed.
            return field(midlet.getClass().getClassLoader().loadClass(className), canvas, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int num(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    boolean is(String name) {
        return Boolean.TRUE.equals(get("RacingGameCanvas", name));
    }

    static Object field(Object object, String name) {
        return field(object.getClass(), object, name);
    }

    private static Object field(Class<?> c, Object object, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields ignore the instance, so the instance passed is used only for instance
            // fields.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of the game's own. */
    Object call(String className, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethod(name, types);
        m.setAccessible(true);
        // invoke with null reaches static methods only.
        return inEventThread(() -> m.invoke(null, args));
    }

    /** Runs the work in the phone's event thread, between two frames of the game loop. */
    Object inEventThread(Work work) throws Exception {
        // Arrays carry the result out of the lambda, since captured locals must be effectively
        // final.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = work.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // An Error thrown by the work skips countDown and surfaces only as this timeout.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return result[0];
    }

    interface Work {
        Object run() throws Exception;
    }

    /** How many game loops wait in the phone's event queue: one while the game runs. */
    int loops() throws Exception {
        return (Integer) inEventThread(() -> {
            int loops = 0;
            Object event = field(field(Display.getDisplay(midlet), "eventDispatcher"), "head");
            // next is declared on the superclass, and getDeclaredField does not search inherited
            // fields.
            for (; event != null; event = field(event.getClass().getSuperclass(), event, "next")) {
                // The game loop is queued as a Runnable event whose runnable is the canvas itself.
                if (event.getClass().getSimpleName().equals("RunnableEvent") && field(event, "runnable") == canvas) {
                    loops++;
                }
            }
            return loops;
        });
    }

    void keyDown(int code) throws Exception {
        Method m = canvas.getClass().getMethod("keyPressed", int.class);
        // keyPressed runs on the event thread, as the game's own key events do.
        inEventThread(() -> m.invoke(canvas, code));
    }

    void keyUp(int code) throws Exception {
        Method m = canvas.getClass().getMethod("keyReleased", int.class);
        inEventThread(() -> m.invoke(canvas, code));
    }

    /** Presses and releases a key, each time letting a frame pass. */
    void press(int... codes) throws Exception {
        for (int code : codes) {
            keyDown(code);
            Thread.sleep(40);
            keyUp(code);
            Thread.sleep(40);
        }
    }

    void pressTimes(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Holds the key for the time given. */
    void hold(int code, long ms) throws Exception {
        keyDown(code);
        Thread.sleep(ms);
        keyUp(code);
    }

    void waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition that holds late still
        // passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Drives at full speed as a player would, steering back towards the middle of the road
     * (keys 1 and 3), until the condition holds.
     */
    void drive(BooleanSupplier until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out while driving");
            }
            int carX = num("EnemyManager", "carX");
            // Below 30, key 1 raises carX; above 70, key 3 lowers it; in between, key 2
            // accelerates.
            keyDown(carX > 70 ? 51 : carX < 30 ? 49 : 50);
            Thread.sleep(20);
        }
        // Only key 2 is released at the end.
        keyUp(50);
    }

    /** From the main menu: opens the settings, selects the item so many times, and leaves them. */
    void setting(int item, int times) throws Exception {
        pressTimes(DOWN, 4);
        press(SELECT);
        pressTimes(DOWN, item);
        pressTimes(SELECT, times);
        press(RIGHT_SOFT);
    }

    /** From the main menu: the item that opens the track list, then the track. */
    void chooseTrack(int menuItem, int track) throws Exception {
        pressTimes(DOWN, menuItem);
        press(SELECT);
        pressTimes(DOWN, track);
        press(SELECT);
    }

    /** Waits for the start lights to go out. */
    void waitForStart() throws Exception {
        waitFor(() -> !is("introRunning"), 10000);
    }

    byte[] record(int id) throws Exception {
        // With false, opening throws if the splash has not created the store yet.
        RecordStore store = RecordStore.openRecordStore("EveryThing", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EveryThing", false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }
}
