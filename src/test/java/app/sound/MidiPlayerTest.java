/*
 * Plays tracks from the /playlist.txt resource through MidiPlayer and checks, through its private
 * player field, which tracks open a started player and what stop leaves behind.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class MidiPlayerTest {

    /**
     * Reads the private player field by reflection, because the assertions need the Player
     * instance that MidiPlayer currently holds.
     */
    private static Player player(MidiPlayer sound) throws Exception {
        Field field = MidiPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(sound);
    }

    @Test
    public void playlistGroupsGiveEachTrackItsPathAndType() throws Exception {
        MidiPlayer sound = new MidiPlayer();
        sound.loadPlaylist("/playlist.txt");
        sound.play(3, 1);
        assertEquals("audio/midi", player(sound).getContentType());
        assertEquals(Player.STARTED, player(sound).getState());
        sound.play(2, 1);
        assertNull("a track of an unplayable type opens no player", player(sound));
        sound.play(1, 1);
        assertEquals(Player.STARTED, player(sound).getState());
        // Stop is expected to leave the player realized, not dropped.
        sound.stop();
        assertEquals(Player.REALIZED, player(sound).getState());
    }
}
