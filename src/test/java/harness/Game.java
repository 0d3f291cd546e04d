package harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs act_02.Start in MicroEmulator inside the test JVM (headless 240x320 device, MicroEmulator's
 * own MIDlet class loader) and reaches GameCanvas by reflection, since the game classes live in
 * that loader. Keys go in through the emulator's DisplayAccess, as the device buttons send them.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public final Object canvas;

    private Game(Object canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet; extra arguments (e.g. "--rms", "file") go before the class name. */
    public static Game start(String... extra) throws Exception {
        String[] base = {"--logCallLocation", "false", "--resizableDevice", "240", "320"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "act_02.Start";
        Headless.main(args);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma != null && ma.getDisplayAccess() != null && ma.getDisplayAccess().getCurrent() != null
                    && ma.getDisplayAccess().getCurrent().getClass().getName().equals("unnamed.GameCanvas")) {
                return new Game(ma.getDisplayAccess().getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet showed no canvas");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A press held for two frames, then released. */
    public void key(int code) throws InterruptedException {
        hold(code, 110);
        Thread.sleep(60);
    }

    public void hold(int code, long ms) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
    }

    public void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            key(c);
        }
    }

    public void frames(int n) throws InterruptedException {
        Thread.sleep(50L * n);
    }

    public static Field field(Class<?> c, String name) throws NoSuchFieldException {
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

    /** A field of obj, or of the canvas when obj is null; "a.b.c" follows a path. */
    public static Object get(Object obj, String path) throws Exception {
        for (String name : path.split("\\.")) {
            obj = field(obj.getClass(), name).get(obj);
        }
        return obj;
    }

    public Object get(String path) throws Exception {
        return get(canvas, path);
    }

    public int num(String path) throws Exception {
        Object v = get(path);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    public static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    /** A static field of a game class, e.g. stat("ResourceLoader", "unusedBytes11"). */
    public Object stat(String cls, String name) throws Exception {
        return field(gameClass(cls), name).get(null);
    }

    public Class<?> gameClass(String cls) throws ClassNotFoundException {
        return Class.forName("unnamed." + cls, true, canvas.getClass().getClassLoader());
    }

    public static Object call(Object obj, String name, Object... args) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public void waitFor(String what, Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cond.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public void waitScreen(int screen, long ms) throws Exception {
        waitFor("screen " + screen, () -> num("screen") == screen, ms);
    }

    public void waitSub(int sub, long ms) throws Exception {
        waitFor("sub-screen " + sub, () -> num("screen") == 5 && num("subScreen") == sub, ms);
    }

    /** Ends the game loop the way the game's own exit does (it saves first). */
    public void stop() throws Exception {
        set(canvas, "stopRequested", true);
        Thread.sleep(200);
    }
}
