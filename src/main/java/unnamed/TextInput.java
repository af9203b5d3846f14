/*
 * Provides a one-line text field for keypad phones and touch keypads. Digit keys type letters by
 * multi-tap or type digits directly, values queued in KeyBuffer.pending are inserted as typed, and
 * other key codes move the cursor, delete or drop focus. Text, cursor and horizontal scroll are
 * held per instance: handleKey and handleClick change them, updateScroll keeps the cursor in view,
 * and paint draws the text, mode label and cursor. tick must run every frame to end multi-tap
 * letters, re-hide masked characters and blink the cursor. The mode (lower, upper, digits) is
 * mirrored to TextInputPad.instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInput {
   /**
    * Set by focus(); only the last focused field is recorded.
    */
   public static TextInput current = null;
   /**
    * Letters for each digit key in the current mode, indexed by key; null for a type-1 field until
    * a letter mode is applied.
    */
   private String[] activeKeys = null;
   /**
    * Key 0 gives a space and then '0', key 1 cycles through punctuation, and the last char of each
    * entry is the digit itself.
    */
   private String[] lowerKeys = new String[]{" 0", ".,?!\"1-()@/:*+<=>;_$%&", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
   private String[] upperKeys = new String[]{" 0", ".,?!\"1-()@/:*+<=>;_$%&", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   /**
    * Labels for modes 0, 1 and 2, drawn at the field's right end.
    */
   private String[] modeNames = new String[]{"abc", "ABC", "123"};
   private int mode = 0;
   /**
    * The inputType to restore when applyMode leaves digit mode.
    */
   private int baseMode = 0;
   public String text = "";
   private boolean masked = false;
   private String maskedText = "";
   private String displayText = "";
   private int cursor = 0;
   private int blinkTimer = 0;
   private int maxLength = 255;
   private int scrollX = 0;
   /**
    * Digit key last pressed for multi-tap; any value outside 0..9 makes the next digit key start a
    * new character.
    */
   private int lastKey = -1983;
   /**
    * Frames left in the multi-tap window, which is also how long a masked character stays visible;
    * set to 14 on each letter or digit entry.
    */
   private int keyTimer = 0;
   private int keyIndex = 0;
   /**
    * Frames the cursor stays solid after it is moved.
    */
   private int cursorIdle = 10;
   /**
    * 0 means digit keys multi-tap letters; 1 means they type digits.
    */
   public int inputType = 0;
   public boolean numericOnly = false;
   public int height = 0;
   public int width = 0;
   public int x = 0;
   public int y = 0;
   public int textColor = 0;
   public boolean focused = false;
   /**
    * Set once a key code of -1 arrives while KeyBuffer holds a pending value; it enables the
    * pending-value branch of handleKey.
    */
   public boolean charPending = false;

   public final void setBounds(int x, int y, int width, int height, int textColor) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.textColor = textColor;
   }

   /**
    * Also makes this the current field and shows its mode on the shared keypad, if one exists.
    */
   public final void focus() {
      this.focused = true;
      current = this;
      if(TextInputPad.instance != null) {
         TextInputPad.instance.setInputMode(this.mode);
      }

   }

   /**
    * Type 1 gives a digits-only field (mode 2, with key 10 ignored), type 2 a masked letter field,
    * and any other type a plain letter field; the cursor starts after the initial text.
    */
   public TextInput(String initialText, int maxLength, int type) {
      if(type != 1) {
         this.activeKeys = this.lowerKeys;
      } else {
         this.mode = 2;
      }

      this.numericOnly = this.mode == 2;
      this.text = initialText;
      this.maxLength = maxLength;
      this.baseMode = type;
      this.inputType = type;
      // type 2 is a masked (password) field that starts in lower-case letter mode
      if(type == 2) {
         this.baseMode = 0;
         this.inputType = 0;
         this.masked = true;
         this.updateMask();
         this.displayText = this.maskedText;
      }

      this.cursor = initialText.length();
   }

   /**
    * Removes the char before the cursor from both the text and its mask, so a masked field's mask
    * keeps the text's length; nothing happens at position 0.
    */
   private void backspace() {
      if(this.cursor > 0 && this.text.length() > 0) {
         this.text = new StringBuffer(String.valueOf(this.text.substring(0, this.cursor - 1))).append(this.text.substring(this.cursor, this.text.length())).toString();
         if(this.masked) {
            this.maskedText = new StringBuffer(String.valueOf(this.maskedText.substring(0, this.cursor - 1))).append(this.maskedText.substring(this.cursor, this.maskedText.length())).toString();
         }

         --this.cursor;
         this.updateScroll();
      }

   }

   /**
    * scrollX is never positive: it is how far the text is shifted left so the cursor fits in the
    * room left of the mode label, where available = width - 14 - label width. Example: width 150
    * and a label 20 wide give 116, so text 200 wide with the cursor at its end moves scrollX from
    * 0 to -84.
    */
   public final void updateScroll() {
      String source;
      if(this.masked) {
         source = this.maskedText;
      } else {
         source = this.text;
      }

      this.displayText = source;
      int modeWidth = GameEngine.instance.mediumFont.stringWidth(this.modeNames[this.mode]);
      int textWidth = GameEngine.instance.mediumFont.stringWidth(this.displayText);
      int cursorWidth = GameEngine.instance.mediumFont.stringWidth(this.displayText.substring(0, this.cursor));
      int available = this.width - 7 - modeWidth - 7;
      // When the text was scrolled but its end now leaves blank room, such as after a delete, the
      // text is pulled right so its end meets the edge.
      if(this.scrollX < 0 && textWidth + this.scrollX < available) {
         this.scrollX = available - textWidth;
      }

      if(this.scrollX + cursorWidth <= 0) {
         this.scrollX = -cursorWidth;
      } else if(this.scrollX + cursorWidth >= available) {
         this.scrollX = available - cursorWidth;
      }

      if(this.scrollX > 0) {
         this.scrollX = 0;
      }

   }

   /**
    * Inserts at the cursor and advances it; at maxLength the char is dropped. Any exception thrown
    * here is swallowed.
    */
   private void insertChar(int ch) {
      try {
         if(this.text.length() >= this.maxLength) {
            return;
         }

         String result = new StringBuffer(String.valueOf(this.text.substring(0, this.cursor))).append(String.valueOf((char)ch)).toString();
         if(this.cursor < this.text.length()) {
            result = new StringBuffer(String.valueOf(result)).append(this.text.substring(this.cursor, this.text.length())).toString();
         }

         this.text = result;
         ++this.cursor;
         this.updateMask();
         this.updateScroll();
      } catch (Exception e) {
      }

   }

   // Phone-style multi-tap: pressing the same key again cycles through its characters
   private void handleMultiTap(int key) {
      // A full field with the cursor at 0 has no char to replace, so the key is ignored and the
      // next tap starts fresh.
      if(this.cursor == 0 && this.text.length() == this.maxLength) {
         this.lastKey = -43;
      } else {
         String result;
         // Repeating the key replaces the char before the cursor with the next one in its list.
         // Example on key 2 in lower case: a, b, c, 2, then a again.
         if(key == this.lastKey) {
            this.keyIndex = (this.keyIndex + 1) % this.activeKeys[key].length();
            result = new StringBuffer(String.valueOf(this.text.substring(0, this.cursor - 1))).append(String.valueOf(this.activeKeys[key].charAt(this.keyIndex))).toString();
            if(this.cursor < this.text.length()) {
               result = new StringBuffer(String.valueOf(result)).append(this.text.substring(this.cursor, this.text.length())).toString();
            }

            this.text = result;
            this.keyTimer = 14;
            this.updateMask();
         } else if(this.text.length() <= this.maxLength) {
            this.keyIndex = 0;
            result = new StringBuffer(String.valueOf(this.text.substring(0, this.cursor - (this.text.length() == this.maxLength?1:0)))).append(String.valueOf(this.activeKeys[key].charAt(this.keyIndex))).toString();
            if(this.cursor < this.text.length()) {
               result = new StringBuffer(String.valueOf(result)).append(this.text.substring(this.cursor, this.text.length())).toString();
            }

            this.text = result;
            this.keyTimer = 14;
            // The cursor advances when the text is still short of maxLength, or when it is full
            // and the cursor sits on its last char. Otherwise it stays: with maxLength 25, a full
            // text and the cursor at 25, the last char is overwritten in place.
            if(this.cursor < this.text.length() && this.text.length() < this.maxLength || this.text.length() == this.maxLength && this.cursor == this.text.length() - 1) {
               ++this.cursor;
            }

            this.updateMask();
            this.updateScroll();
         }

         this.lastKey = key;
      }

   }

   /**
    * Follows the same insertion and cursor rules as a new multi-tap key, but writes the digit
    * itself and never cycles.
    */
   private void insertDigit(int digit) {
      if(this.text.length() <= this.maxLength) {
         String result = new StringBuffer(String.valueOf(this.text.substring(0, this.cursor - (this.text.length() == this.maxLength?1:0)))).append(String.valueOf(digit)).toString();
         if(this.cursor < this.text.length()) {
            result = new StringBuffer(String.valueOf(result)).append(this.text.substring(this.cursor, this.text.length())).toString();
         }

         this.text = result;
         this.keyTimer = 14;
         if(this.cursor < this.text.length() && this.text.length() < this.maxLength || this.text.length() == this.maxLength && this.cursor == this.text.length() - 1) {
            ++this.cursor;
         }

         this.updateMask();
         this.updateScroll();
      }

   }

   /**
    * Keeps the shared keypad's mode display in step with this field.
    */
   private void switchMode(int newMode) {
      this.applyMode(newMode);
      TextInputPad.instance.setInputMode(newMode);
   }

   /**
    * Modes 0 and 1 restore the saved inputType and choose a letter table. Mode 2 saves inputType
    * into baseMode and switches to digits, but only from letter input or on a masked field.
    * Example for a type-0 field: going 0, 1, 2 sets inputType to 1, and going back to 0 restores
    * 0. mode is stored even when no branch applies.
    */
   public final void applyMode(int newMode) {
      if(newMode == 0) {
         this.inputType = this.baseMode;
         this.activeKeys = this.lowerKeys;
      } else if(newMode == 1) {
         this.inputType = this.baseMode;
         this.activeKeys = this.upperKeys;
      } else if(newMode == 2 && (this.inputType == 0 || this.masked)) {
         this.baseMode = this.inputType;
         this.inputType = 1;
      }

      this.mode = newMode;
   }

   public final void handleClick(int px, int py) {
      if(this.displayText == null) {
         return;
      }

      if(px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height) {
         // The tap's offset inside the scrolled text, which paint draws starting at x + 7 +
         // scrollX; the font's fitLength index is clamped to 0..length to give the cursor.
         int offset = px - this.x - 7 - this.scrollX;
         int index;
         int newCursor;
         if((index = GameEngine.instance.mediumFont.fitLength(this.displayText, offset)) < 0) {
            newCursor = 0;
         } else {
            if(index >= this.displayText.length()) {
               newCursor = this.displayText.length();
            } else {
               newCursor = index;
            }
         }

         this.cursor = newCursor;
         // a new cursor place ends the multi-tap letter, as the arrow keys do
         this.lastKey = -43;
         this.updateScroll();
      }

   }

   /**
    * Returns true when the key was used. Mode keys are handled first, then any pending value from
    * KeyBuffer, then, only when focused, the digit, cursor, delete and unfocus keys; keys 18 and
    * 19 are left to the caller.
    */
   public final boolean handleKey(int key) {
      System.out.println(new StringBuffer("TextInput Key=").append(key).toString());
      String converted;
      // Key 10 steps through abc, ABC and 123, then wraps; a digits-only field keeps its mode.
      if(key == 10) {
         System.out.println(new StringBuffer("Mode=").append(this.modeNames[this.mode]).toString());
         if(this.numericOnly) {
            return true;
         }

         ++this.mode;
         if(this.mode >= this.modeNames.length) {
            this.mode = 0;
         }

         this.switchMode(this.mode);
         KeyBuffer.pending = 0;
         return true;
      } else if(key == 11) {
         KeyBuffer.pending = 0;
         return true;
      } else {
         if(key == -1 && KeyBuffer.pending != 0) {
            this.charPending = true;
         }

         if(this.charPending) {
            if(KeyBuffer.pending == 45) {
               // a second '-' typed quickly turns into '_'
               if(KeyBuffer.pending == this.lastKey && this.keyTimer < 14) {
                  // The '-' just inserted before the cursor is swapped for '_', and lastKey is set
                  // so that a third '-' is inserted plainly.
                  this.text = new StringBuffer(String.valueOf(this.text.substring(0, this.cursor - 1))).append(String.valueOf('_')).append(this.text.substring(this.cursor)).toString();
                  this.displayText = this.text;
                  this.updateMask();
                  this.updateScroll();
                  this.lastKey = -1984;
                  return true;
               }

               this.lastKey = 45;
            }

            // Values from 32 up are inserted. In digit input only '0' to '9' (48 to 57) are taken.
            // Modes 0 and 1 pass the value's text through toLowerCase or toUpperCase and insert
            // its first char.
            if(KeyBuffer.pending >= 32) {
               if(this.masked) {
                  this.keyTimer = 14;
               }

               if(this.inputType == 1) {
                  if(KeyBuffer.pending >= 48 && KeyBuffer.pending <= 57) {
                     this.insertChar(KeyBuffer.pending);
                     KeyBuffer.pending = 0;
                  }

                  return true;
               } else {
                  if(this.mode == 0) {
                     converted = new StringBuffer().append(KeyBuffer.pending).toString().toLowerCase();
                     KeyBuffer.pending = converted.charAt(0);
                  } else if(this.mode == 1) {
                     converted = new StringBuffer().append(KeyBuffer.pending).toString().toUpperCase();
                     KeyBuffer.pending = converted.charAt(0);
                  }

                  this.insertChar(KeyBuffer.pending);
                  KeyBuffer.pending = 0;
                  return true;
               }
            }
         }

         if(!this.focused) {
            return false;
         } else if(key >= 0 && key <= 9) {
            if(this.inputType == 0) {
               this.handleMultiTap(key);
            } else if(this.inputType == 1) {
               this.insertDigit(key);
            }

            return true;
         } else if(key != 18 && key != 19) {
            // Keys 12 and 13 drop focus and return false, and every other key resets multi-tap.
            // Keys 14 and 15 move the cursor one place and keep it solid for 10 frames, 16 and 20
            // delete before the cursor, and any other key is only recorded in lastKey.
            if(key != 12 && key != 13) {
               this.keyIndex = 0;
               this.lastKey = -43;
               if(key == 14) {
                  if(this.cursor > 0) {
                     --this.cursor;
                     this.updateScroll();
                     this.cursorIdle = 10;
                  }

                  return true;
               } else if(key == 15) {
                  if(this.cursor < this.text.length()) {
                     ++this.cursor;
                     this.updateScroll();
                     this.cursorIdle = 10;
                  }

                  return true;
               } else if(key != 16 && key != 20) {
                  this.lastKey = key;
                  return true;
               } else {
                  this.backspace();
                  return true;
               }
            } else {
               this.focused = false;
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * The mode label is right-aligned 5 pixels inside the field, and the text is clipped to the
    * area between x + 7 and the label and shifted by scrollX. The cursor is a 6x2 bar under the
    * cursor position: solid while keyTimer or cursorIdle runs, otherwise on for 5 ticks and off
    * for 5.
    */
   public final void paint(Graphics g) {
      String source;
      if(this.masked) {
         source = this.maskedText;
      } else {
         source = this.text;
      }

      this.displayText = source;
      GameEngine.instance.mediumFont.drawString(g, this.modeNames[this.mode], this.x + this.width - 5 - GameEngine.instance.mediumFont.stringWidth(this.modeNames[this.mode]), this.y + (this.height - GameEngine.instance.mediumFont.size) / 2, 0, 10066329);
      g.setClip(this.x + 7, this.y + 2, this.width - 15 - GameEngine.instance.mediumFont.stringWidth(this.modeNames[this.mode]), this.height - 2);
      GameEngine.instance.mediumFont.drawString(g, this.displayText, this.x + 7 + this.scrollX, this.y + (this.height - GameEngine.instance.mediumFont.size) / 2, 0, this.textColor);
      if(this.focused && (this.keyTimer > 0 || this.cursorIdle > 0 || this.blinkTimer / 5 % 2 == 0)) {
         g.setColor(255);
         g.fillRect(7 + this.scrollX + this.x + GameEngine.instance.mediumFont.stringWidth(this.displayText.substring(0, this.cursor)), this.y + (this.height + GameEngine.instance.mediumFont.size) / 2, 6, 2);
      }

      // Restores a full-screen clip so later drawing on the same Graphics is not cut to the field.
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
   }

   // Rebuilds the '*' mask, briefly revealing the character just typed
   private void updateMask() {
      if(this.masked) {
         this.maskedText = "";

         for(int i = 0; i < this.text.length(); ++i) {
            this.maskedText = new StringBuffer(String.valueOf(this.maskedText)).append("*").toString();
         }

         // Example: text "abc", cursor 3 and keyTimer above 0 give "**c"; tick redoes the mask
         // when keyTimer reaches 0, which hides the char again.
         if(this.keyTimer > 0) {
            if(this.cursor > 0) {
               this.maskedText = new StringBuffer(String.valueOf(this.maskedText.substring(0, this.cursor - 1))).append(String.valueOf(this.text.charAt(this.cursor - 1))).append(this.maskedText.substring(this.cursor, this.maskedText.length())).toString();
            }
         }
      }

   }

   public final void tick() {
      ++this.blinkTimer;
      if(this.keyTimer > 0) {
         --this.keyTimer;
         // Ending the multi-tap window makes the next press of the same digit key start a new
         // char.
         if(this.keyTimer == 0) {
            this.keyIndex = 0;
            this.lastKey = -43;
            this.updateMask();
         }
      }

      if(this.cursorIdle > 0) {
         --this.cursorIdle;
      }

   }

   /**
    * Moves the cursor to the end; scrollX is not recomputed here.
    */
   public final void setText(String newText) {
      this.text = newText;
      if(this.masked) {
         this.updateMask();
         this.displayText = this.maskedText;
      }

      this.cursor = newText.length();
   }
}
