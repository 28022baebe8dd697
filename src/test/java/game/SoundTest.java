/*
 * Reads App's sound object by reflection. It checks that track 0 plays on the main menu and in the
 * settings, stops while sound is toggled off, stops on hideNotify and starts again on OK, and
 * stops once the fourth entry is opened. PlayTest reuses both helpers.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /** State of the player that App's MidiPlayer holds, after the game loop has had time to act. */
    static int playerState() throws Exception {
        Thread.sleep(300);
        Player player = (Player) Phone.field(Phone.field(App.instance, "sound"), "player");
        // A missing player is reported as CLOSED, so callers always compare one int state.
        return player == null ? Player.CLOSED : player.getState();
    }

    static int track() throws Exception {
        // field returns Object, so currentTrack is unboxed from its Integer.
        return ((Integer) Phone.field(Phone.field(App.instance, "sound"), "currentTrack")).intValue();
    }

    @Test
    public void titleTrackPlaysUntilSoundIsTurnedOffOrAMenuEntryOpensOrThePhonePauses() throws Exception {
        Phone.toMainMenu();
        assertEquals(Player.STARTED, playerState());
        assertEquals(0, track());
        Phone.open(1);
        Phone.await(9);
        assertEquals(Player.STARTED, playerState());
        Phone.press(Phone.FIRE);
        // Any state other than STARTED passes, so both a stopped player and a closed one satisfy
        // the check.
        assertNotEquals(Player.STARTED, playerState());
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, playerState());
        Phone.press(Phone.BACK);
        Phone.await(1);
        Phone.canvas().hideNotify();
        assertNotEquals(Player.STARTED, playerState());
        // OK resumes after hideNotify, and the title track must be playing again.
        Phone.press(Phone.OK);
        assertEquals(Player.STARTED, playerState());
        Phone.open(3);
        Phone.await(20);
        assertNotEquals(Player.STARTED, playerState());
    }
}
