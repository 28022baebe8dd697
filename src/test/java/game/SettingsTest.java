/*
 * Picks German on a first run, toggles sound off and on with FIRE in the settings, and leaves
 * through the main menu's fourth entry. It then starts the MIDlet again in the same JVM. The
 * second run must skip the first-run choice and come up in German with sound on.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundTogglesAndLanguageIsKeptAfterARestart() throws Exception {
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
        assertTrue(Phone.screen().soundEnabled);
        Phone.press(Phone.FIRE);
        assertFalse(Phone.screen().soundEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.screen().soundEnabled);
        Phone.press(Phone.BACK);
        Phone.await(1);
        Phone.open(3);
        Phone.await(20);
        Phone.press(Phone.OK);
        // After OK the game thread must end within five seconds, which shows the MIDlet stopped
        // before it is restarted.
        Thread thread = (Thread) Phone.field(App.instance, "thread");
        thread.join(5000);
        assertFalse(thread.isAlive());

        // phone.home is already set, so start keeps the same record-store folder and the saved
        // settings.
        Phone.start();
        Phone.await(20);
        assertEquals("/de", Phone.canvas().dataPath);
        assertEquals("MIT TON", Phone.canvas().extraLines[0]);
    }
}
