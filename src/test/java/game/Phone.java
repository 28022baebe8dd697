package game;

import app.ui.TextResource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet under MicroEmulator's headless host, in this JVM, with record
 * stores in a fresh folder, and presses the phone's keys on the current Displayable.
 */
final class Phone {

    /**
     * Indexes into pressedKeys and into codes. Codes are read from /keys.txt in index order.
     */
    static final int UP = 10, DOWN = 11, LEFT = 12, RIGHT = 13, OK = 14, BACK = 15, FIRE = 16;

    private static int[] codes;

    private Phone() {
    }

    /** Starts the MIDlet (again, after an exit) and waits until its screen is set. */
    static void start() throws Exception {
        // The folder is made once per JVM. A later start() in the same run therefore sees the
        // record stores of the earlier one. The temp file is deleted and remade as a folder so
        // that the name is unique.
        if (System.getProperty("phone.home") == null) {
            File home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        // Cleared so that the wait below sees the new MIDlet instance, not one left from before an
        // exit.
        App.instance = null;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                        "--propertiesjad", jad(), "game.App"});
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s.
        while (App.instance == null || field(App.instance, "screen") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        // Read only once per JVM: 19 codes, one per key index.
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
            FileWriter out = new FileWriter(jad);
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

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Presses and releases the key of pressedKeys index {@code key}. */
    static void press(int key) throws Exception {
        GameScreen canvas = canvas();
        // The 1 s deadline covers both waits: first for the game loop to clear the key, then for
        // App.now to move on by 2.
        pressBetweenTicks(canvas, codes[key]);
        long end = System.currentTimeMillis() + 1000;
        while (canvas.pressedKeys[key] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // let the game loop finish the tick that took the key
        long tick = App.now;
        while (App.now < tick + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        canvas.keyReleased(codes[key]);
        // Gives the release time to be seen before the next press.
        Thread.sleep(60);
    }

    /**
     * Presses a key while the game loop is outside GameScreen2.tick: tick reads the keys twice, so a
     * key that came between the two reads would be taken on two ticks.
     */
    @SuppressWarnings("deprecation")
    private static void pressBetweenTicks(GameScreen canvas, int code) throws Exception {
        Thread game = (Thread) field(App.instance, "thread");
        // Up to 1000 tries, 1 ms apart. If the thread is always inside tick, is missing, or cannot
        // be suspended, the key is pressed anyway.
        for (int i = 0; i < 1000 && game != null; ++i) {
            try {
                // Thread.suspend throws UnsupportedOperationException on JVMs that no longer
                // support it. The loop then falls back to a plain press.
                game.suspend();
            } catch (UnsupportedOperationException e) {
                break;
            }
            boolean inTick = false;
            StackTraceElement[] stack = game.getStackTrace();
            for (int j = 0; j < stack.length; ++j) {
                // A tick frame anywhere on the stack counts, so calls made from tick also count as
                // inside it.
                inTick |= stack[j].getClassName().equals("game.GameScreen2") && stack[j].getMethodName().equals("tick");
            }
            if (!inTick) {
                canvas.keyPressed(code);
                game.resume();
                return;
            }
            game.resume();
            Thread.sleep(1);
        }
        canvas.keyPressed(code);
    }

    /** Waits, bounded, until GameScreen2.state is {@code state}. */
    static void await(int state) throws Exception {
        // Bounded to 30 s. The 50 ms afterwards gives the rest of the tick that set the state time
        // to run.
        long end = System.currentTimeMillis() + 30000;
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

    /** From the main menu: the character choice of level {@code level} (0..9) of the easy set. */
    static void toLevel(int level) throws Exception {
        open(0);
        await(25);
        press(FIRE);
        await(13);
        press(FIRE);
        await(19);
        for (int i = 0; i < level; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        await(16);
    }

    static GameBoard board() throws Exception {
        return (GameBoard) field(screen(), "gameBoard");
    }

    /** From the main menu: the start menu's duel entry, its intro waiting. */
    static void toDuelIntro() throws Exception {
        open(0);
        await(25);
        press(DOWN);
        press(FIRE);
        await(26);
    }

    /** From the main menu: the tutorial's lesson list. */
    static void toLessons() throws Exception {
        open(0);
        await(25);
        press(UP);
        press(FIRE);
        await(19);
    }

    /** Through the duel's intro and overviews, maze {@code first} and then maze {@code second}, to play. */
    static void toDuel(int first, int second) throws Exception {
        toDuelIntro();
        int[] mazes = {first, second};
        for (int i = 0; i < 2; ++i) {
            await(26);
            press(FIRE);
            await(19);
            for (int n = 0; n < mazes[i]; ++n) {
                press(RIGHT);
            }
            press(FIRE);
            await(31);
            press(FIRE);
            await(30);
            press(OK);
        }
        await(27);
        press(FIRE);
    }

    /** Walks into a wall of the current cell: the board shows the wall's card. */
    static void bumpWall() throws Exception {
        GameBoard b = board();
        // Bits 1, 2, 4 and 8 are walls up, down, right and left, less any bits set in cellMarks.
        // For example, flags 6 with no marks press DOWN. With no wall bit left, LEFT is pressed.
        int wall = b.cellFlags[b.layer][b.cellIndex] & ~b.cellMarks[b.layer][b.cellIndex] & 15;
        press((wall & 1) != 0 ? UP : (wall & 2) != 0 ? DOWN : (wall & 4) != 0 ? RIGHT : LEFT);
        long end = System.currentTimeMillis() + 5000;
        // Bounded to 5 s, with no failure here. The caller checks the state.
        while (GameBoard.state != 8 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Whether the board waits for a key: a card, a message or a step of a fight. */
    private static boolean waiting() {
        switch (GameBoard.state) {
        case 0: case 5: case 8: case 10: case 11: case 12: case 14: case 15: case 16: case 18: case 19: case 20:
        case 21: case 22:
            return GameScreen2.state == 4;
        default:
            return false;
        }
    }

    /** Presses fire once on what the board shows, and waits until the board has taken it. */
    private static void confirm() throws Exception {
        if (waiting()) {
            int shown = GameBoard.state;
            press(FIRE);
            long end = System.currentTimeMillis() + 2000;
            // Waits up to 2 s until the board or the screen leaves what was shown, so one fire is
            // not taken for two cards.
            while (GameBoard.state == shown && GameScreen2.state == 4 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    /** Presses fire through what the board shows until it waits for a move or the level is left. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // && binds first: (screen 4 and board not 2), or screen 5, or screen 18.
        while (GameScreen2.state == 4 && GameBoard.state != 2 || GameScreen2.state == 5 || GameScreen2.state == 18) {
            confirm();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("board state " + GameBoard.state);
            }
            Thread.sleep(10);
        }
    }

    /** Walks the current character to (layer, cell) by a shortest way round walls and objects. */
    static void walkTo(int layer, int cell) throws Exception {
        GameBoard b = board();
        // Breadth-first search. from holds back links as layer * 100 + cell, and 1000 marks the
        // start. This needs fewer than 100 cells per layer.
        int[][] from = new int[b.layerCount][];
        for (int l = 0; l < b.layerCount; ++l) {
            from[l] = new int[b.cellFlags[l].length];
            Arrays.fill(from[l], -1);
        }
        LinkedList<int[]> todo = new LinkedList<int[]>();
        todo.add(new int[] {b.layer, b.cellIndex});
        from[b.layer][b.cellIndex] = 1000;
        while (!todo.isEmpty()) {
            int[] at = todo.removeFirst();
            int l = at[0], c = at[1], w = b.layerWidths[l], f = b.cellFlags[l][c];
            // Each entry is: blocked (0 means open), target layer, target cell. With w 5 and c 7,
            // the moves give up 2, down 12, right 8 and left 6. Bits 16 and 32 open the way to the
            // other layers when clear.
            int[][] next = {
                {f & 1, l, c - w}, {f & 2, l, c + w}, {f & 4, l, c + 1}, {f & 8, l, c - 1},
                {(f & 16) == 0 ? 1 : 0, l - 1, b.mapToPrevLayer(l, c)}, {(f & 32) == 0 ? 1 : 0, l + 1, b.mapToNextLayer(l, c)}};
            for (int i = 0; i < next.length; ++i) {
                int nl = next[i][1], nc = next[i][2];
                // Right and left must stay in the row: with w 5, right from 4 gives 5, which is in
                // row 1 and is rejected. The target cell itself may hold an object.
                if (next[i][0] == 0 && nc >= 0 && nc < from[nl].length && from[nl][nc] == -1
                        && (i < 2 || i > 3 || nc / w == c / w) && (nl == layer && nc == cell || free(b, nl, nc))) {
                    from[nl][nc] = l * 100 + c;
                    todo.add(new int[] {nl, nc});
                }
            }
        }
        LinkedList<int[]> path = new LinkedList<int[]>();
        for (int l = layer, c = cell; from[l][c] != 1000; ) {
            path.addFirst(new int[] {l, c});
            int back = from[l][c];
            l = back / 100;
            c = back % 100;
        }
        for (int[] step : path) {
            // A change of layer takes FIRE, a wait for state 23, then FIRE again.
            if (step[0] != b.layer) {
                press(FIRE);
                await(23);
                press(FIRE);
            } else {
                // A difference of ±1 is sideways. Any other difference is a whole row, down when
                // positive.
                int d = step[1] - b.cellIndex;
                press(d == 1 ? RIGHT : d == -1 ? LEFT : d > 0 ? DOWN : UP);
            }
            long end = System.currentTimeMillis() + 30000;
            while (!(b.layer == step[0] && b.cellIndex == step[1])) {
                confirm();
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("did not reach " + step[0] + "/" + step[1] + " from " + b.layer + "/" + b.cellIndex + " in " + GameScreen2.state + "/" + GameBoard.state);
                }
                Thread.sleep(10);
            }
            // Clears anything shown on arrival before the next step.
            settle();
        }
    }

    /** No object that acts on arrival stands on the cell. */
    private static boolean free(GameBoard b, int layer, int cell) {
        // Only objects 2 to 8 block, and none with status 2.
        for (int i = 2; i < 9; ++i) {
            if (b.objLayers[i] == layer && b.objCells[i] == cell && b.objStatus[i] != 2) {
                return false;
            }
        }
        return true;
    }
}
