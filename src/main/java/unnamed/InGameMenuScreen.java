/*
 * Runs a three-item pause menu over a level: item 0 resumes, item 1 flips SoundManager's enabled
 * flag, and item 2 saves and unloads the level before switching to screen 2. onLoad creates the
 * images once per load and unload cycle, then resets the cursor, stops all sound and lays out the
 * rows. Key commands and taps both move selectedItem, and both end in activateItem, which uses
 * previousScreen to decide what resume and save act on.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InGameMenuScreen extends BaseScreen
{
    public boolean firstRun = true;
    private Image background = null;
    private Image toggleImages[] = null;
    /**
     * Rows are itemHeight pixels tall and start at firstItemY; itemCount bounds both the cursor
     * wrap and the touch hits.
     */
    private int selectedItem = 0, itemHeight = 35, itemCount = 3, firstItemY = 0;
    /**
     * 0 selects the first toggle image, used while sound is enabled, and 1 the second.
     */
    private int toggleState;
    private Image cursorImage;

    public final void onLoad()
    {
        try
        {
            // Images are loaded on the first onLoad after construction or onUnload.
            if (firstRun)
            {
                firstRun = false;
                System.out.println("InGameMenu Init");

                background = Image.createImage("/bgingame.png");
                toggleImages = new Image[2];
                toggleImages[0] = Image.createImage("/on.png");
                toggleImages[1] = Image.createImage("/off.png");
                cursorImage = Image.createImage("/fpause.png");
            }

            selectedItem = 0;
            SoundManager.instance.stopAll();
            // onResize must run before the first draw so that firstItemY matches the current
            // screen height.
            onResize();
            if (SoundManager.instance.enabled)
                toggleState = 0;
            else
                toggleState = 1;
        }
        catch (IOException ex)
        {
        }
    }

    public final void onUnload()
    {
        background = null;
        for (int i = 0; i < 2; i++)
            toggleImages[i] = null;
        toggleImages = null;
        cursorImage = null;
        firstRun = true;
    }

    public final void onPointerPressed(int regionId, int x, int y)
    {
        // Shift binds looser than + and -, so the horizontal bounds are (screenWidth - bgWidth) /
        // 2 and (screenWidth + bgWidth) / 2, the edges of the centred background.
        if (x >= GameEngine.screenWidth - background.getWidth() >> 1 && x <= GameEngine.screenWidth + background.getWidth() >> 1 && y >= firstItemY && y <= firstItemY + itemCount * itemHeight)
        {
            // Example: screenHeight 320 gives firstItemY 108, and a tap at y 150 gives (150 - 108)
            // / 35 = 1. A tap on the band's bottom edge gives 3, which fails the itemCount check
            // and is ignored. Tapping the row that is already selected activates it.
            int touchedItem = (y - firstItemY) / itemHeight;
            if (touchedItem == selectedItem)
                onCommand(18);
            else if (touchedItem < itemCount)
                selectedItem = touchedItem;
        }
    }

    public final void onResize()
    {
        // Centres the 3 x 35 band: it starts 35 + 17 = 52 pixels above mid-screen, so height 320
        // puts the rows at 108, 143 and 178.
        firstItemY = GameEngine.screenHeight / 2 - itemHeight - itemHeight / 2;
    }

    public final void onDraw(Graphics g)
    {
        // Anchor 3 is HCENTER|VCENTER. The cursor uses 17, HCENTER|TOP, so its top edge sits on
        // the selected row.
        g.drawImage(background, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
        g.drawImage(cursorImage, GameEngine.screenWidth >> 1, firstItemY + selectedItem * itemHeight, 17);
        g.drawImage(toggleImages[toggleState], (GameEngine.screenWidth >> 1) + 52, (GameEngine.screenHeight >> 1) + 4, 3);
    }

    public final void onCommand(int cmd)
    {
        switch (cmd)
        {
        case 12: // move selection up, wrapping to the last item
            if (selectedItem > 0)
                selectedItem--;
            else
                selectedItem = itemCount - 1;
            return;
        case 13: // move selection down, wrapping to the first item
            if (selectedItem < itemCount - 1)
                selectedItem++;
            else
                selectedItem = 0;
            return;
        case 17:
        // Both commands force item 0, so they resume whatever the cursor shows.
        case 20:
            selectedItem = 0;
            activateItem();
            return;

        case 18:
            if (selectedItem >= 0)
            {
	    		activateItem();
	    	}
            return;
        }
    }

    private void activateItem()
    {
        switch (selectedItem)
        {
        case 0:
            // Resuming clears the level's exitRequested flag, returns to the level and then stops
            // all sound.
            if (previousScreen instanceof LevelScreen)
                ((LevelScreen)previousScreen).exitRequested = false;
            returnToPrevious();
            SoundManager.instance.stopAll();
            return;

        case 1:
            SoundManager.instance.enabled = !SoundManager.instance.enabled;
            toggleState = SoundManager.instance.enabled ? 0 : 1;
            // After the flip, sound 1 is started unless platform is 7.
            if (GameEngine.platform != 7)
                SoundManager.instance.start(1);
            break;

        case 2:
            // The level's state is saved before it is unloaded; the menu then switches to screen
            // 2.
            if (previousScreen instanceof LevelScreen)
            {
                ((LevelScreen)previousScreen).saveState();
                ((LevelScreen)previousScreen).onUnload();
            }
            switchTo((short) 2);
            break;
        }
    }
}
