/*
 * Runs the screen shown after a game ends: a background that opens out from its middle, a score
 * counting up to the final value, and, for a nonzero score, a name field with an on-screen keypad.
 * The state moves from 0 (typing a name) to 1 (asking to upload) through saveScore, and to 2
 * (showing a message) through showMessage. Key presses arrive through onCommand, and touches
 * through the pointer methods and the keypad's soft-key callbacks. Every exit releases the
 * previous ResultScreen's images and then switches to scene 2. A zero score skips name entry and
 * leaves once the 100-frame timer runs out.
 */
package unnamed;

import Core.GMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveScoreScreen extends BaseScreen {
   private Image saveButton = null;
   private Image turnButton = null;
   private Image background = null;
   /**
    * Half the height of the visible band of the background, eased from 0 up to 111 by onUpdate.
    */
   private int slideY = 0;
   private int score;
   /**
    * Score drawn on screen; it climbs by 200 each frame until it equals score.
    */
   private int displayedScore = 0;
   /**
    * Frame countdown: while it is above 0, hints and messages blink and the field's tick is held
    * off; at 0 the screen may leave (for a zero score or in state 2).
    */
   private int timer = 100;
   private TextInput input;
   private TextInputPad keypad;
   /**
    * Keyword and number read from /code.dat by loadConfig; an empty number makes submitScore show
    * a message instead of sending.
    */
   private String smsKeyword;
   private String smsNumber;
   private Random random = null;
   private Image backdropImage;
   /**
    * 0 while entering a name, 1 after a non-empty name is saved, 2 while a message from
    * showMessage is displayed.
    */
   private int state = 0;
   private String message = "";

   /**
    * Restarting the timer gives a zero score its full 100-frame display before onUpdate leaves.
    */
   public final void setScore(int score) {
      this.score = score;
      this.timer = 100;
   }

   /**
    * Order matters here: loadConfig runs first so the SMS fields are set; the backdrop is sized
    * from the background, so that image must load first; and onResize comes last because it lays
    * out both the keypad and the field.
    */
   public final void onLoad() {
      this.random = new Random();
      this.loadConfig();

      try {
         this.background = Image.createImage("/mainmenu.png");
         this.saveButton = Image.createImage("/IGP/save.png");
         this.turnButton = Image.createImage("/IGP/turn.png");
         this.backdropImage = ImageFactory.createSolidImage(this.background.getWidth(), this.background.getHeight(), 0, 126);
         this.keypad = new TextInputPad();
         this.keypad.show(-1, -1, true);
         this.input = new TextInput("", 25, 0);
         GameEngine.instance.pause();
         this.keypad.setSoftKeyImages(this.saveButton, null, this.turnButton);
         // The first action saves the name. The second leaves, and it casts the previous scene to
         // ResultScreen, so that scene must be one, as in every exit of this class.
         this.keypad.setActions(new Callback() {
            public final void invoke() {
               System.out.println("Save score>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
               saveScore();
            }
         }, new Callback() {
            public final void invoke() {
               System.out.println("Back");
               ((ResultScreen)GameEngine.instance.previousScene).releaseImages();
               switchTo((short)2);
            }
         });
         this.onResize();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Touch screens put the field near the top (30 or 90 below offsetY) to leave room for the
    * keypad, while key-only devices put it 70 above the view bottom. Example: on a touch screen
    * 320 high with offsetY 0, inputY is 90.
    */
   public final void onResize() {
      this.keypad.init(-1, -1, -1, GameEngine.screenHeight < 360?185:252, GameEngine.screenWidth <= 360?(byte)2:(byte)0);
      int inputY = this.offsetY + (!GameEngine.touchScreen?this.viewHeight - 70:(GameEngine.touchScreen && GameEngine.screenHeight < 300?30:90));
      // keep the input field above the on-screen keypad
      if(this.keypad.isShown() && inputY + 26 > GameEngine.screenHeight - this.keypad.boardHeight) {
         // The 26 is one more than the field's 25-pixel height. Example: with inputY 120, screen
         // 320 and board 185, 146 > 135, so inputY becomes 109.
         inputY = GameEngine.screenHeight - this.keypad.boardHeight - 26;
      }

      // The 150-wide field ends 10 pixels inside the view's right edge.
      this.input.setBounds(this.offsetX + this.viewWidth - 160, inputY, 150, 25, 16772863);
      this.input.focus();
   }

   public final void onUnload() {
      this.turnButton = null;
      this.saveButton = null;
      this.background = null;
      this.backdropImage = null;
   }

   public final void onEnter() {
      // Region 7 covers the bottom-left 70x40 corner and region 8 the bottom-right one, matching
      // the Upload and Back to menu labels drawn in state 1; onPointerReleased acts on them.
      TouchRegions.addRegion(7, 0, GameEngine.screenHeight - 40, 70, 40);
      TouchRegions.addRegion(8, GameEngine.screenWidth - 70, GameEngine.screenHeight - 40, 70, 40);
   }

   public final void onPointerUp(int px, int py) {
      // Touches reach the keypad and the field only while a name can be typed; saveScore hides the
      // keypad, which stops this.
      if(GameEngine.touchScreen && this.score != 0 && this.keypad.isShown()) {
         this.keypad.activateSelection();
         this.input.handleClick(px, py);
      }

   }

   /**
    * Region 7 uploads only in state 1, and region 8 leaves in states 1 and 2; in state 0 the
    * keypad's own soft keys handle save and back.
    */
   public final void onPointerReleased(int regionId, int px, int py) {
      switch(regionId) {
      case 7:
         if(this.state == 1) {
            this.submitScore();
            return;
         }
         break;
      case 8:
         if(this.state >= 1) {
            ((ResultScreen)GameEngine.instance.previousScene).releaseImages();
            this.switchTo((short)2);
            return;
         }
      }

   }

   /**
    * In state 0 every key also goes to the field first. After that, in state 0 key 18 saves and
    * key 19 leaves; in state 1 key 19 uploads; and in any state but 0 key 20 leaves. Example: in
    * state 2, key 19 skips the state-1 branch and, since it is not 20, returns.
    */
   public final void onCommand(int key) {
      if(this.state == 0 && this.score != 0) {
         this.input.focused = true;
         this.input.handleKey(key);
      }

      if(this.state == 0) {
         if(key != 19) {
            if(key == 18) {
               this.saveScore();
               return;
            }

            return;
         }
      } else if(key == 19 && this.state == 1) {
         this.submitScore();
         return;
      } else if(key != 20) {
         return;
      }

      ((ResultScreen)GameEngine.instance.previousScene).releaseImages();
      // Shared exit, reached by key 19 in state 0 and by key 20 in states 1 and 2.
      this.switchTo((short)2);
   }

   /**
    * Trims the name in place. An empty result restarts the timer so the "Press buttons..." hint
    * blinks again; otherwise the screen moves to state 1 and hides the keypad. Nothing happens for
    * a zero score.
    */
   private void saveScore() {
      if(this.score != 0) {
         this.input.setText(this.input.text.trim());
         if(this.input.text.length() == 0) {
            this.timer = 100;
         } else {
            ResultScreen resultScreen = (ResultScreen)GameEngine.instance.previousScene;
            System.out.println(new StringBuffer("------- Chuyen Luu diem Server").append(resultScreen).toString());
            this.state = 1;
            this.keypad.hide();
         }
      }
   }

   public final void onPointerPressed(int regionId, int px, int py) {
      if(GameEngine.touchScreen && this.score != 0 && this.keypad.isShown()) {
         this.keypad.pointerPressed(px, py);
      }

   }

   /**
    * Each step adds a quarter of the remaining distance, rounded down, plus one, so slideY goes 0,
    * 28, 49, 65 and so on, and lands exactly on 111 without passing it.
    */
   public final void onUpdate() {
      if(this.slideY < 111) {
         this.slideY += 111 - this.slideY + 4 >> 2;
      }

      // Example: a score of 450 shows 200, then 400, then 450.
      if(this.displayedScore < this.score) {
         this.displayedScore += 200;
         if(this.displayedScore > this.score) {
            this.displayedScore = this.score;
         }
      }

      if(this.timer > 0) {
         --this.timer;
      } else {
         // A zero score has nothing to save, so the screen leaves as soon as the countdown ends.
         if(this.score == 0) {
            ((ResultScreen)GameEngine.instance.previousScene).releaseImages();
            this.switchTo((short)2);
         }

         // A message from showMessage stays up for its 100 frames, then the screen leaves.
         if(this.state == 2) {
            ((ResultScreen)GameEngine.instance.previousScene).releaseImages();
            this.switchTo((short)2);
         }

         if(this.score != 0) {
            // This runs only after the countdown reaches 0, so the cursor blink and the multi-tap
            // timeout start then.
            this.input.tick();
            return;
         }
      }

   }

   public final void onDraw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      // Anchor 3 centres the band on the screen; it takes rows 111-slideY through 111+slideY of
      // the background, so the image opens outward from row 111 as slideY grows.
      g.drawRegion(this.background, 0, 111 - this.slideY, this.background.getWidth(), this.slideY << 1, 0, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
      // Anchor 17 hangs the backdrop from its top centre.
      g.drawImage(this.backdropImage, GameEngine.screenWidth >> 1, this.offsetY, 17);
      if(this.score != 0 && this.state == 0) {
         this.drawSmallText(g, "ENTER NAME:", this.input.x, this.input.y + this.input.height / 2 - 7, 1, 10066329);
         this.input.paint(g);
         // The hint shows only for an empty name and is lit on 7 of every 10 frames while the
         // timer runs; at timer 0 it stays hidden.
         if(this.input.text.length() == 0 && this.timer % 10 > 2) {
            this.drawSmallText(g, "Press buttons...", this.input.x + 10, this.input.y + this.input.height / 2 - 7, 0, 10066329);
         }

         if(!GameEngine.touchScreen && this.state == 0) {
            this.drawLargeText(g, "Save score", GameEngine.screenWidth >> 1, GameEngine.screenHeight - 15, 2, 6238770);
            this.drawLargeText(g, "Back", GameEngine.screenWidth - 5, GameEngine.screenHeight - 15, 1, 6238770);
         }

         if(GameEngine.touchScreen) {
            this.keypad.paint(g);
         }
      }

      // The message blinks with the same 7-in-10 rhythm during its countdown.
      if(this.state == 2 && this.timer % 10 > 2) {
         this.drawSmallText(g, this.message, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 2, 16716032);
      }

      // The state-1 labels match the touch regions: Upload at bottom-left (region 7) and Back to
      // menu at bottom-right (region 8).
      if(this.state == 1) {
         this.drawLargeText(g, "Back to menu", GameEngine.screenWidth - 5, GameEngine.screenHeight - 15, 1, 6238770);
         this.drawLargeText(g, "Upload", 5, GameEngine.screenHeight - 15, 0, 6238770);
         this.drawSmallText(g, "Upload your score in server?", GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 2, 10066329);
         this.drawSmallText(g, "Upload your score in server?", GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 2, 16755200);
      } else if(!GameEngine.touchScreen) {
         this.drawLargeText(g, "Back to menu", 5, GameEngine.screenHeight - 15, 0, 6238770);
      }

      this.drawLargeText(g, new StringBuffer("YOUR SCORE").append(this.displayedScore).append("$").toString(), this.offsetX + this.viewWidth - 5, 5, 1, 0);
   }

   /**
    * Entering state 2 with a fresh 100-frame timer makes onDraw blink the message and onUpdate
    * leave when the timer runs out.
    */
   private void showMessage(String text) {
      this.message = text;
      this.timer = 100;
      this.state = 2;
   }

   // Reads "keyword#number" from /code.dat, ignoring tabs and line breaks
   private void loadConfig() {
      // Each byte becomes one char, so the file is read as single-byte text. Example: "KW#8000"
      // gives keyword "KW" and number "8000".
      try {
         String content = "";
         InputStream stream = GMain.instance.getClass().getResourceAsStream("/code.dat");

         int read;
         while((read = stream.read()) != -1) {
            if(read != 10 && read != 13 && read != 9) {
               content = new StringBuffer(String.valueOf(content)).append(String.valueOf((char)read)).toString();
            }
         }

         stream.close();
         int hashIndex;
         // Char 35 is '#', and it must be neither first nor last, so "#123" or "KW#" leave both
         // fields empty.
         if((hashIndex = (content = content.trim()).indexOf(35)) > 0 && hashIndex < content.length() - 1) {
            this.smsKeyword = content.substring(0, hashIndex).trim();
            this.smsNumber = content.substring(hashIndex + 1).trim();
         } else {
            this.smsNumber = "";
            this.smsKeyword = "";
         }

         System.out.println(new StringBuffer("--- Cu Phap:=<").append(this.smsKeyword).append("> Dau So:=<").append(this.smsNumber).append(">").toString());
      } catch (IOException e) {
         this.smsKeyword = "UN";
         e.printStackTrace();
      }

   }

   // Payload is "<random prefix>|<name>|<score>", encrypted
   private String encryptPayload(String name, int score) {
      // The prefix is the first 12 characters of a random double's text, such as "0.7310581694",
      // so repeated saves of one name and score differ; the text before encryption then looks like
      // "0.7310581694|abc|1500".
      String payload = new StringBuffer().append(this.random.nextDouble()).toString();
      payload = payload.substring(0, 12);
      payload = new StringBuffer(String.valueOf(payload)).append("|").append(name).append("|").append(score).toString();
      XorCipher cipher = new XorCipher("CHANGE_ME_KEY_16".getBytes());
      byte[] encrypted = cipher.encrypt(payload.getBytes());
      // The cipher output is turned into a String with the platform default charset.
      return new String(encrypted);
   }

   /**
    * Sends the keyword, the literal GAME_ID and the encrypted payload, separated by spaces, by SMS
    * to the configured number. Each callback shows its own message, which moves the screen to
    * state 2 and later back to scene 2. With no number configured, a message is shown at once and
    * nothing is sent.
    */
   private void submitScore() {
      if(this.smsNumber.length() == 0) {
         this.showMessage("+ L\u01b0u \u0111i\u1ec3m kh\u00f4ng th\u00e0nh c\u00f4ng!");
      } else {
         String payload = this.encryptPayload(this.input.text, this.score);
         System.out.println(new StringBuffer("CUPHAP=").append(this.smsKeyword).append(" ").append("GAME_ID").append(" ").append(payload).toString());
         System.out.println(new StringBuffer("LEN=").append(new StringBuffer(String.valueOf(this.smsKeyword)).append(" ").append("GAME_ID").append(" ").append(payload).toString().length()).toString());
         SmsSender.send(new StringBuffer(String.valueOf(this.smsKeyword)).append(" ").append("GAME_ID").append(" ").append(payload).toString(), this.smsNumber, new Callback() {
            public final void invoke() {
               showMessage("Server not available,connect again later!");
            }
         }, new Callback() {
            public final void invoke() {
               showMessage("Save score that freeze!");
            }
         });
      }
   }
}
