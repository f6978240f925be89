/*
 * Starts the game under MicroEmulator's headless runner. Tests then press keys on its display,
 * poll conditions with a time limit, and read, write or call its fields through dotted paths.
 * Every lookup begins with a class loaded by the running MIDlet's own class loader, so the statics
 * reached are the ones the game uses. start must come first, because every other method works on
 * the MIDlet it captures.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless runner with the device profile from
 * stubs/, presses keys and reads the game's fields through the MIDlet's own class loader.
 */
final class Phone {
    /**
     * Key codes as the emulated device sends them, and the GameCanvas.state values the tests wait
     * for.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, STAR = -1, POUND = -4;
    static final int LANG_MENU = 1, MAIN_MENU = 5, MENUS = 6, TABLE = 7, TITLE_SPLASH = 13, IDLE = 11;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet class, or the JAD given last in args. */
    static Phone start(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("--device", "org/microemu/device/default/phone.xml"));
        all.addAll(Arrays.asList(args));
        // WPT2 is appended only when no JAD is last, so a JAD takes the class name's place.
        if (args.length == 0 || !args[args.length - 1].endsWith(".jad")) {
            all.add("WPT2");
        }
        Headless.main(all.toArray(new String[0]));
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Walks the start-up screens: language list, sound question (answered no), logo. */
    Phone toMainMenu() throws Exception {
        await("language list", () -> num("GameCanvas.state") == LANG_MENU);
        press(SELECT);
        await("sound question", () -> num("GameCanvas.state") == TITLE_SPLASH);
        press(POUND);
        await("main menu", () -> num("GameCanvas.state") == MENUS && num("CardTable.menuId") == 5);
        return this;
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is a press then a release, followed by 200 ms before the next key.
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            Thread.sleep(200);
        }
    }

    void await(String what, Callable<Boolean> done) throws Exception {
        await(what, done, 60000);
    }

    void await(String what, Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that is already true returns at once. Otherwise it is polled every 50 ms
        // until the limit, then an AssertionError names what was awaited.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Reads a path such as "GameCanvas.instance.controller.roundState.seats[5].chips". */
    Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object value = null;
        // The first part names a class. Each later part is a field, read statically on the first
        // step (value null), with an optional [n] array index.
        Class<?> type = midlet.getClass().getClassLoader().loadClass(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String name = parts[i];
            int index = -1;
            if (name.endsWith("]")) {
                index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
                name = name.substring(0, name.indexOf('['));
            }
            // getDeclaredField finds only fields declared on that exact runtime class, not
            // inherited ones. A null partway makes the next step throw.
            value = field(type, name).get(value);
            if (index >= 0) {
                value = Array.get(value, index);
            }
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    long num(String path) throws Exception {
        Object value = get(path);
        // Booleans count as 1 or 0. Any other type that is not a Number throws ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
    }

    boolean flag(String path) throws Exception {
        return (Boolean) get(path);
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        // An owner without a dot is a class, so the field is set statically. Field.set unboxes and
        // widens, so a byte field needs a Byte, not a Long.
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> type = target == null ? midlet.getClass().getClassLoader().loadClass(owner) : target.getClass();
        field(type, path.substring(dot + 1)).set(target, value);
    }

    /** Calls a method on the object at path (or a static method when path is a class name). */
    Object call(String path, String method, Object... args) throws Exception {
        Object target = path.indexOf('.') < 0 ? null : get(path);
        Class<?> type = target == null ? midlet.getClass().getClassLoader().loadClass(path) : target.getClass();
        // The first declared method with that name and argument count is invoked. Overloads of
        // equal arity are not told apart, and inherited methods are not searched.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void stop() {
        midlet.notifyDestroyed();
    }
}
