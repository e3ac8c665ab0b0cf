package unnamed;

import java.io.IOException;

/**
 * A tank. Weapon slots: 0 main gun, 1 second gun, 2 missile launcher, 3 engine (stat 5 is the
 * tank's speed). Stats of a gun: 0 power, 1 ammo, 2 full ammo, 3 accuracy bonus, 4 target mode
 * (1 hits every enemy), 5 special effect.
 */
public final class Tank extends Player {
    public static int speedBonus;
    public static int fireResist;
    public static int critBonus;
    public static int critDamageBonus;
    private static final String[] NAMES = {"\u730e\u72ac\u6218\u8f66", "\u72ec\u89d2\u517d\u6218\u8f66"};

    public int tankId;
    /**
     * The actor driving this tank, -1 for none.
     */
    public int crewIndex = -1;
    public int armor;
    public int maxArmor;
    public int critRate;

    public Tank(int id) {
        this.tankId = id;
        this.roleId = id;
        this.name = NAMES[id % NAMES.length];
        this.maxArmor = 200 + 40 * id;
        this.armor = this.maxArmor;
        this.accuracy = 85;
        this.evasion = 5;
        this.critRate = 10;
        this.weapons = new ItemAdvanced[]{
                ItemAdvanced.create("\u4e3b\u70ae", 8, new int[]{40, 10, 10, 10, 0, 0}),
                ItemAdvanced.create("\u673a\u67aa", 19, new int[]{18, 0, 0, 15, 0, 0}),
                ItemAdvanced.create("\u5bfc\u5f39\u67b6", 10, new int[]{30, 0, 0, 20, 1, 0}),
                ItemAdvanced.create("\u5f15\u64ce", 0, new int[]{0, 0, 0, 0, 0, 9})};
    }

    /**
     * The gun's power varies by up to a tenth either way.
     */
    public static int weaponDamage(int slot, int base) {
        return base * Util.random(90, 110) / 100;
    }

    public void takeDamage(int amount, boolean flag) {
        changeValue(-amount);
    }

    protected void changeValue(int delta) {
        this.armor = changed(this.armor, delta);
    }

    public int getMaxValue() {
        return this.maxArmor;
    }

    public void save(SaveStore out) throws IOException {
        super.save(out);
        out.writeInt(this.crewIndex);
        out.writeInt(this.armor);
        out.writeInt(this.maxArmor);
        out.writeInt(this.critRate);
    }

    public void load(SaveStore in) throws IOException {
        super.load(in);
        this.crewIndex = in.readInt();
        this.armor = in.readInt();
        this.maxArmor = in.readInt();
        this.critRate = in.readInt();
    }
}
