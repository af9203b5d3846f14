package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Turns device key codes into the commands the screens' onCommand reads: 0-9 the number keys, 10
 * '*', 11 '#', 12 up, 13 down, 14 left, 15 right, 16 clear, 18 fire, 19 left soft key, 20 right
 * soft key. A typed character is kept in pending.
 */
public final class KeyBuffer {
   public static char pending = 0;
   private static short keyState = 0;

   public static void reset() {
      pending = 0;
      keyState = 0;
   }

   /**
    * Once a frame: after a release the typed character is dropped.
    */
   public static void update() {
      if(keyState == -3) {
         keyState = 0;
         pending = 0;
      }

   }

   /**
    * state is -2 for a press and -3 for a release. A press returns its command, -1 for a key that
    * has none.
    */
   public static int setKeyState(int keyCode, short state) {
      keyState = state;
      if(state != -2) {
         return -1;
      } else if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         pending = (char)keyCode;
         return keyCode - Canvas.KEY_NUM0;
      }

      switch(keyCode) {
      case -8:
      case 8:
         return 16;
      case -7:
         return 20;
      case -6:
         return 19;
      case -5:
         return 18;
      case -4:
         return 15;
      case -3:
         return 14;
      case -2:
         return 13;
      case -1:
         return 12;
      case Canvas.KEY_POUND:
         return 11;
      case Canvas.KEY_STAR:
         return 10;
      default:
         if(keyCode >= 32) {
            pending = (char)keyCode;
         }

         return -1;
      }
   }
}
