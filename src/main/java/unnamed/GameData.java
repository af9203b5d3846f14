/*
 * Holds the fixed tables for towers, stage paths and waves, plus helpers that draw numbers from a
 * digit sprite sheet, test distance against a radius and split strings. Other code reads the
 * tables directly as public final arrays. The only changing shared state is the number sprite
 * sheet: loadNumberImage must fill it before drawNumber runs, and unloadNumberImage clears it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
	
    /**
     * Seven entries, the same count as the rows of towerTable and the entries of towerFrameCounts.
     */
    public static final byte[] towerCategories = new byte[]{
        1, 0, 1, 0, 2, 0, 0
	};
	/**
	 * Sprite sheet of 9x10 glyphs: digit d sits at x = d*9, the $ sign at x=90 and the minus sign
	 * at x=108. It stays null until loadNumberImage succeeds.
	 */
	static private Image numberImage = null;
    /**
     * Seven rows of TowerSpec: the first six rows hold six entries each and the last holds one.
     */
    public static final TowerSpec[][] towerTable = new TowerSpec[][]{
        new TowerSpec[]{
            new TowerSpec(50, 20, (byte) (4), 10, (byte) 0, 0, 2),
            new TowerSpec(52, 25, (byte) (4), 10, (byte) 0, 0, 2),
            new TowerSpec(54, 37, (byte) (4), 25, (byte) 0, 0, 2),
            new TowerSpec(56, 54, (byte) (5), 40, (byte) 0, 0, 2),
            new TowerSpec(58, 74, (byte) (5), 90, (byte) 0, 0, 2),
            new TowerSpec(60, 140, (byte) (5), 200, (byte) 0, 0, 2),},
        new TowerSpec[]{
            new TowerSpec(50, 20, (byte) (4), 30, (byte) 1, 0, 2),
            new TowerSpec(52, 30, (byte) (4), 35, (byte) 1, 0, 2),
            new TowerSpec(54, 50, (byte) (4), 42, (byte) 1, 0, 2),
            new TowerSpec(56, 80, (byte) (5), 62, (byte) 1, 0, 2),
            new TowerSpec(58, 130, (byte) (5), 110, (byte) 1, 0, 2),
            new TowerSpec(60, 208, (byte) (5), 220, (byte) 1, 0, 2),},
        new TowerSpec[]{
            new TowerSpec(50, 7, (byte) (20), 56, (byte) 0, 0, 2),
            new TowerSpec(52, 24, (byte) (20), 60, (byte) 0, 0, 2),
            new TowerSpec(54, 47, (byte) (20), 70, (byte) 0, 0, 2),
            new TowerSpec(56, 88, (byte) (35), 98, (byte) 0, 0, 2),
            new TowerSpec(58, 138, (byte) (45), 172, (byte) 0, 0, 2),
            new TowerSpec(60, 360, (byte) (55), 364, (byte) 0, 0, 2),},
        new TowerSpec[]{
            new TowerSpec(50, 20, (byte) (15), 50, (byte) 1, 0.6, 3),
            new TowerSpec(53, 25, (byte) (17), 55, (byte) 1, 1.0, 3),
            new TowerSpec(56, 30, (byte) (22), 60, (byte) 1, 1.6, 3),
            new TowerSpec(59, 35, (byte) (27), 65, (byte) 1, 2.0, 3),
            new TowerSpec(62, 40, (byte) (26), 70, (byte) 1, 2.3, 3),
            new TowerSpec(65, 45, (byte) (20), 75, (byte) 1, 3.0, 3),},
        new TowerSpec[]{
            new TowerSpec(53, 22, (byte) (4), 70, (byte) 3, 0, 2),
            new TowerSpec(55, 32, (byte) (4), 74, (byte) 3, 0, 2),
            new TowerSpec(57, 51, (byte) (4), 83, (byte) 3, 0, 2),
            new TowerSpec(59, 82, (byte) (5), 107, (byte) 3, 0, 2),
            new TowerSpec(60, 131, (byte) (5), 167, (byte) 3, 0, 2),
            new TowerSpec(65, 210, (byte) (5), 315, (byte) 3, 0, 2),},
        new TowerSpec[]{
            new TowerSpec(80, 200, (byte) (4), 400, (byte) 1, 0, 5),
            new TowerSpec(85, 400, (byte) (4), 500, (byte) 1, 0, 5),
            new TowerSpec(90, 600, (byte) (5), 600, (byte) 1, 0, 5),
            new TowerSpec(95, 800, (byte) (5), 800, (byte) 1, 0, 5),
            new TowerSpec(100, 1000, (byte) (6), 1000, (byte) 1, 0, 5),
            new TowerSpec(105, 1500, (byte) (6), 2000, (byte) 1, 0, 5),},
        new TowerSpec[]{
            new TowerSpec(9999, 100, (byte) (100), 100, (byte) 2, 0, 0)}};
    /**
     * Rows have different lengths and use the values 0 to 2; stage2Paths also uses 3.
     */
    public static final byte[][] stage1Paths = new byte[][]{
        new byte[]{
            0, 0, 0, 1, 1, 0, 0, 0, 1, 1,
            0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 2, 2, 0, 0, 0, 0,},
        new byte[]{
            0, 0, 0, 2, 2, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 0, 0, 1, 1, 0,
            0, 0, 1, 1, 0, 0,},
        new byte[]{
            0, 0, 0, 1, 1, 0, 0, 0, 2, 0,
            0, 0, 0, 1, 0, 0, 0, 0, 2, 0,
            0, 0, 1, 1, 0, 0, 0,}};
    public static final byte[][] stage2Paths = new byte[][]{
        new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 0, 0, 0, 0, 1, 1, 0, 0,
            0, 2, 2, 2, 2, 3, 2, 2, 2, 0,
            0, 0,},
        new byte[]{
            0, 0, 0, 2, 2, 2, 3, 2, 2, 2,
            2, 0, 0, 0, 1, 1, 0, 0, 0, 0,
            2, 2, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0,}};
    public static final byte[][] stage3Paths = new byte[][]{
        new byte[]{
            0, 0, 1, 1, 1, 0, 1, 0, 0, 0,
            0, 0, 1, 0, 0, 0, 2, 0, 0, 0,
            0, 0, 2, 0, 2, 2, 2, 0, 0, 0,},
        new byte[]{
            0, 0, 2, 2, 2, 0, 2, 0, 0, 0,
            0, 0, 2, 0, 0, 0, 1, 0, 0, 0,
            0, 0, 1, 0, 1, 1, 1, 0, 0, 0,},};
    /**
     * waveSizes, waveKinds, waveHealth, waveSpeeds and waveRewards each hold 50 entries, so one
     * index reads the same wave from all five. Indexes 10, 20, 30, 40 and 49 have size 1, the only
     * kinds above 4, and far larger health and reward than their neighbours; for example, index 10
     * has size 1, kind 5, health 6000 and reward 302.
     */
    public static final byte[] waveSizes = new byte[]{
        20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 1, 50, 30, 20, 20,
        30, 20, 50, 40, 40, 1, 40,
        40, 40, 30, 60, 40, 40, 40, 30,
        1, 40, 40, 40, 60, 45, 45,
        45, 40, 50, 1, 50, 50, 50,
        60, 40, 60, 60, 60, 1};
    public static final byte[] waveKinds = new byte[]{
        1, 2, 3, 0, 4, 1, 2,
        0, 2, 3, 5, 4, 1, 3, 2,
        1, 2, 4, 0, 3, 6, 2, 0,
        3, 4, 2, 0, 1, 3, 1, 7, 0,
        2, 1, 3, 4, 2, 0, 3,
        1, 8, 3, 2, 4, 0, 1, 2,
        0, 1, 9};
    /**
     * Stored as int because entries pass the short range, up to 52764 in the last slot.
     */
    public static final int[] waveHealth = new int[]{
        90, 90, 90, 180, 60, 210, 180,
        300, 150, 180, 6000, 400, 420, 480, 600,
        650, 1000, 820, 1200, 1200, 8000,
        2000, 2000, 2000, 3000, 2200, 2400, 3000,
        2400, 3200, 15000, 3200, 3200, 3800,
        3200, 5400, 4000, 4800, 4000, 4800,
        32000, 5000, 7000, 6000, 9000,
        8000, 9500, 10000, 9600, 52764
	};
    public static final byte[] waveSpeeds = new byte[]{
        1, 2, 1, 1, 1, 2, 2, 1, 2, 1, 1, 1, 1,
        1, 2, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1,
        2, 1, 1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1,
        1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 2, 2
	};
    /**
     * Stored as short because entries such as 2164 do not fit in a byte.
     */
    public static final short[] waveRewards = new short[]{
        1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 302, 3,
        3, 3, 3, 4, 4, 10, 4, 4, 385, 5, 5,
        5, 10, 6, 6, 6, 6, 6, 785, 7, 7, 7, 7,
        10, 8, 8, 8, 8, 1085, 9, 9, 25, 9, 10,
        10, 10, 10, 2164
	};
    public static final byte[] towerFrameCounts = new byte[]{
        0, 0, 3, 5, 5, 3, 6
	};

	public static void loadNumberImage() {
        try {
            // On IOException the trace is printed and numberImage keeps its earlier value, so it
            // can still be null when drawNumber runs.
            numberImage = Image.createImage("/numbers.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

	}
	
	public static void unloadNumberImage() {
		// Until loadNumberImage runs again, drawNumber would hand drawRegion a null image.
		numberImage = null;
	}
	
	//用数字图片逐位绘制数字（每位9x10），负数先画负号，可在末尾附加$符号
	public static void drawNumber(Graphics g, int number, int x, int y, int anchor, boolean currencySymbol) {
        // The text includes the sign and the optional trailing $, so its length is the full glyph
        // count used for the width; -45 with $ gives "-45$", four glyphs and 36 pixels.
        String s = (new StringBuffer()).append(String.valueOf(number)).append(currencySymbol ? "$" : "").toString();
		int drawX = x;
		int drawY = y;
		if((anchor & Graphics.LEFT) == Graphics.LEFT) {
			drawX = x;
		}
		if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			// Right alignment shifts left by the whole width: with x=100 and "125$", drawX becomes
			// 64.
			drawX = x - 9*s.length();
		}
        if((anchor & Graphics.TOP) == Graphics.TOP) {
			drawY = y;
		}
		if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			drawY = y - 10;
		}
		// The centre checks run after the RIGHT and BOTTOM checks, so HCENTER or VCENTER in the
		// anchor overrides them.
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			drawX = x - (9*s.length() / 2);
		}
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			drawY = y - 5;
		}

        if (number < 0) {
            // The minus glyph fills slot 0, which is why the digit loop below starts at 1 for
            // negative numbers.
            g.drawRegion(numberImage, 108, 0, 9, 10, 0, drawX, drawY, 20);
		}

        // The upper bound leaves out the trailing $, so only digit characters reach the charAt
        // minus 48 offset. For "125$" at drawX 64, the digits land at x = 64, 73 and 82.
        for (int i = (number < 0 ? 1 : 0); i < s.length() - (currencySymbol ? 1 : 0); ++i) {
            g.drawRegion(numberImage, (s.charAt(i) - 48) * 9, 0, 9, 10, 0, drawX + 9 * i, drawY, 20);
		}

		if(currencySymbol) {
            // The $ goes in the last slot, which is x=91 in the example above.
            g.drawRegion(numberImage, 90, 0, 9, 10, 0, drawX + 9 * (s.length() - 1), drawY, 20);
		}
	}
	
	public static boolean isTypeThree(int value) {
        return value == 3;
	}
	
	private static double distance(int x1, int y1, int x2, int y2){
		return Math.sqrt( (x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2) );
	}
	
	public static boolean isWithinRange(int x1, int y1, int radius, int x2, int y2) {
        // The test includes the boundary: from (0,0) with radius 5, the point (3,4) lies at
        // distance 5 and counts as in range.
        return distance(x1, y1, x2, y2) <= radius;
	}
	
	public static String[] splitString(String s, String delimiter){
		Vector vector = new Vector();
		String tempString = s;
		int i;
        // Each pass cuts off the piece before the first delimiter and keeps the rest, so adjacent
        // delimiters give empty pieces: "a,,b" split on "," gives "a", "" and "b".
        while ((i = tempString.indexOf(delimiter)) >= 0) {
            vector.addElement(tempString.substring(0, i));
            tempString = tempString.substring(i + delimiter.length());
        }

        // The remainder is always added, so the result has at least one entry. Input with no
        // delimiter comes back alone, and a trailing delimiter adds an empty last piece.
        vector.addElement(tempString);
        String[] splitString = new String[vector.size()];
        if (vector.size() > 0) {
            for (i = 0; i < vector.size(); ++i) {
                splitString[i] = (String) vector.elementAt(i);
            }
        }
        return splitString;
    }
}
