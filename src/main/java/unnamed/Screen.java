/*
 * Runs the map screen as a singleton. Map scripts call back through callApi by command name and
 * push arguments that each command reads in a fixed order. update turns key presses into walking,
 * opening a box, saving or leaving. Map state lives in BattleData (camera, map name, view, boxes,
 * leader), which this screen both changes and paints. A setMap command starts loading, and load
 * then runs in two steps. Battles begin by setting BattleScene statics and then changing to screen
 * 1601.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The map screen (1201). It draws the map's picture, its boxes and the party leader, and takes the
 * commands of the map scripts. Keys: the arrows walk (each step may meet the map's encounter),
 * FIRE opens a box next to the leader, the left soft key saves, the right soft key leaves to the
 * title.
 */
public final class Screen extends BaseScreen implements GameScreen {
    /**
     * Copied once from MainCanvas when the class loads.
     */
    public static int width = MainCanvas.screenWidth;
    public static int height = MainCanvas.screenHeight;
    public static final Font font = MainCanvas.smallFont;
    /**
     * Set when a script shows a hint; the hint box stays until a key is pressed.
     */
    public static boolean hintPending;
    /**
     * Record store name used for the map save.
     */
    public static final String SAVE_NAME = "jb2_map0";
    /**
     * Pixels the camera moves per arrow press.
     */
    private static final int STEP = 8;
    private static Screen instance;
    public boolean hintEnabled;
    /**
     * How many hints the scripts have shown.
     */
    public int hintCount;
    public String hintText;
    public String music;
    /**
     * Percent chance that a step meets a battle.
     */
    public int encounterRate;
    public String battleHook;
    /**
     * Message drawn mid-screen while tipTimer is positive; each paint call takes one off, so a
     * value of 15 lasts fifteen painted frames.
     */
    private String tip;
    private int tipTimer;

    /**
     * Created on the first call and tied to the MIDlet as its manager; each later call returns the
     * same screen.
     */
    public static Screen getInstance() {
        if (instance == null) {
            instance = new Screen();
            instance.manager = BeginMidlet.getInstance();
        }
        return instance;
    }

    /**
     * Loads the map script with this screen as its handler and makes it the current map script.
     */
    public GameHost enterScript(String name) {
        ScriptManager.loadMapScriptName = name;
        GameHost host = BeginMidlet.loadScript(name, this);
        BeginMidlet.registerScript(host);
        // The new pair keeps the script that was current until now, or null when this is the first
        // map script.
        ScreenPair pair = new ScreenPair();
        if (ScriptManager.current() != null) {
            pair.previousScript = ScriptManager.current().script;
        }
        pair.script = host;
        // Appended last, so ScriptManager.current now returns this pair.
        ScriptManager.scripts.addElement(pair);
        return host;
    }

    /**
     * Builds a box from its own script, whose main gives it its sprite and registers it.
     */
    public static Box newBox(int id, String script, int x, int y) {
        Box box = new Box(id);
        box.boxName = script;
        box.host = BeginMidlet.loadScript(script, box);
        // main must run before the sprite is used, because main is what gives the box its sprite.
        box.host.call("main");
        box.sprite.setPosition(x, y);
        return box;
    }

    public void load() {
        // The first call loads the map picture; each later call refreshes the battle data and sets
        // loadState to 1 to end loading.
        if (this.loadStep == 0) {
            BattleData.mapView.load();
        } else {
            BattleData.refresh();
            this.loadState = 1;
        }
        this.loadStep++;
    }

    public void callApi(GameHost host, String method) {
        if (method.equals("setMap")) {
            // setMap reads y before x, then the map name.
            BattleData.camera.y = host.readInt();
            BattleData.camera.x = host.readInt();
            BattleData.mapName = host.readString();
            BattleData.currentMap.mapName = BattleData.mapName;
            BattleData.mapView.setMap(BattleData.mapName);
            // Boxes from the old map are removed and any running timer is stopped. Encounters stay
            // off until the new map's script sets a rate.
            BattleData.boxes.removeAllElements();
            MainCanvas.getInstance().timerRunning = false;
            this.encounterRate = 0;
            BeginMidlet.startLoading(this);
        } else if (method.equals("music")) {
            this.music = host.readString();
            MainCanvas.requestMusic(this.music);
        } else if (method.equals("flash")) {
            MainCanvas.flashLength = (short) host.readInt();
            MainCanvas.flashing = true;
        } else if (method.equals("shake")) {
            MainCanvas.shakeLength = (short) host.readInt();
            MainCanvas.shakeCounter = 0;
            MainCanvas.shaking = true;
        } else if (method.equals("cue")) {
            MainCanvas.cueVisible = host.readBoolean();
        } else if (method.equals("tutorial")) {
            Tutorial.show(host.readString());
        } else if (method.equals("timer")) {
            MainCanvas canvas = MainCanvas.getInstance();
            canvas.nextScreenName = host.readString();
            canvas.timerDuration = host.readInt();
            // The timer keeps the frame it started on alongside its duration.
            canvas.timerStart = MainCanvas.frameCount;
            canvas.timerRunning = true;
        } else if (method.equals("hint")) {
            this.hintText = host.readString();
            this.hintEnabled = true;
            this.hintCount++;
            // While the hint is pending, the next key press closes it and does nothing else.
            hintPending = true;
        } else if (method.equals("addBox")) {
            // addBox reads the script name, then y, then x, then the box id.
            String script = host.readString();
            int y = host.readInt();
            int x = host.readInt();
            newBox(host.readInt(), script, x, y);
        } else if (method.equals("encounter")) {
            this.encounterRate = host.readInt();
        } else if (method.equals("battleHook")) {
            // battleHook reads the enemy id, then the hp loss, then the hook name.
            BattleScene.hookEnemyId = (short) host.readInt();
            BattleScene.hookHpLoss = (short) host.readInt();
            this.battleHook = host.readString();
        } else if (method.equals("battle")) {
            // A list such as "3,7" becomes fixedEnemyIds {3, 7}; each entry must be a decimal int
            // or parseInt throws.
            String[] ids = TextRenderer.split(host.readString(), ',');
            BattleScene.fixedEnemyIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                BattleScene.fixedEnemyIds[i] = Integer.parseInt(ids[i]);
            }
            // Type 1 with fixed enemies is set here, against type 0 with random enemies for a step
            // encounter in walk.
            BattleScene.battleType = 1;
            BattleScene.randomEnemies = false;
            this.manager.changeScreen(1601, 0, 1201, null);
        } else if (method.equals("item")) {
            int id = host.readInt();
            // The first value read, id, goes to give as its second argument.
            BattleData.give(host.readInt(), id);
            this.tip = "\u83b7\u5f97\u9053\u5177";
            this.tipTimer = 15;
        }
    }

    /**
     * Any key first closes a hint box.
     */
    public void update() {
        if (Input.keyState == 0 || Input.keyState == 1) {
            return;
        }
        // Only one action runs per update. A key that closes a hint is used up, so a walk key
        // pressed then does not also move.
        if (hintPending) {
            hintPending = false;
        } else if (Input.isPressed(8200)) {
            walk(0, -STEP);
        } else if (Input.isPressed(16896)) {
            walk(0, STEP);
        } else if (Input.isPressed(32800)) {
            walk(-STEP, 0);
        } else if (Input.isPressed(65664)) {
            walk(STEP, 0);
        } else if (Input.isPressed(131136)) {
            openBox();
        } else if (Input.isPressed(262144)) {
            save();
        } else if (Input.isPressed(524288)) {
            // The map timer is stopped before changing screens.
            MainCanvas.getInstance().timerRunning = false;
            this.manager.changeScreen(1101, 0, 1201, null);
        }
    }

    private void walk(int dx, int dy) {
        Camera camera = BattleData.camera;
        // x stays in 0..width and y in 0..height-40; for example, on a 240x320 screen y stops at
        // 280.
        camera.x = Math.max(0, Math.min(width, camera.x + dx));
        camera.y = Math.max(0, Math.min(height - 40, camera.y + dy));
        // Each walk rolls 1..100, so a rate of 10 starts a battle on about one step in ten, and 0
        // never does. A press at an edge still rolls even when the camera did not move.
        if (this.encounterRate > 0 && Util.random(1, 100) <= this.encounterRate) {
            BattleScene.battleType = 0;
            BattleScene.randomEnemies = true;
            this.manager.changeScreen(1601, 0, 1201, null);
        }
    }

    /**
     * Opens the closed box nearest the leader, if one is within 32 px.
     */
    private void openBox() {
        // Boxes are checked in list order, so the first closed box within 32 px on both axes is
        // opened.
        Vector boxes = BattleData.boxes;
        for (int i = 0; i < boxes.size(); i++) {
            Box box = (Box) boxes.elementAt(i);
            // The test is a square: a box 32 px off on both axes still counts.
            if (box.state == 0 && Math.abs(box.sprite.getX() - BattleData.camera.x) <= 32
                    && Math.abs(box.sprite.getY() - BattleData.camera.y) <= 32) {
                box.host.call("open");
                return;
            }
        }
    }

    private void save() {
        GameSaver.saveMap(SAVE_NAME);
        GameSaver.saveTime(MainCanvas.frameCount, (byte) 0);
        GameSaver.saveNames(new String[]{BeginMidlet.playerName, BattleData.mapName}, 0);
        GameSaver.saveChip(0);
        GameSaver.saveBuyRecord();
        // The tip shows for 15 painted frames once the save calls return.
        this.tip = "\u4fdd\u5b58\u6210\u529f";
        this.tipTimer = 15;
    }

    public void paint(Graphics g) {
        g.setFont(font);
        // Only the map, boxes and leader shake; resetShake comes before the text, so the name,
        // hint and tip stay still.
        MainCanvas.applyShake(g);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        BattleData.mapView.paint(g);
        for (int i = 0; i < BattleData.boxes.size(); i++) {
            ((Box) BattleData.boxes.elementAt(i)).sprite.draw(g);
        }
        if (BattleData.leader != null && BattleData.leader.sprite != null) {
            // The leader is drawn at the camera point, so walking moves the leader over a fixed
            // map picture.
            BattleData.leader.sprite.drawAt(g, BattleData.camera.x, BattleData.camera.y);
        }
        MainCanvas.resetShake(g);
        g.setColor(0xF7EC09);
        g.drawString(BattleData.mapName + "  $" + Player.gold, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (this.hintEnabled && this.hintText != null) {
            // A pending hint gets a box one third of the screen tall. Once a key closes it, the
            // text stays in a one-line strip because hintEnabled remains set.
            int boxH = hintPending ? height / 3 : MainCanvas.fontHeight + 6;
            UiKit.drawFrame(g, UiKit.cueFrame, 0, height - boxH, width, boxH, true, UiKit.frameColor);
            g.setColor(0xF7EC09);
            g.drawString(this.hintText, 4, height - boxH + 3, Graphics.TOP | Graphics.LEFT);
        }
        if (this.tipTimer > 0) {
            // Counting down in paint ties the tip's life to painted frames, not to updates.
            this.tipTimer--;
            UiKit.drawFrame(g, UiKit.cueFrame, 40, height / 2 - 15, width - 80, 30, true, UiKit.frameColor);
            g.setColor(0xF7EC09);
            g.drawString(this.tip, width / 2, height / 2 - 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
