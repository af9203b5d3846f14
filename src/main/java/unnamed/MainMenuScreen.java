/*
 * Main menu of four icon rows with a moving selector. onLoad loads the images and lays out the
 * rows through onResize. onUpdate opens the background outward from its middle and slides even and
 * odd rows in from opposite sides to the centre. Key commands move the selection with wraparound,
 * activate a row or go back to screen 2. Tapping the selected row activates it, tapping another
 * row selects it, and a bottom-right touch region goes back. Row 0 toggles sound, row 1 does
 * nothing, row 2 switches to screen 10 and row 3 to screen 2.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {
   private Image background = null;
   private Image[] itemIcons = null;
   private Image[] toggleIcons = null;
   private Image languageIcon = null;
   private Image backIcon = null;
   /**
    * Static, so the selection is shared across instances; onLoad resets it to 0.
    */
   private static int selectedIndex = 0;
   private int itemHeight = 40;
   private int itemCount = 0;
   private int menuTop = 130;
   private Image selectorIcon;
   private int toggleIndex;
   public int oddRowX;
   public int evenRowX;
   private int openAmount = 0;

   public final void onLoad() {
      try {
         this.background = Image.createImage("/mainmenu.png");
         this.itemCount = 4;
         // This call must follow loading the background and setting itemCount, because onResize
         // reads both.
         this.onResize();
         selectedIndex = 0;
         this.toggleIcons = new Image[2];
         this.toggleIcons[0] = Image.createImage("/on.png");
         this.toggleIcons[1] = Image.createImage("/off.png");
         this.itemIcons = new Image[4];
         this.itemIcons[0] = Image.createImage("/menu/amthanh.png");
         this.itemIcons[1] = Image.createImage("/menu/ngonngu.png");
         this.itemIcons[2] = Image.createImage("/menu/diemcao.png");
         this.itemIcons[3] = Image.createImage("/menu/exit.png");
         this.languageIcon = Image.createImage("/menu/vie.png");
         this.selectorIcon = Image.createImage("/foption.png");
         this.backIcon = Image.createImage("/IGP/back.png");
         SoundManager.instance.play(0, -1);
         if (SoundManager.instance.enabled) {
            // toggleIndex picks the on image (0) or the off image (1) to match
            // SoundManager.enabled.
            this.toggleIndex = 0;
         } else {
            this.toggleIndex = 1;
         }
      } catch (IOException e) {
      }

   }

   public final void onEnter() {
      // This 50x50 region covers the corner where onDraw anchors backIcon with BOTTOM|RIGHT (40).
      TouchRegions.addRegion(2, GameEngine.screenWidth - 50, GameEngine.screenHeight - 50, 50, 50);
   }

   public final void onPointerReleased(int regionId, int x, int y) {
      if (regionId == 2) {
         this.onCommand(17);
      }

   }

   public final void onUnload() {
      this.backIcon = null;
      this.background = null;

      int i;
      for(i = 0; i < 4; ++i) {
         this.itemIcons[i] = null;
      }

      this.itemIcons = null;

      for(i = 0; i < 2; ++i) {
         this.toggleIcons[i] = null;
      }

      this.toggleIcons = null;
      this.languageIcon = null;
   }

   public final void onResize() {
      if (GameEngine.screenHeight < 304) {
         // On short screens the menu is bottom-aligned with a 10 px margin, so a height of 240
         // gives 240-160-10 = 70. Otherwise the menu is centred in a 174 px band below
         // offsetY+130, which gives offsetY+137.
         this.menuTop = GameEngine.screenHeight - this.itemCount * this.itemHeight - 10;
      } else {
         this.menuTop = offsetY + 130 + (174 - this.itemCount * this.itemHeight) / 2;
      }

      // Rows start half the background's height away from the centre, and onUpdate slides them in.
      this.evenRowX = GameEngine.screenWidth / 2 + this.background.getHeight() / 2;
      this.oddRowX = GameEngine.screenWidth / 2 - this.background.getHeight() / 2;
   }

   public final void onPointerPressed(int regionId, int x, int y) {
      // The hit box is 136 px wide and centred. A tap exactly on the bottom edge gives row ==
      // itemCount (menuTop 70, y 230 gives 4), which the row < itemCount check rejects.
      if (x >= GameEngine.screenWidth / 2 - 68 && x <= GameEngine.screenWidth / 2 + 68 && y >= this.menuTop && y <= this.menuTop + this.itemCount * this.itemHeight) {
         int row;
         if ((row = (y - this.menuTop) / this.itemHeight) == selectedIndex) {
            this.onCommand(18);
         } else if (row < this.itemCount) {
            selectedIndex = row;
         }
      }

   }

   public final void onDraw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // Copies a strip 2*openAmount rows high centred on background row 160 and draws it centred
      // on the screen, so the image opens outward as openAmount grows.
      g.drawRegion(this.background, 0, 160 - this.openAmount, this.background.getWidth(), this.openAmount << 1, 0, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);

      for(int i = 0; i < this.itemCount; ++i) {
         // Even rows ride evenRowX, which starts right of centre; odd rows ride oddRowX, which
         // starts left of it.
         if (i % 2 == 0) {
            g.drawImage(this.itemIcons[i], this.evenRowX, this.menuTop + i * this.itemHeight + (this.itemHeight >> 1), 3);
         } else {
            g.drawImage(this.itemIcons[i], this.oddRowX, this.menuTop + i * this.itemHeight + (this.itemHeight >> 1), 3);
         }
      }

      g.drawImage(this.toggleIcons[this.toggleIndex], GameEngine.screenWidth / 2 + 37, this.menuTop + (this.itemHeight >> 1), 3);
      // The language icon sits on row 1, 10 px below that row's centre.
      g.drawImage(this.languageIcon, GameEngine.screenWidth / 2, this.menuTop + 1 * this.itemHeight + (this.itemHeight >> 1) + 10, 3);
      // The selector uses evenRowX, so it slides in with the even rows.
      g.drawImage(this.selectorIcon, this.evenRowX, this.menuTop + selectedIndex * this.itemHeight + (this.itemHeight >> 1), 3);
      g.drawImage(this.backIcon, GameEngine.screenWidth, GameEngine.screenHeight, 40);
   }

   public final void onCommand(int command) {
      switch (command) {
         case 12:
            if (selectedIndex > 0) {
               --selectedIndex;
            } else {
               // Wraps from the first row to the last; case 13 wraps the other way.
               selectedIndex = this.itemCount - 1;
            }
            break;
         case 13:
            if (selectedIndex < this.itemCount - 1) {
               ++selectedIndex;
            } else {
               selectedIndex = 0;
            }
            break;
         case 17:
         case 20:
            switchTo((short)2);
            break;
         case 18:
            if (selectedIndex >= 0) {
               this.activateSelected();
            }
      }

   }

   private void activateSelected() {
      if (selectedIndex == 0) {
         SoundManager.instance.enabled = !SoundManager.instance.enabled;
         if (SoundManager.instance.enabled) {
            SoundManager.instance.play(0, -1);
            this.toggleIndex = 0;
         } else {
            SoundManager.instance.stop(0);
            this.toggleIndex = 1;
         }
      } else if (selectedIndex != 1) {
         // Row 2 goes to screen 10 and row 3 to screen 2, the same screen as back; row 1 has no
         // action.
         switchTo((short)(selectedIndex == 2 ? 10 : 2));
      }

   }

   public final void onUpdate() {
      if (this.openAmount < 160) {
         // Precedence makes this (160 - openAmount + 4) >> 2: it adds 41, then 30, then 23, and so
         // on, ending exactly at 160 without overshoot.
         this.openAmount += 160 - this.openAmount + 4 >> 2;
      }

      // Each row moves 10 px per update and is clamped at the screen centre.
      this.evenRowX -= 10;
      if (this.evenRowX <= GameEngine.screenWidth / 2) {
         this.evenRowX = GameEngine.screenWidth / 2;
      }

      this.oddRowX += 10;
      if (this.oddRowX >= GameEngine.screenWidth / 2) {
         this.oddRowX = GameEngine.screenWidth / 2;
      }

   }
}
