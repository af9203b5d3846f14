/*
 * Runs the main menu: up to six image buttons stacked in rows, with the first one (continue) left
 * out when hasSavedGame finds no unfinished save. firstItem shifts which button image each row
 * draws and which screen activateItem opens, while selectedIndex always counts rows from the top.
 * onUpdate reveals the background from its middle outward and slides even and odd rows in from
 * opposite sides toward the center. Commands 12 and 13 move the selection with wrap-around, and
 * command 18 or a second tap on the selected row opens the chosen screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/****************************************************************/

final public class MainMenuScreen2 extends BaseScreen {

	private Image background = null;
	private Image[] buttons = null;
	private Image[] toggleImages = null;

	// menu state
	private static int selectedIndex = 0;
	private int itemHeight = 30;
	private int itemCount = 0;
	private int menuTop = 130;
	/**
	 * Set to 1 when the continue button is hidden, otherwise 0; row i draws buttons[i+firstItem].
	 */
	private int firstItem = 0;
	/**
	 * Half the height of the background band drawn in onDraw; it grows to 160 in onUpdate.
	 */
	private int slideOffset = 0;
	private Image cursorImage;

	/****************************************************************/

	public final void onLoad() {
		try {
			background = Image.createImage("/mainmenu.png");

			// hide continue when there is no saved game
			if(hasSavedGame() == false) firstItem = 1;
			itemCount = 6-firstItem;

			// onResize reads itemCount and background, so both must be set before this call.
			onResize();

			toggleImages = new Image[2];
			toggleImages[0] = Image.createImage("/on.png");
			toggleImages[1] = Image.createImage("/off.png");
			buttons = new Image[6];
			buttons[0] = Image.createImage("/menu/choitiep.png");
			buttons[1] = Image.createImage("/menu/choi.png");
			buttons[2] = Image.createImage("/menu/tuychon.png");
			buttons[3] = Image.createImage("/menu/jamostudio.png");
			buttons[4] = Image.createImage("/menu/gioithieu.png");
			buttons[5] = Image.createImage("/menu/thoat.png");
			cursorImage = Image.createImage("/fmenu.png");
			SoundManager.instance.play(0, -1);
			// selectedIndex is static, so without this reset it would keep the row from an earlier
			// menu visit.
			selectedIndex = 0;
		}catch(IOException e) {
			return;
		}

	}

	/****************************************************************/

	// checks to see if any game is currently saved
	private static boolean hasSavedGame() {
		boolean isFinish = GameEngine.instance.dataStore.open(false);
		if(isFinish == true) {
			// read the finished flag of the first record
			GameEngine.instance.dataStore.seek(1);
			// The flag read after seek(1) is taken as "game finished". A status of 0 after the
			// read counts as a first run and returns false, as does a failed open.
			isFinish = GameEngine.instance.dataStore.readBoolean();
			if(GameEngine.instance.dataStore.status == 0) {
				System.out.println("Game run first time!");
			}else{
				System.out.println("Game is finish: " + isFinish);
				// A save counts only when it is not finished.
				if(isFinish) return false;
				else return true;
			}
		}else {
			System.out.println("-Game run first time!");
		}
		// game isnt available
		return false;
	}

	/****************************************************************/

	public final void onUnload() {
    	background = null;
		for(int i=0; i<6; i++) {
	      	buttons[i] = null;
		}
		buttons = null;
		for(int i=0; i<2; i++) {
	      	toggleImages[i] = null;
		}
		toggleImages = null;
		cursorImage = null;
		System.gc();
  	}

	/****************************************************************/

	public final void onResize() {
		// position menu using screen dimensions to center
		if(GameEngine.screenHeight < 304) menuTop = GameEngine.screenHeight - itemCount*itemHeight - 10;
		else menuTop = offsetY + 130 + (174 - itemCount*itemHeight) / 2;
		// position logo in center
		evenRowX = GameEngine.screenWidth/2 + background.getHeight()/2;
		// menuTop above puts the list 10 pixels above the bottom on screens shorter than 304
		// pixels; otherwise it centers the list in a 174-pixel band 130 below offsetY, so six rows
		// of 30 give (174-180)/2 = -3, or offsetY+127. Even rows start half the background height
		// right of center and odd rows the same distance left, and onUpdate moves each one toward
		// the center.
		oddRowX = GameEngine.screenWidth/2 - background.getHeight()/2;
	}

/****************************************************************/

	public final void onPointerPressed(int regionId, int x, int y) {
		// index is a row number, (y-menuTop)/itemHeight: with menuTop 100 and rows of 30, y 165
		// gives row 2. The hit box reaches 68 pixels either side of center and includes y =
		// menuTop+itemCount*itemHeight, which yields row itemCount, so the check below drops that
		// row.
		int index = 0;

		// check to see if touch was over item
		if(x >= GameEngine.screenWidth/2 - 68 && x <= GameEngine.screenWidth/2 + 68 &&
			y >= menuTop && y <= menuTop + itemCount*itemHeight) {

			// check if already selected
			if((index = ((y - menuTop) / itemHeight)) == selectedIndex) {
				// select
				onCommand(18);
			}else{
				// select new item
				if(index < itemCount) selectedIndex = index;
			}
		}
	}

/****************************************************************/

	public final void onDraw(Graphics g) {
		// clear screen
		g.setColor(0);
		// The background band starts at source row 160-slideOffset and is 2*slideOffset tall, so
		// it widens evenly around row 160 and is centered on the screen.
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		// draw reveal
		g.drawRegion(background, 0, 160-slideOffset, background.getWidth(), slideOffset<<1,
							Sprite.TRANS_NONE, GameEngine.screenWidth>>1, GameEngine.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
		// draw items
		for(int i=0; i<itemCount; i++) {
			// Even rows use evenRowX and odd rows use oddRowX, so the rows slide in from
			// opposite sides.
			if(i % 2 == 0) g.drawImage(buttons[i+firstItem], evenRowX, menuTop + i*itemHeight + (itemHeight>>1), Graphics.HCENTER | Graphics.VCENTER);
			else g.drawImage(buttons[i+firstItem], oddRowX, menuTop + i*itemHeight + (itemHeight>>1), Graphics.HCENTER | Graphics.VCENTER);
		}

		// draw cursor
		g.drawImage(cursorImage, evenRowX, menuTop + selectedIndex*itemHeight + (itemHeight>>1),
										Graphics.HCENTER | Graphics.VCENTER);
  	}

/****************************************************************/

	public final void onCommand(int command) {
		switch(command) {
			// Moving up from the top row wraps to the last row, and moving down from the last row
			// wraps to row 0.
			case 12:
				// move up one item in scroll
				if(selectedIndex > 0) selectedIndex--;
				else selectedIndex = itemCount -1;
			break;

			case 13:
				// move down one item in scroll
				if(selectedIndex < itemCount-1) selectedIndex++;
				else selectedIndex = 0;
			break;

			case 18:
				// activate the selected item
				if(selectedIndex >= 0) activateItem();
			break;
		}
	}
	public int oddRowX;
	public int evenRowX;
/****************************************************************/

	public final void onUpdate() {
		// animate things
		if(slideOffset < 160) slideOffset += (160 - slideOffset + 4) >> 2;
		// slideOffset above grows by a quarter of the remaining gap, at least 1 per step, and ends
		// exactly at 160. Even rows move left and odd rows move right by 10 pixels per update, and
		// both are clamped at the screen center, where they line up.
		evenRowX -= 10;
		if (evenRowX<=GameEngine.screenWidth / 2) evenRowX=GameEngine.screenWidth/2;
		oddRowX += 10;
		if (oddRowX>=GameEngine.screenWidth / 2) oddRowX=GameEngine.screenWidth/2;
	}

/****************************************************************/

	private void activateItem() {
		// Rows map to screens through the offset 1-firstItem. With continue shown, row 0 opens
		// screen 9 and rows 1 to 5 follow the later branches; with it hidden, row 0 takes the
		// first later branch (screen 11) and row 4 exits the app.
		if(selectedIndex == 0 && firstItem == 0) {
			// continue the saved game
			System.out.println("Continue");
			BaseScreen.switchTo((short) 9);

		}else if(selectedIndex == 0 + (1-firstItem)) {

			BaseScreen.switchTo((short) 11);

		}else if(selectedIndex == 1 + (1-firstItem)) {
            BaseScreen.switchTo((short) 7);

		}else if(selectedIndex == 2 + (1-firstItem)) {
            // All sounds are stopped before switching to screen 12.
            SoundManager.instance.stopAll();
            BaseScreen.switchTo((short) 12);

		}else if(selectedIndex == 3 + (1-firstItem)) {

        	BaseScreen.switchTo((short) 5);

		}else if(selectedIndex == 4 + (1-firstItem)) {

			BaseScreen.exitApp();
		}
	}

/****************************************************************/
}
