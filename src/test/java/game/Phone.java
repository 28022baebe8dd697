package game;

import app.ui.TextResource;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet under MicroEmulator's headless host, in this JVM, with record
 * stores in a fresh folder, and presses the phone's keys on the current Displayable.
 */
final class Phone {

    static final int UP = 10, DOWN = 11, LEFT = 12, RIGHT = 13, OK = 14, BACK = 15, FIRE = 16;

    private static int[] codes;

    private Phone() {
    }

    /** Starts the MIDlet (again, after an exit) and waits until its screen is set. */
    static void start() throws Exception {
        if (System.getProperty("phone.home") == null) {
            File home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        App.instance = null;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                        "--propertiesjad", jad(), "game.App"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (App.instance == null || field(App.instance, "screen") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        if (codes == null) {
            TextResource reader = new TextResource();
            reader.open("/keys.txt", 0);
            codes = new int[19];
            for (int i = 0; i < 19; ++i) {
                codes[i] = Integer.parseInt(reader.next());
            }
            reader.close();
        }
    }

    /** A JAD with the game jar's MIDlet attributes, so that getAppProperty answers as from the jar. */
    private static String jad() {
        try {
            File jad = new File(System.getProperty("phone.home"), "game.jad");
            java.io.FileWriter out = new java.io.FileWriter(jad);
            out.write("MIDlet-1: Maze,,game.App\nMIDlet-Name: Maze\nMIDlet-Vendor: Maze Developers\n"
                    + "MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
            out.close();
            return jad.getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static GameScreen canvas() {
        try {
            return screen().canvas;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static GameScreen2 screen() throws Exception {
        return (GameScreen2) field(App.instance, "screen");
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Presses and releases the key of pressedKeys index {@code key}. */
    static void press(int key) throws Exception {
        GameScreen canvas = canvas();
        canvas.keyPressed(codes[key]);
        long end = System.currentTimeMillis() + 300;
        while (canvas.pressedKeys[key] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        canvas.keyReleased(codes[key]);
        Thread.sleep(60);
    }

    /** Waits, bounded, until GameScreen2.state is {@code state}. */
    static void await(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (GameScreen2.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen state " + GameScreen2.state + ", expected " + state);
            }
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    /** From the start of a first run: English, sound on, main menu waiting for keys. */
    static void toMainMenu() throws Exception {
        start();
        await(12);
        press(FIRE);
        await(20);
        press(OK);
        await(1);
    }

    /** From the main menu, spins to the entry {@code id} (0..5) and opens it. */
    static void open(int id) throws Exception {
        for (int i = 0; i < id; ++i) {
            press(RIGHT);
            await(1);
        }
        press(FIRE);
    }
}
