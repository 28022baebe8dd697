/*
 * Starts the first lesson and follows tutorialStep. A wrong character (RIGHT) sends step 2 back to
 * 1, and the right one (LEFT) keeps step 2 with the character on cell 24. A LEFT move is ignored,
 * while UP advances to step 3 on cell 19. Ingame menu item 1 must then lack flag 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TutorialStepTest {

    @Test
    public void wrongCharacterSendsTheStepBackAndSkipIsOffWhereTheStepDoesNotAllowIt() throws Exception {
        Phone.toMainMenu();
        Phone.toLessons();
        Phone.press(Phone.FIRE);
        Phone.await(20);
        Phone.press(Phone.OK);
        Phone.await(21);
        assertEquals(1, GameScreen2.tutorialStep);
        Phone.press(Phone.OK);
        Phone.await(16);
        assertEquals(2, GameScreen2.tutorialStep);
        // RIGHT picks a different character from the one step 2 wants, so the step falls back to
        // 1.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.await(21);
        assertEquals(1, GameScreen2.tutorialStep);
        Phone.press(Phone.OK);
        Phone.await(16);
        // LEFT returns to the wanted character, which was the selection before RIGHT.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.await(21);
        assertEquals(2, GameScreen2.tutorialStep);
        assertEquals(24, Phone.board().cellIndex);
        Phone.press(Phone.OK);
        Phone.await(4);
        // LEFT is not the move this step asks for, so the character must stay on cell 24.
        Phone.press(Phone.LEFT);
        Thread.sleep(200);
        assertEquals(24, Phone.board().cellIndex);
        Phone.press(Phone.UP);
        Phone.await(21);
        assertEquals(3, GameScreen2.tutorialStep);
        // UP from 24 reaching 19 means the rows of this board are five cells wide.
        assertEquals(19, Phone.board().cellIndex);
        Phone.press(Phone.OK);
        Phone.await(4);
        Phone.press(Phone.BACK);
        Phone.await(17);
        assertFalse((Phone.canvas().ingameMenu.getItem(1).flags & 2) != 0);
    }
}
