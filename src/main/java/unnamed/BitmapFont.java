package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	Glyph characters are stored sorted so they can be found by binary search.
	All glyphs share the same height.
*/

final public class BitmapFont {
	
	// draw state
	public int size = 0;
	/**
	 * Colors are ARGB. buildGlyph ORs 0x0f000000 into them, which leaves an alpha of 0xff
	 * unchanged, so a color's own alpha byte decides opacity.
	 */
	public int color = 0xff000000;
	public int outlineColor = 0xffeeeeee;
	public boolean outlineEnabled = false;

	// internal vars
	private int glyphCount = 0;
	private char[] glyphChars = null;
	private int[] pixels = null; // temp drawing scratch space
	private byte[] widths = null; // store each glyph's width
	private byte[][] glyphData = null; // packed pixel values of each glyph

	/**
	 * Read from the file header. Any value other than 1 selects the 2-bit masks below.
	 */
	private int bitDepth = 1; // 1-bit or 2-bit font?

	// calculated shift constants
	private int rowShift = 0; // log2 of pixels per byte
	private int pixelMask = 0; // pixel position inside a byte
	private int valueMask = 0; // for one pixel
	private int valueShift = 0; // log2 of bits per pixel


	public BitmapFont(String file) {
		loadFont(file);
	}

	/******************************************************************/

	private boolean loadFont(String file) {
		int n;
		System.out.println("LoadFont LoadFont");
		if(file.charAt(0)!='/') file = "/"+file; // make sure filename starts with '/'

		// open file
		try {
			InputStream in = "".getClass().getResourceAsStream(file);
			if(in == null) return false;

			// read number of characters
			if((n = in.read()) == -1) return false;
			// The glyph count is 16 bits with the low byte first, so the bytes 0x5F 0x00 give 95.
			glyphCount = n;
			if((n = in.read()) == -1) return false;
			glyphCount = (n<<8) | glyphCount;

			// create data structures of correct size
			glyphChars = new char[glyphCount];
			widths = new byte[glyphCount];
			glyphData = new byte[glyphCount][];

			// read and build max char size
			if((this.size = in.read()) == -1) return false;
			// buildGlyph writes width*size entries here, so this holds any glyph up to twice as
			// wide as it is tall.
			this.pixels = new int[this.size * this.size*2];


			// read and build bit depth and shifts
			bitDepth = in.read();
			// This gives 8 pixels per byte (shift 3) at 1 bit and 4 pixels per byte (shift 2) at 2
			// bits.
			rowShift = 4-bitDepth;
			if(bitDepth == 1) {
				pixelMask = 0x7;
				valueMask = 0x1;
				valueShift = 0;
			}else{ // 2-bit
				pixelMask = 0x3;
				valueMask = 0x3;
				valueShift = 1;
			}

			// read and build character data
			byte[] readBuffer = new byte[2];
			int rowLength;
			for(int j=0; j<glyphCount; j++) {
				// characters
				// read may return fewer bytes than asked for, so each read goes on until all are in
				for(int k=0; k<2; k+=n)
					if((n = in.read(readBuffer, k, 2-k)) == -1) return false;
				// Character codes are stored low byte first. The file must list them in ascending
				// order, because findGlyph relies on a binary search.
				this.glyphChars[j] = (char)(((readBuffer[0]&0xff)) | ((readBuffer[1]&0xff)<<8));
				// widths
				if((n = in.read()) == -1) return false;
				this.widths[j] = (byte)n;
				// data
				rowLength = (((this.widths[j] * this.size) >> rowShift) + 1);
				this.glyphData[j] = new byte[rowLength];
				for(int k=0; k<rowLength; k+=n)
					if((n = in.read(glyphData[j], k, rowLength-k)) == -1) return false;
			}

			// cleanup
			in.close();
		}catch(Exception e) {
			System.out.println("ERROR : "+e.toString());
			return false;
		}
		return true;
	}

	/******************************************************************/

	private void setColor(int c) {
		// Forces full opacity whatever alpha the caller passes.
		this.color = c | 0xff000000; // set color along with 100% opaque bits
	}

	/******************************************************************/

	private int drawChar(Graphics g, char c, int x, int y) {
		int n, width;

		// get index of the character (-1 if unknown)
		if((n = findGlyph(c)) == -1) return 0;

		// draw character
		buildGlyph(n, this.pixels);
		width = this.widths[n];
		// The glyph goes through an image with processAlpha true, so pixels that buildGlyph set to 0
		// stay transparent even where drawRGB would overwrite them, and the clip is respected.
		g.drawImage(Image.createRGBImage(this.pixels, this.widths[n], this.size, true), x, y, 0);

		// return width of the character
		return width;
	}

	/******************************************************************/

	private int charWidth(char c) {
		int n;

		// get index of the character (-1 if unknown)
		if((n = findGlyph(c)) == -1) return 0;

		// return width of the character
		return (int)this.widths[n];
	}

	/******************************************************************/

	private int findGlyph(char c) {
		// binary search for character index
		int top = 0;
		int bottom = this.glyphCount-1;
		int middle = 0;
		while(top <= bottom) {
			// glyphCount is at most 65535, so the sum cannot overflow.
			middle = (top+bottom) >> 1; // (top + bottom) / 2;
			if(this.glyphChars[middle] == c) {
				return middle;
			}else if(this.glyphChars[middle] < c) {
				top = middle+1;
			}else{
				bottom = middle-1;
			}
		}
		return -1;
	}

	/******************************************************************/

	private void buildGlyph(int index, int[] buffer) {
		// Pixels are laid out row by row, and each row is the glyph width long.
		int size = this.widths[index] * this.size;
		int n = 0, shift = 0;
		if(buffer == null) buffer = new int[size];

		// build one glyph character
		for(int j=0; j<size; j++) {
			// Finds the byte and the bit offset of pixel j, filled from the low bits. At 2 bits,
			// j=6 is in byte 1 at shift 4.
			n = j>>this.rowShift;
			shift = ((j&this.pixelMask)<<this.valueShift);
			// A value of 1 is the glyph body. A value of 2 is the outline, which only a 2-bit font
			// can hold. 0 and 3 stay transparent.
			if(((this.glyphData[index][n]>>shift) & this.valueMask) == 1) {
				buffer[j] = 0x0f000000 | this.color; // add in alpha bits
			}else if(this.outlineEnabled && ((this.glyphData[index][n]>>shift) & this.valueMask) == 2) {
				buffer[j] = 0x0f000000 | this.outlineColor; // add in alpha bits
			}else{
				buffer[j] = 0; // dont draw
			}
		}
	}

	/******************************************************************/

	public final void drawString(Graphics g, String str, int x, int y, int anchor, int color) {
		// exit if null or empty string
		if(str == null || str.length() == 0) {
			return;
		}

		// offset by anchor
		if((anchor == 1)) { // right
			// Any other anchor value treats x as the left edge.
			x = x - stringWidth(str);
		}else if(anchor == 2) { // center
			x = x - (stringWidth(str)>>1);
		}

		// set starting color
		setColor(color);

		// step through characters
		for(int j=0; j<str.length(); j++) {
			final char c = str.charAt(j);
			drawChar(g, c, x, y);
			x += charWidth(c);

			// A space gets 3 extra pixels. stringWidth and fitLength add the same amount so that
			// measuring matches drawing.
			if(c == ' ') {
				x += 3;
			}
		}
	}

	/******************************************************************/

	public final int stringWidth(String str) {
		int width = 0;

		for(int j=0; j<str.length(); j++) {
			final char c = str.charAt(j);
			width += charWidth(c);

			if(c == ' ') {
				width += 3;
			}
		}

		return width;
	}

	public final String fitText(String text, int width) {
		int i = fitLength(text, width);
		// The prefix is "1" when the text was cut and "0" when it fits whole.
		if(i != 0)
			return (new StringBuffer(String.valueOf(i < text.length() ? "1" : "0"))).append(text.substring(0, i)).toString();
		else
			return "0";
	}

	public final String ellipsize(String text, int width) {
		int i = fitLength(text, width);
		if(i == 0) {
			return "";
		}
		if(i < text.length()) {
			// When more than 3 characters fit, the last 3 are replaced by "...". Otherwise the
			// text is cut with no dots.
			if(i > 3) {
				return (new StringBuffer(String.valueOf(text.substring(0, i - 3)))).append("...").toString();
			} else {
				return text.substring(0, i);
			}
		} else {
			return text;
		}
	}

	/**
	 * The count includes the character that reaches or passes width, so the fitted prefix can be
	 * wider than width. With 5-pixel glyphs and width 12, it returns 3 characters (15 pixels).
	 */
	public final int fitLength(String str, int width) {
		int j = 0;
		int i = 0;

		// count characters until the width is reached
		for(; j<str.length() && i < width; j++) {
			final char c = str.charAt(j);
			i += this.charWidth(c);
			if(c == ' ') {
				i += 3;
			}
		}
		return j;
	}

	public final String[] wrapText(String text, int width) {
		int i = 0, j = 0, l = 0;
		String s = "";
		// Returns null, not an empty array, for null or empty text.
		if(text == null || text.length() == 0) {
			return null;
		}
		Vector vector = new Vector();

		final int k = text.length();
		int lineStart;
		// The inner loop stops after width is reached, or at a newline, which is left unconsumed.
		do {
			lineStart = j;
			// collect characters until the line is full or a newline is reached
			while((stringWidth(s) < width) && (text.charAt(j) != '\n')) {
				s = (new StringBuffer(String.valueOf(s))).append(text.charAt(j)).toString();
				if(++j == k) {
					break;
				}
			}

			// step back to a word boundary if a word was cut
			if(j < k && text.charAt(j) != ' ' && text.charAt(j) != '\n') {
				i = j;
				// Walks back to the first space after a word. If the line holds a single word, the
				// hard cut at i is kept.
				for(; j != lineStart && (text.charAt(j - 1) == ' ' || text.charAt(j) != ' '); j--) { }
				if(j == lineStart) {
					j = i;
				}
			}
			vector.addElement(text.substring(lineStart, j));
			if(j == k) {
				break;
			}
			// Skips the break character (a space or the newline) and any spaces after it, so the
			// next line starts at a word.
			for(l = j + 1; l < k && text.charAt(l) == ' '; l++) { }
			// Trailing spaces produce no empty last line.
			if(l == k) {
				break;
			}
			s = "";
			j = l;
		} while(true);
		final String as[] = new String[vector.size()];
		for(l = 0; l < vector.size(); l++) {
			as[l] = (String)vector.elementAt(l);
		}

		return as;
	}
}
