/*
 * Plays the first easy level with the character one LEFT selects. It bumps a wall and expects a
 * wall card, the time still at 170 and track 1 playing. It then walks to object 3 and expects
 * state 14, track 9 and a best score of 170 for level 0 that is still there back in the grid.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {

    @Test
    public void characterBumpsAWallTakesTheLaddersAndReachesTheExitForItsBestScore() throws Exception {
        Phone.toMainMenu();
        Phone.toLevel(0);
        Phone.press(Phone.LEFT);
        // LEFT on the character choice gives id 1, whose description texts must become the list
        // shown.
        assertEquals(1, Phone.canvas().charMenu.selected.id);
        assertEquals(((String[][]) Phone.field(Phone.canvas(), "charDescTexts"))[1],
                Phone.field(Phone.canvas(), "listItems"));
        Phone.press(Phone.FIRE);
        Phone.await(4);
        // settle clears any cards that open the level, so the board waits for a move before the
        // wall is bumped.
        Phone.settle();
        GameBoard board = Phone.board();
        assertEquals(1, board.character);
        Phone.bumpWall();
        assertEquals(8, GameBoard.state);
        assertEquals(170, board.timeLeft);
        assertEquals(Player.STARTED, SoundTest.playerState());
        assertEquals(1, SoundTest.track());
        Phone.settle();
        // walkTo finds a way across layers to the cell of object 3, pressing through cards on the
        // way.
        Phone.walkTo(board.objLayers[3], board.objCells[3]);
        Phone.await(14);
        assertEquals(9, SoundTest.track());
        assertEquals(170, GameScreen2.highScores[0]);
        // Leaving to the grid (state 19) must keep the saved 170.
        Phone.press(Phone.FIRE);
        Phone.await(19);
        assertEquals(170, GameScreen2.highScores[0]);
    }
}
