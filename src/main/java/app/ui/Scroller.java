/*
 * Keeps timed scroll state for a window of items: configure fixes geometry and timing, start
 * resets it, and update, called with the time, adds step to stepCounter each time delay passes.
 * Whenever stepCounter reaches stepSize, offset moves one stepSize and pageIndex one, both
 * wrapping to 0 once pageIndex reaches itemCount; nothing scrolls unless itemCount exceeds
 * visibleCount.
 */
package app.ui;

public final class Scroller {

	public int position;

	public int offset;

	public int itemCount;

	public int visibleCount;

	public int anchor;

	public int edge;

	public int size;

	public int stepSize;

	private int step;

	private int delay;

	private long timeout;

	public boolean vertical;

	public int margin;

	public boolean active;

	public int pageIndex;

	public int stepCounter;

	public Scroller() {
	}

	public final void configure(int position, int edge, int size,
			int stepSize, boolean vertical, int step, int delay,
			boolean flag) {
		this.position = position;
		this.vertical = vertical;
		if (this.vertical) {
			this.anchor = position - (size >> 1);
		} else {
			this.anchor = position;
		}
		this.edge = edge;
		this.size = size;
		this.stepSize = stepSize;
		this.visibleCount = size / stepSize;
		if (this.visibleCount <= 0) {
			this.visibleCount = 1;
		}

		// With flag set, size is trimmed to whole items: size 50 and stepSize 12 give visibleCount
		// 4 and size 48.
		if (flag) {
			this.size = this.visibleCount * this.stepSize;
		}
		this.step = step;
		this.delay = delay;
	}

	public final void start(long timeMs, int direction) {
		this.stepCounter = 0;
		this.timeout = timeMs + this.delay;
		this.active = true;
		if (this.itemCount > this.visibleCount) {
			// Starting one item back (direction 1 gives pageIndex -1 and offset -stepSize) means
			// the first completed step brings both to 0.
			this.pageIndex = -direction;
			this.offset = -direction * this.stepSize;
		} else {
			this.pageIndex = 0;
			this.offset = 0;
		}

	}

	public final void update(long timeMs) {
		if (timeMs >= this.timeout) {
			this.timeout = timeMs + this.delay;
			this.active = true;
			if (this.itemCount > this.visibleCount) {
				this.stepCounter += this.step;
				if (this.stepCounter >= this.stepSize) {
					this.stepCounter = 0;
					++this.pageIndex;
					this.offset += this.stepSize;
					if (this.pageIndex >= this.itemCount) {
						this.pageIndex = 0;
						this.offset = 0;
					}
				}
			}
		}

	}

}
