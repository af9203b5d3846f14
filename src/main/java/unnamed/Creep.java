/*
 * Models one enemy unit on the level. update counts down its spawn delay, then moves it by
 * direction or along a straight path. While a stun or slow is active it counts that down instead
 * of moving. Afterwards it applies any pending hit. render draws the sprite centred on x,y with a
 * red health bar. saveState and loadState pass a fixed field sequence through the shared
 * SaveStore, so their orders must match.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creep {
   public int x;
   public int y;
   public int kind;
   public int health;
   public int tileRow;
   public int tileCol;
   /**
    * Read by update for ordinary kinds. 0 adds speedX, 1 subtracts speedY, 2 adds speedY, 3
    * subtracts speedX, and any other value leaves the unit still.
    */
   public int direction = 0;
   public boolean atTarget;
   public boolean active = true;
   public int spawnDelay;
   public boolean pathPlanned = false;
   public int pathDx;
   public int pathDy;
   public int goalX;
   public int goalY;
   public int startX;
   public int startY;
   public int stepX;
   public int stepY;
   public int speedX;
   public int speedY;
   public int spriteWidth;
   public int spriteHeight;
   public int damage;
   /**
    * Set elsewhere together with damage. update subtracts damage once and clears the flag, so
    * repeated flags before an update count as one hit.
    */
   public boolean hitPending;
   public boolean dead;
   public boolean stunned;
   public int stunTimer;
   public int slowTimer;
   /**
    * Divisor for the health bar width, so it must not be zero or render throws
    * ArithmeticException.
    */
   public int scale = 1;
   public byte pathStep;
   public byte pathIndex;
   public int frameCounter;

   public Creep(byte pathStep, byte pathIndex) {
      this.pathStep = pathStep;
      this.pathIndex = pathIndex;
   }

   public Creep() {
   }

   public final void render(Graphics g) {
      // frameCounter wraps to 0 once it passes 100000.
      if(++this.frameCounter > 100000) {
         this.frameCounter = 0;
      }

      Image image;
      int drawY;
      // Kind 10 uses the boss image at y. Every other kind uses the monster image raised 5 pixels.
      // Anchor 3 centres the image on the point.
      if(this.kind != 10) {
         image = LevelScreen.monsterImage;
         drawY = this.y - 5;
      } else {
         image = LevelScreen.bossImage;
         drawY = this.y;
      }

      g.drawImage(image, this.x, drawY, 3);

      // health bar above the sprite
      g.setColor(255, 0, 0);
      // The bar starts 3 pixels inside the sprite's left edge and 7 pixels above its top. With
      // health 40 and scale 2 it is 20 pixels wide.
      g.fillRect(this.x-(spriteWidth>>1)+3, this.y-(spriteHeight>>1)-7, health/scale, 2);
   }

   public final void update() {
      // Stops decrementing at -1, so the delay never goes further negative.
      if(this.spawnDelay >= 0) {
         --this.spawnDelay;
      }

      if(!this.stunned && this.slowTimer <= 0 && this.spawnDelay <= 0) {
         // Kinds 4, 6 and 9 move right at speedX until x reaches goalX. From then on, each update
         // follows the planned line instead.
         if(this.kind != 4 && this.kind != 6 && this.kind != 9) {
            switch (direction) {
               case 0:
                  this.x += this.speedX;
                  break;
               case 1:
                  this.y -= this.speedY;
                  break;
               case 2:
                  this.y += this.speedY;
                  break;
               case 3:
                  this.x -= this.speedX;
                  break;
               default:
                  break;
            }
         } else if(this.x >= this.goalX) {
            this.moveAlongPath();
         } else {
            this.x += this.speedX;
         }
      } else if(this.stunned) {
         // A stun set by a hit with stunTimer 2 runs this branch three times (2→1, 1→0, 0→-1), and
         // movement resumes on the next update. slowTimer only counts down while not stunned.
         --this.stunTimer;
         if(this.stunTimer < 0) {
            this.stunned = false;
         }
      } else if(this.slowTimer > 0) {
         --this.slowTimer;
      }

      if(this.hitPending) {
         this.health -= this.damage;
         // Health at or below 0 marks the unit dead. Health from 1 to 15 after the hit also stuns
         // it.
         if(this.health <= 0) {
            this.dead = true;
         } else if(this.health <= 15) {
            this.stunned = true;
            this.stunTimer = 2;
         }

         this.hitPending = false;
      }

   }

   /**
    * The first call fixes the major axis and step sign from start and goal. Each call then
    * advances stepX or stepY along that axis and derives the other coordinate from the line
    * through goal and start. tileRow and tileCol are refreshed from the new position.
    */
   private void moveAlongPath() {
      if(!this.pathPlanned) {
         this.pathPlanned = true;
         this.pathDx = Math.abs(this.startX - this.goalX);
         this.pathDy = Math.abs(this.startY - this.goalY);
         // The step points from goal toward start. For start (0,0) and goal (100,20), dx 100
         // exceeds dy 20 and goalX > startX, so stepX = -speedX and x decreases. When dx equals
         // dy, the y axis is used.
         if(this.pathDx > this.pathDy) {
            if(this.goalX > this.startX) {
               this.stepX = -this.speedX;
            } else {
               this.stepX = this.speedX;
            }
         } else if(this.goalY > this.startY) {
            this.stepY = -this.speedY;
         } else {
            this.stepY = this.speedY;
         }
      }

      if(this.pathDx > this.pathDy) {
         this.x += this.stepX;
         this.y = this.interpolateY(this.goalX, this.goalY, this.startX, this.startY, this.x);
      } else {
         this.y += this.stepY;
         this.x = this.interpolateX(this.goalX, this.goalY, this.startX, this.startY, this.y);
      }

      // tileRow takes y / tileSize and tileCol takes x / tileSize.
      this.tileRow = this.y / LevelScreen.tileSize;
      this.tileCol = this.x / LevelScreen.tileSize;
   }

   private int interpolateX(int x1, int y1, int x2, int y2, int atY) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      // Integer line equation that truncates toward zero. When dy is 0, the result is stepX
      // instead of a coordinate.
      return dy == 0?this.stepX:dx * (atY - y1) / dy + x1;
   }

   private int interpolateY(int x1, int y1, int x2, int y2, int atX) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      // For goal (100,20), start (0,0) and atX 90: dx = -100, dy = -20, giving -20 * -10 / -100 +
      // 20 = 18.
      return dx == 0?this.stepY:dy * (atX - x1) / dx + y1;
   }

   /**
    * tileRow, tileCol, direction, spawnDelay, stepX and stepY are cast to single bytes and wrap
    * outside -128..127, so a stepX of 200 reloads as -56. Fields not written here come back at
    * their defaults after loadState.
    */
   public final void saveState() {
      SaveStore store = GameEngine.instance.dataStore;
      store.writeInt(this.x);
      store.writeInt(this.y);
      store.writeByte((byte)this.kind);
      store.writeInt(this.health);
      store.writeByte((byte)this.tileRow);
      store.writeByte((byte)this.tileCol);
      store.writeByte((byte)this.direction);
      store.writeBoolean(this.atTarget);
      store.writeBoolean(this.active);
      store.writeByte((byte)this.spawnDelay);
      store.writeInt(this.goalX);
      store.writeInt(this.goalY);
      store.writeInt(this.startX);
      store.writeInt(this.startY);
      store.writeByte((byte)this.stepX);
      store.writeByte((byte)this.stepY);
      store.writeByte(this.pathStep);
      store.writeByte(this.pathIndex);
   }

   /**
    * Reads from the store's current position in exactly the order saveState writes. On short data,
    * byte and int reads yield -1 and booleans yield false.
    */
   public static Creep loadState() {
      Creep creep = new Creep();
      SaveStore store = GameEngine.instance.dataStore;
      creep.x = store.readInt();
      creep.y = store.readInt();
      creep.kind = store.readByte();
      creep.health = store.readInt();
      creep.tileRow = store.readByte();
      creep.tileCol = store.readByte();
      creep.direction = store.readByte();
      creep.atTarget = store.readBoolean();
      creep.active = store.readBoolean();
      creep.spawnDelay = store.readByte();
      creep.goalX = store.readInt();
      creep.goalY = store.readInt();
      creep.startX = store.readInt();
      creep.startY = store.readInt();
      creep.stepX = store.readByte();
      creep.stepY = store.readByte();
      creep.pathStep = store.readByte();
      creep.pathIndex = store.readByte();
      return creep;
   }
}
