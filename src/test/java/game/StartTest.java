/*
 * Follows a first run from its opening screens through FIRE and OK to the main menu. It checks
 * that the question shown uses commonTexts[12], that the menu starts on entry 0, and that the fire
 * effect has heat once the menu is up.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunShowsSplashLanguageSoundQuestionThenSpinningMenuWithFire() throws Exception {
        Phone.start();
        // Each await fails after its deadline if the state is never seen while polling, so both
        // states must actually occur.
        Phone.await(11);
        Phone.await(12);
        Phone.press(Phone.FIRE);
        Phone.await(20);
        assertEquals(Phone.canvas().commonTexts[12][0], Phone.canvas().extraLines[0]);
        Phone.press(Phone.OK);
        Phone.await(1);
        assertEquals(0, ((app.ui.Spinner) Phone.field(Phone.screen(), "titleScreen")).selected.id);
        // Any positive sum over the heat cells shows the effect has been updated at least once.
        int heat = 0;
        for (int i = 0; i < Phone.canvas().fireEffect.heat.length; ++i) {
            heat += Phone.canvas().fireEffect.heat[i];
        }
        assertTrue("the fire burns under the selected shield", heat > 0);
    }
}
