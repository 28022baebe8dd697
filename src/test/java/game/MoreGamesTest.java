/*
 * Opens the main menu's third entry, steps through the game banners both ways, and checks that
 * FIRE raises exactly one request whose text ends in the selected game's link. Requests are caught
 * by a listener on the emulator's Message class.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

    @Test
    public void bannersWrapBothWaysAndFireAsksThePhoneToOpenTheLink() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // The listener keeps each message text so that the link asked for can be checked
        // afterwards.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        Phone.toMainMenu();
        Phone.open(2);
        Phone.await(8);
        Phone.press(Phone.RIGHT);
        Phone.await(8);
        assertEquals(2, ((Integer) Phone.field(Phone.screen(), "moreGamesIndex")).intValue());
        Phone.press(Phone.RIGHT);
        Phone.await(8);
        // A second RIGHT returns moreGamesIndex to 1, so the banners wrap after 2.
        assertEquals(1, ((Integer) Phone.field(Phone.screen(), "moreGamesIndex")).intValue());
        // LEFT crosses the wrap back to index 2, and that game's link is the one expected below.
        Phone.press(Phone.LEFT);
        Phone.await(8);
        Phone.press(Phone.FIRE);
        // The request is checked after a fixed pause rather than on a state change.
        Thread.sleep(300);
        assertEquals(1, requests.size());
        assertEquals(true, requests.get(0).endsWith("http://localhost/games/2"));
        Phone.press(Phone.BACK);
        Phone.await(1);
    }
}
