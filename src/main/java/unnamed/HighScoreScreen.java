/*
 * Shows the saved top-score table. onLoad loads images and reads seven scores from the save store.
 * onUpdate eases the menu image open from its middle row. onDraw lists rank and score rows that
 * fit the view. Touching the bottom-right back region, or commands 17 and 20, switch to scene 7.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen extends BaseScreen {
   public Image titleImage = null;
   public Image backImage = null;
   /**
    * Seven ints read starting at byte 2 of the save buffer.
    */
   private int[] topScores = new int[7];
   public int visibleScores = 7;
   public Image backdropImage;
   public Image menuImage;
   private int slideOffset = 0;

   public final void onLoad() {
      try {
         this.titleImage = Image.createImage("/high.png");
         this.backImage = Image.createImage("/IGP/back.png");
         this.menuImage = Image.createImage("/mainmenu.png");
         this.backdropImage = ImageFactory.createSolidImage(this.menuImage.getWidth(), this.menuImage.getHeight(), 0, 126);
         this.topScores = new int[7];
         SaveStore store;
         // open(false) loads the stored record if the buffer is empty. When it returns false,
         // every score stays 0.
         if((store = GameEngine.instance.dataStore).open(false)) {
            // Scores are 4 bytes each, so the table spans bytes 2 through 29.
            store.seek(2);

            for(int i = 0; i < this.topScores.length; ++i) {
               this.topScores[i] = store.readInt();
               System.out.println(new StringBuffer("arrTopScore : ").append(this.topScores[i]).toString());
               // readInt gives -1 when the data runs out, so missing slots display as 0.
               if(this.topScores[i] == -1) {
                  this.topScores[i] = 0;
               }
            }
         }

         // An IOException from any image load skips this, leaving visibleScores at 7.
         this.onResize();
      } catch (IOException e) {
      }

   }

   public final void onUnload() {
      this.titleImage = null;
      this.menuImage = null;
      this.topScores = null;
      this.backdropImage = null;
      this.backImage = null;
   }

   public final void onEnter() {
      // Region 2 is the 50x50 bottom-right corner where onDraw places the back image.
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
      case 20:
         switchTo((short)7);
         break;
      }

   }

   public final void onResize() {
      // Each row takes 30 pixels after a 50-pixel header. A viewHeight of 230 gives 6 rows; a
      // viewHeight under 80 gives none.
      this.visibleScores = (this.viewHeight - 50) / 30;
      if(this.visibleScores > 7) {
         this.visibleScores = 7;
      }

   }

   public final void onUpdate() {
      if(this.slideOffset < 160) {
         // + binds tighter than >>, so each step adds (164 - slideOffset) >> 2. From 0 that is 41,
         // then 30, then 23. Steps shrink to 1 and land exactly on 160.
         this.slideOffset += 4 + (160 - this.slideOffset) >> 2;
      }

   }

   public final void onDraw(Graphics g) {
      int centerX = GameEngine.screenWidth >> 1;
      int centerY = GameEngine.screenHeight >> 1;
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // Takes 2 * slideOffset rows centred on source row 160 and draws them centred on screen, so
      // the image opens outward from its middle.
      g.drawRegion(this.menuImage, 0, 160 - this.slideOffset, this.menuImage.getWidth(), this.slideOffset << 1, 0, centerX, centerY, 3);
      g.drawImage(this.backdropImage, centerX, this.offsetY, 17);
      g.drawImage(this.titleImage, centerX, this.offsetY + this.titleImage.getHeight() / 2, 3);
      g.drawImage(this.backImage, GameEngine.screenWidth - 10, GameEngine.screenHeight - 5, 40);
      for(int i = 0; i < this.visibleScores; ++i) {
         // Rank numbers count from 1 on the left, and scores sit 40 pixels inside the right edge,
         // one row every 30 pixels from offsetY + 60.
         GameData.drawNumber(g, i+1, offsetX + 40, offsetY + 60 + i*30, 20, false);
         GameData.drawNumber(g, this.topScores[i], offsetX + viewWidth - 40, offsetY + 60 + i*30, 24, true);
      }
   }
}
