/*
 * Draws text from one font image whose glyphs sit side by side in rows. load reads a glyph file
 * that lists each row's characters and their pixel widths, and builds a source offset for every
 * character. drawLine places one line left, right, centred or justified by clipping to each glyph
 * cell and drawing the shifted image, using measureWidth for alignment. drawWrapped breaks text
 * with wrapText, caches the lines by text, width and spacing, and returns the height used. load
 * must run before anything is drawn or measured.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	// bitmap image
	private Image fontImage;
	
	// chars in the image (same order)
	private String charSet = "";
	
	// glyph table
	private int[][] glyphOffsets;
	private byte[] charWidths;
	
	// average font width
	private int averageWidth = 0;
	
	// line height
	public int lineHeight;
	
	// cache for word-wrap
	private String lastText;
	/**
	 * Together with lastText and lastSpacing, these decide whether the cached lines can be reused.
	 */
	private int lastWidth;
	private int lastSpacing;
	private String[] lines;
	
	public final void load (String imageFile, String glyphFile) throws Exception {
		// load the image
		fontImage = Image.createImage (imageFile);
		
		// open the glyph file
		DataInputStream dis = new DataInputStream (getClass().getResourceAsStream (glyphFile));
		// Glyph file order: line height byte, total char count int, row count byte, one UTF string
		// per row, then one width byte per char.
		lineHeight = dis.readByte();
		int length = dis.readInt();
		int rows = dis.readByte();
		glyphOffsets = new int[length][2];
		for (int i = 0; i < rows; i++) {
			String text = dis.readUTF();
			for (int k = charSet.length(); k < charSet.length()+text.length(); k++)
				glyphOffsets[k][1] = i * lineHeight;
			charSet = charSet + text;
		}
		
		// read widths
		int posx = 0;
		int posy = 0;
		charWidths = new byte[length];
		for (int i = 0; i < length; i++) {
			// A change of row sends x back to 0, so widths add up along each image row.
			if (glyphOffsets[i][1] != posy) {
				posx = 0;
				posy += lineHeight;
			}
			int width = dis.readByte();
			charWidths[i] = (byte)width;
			averageWidth += width;
			glyphOffsets[i][0] = posx;
			posx += width;
		}
		// Integer mean, e.g. widths 3, 5 and 4 give 4; unknown chars advance by this.
		averageWidth /= length;
		dis.close();
	}
	
	// align: 4 = right, 8 = centred, 16 = justified, anything else = left
	public final void drawLine (Graphics gr, String text, int x, int y, int spacing, int width, int align) {
		int cx = gr.getClipX();
		int cy = gr.getClipY();
		int cw = gr.getClipWidth();
		int ch = gr.getClipHeight();
		
		int posx = x;
		
		if (align == 4)
			posx += width - measureWidth (text, spacing);
		else if (align == 8)
			posx += (width - measureWidth (text, spacing)) / 2;
		
		int fillPerSpace = 0;
		
		if (align == 16) {
			// spread the free space evenly over the spaces
			int fill = width - measureWidth (text, spacing);
			if (fill > 0) {
				int spaces = countChar (text, ' ');
				fillPerSpace = fill / (spaces == 0 ? 1 : spaces);
			}
		}
		
		for (int c = 0; c < text.length(); c++) {
			
			if (text.charAt(c) == ' ')
				posx += fillPerSpace;
			
			int idx = charSet.indexOf (text.charAt(c));
			if (idx != -1) {
				// Clipping to the glyph cell and drawing the whole image shifted left and up by
				// the glyph's offset shows only that glyph; the saved clip is restored after each
				// char.
				gr.clipRect(posx, y, charWidths[idx], lineHeight);
				gr.drawImage(fontImage, posx - glyphOffsets[idx][0], y - glyphOffsets[idx][1], Graphics.LEFT | Graphics.TOP);
				gr.setClip(cx, cy, cw, ch);
				posx += charWidths[idx] + spacing;
			} else {
				posx += averageWidth + spacing;
			}
		}
	}
	
	private int measureWidth (String text, int spacing) {
		int width = 0;
		for (int i = 0, len = text.length(); i < len; ++i) {
		int idx = charSet.indexOf (text.charAt(i));
		if (idx != -1)
			width += charWidths[idx] + spacing;
		else
			width += averageWidth + spacing;
		}
		// Each char adds its width plus spacing, then the trailing spacing is removed: widths 3
		// and 5 with spacing 1 give 4+6-1=9.
		return width - spacing;
	}
	
	private String[] wrapText (String text, int width, int spacing) {
		if (text == null || text.length() == 0)
			return new String[] {""};
		
		Vector lines = new Vector();
		
		String line = "";
		for (int i = 0, len = text.length(); i < len; ++i) {
			line += text.charAt(i);
			// Chars are added one at a time until the line overflows; then it breaks at the last
			// space, else newline, else carriage return.
			if (measureWidth (line, spacing) > width) {
				int p = line.lastIndexOf(' ');
				if (p == -1) p = line.lastIndexOf('\n');
				if (p == -1) p = line.lastIndexOf('\r');
				if (p == -1) {
				// With no break char, the overflowing char is dropped from this line and i steps
				// back so it starts the next one.
				lines.addElement(line.substring(0, line.length()-1));
				i--;
				} else {
				lines.addElement(line.substring(0, p));
				 // Rewinds i so the loop resumes just after the break char, which itself is left
				 // out: for "ab cd" it resumes at 'c'.
				 i-= (line.length()-p)-1;
				}
				line = "";
			}
			
			// The final piece is added only when the last char was consumed without a rewind.
			if (i == len - 1)
				lines.addElement(line);
		}
		
		String []out = new String[lines.size()];
		for (int i = 0; i < lines.size(); ++i)
			out[i] = (String)lines.elementAt(i);
		
		return out;
	}
	
	public final int drawWrapped (Graphics gr, String text, int x, int y, int spacing, int lineSpacing, int width, int align) {
		int startY = y;
		String []lines = this.lines;
		
		// Re-wrap only when the text, width or spacing changes.
		if (lastText == null || !lastText.equals(text) || lastWidth != width || lastSpacing != spacing) {
			lastText = text;
			lastWidth = width;
			lastSpacing = spacing;
			this.lines = wrapText (text, width, spacing);
			lines = this.lines;
		}
		
		int cx = 0;
		int cy = 0;
		int cw = 0;
		int ch = 0;
		
		// A null Graphics measures only: lines are wrapped and the height counted, but nothing is
		// drawn.
		if (gr != null) {
			cx = gr.getClipX();
			cy = gr.getClipY();
			cw = gr.getClipWidth();
			ch = gr.getClipHeight();
		}
		
		int len = lines.length;
		for (int i = 0; i < len; ++i) {
			if (gr != null) {
				if (i == len - 1 && align == 16) /* Justification not applicable to last line */
					align = 2;
				
				drawLine (gr, lines[i], x, y, spacing, width, align);
			}			
			
			y += lineHeight + lineSpacing;
			
			if (i == len - 1)
				y -= lineSpacing;
		}
		
		if (gr != null) {
			gr.setClip(cx, cy, cw, ch);
		}
		
		// Height is lines times lineHeight plus the gaps between them: 3 lines of 10 with
		// lineSpacing 2 give 34.
		return y - startY;
	}
	
	public static String []split (String text, String sep) {
		Vector pieces = new Vector();
		int i = 0;
		int l = 0;
		// Empty pieces are kept: "a,,b" split on "," gives "a", "", "b"; the result always has at
		// least one element.
		while ((i = text.indexOf(sep, l)) != -1) {
			pieces.addElement (text.substring (l, i));
			l = i+sep.length();
		}
		pieces.addElement (text.substring (l));
		String []out = new String[pieces.size()];
		for (i = 0; i < pieces.size(); ++i) {
			out[i] = (String)pieces.elementAt(i);
		}
		return out;
	}
	
	private static int countChar (String s, char c) {
		if (s == null)
			return 0;
		int count = 0;
		for (int i = 0; i < s.length(); ++i)
			if (s.charAt(i) == c)
				count++;
		return count;
	}
}
