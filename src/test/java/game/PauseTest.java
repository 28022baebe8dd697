/*
 * Pauses the running MIDlet in two ways, through pauseApp and through hideNotify. In both cases
 * App.state must stay 1 until FIRE or OK brings it back to 0, leaving the canvas not hidden and
 * the menu screen (state 1) in place.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pausedScreenWaitsForOkOrFireThenResumes() throws Exception {
        Phone.toMainMenu();
        App.instance.pauseApp();
        Thread.sleep(200);
        assertEquals(1, App.state);
        // RIGHT is not a resume key, so the state must stay 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, App.state);
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertEquals(0, App.state);
        assertFalse(Phone.canvas().hidden);
        Phone.canvas().hideNotify();
        Thread.sleep(200);
        assertEquals(1, App.state);
        Phone.press(Phone.OK);
        Thread.sleep(200);
        assertEquals(0, App.state);
        assertEquals(1, GameScreen2.state);
    }
}
