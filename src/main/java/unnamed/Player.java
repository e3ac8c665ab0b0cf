package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member, tank or soldier, and the party's two bags. A bag slot keeps its index until it
 * is emptied, so battle lists can point at slots; the count of a slot is its item's stock.
 */
public abstract class Player extends MapObject {
    public static Item[] roleItems;
    public static Item[] tankItems;
    public static int selectedRoleItem;
    public static int selectedTankItem;
    public static int[] roleItemIds;
    public static int[] tankItemIds;
    public static int[] tankItemCounts;
    public static int[] actorItemCounts;
    public static int gold;
    public static int goldBonus;
    public static int goldPercentBonus;
    public static int escapeBonus;

    public int status;
    public boolean popupVisible;
    public boolean dead;
    public String name = "";
    public int battleX;
    public int battleY;
    public int spriteIndex;
    /**
     * The row of this body in the SpritePaths tables.
     */
    public int roleId;
    public byte menuOption;
    public byte prevMenuOption;
    public int shownValue;
    public int popupOffsetX;
    public int popupOffsetY;
    public short popupFrame;
    public int statusTurns;
    public boolean criticalHit;
    public int accuracy;
    public int evasion;
    public ItemAdvanced[] weapons;
    public int action;

    /**
     * Returns whether the slot still holds some.
     */
    public static boolean useTankItem(int slot) {
        return use(tankItems, slot);
    }

    public static boolean useActorItem(int slot) {
        return use(roleItems, slot);
    }

    private static boolean use(Item[] bag, int slot) {
        boolean left = --bag[slot].stock > 0;
        if (!left) {
            bag[slot] = null;
        }
        countItems();
        return left;
    }

    /**
     * Stacks the item on a slot of the same item, or puts it in the first empty slot; kinds 0 and
     * 1 go to the soldiers' bag, 2 and 3 to the tanks'.
     */
    public static void addItem(Consumable item) {
        Item[] bag = item.type < 2 ? roleItems : tankItems;
        int empty = -1;
        for (int i = bag.length - 1; i >= 0; i--) {
            if (bag[i] == null) {
                empty = i;
            } else if (bag[i] instanceof Consumable && ((Consumable) bag[i]).id == item.id && bag[i].type == item.type) {
                bag[i].stock++;
                countItems();
                return;
            }
        }
        if (empty >= 0) {
            item.stock = 1;
            bag[empty] = item;
        }
        countItems();
    }

    public static void countItems() {
        actorItemCounts = counts(roleItems);
        tankItemCounts = counts(tankItems);
    }

    private static int[] counts(Item[] bag) {
        int[] counts = new int[bag == null ? 0 : bag.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = bag[i] == null ? 0 : bag[i].stock;
        }
        return counts;
    }

    public void setAction(int action) {
        this.action = action;
        if (this.sprite != null) {
            this.sprite.setAction(action);
        }
    }

    public boolean hasStatus(int bit) {
        return (this.status & (1 << bit)) != 0;
    }

    /**
     * Full armor for a tank, full hp for a soldier.
     */
    public abstract int getMaxValue();

    /**
     * Adds delta to armor or hp.
     */
    protected abstract void changeValue(int delta);

    /**
     * Returns value plus delta, kept between 0 and the maximum, and shows delta as a popup. At 0
     * the body is dead.
     */
    protected int changed(int value, int delta) {
        value = Math.max(0, Math.min(getMaxValue(), value + delta));
        this.shownValue = delta;
        this.popupVisible = true;
        if (value == 0) {
            this.dead = true;
        }
        return value;
    }

    /**
     * One in twenty enemy attacks misses, shown as a popup of 0.
     */
    public void hitBy(int power, Enemy attacker) {
        if (Util.random(1, 20) == 1) {
            this.popupVisible = true;
            this.shownValue = 0;
            return;
        }
        changeValue(-power);
    }

    /**
     * One icon per status bit from a strip of square cells, cell b for bit b.
     */
    public void drawStatus(Graphics g, Image icons, int x, int y) {
        if (icons == null) {
            return;
        }
        int cell = icons.getHeight();
        for (int bit = 1; bit < 8; bit++) {
            if (hasStatus(bit)) {
                Util.drawRegion(g, icons, x, y, bit * cell, 0, cell, cell);
                x += cell;
            }
        }
    }

    public void resetBattleState() {
        this.popupVisible = false;
        this.shownValue = 0;
        this.popupOffsetX = 0;
        this.popupOffsetY = 0;
        this.popupFrame = 0;
        this.criticalHit = false;
        updateStatus();
    }

    /**
     * The turn counter starts again once status 4 is gone.
     */
    public void updateStatus() {
        if ((this.status & 4) == 0) {
            this.statusTurns = 0;
        }
    }

    public void save(SaveStore out) throws IOException {
        out.writeUTF(this.name);
        out.writeInt(this.roleId);
        out.writeInt(this.status);
        out.writeBoolean(this.dead);
        out.writeInt(this.action);
        out.writeInt(this.accuracy);
        out.writeInt(this.evasion);
        out.writeInt(this.weapons.length);
        for (int i = 0; i < this.weapons.length; i++) {
            out.writeBoolean(this.weapons[i] != null);
            if (this.weapons[i] != null) {
                this.weapons[i].writeTo(out);
            }
        }
    }

    public void load(SaveStore in) throws IOException {
        this.name = in.readUTF();
        this.roleId = in.readInt();
        this.status = in.readInt();
        this.dead = in.readBoolean();
        this.action = in.readInt();
        this.accuracy = in.readInt();
        this.evasion = in.readInt();
        this.weapons = new ItemAdvanced[in.readInt()];
        for (int i = 0; i < this.weapons.length; i++) {
            if (in.readBoolean()) {
                this.weapons[i] = new ItemAdvanced();
                this.weapons[i].readFrom(in);
            }
        }
    }
}
