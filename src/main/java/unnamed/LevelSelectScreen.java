/*
 * Lets the player pick one of three levels, shown as equal horizontal thirds of one map image, and
 * then starts screen 8 with the level number counted from 1. Arrow regions, key commands and
 * swipes only set a scrolling flag. onUpdate then moves scrollX by a growing step each frame and,
 * once a third has been covered, commits the new selectedIndex and snaps scrollX to it. onDraw
 * shows the third at scrollX, with arrows only toward levels that exist. onLoad must run before
 * onResize, onDraw or touch handling, because all of them read mapImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen extends BaseScreen
{
    /**
     * Ranges from 0 to 2. It changes only when a slide finishes or when a map tap picks another
     * level.
     */
    private int selectedIndex;
    private Image titleImage, mapImage, leftArrowImage, rightArrowImage, backImage;
    private boolean scrollingLeft, scrollingRight;
    private Image chooseImage;
    /**
     * scrollX is the left edge of the visible map slice, in map pixels; mapX and mapY are where
     * that slice is drawn on screen.
     */
    private int scrollX, mapX, mapY;
    /**
     * Pixels covered by the current slide; it is reset to 0 when the slide finishes.
     */
    public int slideDistance;
    public int scrollSpeed = 10;
    /**
     * Resting scroll per level. It equals mapImage.getWidth() / 3 only for a map 720 pixels wide.
     */
    private int slideWidth = 240;

    public LevelSelectScreen()
    {
        selectedIndex = 0;
    }

    public final void onLoad()
    {
        try
        {
            selectedIndex = 0;
            mapImage = Image.createImage("/choo_map.png");
            titleImage = Image.createImage("/choose_level.png");
            leftArrowImage = Image.createImage("/left_fc.png");
            rightArrowImage = Image.createImage("/right_fc.png");
            chooseImage = Image.createImage("/choose.png");
            backImage = Image.createImage("/IGP/back.png");
            onResize();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void onUnload()
    {
        mapImage = null;
        leftArrowImage = null;
        rightArrowImage = null;
        chooseImage = null;
        titleImage = null;
        backImage = null;
    }

    public final void onResize()
    {
        scrollX = selectedIndex * slideWidth;
        // Subtracting 120 centres a slice 240 pixels wide.
        mapX = (GameEngine.screenWidth >> 1) - 120;
        mapY = (GameEngine.screenHeight >> 1) - (mapImage.getHeight() >> 1) + 8;
    }

    public final void onEnter()
    {
        // Region 4 is the left arrow and region 5 the right arrow, both at the screen edges around
        // mid-height; region 2 is back in the bottom-right corner and region 1 is choose at bottom
        // centre. onPointerReleased maps them to commands.
        TouchRegions.addRegion(4, 0, (GameEngine.screenHeight >> 1) - 15, 40, 45);
        TouchRegions.addRegion(5, GameEngine.screenWidth - 40, (GameEngine.screenHeight >> 1) - 15, 40, 45);
        TouchRegions.addRegion(2, GameEngine.screenWidth - 40, GameEngine.screenHeight - 45, 40, 45);
        TouchRegions.addRegion(1, (GameEngine.screenWidth >> 1) - 20, GameEngine.screenHeight - 40, 40, 40);
    }

    public final void onPointerReleased(int regionId, int x, int y)
    {
        if (regionId == 2)
        {
            onCommand(20);
        }
        else if (regionId == 4)
        {
            onCommand(14);
        }
        else if (regionId == 5)
        {
            onCommand(15);
        }
        else if (regionId == 1)
        {
            onCommand(18);
        }
        else if (y >= mapY && y < mapY + mapImage.getHeight() - 40)
        {
            // The level comes from scrollX, not from x. At rest with a 720-pixel map, scrollX 480
            // gives 480 / 240 = 2, the selected level, so the tap starts it. The lowest 40 map
            // pixels don't count as a tap.
            int tappedIndex = scrollX / (mapImage.getWidth() / 3);
            if (selectedIndex == tappedIndex)
                onCommand(18);
            else
                selectedIndex = tappedIndex;
        }
    }

    public final void onCommand(int cmd)
    {
        switch (cmd)
        {
            case 14: // previous level
                if (selectedIndex > 0)
                    scrollingLeft = true;
                return;
            case 15: // next level
                // Starting a slide only sets a flag; selectedIndex changes in onUpdate when the
                // slide completes.
                if (selectedIndex < 2)
                    scrollingRight = true;
                return;
            case 18: // start the selected level
                // The level number passed on is 1 to 3.
                switchWithArg((short) 8, selectedIndex + 1);
                return;
            case 20: // back
                goBack();
                return;
        }
    }

    private void goBack()
    {
        switchTo((short) 2);
    }

    public final void onPointerDragged(int x, int y) {}

    public final void onDragReleased(int regionId, int x, int y, int duration, int startX, int startY)
    {
        // A leftward swipe goes to the next level. Any other swipe, including one that ends at its
        // starting x, goes to the previous level.
        if (startX > x)
        {
            onCommand(15);
        }
        else
        {
            onCommand(14);
        }
    }

    public final void onUpdate()
    {
        // The slide accelerates: speed starts at 10 and each frame adds the incremented speed to
        // slideDistance. With a 240 third, 11 + 12 + ... + 24 = 245, so it finishes after 14 frames.
        if (scrollingLeft)
        {
            // scrollX moves by the speed before the speed is incremented, so over the 14 frames it
            // travels 10 + 11 + ... + 23 = 231 pixels; the snap at the end adds the remaining 9.
            scrollX -= scrollSpeed;
            scrollSpeed++;
            slideDistance += scrollSpeed;
            if (slideDistance < mapImage.getWidth() / 3)
                return;
            scrollingLeft = false;
            selectedIndex--;
        }
        else if (!scrollingRight)
        {
            // With no slide in progress, nothing changes.
            return;
        }
        else
        {
            scrollX += scrollSpeed;
            scrollSpeed++;
            slideDistance += scrollSpeed;
            if (slideDistance < mapImage.getWidth() / 3)
                return;
            scrollingRight = false;
            selectedIndex++;
        }
        slideDistance = 0;
        scrollSpeed = 10;
        // The snap removes the gap between the summed steps and slideWidth, so after each slide
        // scrollX rests on a multiple of 240.
        scrollX = selectedIndex * slideWidth;
    }

    public final void onDraw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.drawImage(titleImage, GameEngine.screenWidth >> 1, offsetY + (titleImage.getHeight() >> 1) + 7, 3);
        // Only the current third is drawn, copied from scrollX in the map and anchored top-left at
        // mapX, mapY.
        g.drawRegion(mapImage, scrollX, 0, mapImage.getWidth() / 3, mapImage.getHeight(), 0, mapX, mapY, 20);
        if (selectedIndex == 0)
        {
            // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the arrows sit flush against the
            // screen edges with their tops at mid-height. Level 0 shows only the right arrow and
            // level 2 only the left.
            g.drawImage(rightArrowImage, GameEngine.screenWidth, GameEngine.screenHeight >> 1, 24);
        }
        else if (selectedIndex == 2)
        {
            g.drawImage(leftArrowImage, 0, GameEngine.screenHeight >> 1, 20);
        }
        else
        {
            g.drawImage(rightArrowImage, GameEngine.screenWidth, GameEngine.screenHeight >> 1, 24);
            g.drawImage(leftArrowImage, 0, GameEngine.screenHeight >> 1, 20);
        }
        g.drawImage(chooseImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight - chooseImage.getHeight() / 2, 3);
        // Anchor 10 is RIGHT|VCENTER, which places the back button in the bottom-right corner.
        g.drawImage(backImage, GameEngine.screenWidth, GameEngine.screenHeight - backImage.getHeight() / 2, 10);
    }
}
