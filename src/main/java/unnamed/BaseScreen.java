/*
 * Base class for every screen. It holds the layout geometry that layout computes, static helpers
 * that hand scene changes to GameEngine.instance, text helpers that draw with the engine's fonts,
 * and empty lifecycle, input, update and draw hooks. Subclasses override only the hooks they need.
 * relayout repeats the last layout call against the engine's current screen size.
 */
package unnamed;

import Core.GMain;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
   public SoundManager sound = SoundManager.instance;
   public short screenId = 0;
   /**
    * Start from the ScreenSizes.sizes defaults. layout replaces them, and relayout reuses whatever
    * layout last stored.
    */
   public int baseWidth = ScreenSizes.sizes[0];
   public int baseHeight = ScreenSizes.sizes[1];
   public int offsetX = 0;
   public int offsetY = 0;
   public int viewWidth = 0;
   public int viewHeight = 0;
   /**
    * Target of returnToPrevious, which does nothing while this is null.
    */
   public BaseScreen previousScreen = null;
   public BaseScreen subScreen = null;
   private int reservedHeight = 0;

   public static void switchTo(short sceneId) {
      GameEngine.instance.changeScene(sceneId, false);
   }

   /**
    * Same as switchTo except that changeScene gets true instead of false as its second argument.
    */
   public static void switchTransient(short sceneId) {
      GameEngine.instance.changeScene(sceneId, true);
   }

   public static void switchWithArg(short sceneId, int arg) {
      GameEngine.instance.changeScene(sceneId, false, arg);
   }

   public final void returnToPrevious() {
      if(this.previousScreen != null) {
         GameEngine.instance.setScene(this.previousScreen, false);
      }

   }

   public static void exitApp() {
      GMain.instance.destroyApp(true);
   }

   /**
    * Mode 0 draws with the engine's medium font and honours anchor. Any other mode draws with the
    * Graphics font at anchor 0, so the anchor argument has no effect there.
    */
   public static void drawTextColored(Graphics g, String text, int x, int y, int anchor, int color, int mode) {
      if(mode == 0) {
         GameEngine.instance.mediumFont.drawString(g, text, x, y, anchor, color);
      } else {
         g.setColor(color);
         g.drawString(text, x, y, 0);
      }

   }

   public static void drawSmallText(Graphics g, String text, int x, int y, int anchor, int color) {
      GameEngine.instance.mediumFont.drawString(g, text, x, y, anchor, color);
   }

   public static void drawLargeText(Graphics g, String text, int x, int y, int anchor, int color) {
      GameEngine.instance.bigFont.drawString(g, text, x, y, anchor, color);
   }

   /**
    * Every hook below is empty, so a subclass reacts only to the events it overrides.
    */
   public void onEnter() {
   }

   public void onLoad() {
   }

   public void onUnload() {
   }

   public void onResize() {
   }

   public void onPointerDragged(int x, int y) {
   }

   public void onPointerPressed(int regionId, int x, int y) {
   }

   public void onPointerUp(int x, int y) {
   }

   public void onDragReleased(int regionId, int x, int y, int duration, int startX, int startY) {
   }

   public void onPointerReleased(int regionId, int x, int y) {
   }

   public void onUpdate() {
   }

   public void onDraw(Graphics g) {
   }

   public void onCommand(int command) {
   }

   // centers the view on screen; reservedHeight is kept free at the bottom
   public final void layout(int width, int height, int reservedHeight) {
      // The stored values let relayout recompute offsets later without the caller passing them
      // again.
      this.reservedHeight = reservedHeight;
      this.baseWidth = width;
      this.baseHeight = height;
      if(GameEngine.screenWidth > width) {
         this.viewWidth = width;
         // Subtraction binds tighter than >>, so this halves the spare width. For a 240-pixel
         // screen and width 176, offsetX = 64 >> 1 = 32.
         this.offsetX = GameEngine.screenWidth - width >> 1;
      } else {
         this.viewWidth = GameEngine.screenWidth;
         this.offsetX = 0;
      }

      // For a 320-pixel screen, reservedHeight 20 and height 208, offsetY = (320 - 20 - 208) / 2 =
      // 46. When the requested height doesn't fit, the view shrinks to the available height and
      // sits at the top.
      if(GameEngine.screenHeight - reservedHeight > height) {
         this.viewHeight = height;
         this.offsetY = (GameEngine.screenHeight - reservedHeight - height) / 2;
      } else {
         this.viewHeight = GameEngine.screenHeight - reservedHeight;
         this.offsetY = 0;
      }

   }

   /**
    * Recomputes the offsets from the stored size against the current GameEngine screen size, then
    * prints the resulting game rectangle and the full screen size.
    */
   public final void relayout() {
      this.layout(this.baseWidth, this.baseHeight, this.reservedHeight);
      System.out.println(new StringBuffer("Game (").append(this.offsetX).append(", ").append(this.offsetY).append(", ").append(this.viewWidth).append(", ").append(this.viewHeight).append(") - Full (").append(GameEngine.screenWidth).append(", ").append(GameEngine.screenHeight).append(")").toString());
   }

   public static void resetClip(Graphics g) {
      // Restores a full-screen clip, undoing any narrower clip set by earlier drawing.
      g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
   }
}
