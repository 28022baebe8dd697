/*
 * Exercises MenuList cursor movement when some items are unmarked, checking that moving and direct
 * selection skip those items and that moves wrap past either end.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuListTest {

    /**
     * Five items with ids 0 to 4 and item 0 selected; the tests rely on all of them starting
     * marked.
     */
    private static MenuList menu() {
        MenuList menu = new MenuList();
        for (int i = 0; i < 5; ++i) {
            menu.addItemText(i, "item " + i, 3);
        }
        menu.select(0);
        return menu;
    }

    @Test
    public void nextAndPreviousSkipUnmarkedItemsAndWrap() {
        MenuList menu = menu();
        menu.setMarked(1, false);
        menu.setMarked(4, false);
        // With 1 and 4 unmarked, the cursor cycles over 0, 2 and 3 only.
        assertEquals(3, menu.countMarked());
        menu.moveNext(3, true);
        assertEquals(2, menu.selected.id);
        menu.moveNext(3, true);
        assertEquals(3, menu.selected.id);
        // Only the step that wraps from the last marked item back to item 0 is checked for a true
        // result.
        assertTrue(menu.moveNext(3, true));
        assertEquals(0, menu.selected.id);
        menu.movePrev(3, true);
        assertEquals(3, menu.selected.id);
        menu.movePrev(3, true);
        assertEquals(2, menu.selected.id);
        assertEquals(2, menu.indexOfSelected());
        menu.setMarked(0, false);
        // With 0 also unmarked, moving back from 2 skips 1 and 0 and wraps to 3.
        menu.movePrev(3, true);
        assertEquals(3, menu.selected.id);
    }

    /**
     * The timeout ends the test if a move keeps searching when no item is marked.
     */
    @Test(timeout = 5000)
    public void withNoMarkedItemTheCursorStays() {
        MenuList menu = menu();
        for (int i = 0; i < 5; ++i) {
            menu.setMarked(i, false);
        }
        menu.moveNext(3, true);
        assertEquals(0, menu.selected.id);
        menu.movePrev(3, true);
        assertEquals(0, menu.selected.id);
    }

    @Test
    public void unmarkedItemCannotBeSelected() {
        MenuList menu = menu();
        menu.setMarked(2, false);
        menu.select(2);
        assertEquals(0, menu.selected.id);
        menu.setMarked(2, true);
        menu.select(2);
        assertEquals(2, menu.selected.id);
        // An id that was never added yields no item.
        assertFalse(menu.getItem(9) != null);
    }
}
