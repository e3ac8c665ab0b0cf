/*
 * Holds a weapon or engine as a name, an animation type and an int array of stats, and saves it in
 * two layouts. writeTo and readFrom put type, stock, name and animType before the values. The tank
 * variants use the exact reverse order. Each value array is stored with its length first, so
 * arrays of any size round-trip.
 */
package unnamed;

import java.io.IOException;

/**
 * A weapon or engine fitted to a tank or carried by a soldier; see Tank and Actor for the stats.
 */
public final class ItemAdvanced extends Item {
    public int animType;
    public int[] values = new int[6];
    public int effectSprite;

    public ItemAdvanced() {
    }

    /**
     * create keeps the caller's array itself rather than a copy, and sets type 1.
     */
    public static ItemAdvanced create(String name, int animType, int[] values) {
        ItemAdvanced item = new ItemAdvanced();
        item.type = 1;
        item.itemName = name;
        item.animType = animType;
        item.values = values;
        return item;
    }

    public int[] getStats() {
        return this.values;
    }

    /**
     * values[2] is the cap that Consumable applies when it refills a main gun.
     */
    public int getMaxAmmo() {
        return this.values[2];
    }

    public int[] getTargetInfo() {
        return this.values;
    }

    public void writeTo(SaveStore out) throws IOException {
        out.writeInt(this.type);
        out.writeInt(this.stock);
        out.writeUTF(this.itemName);
        out.writeInt(this.animType);
        writeValues(out);
    }

    public void readFrom(SaveStore in) throws IOException {
        this.type = in.readInt();
        this.stock = in.readInt();
        this.itemName = in.readUTF();
        this.animType = in.readInt();
        readValues(in);
    }

    public void readTankData(SaveStore in) throws IOException {
        readValues(in);
        this.animType = in.readInt();
        this.itemName = in.readUTF();
        this.stock = in.readInt();
        this.type = in.readInt();
    }

    public void writeTankData(SaveStore out) throws IOException {
        writeValues(out);
        out.writeInt(this.animType);
        out.writeUTF(this.itemName);
        out.writeInt(this.stock);
        out.writeInt(this.type);
    }

    private void writeValues(SaveStore out) throws IOException {
        out.writeInt(this.values.length);
        for (int i = 0; i < this.values.length; i++) {
            out.writeInt(this.values[i]);
        }
    }

    private void readValues(SaveStore in) throws IOException {
        // The array is rebuilt at the saved length, so a load may replace the default six-slot
        // array with one of another size.
        this.values = new int[in.readInt()];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = in.readInt();
        }
    }
}
