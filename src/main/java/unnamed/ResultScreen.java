/*
 * Result screen shown after a level ends. setResult picks the win or lose image. A win, or a loss
 * with score 0, leaves automatically after a delay. A loss with a positive score shows a three-row
 * menu: retry restores the level's saved lives, gold and kills; row 1 opens score entry; row 2
 * goes to scene 2. Touch and commands 12, 13 and 18 drive that menu.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen extends BaseScreen {
   private Image resultImage = null;
   private int exitDelay = 0;
   public byte outcome; // 1 = win, anything else = lose
   /**
    * Row height and row count shared by the touch hit test, the cursor wrap and the cursor
    * position.
    */
   private byte buttonSpacing = 30;
   private int menuTop;
   private Image againImage;
   private int selectedIndex;
   private Image cursorImage;
   private byte buttonCount = 3;
   private int revealHeight = 0;
   public int score;

   /**
    * onDraw draws resultImage unconditionally, so this must run first. A failed image load is only
    * printed.
    */
   public final void setResult(int result) {
      this.outcome = (byte)result;
      System.out.println(new StringBuffer("content ").append(this.outcome).toString());

      try {
         if(this.outcome == 1) {
            this.resultImage = Image.createImage("/win.png");
         } else {
            this.resultImage = Image.createImage("/lose.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onLoad() {
      try {
         this.againImage = Image.createImage("/again.png");
         this.onResize();
         this.cursorImage = Image.createImage("/fpause.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void onUnload() {
      System.out.println("detroy-::::endgame");
      this.againImage = null;
      this.resultImage = null;
      this.cursorImage = null;
   }

   /**
    * Clears the same three images as onUnload, without the log line.
    */
   public final void releaseImages() {
      this.againImage = null;
      this.resultImage = null;
      this.cursorImage = null;
   }

   public final void onUpdate() {
      if(this.revealHeight < 111) {
         // Eases toward 111 the same way as other screens' slides, e.g. 0, 28, 49, and never
         // overshoots.
         this.revealHeight += 4 + (111 - this.revealHeight) >> 2;
      }

      // A win moves to scene 15 after 51 updates, and setScore relies on switchTo having made that
      // scene current. A loss with score 0 moves to scene 2 after the same delay.
      if(this.outcome == 1) {
         ++this.exitDelay;
         if(this.exitDelay > 50) {
            System.out.println("win : '''''''''''''''''''''''''");
            switchTo((short)15);
            ((SaveScoreScreen)GameEngine.instance.currentScene).setScore(this.score);
         }
      } else if(this.score == 0) {
         ++this.exitDelay;
         if(this.exitDelay > 50) {
            switchTo((short)2);
         }
      }

   }

   public final void onResize() {
      // Sits 12 pixels below the screen centre, independent of offsetY.
      this.menuTop = (GameEngine.screenHeight >> 1) + 12;
   }

   public final void onPointerPressed(int regionId, int x, int y) {
      // The menu responds only when outcome is exactly 0 and score is above 0. Touches count
      // only between offsetX+24 and offsetX+150, over three 30-pixel rows starting at menuTop.
      if(this.score > 0 && this.outcome == 0) {
         if(x < this.offsetX + 24 || x > this.offsetX + 150 || y < this.menuTop || y > this.menuTop + this.buttonCount * this.buttonSpacing) {
            return;
         }

         int index;
         // A touch at menuTop + 45 gives row 1. Touching the row already selected activates it;
         // another row only moves the cursor. A touch on the bottom edge gives row 3, which fails
         // the check below and is ignored.
         if((index = (y - this.menuTop) / this.buttonSpacing) == this.selectedIndex) {
            this.onCommand(18);
            return;
         }

         if(index < this.buttonCount) {
            this.selectedIndex = index;
         }
      }

   }

   public final void onCommand(int command) {
      if(this.score > 0 && this.outcome == 0) {
         switch(command) {
         // 12 moves the cursor up and 13 moves it down, both wrapping between rows 0 and 2.
         case 12:
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               return;
            }

            this.selectedIndex = this.buttonCount - 1;
            return;
         case 13:
            if(this.selectedIndex < this.buttonCount - 1) {
               ++this.selectedIndex;
               return;
            }

            this.selectedIndex = 0;
            return;
         case 18:
            if(this.selectedIndex >= 0) {
               this.activateSelection();
            }
            break;
         default:
            break;
         }
      }

   }

   private void activateSelection() {

      if(selectedIndex == 0) {
         // Clears the level's exit and fresh flags and its escape count, and restores lives, gold
         // and kills from its saved copies. The level then resumes from those values when it
         // becomes current again.
         if(this.previousScreen instanceof LevelScreen) {
            ((LevelScreen)this.previousScreen).exitRequested = false;
            ((LevelScreen)this.previousScreen).isFresh = false;
            ((LevelScreen)this.previousScreen).escapedCount = 0;
            ((LevelScreen)this.previousScreen).lives = ((LevelScreen)this.previousScreen).savedLives;
            ((LevelScreen)this.previousScreen).gold = ((LevelScreen)this.previousScreen).savedGold;
            ((LevelScreen)this.previousScreen).killCount = ((LevelScreen)this.previousScreen).savedKills;
         }

         this.returnToPrevious();
      } else {
         // Rows 1 and 2 unload the level screen before switching, and row 1 passes score to the
         // score screen.
         if(selectedIndex == 1) {
            if(this.previousScreen instanceof LevelScreen) {
               ((LevelScreen)this.previousScreen).onUnload();
            }

            switchTo((short)15);
            ((SaveScoreScreen)GameEngine.instance.currentScene).setScore(this.score);
            return;
         }

         if(selectedIndex == 2) {
            if(this.previousScreen instanceof LevelScreen) {
               ((LevelScreen)this.previousScreen).onUnload();
            }

            switchTo((short)2);
            return;
         }
      }
   }

   public final void onDraw(Graphics g) {
      // Anchor 33 centres the image horizontally with its bottom on the screen centre. Anchor 17
      // hangs the menu image and cursor below it, with the cursor moving 30 pixels per row.
      g.drawImage(this.resultImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 33);

      if(this.outcome == 0 && this.score > 0) {
         g.drawImage(this.againImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 17);
         g.drawImage(this.cursorImage, GameEngine.screenWidth >> 1, this.menuTop + this.buttonSpacing*this.selectedIndex, 17);
      }

   }
}
