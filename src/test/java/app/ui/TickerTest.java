/*
 * Checks that Ticker counts one step per period after schedule, and at its limit either stops or
 * wraps the count to 0.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TickerTest {

    @Test
    public void countsOncePerPeriodUpToItsLimitThenStopsOrWraps() {
        Ticker ticker = new Ticker();
        ticker.configure(1, 40, 3, false);
        ticker.schedule(1000);
        // Returns 0 while no period has passed, 1 on a counted step, and 2 once the count reaches
        // the limit (3 at 1120); the tick at 1050 falls inside a period.
        assertEquals(0, ticker.tick(1039));
        assertEquals(1, ticker.tick(1040));
        assertEquals(0, ticker.tick(1050));
        assertEquals(1, ticker.tick(1080));
        assertEquals(2, ticker.tick(1120));
        assertEquals(3, ticker.count);
        assertEquals(2, ticker.tick(1160));
        assertEquals(3, ticker.count);

        ticker.configure(1, 100, 2, true);
        ticker.schedule(0);
        ticker.tick(100);
        assertEquals(2, ticker.tick(200));
        assertEquals(0, ticker.count);
    }
}
