package unnamed;

/**
 * One tier of a tower kind in GameData.towerTable.
 */
public final class TowerSpec {
   public int power;
   public int speed;
   public byte damage;
   public int cost;
   public byte maxHealth;
   public double range;
   public int powerGain;

   public TowerSpec(int power, int speed, byte damage, int cost, byte maxHealth, double range, int powerGain) {
      this.power = power;
      this.speed = speed;
      this.damage = damage;
      this.cost = cost;
      this.maxHealth = maxHealth;
      this.range = range;
      this.powerGain = powerGain;
   }
}
