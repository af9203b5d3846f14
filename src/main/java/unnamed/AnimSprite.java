/*
 * Sprite that cycles through the frames in LevelScreen.valletImages for its animType. For types
 * other than 2 and 3 it also travels from (startX, startY) toward (targetX, targetY). update moves
 * the sprite and draw paints the current frame and then advances it. Types 2 and 3 are one-shot
 * and become finished after one pass through their frames, while moving types become finished when
 * they reach or pass the target. The caller sets x, y, the start, the target and speed before the
 * first update, because the direction is fixed on that first move.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimSprite {
   public int x;
   public int y;
   public int frameIndex;
   public int animType;
   public int targetX;
   public int targetY;
   public int stepX;
   public int stepY;
   public int speed;
   /**
    * Once set, draw stops painting, but the frame counter keeps cycling.
    */
   public boolean finished;
   public boolean started = false;
   public int deltaX;
   public int deltaY;
   public int startX;
   public int startY;

   public final void draw(Graphics g) {
      if (!this.finished) {
         // Anchor 3 is HCENTER|VCENTER, so (x, y) is the sprite's centre.
         g.drawImage(LevelScreen.valletImages[this.animType][this.frameIndex], this.x, this.y, 3);
      }

      ++this.frameIndex;
      // The frame wraps to 0 after index valletCounts[animType] - 1.
      if (this.frameIndex > LevelScreen.valletCounts[this.animType] - 1) {
         this.frameIndex = 0;
         if (this.animType == 2 || this.animType == 3) {
            this.finished = true;
         }
      }

   }

   public final void update() {
      if (this.animType != 2 && this.animType != 3) {
         this.move();
      }

   }

   // Moves along the major axis and derives the other coordinate from the start-target line.
   private void move() {
      // Runs once: the axis with the larger distance becomes the driven axis, and only its step
      // sign is set; a tie drives the y axis.
      if (!this.started) {
         this.started = true;
         this.deltaX = Math.abs(this.targetX - this.startX);
         this.deltaY = Math.abs(this.targetY - this.startY);
         if (this.deltaX > this.deltaY) {
            if (this.startX > this.targetX) {
               this.stepX = -this.speed;
            } else {
               this.stepX = this.speed;
            }
         } else if (this.startY > this.targetY) {
            this.stepY = -this.speed;
         } else {
            this.stepY = this.speed;
         }
      }

      if (this.deltaX > this.deltaY) {
         // step grows 0, 1, …, speed and each value is added to the position, so one call moves up
         // to speed*(speed+1)/2 pixels (speed 3 gives 6). The loop stops as soon as the target is
         // reached or passed.
         for(int step = 0; step <= this.speed; ++step) {
            if (this.stepX < 0) {
               this.x -= step;
               if (this.x <= this.targetX) {
                  this.finished = true;
                  break;
               }
            } else {
               this.x += step;
               if (this.x >= this.targetX) {
                  this.finished = true;
                  break;
               }
            }
         }

         // The minor coordinate is recomputed from the start-target line at the new x.
         this.y = this.yAtX(this.startX, this.startY, this.targetX, this.targetY, this.x);
      } else {
         for(int step = 0; step <= this.speed; ++step) {
            if (this.stepY < 0) {
               this.y -= step;
               if (this.y <= this.targetY) {
                  this.finished = true;
                  break;
               }
            } else {
               this.y += step;
               if (this.y >= this.targetY) {
                  this.finished = true;
                  break;
               }
            }
         }

         this.x = this.xAtY(this.startX, this.startY, this.targetX, this.targetY, this.y);
      }

   }

   /**
    * Integer linear interpolation truncating toward zero; start (0,0) and target (10,20) at y=5
    * gives 10*5/20 = 2. A zero dy keeps the current x.
    */
   private int xAtY(int x1, int y1, int x2, int y2, int y) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      int result;
      if (dy == 0) {
         result = this.x;
      } else {
         result = dx * (y - y1) / dy + x1;
      }

      return result;
   }

   /**
    * Same interpolation with the axes swapped; a zero dx keeps the current y.
    */
   private int yAtX(int x1, int y1, int x2, int y2, int x) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      int result;
      if (dx == 0) {
         result = this.y;
      } else {
         result = dy * (x - x1) / dx + y1;
      }

      return result;
   }
}
