/*
 * Opens the in-game menu with back during level 3 and tries each entry. It checks that restarting
 * puts the time back to 180 after a wall cost 10, and that leaving reaches level select with the
 * same level chosen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * Moves down until the entry with this id is selected, then fires it.
     */
    private static void choose(int id) throws Exception {
        while (Phone.canvas().ingameMenu.selected.id != id) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void backOpensContinueSkipRosterRestartAndLeave() throws Exception {
        Phone.toMainMenu();
        Phone.toLevel(3);
        Phone.press(Phone.FIRE);
        Phone.await(4);
        Phone.settle();
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(0);
        Phone.await(4);
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(3);
        Phone.await(15);
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(1);
        Phone.await(16);
        assertTrue(GameScreen2.canExit);
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(4);
        Phone.await(20);
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(0);
        Phone.await(4);
        Phone.bumpWall();
        Phone.settle();
        GameBoard board = Phone.board();
        // The bump took 10 of the 180 seconds, which restart is expected to undo.
        assertEquals(170, board.timeLeft);
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(4);
        Phone.await(20);
        Phone.press(Phone.OK);
        Phone.await(16);
        assertEquals(180, board.timeLeft);
        Phone.press(Phone.FIRE);
        Phone.await(4);
        Phone.settle();
        Phone.press(Phone.BACK);
        Phone.await(17);
        choose(2);
        Phone.await(20);
        Phone.press(Phone.OK);
        Phone.await(19);
        assertEquals(3, Phone.canvas().levelSelectMenu.selected.id);
    }
}
