/*
 * Holds one tier's stats as public fields, which the constructor sets in parameter order. LevelIT
 * reads cost from towerTable[kind][tier] and expects a tower's own cost to be the sum of its
 * tiers.
 */
package unnamed;

/**
 * One tier of a tower kind in GameData.towerTable.
 */
public final class TowerSpec {
   public int radius;
   public int damage;
   public byte shotSpeed;
   public int cost;
   public byte maxHealth;
   public double slowTime;
   public int radiusGain;

   public TowerSpec(int radius, int damage, byte shotSpeed, int cost, byte maxHealth, double slowTime, int radiusGain) {
      this.radius = radius;
      this.damage = damage;
      this.shotSpeed = shotSpeed;
      this.cost = cost;
      this.maxHealth = maxHealth;
      this.slowTime = slowTime;
      this.radiusGain = radiusGain;
   }
}
