/*
 * Checks the start menu: it opens on entry 1 and wraps both ways with DOWN and UP. It keeps entry
 * 0 selected after BACK from the lessons. Its entries lead to the lessons (levelSet 0, seven
 * entries), the difficulty list (four entries) and the duel intro.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartMenuTest {

    private static int selected() throws Exception {
        return Phone.canvas().startMenu.selected.id;
    }

    @Test
    public void entriesLeadToLessonsDifficultiesAndDuelAndBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.open(0);
        Phone.await(25);
        assertEquals(1, selected());
        Phone.press(Phone.DOWN);
        assertEquals(2, selected());
        Phone.press(Phone.DOWN);
        // A second DOWN from 2 wraps to 0, and UP then wraps back to 2.
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        assertEquals(2, selected());
        Phone.press(Phone.BACK);
        Phone.await(1);
        Phone.open(0);
        Phone.await(25);
        // Reopened on entry 1, UP selects 0, the lesson list.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await(19);
        assertEquals(0, GameScreen2.levelSet);
        assertEquals(7, Phone.canvas().levelSelectMenu.count);
        Phone.press(Phone.BACK);
        Phone.await(25);
        assertEquals(0, selected());
        // DOWN from the kept entry 0 selects 1, the difficulty list.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await(13);
        assertEquals(4, Phone.canvas().difficultyMenu.count);
        Phone.press(Phone.BACK);
        Phone.await(25);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await(26);
        // The duel intro is expected to show commonTexts[7] as its list.
        assertEquals(Phone.canvas().commonTexts[7], Phone.field(Phone.canvas(), "listItems"));
    }
}
