/*
 * Picks the second language on a first run and checks that German data and texts load. It then
 * changes the language on the settings screen and expects the data path, the shared texts and the
 * selected menu line to switch to English.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void languageIsChosenOnFirstRunAndChangedInSettings() throws Exception {
        Phone.start();
        Phone.await(12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await(20);
        assertEquals("/de", Phone.canvas().dataPath);
        Phone.press(Phone.OK);
        Phone.await(1);
        Phone.open(1);
        Phone.await(9);
        assertEquals("OPTIONEN", Phone.canvas().commonTexts[14][0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // The screen is already in state 9 before the change, so await(9) could return at once;
        // the pause lets the language switch get under way first.
        Thread.sleep(300);
        Phone.await(9);
        assertEquals("/en", Phone.canvas().dataPath);
        assertEquals("SETTINGS", Phone.canvas().commonTexts[14][0]);
        assertEquals("ENGLISH", Phone.canvas().settingsMenu.selected.lines[0]);
    }
}
