/*
 * Builds battle consumables from a loaded table row, applies their effect to a tank or a soldier,
 * and saves them. loadItemData or loadEquipData must run before init reads the matching table, and
 * releaseData drops that table again. There are two save layouts. writeTo and readFrom put id,
 * type and stock first, while the tank variants put stock first. Both then share one field order,
 * so each writer must be paired with its own reader.
 */
package unnamed;

import java.io.IOException;

/**
 * An item used up in battle. Kind 0 comes from /data/item.db (soldiers' bag), kind 2 from
 * /data/equip.db (tanks' bag); columns: id, name, description, sub-kind, target mode, effect type,
 * animation, power, special chance, special effect. Effect types: 0 heals a soldier, 1 repairs a
 * tank's armor, 2 refills the main gun, 3 is thrown at enemies. Sub-kind 4 marks a missile.
 */
public final class Consumable extends Item {
    private static Database itemData;
    private static Database equipData;

    public int id;
    public int targetMode;
    public int effectType;
    public int animType;
    public int specialChance;
    public int specialEffect;
    public int power;

    public Consumable() {
    }

    public Consumable(int id) {
        this.id = id;
    }

    /**
     * Fills the fields from the row of this id in the table of this kind, which must be loaded.
     */
    public void init() {
        // A type below 2 picks the item table, so kinds 0 and 1 read item.db and kind 2 reads
        // equip.db.
        Database table = this.type < 2 ? itemData : equipData;
        int[] ids = (int[]) table.getColumn(0);
        // This is a linear scan of column 0, and the first matching row wins. When no row has this
        // id, every field keeps its old value.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == this.id) {
                String[] row = table.getRow(i);
                this.itemName = row[1];
                this.info = row[2];
                this.slot = Integer.parseInt(row[3]);
                this.targetMode = Integer.parseInt(row[4]);
                this.effectType = Integer.parseInt(row[5]);
                this.animType = Integer.parseInt(row[6]);
                this.power = Integer.parseInt(row[7]);
                this.specialChance = Integer.parseInt(row[8]);
                this.specialEffect = Integer.parseInt(row[9]);
                return;
            }
        }
    }

    public int getPower() {
        return this.power;
    }

    public static void applyToTank(Tank tank, Consumable item) {
        if (item.effectType == 1) {
            tank.changeValue(item.power);
        } else if (item.effectType == 2 && tank.weapons[0] != null) {
            int[] gun = tank.weapons[0].values;
            // The refill is capped at the gun's maximum in values[2]. With a maximum of 20, a
            // current 15 and power 10, the gun ends at min(20, 25) = 20.
            gun[1] = Math.min(gun[2], gun[1] + item.power);
            tank.shownValue = item.power;
            tank.popupVisible = true;
        }
    }

    public static void applyToActor(Actor actor, Consumable item) {
        // Only effect type 0 changes the soldier; every other type leaves it as it is.
        if (item.effectType == 0) {
            actor.changeHp(item.power);
        }
    }

    public static void loadItemData() {
        itemData = Database.load("/data/item.db");
    }

    public static void loadEquipData() {
        equipData = Database.load("/data/equip.db");
    }

    /**
     * 0 drops the item table, 1 the equipment table.
     */
    public static void releaseData(int which) {
        // Any value other than 0 drops the equipment table.
        if (which == 0) {
            itemData = null;
        } else {
            equipData = null;
        }
    }

    public void writeTo(SaveStore out) throws IOException {
        out.writeInt(this.id);
        out.writeInt(this.type);
        out.writeInt(this.stock);
        writeFields(out);
    }

    public void readFrom(SaveStore in) throws IOException {
        this.id = in.readInt();
        this.type = in.readInt();
        this.stock = in.readInt();
        readFields(in);
    }

    /**
     * Reads stock, id and type in that order, which is the tank save's layout and differs from
     * readFrom.
     */
    public void readTankData(SaveStore in) throws IOException {
        this.stock = in.readInt();
        this.id = in.readInt();
        this.type = in.readInt();
        readFields(in);
    }

    public void writeTankData(SaveStore out) throws IOException {
        out.writeInt(this.stock);
        out.writeInt(this.id);
        out.writeInt(this.type);
        writeFields(out);
    }

    /**
     * Writes the table fields in the exact order readFields reads them back, so changing one
     * method means changing the other the same way.
     */
    private void writeFields(SaveStore out) throws IOException {
        out.writeUTF(this.itemName);
        out.writeUTF(this.info);
        out.writeInt(this.slot);
        out.writeInt(this.targetMode);
        out.writeInt(this.effectType);
        out.writeInt(this.animType);
        out.writeInt(this.power);
        out.writeInt(this.specialChance);
        out.writeInt(this.specialEffect);
    }

    private void readFields(SaveStore in) throws IOException {
        this.itemName = in.readUTF();
        this.info = in.readUTF();
        this.slot = in.readInt();
        this.targetMode = in.readInt();
        this.effectType = in.readInt();
        this.animType = in.readInt();
        this.power = in.readInt();
        this.specialChance = in.readInt();
        this.specialEffect = in.readInt();
    }
}
