/*
 * Walks the duel setup from its intro: two maze choices, each looked over with a movable camera
 * and reshuffled with fire. Play then starts in unlimited time with a snapshot held for the other
 * maze.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DuelTest {

    /**
     * Encodes the places of fight objects 2, 6, 7 and 8 as layer times 100 plus cell, so one array
     * comparison covers all four.
     */
    private static int[] fightCells(GameBoard board) {
        return new int[] {board.objLayers[2] * 100 + board.objCells[2], board.objLayers[6] * 100 + board.objCells[6],
            board.objLayers[7] * 100 + board.objCells[7], board.objLayers[8] * 100 + board.objCells[8]};
    }

    /**
     * Sorting a copy compares the set of places and ignores which object sits where.
     */
    private static int[] sorted(int[] cells) {
        int[] copy = (int[]) cells.clone();
        Arrays.sort(copy);
        return copy;
    }

    @Test
    public void twoMazesAreChosenLookedOverReshuffledAndPlayed() throws Exception {
        Phone.toMainMenu();
        Phone.toDuelIntro();
        assertEquals(Phone.canvas().commonTexts[7], Phone.field(Phone.canvas(), "listItems"));
        Phone.press(Phone.FIRE);
        Phone.await(19);
        Phone.press(Phone.FIRE);
        Phone.await(31);
        Phone.press(Phone.FIRE);
        Phone.await(30);
        int cameraY = Phone.canvas().cameraY;
        Phone.press(Phone.DOWN);
        assertTrue(Phone.canvas().cameraY > cameraY);
        GameBoard board = Phone.board();
        int[] cells = fightCells(board);
        boolean moved = false;
        // Each fire must keep the same four places and only permute the objects; at least one
        // press has to change the order.
        for (int i = 0; i < 4; ++i) {
            Phone.press(Phone.FIRE);
            assertArrayEquals(sorted(cells), sorted(fightCells(board)));
            moved |= !Arrays.equals(cells, fightCells(board));
        }
        assertTrue("fire reshuffles the fights", moved);
        Phone.press(Phone.BACK);
        Phone.await(19);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.await(31);
        Phone.press(Phone.FIRE);
        Phone.await(30);
        Phone.press(Phone.OK);
        Phone.await(26);
        // The second choice shows the other list text.
        assertEquals(Phone.canvas().commonTexts[8], Phone.field(Phone.canvas(), "listItems"));
        Phone.press(Phone.FIRE);
        Phone.await(19);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.await(31);
        Phone.press(Phone.FIRE);
        Phone.await(30);
        Phone.press(Phone.OK);
        Phone.await(27);
        Phone.press(Phone.FIRE);
        Phone.await(16);
        Phone.press(Phone.FIRE);
        Phone.await(4);
        Phone.settle();
        board = Phone.board();
        assertTrue(GameBoard.unlimitedTime);
        assertNotNull(board.snapshot);
        // Play begins on a cell whose distance to the exit equals goalDistance.
        assertEquals(board.goalDistance, board.distances[board.layer][board.cellIndex]);
    }
}
