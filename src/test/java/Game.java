/*
 * Drives the running game from JUnit. start boots MicroEmulator headless once per JVM and caches
 * the MIDlet and its current displayable, and every other helper works on those two by reflection.
 * Class names are resolved with the MIDlet's own class loader, so get, set, call and invoke see
 * the static state the running game uses. Input goes through press, hold and keys, which call the
 * canvas's key handlers directly and sleep so the game's own thread can react, while waitFor polls
 * a Check until it holds or times out. start must run before any other helper, because canvas and
 * midlet stay null until then.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test harness: starts the real game in MicroEmulator's headless mode (one per JVM), presses keys
 * on its canvas and reads the game's state by reflection on the classes as the game loaded them.
 */
public final class Game
{
    /**
     * Codes handed unchanged to the canvas's keyPressed and keyReleased: the arrows, fire and soft
     * key are negative, and POUND and ZERO are the character codes of '#' and '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, POUND = 35, ZERO = 48;

    /**
     * Set once by start and shared by every test in the JVM; once it is non-null, later start
     * calls return at once.
     */
    private static MIDlet midlet;
    /**
     * Held as Object because it is only ever reached by reflection; it is the displayable that was
     * current when start saw the game up.
     */
    private static Object canvas;

    /**
     * Synchronized so that two callers cannot both boot the emulator.
     */
    public static synchronized void start() throws Exception
    {
        if (midlet != null)
        {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"FutsalMidlet"});
        // Polls every 50 ms for up to 20 seconds until the current MIDlet is the game and its
        // display shows something, so canvas is never cached as null.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("FutsalMidlet") && Display.getDisplay(m).getCurrent() != null)
            {
                midlet = m;
                canvas = Display.getDisplay(m).getCurrent();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** Starts the game and skips the splash, logo and title with fire, to the main menu. */
    public static void toMainMenu() throws Exception
    {
        start();
        // Waits for screen 20 so that the three fire presses are counted from the splash; each
        // press then waits for its screen to load.
        waitFor("the splash", () -> screen() == 20, 10000);
        keys(FIRE, FIRE, FIRE);
        if (screen() != 1)
        {
            throw new AssertionError("not on the main menu");
        }
    }

    public static Object canvas()
    {
        return canvas;
    }

    public static MIDlet midlet()
    {
        return midlet;
    }

    public static Class<?> type(String name) throws Exception
    {
        // Loads and initialises through the game's class loader, which yields the class object the
        // game itself runs, with its live statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Presses and releases a key, then waits for the game to have handled it. */
    public static void press(int key) throws Exception
    {
        invoke(canvas, "keyPressed", key);
        // The pauses give the game's thread time to see the key both down and up.
        Thread.sleep(200);
        invoke(canvas, "keyReleased", key);
        Thread.sleep(200);
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, long millis) throws Exception
    {
        invoke(canvas, "keyPressed", key);
        Thread.sleep(millis);
        invoke(canvas, "keyReleased", key);
        Thread.sleep(100);
    }

    /** Presses keys in order, waiting for a screen to load after each. */
    public static void keys(int... keys) throws Exception
    {
        for (int key : keys)
        {
            press(key);
            // A screen counts as loaded once the canvas's nextState equals its lastState, so a key
            // that starts no transition passes at once.
            waitFor("the screen to load", () -> (Integer) get(canvas, "nextState") == (Integer) get(canvas, "lastState"), 5000);
        }
    }

    /**
     * Back from a match on the pre-match screen, showing the text of the given variant (4 second
     * half, 2 final result, 6 extra time, 5 golden goal).
     */
    public static boolean result(int variant) throws Exception
    {
        // Holds only with no match running, the canvas on screen 17, lastState also 17 so the move
        // there has finished, and the given variant; for example, result(4) after the first half.
        return field() == null && screen() == 17 && (Integer) canvas("lastState") == 17 && (Integer) canvas("variant") == variant;
    }

    public static int screen() throws Exception
    {
        return (Integer) get(canvas, "screenId");
    }

    public static Object canvas(String field) throws Exception
    {
        return get(canvas, field);
    }

    public static void canvas(String field, Object value) throws Exception
    {
        set(canvas, field, value);
    }

    /** A static field of one of the game's classes, such as "FutbolSalaStore.round". */
    public static Object get(String name) throws Exception
    {
        int dot = name.indexOf('.');
        // Splits at the first dot, so "FutbolSalaStore.round" gives class FutbolSalaStore and
        // field round; a name with no dot makes substring throw.
        return get(type(name.substring(0, dot)), name.substring(dot + 1));
    }

    public static void set(String name, Object value) throws Exception
    {
        int dot = name.indexOf('.');
        set(type(name.substring(0, dot)), name.substring(dot + 1), value);
    }

    /** Calls a static method of one of the game's classes, such as "FutbolSalaStore.save". */
    public static Object call(String name, Object... args) throws Exception
    {
        int dot = name.indexOf('.');
        return invoke(type(name.substring(0, dot)), name.substring(dot + 1), args);
    }

    /** The running match's field, or null outside a match. */
    public static Object field() throws Exception
    {
        // A null gameScreen means no match screen, so null is returned without reading a field
        // from it.
        Object screen = get("GameCanvas.gameScreen");
        return screen == null ? null : get(screen, "field");
    }

    public static Object get(Object target, String name) throws Exception
    {
        // A Class target means a static field, read with a null receiver; any other target is an
        // instance.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static Object invoke(Object target, String name, Object... args) throws Exception
    {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up from the class through its superclasses and calls the first declared method
        // with the right name and argument count; parameter types are not compared.
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception
    {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Same upward walk, so fields declared in a superclass are found; a miss in one class just
        // moves on to the next.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any sleep, so one that already holds returns at once; the
        // deadline is checked only after a failed test, with polls every 20 ms.
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
