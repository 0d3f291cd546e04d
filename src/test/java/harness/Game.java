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
    private final javax.microedition.midlet.MIDlet midlet;

    private Game(Object canvas) {
        this.canvas = canvas;
        this.midlet = MIDletBridge.getMIDletAccess().midlet;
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

    /** A press held until a whole frame has run after the one it landed in, then released. */
    public void key(int code) throws Exception {
        display().keyPressed(code);
        frame();
        frame();
        display().keyReleased(code);
    }

    /** Waits for the end of a frame: run() clears inputPending after each one. */
    public void frame() throws Exception {
        set(canvas, "inputPending", true);
        waitFor("a frame", () -> num("inputPending") == 0 || num("stopRequested") == 1, 10000);
    }

    public void press(int code) {
        display().keyPressed(code);
    }

    public void release(int code) {
        display().keyReleased(code);
    }

    /** Puts the idle player at x on the floor line it stands on. */
    public void teleport(int x) throws Exception {
        Object p = get("player");
        set(p, "posX", x);
        set(p, "prevX", x);
        frames(3);
    }

    public void hold(int code, long ms) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
    }

    /** Holds a key until cond holds (or fails after ms), then releases it. */
    public void holdUntil(int code, String what, Callable<Boolean> cond, long ms) throws Exception {
        display().keyPressed(code);
        try {
            waitFor(what, cond, ms);
        } finally {
            display().keyReleased(code);
        }
        Thread.sleep(60);
    }

    public void keys(int... codes) throws Exception {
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

    /** A static field of a game class, e.g. stat("ResourceLoader", "questFlags"). */
    public int stat(String cls, String name, int i) throws Exception {
        return java.lang.reflect.Array.getInt(stat(cls, name), i);
    }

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

    /** From launch through the sound prompt (music on with the left soft key) to the main menu. */
    public void toMainMenu(boolean music) throws Exception {
        waitScreen(7, 8000);
        key(music ? SOFT1 : SOFT2);
        waitScreen(1, 10000);
    }

    /** Main menu entry n (LEFT steps to the next), then FIRE. */
    public void menu(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            key(LEFT);
        }
        key(FIRE);
    }

    /** Waits until the MIDlet has called notifyDestroyed. */
    public void waitEnded() throws Exception {
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null, 3000);
    }

    /** 任务开始 from the main menu, up to the difficulty screen. */
    public void startGame() throws Exception {
        menu(0);
        waitScreen(13, 10000);
    }

    /** A fresh MIDlet, music off, 任务开始, up to play in stage 1. */
    public static Game inStageOne() throws Exception {
        Game g = start();
        g.toMainMenu(false);
        g.startGame();
        g.playStageOne();
        return g;
    }

    /** From the difficulty screen: row 0, stage 1, loadout, start; returns in play. */
    public void playStageOne() throws Exception {
        key(FIRE);
        waitScreen(14, 5000);
        keys(FIRE, FIRE, FIRE);
        waitSub(2, 20000);
        waitFor("the opening wipe", () -> num("wipeHeight") == 164, 5000);
        waitFor("the opening event to end", () -> num("subScreen") == 2 && num("player.visible") == 1, 5000);
    }

    /** Stage 1 from the start of play: walk right into the trigger zone, up to stage complete. */
    public void completeStageOne() throws Exception {
        holdUntil(RIGHT, "stage complete", () -> num("subScreen") == 12, 8000);
        waitFor("the banners", () -> num("fadeOffset") >= 30, 5000);
    }

    /** Ends the game loop the way the game's own exit does (it saves first). */
    public void stop() throws Exception {
        set(canvas, "stopRequested", true);
        Thread.sleep(200);
    }
}
