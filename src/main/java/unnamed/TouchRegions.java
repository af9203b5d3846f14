/*
 * Static registry of rectangular touch regions keyed by id, plus shared fields for the current
 * touch state. findRegion returns the id of the first region, in insertion order, whose rectangle
 * contains a point, or -1. addRegion doesn't check for duplicate ids, so regions accumulate until
 * clearRegions runs. After dispose, none of the region methods can be used.
 */
package unnamed;

import java.util.Vector;

public final class TouchRegions {
   public static int releasedRegion = -1;
   public static int pressedRegion = -1;
   public static boolean touchActive = false;
   public static int pressDuration = 0;
   public static int lastTouchX;
   public static int lastTouchY;
   private static Vector regions = new Vector();

   public static void dispose() {
      regions = null;
   }

   public static void addRegion(int id, int left, int top, int width, int height) {
      regions.addElement(new Region(id, left, top, width, height));
   }

   public static int findRegion(int x, int y) {
      for(int i = 0; i < regions.size(); ++i) {
         Region region;
         // Bounds are inclusive on every side, so a region at left 190 and width 50 covers x 190
         // to 240. Overlaps resolve to the earliest added region.
         if(x >= (region = (Region)regions.elementAt(i)).left && x <= region.left + region.width && y >= region.top && y <= region.top + region.height) {
            return region.regionId;
         }
      }

      return -1;
   }

   public static void clearRegions() {
      regions.removeAllElements();
      System.gc();
   }

   private static final class Region {
      public int regionId;
      public int left;
      public int top;
      public int width;
      public int height;

      Region(int regionId, int left, int top, int width, int height) {
         this.regionId = regionId;
         this.left = left;
         this.top = top;
         this.width = width;
         this.height = height;
      }
   }
}
