/*
 * Shows a two-phase start-up splash. In phase 0 the logo is revealed from the left by a width that
 * grows one pixel more on each draw, while a 240 px bar fills by 10 per draw. Once 2 s have passed
 * and the bar is full, phase 1 swaps in the splash image and opens it vertically around image row
 * 160. Five seconds after onLoad the scene switches to screen 1. The reveal and the bar advance in
 * onDraw and the opening in onUpdate, so their pace follows the paint and update rates.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScene extends BaseScreen {
	public long startTime = 0L;
	public int phase = 0;
	public Image displayImage = null;
	public Image logoImage = null;
	public Image splashImage = null;
	public int revealX;
	public int progress;
	public int revealStep;
	private int splashOffset = 0;

	public final void onLoad() {
		try {
			this.revealStep = 0;
			this.revealX = 0;
			this.progress = 0;
			this.logoImage = Image.createImage("/logo.png");
			this.splashImage = Image.createImage("/splash_screen.png");
			this.displayImage = this.logoImage;
			this.startTime = System.currentTimeMillis();
		} catch (IOException e) {
			;
		}

	}

	public final void onUnload() {
		this.logoImage = null;
		this.splashImage = null;
	}

	public final void onUpdate() {
		// The bar is full after 24 draws (240 / 10).
		if(this.phase == 0 && System.currentTimeMillis() - this.startTime > 2000L && this.progress >= 240) {
			this.displayImage = this.splashImage;
			++this.phase;
		} else if(this.phase == 1 && System.currentTimeMillis() - this.startTime > 5000L) {
			++this.phase;
			System.out.println("Chuyen State thoi!");
			BaseScreen.switchTo((short)1);
		}

		if(this.phase == 1 && this.splashOffset < 160) {
			// Eases toward 160 by a quarter of the gap plus one, rounded down: 0, 41, 71, 94, and
			// so on.
			this.splashOffset += 160 - this.splashOffset + 4 >> 2;
		}

	}

	public final void onDraw(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		if(this.phase == 0) {
			g.drawRegion(this.displayImage, 0, 0, this.revealX, this.displayImage.getHeight(), 0, (GameEngine.screenWidth >> 1) - (this.displayImage.getWidth() >> 1), (GameEngine.screenHeight >> 1) - (this.displayImage.getHeight() >> 1) - 30, 0x14);
			// The width grows by 0, 1, 2 and so on, so after n draws it is n(n-1)/2 px, capped at
			// the image width. The logo is centred and raised 30 px.
			this.revealX += this.revealStep;
			++this.revealStep;
			if(this.revealX > this.displayImage.getWidth()) {
				this.revealX = this.displayImage.getWidth();
			}

			g.setColor(15132390);
			g.fillRect((GameEngine.screenWidth >> 1) - 120, (GameEngine.screenHeight >> 1) + 100, 240, 5);
			g.setColor(12386304);
			g.fillRect((GameEngine.screenWidth >> 1) - 120, (GameEngine.screenHeight >> 1) + 100, this.progress, 5);
			this.progress += 10;
			if(this.progress > 240) {
				this.progress = 240;
			}
		} else {
			// Copies a band 2×splashOffset rows tall centred on image row 160 and draws it centred
			// on screen, since anchor 3 is HCENTER|VCENTER.
			g.drawRegion(this.displayImage, 0, 160 - this.splashOffset, this.displayImage.getWidth(), this.splashOffset << 1, 0, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
		}

	}
}
