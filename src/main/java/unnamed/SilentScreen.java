package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 12, the main menu's studio row: the studio logo on white, with no sound. Back, fire or a
 * tap on the back corner return to the main menu.
 */
public final class SilentScreen extends BaseScreen {
   private Image logoImage = null;
   private Image backImage = null;

   public final void onLoad() {
      try {
         this.logoImage = Image.createImage("/logo.png");
         this.backImage = Image.createImage("/IGP/back.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void onUnload() {
      this.logoImage = null;
      this.backImage = null;
   }

   public final void onEnter() {
      TouchRegions.addRegion(2, GameEngine.screenWidth - 50, GameEngine.screenHeight - 50, 50, 50);
   }

   public final void onPointerReleased(int regionId, int x, int y) {
      if(regionId == 2) {
         this.onCommand(17);
      }

   }

   public final void onCommand(int command) {
      switch(command) {
      case 17:
      case 18:
      case 20:
         switchTo((short)2);
         break;
      }

   }

   public final void onDraw(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      g.drawImage(this.logoImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
      g.drawImage(this.backImage, GameEngine.screenWidth - 10, GameEngine.screenHeight - 5, 40);
   }
}
