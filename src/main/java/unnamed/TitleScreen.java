/*
 * Shows the title: a black screen with the menu background centred on it, the game's name above
 * the centre and a prompt below it. onLoad loads the one image and onUnload drops it again. Every
 * command and every pointer press switch to scene 2, whatever their value or position.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 1, opened by the splash: the game's name over the menu background. Any key or a tap opens
 * the main menu.
 */
public final class TitleScreen extends BaseScreen {
   private Image background = null;

   public final void onLoad() {
      try {
         // When the image cannot be read, the stack trace is printed and background stays null.
         this.background = Image.createImage("/mainmenu.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void onUnload() {
      this.background = null;
   }

   public final void onCommand(int command) {
      switchTo((short)2);
   }

   public final void onPointerPressed(int regionId, int x, int y) {
      switchTo((short)2);
   }

   public final void onDraw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // Anchor 3 is HCENTER | VCENTER, so the image's centre sits on the screen's centre.
      g.drawImage(this.background, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
      // The name is drawn 40 px above the centre and the prompt 40 px below it, both in white.
      drawLargeText(g, "PROTECT ISLANDS", GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 40, 2, 16777215);
      drawSmallText(g, "Press any key", GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) + 40, 2, 16777215);
   }
}
