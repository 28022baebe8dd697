/*
 * Breaks text into lines that fit a width, treating '|' in the input as a forced break and using
 * '|' as the separator in a buffer that splitLines cuts into an array. wrapText measures in
 * characters (width / charWidth), wrapTextByFont in pixels through the Font; both count lines
 * while building so splitLines can size its array. Text that already fits is only split at its '|'
 * marks, and words longer than a line are cut into pieces.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

	public static final String[] wrapText(String text, int width, int charWidth) {
		StringBuffer stringbuffer = new StringBuffer("");
		int textLength = text.length();
		// Example: width 50 and charWidth 10 allow 5 characters, so "aa bb cc" becomes "aa bb|cc"
		// and then the lines "aa bb" and "cc".
		int charsPerLine = width / charWidth;
		int numLines = 1;

		if (textLength <= charsPerLine) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '|') {
					numLines++;
				}
			}

			stringbuffer.append(text);
		} else {
			int lineLength = 0;
			int wordStart = 0;

			for (int i = 0; i < textLength; i++) {
				// Only spaces, '|' and the final character end a word; at the final character
				// endPos takes in that character too.
				if ((text.charAt(i) != ' ') && (i != (textLength - 1))
						&& (text.charAt(i) != '|')) {
					continue;
				}
				int endPos = i;
				if (i == (textLength - 1)) {
					endPos = textLength;
				}
				int wordLen;
				if ((wordLen = endPos - wordStart) != 0) {
					if (wordLen <= charsPerLine) {
						if ((lineLength + wordLen) <= charsPerLine) {
							stringbuffer.append(text.substring(wordStart, endPos));
							lineLength += wordLen;
						} else {
							// A word that does not fit on the current line starts a new one and is
							// counted.
							if (wordStart != 0) {
								stringbuffer.append('|');
							}
							stringbuffer.append(text.substring(wordStart, endPos));
							lineLength = wordLen;
							numLines++;
						}
					} else {
						int lastStartPos = wordStart;
						// A long word first fills the rest of the current line if less than half
						// of it is used, then is cut into line-sized pieces.
						if (lineLength < (charsPerLine / 2)) {
							int endOfBlock = lastStartPos
									+ (charsPerLine - lineLength);
							stringbuffer.append(text.substring(lastStartPos,
									endOfBlock));
							lastStartPos = endOfBlock;
						}
						for (; lastStartPos < endPos; numLines++) {
							int pos2 = lastStartPos + charsPerLine;
							if (pos2 > endPos) {
								pos2 = endPos;
							}
							if (lastStartPos != 0) {
								if (pos2 != endPos) {
									stringbuffer.append('|');
									pos2--;
								} else {
									stringbuffer.append("-|");
								}
							}
							stringbuffer.append(text.substring(lastStartPos, pos2));
							lineLength = pos2 - lastStartPos;
							lastStartPos = pos2;
						}

					}
				}
				// An input '|' is copied after the preceding word and resets the line; otherwise
				// one space is added only when the line is non-empty and has room for it.
				if (text.charAt(i) == '|') {
					stringbuffer.append('|');
					numLines++;
					lineLength = 0;
				} else if ((i < (textLength - 1)) && (lineLength != 0)
						&& (lineLength <= (charsPerLine - 1))) {
					stringbuffer.append(" ");
					lineLength++;
				}
				wordStart = i + 1;
			}
		}

		return splitLines(stringbuffer, numLines);

	}

	public static final String[] wrapTextByFont(String text, int width,
			Font font) {

		StringBuffer stringbuffer = new StringBuffer("");
		int textLength = text.length();
		int numLines = 1;

		if (font.stringWidth(text) <= width) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '|') {
					numLines++;
				}
			}

			stringbuffer.append(text);
		} else {
			int lineLength = 0;
			int wordStart = 0;

			for (int i = 0; i < textLength; i++) {
				if ((text.charAt(i) != ' ') && (i != (textLength - 1))
						&& (text.charAt(i) != '|')) {
					continue;
				}
				int endPos = i;
				if (i == (textLength - 1)) {
					endPos = textLength;
				}
				int wordLen;
				if ((wordLen = font.substringWidth(text, wordStart, endPos
						- wordStart)) != 0) {
					if (wordLen <= width) {
						if ((lineLength + wordLen) <= width) {
							stringbuffer.append(text.substring(wordStart, endPos));
							lineLength += wordLen;
						} else {
							if (wordStart != 0) {
								stringbuffer.append('|');
							}
							stringbuffer.append(text.substring(wordStart, endPos));
							lineLength = wordLen;
							numLines++;
						}
					} else {
						int lastStartPos = wordStart;
						int pos2 = wordStart;
						// Widens the piece one character at a time until it overflows, then --pos2
						// drops the character that broke the width.
						if (lineLength < (width / 2)) {
							for (; (lineLength + font.substringWidth(text,
									lastStartPos, pos2 - lastStartPos)) <= width; pos2++) {
								;
							}
							stringbuffer.append(text.substring(lastStartPos,
									--pos2));
							lastStartPos = pos2;
						}
						while (lastStartPos < endPos) {
							int wordEnd = lastStartPos;
							for (wordEnd = lastStartPos; font.substringWidth(text,
									lastStartPos, wordEnd - lastStartPos) <= width
									&& wordEnd < endPos; wordEnd++) {
							}
							if (lastStartPos != 0) {
								if (wordEnd != endPos) {
									stringbuffer.append('|');
									wordEnd--;
								} else {
									stringbuffer.append("-|");
								}
							}
							stringbuffer.append(text.substring(lastStartPos,
									wordEnd));
							lineLength = font.substringWidth(text, lastStartPos,
									wordEnd - lastStartPos);

							numLines++;
							lastStartPos = wordEnd;
						}

					}
				}
				if (text.charAt(i) == '|') {
					stringbuffer.append('|');
					numLines++;
					lineLength = 0;
				} else if ((i < (textLength - 1))
						&& (lineLength != 0)
						&& (lineLength <= (width - font.stringWidth(" ")))) {
					stringbuffer.append(" ");
					lineLength += font.stringWidth(" ");
				}
				wordStart = i + 1;
			}
		}

		return splitLines(stringbuffer, numLines);

	}

	/**
	 * Cuts at each '|' and trims every piece; numLines must equal the number of '|' plus one.
	 * Empty input yields one null entry, and a trailing '|' leaves the last entry null.
	 */
	private static final String[] splitLines(StringBuffer stringbuffer,
			int numLines) {

		int i = 0;
		int j = 0;
		String[] lines = new String[numLines];
		int stringLength = stringbuffer.length();

		for (int k = 0; k < stringLength; k++) {
			if (stringbuffer.charAt(k) == '|') {
				lines[i] = stringbuffer.toString().substring(j, k).trim();
				i++;
				j = k + 1;
			} else if (k == (stringLength - 1)) {
				lines[i] = stringbuffer.toString().substring(j, k + 1).trim();
			}
		}

		return lines;
	}
}
