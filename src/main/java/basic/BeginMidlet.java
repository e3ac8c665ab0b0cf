/*
 * Runs the game's life cycle and switches between screens. startApp builds the single MainCanvas
 * and the title once; title events, through onScreenEvent and commandAction, start or continue a
 * game on the map; changeScreen moves between map, battle and title and opens the purchase prompt.
 * startLoading hands a screen to loadNextStep, which steps it until its loadState is 1 and then
 * lets it draw, run and take input. showMessage puts a modal layer in activeLayer; its update
 * reads keys through updateInput and closes through answer.
 */
package basic;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import sms.SmsBilling;
import unnamed.BaseScreen;
import unnamed.BattleData;
import unnamed.BattleScene;
import unnamed.GameHost;
import unnamed.GameLayer;
import unnamed.GameSaver;
import unnamed.GameScreen;
import unnamed.Input;
import unnamed.KeyState;
import unnamed.Links;
import unnamed.MainCanvas;
import unnamed.MainMenuScreen;
import unnamed.PlayerState;
import unnamed.ResourceManager;
import unnamed.SaveStore;
import unnamed.SoundPlayer;
import unnamed.Screen;
import unnamed.ScreenFactory;
import unnamed.TextBox;
import unnamed.UiKit;

/**
 * The MIDlet and the screen manager: the title (1101), the map (1201), battles (1601) and the SMS
 * purchase prompt (1901). A screen that loads in steps is loaded one step a frame under
 * MainCanvas's loading bar.
 */
public class BeginMidlet extends MIDlet implements CommandListener {
    public static final String FIRST_MAP = "map1";
    /**
     * Loading bar fill from 0 to 10, reset by startLoading and capped by loadNextStep.
     */
    public static int progress;
    /**
     * MainCanvas's frame loop waits on these two while other threads set them.
     */
    public static volatile boolean exiting;
    public static volatile boolean paused;
    public static ResourceManager resources = new ResourceManager();
    public static int resumeState;
    public static MainCanvas canvas;
    public static String playerName;
    public static boolean exitRequested;
    public static boolean destroyPending;
    public static int leaderState;
    private static BeginMidlet instance;
    /**
     * Script hosts added by registerScript; a battle's host is added when changeScreen gets 1601.
     */
    private static Vector scripts = new Vector();
    /**
     * Key bits seen on the previous frame, so updateInput reports only new presses.
     */
    private static int heldKeys;
    /**
     * The screen being stepped by loadNextStep; null when nothing is loading.
     */
    private static BaseScreen loading;
    /**
     * The message layer from showMessage; answer sets it back to null when the message closes.
     */
    public GameLayer activeLayer;
    public int screenCode;
    private MainMenuScreen title;
    private BattleScene battle;
    private javax.microedition.lcdui.TextBox nameBox;
    /**
     * The only command added to nameBox, so commandAction reads the name without checking which
     * command fired.
     */
    private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private String message;
    private TextBox messageBox;
    private boolean messageChoice;
    /**
     * 0 closes, 1 resumes a paused game, 2 answers the purchase prompt; answer branches on it.
     */
    private int messageKind;
    /**
     * True when the purchase prompt came with c == 1; a declined purchase then still starts the
     * battle.
     */
    private boolean specialBuy;

    public static BeginMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // canvas is null only on the first start; the title is set up before the canvas is shown
        // and its thread starts, so the first frame already has a layer.
        if (canvas == null) {
            instance = this;
            canvas = new MainCanvas();
            MainCanvas.enableMusic();
            showTitle();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else if (Display.getDisplay(this).getCurrent() == canvas) {
            // setting the shown canvas again would show it and then hide it
            canvas.resumeGame();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        MainCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        exiting = true;
        paused = true;
    }

    /**
     * Copies the keys pressed since the last frame into Input; a key held down counts once. An
     * exit requested by the title ends the frame loop here.
     */
    public static void updateInput() {
        int keys = KeyState.state;
        // Bits held on the previous frame are masked out and bit 0 is always dropped: keys 0b0110
        // with heldKeys 0b0100 gives 0b0010.
        Input.keyState = keys & ~heldKeys & ~1;
        heldKeys = keys;
        if (exitRequested) {
            // The title's pending URL is copied out before the loop is told to stop.
            Links.url = MainMenuScreen.pendingUrl;
            if (MainCanvas.exitRequested) {
                Links.pendingLink = Links.url;
            }
            exiting = true;
            paused = true;
        }
    }

    /**
     * Called each frame while the loading bar shows: one load step of the loading screen.
     */
    public static void loadNextStep(int time) {
        // With nothing loading, the game goes straight back to mode 1.
        if (loading == null) {
            GameLayer.mode = 1;
            return;
        }
        loading.load();
        // Keeps the bar at or below full: loadStep 12 shows as 10.
        progress = Math.min(loading.loadStep, 10);
        // Only when the screen reports loadState 1 does it become visible, ready and running, and
        // the loading slot is cleared.
        if (loading.loadState == 1) {
            loading.visible = true;
            loading.ready = true;
            loading.running = true;
            loading = null;
            GameLayer.mode = 1;
        }
    }

    public static void startLoading(BaseScreen screen) {
        loading = screen;
        screen.visible = false;
        // Hidden and not ready, so render and tick leave the screen alone until loading ends.
        screen.ready = false;
        screen.loadStep = 0;
        screen.loadState = 0;
        progress = 0;
        // Mode 3 stays set until loadNextStep sets mode 1 again.
        GameLayer.mode = 3;
    }

    public static GameHost loadScript(String name, GameScreen handler) {
        return new GameHost(name, handler);
    }

    public static void registerScript(GameHost host) {
        scripts.addElement(host);
    }

    public static void unregisterScript(GameHost host) {
        scripts.removeElement(host);
    }

    public static void releaseHost(GameHost host) {
        unregisterScript(host);
    }

    private void showTitle() {
        this.screenCode = 1101;
        // Old layers are dropped before the new title goes on top, so only the title draws.
        MainCanvas.clearLayers();
        MainCanvas.cueVisible = false;
        MainCanvas.requestMusic("/sound/title.mid");
        GameLayer.mode = 1;
        this.title = new MainMenuScreen();
        this.title.manager = this;
        this.title.listener = this;
        this.title.screenId = 1101;
        MainCanvas.moveLayerToTop(this.title);
        this.title.loadScene("title");
    }

    private void showMap() {
        // The title is released before the map layer replaces it; a continue or new game can come
        // only from the title.
        if (this.title != null) {
            this.title.release(true);
            this.title = null;
        }
        this.screenCode = 1201;
        MainCanvas.clearLayers();
        MainCanvas.moveLayerToTop(Screen.getInstance());
    }

    /**
     * The title's events: "New Game" starts a new game; the continue and volume items act at once;
     * the new-game item first asks about the default name, and a second event asks for a name.
     */
    public void onScreenEvent(int a, int menuIndex, int c, String data) {
        if (data != null) {
            newGame();
        } else if (menuIndex == MainMenuScreen.continueIndex) {
            continueGame();
        } else if (menuIndex == MainMenuScreen.volumeIndex) {
            if (MainCanvas.musicEnabled) {
                MainCanvas.musicEnabled = false;
                SoundPlayer.stop();
            } else {
                MainCanvas.enableMusic();
                MainCanvas.requestMusic(MainCanvas.pendingMusic);
            }
        } else if (MainMenuScreen.state == 1) {
            // Name entry allows at most 8 characters.
            this.nameBox = new javax.microedition.lcdui.TextBox("\u8bf7\u8f93\u5165\u540d\u5b57", "", 8, TextField.ANY);
            this.nameBox.addCommand(this.okCommand);
            this.nameBox.setCommandListener(this);
            Display.getDisplay(this).setCurrent(this.nameBox);
        } else {
            MainMenuScreen.state = 1;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Whatever was typed, empty included, becomes the player name that Actor 0 takes.
        playerName = this.nameBox.getString();
        this.nameBox = null;
        // the map is set up while the hidden canvas's loop still waits
        newGame();
        Display.getDisplay(this).setCurrent(canvas);
    }

    private void newGame() {
        BattleData.newGame();
        showMap();
        // BattleData.newGame must run before the map script's "main" entry, so the party exists
        // when the script starts.
        ScreenFactory.create(FIRST_MAP, this).call("main");
    }

    private void continueGame() {
        // Without a save record the game stays on the title and a kind 0 message closes.
        if (!new SaveStore().open(Screen.SAVE_NAME, 1)) {
            showMessage("\u6ca1\u6709\u5b58\u6863", false, 0);
            return;
        }
        // Time, names, chips and purchase records load before showMap; the map then loads the save
        // and is stepped in under the loading bar.
        MainCanvas.frameCount = GameSaver.loadTime((byte) 0);
        playerName = GameSaver.loadNames(0)[0];
        GameSaver.loadChip(0);
        GameSaver.loadBuyRecord();
        showMap();
        new GameSaver().loadGame(Screen.SAVE_NAME);
        startLoading(Screen.getInstance());
    }

    /**
     * 1601 starts a battle from the map, 1201 returns from it (to the title when no one is left
     * in the party), 1901 asks whether to buy the special bomb, 1101 goes back to the title.
     */
    public void changeScreen(int a, int b, int c, String data) {
        if (a == 1601) {
            Screen map = Screen.getInstance();
            this.screenCode = 1601;
            this.battle = new BattleScene();
            this.battle.manager = this;
            this.battle.tickable = true;
            if (map.battleHook != null) {
                // The map's battle hook is used once and cleared, so the next battle starts
                // without a script unless one is set again.
                this.battle.host = loadScript(map.battleHook, this.battle);
                registerScript(this.battle.host);
                map.battleHook = null;
            }
            this.battle.reset();
            MainCanvas.clearLayers();
            MainCanvas.moveLayerToTop(this.battle);
            MainCanvas.requestMusic("/sound/battle.mid");
            startLoading(this.battle);
        } else if (a == 1201) {
            // The battle is finished, the map sprites are put back and the battle is released
            // before the map is shown again.
            this.battle.finish();
            this.battle.restoreMapSprites();
            this.battle.release();
            this.battle = null;
            // An empty party sends the game back to the title with the timer stopped.
            if (BattleData.partyOrder.length == 0) {
                // the whole party fell: the game is over
                MainCanvas.getInstance().timerRunning = false;
                showTitle();
                return;
            }
            showMap();
            BattleData.refresh();
            MainCanvas.requestMusic(Screen.getInstance().music);
        } else if (a == 1901) {
            this.screenCode = 1901;
            this.specialBuy = c == 1;
            // Kind 2 routes the yes or no answer to answer, which starts or ends the waiting
            // battle.
            showMessage("\u4f7f\u7528\u8d85\u7ea7\u5bfc\u5f39\u9700\u8981\u77ed\u4fe1\u4ed8\u8d39\uff0c\u662f\u5426\u8d2d\u4e70\uff1f", true, 2);
        } else if (a == 1101) {
            showTitle();
        }
    }

    /**
     * Shows text alone on the screen until FIRE (yes) or, with choice, the right soft key (no).
     * kind 1 resumes a paused game, kind 2 answers the purchase prompt, kind 0 just closes.
     */
    public void showMessage(String text, boolean choice, int kind) {
        this.message = text;
        this.messageChoice = choice;
        this.messageKind = kind;
        this.messageBox = new TextBox();
        this.messageBox.setTextColor(0xF7EC09);
        // Text is laid out 40 pixels narrower than the screen, which fits inside the frame drawn
        // from x = 10 with text starting at x = 20.
        this.messageBox.layout(text, MainCanvas.screenWidth - 40, MainCanvas.screenHeight / 2, 0, 0, "", "");
        this.activeLayer = new GameLayer() {
            public void render(Graphics g) {
                drawMessage(g);
            }

            public void update() {
                updateInput();
                // FIRE or the given key mask always answers yes; the second mask answers no only
                // when the message offers a choice.
                if (Input.isPressed(393280)) {
                    answer(true);
                } else if (messageChoice && Input.isPressed(524288)) {
                    answer(false);
                }
            }
        };
    }

    private void drawMessage(Graphics g) {
        int h = MainCanvas.screenHeight;
        // The frame covers the middle half of the height: with h = 320 it spans y = 80 to 240.
        UiKit.drawFrame(g, UiKit.cueFrame, 10, h / 4, MainCanvas.screenWidth - 20, h / 2, true, UiKit.frameColor);
        this.messageBox.paint(g, 20, h / 4 + 10, 0);
        // The left label says yes when there is a choice and OK otherwise; the right label appears
        // only with a choice.
        g.drawString(this.messageChoice ? "\u662f" : "\u786e\u5b9a", 3, h - 3, Graphics.BOTTOM | Graphics.LEFT);
        if (this.messageChoice) {
            g.drawString("\u5426", MainCanvas.screenWidth - 3, h - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void answer(boolean yes) {
        // The layer is removed and Input cleared first, so the key that answered is not read again
        // by the next screen.
        this.activeLayer = null;
        Input.clear();
        if (this.messageKind == 1) {
            // Kind 1 lifts the pause and brings back the game mode and music that were running
            // before.
            MainCanvas.paused = false;
            MainCanvas.resumeCount = 0;
            GameLayer.mode = GameLayer.lastMode;
            MainCanvas.requestMusic(MainCanvas.currentMusic);
        } else if (this.messageKind == 2) {
            // Only a yes with a successful SMS purchase counts: the first byte of the 9-byte
            // purchase record goes up by one, is saved, and the battle starts with the bomb.
            if (yes && SmsBilling.buy("bomb")) {
                if (PlayerState.buyRecord == null) {
                    PlayerState.buyRecord = new byte[9];
                }
                PlayerState.buyRecord[0]++;
                PlayerState.buyFlag0 = PlayerState.buyRecord[0];
                GameSaver.saveBuyRecord();
                this.battle.startBattle(true);
            } else if (this.specialBuy) {
                this.battle.startBattle(false);
            } else {
                // Declined without specialBuy, the battle is set to phase 7 instead of starting.
                this.battle.phase = 7;
            }
            // The battle becomes the current screen again and resumes running with input enabled.
            this.screenCode = 1601;
            this.battle.ready = true;
            this.battle.running = true;
        }
    }
}
