/*
 * Turns raw key events on a MIDP canvas into slots of two boolean arrays that game code polls and
 * clears. keyPressed and keyReleased both map the code through mapKey, which checks the keyCodes
 * and altKeyCodes tables and then the device's game action; slots outside 0..KEY_COUNT-1 are
 * dropped. The arrays and tables start null and must be assigned before the first key event
 * arrives.
 */
package app.input;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyCanvas extends Canvas {
	public static final int KEY_COUNT = 19;
	public boolean[] pressedKeys = null;
	public boolean[] releasedKeys = null;
	public boolean anyKeyDown;
	public int[] keyCodes;
	public int[] altKeyCodes;
	public int[] gameActionMap;
	public boolean useGameActions;
	public boolean hidden = false;

	public KeyCanvas() {
		this.useGameActions = true;
	}

	public void showNotify() {
	}

	public final void hideNotify() {
		this.hidden = true;
		super.hideNotify();
	}

	public final void keyPressed(int keyCode) {
		int n = this.mapKey(keyCode);
		// anyKeyDown is set for every press, even one that maps to no slot.
		this.anyKeyDown = true;
		if ((n >= 0) && (n < KEY_COUNT)) {
			// A press sets the slot and clears any stale release; keyReleased never clears
			// pressedKeys, so a press stays visible until clearPressed runs.
			this.pressedKeys[n] = true;
			this.releasedKeys[n] = false;
		}

	}

	public final void keyReleased(int keyCode) {
		int n;
		if (((n = this.mapKey(keyCode)) >= 0) && (n < KEY_COUNT)) {
			this.releasedKeys[n] = true;
		}

	}

	public final void keyRepeated(int keyCode) {
	}

	public abstract void paint(Graphics graphics);

	public final void clearPressed() {
		for (int i = 0; i < KEY_COUNT; ++i) {
			try {
				this.pressedKeys[i] = false;
				this.releasedKeys[i] = false;
			} catch (Exception e) {
			}
		}

		this.anyKeyDown = false;
	}

	public final void clearReleased() {
		for (int i = 0; i < KEY_COUNT; ++i) {
			try {
				this.releasedKeys[i] = false;
			} catch (Exception e) {
			}
		}

	}

	private int mapKey(int keyCode) {
		int n = -1;

		// The scan does not stop at a match, so a code listed in several slots resolves to the
		// last one.
		for (int i = 0; i < KEY_COUNT; ++i) {
			if ((keyCode == this.keyCodes[i]) || (keyCode == this.altKeyCodes[i])) {
				if (this.useGameActions) {
					n = this.gameActionMap[i];
				} else {
					n = i;
				}
			}
		}

		// Unmapped key: fall back to the device's game action
		if (n == -1) {
			switch (this.getGameAction(keyCode)) {
			case UP:
				n = 10;
				break;
			case LEFT:
				n = 12;
				break;
			case RIGHT:
				n = 13;
				break;
			case DOWN:
				n = 11;
				break;
			case FIRE:
				n = 16;
				break;
			default:
				n = -1;
			}
		}

		return n;
	}
}
