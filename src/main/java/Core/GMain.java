/*
 * Entry point that shows a full-screen canvas and hands everything to a GameEngine the canvas
 * owns. At construction the canvas gives the engine device facts and the screen size. After that
 * it forwards paint, key, pointer, resize and show/hide events to the engine. The first time it is
 * shown, it starts a loop thread that calls update, then repaint and serviceRepaints, and then
 * sleeps out the rest of a 43 ms frame. destroyApp reaches the engine through engineOf and
 * destroys it before notifying the platform.
 */
package Core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameEngine;

public class GMain extends MIDlet {
   public GameCanvas canvas;
   public static GMain instance = null;

   public GMain() {
      // The instance must be set before the canvas is built, because the GameCanvas constructor
      // reads GMain.instance for the MIDlet-Version property.
      instance = this;
      this.canvas = new GameCanvas();
   }

   public void startApp() throws MIDletStateChangeException {
      Display.getDisplay(this).setCurrent(this.canvas);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      System.out.println("+ DESTROY APP!");

      try {
         // Any exception from destroy or notifyDestroyed is swallowed; if destroy throws,
         // notifyDestroyed is not reached.
         GameCanvas.engineOf(this.canvas).destroy();
         this.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   /**
    * Owns the engine and the loop thread; running is only set in showNotify.
    */
   static final class GameCanvas extends Canvas implements Runnable {
      private GameEngine engine = new GameEngine();
      private Thread thread = null;
      private boolean running = false;
      private long lastFrameTime;

      public GameCanvas() {
         System.out.println("+ INIT APP");
         this.setFullScreenMode(true);
         // Device facts must reach the engine before startGame: pointer support, platform string,
         // the key code mapped to FIRE, the app version and whether key names can be read.
         this.engine.setDevice(this.hasPointerEvents(), System.getProperty("microedition.platform"), this.getKeyCode(Canvas.FIRE), GMain.instance.getAppProperty("MIDlet-Version"), this.probeKeyNames());
         this.engine.startGame(this.getWidth(), this.getHeight());
      }

      // Checks whether the device can name the 'A'..'Z' key codes without throwing.
      private boolean probeKeyNames() {
         try {
            // 65 through 90 are the ASCII codes of 'A' through 'Z'; the first call that throws
            // ends the probe with false.
            for(int keyCode = 65; keyCode < 91; ++keyCode) {
               this.getKeyName(keyCode);
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      }

      public final void sizeChanged(int width, int height) {
         System.out.println("+ SIZE CHANGE");
         this.engine.resize(width, height);
      }

      public final void paint(Graphics g) {
         this.engine.paint(g);
      }

      public final void keyPressed(int keyCode) {
         this.engine.keyPressed(keyCode);
      }

      public final void keyReleased(int keyCode) {
         this.engine.keyReleased(keyCode);
      }

      public final void pointerDragged(int x, int y) {
         this.engine.pointerDragged(x, y);
      }

      public final void pointerPressed(int x, int y) {
         this.engine.pointerPressed(x, y);
      }

      public final void pointerReleased(int x, int y) {
         this.engine.pointerReleased(x, y);
      }

      public final void hideNotify() {
         System.out.println("+ APP PAUSE");
         this.engine.onHide();
         // Asks for garbage collection while the game is hidden.
         System.gc();
      }

      public final void showNotify() {
         // A thread is only created when none exists, so a later showNotify after a hide just
         // calls onShow on the engine.
         if (this.thread == null) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
         }

         this.engine.onShow();
      }

      public final void run() {
         while(this.running) {
            // The frame start is stamped before update, so the sleep below also absorbs the update
            // and paint time.
            this.lastFrameTime = System.currentTimeMillis();
            this.engine.update();
            this.repaint();
            // serviceRepaints blocks until the pending paint has run, so drawing counts toward the
            // frame time.
            this.serviceRepaints();

            // Aim for a frame every 43 ms; a negative delay throws and is ignored.
            try {
               // For example, if update and paint took 30 ms, the thread sleeps 13 ms.
               Thread.sleep(43L - (System.currentTimeMillis() - this.lastFrameTime));
            } catch (Exception e) {
            }
         }

      }

      /**
       * Static accessor that destroyApp uses to reach the canvas's private engine.
       */
      public static GameEngine engineOf(GameCanvas gameCanvas) {
         return gameCanvas.engine;
      }
   }
}
