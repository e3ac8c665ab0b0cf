package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

/**
 * A soldier. Weapon 0 is the soldier's gun: stat 0 power, 3 target mode, 4 critical chance.
 */
public final class Actor extends Player {
    public static int speedBonus;
    public static int poisonResist;
    public static int critDamageBonus;
    private static final String[] NAMES = {"\u963f\u5c14\u6c99\u6587", "\u7c73\u62c9"};
    private static final int[][] BASE = {{120, 10, 16}, {100, 12, 14}};

    public int hp;
    public int maxHp;
    public int speed;
    public int attack;
    /**
     * Percent of a tank weapon's damage this soldier gets out of it, per weapon slot.
     */
    public int[] weaponSkill = {100, 100, 100, 100};
    public int mapAction;
    public Sprite mapSprite;

    public Actor(int id) {
        this.roleId = id;
        int[] base = BASE[id % BASE.length];
        this.name = id == 0 && BeginMidlet.playerName != null ? BeginMidlet.playerName : NAMES[id % NAMES.length];
        this.maxHp = base[0];
        this.hp = this.maxHp;
        this.speed = base[1];
        this.accuracy = 90;
        this.evasion = 10;
        this.weapons = new ItemAdvanced[]{ItemAdvanced.create("\u6b65\u67aa", 3, new int[]{12, 0, 0, 0, 10, 0})};
        this.attack = base[2] + this.weapons[0].values[0];
    }

    /**
     * The attack varies by up to a tenth either way.
     */
    public static int baseDamage(int attack) {
        return attack * Util.random(90, 110) / 100;
    }

    public void refreshStatus() {
        updateStatus();
    }

    public void changeHp(int delta) {
        changeValue(delta);
    }

    protected void changeValue(int delta) {
        this.hp = changed(this.hp, delta);
    }

    public int getMaxValue() {
        return this.maxHp;
    }

    /**
     * The given stat of the weapon in the slot, 0 without that weapon.
     */
    public int getStat(int slot, int stat) {
        return this.weapons[slot] == null ? 0 : this.weapons[slot].values[stat];
    }

    public int getPortraitId() {
        return this.roleId;
    }

    public void save(SaveStore out) throws IOException {
        super.save(out);
        out.writeInt(this.hp);
        out.writeInt(this.maxHp);
        out.writeInt(this.speed);
        out.writeInt(this.attack);
        out.writeInt(this.mapAction);
    }

    public void load(SaveStore in) throws IOException {
        super.load(in);
        this.hp = in.readInt();
        this.maxHp = in.readInt();
        this.speed = in.readInt();
        this.attack = in.readInt();
        this.mapAction = in.readInt();
    }
}
