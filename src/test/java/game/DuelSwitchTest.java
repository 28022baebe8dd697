/*
 * Plays a duel of two mazes, losing three lives in each by bumping into walls. It then checks that
 * when play returns to the first maze, its layout, place, time and found walls are as they were
 * left.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class DuelSwitchTest {

    /** Bumps into a wall not yet found, walking first to a cell of the layer that has one. */
    private static void loseALife() throws Exception {
        GameBoard board = Phone.board();
        int l = board.layer;
        // Repeats until the current cell has a wall among its low four bits that is not yet marked
        // as found. It tries each cell in turn as a walking target, passing cells without such a
        // wall and skipping cells that walkTo cannot reach.
        for (int c = 0; (board.cellFlags[l][board.cellIndex] & ~board.cellMarks[l][board.cellIndex] & 15) == 0; ++c) {
            if ((board.cellFlags[l][c] & ~board.cellMarks[l][c] & 15) != 0) {
                try {
                    Phone.walkTo(l, c);
                } catch (RuntimeException e) {
                    continue;
                }
            }
        }
        Phone.bumpWall();
        Phone.settle();
    }

    @Test
    public void mazeWhoseLivesAreGoneHandsOverToTheOtherWhereItWasLeft() throws Exception {
        Phone.toMainMenu();
        Phone.toDuel(0, 1);
        Phone.await(16);
        Phone.press(Phone.FIRE);
        Phone.await(4);
        Phone.settle();
        GameBoard board = Phone.board();
        // A copy of layer 2's cell flags, used to tell the two mazes apart and later to confirm
        // that the first one came back.
        byte[] first = (byte[]) board.cellFlags[2].clone();
        loseALife();
        loseALife();
        loseALife();
        Phone.await(27);
        int layer = board.layer;
        int cell = board.cellIndex;
        int time = board.timeLeft;
        byte[] found = (byte[]) board.cellMarks[layer].clone();
        Phone.press(Phone.FIRE);
        Phone.await(16);
        assertFalse(Arrays.equals(first, board.cellFlags[2]));
        Phone.press(Phone.FIRE);
        Phone.await(4);
        Phone.settle();
        loseALife();
        loseALife();
        loseALife();
        Phone.await(27);
        Phone.press(Phone.FIRE);
        Phone.await(4);
        // Back in the first maze, everything recorded before the handover must match.
        assertArrayEquals(first, board.cellFlags[2]);
        assertEquals(layer, board.layer);
        assertEquals(cell, board.cellIndex);
        assertEquals(time, board.timeLeft);
        assertArrayEquals(found, board.cellMarks[layer]);
    }
}
