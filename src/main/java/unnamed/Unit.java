package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Only row, col, radius, kind, cost, tier, slot and active are saved. The other stats are rebuilt
 * from GameData on load.
 */
public final class Unit {
	public byte row;
	public byte col;
	public int radius;
	public byte kind;
	public int cost;
	public byte tier;
	public byte frame = 1;
	public boolean firing;
	public AnimSprite effect;
	public int[] targets;
	public int cooldown;
	public byte category;
	public int slowTime;
	public int shotSpeed;
	public int damage;
	public int maxHealth;
	public int slot;
	private byte heightOffset;
	public boolean active;
	public int tick;

	public final void draw(Graphics g) {
		// Kinds 2, 5 and 6 draw their animated layer 7 px higher. Once set, the offset is never
		// cleared.
		if(this.kind == 2 || this.kind == 5 || this.kind == 6) {
			this.heightOffset = 7;
		}

		++this.tick;
		if(this.tick > 100000) {
			this.tick = 0;
		}

		// Frame 0 is the base image and is always drawn. Frames 1..towerFrameCounts[kind] animate,
		// advancing every fifth draw.
		g.drawImage(LevelScreen.securityMarks[this.kind][0], this.col * LevelScreen.tileSize + (LevelScreen.tileSize >> 1), this.row * LevelScreen.tileSize + (LevelScreen.tileSize >> 1), 3);
		if(GameData.towerFrameCounts[this.kind] > 0) {
			g.drawImage(LevelScreen.securityMarks[this.kind][this.frame], this.col * LevelScreen.tileSize + (LevelScreen.tileSize >> 1), this.row * LevelScreen.tileSize + (LevelScreen.tileSize >> 1) - this.heightOffset, 3);
			if(this.tick % 5 == 0) {
				++this.frame;
			}

			if(this.frame > GameData.towerFrameCounts[this.kind]) {
				this.frame = 1;
			}
		}

	}

	public final void drawEffect(Graphics g) {
		if(this.effect != null && this.cooldown <= 0) {
			this.effect.draw(g);
			// While LevelScreen.stopShots is set, the effect is marked finished right after being
			// drawn.
			if(LevelScreen.stopShots) {
				this.effect.finished = true;
			}

		}
	}

	public final void updateCooldown() {
		if(this.cooldown >= 0) {
			--this.cooldown;
		}

		if(this.effect != null && this.cooldown <= 0) {
			this.effect.update();
		}
	}

	/**
	 * The write order must match load() exactly.
	 */
	public final void save() {
		SaveStore store = GameEngine.instance.dataStore;
		store.writeByte(this.row);
		store.writeByte(this.col);
		store.writeInt(this.radius);
		store.writeByte(this.kind);
		store.writeInt(this.cost);
		store.writeByte(this.tier);
		store.writeInt(this.slot);
		store.writeBoolean(this.active);
	}

	public static Unit load() {
		SaveStore store = GameEngine.instance.dataStore;
		Unit unit = new Unit();
		unit.row = store.readByte();
		unit.col = store.readByte();
		unit.radius = store.readInt();
		unit.kind = store.readByte();
		unit.cost = store.readInt();
		unit.tier = store.readByte();
		unit.slot = store.readInt();
		unit.active = store.readBoolean();
		// The stats table is read at tier 5 for any higher tier. The slow time is stored ×10 and
		// truncated, so 1.5 becomes 15.
		unit.slowTime = (int)(GameData.towerTable[unit.kind][unit.tier <= 5 ? unit.tier : (byte)5].slowTime * 10.0D);
		unit.category = GameData.towerCategories[unit.kind];
		byte index = unit.tier > 5 ? (byte)5 : unit.tier;
		unit.shotSpeed = GameData.towerTable[unit.kind][index].shotSpeed;
		unit.damage = GameData.towerTable[unit.kind][index].damage;
		// maxHealth always comes from tier 0, whatever the unit's tier.
		unit.maxHealth = GameData.towerTable[unit.kind][0].maxHealth;
		return unit;
	}
}
