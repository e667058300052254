/*
 * Starts MainMidlet once per JVM in MicroEmulator's headless host and keeps a reference to its
 * game canvas, whose fields and methods the tests read, set and call by reflection. Keys and
 * commands go to the emulator's display. Each is followed by an empty atomically action, which the
 * event thread runs only after the event before it, so the call returns with the event handled.
 * launchAgain replaces the canvas reference after an exit, so every helper acts on the current
 * launch.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.sound.midi.Sequence;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet headless in MicroEmulator, once per JVM, and works its game
 * canvas as a player would, reading and setting the canvas's own fields by reflection.
 */
final class Phone {
    /**
     * MIDP key codes for the keypad digits 2, 4, 5, 6 and 8.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    /**
     * Null until start runs; each launchAgain points it at the new launch's canvas.
     */
    static Object canvas;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the title menu (phase 112). */
    static void start() {
        // Later test classes in the same JVM reuse the running MIDlet rather than starting a
        // second host.
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // These options select an in-memory record store and the system class loader, so the
        // MIDlet class the host runs is the MainMidlet the tests compile against, as the
        // instanceof test in exitFromMenu needs.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
        attach(null);
    }

    /** After the MIDlet has ended, has the host start it again, as its launcher does. */
    static void launchAgain() {
        Object before = canvas;
        ((CommonInterface) obj(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        attach(before);
    }

    private static void attach(Object before) {
        // Matches the canvas by class name and waits up to ten seconds each for the canvas and for
        // the title menu, so callers always begin at phase 112.
        waitFor("the game canvas", () -> current() != null && current() != before
                && current().getClass().getName().equals("MainMidlet$GameCanvas"), 10000);
        canvas = current();
        waitFor("the title menu", () -> get("phase") == 112, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        // Gives null between an exit and a relaunch, when no MIDlet access or display exists, so
        // polling does not throw.
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static Field field(Class<?> type, String name) {
        // Walks up the superclasses, since getDeclaredField sees only a class's own fields; the
        // nearest declaration wins.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object obj(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object obj(String name) {
        return obj(canvas, name);
    }

    /** A byte, short, int or boolean field of the canvas, as an int (true is 1). */
    static int get(String name) {
        Object v = obj(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, int value) {
        try {
            Field f = field(canvas.getClass(), name);
            Class<?> t = f.getType();
            // The value is narrowed to the field's type, so 300 set into a byte field stores 44.
            // Other types go through setInt, which widens to long or double and fails for an
            // object field.
            if (t == byte.class) {
                f.setByte(canvas, (byte) value);
            } else if (t == short.class) {
                f.setShort(canvas, (short) value);
            } else if (t == boolean.class) {
                f.setBoolean(canvas, value != 0);
            } else {
                f.setInt(canvas, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int input() {
        // Element 3 of flags holds the held-key bits, which the tests use as 8 for left, 16 for
        // right, 64 for down and 128 for fire.
        return ((int[]) obj("flags"))[3];
    }

    static void setInput(int bits) {
        ((int[]) obj("flags"))[3] = bits;
    }

    /** Calls a method of the canvas by name and argument count. */
    static Object call(String name, Object... args) {
        // Only the name and parameter count are matched, so among overloads with the same count
        // the first one found is called, searching from the canvas class upward.
        for (Class<?> t = canvas.getClass(); t != null; t = t.getSuperclass()) {
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(canvas, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Runs the action on MicroEmulator's event thread, which also runs every paint and key event,
     * so no frame of the game interleaves with it; returns once it has run.
     */
    static void atomically(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // callSerially queues the action behind events already waiting, which makes an empty
        // action a barrier for press, release and command.
        display().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run the action");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Errors, such as failed assertions inside the action, are rethrown as they are so JUnit
        // reports them as failures; anything else is wrapped.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new IllegalStateException(failure[0]);
        }
    }

    /** Presses a key; returns once the canvas has handled it. */
    static void press(int key) {
        display().keyPressed(key);
        atomically(() -> { });
    }

    static void release(int key) {
        display().keyReleased(key);
        atomically(() -> { });
    }

    /** A press held over one frame, since the canvas reads held keys once a frame. */
    static void key(int key) {
        press(key);
        sleep(300);
        release(key);
    }

    /** Presses a key and waits for the field it should set. */
    static void keyUntil(int key, String name, int value) {
        key(key);
        waitField(name, value, 1000);
    }

    /** Fires the canvas's own command: 0 pause, 1 continue, 2 exit. */
    static void command(int index) {
        // Calls commandAction as a soft key would, whether or not that command is on a soft key at
        // the time.
        display().commandAction(((Command[]) obj("commands"))[index], (Displayable) canvas);
        atomically(() -> { });
    }

    /** Whether the canvas shows its command number index on a soft key. */
    static boolean showsCommand(int index) {
        try {
            // MIDP's Displayable has no public way to list its commands, so this reaches the
            // getCommands method of the Displayable class on the classpath by reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return ((Vector<?>) m.invoke(canvas)).contains(((Command[]) obj("commands"))[index]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Player player() {
        return (Player) obj("player");
    }

    /**
     * The length in ticks of the MIDI file the game's player holds, or -1 with no player. The
     * blank placeholders differ only in length: start.mid 384, stage.mid 96, clear.mid 192,
     * over.mid 288 and fast.mid 480.
     */
    static long music() {
        Player p = player();
        // Needs the player to keep its MIDI data in a field named sequence; any other player fails
        // in field().
        return p == null ? -1 : ((Sequence) obj(p, "sequence")).getTickLength();
    }

    static void deleteStore() {
        atomically(() -> {
            try {
                RecordStore.deleteRecordStore("Nanji");
            } catch (RecordStoreNotFoundException e) {
                // nothing stored yet
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Record 1 of the game's record store "Nanji", or null where there is none. */
    static byte[] stored() {
        byte[][] data = new byte[1][];
        atomically(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("Nanji", false);
                // The store is opened without creating it, so a missing store and an empty one
                // both give null.
                data[0] = store.getNumRecords() == 0 ? null : store.getRecord(1);
                store.closeRecordStore();
            } catch (RecordStoreNotFoundException e) {
                data[0] = null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return data[0];
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitField(String name, int value, long ms) {
        waitFor(name + " == " + value, () -> get(name) == value, ms);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; later sleeps then return at once, so waitFor polls
            // without pausing until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    /** Leaves whatever screen is shown for the title menu through the game's exit command. */
    static void toMenu() {
        if (get("screenState") != 0 || get("phase") != 112) {
            command(2);
        }
        waitField("phase", 112, 5000);
    }

    /**
     * Empties the current step from here on: no obstacle comes for about seven rows, and the
     * runner is still, outside the scrolling sections.
     */
    static void quietStep() {
        // Runs as one event-thread action, so no frame sees the step half cleared; the three zero
        // bytes of currentPattern leave no obstacle type in any lane.
        atomically(() -> {
            set("step", 1);
            set("newStepFlag", 0);
            set("spriteIndex", 0);
            set("attackResult", 0);
            byte[] pattern = (byte[]) obj("currentPattern");
            pattern[0] = pattern[1] = pattern[2] = 0;
        });
    }

    /** Picks exit on the title menu and waits for the host's launcher. */
    static void exitFromMenu() {
        atomically(() -> {
            set("menuRow", 2);
            set("menuColumn", 2);
        });
        key(FIRE);
        waitFor("the host's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 3000);
    }

    /** Picks start on the title menu and waits through the stage intro until play input opens. */
    static void startPlay() {
        set("menuRow", 1);
        set("menuColumn", 1);
        key(FIRE);
        waitField("screenState", 1, 2000);
        // The stage intro lasts about seven seconds, so ten are allowed; phase 116 and above is
        // play with input open.
        waitFor("play", () -> get("screenState") == 2 && get("phase") >= 116, 10000);
    }
}
