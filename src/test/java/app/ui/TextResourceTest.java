/*
 * Reads the /records.txt test resource through TextResource, both in sequence after open and one
 * record at a time by number.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextResourceTest {

    @Test
    public void nextReadsRecordsInOrderFromTheOpenedOne() {
        TextResource reader = new TextResource();
        reader.open("/records.txt", 1);
        assertEquals("first", reader.next());
        assertEquals("gr\u00fc\u00dfe|zwei", reader.next());
        // Past the last record next answers empty strings, and after close it answers null.
        assertEquals("", reader.next());
        assertEquals("", reader.next());
        reader.close();
        assertNull(reader.next());
    }

    @Test
    public void readRecordFindsARecordByNumberOrAnswersEmpty() {
        TextResource reader = new TextResource();
        reader.resourcePath = "/records.txt";
        assertEquals("gr\u00fc\u00dfe|zwei", reader.readRecord(2));
        // Record 0 holds the text 3; numbers past the end and a missing file both give an empty
        // string, while -1 gives null.
        assertEquals("3", reader.readRecord(0));
        assertEquals("", reader.readRecord(9));
        assertNull(reader.readRecord(-1));
        reader.resourcePath = "/no/such/file.txt";
        assertEquals("", reader.readRecord(0));
    }
}
