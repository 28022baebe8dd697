/*
 * Extends MenuList into a wheel whose items sit at evenly spaced angles measured from the selected
 * item. setup lays out the angles and loads the sine table; spinLeft, spinRight and select move
 * the cursor and start an animation of one stepAngle; update, polled with the time, counts
 * angleLeft down; computePositions fills coords from each item's relative angle shifted by
 * angleLeft. computePositions does nothing until setup has allocated the arrays.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Rotating radial spinner menu that places its items on a circle.
 *
 * computePositions(radius, horizontal):
 *   - coords[index*2]   = x offset from center (sin * radius >> 10)
 *   - coords[index*2+1] = y offset from center (-cos * radius >> 10)
 *   - sinTable[0..90] holds fixed-point sines indexed by degree
 */
public final class Spinner extends MenuList {

	private int spinDir;

	private int baseSpeed;
	private int stepsLeft;
	private int decay;
	private long nextAt;
	private long period;
	private int angleLeft;
	private int stepAngle;
	private int[] itemAngles;
	private int[] sinTable;
	public int[] coords;

	public Spinner() {
		this.spinDir = 0;
		this.baseSpeed = 0;
		this.stepsLeft = 0;
		this.decay = 0;
		this.angleLeft = 0;
		this.stepAngle = 0;
		this.itemAngles = null;
		this.sinTable = null;
		this.coords = null;
	}

	public final void setup(int itemCount, int baseSpeed, int decay, int periodMs) {
		if (itemCount < 0) return;
		this.angleLeft = 0;
		this.baseSpeed = baseSpeed;
		this.stepsLeft = baseSpeed;
		this.decay = decay;
		this.period = periodMs;
		this.stepAngle = 360 / itemCount;

		try {
			this.itemAngles = new int[itemCount];
			this.coords = new int[itemCount << 1]; // x,y pairs

			int currentAngle = 0;
			for (int i = 0; i < this.itemAngles.length; i++) {
				this.itemAngles[i] = currentAngle;
				currentAngle += this.stepAngle;
			}
		} catch (Exception e) {
		}

		try {
			byte[] sinData = new byte[182]; // 91 entries × 2 bytes (little-endian 16-bit)
			this.sinTable = new int[91];
			InputStream sinStream = this.getClass().getResourceAsStream("/sin.dat");
			new DataInputStream(sinStream).readFully(sinData);
			sinStream.close();

			for (int i = 0, ptr = 0; i < 91; i++, ptr += 2) {
				// Entries are little-endian 16-bit; since bytes are signed, a negative low byte is
				// corrected by 256, e.g. low -1 and high 3 give -1 + 768 + 256 = 1023.
				this.sinTable[i] = sinData[ptr] + (sinData[ptr + 1] << 8);
				if (sinData[ptr] < 0) {
					this.sinTable[i] += 256;
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Each elapsed period removes stepsLeft from angleLeft and lowers stepsLeft by decay but never
	 * below 1, so the spin slows and always ends: angleLeft 60, stepsLeft 20, decay 5 give 40, 25,
	 * 15, 10, then steps of 1. Returns true once angleLeft is 0, also clearing spinDir so
	 * positions stop shifting.
	 */
	public final boolean update(long timeMs) {
		if (timeMs >= this.nextAt) {
			this.angleLeft -= this.stepsLeft;
			this.stepsLeft -= this.decay;
			if (this.stepsLeft <= 0) {
				this.stepsLeft = 1;
			}

			this.nextAt = timeMs + this.period;
		}
		if (this.angleLeft <= 0) {
			this.angleLeft = 0;
			this.spinDir = 0;
			return true;
		}
		return false;

	}

	public final void computePositions(int radius, boolean horizontal) {
		if (this.itemAngles != null && this.coords != null) {
			int selectedIdx = this.indexOfSelected();
			int selectedAngle = selectedIdx < 0 ? 0 : this.itemAngles[selectedIdx];

			for (int i = 0; i < this.itemAngles.length; i++) {
				if (i != selectedIdx || !horizontal) {
					// The selected item sits at 360, i.e. the top; with stepAngle 90, selected at
					// 90 and an item at 180, 450 wraps to 90, right of centre.
					int angle = 360 - (selectedAngle - this.itemAngles[i]);
					switch (this.spinDir) {
						case -1:
							angle += this.angleLeft;
							break;
						case 1:
							angle -= this.angleLeft;
							break;
						default:
							break;
					}

					if (angle < 0) {
						angle += 360;
					} else if (angle >= 360) {
						angle -= 360;
					}

					// x = sin(angle) * radius / 1024
					this.coords[i << 1] = sinDegrees(angle) * radius >> 10;
					// y = -cos(angle) * radius / 1024 (cos = sin(angle + 90))
					int cosAngle = angle;
					int cos = 0;
					if (cosAngle >= 0 && cosAngle <= 360) {
						// cos is sin(angle + 90), with 270..360 mapped to angle - 270 so the
						// argument stays in the range sinDegrees accepts.
						if (cosAngle < 270) {
							cosAngle += 90;
						} else {
							cosAngle -= 270;
						}
						cos = sinDegrees(cosAngle);
					}
					this.coords[(i << 1) + 1] = -(cos * radius >> 10);
				}
			}

		}
	}

	/**
	 * Folds 0..360 onto the 0..90 table: above 180 subtract 180 and negate, 91..180 mirror as 180
	 * - d; e.g. 300 becomes -sin 60. Out of range gives 0.
	 */
	private int sinDegrees(int degrees) {
		int result = 0;
		int isNegative = 0;
		if (degrees >= 0 && degrees <= 360) {
			if (degrees > 180) {
				degrees -= 180;
				isNegative = 1;
			}

			if (degrees > 90 && degrees <= 180) {
				degrees = 180 - degrees;
			}

			if (degrees >= 0 && degrees <= 90) {
				result = this.sinTable[degrees];
				if (isNegative != 0) {
					result = -result;
				}
			}
		}

		return result;
	}

	/**
	 * After moving to the adjacent item, adding angleLeft (one stepAngle) back makes the wheel
	 * start at its old layout and rotate into the new one as update counts down.
	 */
	public final void spinLeft() {
		this.spinDir = -1;
		this.angleLeft = this.stepAngle;
		this.stepsLeft = this.baseSpeed;
		super.moveNext(3, true);
	}

	public final void spinRight() {
		this.spinDir = 1;
		this.angleLeft = this.stepAngle;
		this.stepsLeft = this.baseSpeed;
		super.movePrev(3, true);
	}

	/**
	 * Unlike the spins, keeps the current stepsLeft instead of resetting it to baseSpeed.
	 */
	public final void select(int itemId) {
		this.spinDir = -1;
		this.angleLeft = this.stepAngle;
		super.select(itemId);
	}
}
