import static org.junit.Assert.fail;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the built MIDlet in MicroEmulator the way org.microemu.app.Headless does, from
 * target/blockbreaker.jar and its jad, and drives it with the phone's key codes. MicroEmulator's
 * class loader defines the game's classes, so their fields and methods are reached by reflection.
 */
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Object canvas;

    private Game() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--classpath", "target/blockbreaker.jar", "cMIDlet", "--propertiesjad", "target/blockbreaker.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = midlet.getClass().getField("controller").get(null);
    }

    /** Started and through the sound question, on the main menu. */
    static void toMenu() throws Exception {
        start();
        waitScreen(666);
        press(SELECT);
        waitScreen(20);
    }

    /** A new game from the main menu, through the world card, on the tips of level 0. */
    static void newGame() throws Exception {
        toMenu();
        press(SELECT);
        waitScreen(51);
        press(SELECT);
        waitScreen(33);
        // the tips take keys from their tenth frame
        until(() -> i("frameCount") >= 10, "tips ready");
    }

    /** A new game with its tips skipped and the intro panels passed: the ball waits on the paddle. */
    static void play() throws Exception {
        newGame();
        press(LEFT_SOFT);
        serve();
    }

    /** In play with every sheet loaded, frozen, with the given level freshly loaded for a test to work on. */
    static void frozenLevel(int level) throws Exception {
        newGame();
        press(LEFT_SOFT);
        waitScreen(5);
        freeze();
        call("loadLevelData", level);
    }

    /** On a level's first play frames: past the intro panel and any challenge offer, serves. */
    static void serve() throws Exception {
        toPress5();
        press(SELECT);
        waitFor("playing", true);
    }

    /** On a level's first play frames: past the intro panel and any challenge offer to "press 5". */
    static void toPress5() throws Exception {
        waitScreen(5);
        while (i("introStep") == 0) {
            press(SELECT);
        }
    }

    /** From an exit question: yes, the purchase screen, confirm, and the MIDlet ends. */
    static void confirmExit() throws Exception {
        waitScreen(40);
        press(LEFT);
        press(SELECT);
        waitScreen(54);
        press(SELECT);
        waitScreen(-1);
        until(Game::ended, "the MIDlet's end");
    }

    /** From a cleared level through its closing tips, the sweep and any challenge reward to the summary. */
    static void toSummary() throws Exception {
        until(() -> i("screen") == 33 && i("frameCount") >= 10 || i("screen") == 53, "closing tips or sweep");
        if (i("screen") == 33) {
            press(LEFT_SOFT);
        }
        // a met challenge shows its reward (soft key 32) and waits for a key; otherwise 42 moves on
        until(() -> i("screen") == 42 && i("rightSoftKey") == 32 || i("screen") == 14, "challenge reward or summary");
        if (i("screen") == 42) {
            press(SELECT);
        }
        waitScreen(14);
    }

    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    static void waitScreen(int screen) throws Exception {
        waitFor("screen", screen);
    }

    static void waitFor(String field, Object value) throws Exception {
        until(() -> value.equals(get(field)), field + " " + value);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 s for the condition, checking every 10 ms. */
    static void until(Condition condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + "; screen " + get("screen"));
            }
            Thread.sleep(10);
        }
    }

    /** Stops the game's frames, as pauseApp does, so that a test can call the game's methods alone. */
    static void freeze() throws Exception {
        call("suspendPainting");
        Thread.sleep(300);
    }

    static void thaw() throws Exception {
        set("hidden", false);
    }

    /** Empties every cell of the level, as if the player had broken them all. */
    static void clearField() throws Exception {
        freeze();
        for (byte[] column : (byte[][]) get("tileGrid")) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        set("tileDirty", true);
        set("bombKind", (byte) -1);
        set("itemCount", 0);
        set("bonusY", -1);
        thaw();
    }

    /** Collects the messages MicroEmulator shows from now on, among them the URLs of platformRequest. */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(title + text));
        return messages;
    }

    /** Whether the MIDlet has told the host that it ended (notifyDestroyed). */
    static boolean ended() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner, name);
        return field.get(owner instanceof Class ? null : owner);
    }

    static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    static int i(String name) throws Exception {
        return (Integer) get(name);
    }

    static long l(String name) throws Exception {
        return (Long) get(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    /** A class of the game, as MicroEmulator loaded it. */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Object callOn(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                return method.invoke(owner instanceof Class ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (!type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Object call(String name, Object... args) throws Exception {
        return callOn(canvas, name, args);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
