import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs CMIDlet in MicroEmulator's headless mode at 240x320 with memory record stores, once per
 * test JVM, as the phone does. The host loads the game's classes in its own class loader, so the
 * tests reach Game's static fields and methods by name.
 */
final class Phone {

    static Object midlet;
    static Object canvas;
    static Class<?> game;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "CMIDlet"});
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                midlet = MIDletBridge.getCurrentMIDlet();
                canvas = midlet == null ? null : Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent();
            }
            game = canvas.getClass();
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of Game, static or on the canvas, by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key through the game's own handlers, then lets a few frames pass. */
    static void key(int code) throws Exception {
        call("keyPressed", code);
        Thread.sleep(100);
        call("keyReleased", code);
        Thread.sleep(250);
    }

    /** Waits up to ms for the game to reach the state. */
    static boolean waitState(int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(40)) {
            if (getInt("gameState") == state) {
                return true;
            }
        }
        return false;
    }
}
