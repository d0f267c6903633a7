import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The project's help font: digits are 5 px wide, a space (not a glyph) advances the average width,
 * 4 px, and lines are 9 px high.
 */
public class BitmapFontTest {

	static final int GLYPH = 0x301828;
	static BitmapFont font;

	@BeforeClass
	public static void load() throws Exception {
		// The host brings the device that images need
		Host.start();
		font = new BitmapFont();
		font.load("/fonts/font.png", "/fonts/font.bin");
	}

	/** Draws the text wrapped to the width, with 2 px between lines, and returns its pixels. */
	static int[] draw(String text, int width, int height) {
		Image image = Image.createImage(40, 40);
		assertEquals(height, font.drawWrapped(image.getGraphics(), text, 0, 0, 0, 2, width, 0));
		return Host.rgb(image);
	}

	@Test
	public void breaksAtTheLastSpaceThatFits() {
		// "11 22" is 24 px wide and fits; "11 22 33" goes on as "33"
		int[] pixels = draw("11 22 33", 24, 9 + 2 + 9);
		assertEquals(GLYPH, pixels[4 * 40 + 9]);
		assertFalse(GLYPH == pixels[4 * 40 + 12]);
		assertEquals(GLYPH, pixels[4 * 40 + 23]);
		assertEquals(GLYPH, pixels[15 * 40 + 9]);
		assertFalse(GLYPH == pixels[15 * 40 + 12]);
	}

	@Test
	public void cutsAWordLongerThanTheWidth() {
		// "1111111" is 35 px wide: "11", "11", "11" and "1" in 12 px
		assertEquals(4 * 9 + 3 * 2, font.drawWrapped(null, "1111111", 0, 0, 0, 2, 12, 0));
		int[] pixels = draw("1111111", 12, 4 * 9 + 3 * 2);
		assertEquals(GLYPH, pixels[37 * 40 + 4]);
		assertFalse(GLYPH == pixels[37 * 40 + 5]);
		assertFalse(GLYPH == pixels[4 * 40 + 10]);
	}
}
