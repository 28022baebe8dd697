/*
 * Checks TextWrapper.wrapText with 120 and 12: a bar forces a line break, words move to the next
 * line once they no longer fit, and a word too long for a line is cut with a hyphen.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextWrapperTest {

    @Test
    public void shortTextStaysOneLineUnlessItHasBreaks() {
        assertArrayEquals(new String[] {"SHORT"}, TextWrapper.wrapText("SHORT", 120, 12));
        assertArrayEquals(new String[] {"A", "B"}, TextWrapper.wrapText("A|B", 120, 12));
    }

    @Test
    public void longTextBreaksAtWordsAndAtBars() {
        assertArrayEquals(new String[] {"ONE TWO", "THREE FOUR", "FIVE"},
                TextWrapper.wrapText("ONE TWO THREE FOUR FIVE", 120, 12));
        assertArrayEquals(new String[] {"ONE", "TWO THREE", "FOUR"},
                TextWrapper.wrapText("ONE|TWO THREE FOUR", 120, 12));
    }

    @Test
    public void wordLongerThanALineIsSplit() {
        // The first part of a cut word shares a line with the words before it.
        assertArrayEquals(new String[] {"AB CDEFGHI-", "JKLMNOPQRS"},
                TextWrapper.wrapText("AB CDEFGHIJKLMNOPQRS", 120, 12));
        assertArrayEquals(new String[] {"ABCDEFGHIJ", "KLMNOPQRS-", "TUVWXYZ", "END"},
                TextWrapper.wrapText("ABCDEFGHIJKLMNOPQRSTUVWXYZ END", 120, 12));
    }
}
