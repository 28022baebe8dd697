/*
 * Writes a score record for level set 2 into the record store before the game reads it. It then
 * reaches that set through the start and difficulty menus and checks the grid of ten, the best
 * score loaded for each level, and wrapping moves in rows of five.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelGridTest {

    private static int selected() {
        return Phone.canvas().levelSelectMenu.selected.id;
    }

    @Test
    public void setsOpenAGridOfTenWithTheBestScoreOfEachLevel() throws Exception {
        Phone.toMainMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record as the game is expected to read it: a leading int 1, then one int score per
        // level, ten in all, with 123 only at level 7.
        out.writeInt(1);
        for (int i = 0; i < 10; ++i) {
            out.writeInt(i == 7 ? 123 : 0);
        }
        // The store name score_2 matches the levelSet 2 asserted below, and true creates the store
        // if it is missing.
        RecordStore store = RecordStore.openRecordStore("score_2", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        Phone.open(0);
        Phone.await(25);
        Phone.press(Phone.FIRE);
        Phone.await(13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await(19);
        assertEquals(2, GameScreen2.levelSet);
        assertEquals(10, Phone.canvas().levelSelectMenu.count);
        // From id 0, DOWN moves one row to 5, and two RIGHT steps then reach 7.
        Phone.press(Phone.DOWN);
        assertEquals(5, selected());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(7, selected());
        assertEquals(123, GameScreen2.highScores[selected()]);
        assertEquals(0, GameScreen2.highScores[0]);
        // DOWN from 7 would give 12, past the ten entries, so it wraps to 2 in the same column.
        Phone.press(Phone.DOWN);
        assertEquals(2, selected());
        // Three LEFT steps from 2 go to 1, then 0, then wrap to 9.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(9, selected());
        Phone.press(Phone.BACK);
        Phone.await(13);
    }
}
