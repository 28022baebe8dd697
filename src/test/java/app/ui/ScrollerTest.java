/*
 * Drives Scroller with timed updates and checks when paging begins, how it steps through a list
 * longer than its view and wraps, and that a list that fits never pages.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScrollerTest {

    @Test
    public void listLongerThanTheViewScrollsAPageAStepAndWraps() {
        Scroller scroller = new Scroller();
        scroller.configure(0, 10, 36, 12, false, 6, 100, false);
        // These settings are expected to show three items at a time.
        assertEquals(3, scroller.visibleCount);
        scroller.itemCount = 5;
        scroller.start(0, 1);
        assertEquals(-1, scroller.pageIndex);
        // Paging has not begun at 100 or 150 and reaches page 0 at 200.
        scroller.update(100);
        assertEquals(-1, scroller.pageIndex);
        scroller.update(150);
        assertEquals(-1, scroller.pageIndex);
        scroller.update(200);
        assertEquals(0, scroller.pageIndex);
        for (long t = 300; t <= 1100; t += 100) {
            scroller.update(t);
        }
        assertEquals(4, scroller.pageIndex);
        scroller.update(1200);
        scroller.update(1300);
        // After page 4, the last of the five items, the following steps wrap back to page 0 with
        // no offset.
        assertEquals(0, scroller.pageIndex);
        assertEquals(0, scroller.offset);
    }

    @Test
    public void listThatFitsStaysOnItsFirstItem() {
        Scroller scroller = new Scroller();
        scroller.configure(0, 10, 36, 12, true, 6, 100, true);
        scroller.itemCount = 3;
        scroller.start(0, 1);
        for (long t = 100; t <= 1000; t += 100) {
            scroller.update(t);
        }
        assertEquals(0, scroller.pageIndex);
        // With these settings the anchor is expected to rest at -18.
        assertEquals(-18, scroller.anchor);
    }
}
