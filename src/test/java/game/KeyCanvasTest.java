/*
 * Checks how KeyCanvas turns raw key codes into slots of its pressed and released arrays, on a
 * canvas whose tables are filled by hand. With game actions on, a key found at index i is recorded
 * under gameActionMap[i]. With them off, it is recorded under i. A code in neither table only sets
 * anyKeyDown.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.input.KeyCanvas;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCanvasTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    private static KeyCanvas canvas(boolean useGameActions) {
        // The anonymous subclass adds only an empty paint, since these tests never draw.
        KeyCanvas canvas = new KeyCanvas() {
            public void paint(Graphics graphics) {
            }
        };
        canvas.pressedKeys = new boolean[KeyCanvas.KEY_COUNT];
        canvas.releasedKeys = new boolean[KeyCanvas.KEY_COUNT];
        canvas.keyCodes = new int[KeyCanvas.KEY_COUNT];
        canvas.altKeyCodes = new int[KeyCanvas.KEY_COUNT];
        canvas.gameActionMap = new int[KeyCanvas.KEY_COUNT];
        // Codes 1000+i and 2000+i keep the two tables apart, and action (i + 1) % KEY_COUNT makes
        // every mapped slot differ from its own index, so an assertion shows which path chose the
        // slot.
        for (int i = 0; i < KeyCanvas.KEY_COUNT; ++i) {
            canvas.keyCodes[i] = 1000 + i;
            canvas.altKeyCodes[i] = 2000 + i;
            canvas.gameActionMap[i] = (i + 1) % KeyCanvas.KEY_COUNT;
        }
        canvas.useGameActions = useGameActions;
        return canvas;
    }

    @Test
    public void keyCodeAndAlternativeCodeMapToTheGameActionOrToTheirIndex() {
        KeyCanvas canvas = canvas(true);
        // 1003 is keyCodes[3], and with game actions on it lands on gameActionMap[3] = 4, not on
        // 3.
        canvas.keyPressed(1003);
        assertTrue(canvas.pressedKeys[4]);
        assertFalse(canvas.pressedKeys[3]);
        // 2018 is altKeyCodes[18], whose action (18 + 1) % KEY_COUNT is expected to wrap to slot
        // 0.
        canvas.keyPressed(2018);
        assertTrue(canvas.pressedKeys[0]);
        canvas.keyReleased(1003);
        assertTrue(canvas.releasedKeys[4]);
        canvas = canvas(false);
        // Without game actions the alternative code 2003 sets its own index 3.
        canvas.keyPressed(2003);
        assertTrue(canvas.pressedKeys[3]);
        assertTrue(canvas.anyKeyDown);
        canvas.clearPressed();
        assertFalse(canvas.pressedKeys[3]);
        assertFalse(canvas.anyKeyDown);
    }

    @Test
    public void unmappedKeyCountsAsAKeyButSetsNoIndex() {
        KeyCanvas canvas = canvas(true);
        // 77 lies outside both the 1000 range and the 2000 range.
        canvas.keyPressed(77);
        assertTrue(canvas.anyKeyDown);
        for (int i = 0; i < KeyCanvas.KEY_COUNT; ++i) {
            assertFalse(canvas.pressedKeys[i]);
        }
    }
}
