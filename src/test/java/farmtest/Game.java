package farmtest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and reaches into the game, whose classes
 * live in the host's MIDlet class loader, by reflection.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ClassLoader loader;
    static Object canvas;

    private Game() {
    }

    /** Boots a fresh MIDlet (fresh statics, empty in-memory record store) and waits for the title. */
    static void boot() {
        Headless.main(new String[] {"--appclasspath", "target/classes", "com.ty.midlet.AppMid"});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvas = call("MainCanvas", "getInstance");
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName("unnamed." + name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A String target names a game class, whose static field is read. */
    static Object get(Object target, String name) {
        try {
            return target instanceof String ? field(cls((String) target), name).get(null)
                    : field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            if (target instanceof String) {
                field(cls((String) target), name).set(null, value);
            } else {
                field(target.getClass(), name).set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A new object of a game class, by the constructor with as many parameters as given. */
    static Object make(String name, Object... args) {
        for (java.lang.reflect.Constructor<?> c : cls(name).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                try {
                    return c.newInstance(args);
                } catch (Exception e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void await(String what, Condition c) {
        await(what, 30000, c);
    }

    static void await(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static int sceneState() {
        return num("MainCanvas", "sceneState");
    }

    static boolean loading() {
        return (Boolean) call(get("MainCanvas", "loadingOverlay"), "isLoading");
    }

    /** Pressed, held past one 80 ms frame, released, as the device sends a key. */
    static void key(int code) {
        await("loading to end", () -> !loading());
        call(canvas, "keyPressed", code);
        sleep(150);
        call(canvas, "keyReleased", code);
        int frame = num("MainCanvas", "tickCount");
        await("the key's frame to end", () -> num("MainCanvas", "tickCount") >= frame + 2);
    }

    /** Boots and plays the title, the sound question (music on), the logos and the intro. */
    static Object toMenu() {
        boot();
        Object title = get(canvas, "splashScreen");
        await("the sound question", () -> num(title, "stage") == 1);
        key(LEFT_SOFT);
        Object menu = get(canvas, "menuScreen");
        await("the intro's last frame", () -> sceneState() == 2 && num(menu, "introPhase") == 1);
        key(SELECT);
        await("the main menu", () -> num(menu, "state") == 1);
        return menu;
    }

    /** New game as the male role; returns the GameScene, in the farm tutorial. */
    static Object newGame() {
        toMenu();
        key(SELECT);
        key(SELECT);
        await("the farm", () -> sceneState() == 3 && !loading() && get("UiImages", "timeBarImage") != null);
        return get(canvas, "playScene");
    }

    /** New game with the tutorial passed over, so play has begun. */
    static Object play() {
        Object scene = newGame();
        call(scene, "setState", 0);
        return scene;
    }

    static Object bag() {
        return get(get(get(canvas, "playScene"), "player"), "inventory");
    }

    static int coins() {
        return (Integer) call(bag(), "getCoins");
    }

    static Object time() {
        return get(get(canvas, "playScene"), "gameTime");
    }

    /** Moves the clock to step t of the day as the clock thread would, one step at a time. */
    static void stepTo(int t) {
        for (int i = num("GameTime", "timeOfDay") + 1; i <= t; i++) {
            set(time(), "ticks", 0);
            set("GameTime", "timeOfDay", i);
            final int step = i;
            await("step " + i, () -> num(get(canvas, "playScene"), "timeOfDay") >= step || step >= 99);
            sleep(100);
        }
    }

    static final int K0 = 48, K1 = 49, K3 = 51, K7 = 55, K9 = 57;

    /** Dismisses the message on screen, if any. */
    static void dismiss() {
        if (message() != null) {
            key(SELECT);
        }
    }

    static Object plot(Object scene, int index) {
        return ((Object[]) get(scene, "plotsA"))[index];
    }

    /** Opens the game menu (left soft) and confirms the given row. */
    static void menuRow(int row) {
        key(LEFT_SOFT);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** Holds the clock at the first sabotage check of the day until the rival's roll strikes. */
    static void awaitSabotage(Object scene) {
        for (int i = 0; i < 60 && message() == null; i++) {
            set(scene, "sabotageChecks", 0);
            set("GameTime", "timeOfDay", 25);
            sleep(150);
        }
    }

    static String message() {
        return (String) call(get("MainCanvas", "messageBox"), "toString");
    }
}
