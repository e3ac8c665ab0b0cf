package unnamed;

import java.io.IOException;

/**
 * Saves the map's boxes: id, script, position and state. Loading builds each box again from its
 * own script and puts the saved position and state back.
 */
public final class MapStorage {
    public static void save(SaveStore out) throws IOException {
        out.writeInt(BattleData.boxes.size());
        for (int i = 0; i < BattleData.boxes.size(); i++) {
            Box box = (Box) BattleData.boxes.elementAt(i);
            out.writeInt(box.boxId);
            out.writeUTF(box.boxName);
            out.writeInt(box.sprite.getX());
            out.writeInt(box.sprite.getY());
            out.writeInt(box.state);
        }
    }

    public static void load(SaveStore in) throws IOException {
        BattleData.boxes.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Box box = Screen.newBox(in.readInt(), in.readUTF(), in.readInt(), in.readInt());
            box.setState(in.readInt());
        }
    }
}
