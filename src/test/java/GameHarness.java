import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the MIDlet Game in a headless MicroEmulator, held to the phone's pace as the start command
 * holds it, sends it the key codes a player sends and reads the game's state back. The game's
 * classes are those of the emulator's MIDlet class loader, so they are reached by name.
 */
public class GameHarness {

    static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, PIT = 53;

    /** The emulator's file record store lives under this home, which it reads once per JVM. */
    static final File HOME = new File("target/emulator-home");

    final MIDlet midlet;
    final ClassLoader loader;

    private GameHarness(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game on an empty record store, passes the intro with a key and waits for the menu. */
    static GameHarness start() throws Exception {
        GameHarness game = launch(true);
        game.waitFor("the intro", () -> game.screen() != null);
        game.key(SELECT);
        game.waitFor("the main menu", () -> game.is("MainCanvas", "menuLoaded"));
        return game;
    }

    /** Starts the game, on an empty record store or on the one the last run left, without a key. */
    static GameHarness launch(boolean emptyStore) throws Exception {
        if (emptyStore)
            deleteStores(HOME);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        EventDispatcher.maxFps = Emulator.PHONE_FRAMES_PER_SECOND;
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "Game"});
        return new GameHarness(MIDletBridge.getCurrentMIDlet());
    }

    private static void deleteStores(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                deleteStores(f);
        if (file.getName().endsWith(".rs"))
            file.delete();
    }

    /** Destroys the MIDlet as the emulator does when it closes, which stops its frame loop. */
    void stop() throws Exception {
        if (screen() != null)
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    void key(int code) throws Exception {
        press(code);
        sync();
    }

    /** Presses and releases a key without waiting for the game to handle it. */
    void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    void keys(int... codes) throws Exception {
        for (int code : codes)
            key(code);
    }

    /** Presses a key and keeps it down. */
    void hold(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        sync();
    }

    void show(Displayable displayable) throws Exception {
        Display.getDisplay(midlet).setCurrent(displayable);
        pause(300);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the emulator's event thread, between two frames, and waits for it. */
    void between(final Action action) throws Exception {
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("the event thread did not run the action");
        if (failure[0] != null)
            throw failure[0];
    }

    /** Waits until the events sent so far have been handled. */
    void sync() throws Exception {
        between(() -> { });
    }

    /**
     * Stops the frame loop, as hiding the canvas does, so that the test drives the game itself. The
     * loop's last paint and run are queued before the second sync.
     */
    void freeze() throws Exception {
        between(() -> set("MainCanvas", "running", false));
        sync();
        sync();
    }

    Class<?> type(String cls) throws Exception {
        return Class.forName(cls, true, loader);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The canvas, or the road or rivals it holds: instance members are reached on these. */
    Object instance(String cls) throws Exception {
        if (cls.equals("MainCanvas"))
            return screen();
        Field f = field("MainCanvas", cls.equals("RoadRenderer") ? "roadRenderer" : "enemyManager");
        return screen() == null ? null : f.get(screen());
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(instance(cls));
    }

    int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    long big(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).longValue();
    }

    boolean is(String cls, String name) throws Exception {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(instance(cls), value);
    }

    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(instance(cls), args);
            }
        throw new NoSuchMethodException(cls + "." + name);
    }

    Object screen() throws Exception {
        return midlet.getClass().getDeclaredField("screen").get(midlet);
    }

    /** The string index of the selected menu entry. */
    int entry() throws Exception {
        return ((byte[]) get("MainCanvas", "currentMenu"))[num("MainCanvas", "menuIndex")];
    }

    boolean onMenu(String menu) throws Exception {
        return get("MainCanvas", "currentMenu") == get("MainCanvas", menu);
    }

    byte[] record(int id) throws Exception {
        return (byte[]) call("MainCanvas", "readWriteRecord", false, id, null);
    }

    /**
     * Loads a score table through the game's syncScores and returns its times. Like every change to
     * the game's tables it runs between two frames, as the paint of a list reads them.
     */
    long[] times(int id) throws Exception {
        between(() -> call("MainCanvas", "syncScores", false, id));
        return (long[]) get("MainCanvas", "bestTimes");
    }

    String[] names() throws Exception {
        return (String[]) get("MainCanvas", "bestNames");
    }

    /** Writes a score table through the game's syncScores. */
    void storeTimes(int id, long[] times, String... names) throws Exception {
        between(() -> {
            set("MainCanvas", "bestTimes", times);
            set("MainCanvas", "bestNames", names.length > 0 ? names : null);
            call("MainCanvas", "syncScores", true, id);
        });
    }

    void waitForRace() throws Exception {
        waitFor("the start lights", () -> !is("MainCanvas", "countingDown"));
    }

    /** Puts the player just before the finish line and waits for the lap to count. */
    void crossLine() throws Exception {
        final int laps = num("RoadRenderer", "lapsDone");
        between(() -> {
            int last = num("RoadRenderer", "lastSegment");
            int length = ((int[]) get("RoadRenderer", "segDurations"))[last];
            set("RoadRenderer", "currentSegment", last);
            set("RoadRenderer", "segmentElapsed", (long) length - 500);
            set("RoadRenderer", "totalDistance", big("RoadRenderer", "lapLength") - 500);
            if (num("RoadRenderer", "timeScale") < 10)
                set("RoadRenderer", "timeScale", 10);
        });
        waitFor("the lap", () -> num("RoadRenderer", "lapsDone") > laps);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
