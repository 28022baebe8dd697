/*
 * Polled counter: tick adds rate to count whenever period has passed since the last step and
 * returns 1; once count reaches a non-negative limit it wraps to 0 or clamps and returns 2, else
 * 0.
 */
package app.ui;

public final class Ticker {

	public int count;

	private long nextAt;

	private int rate;

	private int period;

	private int limit;

	private boolean wrap;

	public final void init(int i, int j) {
		this.rate = 50;
		this.period = 50;
		// A limit of -1 turns the limit check off.
		this.limit = -1;
	}

	public final void configure(int i, int period, int limit, boolean wrap) {
		this.rate = 1;
		this.period = period;
		this.limit = limit;
		this.wrap = wrap;
	}

	/**
	 * Resets count and delays the first step by one period.
	 */
	public final void schedule(long timeMs) {
		this.nextAt = timeMs + this.period;
		this.count = 0;
	}

	public final int tick(long timeMs) {
		int i = 0;
		if (timeMs >= this.nextAt) {
            this.nextAt = timeMs + this.period;
			this.count += this.rate;
			i = 1;
		}
		if (this.limit >= 0 && this.count >= this.limit) {
			if (this.wrap) {
				this.count = 0;
			} else {
				this.count = this.limit;
			}
            i = 2;
		}
		return i;
	}
}
