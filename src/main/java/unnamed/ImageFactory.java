/*
 * Builds a width-by-height image filled with one ARGB value; any colour bits above 24 are ORed
 * into the alpha.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageFactory {
	public static Image createSolidImage(int width, int height, int color, int alpha) {
		int[] pixelData = new int[width * height];

		for (int i = 0; i < pixelData.length; ++i) {
			pixelData[i] = alpha << 24 | color;
		}

		return Image.createRGBImage(pixelData, width, height, true);
	}
}
