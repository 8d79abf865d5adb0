/*
 * Renders text with a raster font stored as one image strip, with glyphs side by side in charset
 * order. The constructor loads the image and maps each character to its x offset and width.
 * drawString moves a cursor by the anchor value, clips to each glyph's rectangle and draws the
 * whole strip shifted so only that glyph shows. stringWidth uses the same widths plus one pixel
 * per character, so measuring matches drawing, and both skip characters with no glyph.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/***************************************************************
 *  CLASS METHODS PERFORM THE BASIC RASTER FONT FUNCTIONS.
 *************************************************************** */
public final class BitmapFont {
	private Image image;
	private int charWidths[];
	private int charOffsets[];
	/**
	 * Character i here belongs to entry i of the width array passed to the constructor, so this
	 * order must match the glyph order in the image.
	 */
	public static final String charset = "abcdefghijklmnopqrstuvwxyz:,.! 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ()\"-*#<?/";
	/**
	 * Maps a one-character String to an Integer pair: the glyph's x offset in the image, then its
	 * width.
	 */
	private Hashtable glyphs;
	private char[] charArray;
	private int cursorX = 0, cursorY = 0;
	Integer[] currentGlyph;
	/*CONSTRUCTOR*/
	public BitmapFont(String ImagePath, int[] charWidth, byte spaceWidth ) {
		glyphs = new Hashtable();
		
		System.out.println("LENGTH >>> " + charset.length());
		charArray = charset.toCharArray();

		loadImage(ImagePath);

		charWidths = new int[charWidth.length];
		charOffsets = new int[charWidth.length];
		
		// Offsets are running sums of earlier widths, because glyphs are packed with no gap:
		// widths {5,4,6} give offsets {0,5,9}. A width array longer than charset makes
		// charArray[i] below throw.
		for (int i = 0; i < charWidth.length; i++) {
			charWidths[i] = charWidth[i];
			if(!(i == 0))
			charOffsets[i] = charOffsets[i - 1] + charWidths[i - 1];
		}
		
		
		for (int i = 0; i < charWidth.length; i++) {
			glyphs.put(String.valueOf(charArray[i]), new Integer[] { new Integer(charOffsets[i]), new Integer(charWidths[i]) });
		}
		
		}

	public final int getLineHeight() {
		return image.getHeight();
	}
	
	public final void drawString(Graphics g, String text, int x, int y, int align) {
				
		if (text == null)
			return;
		
		// The last two values are the clip width and height, which is what setClip expects when
		// the clip is restored below.
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipRight = g.getClipWidth();
		int clipBottom = g.getClipHeight();
		
		char[] str = text.toCharArray();
		cursorX = x;
		cursorY = y;
	
		/*ALLINEAMENTO NEL PUNTO IN LONGITUDE E ^ LATITUDE ^*/
		/*SPOSTO IL CURSORE NELLA POSIZIONE RELATIVA ALLA COORDINATA X^*/
		 switch(align) {
		  /* HORIZONTAL_CENTERED */
				case 17:
					// Align values are sums of MIDP anchors. 17 is HCENTER|TOP, so the cursor
					// moves left by half the text width, and 24 is RIGHT|TOP. A value not listed
					// in either switch leaves the cursor at x,y, which draws from the top-left.
					cursorX-= stringWidth(text)>>1;
						break;
				/* RIGHT_HORIZONTAL */
				case 24:
					cursorX-= stringWidth(text);

						break;
			}
	 /* SPOSTO IL CURSORE NELLA POSIZIONE RELATIVA ALLA COORDINATA ^Y */
		 switch (align) {
			 /* BOTTOM / BASELINE */
			 case 36:
			 case 68:
					// 36 is BOTTOM|LEFT and 68 is BASELINE|LEFT. Both raise the text by the full
					// image height, so the baseline is treated as the bottom.
					cursorY-= imageHeight();
					
						break;
			 /* HORIZONTAL_CENTERED E BOTTOM */		
				case 33:
					cursorX -= stringWidth(text)>> 1;
					cursorY -= imageHeight();
						break;
				/* IN BASSO A DESTRA */		
				case 40:
				// 40 and 72 are RIGHT combined with BOTTOM or BASELINE.
				case 72:
					cursorX -= stringWidth(text);
					cursorY -= imageHeight();

						break;
		 }

		for (int i = 0; i < str.length; i++) {

			if (glyphs.containsKey(String.valueOf(str[i]))) {
					
					// drawGlyph narrows the clip and then resets it to a fixed rectangle, so the
					// caller's clip is restored before every character and again after the loop.
					g.setClip(clipLeft, clipTop, clipRight, clipBottom);
					drawChar(g, str[i], cursorX, cursorY, (Graphics.TOP | Graphics.LEFT));
					
					
				Integer[] curr = (Integer[]) glyphs.get(String.valueOf(str[i]));
				
				// The advance matches stringWidth: glyph width plus one pixel.
				cursorX += (curr[1]).intValue() + 1; // 1 px spacing between chars
			} 
		}
		g.setClip(clipLeft, clipTop, clipRight, clipBottom);
	}
	private void drawChar(Graphics g, char c, int x, int y, int anchor) {
	currentGlyph = (Integer[]) glyphs.get(String.valueOf(c));
	drawGlyph(g, image, currentGlyph[0].intValue(), 0, currentGlyph[1].intValue(), image.getHeight(), x, y, anchor);
	}
	

	private static void drawGlyph(Graphics g, Image img, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {
		if (img == null)
			return;
		// drawString always passes TOP|LEFT, so both offsets are zero for its calls.
		x_dest += horizontalOffset(width, anchor);
		y_dest += verticalOffset(height, anchor);

		// clipRect intersects with the current clip, so only the part of the glyph rectangle
		// inside the caller's area can be painted.
		g.clipRect(x_dest, y_dest, width, height);
		
		// The whole strip is drawn shifted left by x_src so the glyph's source column lands at
		// x_dest, and the clip hides every other glyph.
		if ((g.getClipWidth() | g.getClipWidth()) > 0)
			g.drawImage(img, x_dest - x_src, y_dest - y_src, 0);

		g.setClip(0, 0, 208, 428);
	}

	private static int horizontalOffset(int width, int anchor) {
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			return -(width >>> 1);
		else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			return -width;

		 return 0;
	}

	private static int verticalOffset(int height, int anchor) {
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			return -(height >>> 1);
		else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			return -height;

		return 0;
	}


	private void loadImage(String s) {
		try {
			// If loading fails, image stays null and drawGlyph then draws nothing.
			image = Image.createImage(s);	
		} catch (Exception e){
			 e.printStackTrace();
			 System.out.println("image creation error");
			 }
		
		System.gc();
	}
	
	/**
	 * Adds glyph width plus one spacing pixel for each known character, including after the last
	 * one. With widths 5 and 4, "ab" measures (5+1)+(4+1)=11, and null measures 0.
	 */
	public final int stringWidth(String text) {

		if (text == null)
			return 0;

		int stringWidth = 0;
		char[] str = text.toCharArray();

		for (int i = 0; i < text.length(); i++) {
			if (glyphs.containsKey(String.valueOf(str[i])))
				stringWidth +=  ((Integer[])glyphs.get(String.valueOf(str[i])))[1].intValue() + 1; // 1px corresponds to horizontal spacing
		}
		return stringWidth;
	}
	
	private  int imageHeight() {
		return image.getHeight();
	}
}
