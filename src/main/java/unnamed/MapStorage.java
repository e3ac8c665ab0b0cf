package unnamed;

import java.io.IOException;

/**
 * Saves the map's boxes: id, script, position and state, then what the map's script set on
 * entering it: the enemy table's map name, music, encounter rate, battle hook, cue and timer.
 * Loading builds each box again from its own script and puts the saved position and state back;
 * the map script's main does not set these again (it runs against the store during a load).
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
        Screen map = Screen.getInstance();
        MainCanvas canvas = MainCanvas.getInstance();
        out.writeUTF(BattleData.currentMap.mapName);
        writeText(out, map.music);
        out.writeInt(map.encounterRate);
        writeText(out, map.battleHook);
        out.writeInt(BattleScene.hookHpLoss);
        out.writeInt(BattleScene.hookEnemyId);
        out.writeBoolean(MainCanvas.cueVisible);
        out.writeBoolean(canvas.timerRunning);
        out.writeInt((int) canvas.timerStart);
        out.writeInt(canvas.timerDuration);
        writeText(out, canvas.nextScreenName);
    }

    public static void load(SaveStore in) throws IOException {
        BattleData.boxes.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Box box = Screen.newBox(in.readInt(), in.readUTF(), in.readInt(), in.readInt());
            box.setState(in.readInt());
        }
        Screen map = Screen.getInstance();
        MainCanvas canvas = MainCanvas.getInstance();
        BattleData.currentMap.mapName = in.readUTF();
        map.music = readText(in);
        map.encounterRate = in.readInt();
        map.battleHook = readText(in);
        BattleScene.hookHpLoss = (short) in.readInt();
        BattleScene.hookEnemyId = (short) in.readInt();
        MainCanvas.cueVisible = in.readBoolean();
        canvas.timerRunning = in.readBoolean();
        canvas.timerStart = in.readInt();
        canvas.timerDuration = in.readInt();
        canvas.nextScreenName = readText(in);
        MainCanvas.requestMusic(map.music);
    }

    /**
     * A flag byte, then the text when there is one.
     */
    private static void writeText(SaveStore out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(SaveStore in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
