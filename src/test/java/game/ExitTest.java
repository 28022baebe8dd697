/*
 * Checks the exit prompt: back returns to the menu, while reopening it and confirming with OK
 * stops the app's private thread.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstBackReturnsAndOkEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.open(3);
        Phone.await(20);
        Phone.press(Phone.BACK);
        Phone.await(1);
        Phone.open(3);
        Phone.await(20);
        Thread thread = (Thread) Phone.field(App.instance, "thread");
        assertTrue(thread.isAlive());
        Phone.press(Phone.OK);
        // Waits at most five seconds for the thread to end.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
