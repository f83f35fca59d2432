import java.awt.Graphics2D;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs SwordsOfFury headless in MicroEmulator, inside the test JVM, and lets a test drive it tick by
 * tick. The game's classes are the ones MicroEmulator's MIDlet class loader loaded (only those read
 * their resources), so they are reached by reflection. One MicroEmulator per JVM (surefire forks a
 * JVM per test class); {@link #start} and {@link #restart} load the game anew in it.
 */
public final class GameDriver {
    /** Key codes of MicroEmulator's default device, as Canvas.keyPressed gets them. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            STAR = 42, POUND = 35;

    /** The running game MIDlet and its class SwordsOfFury, as the MIDlet class loader loaded it. */
    public final MIDlet midlet;
    public final Class<?> game;
    /** The game's GameCanvas object (SwordsOfFury.currentScreen). */
    public final Object canvas;
    /** What paint draws on: a 176x176 image, the default device's canvas size. */
    public final Image screen = Image.createImage(176, 176);
    private final List<String> texts = new ArrayList<String>();
    private final Graphics graphics;
    private final Object lock;

    private GameDriver(MIDlet midlet) {
        this.midlet = midlet;
        game = midlet.getClass();
        canvas = get("currentScreen");
        lock = get(canvas, "lock");
        // MicroEmulator's own Graphics of the image, recording the strings drawn.
        J2SEMutableImage image = (J2SEMutableImage) screen;
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 176);
        graphics = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
                super.drawString(text, x, y, anchor);
            }
        };
        // The test drives every tick itself: stop returns once the loop thread has ended.
        call(canvas, "stop");
    }

    /**
     * A new game, as on a new phone. The first call in a JVM starts MicroEmulator headless with
     * in-memory record stores; a later call ends the running game, empties the record stores and
     * loads the game afresh (new class loader, so every static starts anew). The game's own loop
     * is stopped (it may have run a tick before): from then on only {@link #tick} runs the game.
     */
    public static GameDriver start() {
        if (MIDletBridge.getMicroEmulator() == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "SwordsOfFury"});
            return new GameDriver(MIDletBridge.getCurrentMIDlet());
        }
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.notifyDestroyed(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        emulator.initMIDlet(true);
        return new GameDriver(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * n ticks, each SwordsOfFury.update() then SwordsOfFury.paint(g) on {@link #screen}, under
     * GameCanvas's lock as in its loop, since MicroEmulator may still paint the canvas itself.
     */
    public GameDriver tick(int n) {
        for (int i = 0; i < n; i++) {
            synchronized (lock) {
                call("update");
                texts.clear();
                graphics.setClip(0, 0, 176, 176);
                call("paint", graphics);
            }
        }
        return this;
    }

    /** The strings the last tick's paint drew, in drawing order (clipped ones too). */
    public List<String> texts() {
        return new ArrayList<String>(texts);
    }

    /** Ticks until the loading queue is empty (state 2); fails after 1000 ticks. */
    public GameDriver load() {
        for (int i = 0; i < 1000 && (Integer) get("state") != 2; i++) {
            tick(1);
        }
        if ((Integer) get("state") != 2) {
            throw new AssertionError("still loading after 1000 ticks");
        }
        return this;
    }

    /** A key goes down (GameCanvas.keyPressed: keyState, soft keys, SwordsOfFury.keyPressed). */
    public GameDriver press(int keyCode) {
        call(canvas, "keyPressed", keyCode);
        return this;
    }

    /** A key comes up (GameCanvas.keyReleased). */
    public GameDriver release(int keyCode) {
        call(canvas, "keyReleased", keyCode);
        return this;
    }

    /**
     * Ticks until nothing is loading and no transition effect runs (menus take keys again); fails
     * after 1000 ticks.
     */
    public GameDriver settle() {
        for (int i = 0; i < 1000 && !settled(); i++) {
            tick(1);
        }
        if (!settled()) {
            throw new AssertionError("not settled after 1000 ticks");
        }
        return this;
    }

    private boolean settled() {
        return (Integer) get("state") == 2 && (Integer) get("effectTimer") == 0;
    }

    /** A key typed as a user does: press, one tick, release, then {@link #settle}. */
    public GameDriver key(int keyCode) {
        return press(keyCode).tick(1).release(keyCode).settle();
    }

    /** A static field of SwordsOfFury, private ones too; ints come back as Integer. */
    public Object get(String name) {
        return get(game, null, name);
    }

    public void set(String name, Object value) {
        try {
            field(game, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static method of SwordsOfFury, private ones too, chosen by name and arguments. */
    public Object call(String name, Object... args) {
        return invoke(game, null, name, args);
    }

    /** A field of an object of the game (an Actor, the canvas); static fields of its class too. */
    public static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A method of an object of the game, private and protected ones too. */
    public static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    /** The game's class named name (Actor, GameCanvas), from the MIDlet's class loader. */
    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, game.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the game again the way a phone does after its user quit it: the game, if still
     * running, is ended through MicroEmulator (destroyApp, then the launcher), and the same
     * emulator, whose in-memory record stores stay, loads it afresh in a new class loader, so every
     * static of the game starts anew. Returns the driver of the new game (its loop stopped).
     */
    public GameDriver restart() {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        if (running()) {
            emulator.notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
        }
        emulator.initMIDlet(true);
        return new GameDriver(MIDletBridge.getCurrentMIDlet());
    }

    /** Whether the game is still MicroEmulator's current MIDlet (false once it has notifyDestroyed). */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + type.getName());
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    // A method handle, not Method.invoke: on Java 17 Method.invoke soon generates an
                    // accessor class that MicroEmulator's class loader cannot load.
                    try {
                        MethodHandle handle = MethodHandles.lookup().unreflect(m);
                        return (target == null ? handle : handle.bindTo(target)).invokeWithArguments(args);
                    } catch (Throwable t) {
                        GameDriver.<RuntimeException>rethrow(t);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " for these arguments in " + type.getName());
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (args[i] == null ? p.isPrimitive() : !box(p).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (!p.isPrimitive()) {
            return p;
        }
        return p == int.class ? Integer.class : p == boolean.class ? Boolean.class : p == byte.class ? Byte.class
                : p == short.class ? Short.class : p == char.class ? Character.class : p == long.class ? Long.class
                : p == float.class ? Float.class : p == double.class ? Double.class : Void.class;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
