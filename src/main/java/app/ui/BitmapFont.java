/*
 * Draws text from one image sheet of glyph cells: for each character it narrows the clip to one
 * cell and draws the whole sheet shifted so the wanted glyph lands in that cell. loadGlyphs turns
 * a glyph file of sheet indices into pixel offsets and needs columns, charWidth and charHeight set
 * first. drawText looks each character up by its code minus 33.
 */
package app.ui;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	public Image image;

	public int charWidth;
	public int charHeight;

	public Image highlightImage;

	public int columns;
	private char[] glyphs;
	private int glyphCount;

	public BitmapFont() {

		this.image = null;
		this.highlightImage = null;
		this.glyphs = null;
	}

	public final void loadGlyphs(String pathGlyphFile) {
		try {
			InputStreamReader reader = new InputStreamReader(this
					.getClass().getResourceAsStream(pathGlyphFile));
			// The first value read is the glyph count, then one sheet index per glyph; an
			// exception before the table is built leaves glyphs unchanged.
			this.glyphCount = reader.read();
			char[] codes = new char[this.glyphCount];
			for (int i = 0; i < this.glyphCount; i++) {
				codes[i] = (char) reader.read();
			}
			reader.close();
			this.glyphs = new char[this.glyphCount << 1];
			for (int i = 0; i < this.glyphCount; i++) {
				// Example: columns 16, charWidth 8, charHeight 10 and index 35 give x = 3*8 = 24
				// and y = 2*10 = 20.
				this.glyphs[i << 1] = (char) (codes[i] % this.columns * this.charWidth);
				this.glyphs[(i << 1) + 1] = (char) ((codes[i] / this.columns) * this.charHeight);
			}

		} catch (Exception e) {
		}
	}

	public final void drawText(String text, Graphics g, int startX, int startY,
			boolean isHighlighted, boolean isCentered) {

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int startX1 = 0;
		Image drawImage;
		if (isHighlighted) {
			drawImage = this.highlightImage;
		} else {
			drawImage = this.image;
		}
		if (isCentered) {
			startX -= (text.length() * this.charWidth) >> 1;
		}
		for (int i = 0; i < text.length(); i++) {
			char ch;
			int index;
			// Codes below '!' such as space, or past glyphCount, draw nothing but still advance
			// the pen.
			if ((index = (ch = text.charAt(i)) - 33) >= 0
					&& index < this.glyphCount) {
				char posX = this.glyphs[index << 1];
				char posY = this.glyphs[(index << 1) + 1];
				g.clipRect(startX + startX1, startY, this.charWidth,
						this.charHeight);
				g.drawImage(drawImage, startX + startX1 - posX, startY
						- posY, 20);
				// clipRect only shrinks the clip, so the caller's clip is restored after every
				// glyph.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			startX1 += this.charWidth;
		}

	}
}
