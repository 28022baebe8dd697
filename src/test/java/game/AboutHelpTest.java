/*
 * Opens the about and help screens from the main menu and checks their text. It also checks that
 * the help text still fits when rewrapped narrower, and that down and up page the popup list.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.TextWrapper;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class AboutHelpTest {

    /**
     * Joins the canvas's private aboutTexts lines with a space after each, which is why the
     * expected ending carries a trailing space.
     */
    private static String text() throws Exception {
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) Phone.field(Phone.canvas(), "aboutTexts");
        for (int i = 0; i < lines.length; ++i) {
            text.append(lines[i]).append(' ');
        }
        return text.toString();
    }

    @Test
    public void aboutShowsTheVersionAndHelpJoinsHelpAndControlsAndPages() throws Exception {
        Phone.toMainMenu();
        Phone.open(4);
        Phone.await(6);
        assertTrue(text(), text().indexOf("VERSION 1.0.0") >= 0);
        Phone.press(Phone.BACK);
        Phone.await(1);
        Phone.open(5);
        Phone.await(6);
        assertTrue(text().startsWith("FOUR CHARACTERS"));
        assertTrue(text().indexOf("RIGHT SOFT KEY: BACK") > 0);
        assertTrue(text().endsWith("IN A FIGHT. "));
        // Rewrapping at 80 pixels in the default font must leave no line wider than 80.
        String[] narrow = TextWrapper.wrapTextByFont(text(), 80, Font.getDefaultFont());
        for (int i = 0; i < narrow.length; ++i) {
            assertTrue(narrow[i], Font.getDefaultFont().stringWidth(narrow[i]) <= 80);
        }
        Phone.press(Phone.DOWN);
        // Down moves by a whole page, so the first index shown becomes the number of visible
        // items.
        int page = Phone.canvas().listPopup.pageIndex;
        assertEquals(Phone.canvas().listPopup.visibleCount, page);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.canvas().listPopup.pageIndex);
        Phone.press(Phone.BACK);
        Phone.await(1);
    }
}
