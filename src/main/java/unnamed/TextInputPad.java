/*
 * Provides an on-screen keyboard for touch screens with four layouts: QWERTY, symbols, a
 * phone-style multitap pad and a numeric pad. rebuildLayout sizes the keys to the given area and
 * renders the whole board into an off-screen buffer; paint copies that buffer each frame, advances
 * the slide animation and overlays the pressed key. Input works in two steps: pointerPressed
 * records the key or soft key under the pointer, and activateSelection later turns it into a code
 * for GameEngine.instance.keyPressed or runs a soft-key callback. init creates the buffer and the
 * first layout, so it comes before show, paint and input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInputPad
{
	/**
	 * Set by the constructor to the most recently created pad.
	 */
	public static TextInputPad instance;
    /**
     * Starting sizes only; rebuildLayout overwrites both from the pad size and the active layout.
     */
    private int KEY_WIDTH = 21;
    private int KEY_HEIGHT = 25;

    /**
     * Every layout has 4 rows; the 10-column layouts (QWERTY, symbols) and the 4-column layouts
     * (multitap, numeric) get different key widths. rebuildLayout rewrites the labels in place,
     * for case and for the bottom-row toggles, and those changes persist.
     */
    private final String QWERTY_KEYS[][] =
    {
        { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" },
        { "q", "w",  "e", "r",  "t",  "y",  "u", "i", "o",  "p" },
        { "a", "s",  "d", "f",  "g",  "h",  "j", "k", "l",  "<" },
        { "!*", "z", "x", "c",  "v",  "b", "n", "m",  " ",  "" }
    };

    private final String MULTITAP_KEYS[][] =
    {
        { "1", "2.abc", "3.def",  ">>" },
        { "4.ghi", "5.jkl", "6.mno", "<<"  },
        { "7.pqrs", "8.tuv", "9.wxyz", "C"  },
        { "*", "0", "123",  "" },
    };

    private final String NUMERIC_KEYS[][] =
    {
        { "1", "2", "3",  ">>" },
        { "4", "5", "6",  "<<"  },
        { "7", "8", "9", "C"  },
        { "*", "0", "abc",  "" },
    };

    private final String SYMBOL_KEYS[][] =
    {
        { "!", "?", "_", "/", "&", "%", "(", ")", "-", "+" },
        { "$", ".", ",", "", "", "", "", ";", ":", "="  },
        { "@", "", "", "", "", "", "", "", "", "<" },
        { "Ab", "", "", "", "", "", "", "", "", "" }
    };

    /////////////////////////////////////////////////////////////////////////

    private static final byte MODE_QWERTY = 0, MODE_SYMBOL = 1, MODE_MULTITAP = 2, MODE_NUMERIC = 3;

    private byte mode = MODE_QWERTY;
    private boolean upperCase = false;
    private boolean visible = false;

    /////////////////////////////////////////////////////////////////////////

    private String keys[][];
    /**
     * Top-left corner of the board on screen.
     */
    private int  originX = 0, originY = 43;

    /**
     * width and height are the area the keys are fitted into; boardWidth and boardHeight are the
     * size actually drawn.
     */
    public int width,  height, boardWidth, boardHeight;

    /////////////////////////////////////////////////////////////////////////

    private int selectedCol  = -1,  selectedRow  = -1;

    /**
     * Off-screen image that holds the rendered board, one pixel larger than width x height;
     * bufferGraphics draws into it.
     */
    private javax.microedition.lcdui.Image buffer = null;
    private javax.microedition.lcdui.Graphics bufferGraphics = null;

    /**
     * Index 0 is left, 1 middle and 2 right. An image, when set, is drawn instead of the label.
     */
    private String softKeyLabels[] = new String[3];
    private javax.microedition.lcdui.Image softKeyImages[] = new javax.microedition.lcdui.Image[3];
    /**
     * When rightAction is null, the soft-key row is drawn as one blank bar, and presses on it
     * select nothing.
     */
    private Callback leftAction = null, rightAction = null;

    /**
     * -1 means no soft key is selected, as with selectedRow and selectedCol.
     */
    private int selectedSoftKey = -1;
    /**
     * scrollOffset is added to originY while sliding; scrollTarget is the offset that moves the
     * board below the screen when hiding.
     */
    private int scrollOffset = 0, scrollTarget = 0;
    private boolean expanding = true, sliding = false;

    /////////////////////////////////////////////////////////////////////////

    public TextInputPad()
    {
        instance = this;
    }

    public final void init(int x, int y, int w, int h, byte initialMode)
    {
        // A value of -1 for w or h means the full screen size.
        width  = w == -1 ? GameEngine.screenWidth  : w;
        height = h == -1 ? GameEngine.screenHeight : h;

        // The old buffer is dropped before the new one is allocated, so it can be collected first.
        if (buffer != null) { buffer = null;  System.gc(); }
        buffer = javax.microedition.lcdui.Image.createImage(width + 1, height + 1);
        bufferGraphics = buffer.getGraphics();

        if (initialMode > -1)
            mode = initialMode;

        // The layout runs before the origin is computed, because the -1 and below -1 cases need
        // boardWidth and boardHeight.
        rebuildLayout();

        // For x, -1 centres the board, a value below -1 aligns it to the right edge inset by -x (x
        // = -10 gives screenWidth - boardWidth - 10), and any other value is used as is. For y, -1
        // puts the board at the bottom, and a value below -1 insets it from the bottom the same
        // way.
        originX = x == -1 ? ((GameEngine.screenWidth  - boardWidth) >> 1) : (x < -1 ? (GameEngine.screenWidth  - boardWidth  + x) : x);
        originY = y == -1 ? (GameEngine.screenHeight - boardHeight) : (y < -1 ? (GameEngine.screenHeight  - boardHeight  + y) : y);
    }

    /////////////////////////////////////////////////////////////////////
    //  Configuration
    /////////////////////////////////////////////////////////////////////

    public final void setActions(Callback left, Callback right)
    {
        leftAction = left;
        rightAction = right;
        // The soft keys are re-rendered into the buffer at once, because paint draws them only
        // from there.
        drawSoftKeys();
    }

    public final void setSoftKeyLabels(String left, String middle, String right)
    {
        softKeyLabels[0] = left;
        softKeyLabels[1] = middle;
        softKeyLabels[2] = right;
        drawSoftKeys();
    }

    public final void setSoftKeyImages(javax.microedition.lcdui.Image left, javax.microedition.lcdui.Image middle, javax.microedition.lcdui.Image right)
    {
        softKeyImages[0] = left;
        softKeyImages[1] = middle;
        softKeyImages[2] = right;
        drawSoftKeys();
    }

    /////////////////////////////////////////////////////////////////////
    //  Visibility
    /////////////////////////////////////////////////////////////////////

    public final void show(int x, int y, boolean slide)
    {
        // The pad can only be shown on a touch screen; otherwise nothing changes.
        if (!GameEngine.touchScreen) return;

        visible = true;
        // Uses the same origin rules as init.
        originX = x == -1 ? ((GameEngine.screenWidth  - boardWidth) >> 1) : (x < -1 ? (GameEngine.screenWidth  - boardWidth  + x) : x);
        originY = y == -1 ? (GameEngine.screenHeight - boardHeight) : (y < -1 ? (GameEngine.screenHeight  - boardHeight  + y) : y);

        expanding = true;
        sliding   = slide;
        if (slide)
        {
            // A slide starts with the board's top at the screen's bottom edge; updateScroll then
            // brings it up.
            scrollOffset = GameEngine.screenHeight - originY;
        }
        else
            scrollOffset = 0;
    }

    public final boolean isShown()
    {
        // While sliding, a pad being hidden reports false at once, although it stays drawn until
        // it is off screen.
        return sliding ? expanding : visible;
    }

    /**
     * A hide after a sliding show animates, and visible is cleared by updateScroll once the board
     * is off screen.
     */
    public final void hide()
    {
        if (sliding)
        {
            expanding = false;
            scrollTarget = GameEngine.screenHeight - originY;
        }
        else
        {
            visible = false;
        }
    }

    private void updateScroll()
    {
        if (!sliding) return;

        // Runs once per paint. Each step removes floor(gap / 2) + 1 of the remaining gap and never
        // overshoots, so an offset of 100 goes 49, 24, 11, 5, 2, 0. Shrinking closes the gap to
        // scrollTarget the same way, and the first call after the target is reached clears
        // visible.
        if (expanding)
        {
             //  Expanding — scroll up to 0
            if (scrollOffset > 0)
                scrollOffset -= (scrollOffset + 2) >> 1;
        }
        else
        {
             //  Shrinking — scroll down off screen
            if (scrollOffset < scrollTarget)
                scrollOffset += (scrollTarget - scrollOffset + 2) >> 1;
            else
                visible = false;
        }
    }

    /////////////////////////////////////////////////////////////////////
    //  Painting
    /////////////////////////////////////////////////////////////////////

    public final void paint(javax.microedition.lcdui.Graphics g)
    {
        if (!visible) return;

        // The animation advances here, so it runs only while the pad is being painted.
        updateScroll();

        // The copy is clipped to boardWidth x boardHeight, so the extra buffer pixel is not shown.
        if (buffer != null)
            g.drawRegion(buffer, 0, 0, boardWidth, boardHeight, 0, originX, originY + scrollOffset, 0);

        //  Pressed state overlay
        if (TouchRegions.touchActive)
        {
            // Pressed feedback is drawn straight onto g over the buffer copy, and only while a
            // touch is in progress.
            if (selectedRow != -1 && selectedCol != -1)
                drawKey(g, selectedRow, selectedCol, originX, originY, true);
            else if (selectedSoftKey != -1)
                drawSoftKey(g, selectedSoftKey, originX, originY, true);
        }
    }

    public final boolean pointerPressed(int x, int y)
    {
        // Every press starts with no selection, so a press on a gutter leaves nothing for
        // activateSelection.
        selectedRow = -1;
        selectedCol = -1;
        selectedSoftKey = -1;

        // false tells the caller that the press missed the board. Every press inside the board
        // returns true, even one between keys.
        if (isOutsideBounds(x, y)) return false;

        //  Soft keys
        if (rightAction != null && y > (originY + ((KEY_HEIGHT + 3) * 4)))
        {
            // Presses below the four key rows hit the soft keys, which split the row into a left
            // quarter, a middle half and a right quarter. With boardWidth 241, x offsets below 60
            // pick 0, those below 180 pick 1, and the rest pick 2.
            if (x < originX + (boardWidth >>  2))
                selectedSoftKey = 0;
            else if (x < originX + (boardWidth >>  2) + (boardWidth >>  1))
                selectedSoftKey = 1;
            else
                selectedSoftKey = 2;
            return true;
        }

        int col = 0, row = 0;
        // Each column is KEY_WIDTH plus a 3-pixel gutter, and a press in the last 2 pixels of a
        // cell selects nothing. Rows work the same way with KEY_HEIGHT.
        col = (x - originX) / (KEY_WIDTH + 3);
        if (x - originX - (col * (KEY_WIDTH + 3)) > KEY_WIDTH) return true;
        row = (y - originY) / (KEY_HEIGHT + 3);
        if (y - originY - (row * (KEY_HEIGHT + 3)) > KEY_HEIGHT) return true;

        // Columns past the layout's width, which a press at the board's right edge can produce,
        // are rejected here.
        if (col >= 0 && col < keys[0].length && row >= 0 && row < keys.length)
        {
            selectedCol = col;
            selectedRow = row;
        }

        return true;
    }

    private boolean isOutsideBounds(int x, int y)
    {
        return (x < originX || x > originX + boardWidth || y < originY || y > originY + boardHeight);
    }

    /////////////////////////////////////////////////////////////////////
    //  Input
    /////////////////////////////////////////////////////////////////////

    public final void activateSelection()
    {
        if (selectedRow != -1 && selectedCol != -1)
        {
            int keyCode = resolveKey(selectedRow, selectedCol);
            // -43 means the key was handled internally
            if (keyCode != -43)
            {
                // charPending is set for this one call only (true in QWERTY and symbol mode, false
                // in multitap and numeric mode) and is then restored to its previous value.
                boolean wasPending = TextInput.current.charPending;
                TextInput.current.charPending = (mode < MODE_MULTITAP);
                GameEngine.instance.keyPressed(keyCode);
                TextInput.current.charPending = wasPending;
            }
        }
        else if (selectedSoftKey != -1)
        {
            // The left and right soft keys run their callbacks; the middle one sends a space.
            if (selectedSoftKey == 0)
                leftAction.invoke();
            else if (selectedSoftKey == 1)
                GameEngine.instance.keyPressed((byte)' ');
            else
                rightAction.invoke();
        }

        // The selection is cleared in every case, so a second call does nothing until the next
        // press.
        selectedRow = -1;
        selectedCol = -1;
        selectedSoftKey = -1;
    }

    /////////////////////////////////////////////////////////////////////
    //  Layout & drawing
    /////////////////////////////////////////////////////////////////////

    private void rebuildLayout()
    {
        // mode picks which shared label array the layout and the drawing use.
        if (mode == MODE_QWERTY)   keys = QWERTY_KEYS;
        else if (mode == MODE_SYMBOL)   keys = SYMBOL_KEYS;
        else if (mode == MODE_MULTITAP) keys = MULTITAP_KEYS;
        else if (mode == MODE_NUMERIC)  keys = NUMERIC_KEYS;

        // The board holds keys.length rows plus one soft-key row, with 3-pixel gutters. With width
        // 240 and QWERTY: (240-33)/10 = 20, plus 1 = 21 as that still fits the buffer, giving
        // boardWidth 241; width 176 keeps 14, giving 171. With height 160:
        // (160-18)/5 = 28, giving boardHeight 156.
        KEY_WIDTH  = (width  - (3 * (1 + keys[0].length))) / keys[0].length;
        KEY_HEIGHT = (height - (3 * (1 + keys.length + 1))) / (keys.length + 1);
        if (mode <= MODE_SYMBOL && keys[0].length * (KEY_WIDTH + 4) <= width)
            KEY_WIDTH++;

        boardWidth  = (keys[0].length * KEY_WIDTH) + (3 * keys[0].length) + 1;
        boardHeight = ((keys.length + 1) * KEY_HEIGHT) + (3 * (keys.length + 1)) + 1;

        System.out.println("KEY_HEIGHT=" + KEY_HEIGHT + " rh=" + boardHeight);
        System.out.println("W=" + keys[0].length + " H=" + keys.length + " isUpperCase=" + upperCase);

        // Labels name the state a key switches to. In QWERTY and multitap, the bottom-right key
        // reads AB while lowercase and ab while uppercase. The key before it reads 123 in multitap
        // and Abc in numeric, and numeric keeps its bottom-right key blank.
        if (mode != MODE_SYMBOL && mode != MODE_NUMERIC)
            keys[keys.length - 1][keys[0].length - 1] = (upperCase ? "ab" : "AB");
        if (mode >= MODE_MULTITAP)
            keys[keys.length - 1][keys[0].length - 2] = (mode == MODE_NUMERIC ? "Abc" : "123");

        // Without a buffer, only the sizes and the labels are updated.
        if (buffer == null) return;

        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, width + 1, height + 1);

        for (int r = 0; r < keys.length; r++)
        {
            for (int c = 0; c < keys[0].length; c++)
            {
                // Letter labels are case-converted in place, except in the symbol and numeric
                // layouts, in the bottom row, in the last column and on the multitap C key. For
                // example, a multitap 2.abc becomes 2.ABC.
                if (mode != MODE_SYMBOL && mode != MODE_NUMERIC
                    && keys[r][c].length() > 0
                    && r != keys.length - 1 && c != keys[0].length - 1
                    && (mode != MODE_MULTITAP || keys[r][c].charAt(0) != 'C'))
                {
                    keys[r][c] = upperCase ? keys[r][c].toUpperCase() : keys[r][c].toLowerCase();
                }
                // Keys are drawn at offset 0,0 into the buffer; paint adds the origin.
                drawKey(bufferGraphics, r, c, 0, 0, false);
            }
        }
        drawSoftKeys();
    }

    private void drawSoftKeys()
    {
        if (bufferGraphics == null) return;
        bufferGraphics.setColor(0xffffff);
        // The soft-key strip is cleared first, so relabelled keys are drawn over a blank row.
        bufferGraphics.fillRect(0, (3 + keys.length * (KEY_HEIGHT + 3)) - 2, boardWidth, KEY_HEIGHT + 2);
        if (rightAction != null)
        {
            for (int i = 0; i < 3; i++)
                drawSoftKey(bufferGraphics, i, 0, 0, false);
        }
        else
        {
            // Without a right action, the row is one unlabelled bar in the idle palette.
            drawFrame(bufferGraphics, 1, (3 + keys.length * (KEY_HEIGHT + 3)) - 2,
                    boardWidth - 3, KEY_HEIGHT + 1,
                    palettes[paletteIndex][0], palettes[paletteIndex][1], palettes[paletteIndex][2]);
        }
    }

    private void drawKey(javax.microedition.lcdui.Graphics g, int row, int col, int offsetX, int offsetY, boolean pressed)
    {
        // Key (row, col) starts 3 pixels in, and each step is the key size plus 3; with KEY_WIDTH
        // 21, column 2 starts at x 51.
        int x = offsetX + 3 + (col * (KEY_WIDTH + 3));
        int y = offsetY + 3 + (row * (KEY_HEIGHT + 3));

        if (pressed)
        {
            // A pressed key with a label is drawn as an enlarged frame that reaches KEY_HEIGHT
            // above the key, with the label in the big font in the upper part. A pressed empty key
            // only changes colour.
            if (keys[row][col].length() != 0)
                drawFrame(g, x - 3 - 2, y - KEY_HEIGHT - 2, KEY_WIDTH + 6 + 1, 2 * KEY_HEIGHT + 1,
                        palettes[activePalette][0], palettes[activePalette][1], palettes[activePalette][2]);
            else
                drawFrame(g, x - 2, y - 2, KEY_WIDTH + 1, KEY_HEIGHT + 1,
                        palettes[activePalette][0], palettes[activePalette][1], palettes[activePalette][2]);
            GameEngine.instance.bigFont.drawString(g, keys[row][col],
                    x + KEY_WIDTH / 2, y - KEY_HEIGHT + (KEY_HEIGHT - GameEngine.instance.mediumFont.size) / 2 + 1,
                    2,
                    palettes[activePalette][3]);
        }
        else
        {
            // Idle keys use the paletteIndex colours and the medium font, and the text is centred
            // vertically using the medium font's size.
            drawFrame(g, x - 2, y - 2, KEY_WIDTH + 1, KEY_HEIGHT + 1,
                    palettes[paletteIndex][0], palettes[paletteIndex][1], palettes[paletteIndex][2]);
            GameEngine.instance.mediumFont.drawString(g, keys[row][col],
                    x + KEY_WIDTH / 2, y + (KEY_HEIGHT - GameEngine.instance.mediumFont.size) / 2,
                    2,
                    palettes[paletteIndex][3]);
        }
    }

    private void drawSoftKey(javax.microedition.lcdui.Graphics g, int col, int offsetX, int offsetY, boolean pressed)
    {
        // Soft keys sit on quarters: left at quarter 0, middle at quarter 1 spanning two quarters,
        // and right at quarter 3. With boardWidth 241 they start at x 3, 63 and 183, with widths
        // 60, 120 and 60.
        int x = offsetX + 3 + ((col >= 2 ? 3 : col) * (boardWidth >>  2));
        int y = offsetY + 3 + (keys.length * (KEY_HEIGHT + 3));
        int palIdx = pressed ? activePalette : paletteIndex;
        int w = (col == 1 ? (boardWidth >>  1) : (boardWidth >>  2));

        drawFrame(g, x - 2, y - 2, w - 3, KEY_HEIGHT + 1,
                palettes[palIdx][0], palettes[palIdx][1], palettes[palIdx][2]);

        if (softKeyImages[col] != null)
        {
            g.drawImage(softKeyImages[col],
                    x + (w >>  1) - 2,
                    y + (KEY_HEIGHT >>  1),
                    javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
        }
        else
        {
            GameEngine.instance.bigFont.drawString(g, softKeyLabels[col],
                    x + (w >>  1) - 2,
                    y + (KEY_HEIGHT - GameEngine.instance.mediumFont.size) / 2,
                    2,
                    pressed ? 0xff : 0x888888);
        }
    }

    private static void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h,
                                  int topColor, int bottomColor, int borderColor)
    {
        // Two-tone fill: bottomColor covers the interior, then topColor covers its upper half.
        g.setColor(bottomColor);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(topColor);
        g.fillRect(x + 2, y + 2, w - 3, (h >> 1) - 2);

        g.setColor(borderColor);
        // The border spans one pixel more than w x h each way. Its edges stop 2 pixels short of
        // each corner, and a single diagonal pixel fills each corner, which rounds them.
        w++;
        h++;
        g.fillRect(x + 2, y, w - 4, 1);
        g.fillRect(x + 2, y + h - 1, w - 4, 1);
        g.fillRect(x, y + 2, 1, h - 4);
        g.fillRect(x + w - 1, y + 2, 1, h - 4);

        g.fillRect(x + 1, y + 1, 1, 1);
        g.fillRect(x + 1, y + h - 2, 1, 1);
        g.fillRect(x + w - 2, y + 1, 1, 1);
        g.fillRect(x + w - 2, y + h - 2, 1, 1);
    }

    /////////////////////////////////////////////////////////////////////
    //  Mode / state
    /////////////////////////////////////////////////////////////////////

    public final boolean setInputMode(int inputMode)
    {
        // Input mode 2 (123) switches multitap to numeric. Any other mode returns numeric to
        // multitap and sets uppercase exactly when the mode is 1 (ABC). Returns true only when the
        // layout was rebuilt; in symbol mode the case changes without a rebuild.
        if (inputMode == 2)
        {
            if (mode == MODE_MULTITAP)
            {
                mode = MODE_NUMERIC;
                rebuildLayout();
                return true;
            }
        }
        else
        {
            if (mode == MODE_NUMERIC) mode = MODE_MULTITAP;
            upperCase = (inputMode == 1);
            if (mode != MODE_SYMBOL)
            {
                rebuildLayout();
                return true;
            }
        }
        return false;
    }

    private int resolveKey(int row, int col)
    {
        // The bottom-left key cycles QWERTY to symbols to multitap and back to QWERTY; leaving
        // numeric also returns to QWERTY and sets TextInput's mode to match. A numericOnly field
        // blocks the key.
        if (row == keys.length - 1 && col == 0)
        {
             //  Mode switch key
            if (TextInput.current != null && TextInput.current.numericOnly)
                return -43;

            mode++;
            if (mode >= MODE_NUMERIC)
            {
                if (mode == MODE_NUMERIC + 1 && TextInput.current != null)
                    TextInput.current.applyMode(upperCase ? 1 : 0);
                mode = MODE_QWERTY;
            }

            rebuildLayout();
            System.out.println("Extent KeyBoard!");
            return -43;
        }
        else if (keys[row][col] == "")
        {
            // Blank keys produce nothing.
            return -43;
        }
        else if (mode != MODE_SYMBOL && mode != MODE_NUMERIC && row == keys.length - 1 && col == keys[0].length - 1)
        {
             //  Case toggle (ab / AB)
            setInputMode(!upperCase ? 1 : 0);
            // TextInput gets mode 1 for upper case and 0 for lower case, matching the pad.
            if (TextInput.current != null)
                TextInput.current.applyMode(upperCase ? 1 : 0);
            return -43;
        }
        else if (mode >= MODE_MULTITAP)
        {
            // Multitap and numeric control keys: C gives 8, >> gives -4 and << gives -3.
            if (keys[row][col].charAt(0) == 'C') return 8;
            else if (keys[row][col].equals(">>")) return -4;
            else if (keys[row][col].equals("<<")) return -3;
            else if (row == keys.length - 1 && col == keys[0].length - 2)
            {
                System.out.println("Extent KeyBoard 123-ABC!");
                if (TextInput.current != null)
                {
                    if (TextInput.current.numericOnly)
                        return -43;
                }

                // Passing MODE_MULTITAP (2) as inputMode switches multitap to numeric, and from
                // numeric the case value (0 or 1) switches back. TextInput then gets 2 or the case
                // value to match.
                setInputMode(mode == MODE_MULTITAP ? MODE_MULTITAP : (upperCase ? 1 : 0));
                if (TextInput.current != null)
                    TextInput.current.applyMode(mode == MODE_NUMERIC ? MODE_MULTITAP : (upperCase ? 1 : 0));
                return -43;
            }
        }
        else
        {
            // In QWERTY and symbols, the last key of the third row (<) gives 8, and the QWERTY
            // bottom-row space key gives a space.
            if (row == keys.length - 2 && col == keys[0].length - 1)
                return 8;
            else if (row == keys.length - 1 && col == keys[0].length - 2)
                return (byte)' ';
        }

        // Any other key sends the first character of its label, so multitap 5.jkl sends '5'.
        return keys[row][col].charAt(0);
    }

    /////////////////////////////////////////////////////////////////////
    //  Palettes
    /////////////////////////////////////////////////////////////////////

    public int[][] palettes =
    {
        { 0xd7d7d7, 0xc3c3c3, 0xcecece, 0x000000 },
        { 0xa0dbf2, 0x55bbe5, 0x2ea5d5, 0x000000 },
        { 0xa5abff, 0x5c65ff, 0x3640e9, 0x000000 },
        { 0xe7adf4, 0xd36ce9, 0xb83bd3, 0x000000 },
        { 0xffe0a2, 0xffd38b, 0xffc672, 0x000000 },
        { 0xa0f2cc, 0x55e5a3, 0x27ba76, 0x000000 },
        { 0xd4ffd4, 0xb2feb2, 0x00cc00, 0x000000 },
    };
    /**
     * Each palette row holds top fill, bottom fill, border and text colour. paletteIndex styles
     * idle keys and activePalette styles pressed ones, and both index into the seven rows above.
     */
    public int paletteIndex = 0;
    public int activePalette = 2;
}
