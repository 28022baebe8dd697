/*
 * Spins the main menu right and left across its wrap point and opens an entry. The selection is
 * read by reflection from the screen's titleScreen Spinner.
 */
package game;

import static org.junit.Assert.assertEquals;

import app.ui.Spinner;

import org.junit.Test;

public class MainMenuTest {

    private static int selected() throws Exception {
        return ((Spinner) Phone.field(Phone.screen(), "titleScreen")).selected.id;
    }

    @Test
    public void menuSpinsBothWaysAndOpensTheSelectedEntry() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT);
        // Waiting for state 0 first shows that the spin began, so the later wait for state 1
        // cannot return before the move.
        Phone.await(0);
        Phone.await(1);
        assertEquals(1, selected());
        Phone.press(Phone.LEFT);
        Phone.await(1);
        // A second LEFT from 0 wraps to 5, the last entry.
        Phone.press(Phone.LEFT);
        Phone.await(1);
        assertEquals(5, selected());
        Phone.press(Phone.RIGHT);
        Phone.await(1);
        Phone.press(Phone.RIGHT);
        Phone.await(1);
        // Two RIGHT steps from 5 wrap back to entry 1, which OK opens into the same state 9 that
        // open(1) reaches elsewhere.
        Phone.press(Phone.OK);
        Phone.await(9);
    }
}
