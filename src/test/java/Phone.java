import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet on MicroEmulator in this JVM (headless, RMS in memory) and reaches
 * its classes, which live in the emulator's class loader, by reflection. Keys go in through the
 * emulator's display, as the window sends them.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = '*';

    static ClassLoader loader;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GameMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field "Class.field", or a field of an object. */
    static Object get(Object owner, String name) {
        try {
            if (owner instanceof String) {
                return field(type((String) owner), name).get(null);
            }
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String) {
                field(type((String) owner), name).set(null, value);
            } else {
                field(owner.getClass(), name).set(owner, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method of that name and argument count, on an object or "Class". */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(owner instanceof String ? null : owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int num(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static int state() {
        return num("GameCanvas", "currentState");
    }

    static Object world() {
        return get(get("GameCanvas", "instance"), "gameWorld");
    }

    static Object player() {
        return get(world(), "player");
    }

    static Object map() {
        return get(world(), "world");
    }

    static int length(Object array) {
        return array == null ? 0 : Array.getLength(array);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void down(int key) {
        display().keyPressed(key);
    }

    static void up(int key) {
        display().keyReleased(key);
    }

    static void press(int key) {
        down(key);
        up(key);
        sleep(60);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to the given seconds for the condition; fails with the message if it never holds. */
    static void await(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (canvas state " + state() + ")");
            }
            sleep(20);
        }
    }

    /** Waits for the canvas state, then for two frames, so the screen's entry frame has run. */
    static void awaitState(int state, double seconds) {
        await("canvas state " + state, seconds, () -> state() == state);
        sleep(250);
    }

    /** From the splash and the intro to the main menu, as a player starting the game. */
    static void toMainMenu() {
        start();
        await("the intro prompt", 20, () -> state() == 3 && num("GameCanvas", "frameCounter") >= 2000);
        press(FIRE);
        awaitState(4, 5);
        settle();
    }

    /** The credits (state 18), then GameMIDlet.quit ends the MIDlet. */
    static void awaitCreditsThenEnd() {
        awaitState(18, 10);
        await("the MIDlet to end", 5, () -> get("GameMIDlet", "instance") == null);
    }

    /** Moves the main menu's cursor to the entry and confirms it. */
    /** Waits until the screen takes keys: no slide-in or fade running. */
    static void settle() {
        await("the screen to settle", 5,
                () -> !(Boolean) get("GameCanvas", "transitioning") && !(Boolean) get("GameCanvas", "fadeOut"));
    }

    static void choose(String entry) {
        settle();
        String[] items = (String[]) get("GameCanvas", "menuItems");
        int target = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(entry)) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no menu entry " + entry);
        }
        while (num("GameCanvas", "selectedIndex") != target) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A new game from the main menu to the opened world map. */
    static void toMap() {
        toMainMenu();
        choose("新  游  戏");
        awaitState(19, 10);
        settle();
    }

    /** A new game from the main menu to play in level 10. */
    static void toLevel10() {
        toMap();
        press(FIRE);
        awaitState(10, 30);
    }

    /** Puts the player standing at (x, y) and waits for the camera to catch up. */
    static void teleport(int x, int y) {
        Object p = player();
        set(p, "x", (short) x);
        set(p, "y", (short) y);
        call(p, "setState", (byte) 7);
        set("LevelMap", "scrollX", Math.max(0, x + 6 - ((Boolean) get(p, "mirrored") ? 126 : 50)));
        int[] scroll = {-1};
        await("the camera to follow", 5, () -> {
            int now = num("LevelMap", "scrollX");
            boolean still = now == scroll[0];
            scroll[0] = now;
            sleep(150);
            return still;
        });
    }

    /** Walks off the right edge of level 10, its enemies taken out of the way, into level 11's play. */
    static void toLevel11() {
        toLevel10();
        set(world(), "enemies", null);
        teleport(1770, 312);
        down(RIGHT);
        awaitState(15, 5);
        up(RIGHT);
        awaitState(10, 40);
    }
}
