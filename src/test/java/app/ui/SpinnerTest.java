/*
 * Checks how Spinner places its items round a circle for a given radius, and how spinning changes
 * the selection at once and then turns the circle over timed updates until it comes to rest.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpinnerTest {

    /**
     * Four items, selection on item 0, and the spin allowed to settle so every test starts at
     * rest.
     */
    private static Spinner spinner() {
        Spinner spinner = new Spinner();
        for (int i = 0; i < 4; ++i) {
            spinner.addItemText(i, "item " + i, 3);
        }
        spinner.setup(4, 30, 10, 10);
        spinner.select(0);
        settle(spinner);
        return spinner;
    }

    /**
     * Shared by all tests and only ever increased, so update never sees the time go backwards from
     * one test to the next.
     */
    private static long time;

    /**
     * Advances time in 10 ms steps until update reports the spin is over, and fails if that takes
     * a second or more.
     */
    private static void settle(Spinner spinner) {
        long end = time + 1000;
        while (!spinner.update(time += 10)) {
            assertTrue("the spin ends", time < end);
        }
    }

    @Test
    public void selectedItemStandsOnTopAndTheOthersRoundTheCircle() {
        Spinner spinner = spinner();
        // The assertions read item i's x and y at coords[2i] and coords[2i+1], with y negative
        // upward: item 0 at (0, -100) on top, 1 at (100, 0), 2 at (0, 100) and 3 at (-100, 0).
        spinner.computePositions(100, false);
        assertEquals(0, spinner.coords[0]);
        assertEquals(-100, spinner.coords[1]);
        assertEquals(100, spinner.coords[2]);
        assertEquals(0, spinner.coords[3]);
        assertEquals(0, spinner.coords[4]);
        assertEquals(100, spinner.coords[5]);
        assertEquals(-100, spinner.coords[6]);
    }

    @Test
    public void spinningMovesTheSelectionAndTurnsTheCircleUntilTheAngleIsUsedUp() {
        Spinner spinner = spinner();
        // Spinning left selects item 1 immediately, while update returning false shows the circle
        // is still turning.
        spinner.spinLeft();
        assertEquals(1, spinner.selected.id);
        assertFalse(spinner.update(time += 10));
        spinner.computePositions(100, false);
        assertTrue("the new item is still on its way to the top", spinner.coords[2] > 0);
        settle(spinner);
        spinner.computePositions(100, false);
        assertEquals(0, spinner.coords[2]);
        assertEquals(-100, spinner.coords[3]);
        spinner.spinRight();
        // Two right spins from 1 pass 0 and wrap to 3.
        spinner.spinRight();
        assertEquals(3, spinner.selected.id);
    }

    @Test
    public void withNoItemSelectedTheItemsStandAtTheirOwnAngles() {
        Spinner spinner = new Spinner();
        for (int i = 0; i < 4; ++i) {
            spinner.addItemText(i, "item " + i, 3);
        }
        spinner.setup(4, 30, 10, 10);
        spinner.computePositions(100, false);
        assertEquals(-100, spinner.coords[1]);
        assertEquals(100, spinner.coords[2]);
        assertEquals(-100, spinner.coords[6]);
    }
}
