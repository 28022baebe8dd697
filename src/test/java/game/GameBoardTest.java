/*
 * Tests GameBoard on tiny levels written as files at test time: the distance map, wall penalties,
 * trapped characters, fights, linked cells, snapshots and shuffling. Each test loads a level, sets
 * the board's static held-key flags and calls update until the state settles, then reads board
 * fields and the states passed through. Because the flags, the state and the chosen character are
 * static, every test starts from cleared flags and a seeded random source.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class GameBoardTest {

    /**
     * Cell byte bits as these levels use them: each of the low four is a wall on that side, and 16
     * and 32 are a way to the layer before or after.
     */
    static final int UP = 1, DOWN = 2, RIGHT = 4, LEFT = 8, PREV = 16, NEXT = 32;

    /**
     * States seen during the last run call, used to assert that a card or fight was passed.
     */
    private List<Integer> visited;

    @Before
    public void clearFlags() {
        GameBoard.upHeld = GameBoard.downHeld = GameBoard.leftHeld = GameBoard.rightHeld = false;
        GameBoard.prevLayerHeld = GameBoard.nextLayerHeld = GameBoard.switchHeld = false;
        GameBoard.animDone = GameBoard.resetRequested = GameBoard.unlimitedTime = GameBoard.gameOver = false;
        App.random = new Random(1);
    }

    /**
     * Writes a level file and loads it: sizes {w, h} a layer, the cell bytes of each layer, the
     * {layer, cell} of objects 0..8 (null where absent), then the start.
     */
    static GameBoard load(String name, int[][] sizes, int[][] cells, int[][] objects, int startLayer, int startCell)
            throws Exception {
        // Written into the root of the test classpath so the board can load it as the resource
        // /name.lvl.
        FileOutputStream out = new FileOutputStream(new File(new File(GameBoardTest.class.getResource("/").toURI()),
                name + ".lvl"));
        out.write(new byte[] {1, (byte) sizes.length, 9});
        for (int i = 0; i < sizes.length; ++i) {
            out.write(sizes[i][0]);
            out.write(sizes[i][1]);
        }
        for (int i = 0; i < cells.length; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                out.write(cells[i][j]);
            }
        }
        for (int i = 0; i < 9; ++i) {
            out.write(objects[i] == null ? 63 : objects[i][0]);
            out.write(objects[i] == null ? 63 : objects[i][1]);
        }
        out.write(startLayer);
        out.write(startCell);
        out.close();
        GameBoard board = new GameBoard();
        board.unresolved = new boolean[4];
        assertTrue(board.loadLevel("/" + name + ".lvl"));
        // Loading proceeds in chunks until loadNextChunk reports it is done, capped at 1000 calls.
        for (int i = 0; !board.loadNextChunk(); ++i) {
            assertTrue(i < 1000);
        }
        board.reset();
        return board;
    }

    /** One row of cells, walled all round, the object {@code object} right of the start; exit far right. */
    static GameBoard row(int object) throws Exception {
        // Walls above and below every cell and at both ends; the tested object sits between the
        // start at cell 0 and the exit, object 3, at cell 3.
        int[][] objects = new int[9][];
        objects[3] = new int[] {0, 3};
        objects[object] = new int[] {0, 1};
        return load("row" + object, new int[][] {{4, 1}}, new int[][] {{UP | DOWN | LEFT, UP | DOWN, UP | DOWN,
            UP | DOWN | RIGHT}}, objects, 0, 0);
    }

    /** Runs the board, confirming each card, message and fight, until it waits for a move or the game ends. */
    private void run(GameBoard board) {
        this.visited = new ArrayList<Integer>();
        // At most 200 updates. States 0, 2 and 21 end the run, and the listed states get animDone
        // set as if the card, message or fight had been confirmed.
        for (int i = 0; i < 200; ++i) {
            board.update();
            this.visited.add(Integer.valueOf(GameBoard.state));
            switch (GameBoard.state) {
            case 2:
            case 0:
            case 21:
                return;
            case 3: case 5: case 8: case 10: case 11: case 12: case 14: case 15: case 16: case 18: case 19: case 20:
            case 22:
                GameBoard.animDone = true;
                break;
            default:
                break;
            }
        }
        // Lists the visited states so a board stuck in a loop can be traced.
        throw new AssertionError("the board did not settle: " + this.visited);
    }

    private void play(GameBoard board, int character) {
        // Runs to the first wait, requests a reset with the given character and runs again, so
        // that character is in play.
        run(board);
        GameBoard.chosenCharacter = character;
        GameBoard.resetRequested = true;
        run(board);
        assertEquals(character, board.character);
    }

    @Test
    public void distanceMapCountsStepsFromTheExitThroughWallsLaddersLinkedCellsAndDrops() throws Exception {
        int[][] objects = new int[9][];
        objects[0] = new int[] {0, 0};
        objects[1] = new int[] {1, 5};
        objects[3] = new int[] {1, 3};
        objects[4] = new int[] {0, 1};
        // On layer 1, which is 3 wide, the exit is at cell 3, cell 0 above it is 1 step away and
        // cell 1 is 2 via cell 0. On layer 0 the wall between cells 0 and 1 leaves cell 0 only
        // object 0's link to layer 1 cell 5: 2 + 1 = 3. Cell 1 gets 3 through object 4 on it, cell
        // 2 one more, and the start's 3 is goalDistance.
        GameBoard board = load("distances", new int[][] {{3, 1}, {3, 2}},
                new int[][] {{RIGHT, LEFT, NEXT}, {0, DOWN, PREV, 0, UP, 0}}, objects, 0, 0);
        assertArrayEquals(new int[] {3, 3, 4}, board.distances[0]);
        assertArrayEquals(new int[] {1, 2, 3, 0, 1, 2}, board.distances[1]);
        assertEquals(3, board.goalDistance);
    }

    @Test(timeout = 10000)
    public void cellIndicesAndDistancesPastOneSignedByteStandAsWritten() throws Exception {
        int[][] objects = new int[9][];
        objects[3] = new int[] {0, 130};
        // 130 is row 10, column 10 of the 12-wide layer, so the exit lies 10 + 10 = 20 steps from
        // cell 0, and both values pass 127.
        GameBoard board = load("wide", new int[][] {{12, 11}}, new int[][] {new int[132]}, objects, 0, 0);
        assertEquals(130, board.objCells[3]);
        assertEquals(20, board.goalDistance);

        int[] snake = new int[254];
        // Walls between the two 127-cell rows leave only column 126 open. From the exit at cell 0
        // it is 126 steps to cell 126, one more to cell 253 below it, and 126 back along row 1 to
        // the start at 127: 253.
        for (int c = 0; c < 126; ++c) {
            snake[c] = DOWN;
            snake[127 + c] = UP;
        }
        objects[3] = new int[] {0, 0};
        board = load("snake", new int[][] {{127, 2}}, new int[][] {snake}, objects, 0, 127);
        assertEquals(253, board.goalDistance);
        assertEquals(126, board.distances[0][126]);
        assertEquals(127, board.distances[0][253]);
    }

    @Test
    public void wallCostsTenSecondsOnceAndIsOpenedFromBothSides() throws Exception {
        GameBoard board = load("wall", new int[][] {{2, 1}}, new int[][] {{RIGHT, LEFT}}, new int[9][], 0, 0);
        play(board, 1);
        // Bumping the wall between the two cells costs 10 of the 180 seconds and marks the wall
        // found on both sides.
        GameBoard.rightHeld = true;
        run(board);
        assertTrue(this.visited.contains(Integer.valueOf(8)));
        assertEquals(-2, board.selectedObject);
        assertEquals(170, board.timeLeft);
        assertEquals(-10, board.penalties);
        assertEquals(RIGHT, board.cellMarks[0][0] & 15);
        assertEquals(LEFT, board.cellMarks[0][1] & 15);
        // A second bump into the now known wall costs nothing and leaves the character in place.
        GameBoard.rightHeld = true;
        run(board);
        assertEquals(170, board.timeLeft);
        assertEquals(0, board.cellIndex);
    }

    @Test
    public void characterIsTrappedOnceEveryWallOfItsPocketIsKnownAndTheNextOneTakesOver() throws Exception {
        int[][] objects = new int[9][];
        objects[3] = new int[] {0, 0};
        objects[4] = new int[] {0, 2};
        // Stepping right on layer 0 onto object 4 lands character 2 in layer 1's cell 2, which is
        // closed on all four sides.
        GameBoard board = load("pocket", new int[][] {{3, 1}, {3, 1}},
                new int[][] {{0, 0, 0}, {0, RIGHT, LEFT | UP | DOWN | RIGHT}}, objects, 0, 1);
        play(board, 2);
        GameBoard.rightHeld = true;
        run(board);
        assertEquals(1, board.layer);
        assertEquals(2, board.cellIndex);
        int[] walls = {UP, DOWN, RIGHT};
        // Bumping up, down and right finds three walls without trapping the character yet.
        for (int i = 0; i < walls.length; ++i) {
            assertFalse(this.visited.contains(Integer.valueOf(5)));
            GameBoard.upHeld = walls[i] == UP;
            GameBoard.downHeld = walls[i] == DOWN;
            GameBoard.rightHeld = walls[i] == RIGHT;
            run(board);
        }
        assertFalse(this.visited.contains(Integer.valueOf(5)));
        // Left is the fourth wall, shared with cell 1. With every wall known, state 5 is passed,
        // character 2 is cleared from unresolved and the board waits for the next character.
        GameBoard.leftHeld = true;
        run(board);
        assertTrue(this.visited.contains(Integer.valueOf(5)));
        assertFalse(board.unresolved[2]);
        assertTrue(GameBoard.ready);
        assertEquals(2, GameBoard.state);
    }

    @Test
    public void runningOutOfTimeOrOfCharactersEndsTheGame() throws Exception {
        GameBoard board = load("timeout", new int[][] {{2, 1}}, new int[][] {{RIGHT, LEFT}}, new int[9][], 0, 0);
        play(board, 0);
        // With 10 seconds left, the 10-second wall cost ends the game.
        board.timeLeft = 10;
        GameBoard.rightHeld = true;
        run(board);
        assertEquals(0, GameBoard.state);
        assertTrue(GameBoard.gameOver);

        int[][] objects = new int[9][];
        objects[6] = new int[] {0, 1};
        objects[8] = new int[] {0, 2};
        objects[3] = new int[] {0, 3};
        // By the table in the next test, only character 3 beats object 6, and it then loses to
        // object 8, so all four are out and the game ends.
        board = load("losers", new int[][] {{4, 1}}, new int[][] {{0, 0, 0, 0}}, objects, 0, 0);
        for (int character = 0; character < 3; ++character) {
            play(board, character);
            GameBoard.rightHeld = true;
            run(board);
            assertTrue(this.visited.contains(Integer.valueOf(20)));
            assertEquals(2, GameBoard.state);
        }
        play(board, 3);
        GameBoard.rightHeld = true;
        run(board);
        assertTrue(this.visited.contains(Integer.valueOf(19)));
        GameBoard.rightHeld = true;
        run(board);
        assertTrue(this.visited.contains(Integer.valueOf(20)));
        assertTrue(board.allResolved());
        assertEquals(0, GameBoard.state);
    }

    @Test
    public void fightIsWonOrLostByCharacterAndObject() throws Exception {
        int[] objects = {2, 6, 7, 8};
        // Digit c of each string says whether character c beats the object at the same index;
        // object 2 uses states 15 and 16, the others 19 and 20.
        String[] winners = {"0100", "0001", "0011", "1110"};
        for (int i = 0; i < objects.length; ++i) {
            for (int character = 0; character < 4; ++character) {
                GameBoard board = row(objects[i]);
                play(board, character);
                GameBoard.rightHeld = true;
                run(board);
                boolean won = winners[i].charAt(character) == '1';
                int wonState = objects[i] == 2 ? 15 : 19;
                int lostState = objects[i] == 2 ? 16 : 20;
                String fight = "character " + character + " against object " + objects[i];
                assertEquals(fight, won, this.visited.contains(Integer.valueOf(wonState)));
                assertEquals(fight, !won, this.visited.contains(Integer.valueOf(lostState)));
                assertEquals(fight, won, GameBoard.hasBonus);
                assertEquals(fight, won ? 2 : 1, board.objStatus[objects[i]]);
                // unresolved[character] stays set on a win and is cleared on a loss; a win also
                // keeps the time at 180 and adds a reward.
                assertEquals(fight, won, board.unresolved[character]);
                assertEquals(fight, won, board.timeLeft == 180 && board.rewards > 0);
            }
        }
    }

    @Test
    public void linkedCellsAreFoundByTheFirstCharacterAndThenLeadToEachOther() throws Exception {
        int[][] objects = new int[9][];
        objects[0] = new int[] {0, 1};
        objects[1] = new int[] {1, 3};
        objects[3] = new int[] {1, 0};
        GameBoard board = load("linked", new int[][] {{2, 1}, {2, 2}},
                new int[][] {{0, 0}, {0, 0, 0, 0}}, objects, 0, 0);
        // Character 1 steps onto object 0 without finding the link, so switching leaves it on
        // layer 0.
        play(board, 1);
        GameBoard.rightHeld = true;
        run(board);
        assertEquals(0, board.objStatus[0]);
        GameBoard.switchHeld = true;
        run(board);
        assertEquals(0, board.layer);

        GameBoard.leftHeld = true;
        run(board);
        // Character 0 finds the link, marking both ends and earning 10; switching then passes
        // state 12 and moves it to object 1's cell on layer 1.
        GameBoard.resetRequested = true;
        GameBoard.chosenCharacter = 0;
        run(board);
        GameBoard.rightHeld = true;
        run(board);
        assertEquals(1, board.objStatus[0]);
        assertEquals(1, board.objStatus[1]);
        assertEquals(10, board.rewards);
        GameBoard.switchHeld = true;
        run(board);
        assertTrue(this.visited.contains(Integer.valueOf(12)));
        assertEquals(1, board.layer);
        assertEquals(3, board.cellIndex);
    }

    @Test
    public void snapshotSwapsTheWholeMazeBackAndForth() throws Exception {
        GameBoard board = load("first", new int[][] {{2, 1}}, new int[][] {{RIGHT, LEFT}}, new int[9][], 0, 0);
        play(board, 1);
        GameBoard.rightHeld = true;
        run(board);
        // The saved state holds this board's bumped wall, its 170 seconds and character 1.
        board.saveState();
        int[][] objects = new int[9][];
        objects[3] = new int[] {0, 1};
        GameBoard second = load("second", new int[][] {{2, 1}}, new int[][] {{0, 0}}, objects, 0, 1);
        second.snapshot = board.snapshot;
        // Swapping exchanges the whole maze with the snapshot, so a second swap brings the second
        // level back.
        second.swapWithSnapshot();
        assertEquals(170, second.timeLeft);
        assertEquals(RIGHT, second.cellFlags[0][0]);
        assertEquals(RIGHT, second.cellMarks[0][0] & 15);
        assertEquals(0, second.startCell);
        assertEquals(1, second.character);
        second.swapWithSnapshot();
        assertEquals(180, second.timeLeft);
        assertEquals(0, second.cellFlags[0][0]);
        assertEquals(1, second.startCell);
        assertEquals(1, second.objCells[3]);
    }

    @Test
    public void shuffleMovesTheFourFightObjectsAmongTheirFourPlaces() throws Exception {
        int[][] objects = new int[9][];
        objects[2] = new int[] {0, 0};
        objects[6] = new int[] {0, 1};
        objects[7] = new int[] {0, 2};
        objects[8] = new int[] {0, 3};
        objects[3] = new int[] {0, 4};
        GameBoard board = load("shuffle", new int[][] {{5, 1}}, new int[][] {{0, 0, 0, 0, 0}}, objects, 0, 4);
        Set<String> orders = new HashSet<String>();
        for (int seed = 0; seed < 20; ++seed) {
            // For each of 20 seeds the four fight objects must still fill cells 0 to 3 between
            // them while the exit stays put, and more than one order must appear.
            board.shuffleObjects(seed);
            int[] cells = {board.objCells[2], board.objCells[6], board.objCells[7], board.objCells[8]};
            orders.add(Arrays.toString(cells));
            Arrays.sort(cells);
            assertArrayEquals(new int[] {0, 1, 2, 3}, cells);
            assertEquals(4, board.objCells[3]);
        }
        assertTrue(orders.size() > 1);
    }
}
