import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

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

    /** A field of an object (e.g. get("player")), looked up through its superclasses. */
    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A static field of another game class, e.g. getStatic("GameMenu", "currentMenu"). */
    static Object getStatic(String className, String name) throws Exception {
        Field f = game.getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Calls a method by name and argument count on an object (looked up through its superclasses),
     * or a static method when target is a class name, e.g. invoke("GameData", "createItem", 1).
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof String;
        for (Class<?> c = isStatic ? game.getClassLoader().loadClass((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    return run(m, isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts the game and answers the music prompt with no; true once the title menu shows. */
    static boolean title() throws Exception {
        start();
        waitState(1, 10000);
        key(-7);
        return waitState(2, 5000);
    }

    /** Answers the music prompt, starts a new game, skips the prologue, takes chapter 1 and its intro. */
    static void newGame() throws Exception {
        start();
        waitState(1, 10000);
        key(-6);
        waitState(2, 5000);
        key(-5);
        waitState(21, 5000);
        key(-7);
        waitState(6, 5000);
        key(-5);
        waitState(19, 10000);
        key(-7);
        waitState(4, 10000);
    }

    /**
     * From any state of a started game: loads the chapter as its chapter select does (loading
     * screen, intro skipped with the right soft key), then enters the cell as a new chapter start.
     */
    static void room(int chapter, int cell) throws Exception {
        call("setMapState", chapter, (byte) 0, false);
        for (long end = System.currentTimeMillis() + 15000; getInt("gameState") != 4 && System.currentTimeMillis() < end; Thread.sleep(40)) {
            if (getInt("gameState") == 19) {
                key(-7);
            }
        }
        if (getInt("cellIndex") != cell) {
            call("enterSceneA", cell);
            waitState(4, 10000);
        }
    }

    /** Puts the hero's feet at room pixel (x, y), where a walk would have brought it. */
    static void place(int x, int y) throws Exception {
        invoke(get("player"), "setPos", (short) x, (short) y);
    }

    /** The active actor of the room's record n, or null. */
    static Object actor(int n) throws Exception {
        short i = ((short[]) get("actorSlots"))[n];
        return i < 0 ? null : ((Object[]) get("actors"))[i];
    }

    /** Calls a method of Game, static or on the canvas, by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return run(m, canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs a method through a method handle, not Method.invoke: after some calls of one method the
     * JVM would generate a reflection class that the MIDlet class loader cannot load.
     */
    private static Object run(Method m, Object target, Object[] args) throws Exception {
        m.setAccessible(true);
        MethodHandle h = MethodHandles.lookup().unreflect(m);
        try {
            return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
        } catch (Throwable t) {
            throw new Exception(t);
        }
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
