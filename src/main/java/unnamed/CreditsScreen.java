/*
 * Shows a credits page where titles and wrapped body texts move up inside a clipped area. They sit
 * over a background band that opens out from its middle, with a header, a logo and a back button
 * on top. onLoad loads the images and wraps each body to the view width, and onResize wraps them
 * again. onDraw walks the cached lines both to paint them and to find where the content ends,
 * which drives the restart of the scroll. Touching the main area or command 18 toggles the pause;
 * region 2 and commands 17 and 20 switch to screen 2.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/****************************************************************/

final public class CreditsScreen extends BaseScreen {

	public Image introImage = null;
	public Image backImage = null;

	/**
	 * onLoad replaces this start value and puts the first title at the vertical middle of the
	 * view.
	 */
	public int scrollY = offsetY+viewHeight - 30;
	private boolean paused = false;

	// wrapped text cache
	private String[][] wrappedLines = null;
	public Image headerImage;
	public Image menuBackground;
	private int revealHeight = 0;
	/**
	 * Each entry is a title and a body, and only the body is wrapped. The version is read from
	 * GameEngine.instance when this screen is built, so that instance must exist first.
	 */
	private String[][] credits = {	{"PROTECT ISLANDS", "Version"+GameEngine.instance.version},
				{"Example Studio 2010-2014", "Cracked:\nX.Y.Z.\n\nModed and translated :\nDemo Crew\n\nGraphics moded:\nMock Artists\n\nMORE FREE COOL GAMES:\nplay.\nsite.\nexample\n\nFounded in 2010 from a division of the Corporation and Communication Technology Blue Harbor, Example Studio was born with the goal of providing gaming products and applications on mobile phones, Flash-based game, wap serve the entertainment needs of the Vietnamese people. With a constantly growing team of quality as well as quantity, Example Studio choose their own direction prior to the growing markets unit jump into the game, building game that is tied to cultural traditions, history society of Vietnam. So far, Example Studio has risen to become one of the game and provide top applications for the telecommunications company ExampleTel in Vietnam, SampleCell ...."},
				{"Introduction", "Siam was a great influence on the economies of Thailand! The reigning princess GIA came on only the most important matters that are determined to trade in Thailand! Some rebel who frowned that a woman will have a big influence to undermine the whole princess of land and water trade was the head of the kingdom and attacked ... Your job is to keep intruders away from the land of peace loving kingdom! Difficult challenge will be to destroy the rebel horde water!"},
				{"Controls", "Players use the keys: 4-left, 6-right, 8-up, 2-down, 5-action and put artillery position. All touchscreen and size available! Attention: Mount the speaker to fall when we had to destroy invaders' boats 50 and the amount of times over 100!"},
				{"Programming", "Jane Doe"},
				{"QA manager", "John Doe"},
				{"Created", "Example Studio"}};

/****************************************************************/

	public final void onLoad() {
		scrollY = offsetY+(viewHeight>>1);
		try {
			// load images
			introImage = Image.createImage("/gioithieu.png");
			backImage = Image.createImage("/IGP/back.png");
		}catch(IOException e) {
		}

		// convert strings into an array of strings per item
		// each item gets the number of strings required to
		// wrap it to fit into the view
		wrapLines();
		try {
            menuBackground = Image.createImage("/mainmenu.png");
        }catch (IOException ex) {
            ex.printStackTrace();
        }
        // The header is a solid image with the same width and height as menuBackground, so that
        // image must have loaded before this line.
        headerImage = ImageFactory.createSolidImage(menuBackground.getWidth(), menuBackground.getHeight(), 0, 126);
	}

	public final void onResize() {
		// The view width can change here, and wrapping depends on it, so the cached lines are
		// rebuilt.
		wrapLines();
	}

	private void wrapLines() {
		wrappedLines = new String[credits.length][];
		for(int j=0; j<wrappedLines.length; j++) {
			// Bodies are wrapped with the medium font to 40 pixels less than the view width;
			// wrapText returns null for empty text, and every body here is non-empty.
			wrappedLines[j] = GameEngine.instance.mediumFont.wrapText(credits[j][1], viewWidth - 40);
		}
		System.gc();
	}

/****************************************************************/

	public final void onUnload() {
		introImage = null;
		backImage = null;

		// Only the entries are cleared; onLoad must run again before drawing, and its call to
		// wrapLines rebuilds the array.
		for(int i=0; i<wrappedLines.length; i++) {
			wrappedLines[i] = null;
		}
		menuBackground = null;
        headerImage = null;
	}

	/**
	 * The 50x50 region in the bottom-right corner is touch region 2.
	 */
	public final void onEnter() {
		// register the back touch region
		TouchRegions.addRegion(2, GameEngine.screenWidth-50, GameEngine.screenHeight-50, 50, 50);
	}

	public final void onCommand(int command) {
		switch(command) {
			case 17:
			case 20:
				BaseScreen.switchTo((short) 2);
				break;
			case 18:
                paused = !paused;
		  		break;
		}
	}

	/**
	 * Region id -1 toggles the pause, and region 2 reuses command 17 to leave.
	 */
	public final void onPointerPressed(int regionId, int x, int y) {
		// handle touch events

		if(regionId == -1) {
			// main area
			paused = !paused;

		}else if(regionId == 2) {
			// back region
			onCommand(17);
		}
	}

/****************************************************************/

	public final void onUpdate() {
        if(revealHeight < 130){
            // Adds a quarter of the remaining gap, rounded up so each step is at least 1, and
            // lands exactly on 130: from 0 the value goes 33, 58, 77 and so on, until a gap of 1
            // adds (1+4)>>2 = 1.
            revealHeight += (130 - revealHeight + 4) >> 2;
        }
	}

	/**
	 * The menuBackground band starts at source row 130-revealHeight and is 2*revealHeight tall. It
	 * therefore widens evenly around row 130 as onUpdate raises revealHeight, and it is drawn
	 * centered on the screen.
	 */
	public final void onDraw(Graphics g) {
		// clear screen
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		//draw reveal
		g.drawRegion(menuBackground, 0, 130-revealHeight, menuBackground.getWidth(), revealHeight<<1,
							Sprite.TRANS_NONE, GameEngine.screenWidth>>1, GameEngine.screenHeight>>1,
							Graphics.HCENTER | Graphics.VCENTER);
		// background
		g.drawImage(headerImage, GameEngine.screenWidth>>1, offsetY, 17);

		// header logo
		g.drawImage(introImage, GameEngine.screenWidth>>1, offsetY+introImage.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);

		// clip to side area to disallow text from overlapping offscreen
		g.setClip(offsetX, offsetY+40, viewWidth, viewHeight-90);

		// draw text
		int y = scrollY;
		for(int i=0; i<credits.length; i++) {
			// A line is drawn only when its position lies strictly between 20 pixels below the
			// view top and 40 pixels above its bottom. Hidden lines still advance y, so the layout
			// does not shift.
			if(y > (offsetY+20) && y < (offsetY+viewHeight-40)) {
				BaseScreen.drawLargeText(g, credits[i][0], offsetX+(viewWidth>>1), y,
										2, 0x00000000);
			}
			y += 10;
			// After a title, y moves down by 10 pixels plus the large font height. Each body line
			// adds one medium-font line, and one more medium line separates entries.
			y += (GameEngine.instance.bigFont.size);
			for(int j=0; j<wrappedLines[i].length; j++) {
				if(y > (offsetY+20) && y < (offsetY+viewHeight-40)) {
					BaseScreen.drawSmallText(g, wrappedLines[i][j], offsetX+(viewWidth>>1), y,
										2, 0x00ffffff);
				}
				y += GameEngine.instance.mediumFont.size;
			}
			y += GameEngine.instance.mediumFont.size;
		}

		// scroll - restart once the last item has scrolled past the top
		if(!paused) {
			// After the loop, y sits just below all the content; once that has passed above
			// offsetY+20 the text restarts at viewHeight-20, and otherwise it moves up 1 pixel.
			// The scroll advances here during drawing, so its speed follows how often onDraw is
			// called.
			scrollY = (y < offsetY+20 ? viewHeight - 20 : scrollY - 1);
		}

		// Restores the full clip so the back button in the screen corner is not cut off by the
		// text area.
		BaseScreen.resetClip(g);

		// back button
		g.drawImage(backImage, GameEngine.screenWidth-10, GameEngine.screenHeight-5, Graphics.BOTTOM | Graphics.RIGHT);
	}

/****************************************************************/

}
