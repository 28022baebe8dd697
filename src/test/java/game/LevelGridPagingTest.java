/*
 * Opens the duel's grid of 25 mazes and checks that DOWN moves by a row of five, UP moves back,
 * and LEFT and RIGHT step by one, each wrapping at the ends. It also checks that levelRow follows
 * the selection.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelGridPagingTest {

    private static int selected() {
        return Phone.canvas().levelSelectMenu.selected.id;
    }

    @Test
    public void rowsPageAndWrapInTheDuelGridOfTwentyFive() throws Exception {
        Phone.toMainMenu();
        Phone.toDuelIntro();
        Phone.press(Phone.FIRE);
        Phone.await(19);
        assertEquals(25, Phone.canvas().levelSelectMenu.count);
        // Expected id and levelRow after each DOWN from id 0. levelRow stays 0 on the second row
        // and then trails the selected row by one, e.g. id 15 (row 3) gives levelRow 2. The fifth
        // DOWN wraps from 20 to 0 and resets levelRow to 0.
        int[] rows = {5, 10, 15, 20, 0};
        int[] pages = {0, 1, 2, 3, 0};
        for (int i = 0; i < rows.length; ++i) {
            Phone.press(Phone.DOWN);
            assertEquals(rows[i], selected());
            assertEquals(pages[i], Phone.canvas().levelRow);
        }
        Phone.press(Phone.UP);
        assertEquals(20, selected());
        assertEquals(3, Phone.canvas().levelRow);
        // Five RIGHT steps from 20 pass 21 to 24 and then wrap to 0, scrolling back to the top.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(0, selected());
        assertEquals(0, Phone.canvas().levelRow);
        // LEFT from 0 wraps to the last id, 24, on the bottom row, so levelRow is 3 again.
        Phone.press(Phone.LEFT);
        assertEquals(24, selected());
        assertEquals(3, Phone.canvas().levelRow);
    }
}
