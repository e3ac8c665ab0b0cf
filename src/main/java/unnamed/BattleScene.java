/*
 * Runs a turn-based battle between the party's tanks and soldiers and a group of enemies. load()
 * is called repeatedly until its last stage sets loadState, and handleInput(), update() and
 * paint() then drive the battle. Phase 1 fills every combatant's time bar, and a full bar gives
 * the turn to an enemy (phase 2) or a party unit (phase 3). A turn's effect spawns projectile
 * animations, applies damage or healing when the animation reaches impact, and shows number
 * popups. After that, endTurn() returns to phase 1 and checkBattleEnd() may move to the reward,
 * defeat or special phases. finish() and restoreMapSprites() read the unit arrays that release()
 * nulls, so they must run before it.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many battle settings live in public static fields: the escape, ride and special flags,
 * battleType, fixedEnemyIds, guardedEnemyId and the script hook fields. They keep their values
 * across instances. The tip box state and the text scroll position are static too, and release()
 * resets only textScroll and guardedEnemyId.
 */
public final class BattleScene extends BaseScreen implements GameScreen {
    /**
     * When battleType is not 0, createEnemies() creates one enemy per entry of this array, in
     * order, and the enemy count equals its length. The built-in position tables cover lengths 1
     * to 4.
     */
    public static int[] fixedEnemyIds = {1, 2, -1, 1};
    public static int globalCounter = 0;
    /**
     * Read only by the soldier escape option; when false the option shows a tip and the unit keeps
     * its turn.
     */
    public static boolean canEscape = true;
    /**
     * Gates the tank menu's board/leave option and the automatic ejection of a destroyed tank's
     * crew in checkPartyDefeated().
     */
    public static boolean canRide = true;
    /**
     * Gates menu option 5 and decides whether a defeated party goes to phase 8 instead of phase 7.
     */
    public static boolean canUseSpecial = true;
    /**
     * Set when the player confirms option 5; in phase 8 it makes update() pass 1 instead of 0 as
     * the third changeScreen argument. startBattle() clears it.
     */
    private boolean specialUsed = false;
    /**
     * Suffix of the background path /battle/ui/bg<mapId>.png. createEnemies() overwrites it with
     * the last column of the matching layout row before load() builds that path.
     */
    public static String mapId = "1";
    /**
     * Step within a party turn (phase 3): 0 command menu, 1 item list, 2 missile list, 3 target
     * selection, 4 action animation, 5 bomb animation, 6 menu opening animation.
     */
    private short subState;
    /**
     * Set by paint() once the focus marker has settled on selectedOption. Command-menu input is
     * ignored while it is false, so a confirm cannot land while the marker is still sliding.
     */
    private boolean selectionLocked = false;
    /**
     * scriptPause 1 freezes handleInput(), update() and the menu animation while a script runs.
     * savedScriptPause holds the value that callApi() restores when the script sends returnState.
     */
    private byte savedScriptPause;
    private byte scriptPause;
    /**
     * Battle phase: 1 time bars filling, 2 enemy turn, 3 party unit turn, 4 popup for turn-start
     * status damage or bomb results, 6 rewards, 7 party defeated, 8 leave through the special
     * screen, 9 escaped.
     */
    public byte phase;
    /**
     * Phase that update() goes back to when a phase-4 status popup (actionType 6) has finished.
     */
    private byte savedPhase;
    /**
     * Index of the acting combatant: into units during phase 3, into enemies during phase 2.
     * endTurn() uses it to clear the matching tick counter.
     */
    private int activeIndex;
    /**
     * When false, paint() skips the battlefield, bottom menu and unit panel, but still draws phase
     * overlays and tips.
     */
    private boolean visible;
    private Enemy[] enemies;
    /**
     * One-shot death effect sprites added by paint() when an enemy dies. paint() draws and
     * advances them and drops each one once it reports finished.
     */
    private Vector effects = new Vector();
    /**
     * Number of enemy slots filled by createEnemies(). When it reaches the array length, the array
     * grows by one.
     */
    private int enemyCount;
    /**
     * Per-enemy tick counters and time-bar values from 0 to 95, indexed like enemies. Phase 1
     * derives the bar from the ticks, and endTurn() zeroes the acting enemy's ticks.
     */
    private int[] enemyTicks;
    private int[] enemyProgress;
    /**
     * Enemy turn step: 2 picks a skill and a target, 1 runs the approach, the animation and the
     * damage.
     */
    private int enemyStep;
    /**
     * actionReady is raised by updateProjectiles() once the last wave has reached impact, and
     * makes update() apply the action exactly once. actionDone then keeps drawProjectiles()
     * drawing popups until drawDamage() finds none left.
     */
    private boolean actionReady = false;
    private boolean actionDone = false;
    /**
     * Melee approach: approachStep 0 waits one update before the attack runs. While it is 1,
     * paint() draws a melee enemy at approachX/approachY, which is 55 px left of and 5 px below
     * its target.
     */
    private int approachStep;
    private int approachX;
    private int approachY;
    /**
     * tanks and soldiers are the shared BattleData arrays. Each units row is {kind, index}: kind 0
     * indexes tanks and kind 1 indexes soldiers, in party slot order.
     */
    private Tank[] tanks;
    private Actor[] soldiers;
    private int[][] units;
    /**
     * Party time bars indexed like units. unitTicks counts updates since the unit's last turn, and
     * unitProgress is the 0 to 95 value drawn as the bar width in pixels.
     */
    private int[] unitProgress;
    private int[] unitTicks;
    /**
     * Sprite pool filled by addSprite(). Units and enemies keep their pool index in spriteIndex,
     * and swapVehicle() replaces a sprite in place so those indexes stay valid.
     */
    private Sprite[] sprites;
    private int spriteCount;
    /**
     * selectedOption is the highlighted command and prevOption is where the focus marker last
     * settled. The two differ only while paint() slides the marker between them.
     */
    private int selectedOption;
    private int prevOption;
    /**
     * Tank weapon slot used by the current attack: 0 main gun, 1 the second weapon, 2 the missile
     * launcher. attackEnemy() reads that slot's stats and the crew's skill for it.
     */
    private int weaponSlot;
    /**
     * List position: scrollOffset is the first visible row and scrollIndex the row within the
     * page, so the chosen entry is scrollIndex + scrollOffset.
     */
    private int scrollIndex;
    private int scrollOffset;
    /**
     * Chosen target: an index into enemies when targetsEnemy is set, otherwise into units.
     */
    private int targetIndex;
    /**
     * Battle background. Its height also fixes where the lists start and how many rows fit on a
     * page.
     */
    private Image background;
    private Image missImage;
    /**
     * Number strips: delNumImage for damage, doubleImage for critical damage, addNumImage for
     * healing. missImage is drawn instead of a number when the shown value is 0.
     */
    private Image delNumImage;
    private Image doubleImage;
    private Image addNumImage;
    private Image planBarImage;
    /**
     * Kind icons: a region 8 px wide from the left edge is drawn for tanks, and the 7 px after it
     * for soldiers.
     */
    private Image headImage;
    /**
     * One portrait per units row; a tank row shows its crew member's portrait.
     */
    private Image[] portraits;
    /**
     * Label strip split into 11 equal rows. Rows 5 and 6 are drawn next to the tank and soldier
     * bars.
     */
    private Image fontImage;
    private Sprite bombSprite;
    private Vector bombEffects;
    /**
     * Flash played once over the screen when a critical hit lands on an enemy; resetAnimState()
     * rewinds it to frame 0.
     */
    private Sprite flashSprite;
    /**
     * Bottom menu sprite. Actions 4 and 5 are the soldier and tank command menus, 1 and 2 the
     * opening animations, 3 the closing one and 0 the idle state.
     */
    private Sprite menuSprite;
    private Sprite panelSprite;
    /**
     * Step of the focus slide: 0 draws the marker midway between prevOption and selectedOption, 1
     * draws it near the option, and afterwards the marker settles.
     */
    private short focusStep;
    private Sprite focusSprite;
    private Sprite infoSprite;
    private Sprite arrowSprite;
    private Sprite enemyFocusSprite;
    /**
     * Screen positions of the three party slots. Units, portraits and single-target effect
     * positions all index these tables by slot, so at most three party rows fit.
     */
    private final int[] unitX = {177, 215, 187};
    private final int[] unitY = {92, 123, 159};
    /**
     * Enemy positions by slot, filled by createEnemies(). spawnProjectiles() aims at these table
     * entries rather than at the enemies' own x and y.
     */
    public int[] enemyX;
    public int[] enemyY;
    /**
     * When false, layout battles get an enemy count of 0. When true, the count is a Util.random
     * draw between 1 and the number of living party units + 1, capped at 3.
     */
    public static boolean randomEnemies = false;
    /**
     * 0 draws enemies from the layout database for the current map; any other value uses
     * fixedEnemyIds.
     */
    public static int battleType = 0;
    /**
     * Layout table loaded on first use and kept for later battles.
     */
    public static Database enemyLayoutDb = null;
    private int[] enemyIds;
    /**
     * Id of the enemy that is guarded. Guarded enemies cannot be picked as targets or hit by
     * all-target attacks until releaseGuard() frees them. -1 means none, and any non-negative
     * value also switches createEnemies() to the anchored layout.
     */
    public static short guardedEnemyId = -1;
    /**
     * Text of the centred tip box. While tipTimer is positive, handleInput() and update() return
     * at once and paint() counts it down, so a tip set to 8 holds the battle for eight painted
     * frames.
     */
    private static String tipMessage = "";
    private static short tipTimer = 0;
    /**
     * Kind of the acting unit (0 tank, 1 soldier), copied from its units row at turn start and
     * changed by a vehicle swap. It chooses the menu layout and the option limits.
     */
    private int unitKind;
    /**
     * Number of rows visible in the item or missile list: the space below the background divided
     * by the row height.
     */
    private int pageSize;
    /**
     * Consumables offered in the item list, with their indexes in the player's bag in a parallel
     * array. consumeItem() uses the bag index and removes the entry when its stack runs out.
     */
    private Consumable[] itemList;
    private int[] itemIndexes;
    /**
     * Missiles offered in the missile list, with their bag indexes in a parallel array. The two
     * arrays are rebuilt each time the launcher option is chosen.
     */
    private Consumable[] missileList;
    private int[] missileIndexes;
    private ItemAdvanced currentWeapon;
    /**
     * Animation code handed to setSpawnParams(); -1 stands for an enemy's plain attack.
     */
    private int animType;
    /**
     * Sprite action the acting party unit plays when startAnim() runs.
     */
    private int actionPose;
    /**
     * Current action: 0 to 2 tank weapon slots, 3 soldier weapon or enemy attack, 4 item on
     * enemies, 5 item on the party, 6 turn-start status popup, 7 enemy heal, 8 bomb.
     */
    private int actionType;
    /**
     * True when targetIndex, the effect positions and the popups refer to enemies, false when they
     * refer to party units.
     */
    private boolean targetsEnemy;
    /**
     * 0 for one target, 1 for every eligible target.
     */
    private int targetKind;
    /**
     * Becomes true when the menu closing animation ends, so paint() plays it only once per action;
     * update() clears it at the end of a turn.
     */
    private boolean menuClosed = false;
    /**
     * Incremented once per paint(); its parity alternates the shake offsets.
     */
    private int frameCounter;
    /**
     * Reward lines for phase 6: 20 fixed slots filled by addLog() in order.
     */
    private String[] logTexts;
    private int logCount;
    /**
     * Script host used by the hp-loss hook. callApi() receives its replies, and release() hands it
     * back to BeginMidlet.
     */
    public GameHost host;
    /**
     * Script hook: once the enemy whose id equals hookEnemyId has lost at least hookHpLoss,
     * update() hands control to the script. A negative hookHpLoss turns the check off.
     */
    public static short hookHpLoss;
    public static short hookEnemyId;
    /**
     * Set when an effect reaches its target. It starts the enemy's post-impact wait and pose and
     * the shake of targeted enemies.
     */
    private boolean impactReached;
    /**
     * While set, paint() draws the background 2 px off in alternating directions.
     */
    private boolean shaking;
    /**
     * Horizontal shift of targeted enemies during an effect: 1 and 3 alternate by frame, and 0
     * means no shift.
     */
    private short shakeOffset;
    /**
     * Set when a party command is confirmed; subState 4 only runs its effect timing while it is
     * true.
     */
    private boolean waitingAnim;
    /**
     * Static spawn settings written by setSpawnParams() and read by spawnProjectiles() and
     * updateProjectiles(). spawnTimer paces repeated waves.
     */
    private static int spawnTimer;
    private static int spawnMode;
    private static int spawnKind;
    private static int spawnSprite;
    /**
     * Per-animation spawn parameters: the initial speed, random jitter ranges, offsets from the
     * target, spawnTrack (0 arrives on y alone, 2 needs both x and y) and spawnRepeat, the number
     * of waves still to fire.
     */
    private short spawnDx;
    private short spawnDy;
    private short spawnRangeX;
    private short spawnRangeY;
    private short spawnOffsetY;
    private short spawnOffsetX;
    private int spawnTrack;
    private int spawnRepeat;
    /**
     * Template sprite copied for every projectile and for enemy death effects.
     */
    private Sprite projectileSprite;
    /**
     * Animation played once over the reward box in phase 6. handleInput() leaves the battle only
     * after it reaches its last frame.
     */
    private Sprite moneySprite;
    /**
     * Live projectiles. updateProjectiles() drops them as they finish, and an empty vector marks
     * the effect as finished.
     */
    private Vector projectiles = new Vector();
    /**
     * Side the effect positions come from: 0 for enemies, 1 for the party.
     */
    private int targetSide;
    /**
     * Frames counted against waitLimit. For party units they count before the effect starts (3
     * frames); for enemies they count after impact (the enemy's attackDelay).
     */
    private int waitFrames;
    private int waitLimit;
    /**
     * Per-action flags put back by resetAnimState(). spawnPending means the first wave is still to
     * be spawned, effectsFinished that no projectiles remain, turnReady that all popups are done,
     * firstFrame that the enemy attack pose is still to be set, and needsTarget that the enemy's
     * hurt or heal targeting is still to run.
     */
    private boolean spawnPending = true;
    private boolean effectsFinished = true;
    private boolean turnReady = true;
    private boolean firstFrame = true;
    private boolean needsTarget = true;
    /**
     * x of text wider than the screen, shared by drawMessage() and drawItemList(). Handlers reset
     * it to half the width when the selection changes so the scrolling restarts.
     */
    private static short textScroll = (short) (Screen.width >> 1);
    /**
     * Popup frame of the unit that advancePopup() is working on.
     */
    private short animIndex;

    /**
     * Prepares a new battle at phase 1 with zeroed counters. It resets loadStep so load() runs all
     * of its stages again, and enemyCount 0 makes createEnemies() fill the enemies array from slot
     * 0.
     */
    public final void reset() {
        this.active = true;
        this.frameCounter = 0;
        this.loadState = 0;
        this.visible = true;
        this.firstFrame = true;
        this.spawnPending = true;
        this.effectsFinished = true;
        // turnReady starts false so the end-of-turn check at the bottom of update() cannot fire
        // before a popup cycle has finished.
        this.turnReady = false;
        this.logCount = 0;
        this.loadStep = 0;
        this.subState = 0;
        this.phase = 1;
        this.waitFrames = 0;
        this.enemyCount = 0;
        this.spriteCount = 0;
        this.selectedOption = 0;
        this.prevOption = 0;
        this.weaponSlot = 0;
        this.scrollIndex = 0;
        this.targetIndex = 0;
        this.scriptPause = 0;
    }

    /**
     * Routes a key press by phase and subState. keyState 0 and 1 are not handled as presses, and
     * an open tip or a running script swallows keys.
     */
    public final void handleInput() {
        if (Input.keyState != 0 && Input.keyState != 1) {
            if (this.scriptPause == 1) {
                return;
            }
            if (tipTimer > 0) {
                return;
            }
            switch (this.phase) {
                case 3: {
                    boolean canAct;
                    // A unit for which hasStatus(5) is true cannot choose a command; its key
                    // presses are dropped here.
                    switch (this.units[this.activeIndex][0]) {
                        case 0:
                            canAct = !this.tanks[this.units[this.activeIndex][1]].hasStatus(5);
                            break;
                        case 1:
                            canAct = !this.soldiers[this.units[this.activeIndex][1]].hasStatus(5);
                            break;
                        default:
                            canAct = true;
                            break;
                    }
                    if (!canAct) {
                        return;
                    }
                    switch (this.subState) {
                        case 0:
                            // Commands are read only after paint() has locked the focus. Each move
                            // first stores the old option as the unit's prevMenuOption, so paint()
                            // can slide the marker from there.
                            if (this.selectionLocked) {
                                switch (this.unitKind) {
                                    case 0: {
                                        Tank tank = this.tanks[this.units[this.activeIndex][1]];
                                        tank.prevMenuOption = (byte) this.selectedOption;
                                        // The 16896 mask leaves option 5 for option 0, the 8200
                                        // mask jumps to option 5, and 32800 and 65664 step between
                                        // 0 and 4 without entering or leaving 5. Every move
                                        // restarts the text scroll.
                                        if (Input.isPressed(16896)) {
                                            if (this.selectedOption == 5) {
                                                this.selectedOption = 0;
                                                // Leaving option 5 also sets prevOption, so the
                                                // marker appears on option 0 without sliding.
                                                this.prevOption = tank.prevMenuOption = (byte) this.selectedOption;
                                            }
                                            textScroll = (short) (Screen.width >> 1);
                                        } else if (Input.isPressed(8200)) {
                                            this.selectedOption = 5;
                                            textScroll = (short) (Screen.width >> 1);
                                        } else if (Input.isPressed(32800)) {
                                            if (this.selectedOption > 0 && this.selectedOption != 5) {
                                                this.selectedOption--;
                                            }
                                            textScroll = (short) (Screen.width >> 1);
                                        } else if (Input.isPressed(65664)) {
                                            if (this.selectedOption < 4 && this.selectedOption != 5) {
                                                this.selectedOption++;
                                            }
                                            textScroll = (short) (Screen.width >> 1);
                                        }
                                        // The subState 0 branch of update() reads this back into
                                        // selectedOption, so the unit keeps its menu position
                                        // between turns.
                                        tank.menuOption = (byte) this.selectedOption;
                                        break;
                                    }
                                    case 1: {
                                        Actor soldier = this.soldiers[this.units[this.activeIndex][1]];
                                        soldier.prevMenuOption = (byte) this.selectedOption;
                                        if (Input.isPressed(16896)) {
                                            if (this.selectedOption == 5) {
                                                this.selectedOption = 0;
                                                this.prevOption = soldier.prevMenuOption = (byte) this.selectedOption;
                                            }
                                            textScroll = (short) (Screen.width >> 1);
                                        } else if (Input.isPressed(8200)) {
                                            this.selectedOption = 5;
                                            textScroll = (short) (Screen.width >> 1);
                                        } else if (Input.isPressed(32800)) {
                                            if (this.selectedOption > 0 && this.selectedOption != 5) {
                                                this.selectedOption--;
                                            }
                                            textScroll = (short) (Screen.width >> 1);
                                        } else if (Input.isPressed(65664)) {
                                            // The soldier menu has only options 0 to 3, against 0
                                            // to 4 for tanks.
                                            if (this.selectedOption < 3 && this.selectedOption != 5) {
                                                this.selectedOption++;
                                            }
                                            textScroll = (short) (Screen.width >> 1);
                                        }
                                        soldier.menuOption = (byte) this.selectedOption;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Confirm: each option starts an action, opens a list, or shows an
                                // 8-frame tip and leaves the turn as it was. waitLimit 3 makes the
                                // effect of a chosen attack wait three updates in subState 4
                                // before it spawns.
                                if (Input.isPressed(131136)) {
                                    this.waitingAnim = true;
                                    this.waitLimit = 3;
                                    int idx = this.units[this.activeIndex][1];
                                    if (this.unitKind == 0) {
                                        ItemAdvanced[] weapons = this.tanks[idx].weapons;
                                        switch (this.selectedOption) {
                                            case 0:
                                                if (weapons[0] == null) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u65e0\u4e3b\u70ae";
                                                    return;
                                                }
                                                // Element 1 of the main gun's getStats() array is
                                                // checked as ammo; applyPlayerAction() lowers it
                                                // after each shot.
                                                if (this.tanks[idx].weapons[0].getStats()[1] <= 0) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u6ca1\u6709\u5f39\u836f";
                                                    return;
                                                }
                                                this.currentWeapon = weapons[0];
                                                this.animType = this.currentWeapon.animType;
                                                this.weaponSlot = 0;
                                                this.actionPose = 1;
                                                this.sprites[this.tanks[idx].spriteIndex].setFrameRange(0, 1, 0);
                                                this.sprites[this.tanks[idx].spriteIndex].setNextFrameRange(0, 1, 0);
                                                this.actionType = 0;
                                                this.prepareAttack();
                                                break;
                                            case 1:
                                                if (weapons[1] == null) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u65e0\u526f\u70ae";
                                                    return;
                                                }
                                                this.currentWeapon = weapons[1];
                                                this.animType = this.currentWeapon.animType;
                                                this.weaponSlot = 1;
                                                this.actionPose = 2;
                                                this.actionType = 1;
                                                this.prepareAttack();
                                                break;
                                            case 2: {
                                                if (weapons[2] == null) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u65e0\u5bfc\u5f39\u53d1\u5c04\u67b6";
                                                    return;
                                                }
                                                this.currentWeapon = weapons[2];
                                                this.weaponSlot = 2;
                                                this.actionPose = 3;
                                                this.actionType = 2;
                                                this.sprites[this.tanks[idx].spriteIndex].setFrameRange(0, 3, 0);
                                                this.sprites[this.tanks[idx].spriteIndex].setNextFrameRange(0, 3, 0);
                                                this.missileList = null;
                                                this.missileIndexes = null;
                                                // Collects the missiles from the tank bag, meaning
                                                // type 2 items in slot 4, and keeps each one's bag
                                                // index so counts and consumption refer to the right
                                                // stack. Both arrays grow by one per match.
                                                Item[] tankItems = Player.tankItems;
                                                for (int i = 0; i < tankItems.length; i++) {
                                                    if (tankItems[i] != null && tankItems[i].type == 2
                                                            && tankItems[i].slot == 4) {
                                                        Consumable missile = (Consumable) tankItems[i];
                                                        if (this.missileList == null) {
                                                            this.missileList = new Consumable[1];
                                                            this.missileIndexes = new int[1];
                                                            this.missileList[0] = missile;
                                                            this.missileIndexes[0] = i;
                                                        } else {
                                                            Consumable[] oldList = this.missileList;
                                                            int[] oldIndexes = this.missileIndexes;
                                                            this.missileList = new Consumable[oldList.length + 1];
                                                            this.missileIndexes = new int[oldIndexes.length + 1];
                                                            System.arraycopy(oldList, 0, this.missileList, 0,
                                                                    oldList.length);
                                                            System.arraycopy(oldIndexes, 0, this.missileIndexes, 0,
                                                                    oldIndexes.length);
                                                            this.missileList[this.missileList.length - 1] = missile;
                                                            this.missileIndexes[this.missileIndexes.length - 1] = i;
                                                        }
                                                    }
                                                }
                                                if (this.missileList != null) {
                                                    // For example, with a 320 px screen, a 200 px
                                                    // background and a 16 px font this gives (320 - 200
                                                    // - 12) / 17 = 6 rows.
                                                    this.pageSize = (Screen.height - this.background.getHeight() - 12)
                                                            / (ChipData.font.getHeight() + 1);
                                                }
                                                if (this.missileList == null) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u6ca1\u6709\u5f39\u836f";
                                                    break;
                                                }
                                                this.scrollIndex = 0;
                                                this.scrollOffset = 0;
                                                this.subState = 2;
                                                this.menuSprite.setAction(0);
                                                break;
                                            }
                                            case 3:
                                                this.actionPose = 4;
                                                this.openItemMenu();
                                                break;
                                            case 4:
                                                // Tanks can change vehicle only while canRide is
                                                // set; the soldier menu calls swapVehicle()
                                                // directly.
                                                if (canRide) {
                                                    this.swapVehicle();
                                                    break;
                                                }
                                                tipTimer = 8;
                                                tipMessage = "\u4e0d\u53ef\u8fdb\u884c\u4e58\u964d";
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        ItemAdvanced[] weapons = this.soldiers[idx].weapons;
                                        switch (this.selectedOption) {
                                            case 0:
                                                if (weapons[0] == null) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u6ca1\u6709\u88c5\u5907\u6b66\u5668";
                                                    return;
                                                }
                                                this.currentWeapon = weapons[0];
                                                this.animType = this.currentWeapon.animType;
                                                this.weaponSlot = 0;
                                                this.actionPose = 1;
                                                this.actionType = 3;
                                                this.prepareAttack();
                                                break;
                                            case 1:
                                                this.actionPose = 2;
                                                this.openItemMenu();
                                                break;
                                            case 2:
                                                this.swapVehicle();
                                                break;
                                            case 3:
                                                if (canEscape) {
                                                    // The escape succeeds when a Util.random(0, 100)
                                                    // roll reaches 65 minus Player.escapeBonus; with a
                                                    // bonus of 15, any roll of 50 or more escapes. A
                                                    // failed attempt costs the turn through endTurn().
                                                    if (Util.random(0, 100) >= 65 - Player.escapeBonus) {
                                                        this.phase = 9;
                                                        break;
                                                    }
                                                    tipTimer = 8;
                                                    tipMessage = "\u9003\u8dd1\u5931\u8d25";
                                                    this.endTurn();
                                                    break;
                                                }
                                                tipTimer = 8;
                                                tipMessage = "\u4e0d\u53ef\u8fdb\u884c\u9003\u8dd1";
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Option 5 reaches no case in the switches above. With
                                    // canUseSpecial set it jumps to phase 8, where update() leaves
                                    // the battle.
                                    if (this.selectedOption == 5) {
                                        if (canUseSpecial) {
                                            this.phase = 8;
                                            this.specialUsed = true;
                                            return;
                                        }
                                        tipTimer = 8;
                                        tipMessage = "\u8be5\u5267\u60c5\u4e0d\u80fd\u4f7f\u7528\u7a76\u7ea7\u529f\u80fd";
                                    }
                                }
                            }
                            return;
                        case 1:
                            // The 524288 mask returns to the command menu, but the rest of this
                            // branch still runs for the same press.
                            if (Input.isPressed(524288)) {
                                this.subState = 0;
                            }
                            if (this.itemList != null) {
                                if (Input.isPressed(16896)) {
                                    // Moving forward first walks the highlight to the last visible
                                    // row and then scrolls the page. With 10 items and a page of
                                    // 6, scrollIndex stops at 5 and scrollOffset at 4, which
                                    // reaches item 9.
                                    if (this.pageSize < this.itemList.length) {
                                        if (this.scrollIndex < this.pageSize - 1) {
                                            this.scrollIndex++;
                                            textScroll = (short) (Screen.width >> 1);
                                            return;
                                        }
                                        if (this.scrollOffset < this.itemList.length - this.pageSize) {
                                            this.scrollOffset++;
                                            textScroll = (short) (Screen.width >> 1);
                                            return;
                                        }
                                    } else if (this.scrollIndex < this.itemList.length - 1) {
                                        this.scrollIndex++;
                                        textScroll = (short) (Screen.width >> 1);
                                        return;
                                    }
                                } else if (Input.isPressed(8200)) {
                                    // Moving back first walks the highlight up the page, then
                                    // scrolls the page back one row at a time.
                                    if (this.scrollIndex > 0) {
                                        this.scrollIndex--;
                                        textScroll = (short) (Screen.width >> 1);
                                        return;
                                    }
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                        textScroll = (short) (Screen.width >> 1);
                                        return;
                                    }
                                } else if (Input.isPressed(131136)) {
                                    // Items of effectType 3 act on enemies (actionType 4) and all
                                    // other types on party units (actionType 5). All-target items,
                                    // or a single candidate, skip target selection and start the
                                    // animation at once.
                                    Consumable item = this.itemList[this.scrollIndex + this.scrollOffset];
                                    this.targetKind = item.targetMode;
                                    if (item.effectType == 3) {
                                        this.targetsEnemy = true;
                                        this.actionType = 4;
                                    } else {
                                        this.targetsEnemy = false;
                                        this.actionType = 5;
                                    }
                                    this.animType = item.animType;
                                    this.targetIndex = this.pickTargetIndex();
                                    if (this.targetKind == 1 || this.isSingleTarget()) {
                                        this.startAnim();
                                        return;
                                    }
                                    this.subState = 3;
                                }
                            }
                            return;
                        case 2:
                            if (Input.isPressed(524288)) {
                                this.subState = 0;
                            }
                            // An empty missile list takes no key; keyState is cleared before
                            // returning.
                            if (this.missileList == null) {
                                Input.keyState = 0;
                                return;
                            }
                            if (Input.isPressed(16896)) {
                                if (this.pageSize < this.missileList.length) {
                                    if (this.scrollIndex < this.pageSize - 1) {
                                        this.scrollIndex++;
                                        return;
                                    }
                                    if (this.scrollOffset < this.missileList.length - this.pageSize) {
                                        this.scrollOffset++;
                                    }
                                    return;
                                }
                                if (this.scrollIndex < this.missileList.length - 1) {
                                    this.scrollIndex++;
                                }
                                return;
                            }
                            if (Input.isPressed(8200)) {
                                if (this.scrollIndex > 0) {
                                    this.scrollIndex--;
                                    return;
                                }
                                if (this.scrollOffset > 0) {
                                    this.scrollOffset--;
                                }
                                return;
                            }
                            // The chosen missile's animType replaces the launcher's.
                            // prepareAttack() still takes the target mode from the launcher's
                            // getTargetInfo().
                            if (Input.isPressed(393280)) {
                                this.animType = this.missileList[this.scrollIndex + this.scrollOffset].animType;
                                this.prepareAttack();
                            }
                            return;
                        case 3:
                            // Back returns to where the action came from: items go to subState 1,
                            // gun or soldier weapon attacks to the command menu, and missiles to
                            // the missile list.
                            if (Input.isPressed(524288)) {
                                if (this.actionType != 4 && this.actionType != 5) {
                                    if (this.actionType != 0 && this.actionType != 1 && this.actionType != 3) {
                                        if (this.actionType == 2) {
                                            this.subState = 2;
                                        }
                                        return;
                                    }
                                    this.subState = 0;
                                    return;
                                }
                                this.subState = 1;
                                return;
                            }
                            // Only single-target enemy selection takes keys here. The 16896 and
                            // 8200 masks step forward and backward, with wrap-around, to the next
                            // enemy that is alive, unguarded and not fled, and the target stays
                            // put when there is none.
                            if (this.targetsEnemy) {
                                if (this.targetKind == 0) {
                                    if (Input.isPressed(16896)) {
                                        int next = (this.targetIndex + 1) % this.enemies.length;
                                        int found = this.targetIndex;
                                        while (next != this.targetIndex) {
                                            if (!this.enemies[next].dead && !this.enemies[next].guarded
                                                    && !this.enemies[next].fled) {
                                                found = next;
                                                break;
                                            }
                                            next++;
                                            next %= this.enemies.length;
                                        }
                                        this.targetIndex = found;
                                        return;
                                    }
                                    if (Input.isPressed(8200)) {
                                        int prev = this.targetIndex - 1;
                                        if (prev < 0) {
                                            prev = this.enemies.length - 1;
                                        }
                                        int found = this.targetIndex;
                                        while (prev != this.targetIndex) {
                                            if (!this.enemies[prev].dead && !this.enemies[prev].guarded
                                                    && !this.enemies[prev].fled) {
                                                found = prev;
                                                break;
                                            }
                                            if (--prev < 0) {
                                                prev = this.enemies.length - 1;
                                            }
                                        }
                                        this.targetIndex = found;
                                        return;
                                    }
                                    if (Input.isPressed(393280)) {
                                        this.startAnim();
                                    }
                                }
                                return;
                            }
                            // Party targets cycle over living units with wrap-around. When the
                            // search comes back to the current target, targetIndex falls back to
                            // 0.
                            if (Input.isPressed(16896)) {
                                int next = this.targetIndex + 1;
                                if (next >= this.units.length) {
                                    next = 0;
                                }
                                int found;
                                search: while (true) {
                                    if (next == this.targetIndex) {
                                        found = 0;
                                        break;
                                    }
                                    switch (this.units[next][0]) {
                                        case 0:
                                            if (!this.tanks[this.units[next][1]].dead) {
                                                found = next;
                                                break search;
                                            }
                                            break;
                                        case 1:
                                            if (!this.soldiers[this.units[next][1]].dead) {
                                                found = next;
                                                break search;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    next++;
                                    next %= this.units.length;
                                }
                                this.targetIndex = found;
                                return;
                            }
                            if (Input.isPressed(8200)) {
                                int prev = this.targetIndex - 1;
                                if (prev < 0) {
                                    prev = this.units.length - 1;
                                }
                                int found;
                                search: while (true) {
                                    if (prev == this.targetIndex) {
                                        found = 0;
                                        break;
                                    }
                                    switch (this.units[prev][0]) {
                                        case 0:
                                            if (!this.tanks[this.units[prev][1]].dead) {
                                                found = prev;
                                                break search;
                                            }
                                            break;
                                        case 1:
                                            if (!this.soldiers[this.units[prev][1]].dead) {
                                                found = prev;
                                                break search;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (--prev < 0) {
                                        prev = this.units.length - 1;
                                    }
                                }
                                this.targetIndex = found;
                                return;
                            }
                            if (Input.isPressed(393280)) {
                                // Only the fit is checked here; the item takes effect in update()
                                // once the animation reaches it. effectType 0 is checked against
                                // soldier hp, 1 against tank armor and 2 against main-gun ammo
                                // (a tank with no main gun counts as full). All-target items
                                // (targetMode 1) skip the already-full check.
                                Consumable item = this.itemList[this.scrollIndex + this.scrollOffset];
                                switch (item.effectType) {
                                    case 0:
                                        if (this.units[this.targetIndex][0] == 1) {
                                            Actor soldier = this.soldiers[this.units[this.targetIndex][1]];
                                            if (item.targetMode != 1 && soldier.hp >= soldier.getMaxValue()) {
                                                tipTimer = 8;
                                                tipMessage = "\u751f\u547d\u5df2\u6ee1\u65e0\u9700\u6062\u590d";
                                                return;
                                            }
                                            this.startAnim();
                                            return;
                                        }
                                        tipTimer = 8;
                                        tipMessage = "\u8be5\u836f\u54c1\u4e0d\u80fd\u4f5c\u7528\u4e8e\u6218\u8f66";
                                        return;
                                    case 1:
                                    case 2:
                                        if (this.units[this.targetIndex][0] == 0) {
                                            Tank tank = this.tanks[this.units[this.targetIndex][1]];
                                            if (item.effectType == 2) {
                                                if (item.targetMode != 1 && (tank.weapons[0] == null
                                                        || tank.weapons[0].values[1] >= tank.weapons[0].getMaxAmmo())) {
                                                    tipTimer = 8;
                                                    tipMessage = "\u5f39\u836f\u91cf\u5df2\u6ee1";
                                                    return;
                                                }
                                                this.startAnim();
                                                return;
                                            }
                                            if (item.targetMode != 1 && tank.armor >= tank.getMaxValue()) {
                                                tipTimer = 8;
                                                tipMessage = "\u88c5\u7532\u5df2\u6ee1\u65e0\u9700\u6062\u590d";
                                                return;
                                            }
                                            this.startAnim();
                                            return;
                                        }
                                        tipTimer = 8;
                                        tipMessage = "\u8be5\u836f\u54c1\u4e0d\u80fd\u4f5c\u7528\u4e8e\u4eba\u8eab\u4e0a";
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 6:
                    // The rewards stay up until moneySprite has reached its last frame; after that
                    // any key leaves the battle.
                    if (this.moneySprite.getFrame() >= this.moneySprite.getFrameCount() - 1) {
                        this.manager.changeScreen(1201, 0, 1601, null);
                    }
                    return;
                case 7:
                    // After a defeat any key changes the screen at once; the escape phase passes 1
                    // instead of 0 as the second argument.
                    this.manager.changeScreen(1201, 0, 1601, null);
                    return;
                case 8:
                    return;
                case 9:
                    this.manager.changeScreen(1201, 1, 1601, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the battle by one step: the script hook, the time bars, the enemy's turn, the party
     * unit's effect, and finally the end-of-turn check at the bottom. A running script or an open
     * tip stops it at once.
     */
    public final void update() {
        if (this.scriptPause == 1) {
            return;
        }
        if (tipTimer > 0) {
            return;
        }
        phaseSwitch: switch (this.phase) {
            case 1: {
                // a script takes over once the watched enemy has lost enough hp
                if (this.host != null && hookHpLoss >= 0) {
                    // The watched enemy is the one whose id equals hookEnemyId. With maxHp 300, hp
                    // 180 and hookHpLoss 100, it has lost 120, so the script runs. scriptPause
                    // stays 1 until the script answers with returnState.
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null && this.enemies[i].id == hookEnemyId
                                && this.enemies[i].maxHp - this.enemies[i].hp >= hookHpLoss) {
                            this.savedScriptPause = this.scriptPause;
                            this.scriptPause = 1;
                            this.host.call("main");
                            return;
                        }
                    }
                }
                // A bar fills in 83 / speed ticks scaled onto 0 to 95. With speed 10, ticksNeeded
                // is 8 and tick 8 gives 8 * 95 / 8 = 95, so the turn comes on the ninth update
                // after a reset. Party units are checked before enemies, the first full bar wins,
                // and dead units keep their ticks frozen.
                int speed = 0;
                for (int i = 0; i < this.unitTicks.length; i++) {
                    switch (this.units[i][0]) {
                        case 0: {
                            Tank tank = this.tanks[this.units[i][1]];
                            if (tank.dead) {
                                continue;
                            }
                            // A tank's speed is element 5 of its weapons[3] stats plus the shared
                            // Tank.speedBonus. A tank with no weapons array counts as speed 1.
                            speed = tank.weapons != null ? tank.weapons[3].getStats()[5] + Tank.speedBonus : 1;
                            break;
                        }
                        case 1: {
                            Actor soldier = this.soldiers[this.units[i][1]];
                            if (soldier.dead) {
                                continue;
                            }
                            speed = soldier.speed + Actor.speedBonus;
                            break;
                        }
                        default:
                            break;
                    }
                    int ticksNeeded = 83 / speed;
                    this.unitProgress[i] = this.unitTicks[i] * 95 / ticksNeeded;
                    this.unitTicks[i]++;
                    if (this.unitProgress[i] >= 95) {
                        // The bar is capped at 95 for drawing. focusStep 2 and subState 6 make
                        // paint() play the menu opening animation first, and then the command menu
                        // shows.
                        this.activeIndex = i;
                        this.unitProgress[i] = 95;
                        this.phase = 3;
                        this.focusStep = 2;
                        this.subState = 6;
                        this.selectedOption = 0;
                        this.unitKind = this.units[this.activeIndex][0];
                        // status effects at the start of the unit's turn
                        boolean keepsTurn;
                        switch (this.units[this.activeIndex][0]) {
                            case 0: {
                                Tank tank = this.tanks[this.units[this.activeIndex][1]];
                                keepsTurn = true;
                                // For tanks, status bit 8 deals 5 minus Tank.fireResist each turn
                                // (not below 0), bit 2 is cleared and costs this turn, and bit 4
                                // deals 5 per turn and clears once statusTurns passes 2.
                                if ((tank.status & 8) != 0) {
                                    tank.takeDamage(Math.max(5 - Tank.fireResist, 0), true);
                                }
                                if ((tank.status & 2) != 0) {
                                    tank.status &= ~2;
                                    tank.updateStatus();
                                    keepsTurn = false;
                                }
                                if ((tank.status & 4) != 0) {
                                    tank.takeDamage(5, true);
                                    tank.statusTurns++;
                                    if (tank.statusTurns > 2) {
                                        tank.status &= ~4;
                                        tank.updateStatus();
                                    }
                                }
                                break;
                            }
                            case 1: {
                                Actor soldier = this.soldiers[this.units[this.activeIndex][1]];
                                keepsTurn = true;
                                // For soldiers, bit 0x20 is cleared and costs this turn. Bit 4
                                // takes 5% of current hp plus 1 (hp 200 loses 11) and clears after
                                // statusTurns passes 2. Bit 0x10 takes (5 - Actor.poisonResist,
                                // not below 0)% of hp plus 1 every turn.
                                if ((soldier.status & 0x20) != 0) {
                                    soldier.status &= ~0x20;
                                    soldier.refreshStatus();
                                    keepsTurn = false;
                                }
                                if ((soldier.status & 4) != 0) {
                                    soldier.changeHp(-(soldier.hp * 5 / 100 + 1));
                                    soldier.statusTurns++;
                                    if (soldier.statusTurns > 2) {
                                        soldier.status &= ~4;
                                        soldier.refreshStatus();
                                    }
                                }
                                if ((soldier.status & 0x10) != 0) {
                                    soldier.changeHp(-(soldier.hp * Math.max(0, 5 - Actor.poisonResist) / 100 + 1));
                                }
                                break;
                            }
                            default:
                                keepsTurn = false;
                                break;
                        }
                        // A skipped turn resets the bar and returns to phase 1 here, before the
                        // popup check below, so savedPhase then records 1 instead of 3.
                        if (!keepsTurn) {
                            this.endTurn();
                        }
                        // actionType 6 marks a status popup. If a tick changed shownValue, phase 4
                        // shows it, and the bottom of update() restores savedPhase once
                        // drawDamage() reports the popup finished.
                        this.targetsEnemy = false;
                        this.actionType = 6;
                        switch (this.units[this.activeIndex][0]) {
                            case 0:
                                if (this.tanks[this.units[this.activeIndex][1]].shownValue != 0) {
                                    this.savedPhase = this.phase;
                                    this.phase = 4;
                                    this.effectsFinished = true;
                                    this.tanks[this.units[this.activeIndex][1]].popupOffsetY = 0;
                                }
                                break;
                            case 1:
                                if (this.soldiers[this.units[this.activeIndex][1]].shownValue != 0) {
                                    this.savedPhase = this.phase;
                                    this.phase = 4;
                                    this.effectsFinished = true;
                                    this.soldiers[this.units[this.activeIndex][1]].popupOffsetY = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Leaving the whole phase switch means enemy bars do not advance on the
                        // update that gave a party unit its turn.
                        break phaseSwitch;
                    }
                }
                // Enemy bars use each enemy's own speed, and the first full bar takes the turn.
                // The break statements below leave this loop, not the phase switch.
                for (int i = 0; i < this.enemyTicks.length; i++) {
                    if (this.enemies[i] != null && !this.enemies[i].dead && !this.enemies[i].fled) {
                        int ticksNeeded = 83 / this.enemies[i].speed;
                        this.enemyProgress[i] = this.enemyTicks[i] * 95 / ticksNeeded;
                        this.enemyTicks[i]++;
                        if (this.enemyProgress[i] >= 95) {
                            this.enemyProgress[i] = 95;
                            this.phase = 2;
                            this.enemyStep = 2;
                            this.activeIndex = i;
                            // The enemy flees when Util.random(0, 1000) comes out below
                            // fleeChance: it is marked fled, a tip names it, the turn ends, and
                            // checkBattleEnd() finishes the battle if no enemy remains.
                            if (Util.random(0, 1000) < this.enemies[this.activeIndex].fleeChance) {
                                this.enemies[this.activeIndex].fled = true;
                                tipTimer = 8;
                                tipMessage = new StringBuffer().append("\u80c6\u5c0f\u7684")
                                        .append(this.enemies[this.activeIndex].name).append("\u9003\u8dd1\u4e86")
                                        .toString();
                                this.endTurn();
                                this.checkBattleEnd();
                                break;
                            }
                            Enemy enemy = this.enemies[this.activeIndex];
                            boolean keepsTurn = true;
                            // Bit 0x20 is cleared and costs the turn. Each damage bit takes 5% of
                            // current hp plus 1 (hp 80 loses 5). Bits 8, 2 and 4 clear after their
                            // own counter passes 2, while 0x10 stays.
                            if ((enemy.status & 0x20) != 0) {
                                enemy.status &= ~0x20;
                                enemy.refreshStatus();
                                keepsTurn = false;
                            }
                            if ((enemy.status & 8) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.burnTurns++;
                                if (enemy.burnTurns > 2) {
                                    enemy.status &= ~8;
                                    enemy.refreshStatus();
                                }
                            }
                            if ((enemy.status & 2) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.poisonTurns++;
                                if (enemy.poisonTurns > 2) {
                                    enemy.status &= ~2;
                                    enemy.refreshStatus();
                                }
                            }
                            if ((enemy.status & 4) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.bleedTurns++;
                                if (enemy.bleedTurns > 2) {
                                    enemy.status &= ~4;
                                    enemy.refreshStatus();
                                }
                            }
                            if ((enemy.status & 0x10) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                            }
                            if (!keepsTurn) {
                                this.endTurn();
                            }
                            // A status change on the enemy goes through phase 4 like the party
                            // case. targetsEnemy makes drawDamage() draw the popup over the enemy.
                            if (this.enemies[this.activeIndex].shownValue != 0) {
                                this.targetsEnemy = true;
                                this.savedPhase = this.phase;
                                this.phase = 4;
                                this.actionType = 6;
                                this.effectsFinished = true;
                                this.enemies[this.activeIndex].popupOffsetY = 0;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2:
                switch (this.enemyStep) {
                    case 1: {
                        switch (this.approachStep) {
                            // Step 0 only lasts one update; it gives the melee enemy a frame at
                            // the approach position before the effect starts.
                            case 0:
                                this.approachStep = 1;
                                break;
                            case 1: {
                                Enemy enemy = this.enemies[this.activeIndex];
                                Sprite enemySprite = this.sprites[enemy.spriteIndex];
                                // The enemy sprite goes back to action 0 whenever its current
                                // action reaches the last frame.
                                if (enemySprite.getFrame() >= enemySprite.getFrameCount() - 1) {
                                    enemySprite.setAction(0);
                                }
                                int skill = enemy.skillIndex;
                                // Once per turn, after impact, the enemy plays pose 0 for skills
                                // with a non-zero element 2 (the heals of applyEnemyHeal()) and
                                // pose 1 otherwise.
                                if (!this.effectsFinished && this.impactReached && this.firstFrame) {
                                    if (skill != -1 && enemy.skills[skill][2] != 0) {
                                        this.actionPose = 0;
                                    } else {
                                        this.actionPose = 1;
                                    }
                                    enemySprite.setAction(this.actionPose);
                                    this.firstFrame = false;
                                }
                                // After impact the step pauses for waitLimit updates, the enemy's
                                // attackDelay, before the projectiles move again.
                                // drawProjectiles() hides them during this pause.
                                if (this.impactReached && this.waitFrames++ < this.waitLimit) {
                                    break;
                                }
                                // Heal skills retarget to the weakest enemy, while attacks start
                                // the party's hurt animation. needsTarget limits this to once per
                                // turn.
                                if (this.needsTarget) {
                                    if (skill != -1 && enemy.skills[skill][2] != 0) {
                                        this.targetWeakestEnemy();
                                    } else {
                                        this.playHurtAnimation();
                                    }
                                    this.needsTarget = false;
                                }
                                // The first call sets up the opening stage of the animation and
                                // spawns it; later calls move the projectiles until
                                // updateProjectiles() reports them gone.
                                if (this.spawnPending) {
                                    this.setSpawnParams(this.animType, firstStageOf(this.animType));
                                    this.spawnProjectiles();
                                } else {
                                    this.updateProjectiles();
                                }
                                if (this.effectsFinished) {
                                    this.updateUnitStates();
                                    enemySprite.setAction(0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Damage or healing lands when updateProjectiles() raises actionReady, and
                        // a negative targetIndex skips it. actionDone then lets drawProjectiles()
                        // show the popups.
                        if (this.actionReady) {
                            if (this.targetIndex >= 0) {
                                if (this.targetsEnemy) {
                                    this.applyEnemyHeal();
                                } else {
                                    this.applyEnemyAttack();
                                }
                            }
                            this.actionDone = true;
                            this.actionReady = false;
                        }
                        break;
                    }
                    case 2: {
                        Enemy enemy = this.enemies[this.activeIndex];
                        // One random skill is tried. It is used only when its element 0 is
                        // positive and Util.random(0, 10) falls below its element 1; otherwise
                        // skillIndex -1 means a plain attack. Element 7 gives the animation and
                        // element 3 the target mode.
                        int pick = Util.random(0, enemy.skills.length - 1);
                        if (enemy.skills[pick][0] > 0) {
                            if (Util.random(0, 10) < enemy.skills[pick][1]) {
                                enemy.skillIndex = pick;
                            } else {
                                enemy.skillIndex = -1;
                            }
                        } else {
                            enemy.skillIndex = -1;
                        }
                        int skill = enemy.skillIndex;
                        if (skill == -1) {
                            this.animType = -1;
                            this.targetKind = 0;
                        } else {
                            this.animType = enemy.skills[skill][7];
                            this.targetKind = enemy.skills[skill][3];
                        }
                        // All-target skills keep targetIndex 0 as a placeholder, while single
                        // attacks pick a random living party unit.
                        if (skill != -1 && enemy.skills[skill][3] != 0) {
                            this.targetsEnemy = false;
                            this.targetIndex = 0;
                        } else {
                            this.targetsEnemy = false;
                            this.targetIndex = this.randomLivingUnit();
                        }
                        this.waitLimit = enemy.attackDelay;
                        // Melee enemies step next to the target's battle position: 55 px to its
                        // left and 5 px lower. Ranged enemies skip the approach step.
                        if (enemy.isMelee()) {
                            this.approachStep = 0;
                            switch (this.units[this.targetIndex][0]) {
                                case 0:
                                    this.approachX = this.tanks[this.units[this.targetIndex][1]].battleX - 55;
                                    this.approachY = this.tanks[this.units[this.targetIndex][1]].battleY + 5;
                                    break;
                                case 1:
                                    this.approachX = this.soldiers[this.units[this.targetIndex][1]].battleX - 55;
                                    this.approachY = this.soldiers[this.units[this.targetIndex][1]].battleY + 5;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.approachStep = 1;
                        }
                        this.enemyStep = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.subState) {
                    // Copies the unit's stored menu position into the menu fields on every update.
                    // handleInput() writes the unit's fields, so the two stay in step.
                    case 0:
                        switch (this.unitKind) {
                            case 0:
                                this.selectedOption = this.tanks[this.units[this.activeIndex][1]].menuOption;
                                this.prevOption = this.tanks[this.units[this.activeIndex][1]].prevMenuOption;
                                break;
                            case 1:
                                this.selectedOption = this.soldiers[this.units[this.activeIndex][1]].menuOption;
                                this.prevOption = this.soldiers[this.units[this.activeIndex][1]].prevMenuOption;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // After waitLimit updates the effect spawns and then advances on each
                        // update. Targeted enemies shift 1 or 3 px on alternate frames between
                        // impact and the end of the effects.
                        if (this.waitingAnim) {
                            if (this.waitFrames++ >= this.waitLimit) {
                                if (this.spawnPending) {
                                    this.setSpawnParams(this.animType, firstStageOf(this.animType));
                                    this.spawnProjectiles();
                                } else {
                                    this.updateProjectiles();
                                }
                                if (!this.effectsFinished && this.impactReached) {
                                    if (this.frameCounter % 2 == 0) {
                                        this.shakeOffset = 1;
                                    } else {
                                        this.shakeOffset = 3;
                                    }
                                } else {
                                    this.shakeOffset = 0;
                                }
                                if (this.effectsFinished) {
                                    this.updateUnitStates();
                                }
                            }
                            // Enemy-directed actions go through applyPlayerAction(); items used on
                            // party units are applied right here.
                            if (this.actionReady) {
                                if (this.targetsEnemy) {
                                    this.applyPlayerAction();
                                } else {
                                    // Items used on party units are charged only when they apply,
                                    // once, to the bag of the unit that used them. Tanks accept any
                                    // item, soldiers only sub-kinds 0 and 1. All-target items reach
                                    // every living unit.
                                    Consumable item = this.itemList[this.scrollIndex + this.scrollOffset];
                                    boolean applied = false;
                                    for (int i = 0; i < this.units.length; i++) {
                                        Player unit = this.units[i][0] == 1 ? this.soldiers[this.units[i][1]]
                                                : this.tanks[this.units[i][1]];
                                        if (this.targetKind == 1 ? unit.dead : i != this.targetIndex) {
                                            continue;
                                        }
                                        switch (this.units[i][0]) {
                                            case 0:
                                                Consumable.applyToTank(this.tanks[this.units[i][1]], item);
                                                applied = true;
                                                break;
                                            case 1:
                                                switch (item.slot) {
                                                    case 0:
                                                    case 1:
                                                        Consumable.applyToActor(
                                                                this.soldiers[this.units[i][1]], item);
                                                        applied = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (applied) {
                                        this.consumeItem(this.scrollIndex + this.scrollOffset, this.units[this.activeIndex][0]);
                                    }
                                }
                                this.actionDone = true;
                                this.actionReady = false;
                            }
                        }
                        break;
                    case 5:
                        this.updateBomb();
                        break;
                    default:
                        break;
                }
                break;
            // Stops the screen and switches away. After option 5 the third changeScreen argument
            // is 1; after a defeat with canUseSpecial it is 0.
            case 8:
                this.running = false;
                this.ready = false;
                if (this.specialUsed) {
                    this.manager.changeScreen(1901, 1601, 1, null);
                    break;
                }
                this.manager.changeScreen(1901, 1601, 0, null);
                break;
            default:
                break;
        }
        // Runs once the effects and the popups are both done. A status popup (actionType 6)
        // returns to the phase saved before it; any other action ends the turn, checks for victory
        // or defeat, and may free a guarded enemy.
        if (this.effectsFinished && this.turnReady) {
            if (this.actionType == 6) {
                this.phase = this.savedPhase;
                this.resetAnimState();
            } else {
                this.endTurn();
                this.checkBattleEnd();
                this.releaseGuard();
            }
            this.menuClosed = false;
        }
    }

    /**
     * Finds the living enemy with the lowest hp, with ties going to the later index, and points
     * targeting at it. With hp 40, 25 and 25 it picks index 2. Index 0 is kept when no other enemy
     * is alive.
     */
    private void targetWeakestEnemy() {
        int bestIndex = 0;
        for (int i = 1; i < this.enemies.length; i++) {
            if (!this.enemies[i].dead
                    && (this.enemies[bestIndex].dead || this.enemies[i].hp <= this.enemies[bestIndex].hp)) {
                bestIndex = i;
            }
        }
        this.targetsEnemy = true;
        this.targetIndex = bestIndex;
    }

    /**
     * Puts party sprites into their hurt action, 4 for tanks and 3 for soldiers. For a skill with
     * target mode 1 this covers every unit; for a plain or single attack it covers the targeted
     * unit. Other non-zero target modes show nothing.
     */
    private void playHurtAnimation() {
        int skill;
        if ((skill = this.enemies[this.activeIndex].skillIndex) != -1
                && this.enemies[this.activeIndex].skills[skill][3] != 0) {
            if (this.enemies[this.activeIndex].skills[skill][3] == 1) {
                for (int i = 0; i < this.units.length; i++) {
                    switch (this.units[i][0]) {
                        case 0:
                            this.sprites[this.tanks[this.units[i][1]].spriteIndex].setAction(4);
                            break;
                        case 1:
                            this.sprites[this.soldiers[this.units[i][1]].spriteIndex].setAction(3);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (this.targetIndex >= 0) {
            switch (this.units[this.targetIndex][0]) {
                case 0:
                    this.sprites[this.tanks[this.units[this.targetIndex][1]].spriteIndex].setAction(4);
                    return;
                case 1:
                    this.sprites[this.soldiers[this.units[this.targetIndex][1]].spriteIndex].setAction(3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws random slots until one holds a living unit, so callers need at least one party unit
     * alive.
     */
    private int randomLivingUnit() {
        while (true) {
            int candidate = Util.random(0, this.units.length - 1);
            switch (this.units[candidate][0]) {
                case 0:
                    if (!this.tanks[this.units[candidate][1]].dead) {
                        return candidate;
                    }
                    continue;
                case 1:
                    if (!this.soldiers[this.units[candidate][1]].dead) {
                        return candidate;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Heals 20% of maxHp, for example 50 on a 250 hp enemy, either to targetIndex or, for target
     * mode 1, to every living enemy. It acts only for skills with a non-zero element 2, and it
     * sets actionType 7.
     */
    private void applyEnemyHeal() {
        int skill;
        if ((skill = this.enemies[this.activeIndex].skillIndex) != -1
                && this.enemies[this.activeIndex].skills[skill][2] != 0) {
            this.actionType = 7;
            switch (this.enemies[this.activeIndex].skills[skill][3]) {
                case 0:
                    this.enemies[this.targetIndex].changeHp(this.enemies[this.targetIndex].maxHp * 20 / 100);
                    break;
                case 1:
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (!this.enemies[i].dead) {
                            this.enemies[i].changeHp(this.enemies[i].maxHp * 20 / 100);
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Hits one party unit with enemy.attackPower() for a plain attack or a single-target skill, or
     * every living unit for any other target mode, calling attackPower() once per unit hit. It
     * sets targetsEnemy false and actionType 3 so drawDamage() looks at party popups.
     */
    private void applyEnemyAttack() {
        this.targetsEnemy = false;
        this.actionType = 3;
        Enemy enemy = this.enemies[this.activeIndex];
        int skill;
        if ((skill = enemy.skillIndex) == -1 || enemy.skills[skill][3] == 0) {
            switch (this.units[this.targetIndex][0]) {
                case 0:
                    this.tanks[this.units[this.targetIndex][1]].hitBy(enemy.attackPower(), enemy);
                    return;
                case 1:
                    this.soldiers[this.units[this.targetIndex][1]].hitBy(enemy.attackPower(), enemy);
                    break;
                default:
                    break;
            }
            return;
        }
        for (int i = 0; i < this.units.length; i++) {
            switch (this.units[i][0]) {
                case 0:
                    if (!this.tanks[this.units[i][1]].dead) {
                        this.tanks[this.units[i][1]].hitBy(enemy.attackPower(), enemy);
                    }
                    break;
                case 1:
                    if (!this.soldiers[this.units[i][1]].dead) {
                        this.soldiers[this.units[i][1]].hitBy(enemy.attackPower(), enemy);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drives the bomb sequence in subState 5, one step per update, and finishes the turn when the
     * sequence ends.
     */
    private void updateBomb() {
        if (this.bombEffects.size() >= 1) {
            Sprite first = (Sprite) this.bombEffects.elementAt(0);
            // Frame 4 of the first bomb marks impact and starts the shake. Frames 5 and 8 each add
            // a copy at a fixed screen spot, so up to three explosions overlap.
            if (first.getFrame() == 4) {
                this.impactReached = true;
                this.shaking = true;
            } else if (first.getFrame() == 5) {
                Sprite copy = new Sprite(first);
                copy.setPosition(Screen.width >> 1, Screen.height * 5 / 8);
                copy.setAction(0);
                copy.setFrame(0);
                this.bombEffects.addElement(copy);
            } else if (first.getFrame() == 8) {
                Sprite copy = new Sprite(first);
                copy.setPosition(Screen.width / 4, Screen.height * 6 / 8);
                copy.setAction(0);
                copy.setFrame(0);
                this.bombEffects.addElement(copy);
            }
        }
        // Any explosion that has reached its last frame is hidden but stays in the vector until
        // the sequence ends.
        for (int i = 0; i < this.bombEffects.size(); i++) {
            Sprite effect = (Sprite) this.bombEffects.elementAt(i);
            if (effect.getFrame() == effect.getFrameCount() - 1) {
                effect.setVisible(false);
            }
        }
        // The most recently added explosion decides when the sequence ends. Until its last frame,
        // every unfinished explosion advances one frame per update.
        Sprite last = (Sprite) this.bombEffects.elementAt(this.bombEffects.size() - 1);
        if (last != null && last.getFrame() < last.getFrameCount() - 1) {
            if (this.impactReached) {
                if (this.frameCounter % 2 == 0) {
                    this.shakeOffset = 1;
                } else {
                    this.shakeOffset = 3;
                }
            }
            for (int i = 0; i < this.bombEffects.size(); i++) {
                Sprite effect = (Sprite) this.bombEffects.elementAt(i);
                if (effect.getFrame() < effect.getFrameCount() - 1) {
                    effect.nextFrame();
                }
            }
            return;
        }
        // At the end the bomb's actionType 8 hits the enemies, the turn ends, and phase 4 shows
        // the popups, with savedPhase 1. The usual end-of-turn check follows when they finish.
        this.bombEffects.removeAllElements();
        if (this.targetsEnemy) {
            this.applyPlayerAction();
        }
        this.endTurn();
        this.updateUnitStates();
        this.releaseGuard();
        this.savedPhase = this.phase;
        this.phase = 4;
    }

    /**
     * Applies the acting party unit's action to the enemies once its effect has hit: weapon
     * attacks (actionType 0 to 3), enemy-directed items (4) and the bomb (8).
     */
    private void applyPlayerAction() {
        switch (this.actionType) {
            case 0:
            case 1:
            case 2:
            case 3: {
                // A single attack skips a target that died or fled meanwhile. An all-target attack
                // hits every living, unguarded and unfled enemy.
                switch (this.targetKind) {
                    case 0:
                        if (!this.enemies[this.targetIndex].dead && !this.enemies[this.targetIndex].fled) {
                            this.attackEnemy(this.units[this.activeIndex][0], this.units[this.activeIndex][1],
                                    this.enemies[this.targetIndex]);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < this.enemies.length; i++) {
                            if (!this.enemies[i].dead && !this.enemies[i].guarded && !this.enemies[i].fled) {
                                this.attackEnemy(this.units[this.activeIndex][0], this.units[this.activeIndex][1],
                                        this.enemies[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                switch (this.units[this.activeIndex][0]) {
                    case 0: {
                        // A missile shot uses one from its bag stack. When Player.useTankItem()
                        // returns false, the entry is cut from both parallel lists, or both become
                        // null if it was the last.
                        if (this.actionType == 2) {
                            int index = this.scrollIndex + this.scrollOffset;
                            if (!Player.useTankItem(this.missileIndexes[index])) {
                                if (this.missileList.length <= 1) {
                                    this.missileList = null;
                                    this.missileIndexes = null;
                                    return;
                                }
                                Consumable[] oldList = this.missileList;
                                int[] oldIndexes = this.missileIndexes;
                                this.missileList = new Consumable[oldList.length - 1];
                                this.missileIndexes = new int[oldIndexes.length - 1];
                                if (index == 0) {
                                    System.arraycopy(oldList, 1, this.missileList, 0, oldList.length - 1);
                                    System.arraycopy(oldIndexes, 1, this.missileIndexes, 0, oldIndexes.length - 1);
                                    return;
                                }
                                if (index == oldList.length - 1) {
                                    System.arraycopy(oldList, 0, this.missileList, 0, oldList.length - 1);
                                    System.arraycopy(oldIndexes, 0, this.missileIndexes, 0, oldIndexes.length - 1);
                                    return;
                                }
                                System.arraycopy(oldList, 0, this.missileList, 0, index);
                                System.arraycopy(oldList, index + 1, this.missileList, index,
                                        oldList.length - index - 1);
                                System.arraycopy(oldIndexes, 0, this.missileIndexes, 0, index);
                                System.arraycopy(oldIndexes, index + 1, this.missileIndexes, index,
                                        oldIndexes.length - index - 1);
                            }
                            return;
                        }
                        Tank tank = this.tanks[this.units[this.activeIndex][1]];
                        // A main-gun shot lowers the ammo value, element 1 of getStats(), by one,
                        // and never below 0.
                        if (this.actionType == 0 && tank.weapons[0].getStats()[1] > 0) {
                            tank.weapons[0].getStats()[1]--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 4:
                switch (this.targetKind) {
                    case 0:
                        if (!this.enemies[this.targetIndex].fled) {
                            this.useItem(this.enemies[this.targetIndex]);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < this.enemies.length; i++) {
                            if (!this.enemies[i].dead && !this.enemies[i].guarded && !this.enemies[i].fled) {
                                this.useItem(this.enemies[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The item is charged once per use, however many enemies it reached.
                this.consumeItem(this.scrollIndex + this.scrollOffset, this.units[this.activeIndex][0]);
                break;
            case 8:
                for (int i = 0; i < this.enemies.length; i++) {
                    if (!this.enemies[i].dead && !this.enemies[i].fled) {
                        // The bomb passes each enemy's hp plus its defense, in the same way
                        // useItem() adds defense to an item's power.
                        this.enemies[i].takeDamage(this.enemies[i].hp + this.enemies[i].defense, false);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Rolls hit, critical and damage for one attacker against one enemy. For a tank, the hit
     * chance is accuracy plus weapon stat 3 minus evasion (70 + 10 - 20 = 60), and
     * Tank.weaponDamage is scaled by the crew's weaponSkill for the slot. For a soldier, the hit
     * chance is accuracy minus evasion and the critical chance is getStat(0, 4).
     */
    private void attackEnemy(int kind, int unitIdx, Enemy target) {
        switch (kind) {
            case 0: {
                // A missile may carry its special effect: when the roll is within specialChance,
                // the effect is stored in element 5 of the launcher's values and cleared again
                // after the shot.
                if (this.weaponSlot == 2
                        && Util.random(0, 100) <= this.missileList[this.scrollIndex + this.scrollOffset].specialChance) {
                    this.currentWeapon.values[5] = this.missileList[this.scrollIndex + this.scrollOffset].specialEffect;
                }
                Tank tank = this.tanks[unitIdx];
                int slot = this.weaponSlot;
                Actor crew = this.soldiers[this.tanks[unitIdx].crewIndex];
                // popupVisible is set before the hit roll, so a miss still shows its popup, which
                // draws missImage while shownValue is 0.
                target.popupVisible = true;
                int[] weaponInfo = tank.weapons[slot].getStats();
                int hitChance = tank.accuracy + weaponInfo[3] - target.evasion;
                if (Util.random(0, 100) <= hitChance) {
                    int damage = Tank.weaponDamage(slot, weaponInfo[0]);
                    // The critical chance is critRate raised by Tank.critBonus percent (10 at +50%
                    // gives 15). A critical adds damage * (100 + critDamageBonus) / 100, so with
                    // no bonus 40 becomes 80. The crew skill then scales it: 80 at skill 90 gives
                    // 72.
                    if (Util.random(0, 100) <= tank.critRate * (100 + Tank.critBonus) / 100) {
                        damage += damage * (100 + Tank.critDamageBonus) / 100;
                        tank.criticalHit = true;
                    }
                    int total = damage * crew.weaponSkill[slot] / 100;
                    // criticalHit is cleared right after it is read, so the next attack starts
                    // without it.
                    boolean crit = tank.criticalHit;
                    tank.criticalHit = false;
                    // the special effect travels in the top byte of the damage value
                    if (slot == 2 && weaponInfo[5] != 0) {
                        total |= weaponInfo[5] << 24;
                    }
                    tank.weapons[slot].values[5] = 0;
                    target.takeDamage(total, crit);
                }
                return;
            }
            case 1: {
                Actor soldier = this.soldiers[unitIdx];
                target.popupVisible = true;
                int hitChance = soldier.accuracy - target.evasion;
                int damage = Actor.baseDamage(soldier.attack);
                // A soldier rolls for a critical before the hit, so a missed critical still sets
                // and then clears criticalHit.
                if (Util.random(0, 100) <= soldier.getStat(0, 4)) {
                    damage += damage * (100 + Actor.critDamageBonus) / 100;
                    soldier.criticalHit = true;
                }
                boolean crit = soldier.criticalHit;
                soldier.criticalHit = false;
                // The hit roll draws from 1 to 100, while the tank's draws from 0.
                if (Util.random(1, 100) <= hitChance) {
                    target.takeDamage(damage, crit);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the assets in stages, one per call: loadStep picks the stage and then advances. Stage
     * 1 must come before stages 2 to 4, which size arrays from units, and stage 2 builds the
     * enemies from the count of living units. Stages 7 and 9 do nothing, and stage 10 sets
     * loadState to 1. A stage that throws is printed and, because loadStep is not advanced, runs
     * again on the next call.
     */
    public final void load() {
        try {
            if (this.loadStep == 0) {
                this.delNumImage = ImageLoader.loadImage(this.delNumImage, "/battle/ui/delnum.png");
                this.doubleImage = ImageLoader.loadImage(this.doubleImage, "/battle/ui/double.png");
                this.addNumImage = ImageLoader.loadImage(this.addNumImage, "/battle/ui/addnum.png");
                GlobalState.cueFrame = BattleData.createImage("/ui/cueFrame.png");
                this.headImage = ImageLoader.loadImage(this.headImage, "/battle/ui/head.png");
                this.missImage = ImageLoader.loadImage(this.missImage, "/battle/ui/miss.png");
            } else if (this.loadStep == 1) {
                // The missile launch effect is loaded first so its pool index can be stored in
                // each tank's slot-2 weapon below.
                String[] effectNames = {"/daodanfashe"};
                int[] sprIndexes = new int[1];
                // Tanks without crew, and rows of any other kind, are dropped. The kept rows are
                // the same arrays as in BattleData.partyOrder.
                this.units = new int[BattleData.partyOrder.length][2];
                short validCount = 0;
                for (short i = 0; i < BattleData.partyOrder.length; i++) {
                    switch (BattleData.partyOrder[i][0]) {
                        case 0:
                            if (BattleData.tanks[BattleData.partyOrder[i][1]].crewIndex != -1) {
                                break;
                            }
                            continue;
                        case 1:
                            break;
                        default:
                            continue;
                    }
                    this.units[validCount] = BattleData.partyOrder[i];
                    validCount++;
                }
                int[][] validUnits = new int[validCount][2];
                System.arraycopy(this.units, 0, validUnits, 0, validCount);
                this.units = validUnits;
                this.soldiers = BattleData.actors;
                this.tanks = BattleData.tanks;
                for (int i = 0; i < effectNames.length; i++) {
                    sprIndexes[i] = this.addSprite(ImageLoader.loadSprite(
                            new StringBuffer().append("/battle/role").append(effectNames[i]).append(".sprite").toString(),
                            new StringBuffer().append("/battle/role").append(effectNames[i]).append(".png").toString()));
                }
                // slot counts every kept row, so each unit takes the unitX/unitY position of its
                // party slot.
                byte slot = 0;
                for (int i = 0; i < this.units.length; i++) {
                    int unitIdx = this.units[i][1];
                    switch (this.units[i][0]) {
                        case 0:
                            if (this.tanks[unitIdx].crewIndex != -1) {
                                Sprite tankSprite = ImageLoader.loadSprite(SpritePaths.tankSprites[this.tanks[unitIdx].roleId],
                                        SpritePaths.tankImages[this.tanks[unitIdx].roleId]);
                                this.tanks[unitIdx].spriteIndex = this.addSprite(tankSprite);
                                this.tanks[unitIdx].popupVisible = false;
                                this.tanks[unitIdx].shownValue = 0;
                                ItemAdvanced[] weapons = this.tanks[unitIdx].weapons;
                                if (weapons[2] != null) {
                                    weapons[2].effectSprite = sprIndexes[0];
                                }
                                this.tanks[unitIdx].battleX = this.unitX[slot];
                                this.tanks[unitIdx].battleY = this.unitY[slot];
                                break;
                            }
                            continue;
                        case 1: {
                            Sprite soldierSprite = ImageLoader.loadSprite(
                                    SpritePaths.actorSprites[this.soldiers[unitIdx].roleId],
                                    SpritePaths.actorImages[this.soldiers[unitIdx].roleId]);
                            this.soldiers[unitIdx].spriteIndex = this.addSprite(soldierSprite);
                            this.soldiers[unitIdx].popupVisible = false;
                            this.soldiers[unitIdx].shownValue = 0;
                            this.soldiers[unitIdx].battleX = this.unitX[slot];
                            this.soldiers[unitIdx].battleY = this.unitY[slot];
                            break;
                        }
                        default:
                            break;
                    }
                    slot++;
                }
            } else if (this.loadStep == 2) {
                this.createEnemies();
                // The background path uses mapId, which createEnemies() has just updated, so this
                // order is needed.
                this.background = ImageLoader.loadImage(this.background,
                        new StringBuffer().append("/battle/ui/bg").append(mapId).append(".png").toString());
                this.panelSprite = ImageLoader.loadSprite("/battle/ui/sxPanel.sprite", "/battle/ui/sxPanel.png");
                // The font image cache is shared; release() clears it again.
                if (GlobalState.fontImages == null) {
                    GlobalState.fontImages = new Image[5];
                }
                this.fontImage = ImageLoader.loadImage(GlobalState.fontImages[2], "/ui/font2.png");
            } else if (this.loadStep == 3) {
                this.unitTicks = new int[this.units.length];
                this.unitProgress = new int[this.units.length];
            } else if (this.loadStep == 4) {
                // A tank row shows the portrait of the soldier at its crewIndex.
                this.portraits = new Image[this.units.length];
                for (int i = 0; i < this.portraits.length; i++) {
                    int portraitIdx;
                    if (this.units[i][0] == 0) {
                        portraitIdx = SpritePaths.portraitIndex(
                                this.soldiers[this.tanks[this.units[i][1]].crewIndex].getPortraitId());
                    } else {
                        portraitIdx = SpritePaths.portraitIndex(this.soldiers[this.units[i][1]].getPortraitId());
                    }
                    this.portraits[i] = ImageLoader.loadImage(this.portraits[i], SpritePaths.portraits[portraitIdx]);
                }
                this.planBarImage = ImageLoader.loadImage(this.planBarImage, "/battle/ui/planbar.png");
                GlobalState.spBarImage = ImageLoader.loadImage(GlobalState.spBarImage, "/ui/SP.png");
                GlobalState.hpBarImage = ImageLoader.loadImage(GlobalState.hpBarImage, "/ui/HP.png");
            } else if (this.loadStep == 5) {
                // The menu, focus and info sprites are loaded only when missing, but release()
                // nulls them, so a new battle loads them again.
                if (this.menuSprite == null) {
                    this.menuSprite = ImageLoader.loadSprite("/battle/ui/battleMenu.sprite", "/battle/ui/battleMenu.png");
                }
                this.menuSprite.setAction(0);
                if (this.focusSprite == null) {
                    this.focusSprite = ImageLoader.loadSprite("/battle/ui/focusImg.sprite", "/battle/ui/focusImg.png");
                }
                if (this.infoSprite == null) {
                    this.infoSprite = ImageLoader.loadSprite("/battle/ui/jiu.sprite", "/battle/ui/jiu.png");
                }
                this.arrowSprite = ImageLoader.loadSprite("/battle/ui/jiantou.sprite", "/battle/ui/jiantou.png");
            } else if (this.loadStep == 6) {
                this.projectileSprite = ImageLoader.loadSprite("/battle/role/tankSkill.sprite",
                        "/battle/role/tankSkill.png");
                GlobalState.yellowButton = ImageLoader.loadImage(GlobalState.yellowButton, "/ui/yellowB.png");
                this.moneySprite = ImageLoader.loadSprite("/role/moneyEffect.sprite", "/role/moneyEffect.png");
            } else if (this.loadStep == 8) {
                this.enemyFocusSprite = ImageLoader.loadSprite("/battle/ui/enemyFocus.sprite",
                        "/battle/ui/enemyFocus.png");
                this.flashSprite = ImageLoader.loadSprite("/battle/ui/red.sprite", "/battle/ui/red.png");
                GlobalState.statusImage = ImageLoader.loadImage(GlobalState.statusImage, "/ui/status.png");
            } else if (this.loadStep == 10) {
                this.loadState = 1;
            }
            this.loadStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the battlefield, then the phase overlays, then the bottom menu and unit panel, and
     * finally any tip box. It also advances sprite frames and counts down tipTimer, so animations
     * run at the paint rate.
     */
    public final void paint(Graphics g) {
        this.frameCounter++;
        if (this.visible) {
            // During a shake only the background is drawn 2 px off, in alternating directions; the
            // translation is undone before the units are drawn.
            if (this.shaking) {
                int offset = this.frameCounter % 2 == 0 ? 2 : -2;
                g.translate(offset, offset);
            }
            g.drawImage(this.background, 0, 0, 0);
            if (this.shaking) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
            int spriteSlot = 0;
            for (int i = 0; i < this.units.length; i++) {
                switch (this.units[i][0]) {
                    case 0: {
                        Tank tank = this.tanks[this.units[i][1]];
                        spriteSlot = tank.spriteIndex;
                        int tx = tank.battleX;
                        int ty = tank.battleY;
                        // A destroyed tank that still has crew shows action 5 and skips the frame
                        // advance below. Tanks without crew draw no sprite but still advance.
                        if (tank.dead && tank.crewIndex != -1) {
                            this.sprites[spriteSlot].setAction(5);
                            this.sprites[spriteSlot].drawAt(g, tx, ty);
                            continue;
                        }
                        if (tank.crewIndex != -1) {
                            this.sprites[spriteSlot].drawAt(g, tx, ty);
                        }
                        // The acting unit's status icons are hidden during its own animation.
                        if (!this.isAttacking(i)) {
                            tank.drawStatus(g, GlobalState.statusImage, tx - 25, ty);
                        }
                        break;
                    }
                    case 1: {
                        Actor soldier = this.soldiers[this.units[i][1]];
                        spriteSlot = soldier.spriteIndex;
                        int tx = soldier.battleX;
                        int ty = soldier.battleY;
                        if (soldier.dead) {
                            this.sprites[spriteSlot].setAction(4);
                            this.sprites[spriteSlot].drawAt(g, tx, ty);
                            continue;
                        }
                        this.sprites[spriteSlot].drawAt(g, tx, ty);
                        if (!this.isAttacking(i)) {
                            soldier.drawStatus(g, GlobalState.statusImage, soldier.battleX - 25, soldier.battleY);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // In subState 4 the acting unit's pose goes back to action 0 on its last frame;
                // every other sprite just advances one frame.
                if (this.subState == 4 && this.activeIndex == i && this.phase == 3
                        && this.sprites[spriteSlot].getFrame() >= this.sprites[spriteSlot].getFrameCount() - 1) {
                    this.sprites[spriteSlot].setAction(0);
                } else {
                    this.sprites[spriteSlot].nextFrame();
                }
            }
            for (int i = 0; i < this.enemies.length; i++) {
                Enemy enemy = this.enemies[i];
                // An enemy stays on screen while it is alive and for fadeTimer frames after it
                // dies. fadeTimer counts down on each drawn frame and is put back to 0 below -100,
                // so it stays bounded for living enemies.
                if (enemy != null && (!enemy.dead && !enemy.fled || enemy.fadeTimer > 0)) {
                    int spr = enemy.spriteIndex;
                    // Enemies under a party effect shift by shakeOffset: only the target for
                    // single attacks, every enemy for all-target ones.
                    if (this.phase == 3 && (this.subState == 4 || this.subState == 5) && this.targetsEnemy) {
                        switch (this.targetKind) {
                            case 0:
                                if (this.targetIndex != i) {
                                    this.sprites[spr].drawAt(g, enemy.x, enemy.y);
                                    break;
                                }
                                this.sprites[spr].drawAt(g, enemy.x - this.shakeOffset, enemy.y);
                                break;
                            case 1:
                                this.sprites[spr].drawAt(g, enemy.x - this.shakeOffset, enemy.y);
                                break;
                            default:
                                break;
                        }
                    } else if (this.phase == 2 && this.enemyStep == 1 && this.activeIndex == i && enemy.isMelee()
                            && this.approachStep == 1) {
                        // A melee enemy is drawn at its approach position for the whole attack and
                        // returns to its own spot afterwards.
                        this.sprites[spr].drawAt(g, this.approachX, this.approachY);
                    } else {
                        this.sprites[spr].drawAt(g, enemy.x, enemy.y);
                    }
                    this.sprites[spr].nextFrame();
                    enemy.fadeTimer--;
                    if (enemy.fadeTimer < -100) {
                        enemy.fadeTimer = 0;
                    }
                }
                // The death effect is spawned once, using action 17 of the projectile template,
                // and gives the enemy 20 more frames on screen.
                if (enemy != null && enemy.dead && enemy.deathEffectPending) {
                    Sprite effect = new Sprite(this.projectileSprite);
                    effect.setAction(17);
                    effect.setPosition(enemy.x, enemy.y);
                    this.effects.addElement(effect);
                    enemy.deathEffectPending = false;
                    enemy.fadeTimer = 20;
                }
            }
            // Effects are walked from the end, so removing one does not skip the next.
            for (int i = this.effects.size() - 1; i >= 0; i--) {
                Sprite effect = (Sprite) this.effects.elementAt(i);
                effect.draw(g);
                if (effect.isFinished()) {
                    this.effects.removeElementAt(i);
                } else {
                    effect.nextFrame();
                }
            }
        }
        switch (this.phase) {
            case 2:
                if (this.enemyStep == 1) {
                    this.drawProjectiles(g);
                }
                break;
            case 3:
                switch (this.subState) {
                    case 0:
                        if (this.scriptPause != 1) {
                            // Tanks get five buttons 55 px apart and soldiers four buttons 60 px
                            // apart, along a row 74 px above the bottom. The hint text follows the
                            // highlighted option.
                            int btnTop = Screen.height - 74;
                            String msg = "";
                            int[] bx;
                            int[] by;
                            if (this.unitKind == 0) {
                                bx = new int[]{13, 68, 123, 178, 233};
                                by = new int[]{btnTop, btnTop, btnTop, btnTop, btnTop};
                                switch (this.selectedOption) {
                                    case 0:
                                        msg = "\u5a01\u529b\u5de8\u5927\u7684\u5355\u4f53\u653b\u51fb\uff0c\u6709\u5f39\u836f\u9650\u5236";
                                        break;
                                    case 1:
                                        msg = "\u65e0\u5f39\u836f\u9650\u5236";
                                        break;
                                    case 2:
                                        msg = "\u654c\u5168\u4f53\u653b\u51fb\uff0c\u9700\u8981\u6709\u5bfc\u5f39\u624d\u53ef\u4ee5\u4f7f\u7528";
                                        break;
                                    case 3:
                                        msg = "\u4f7f\u7528\u6218\u8f66\u7528\u9053\u5177\uff0c\u5bf9\u6218\u8f66\u8fdb\u884c\u4fee\u7406\u8865\u7ed9";
                                        break;
                                    case 4:
                                        msg = "\u53d8\u6210\u4eba\u7269\u6218\u6597\u6a21\u5f0f";
                                        break;
                                    default:
                                        break;
                                }
                                this.menuSprite.setAction(5);
                            } else {
                                bx = new int[]{53, 113, 173, 233};
                                by = new int[]{btnTop, btnTop, btnTop, btnTop};
                                switch (this.selectedOption) {
                                    case 0:
                                        msg = "\u4f7f\u7528\u6b66\u5668\u653b\u51fb\u654c\u4eba";
                                        break;
                                    case 1:
                                        msg = "\u4f7f\u7528\u9053\u5177\u653b\u51fb\u654c\u4eba\uff0c\u6216\u6cbb\u7597\u81ea\u5df1";
                                        break;
                                    case 2:
                                        msg = "\u5728\u6709\u6218\u8f66\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u4e58\u5750\u6218\u8f66";
                                        break;
                                    case 3:
                                        msg = "\u4e00\u5b9a\u51e0\u7387\u8131\u79bb\u6218\u6597";
                                        break;
                                    default:
                                        break;
                                }
                                this.menuSprite.setAction(4);
                            }
                            this.menuSprite.setPosition(0, Screen.height);
                            this.menuSprite.draw(g);
                            if (this.selectedOption != 5) {
                                // A settled marker sits on the option and locks input. Otherwise
                                // the marker is drawn midway on the first frame, and 5 px short of
                                // the option on the side it came from on the second, when the
                                // unit's prevMenuOption is updated so the next update() settles
                                // it.
                                if (this.prevOption == this.selectedOption) {
                                    this.focusStep = 0;
                                    this.selectionLocked = true;
                                    this.focusSprite.drawAt(g, bx[this.selectedOption], by[this.selectedOption]);
                                } else {
                                    this.selectionLocked = false;
                                    switch (this.focusStep) {
                                        case 0:
                                            // Addition binds tighter than >>, so this is the
                                            // midpoint. Buttons at 13 and 123 give 68.
                                            this.focusSprite.drawAt(g, bx[this.prevOption] + bx[this.selectedOption] >> 1,
                                                    by[this.prevOption] + by[this.selectedOption] >> 1);
                                            break;
                                        case 1:
                                            if (this.prevOption < this.selectedOption) {
                                                this.focusSprite.drawAt(g, bx[this.selectedOption] - 5,
                                                        by[this.selectedOption]);
                                            } else {
                                                this.focusSprite.drawAt(g, bx[this.selectedOption] + 5,
                                                        by[this.selectedOption]);
                                            }
                                            switch (this.unitKind) {
                                                case 0:
                                                    this.tanks[this.units[this.activeIndex][1]].prevMenuOption = (byte) this.selectedOption;
                                                    break;
                                                case 1:
                                                    this.soldiers[this.units[this.activeIndex][1]].prevMenuOption = (byte) this.selectedOption;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.focusStep++;
                                }
                                // The marker's own animation loops by rewinding to frame 0 on its
                                // last frame.
                                if (this.focusSprite.getFrame() >= this.focusSprite.getFrameCount() - 1) {
                                    this.focusSprite.setFrame(0);
                                }
                                this.focusSprite.nextFrame();
                            }
                            btnTop -= 15;
                            // Option 5 swaps in its own hint text and info action and locks the
                            // selection at once, since it has no marker slide.
                            if (this.selectedOption == 5) {
                                msg = "\u4f7f\u7528\u8d85\u7ea7\u5bfc\u5f39\u79d2\u6740\u6240\u6709\u654c\u4eba\u4ec5\u9650\u672c\u6b21,\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528.\u9700\u8981\u77ed\u4fe1\u4ed8\u8d39";
                                this.infoSprite.setAction(1);
                                this.selectionLocked = true;
                            } else {
                                this.infoSprite.setAction(0);
                            }
                            this.infoSprite.drawAt(g, Screen.width >> 1, btnTop);
                            if (this.infoSprite.getFrame() >= this.infoSprite.getFrameCount() - 1) {
                                this.infoSprite.setFrame(0);
                            }
                            this.infoSprite.nextFrame();
                            drawMessage(g, msg, 3729946);
                            short arrowY = 0;
                            short arrowX = 0;
                            // The arrow floats above the acting unit's sprite: 5 px above a tank
                            // and 10 px above a soldier.
                            switch (this.units[this.activeIndex][0]) {
                                case 0: {
                                    Tank tank = this.tanks[this.units[this.activeIndex][1]];
                                    arrowX = (short) tank.battleX;
                                    arrowY = (short) (tank.battleY - this.sprites[tank.spriteIndex].getHeight() - 5);
                                    break;
                                }
                                case 1: {
                                    Actor soldier = this.soldiers[this.units[this.activeIndex][1]];
                                    arrowX = (short) soldier.battleX;
                                    arrowY = (short) (soldier.battleY - this.sprites[soldier.spriteIndex].getHeight() - 10);
                                    break;
                                }
                                default:
                                    break;
                            }
                            this.arrowSprite.drawAt(g, arrowX, arrowY);
                            this.arrowSprite.nextFrame();
                        }
                        break;
                    case 3:
                        // Target selection plays the menu closing animation once, then marks the
                        // current target with the enemy focus sprite or an arrow and shows its
                        // name in the header.
                        if (!this.menuClosed) {
                            this.menuClosed = this.updateMenuAnim(g, false);
                        }
                        g.setColor(16711680);
                        if (this.targetsEnemy) {
                            if (this.targetKind == 0) {
                                for (int i = 0; i < this.enemies.length; i++) {
                                    if (this.targetIndex == i) {
                                        this.enemyFocusSprite.drawAt(g, this.enemies[i].x, this.enemies[i].y);
                                        this.enemyFocusSprite.nextFrame();
                                        drawMessage(g, this.enemies[i].name, 3729946);
                                    }
                                }
                            }
                            break;
                        }
                        switch (this.units[this.targetIndex][0]) {
                            case 0: {
                                Tank tank = this.tanks[this.units[this.targetIndex][1]];
                                this.arrowSprite.drawAt(g, tank.battleX, tank.battleY - 40);
                                this.arrowSprite.nextFrame();
                                drawMessage(g, tank.name, 3729946);
                                break;
                            }
                            case 1: {
                                Actor soldier = this.soldiers[this.units[this.targetIndex][1]];
                                this.arrowSprite.drawAt(g, soldier.battleX, soldier.battleY - 45);
                                this.arrowSprite.nextFrame();
                                drawMessage(g, soldier.name, 3729946);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 4:
                        if (!this.menuClosed) {
                            this.menuClosed = this.updateMenuAnim(g, false);
                        }
                        this.drawProjectiles(g);
                        break;
                    case 5:
                        if (!this.menuClosed) {
                            this.menuClosed = this.updateMenuAnim(g, false);
                        }
                        for (int i = 0; i < this.bombEffects.size(); i++) {
                            ((Sprite) this.bombEffects.elementAt(i)).draw(g);
                        }
                        break;
                    case 6:
                        this.updateMenuAnim(g, true);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                this.drawDamage(g);
                break;
            // The reward box is as wide as the longest log line plus a fixed two-character margin,
            // and at least 100. Its height is (font height + 3) per line plus 30, also at least
            // 100: five lines with a 16 px font give 125. The lines appear from moneySprite frame
            // 3 on.
            case 6:
                if (tipTimer <= 0) {
                    int boxW = 100;
                    int lines = 0;
                    for (int i = 0; this.logTexts != null && i < this.logTexts.length; i++) {
                        if (this.logTexts[i] != null) {
                            boxW = Math.max(Screen.font.stringWidth(
                                    new StringBuffer().append(this.logTexts[i]).append("\u4f60\u597d").toString()), boxW);
                            lines++;
                        }
                    }
                    int boxH = Math.max((Screen.font.getHeight() + 3) * lines + 30, 100);
                    // Subtraction binds tighter than >>, so this centres the box: a 240 px screen
                    // and a 100 px box give 70.
                    int boxX = Screen.width - boxW >> 1;
                    int textY = 20;
                    GlobalState.drawFrame(g, GlobalState.cueFrame, boxX, 20, boxW, boxH, true, GlobalState.frameColor);
                    if (this.moneySprite.getFrame() < this.moneySprite.getFrameCount() - 1) {
                        this.moneySprite.drawAt(g, boxX, 20);
                        this.moneySprite.nextFrame();
                    }
                    if (this.moneySprite.getFrame() >= 3) {
                        g.setColor(16580352);
                        textY += 20;
                        for (int i = 0; this.logTexts != null && i < this.logTexts.length; i++) {
                            if (this.logTexts[i] != null) {
                                g.drawString(this.logTexts[i], boxX + boxW / 2, textY, 17);
                                textY += ChipData.font.getHeight() + 3;
                            }
                        }
                    }
                }
                break;
            case 7:
                if (tipTimer <= 0) {
                    this.drawResultText(g);
                }
                break;
            case 9:
                this.drawResultText(g);
                break;
            default:
                break;
        }
        if (this.visible) {
            int listTop = this.background.getHeight();
            // The bottom menu is drawn here whenever the command menu is not showing, since the
            // subState 0 branch above already drew it with its buttons.
            if (this.phase != 3 || this.subState != 0) {
                this.menuSprite.setPosition(0, Screen.height);
                this.menuSprite.draw(g);
            }
            this.menuSprite.nextFrame();
            listTop += 13;
            switch (this.subState) {
                case 1:
                    this.drawItemList(g, 16, listTop);
                    break;
                case 2:
                    this.drawMissileList(g, 16, listTop);
                    break;
                default:
                    // While a tank's first option is highlighted, its ammo count is shown in the
                    // top right corner.
                    if (this.phase == 3 && this.units[this.activeIndex][0] == 0) {
                        g.setFont(ChipData.font);
                        if (this.selectedOption == 0) {
                            int ammo = 0;
                            Tank tank = this.tanks[this.units[this.activeIndex][1]];
                            if (this.selectedOption == 0 && tank.weapons[0] != null) {
                                ammo = tank.weapons[0].getStats()[1];
                            }
                            String ammoText = new StringBuffer().append("\u5f39\u836f\u91cf:").append(ammo).toString();
                            // Drawing the text at its four 1 px neighbours in the dark colour and
                            // then at the centre in the main colour gives it an outline.
                            g.setColor(1852443);
                            g.drawString(ammoText, Screen.width - 2, Screen.font.getHeight() + 5, 24);
                            g.drawString(ammoText, Screen.width, Screen.font.getHeight() + 5, 24);
                            g.drawString(ammoText, Screen.width - 1, Screen.font.getHeight() + 4, 24);
                            g.drawString(ammoText, Screen.width - 1, Screen.font.getHeight() + 6, 24);
                            g.setColor(3729946);
                            g.drawString(ammoText, Screen.width - 1, Screen.font.getHeight() + 5, 24);
                        }
                    }
                    this.drawUnitPanel(g);
                    break;
            }
        }
        // The tip box is centred, at least 100 px wide and 40 px tall, and each paint shortens its
        // remaining time by one.
        if (tipTimer > 0) {
            int centerX = Screen.width >> 1;
            int centerY = Screen.height >> 1;
            int boxW = Math.max(100,
                    Screen.font.stringWidth(new StringBuffer().append(tipMessage).append("\u6211").toString()));
            GlobalState.drawFrame(g, GlobalState.cueFrame, centerX - boxW / 2, centerY - 20, boxW, 40, true,
                    GlobalState.frameColor);
            g.setColor(3729946);
            if (tipMessage != null) {
                g.drawString(tipMessage, centerX, centerY - 10, 17);
            }
            tipTimer--;
        }
    }

    /**
     * Draws one panel column per party slot: the portrait, a time bar as wide as unitProgress (0
     * to 95 px), the kind icon, the label row, and an armor or hp bar scaled to the bar image. For
     * example, armor 150 of 300 on a 60 px bar draws 30 px.
     */
    private void drawUnitPanel(Graphics g) {
        // All three columns share the bottom edge; only portraitX differs between them.
        int[] panelY = {Screen.height, Screen.height, Screen.height};
        this.panelSprite.setAction(0);
        this.panelSprite.drawAt(g, 0, panelY[0]);
        int[] portraitX = {15, 114, 214};
        int rowHeight = this.fontImage.getHeight() / 11;
        int labelWidth = this.fontImage.getWidth();
        for (int i = 0; i < this.units.length; i++) {
            g.drawImage(this.portraits[i], portraitX[i] + 13, panelY[i] - 35, 20);
            Util.drawRegion(g, this.planBarImage, portraitX[i] - 2, panelY[i] - 44, 0, 0, this.unitProgress[i],
                    this.planBarImage.getHeight());
            switch (this.units[i][0]) {
                case 0:
                    Util.drawRegion(g, this.headImage, portraitX[i] + 55 + 26, panelY[i] - 30, 0, 0, 8,
                            this.headImage.getHeight());
                    Util.drawRegion(g, this.fontImage, portraitX[i] - 6 + 13, panelY[i] - 22, 0, rowHeight * 5,
                            labelWidth, rowHeight);
                    GlobalState.drawBar(g, GlobalState.spBarImage, portraitX[i] + labelWidth - 7 + 13, panelY[i] - 19,
                            this.tanks[this.units[i][1]].armor * GlobalState.spBarImage.getWidth()
                                    / this.tanks[this.units[i][1]].getMaxValue());
                    break;
                case 1:
                    Util.drawRegion(g, this.headImage, portraitX[i] + 55 + 26, panelY[i] - 30, 8, 0, 7,
                            this.headImage.getHeight());
                    Util.drawRegion(g, this.fontImage, portraitX[i] - 6 + 13, panelY[i] - 22, 0, rowHeight * 6,
                            labelWidth, rowHeight);
                    GlobalState.drawBar(g, GlobalState.hpBarImage, portraitX[i] + labelWidth - 7 + 13, panelY[i] - 19,
                            this.soldiers[this.units[i][1]].hp * GlobalState.hpBarImage.getWidth()
                                    / this.soldiers[this.units[i][1]].getMaxValue());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one page of the missile list from scrollOffset. The highlighted row fills the header
     * with its info text, and each row shows the stack count from the tank bag through
     * missileIndexes.
     */
    private void drawMissileList(Graphics g, int x, int y) {
        if (this.missileList == null) {
            return;
        }
        int cy = y;
        for (int i = this.scrollOffset; i < this.scrollOffset + this.pageSize; i++) {
            if (i >= this.missileList.length) {
                return;
            }
            if (i == this.scrollIndex + this.scrollOffset) {
                GlobalState.fillSelection(g, 8, cy - 1, Screen.width - 16, ChipData.font.getHeight() + 2,
                        GlobalState.highlightColor);
                drawMessage(g, this.missileList[i].info, 3729946);
                g.setColor(16770048);
            } else {
                g.setColor(12737547);
            }
            g.drawString(this.missileList[i].itemName, 29, cy, 0);
            g.drawString(new StringBuffer().append(Player.tankItemCounts[this.missileIndexes[i]]).append("").toString(),
                    Screen.width - 40, cy, 0);
            cy += ChipData.font.getHeight() + 2;
        }
    }

    /**
     * Draws one page of the item list. It handles the header itself, two pixels higher than
     * drawMessage(), and takes counts from the tank or soldier bag depending on the acting unit's
     * kind.
     */
    private void drawItemList(Graphics g, int x, int y) {
        if (this.itemList == null) {
            return;
        }
        int cy = y;
        for (int i = this.scrollOffset; i < this.scrollOffset + this.pageSize; i++) {
            if (i >= this.itemList.length) {
                return;
            }
            if (i == this.scrollIndex + this.scrollOffset) {
                GlobalState.fillSelection(g, 8, cy - 1, Screen.width - 16, ChipData.font.getHeight() + 2,
                        GlobalState.highlightColor);
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.font.getHeight() + 4);
                g.setColor(3729946);
                if (Screen.font.stringWidth(this.itemList[i].info) < Screen.width) {
                    g.drawString(this.itemList[i].info, Screen.width >> 1, 0, 17);
                } else {
                    g.drawString(this.itemList[i].info, textScroll, 3, 0);
                    if (textScroll < -Screen.font.stringWidth(this.itemList[i].info)) {
                        textScroll = (short) Screen.width;
                    } else {
                        textScroll -= 2;
                    }
                }
                g.setColor(16770048);
            } else {
                g.setColor(12737547);
            }
            switch (this.units[this.activeIndex][0]) {
                case 0:
                    g.drawString(this.itemList[i].itemName, 29, cy, 0);
                    g.drawString(new StringBuffer().append(Player.tankItemCounts[this.itemIndexes[i]]).append("")
                            .toString(), Screen.width - 40, cy, 0);
                    break;
                case 1:
                    g.drawString(this.itemList[i].itemName, 29, cy, 0);
                    g.drawString(new StringBuffer().append(Player.actorItemCounts[this.itemIndexes[i]]).append("")
                            .toString(), Screen.width - 40, cy, 0);
                    break;
                default:
                    break;
            }
            cy += ChipData.font.getHeight() + 1;
        }
    }

    /**
     * Shows the defeat or escape text centred in a 100 by 100 box; other phases get an empty
     * string.
     */
    private void drawResultText(Graphics g) {
        String resultText = "";
        switch (this.phase) {
            case 7:
                resultText = "\u5168\u4f53\u9635\u4ea1";
                break;
            case 9:
                resultText = "\u9003\u8dd1\u6210\u529f";
                break;
            default:
                break;
        }
        int boxX = Screen.width - 100 >> 1;
        int boxY = Screen.height - 100 >> 1;
        GlobalState.drawFrame(g, GlobalState.cueFrame, boxX, boxY, 100, 100, true, GlobalState.frameColor);
        g.setColor(16580352);
        g.drawString(resultText, Screen.width >> 1, Screen.height >> 1, 33);
    }

    /**
     * Draws the live projectiles and, once the action has been applied, the damage popups. Nothing
     * is drawn during an enemy's post-impact wait.
     */
    private void drawProjectiles(Graphics g) {
        if (this.impactReached && this.waitFrames < this.waitLimit) {
            return;
        }
        for (int i = 0; i < this.projectiles.size(); i++) {
            ((Projectile) this.projectiles.elementAt(i)).sprite.draw(g);
        }
        if (this.actionDone) {
            this.drawDamage(g);
        }
    }

    /**
     * Fills a black header strip and draws msg centred, or scrolls it left 2 px per call and
     * restarts it at the right edge after it has fully left the screen.
     */
    private static void drawMessage(Graphics g, String msg, int color) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.font.getHeight() + 4);
        g.setColor(color);
        if (Screen.font.stringWidth(msg) < Screen.width) {
            g.drawString(msg, Screen.width >> 1, 2, 17);
            return;
        }
        // text wider than the screen scrolls to the left
        g.drawString(msg, textScroll, 3, 0);
        if (textScroll < -Screen.font.stringWidth(msg)) {
            textScroll = (short) Screen.width;
            return;
        }
        textScroll -= 2;
    }

    /**
     * With opening set, plays the menu-in animation, switches to subState 0 when it ends, and
     * always returns false. Otherwise plays the menu-out animation and returns true on its last
     * frame. Callers keep that result in menuClosed so it runs once per action.
     */
    private boolean updateMenuAnim(Graphics g, boolean opening) {
        if (this.scriptPause == 1) {
            return false;
        }
        if (opening) {
            if (this.unitKind == 0) {
                this.menuSprite.setPosition(0, Screen.height);
                this.menuSprite.setAction(2);
            } else if (this.actionType != 4 || this.actionType != 5 || this.actionType != 2) {
                this.menuSprite.setAction(1);
            }
        } else {
            this.menuSprite.setAction(3);
        }
        if (opening) {
            if (this.menuSprite.getFrame() >= this.menuSprite.getFrameCount() - 1) {
                this.menuSprite.draw(g);
                this.selectionLocked = false;
                this.subState = 0;
            }
            return false;
        }
        if (this.menuSprite.getFrame() >= this.menuSprite.getFrameCount() - 1) {
            this.menuSprite.setAction(0);
            return true;
        }
        return false;
    }

    /**
     * Draws the popups of the current action: the acting combatant's popup for status ticks
     * (actionType 6), otherwise the single target's or every target's with a visible popup. When
     * nothing was drawn it sets turnReady and clears actionDone, which lets update() finish the
     * turn.
     */
    private void drawDamage(Graphics g) {
        g.setColor(16711680);
        boolean drawing = false;
        if (this.targetsEnemy) {
            switch (this.actionType) {
                case 6:
                    if (this.enemies[this.activeIndex].popupVisible) {
                        this.drawEnemyDamage(g, this.activeIndex);
                        drawing = true;
                    }
                    break;
                default:
                    switch (this.targetKind) {
                        case 0:
                            if (this.enemies[this.targetIndex].popupVisible) {
                                this.drawEnemyDamage(g, this.targetIndex);
                                drawing = true;
                            }
                            break;
                        case 1:
                            for (int i = 0; i < this.enemies.length; i++) {
                                if (this.enemies[i].popupVisible) {
                                    this.drawEnemyDamage(g, i);
                                    drawing = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (this.actionType) {
                case 6:
                    drawing = this.drawUnitDamage(g, this.activeIndex);
                    break;
                default:
                    switch (this.targetKind) {
                        case 0:
                            drawing = this.drawUnitDamage(g, this.targetIndex);
                            break;
                        case 1:
                            for (int i = 0; i < this.units.length; i++) {
                                Player[] group = this.units[i][0] == 1 ? this.soldiers
                                        : this.tanks;
                                if (group[this.units[i][1]].popupVisible) {
                                    drawing = this.drawUnitDamage(g, i);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        if (!drawing) {
            this.turnReady = true;
            this.actionDone = false;
        }
    }

    /**
     * Positive values use the heal strip, and negative ones the damage strip or, for criticals,
     * the critical strip with a one-time red flash. shownValue 0 draws missImage. The popup sits
     * 15 px left of and 25 px above the enemy, plus its animated offset.
     */
    private void drawEnemyDamage(Graphics g, int index) {
        boolean isHeal = false;
        Enemy enemy = this.enemies[index];
        if (enemy.shownValue != 0) {
            Image numImage;
            if (enemy.shownValue >= 0) {
                isHeal = true;
                numImage = this.addNumImage;
            } else {
                numImage = this.delNumImage;
                if (enemy.critical) {
                    numImage = this.doubleImage;
                    if (this.flashSprite != null && this.flashSprite.getFrame() < this.flashSprite.getFrameCount() - 1) {
                        this.flashSprite.drawAt(g, 0, 0);
                        this.flashSprite.nextFrame();
                    }
                }
            }
            // A tenth of the strip's width is passed as the last drawNumber argument.
            Util.drawNumber(g, numImage, enemy.shownValue, enemy.x - 15 + enemy.popupOffsetX,
                    enemy.y - 25 + enemy.popupOffsetY, numImage.getWidth() / 10);
        } else {
            g.drawImage(this.missImage, enemy.x - 15 + enemy.popupOffsetX, enemy.y - 25 + enemy.popupOffsetY, 0);
        }
        this.advancePopup(index, isHeal, 2);
    }

    /**
     * Draws a party unit's popup at its sprite's top edge, shifted 10 px left of the sprite's
     * centre. It returns whether a popup was drawn, which drawDamage() uses to decide whether the
     * turn may end.
     */
    private boolean drawUnitDamage(Graphics g, int index) {
        boolean drawn = false;
        switch (this.units[index][0]) {
            case 0:
                if (this.tanks[this.units[index][1]] != null && this.tanks[this.units[index][1]].popupVisible) {
                    Tank tank = this.tanks[this.units[index][1]];
                    boolean isHeal = false;
                    int spriteHeight = tank.sprite.getHeight();
                    int spriteWidth = tank.sprite.getWidth();
                    if (tank.shownValue != 0) {
                        Image numImage;
                        if (tank.shownValue >= 0) {
                            isHeal = true;
                            numImage = this.addNumImage;
                        } else {
                            numImage = this.delNumImage;
                        }
                        Util.drawNumber(g, numImage, tank.shownValue,
                                tank.battleX + 10 - spriteWidth / 2 + tank.popupOffsetX - 20,
                                tank.battleY - spriteHeight + tank.popupOffsetY, numImage.getWidth() / 10);
                    } else {
                        g.drawImage(this.missImage, tank.battleX + 10 - spriteWidth / 2 + tank.popupOffsetX - 20,
                                tank.battleY - spriteHeight + tank.popupOffsetY, 0);
                    }
                    this.advancePopup(index, isHeal, 0);
                    drawn = true;
                }
                break;
            case 1:
                if (this.soldiers[this.units[index][1]] != null && this.soldiers[this.units[index][1]].popupVisible) {
                    Actor soldier = this.soldiers[this.units[index][1]];
                    boolean isHeal = false;
                    int spriteHeight = soldier.sprite.getHeight();
                    int spriteWidth = soldier.sprite.getWidth();
                    if (soldier.shownValue != 0) {
                        Image numImage;
                        if (soldier.shownValue >= 0) {
                            isHeal = true;
                            numImage = this.addNumImage;
                        } else {
                            numImage = this.delNumImage;
                        }
                        Util.drawNumber(g, numImage, soldier.shownValue,
                                soldier.battleX + 10 - spriteWidth / 2 + soldier.popupOffsetX - 20,
                                soldier.battleY - spriteHeight + soldier.popupOffsetY, numImage.getWidth() / 10);
                    } else {
                        g.drawImage(this.missImage, soldier.battleX + 10 - spriteWidth / 2 + soldier.popupOffsetX - 20,
                                soldier.battleY - spriteHeight + soldier.popupOffsetY, 0);
                    }
                    this.advancePopup(index, isHeal, 1);
                    drawn = true;
                }
                break;
            default:
                break;
        }
        return drawn;
    }

    /**
     * Moves a popup one frame along a fixed path. Damage bounces 22 px up and back over 15 frames
     * while drifting 2 px per frame, left for party units and right for enemies. Heals rise to 22
     * px over 9 frames. On the call after the last frame, the value and offsets are cleared and
     * popupVisible goes false.
     */
    private void advancePopup(int index, boolean isHeal, int unitType) {
        int height = 0;
        switch (unitType) {
            case 0:
                height = 20;
                break;
            case 1:
                height = 20;
                break;
            case 2:
                height = 20;
                break;
            default:
                break;
        }
        // height is 20 for every unit type, so the damage path runs -10, -16, -20, -22, back to 0,
        // then settles between 8 and 13.
        int[] xSteps = null;
        int[] yOffsets;
        if (!isHeal) {
            // damage numbers bounce, heal numbers float upwards
            yOffsets = new int[]{-height * 5 / 10, -height * 8 / 10, -height * 10 / 10, -height * 11 / 10,
                    -height * 10 / 10, -height * 8 / 10, -height * 5 / 10, 0, height - 7, height - 10, height - 12,
                    height - 10, height - 7, height - 9, height - 7};
            xSteps = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        } else {
            yOffsets = new int[]{-4, -8, -12, -14, -16, -18, -20, -21, -22};
        }
        switch (unitType) {
            case 0:
                this.animIndex = this.tanks[this.units[index][1]].popupFrame;
                break;
            case 1:
                this.animIndex = this.soldiers[this.units[index][1]].popupFrame;
                break;
            case 2:
                this.animIndex = this.enemies[index].popupFrame;
                break;
            default:
                break;
        }
        // Reaching the end of the path clears the popup; enemies also lose their critical mark, so
        // the next popup uses the plain damage strip.
        if (this.animIndex == yOffsets.length) {
            switch (unitType) {
                case 0: {
                    Tank tank = this.tanks[this.units[index][1]];
                    tank.shownValue = 0;
                    tank.popupOffsetX = 0;
                    tank.popupOffsetY = 0;
                    tank.popupFrame = 0;
                    tank.popupVisible = false;
                    return;
                }
                case 1: {
                    Actor soldier = this.soldiers[this.units[index][1]];
                    soldier.shownValue = 0;
                    soldier.popupOffsetX = 0;
                    soldier.popupOffsetY = 0;
                    soldier.popupFrame = 0;
                    soldier.popupVisible = false;
                    return;
                }
                case 2: {
                    Enemy enemy = this.enemies[index];
                    enemy.shownValue = 0;
                    enemy.popupOffsetX = 0;
                    enemy.popupOffsetY = 0;
                    enemy.popupFrame = 0;
                    enemy.critical = false;
                    enemy.popupVisible = false;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        switch (unitType) {
            case 0: {
                Tank tank = this.tanks[this.units[index][1]];
                if (xSteps != null) {
                    tank.popupOffsetX -= xSteps[tank.popupFrame];
                }
                tank.popupOffsetY = yOffsets[tank.popupFrame++];
                return;
            }
            case 1: {
                Actor soldier = this.soldiers[this.units[index][1]];
                if (xSteps != null) {
                    soldier.popupOffsetX -= xSteps[soldier.popupFrame];
                }
                soldier.popupOffsetY = yOffsets[soldier.popupFrame++];
                return;
            }
            case 2: {
                Enemy enemy = this.enemies[index];
                if (xSteps != null) {
                    enemy.popupOffsetX += xSteps[enemy.popupFrame];
                }
                enemy.popupOffsetY = yOffsets[enemy.popupFrame++];
                break;
            }
            default:
                break;
        }
    }

    /**
     * True for the acting unit while its animation runs in subState 4; paint() hides its status
     * icons then.
     */
    private boolean isAttacking(int index) {
        if (this.phase == 3 && this.subState == 4 && this.activeIndex == index) {
            return true;
        }
        return false;
    }

    /**
     * Frees the sprites, images and references, and hands the script host back. It nulls units,
     * tanks and soldiers, so finish() and restoreMapSprites() must run first. Several sprites are
     * released without a null check, so load() must have reached its later stages.
     */
    public final void release() {
        textScroll = (short) (Screen.width >> 1);
        this.background = null;
        this.arrowSprite.release();
        this.arrowSprite = null;
        this.unitTicks = null;
        this.unitProgress = null;
        this.enemyTicks = null;
        this.enemyProgress = null;
        this.loadStep = 0;
        this.infoSprite.release();
        this.infoSprite = null;
        this.itemList = null;
        this.itemIndexes = null;
        this.enemyIds = null;
        // Clearing the guard here keeps the anchored layout from carrying into the next battle.
        guardedEnemyId = -1;
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                Enemy enemy = this.enemies[i];
                enemy.skills = null;
                enemy.itemDrop = null;
                enemy.equipDrop = null;
                this.enemies[i] = null;
            }
            this.enemies = null;
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                if (this.sprites[i] != null) {
                    this.sprites[i].release();
                    this.sprites[i] = null;
                }
            }
            this.sprites = null;
        }
        // Clears each party unit's status bits 8, 2, 4 and 0x20 before the unit arrays are
        // dropped.
        for (int i = 0; i < this.units.length; i++) {
            switch (this.units[i][0]) {
                case 0:
                    clearStatus(this.tanks[this.units[i][1]]);
                    break;
                case 1:
                    clearStatus(this.soldiers[this.units[i][1]]);
                    break;
                default:
                    break;
            }
        }
        this.logTexts = null;
        this.soldiers = null;
        this.tanks = null;
        this.units = null;
        this.effects.removeAllElements();
        if (this.bombSprite != null) {
            this.bombSprite.release();
            this.bombSprite = null;
        }
        if (this.host != null) {
            BeginMidlet.releaseHost(this.host);
            this.host = null;
        }
        this.menuSprite.release();
        this.menuSprite = null;
        if (this.flashSprite != null) {
            this.flashSprite.release();
            this.flashSprite = null;
        }
        this.panelSprite.release();
        this.panelSprite = null;
        this.projectileSprite.release();
        this.projectileSprite = null;
        this.focusSprite.release();
        this.focusSprite = null;
        this.delNumImage = null;
        this.doubleImage = null;
        this.addNumImage = null;
        GlobalState.cueFrame = null;
        this.missImage = null;
        GlobalState.statusImage = null;
        this.fontImage = null;
        GlobalState.fontImages[2] = null;
        GlobalState.fontImages = null;
        this.planBarImage = null;
        for (int i = 0; this.portraits != null && i < this.portraits.length; i++) {
            this.portraits[i] = null;
        }
        this.portraits = null;
        GlobalState.cachedImage = null;
        this.moneySprite.release();
        this.moneySprite = null;
        this.enemyFocusSprite.release();
        this.enemyFocusSprite = null;
    }

    /**
     * Clears bits 3, 1, 2 and 5, which are the status values 8, 2, 4 and 0x20; other bits, such as
     * 0x10, stay set.
     */
    private static void clearStatus(Player player) {
        int[] bits = {3, 1, 2, 5};
        for (int i = 0; i < bits.length; i++) {
            player.status &= ~(1 << bits[i]);
        }
    }

    /**
     * Builds the enemy list. It takes a count from the living party, ids from the map's layout row
     * or from fixedEnemyIds, and positions from a table per count or from the anchored guarded
     * layout, then creates one Enemy and sprite per id. The NPC databases are opened before the
     * Enemy constructors run and closed after the last one.
     */
    private void createEnemies() {
        int alive = 0;
        for (int i = 0; i < this.units.length; i++) {
            switch (this.units[i][0]) {
                case 0:
                    if (!this.tanks[this.units[i][1]].dead) {
                        alive++;
                    }
                    break;
                case 1:
                    if (!this.soldiers[this.units[i][1]].dead) {
                        alive++;
                    }
                    break;
                default:
                    break;
            }
        }
        // Counts above 3 are cut to 3 for layout battles; fixed battles replace the count with the
        // array length below.
        int count = Math.min(randomEnemies ? Util.random(1, alive + 1) : 0, 3);
        if (battleType == 0) {
            if (enemyLayoutDb == null) {
                enemyLayoutDb = Database.load("/data/EnemyLayout.db");
            }
            String[] mapNames = (String[]) enemyLayoutDb.getColumn(1);
            for (int i = 0; i < mapNames.length; i++) {
                if (BattleData.currentMap.mapName.equals(mapNames[i])) {
                    String[] row = enemyLayoutDb.getRow(i);
                    // the row holds pairs of enemy id and cumulative chance, the background id is last
                    int[] ids = new int[row.length - 7];
                    int[] rates = new int[row.length - 7];
                    int pair = 0;
                    int col = 2;
                    // The pairs start at column 2 and stop before the last column.
                    while (col < row.length - 1) {
                        ids[pair] = Integer.parseInt(row[col]);
                        rates[pair] = Integer.parseInt(row[col + 1]);
                        col += 2;
                        pair++;
                    }
                    this.enemyIds = new int[count];
                    for (int k = 0; k < this.enemyIds.length; k++) {
                        // The rates are cumulative: the first pair whose rate is at least the roll
                        // wins, so rates 40, 80 and 100 with a roll of 55 choose the second id. A
                        // roll above every rate leaves the id at 0.
                        int roll = Util.random(0, 100);
                        for (int r = 0; r < rates.length; r++) {
                            if (roll <= rates[r]) {
                                this.enemyIds[k] = ids[r];
                                break;
                            }
                        }
                    }
                    // The last column becomes the background suffix for load().
                    mapId = row[row.length - 1];
                    break;
                }
            }
        } else {
            this.enemyIds = new int[fixedEnemyIds.length];
            for (int i = 0; i < fixedEnemyIds.length; i++) {
                this.enemyIds[i] = fixedEnemyIds[i];
            }
            count = this.enemyIds.length;
        }
        if (Enemy.npcDb == null) {
            try {
                Enemy.npcDb = Database.load("/data/NPC.db");
                Enemy.npcSkillDb = Database.load("/data/NPCSkill.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With a guarded enemy, the first enemy stands at (75, 140) and each further one is placed
        // at that anchor plus the previous enemyX/enemyY entries, which must already hold at least
        // count - 1 values.
        if (guardedEnemyId >= 0) {
            int[] oldX = this.enemyX;
            int[] oldY = this.enemyY;
            this.enemyX = new int[count];
            this.enemyY = new int[count];
            this.enemyX[0] = 75;
            this.enemyY[0] = 140;
            for (int i = 1; i < count; i++) {
                this.enemyX[i] = this.enemyX[0] + oldX[i - 1];
                this.enemyY[i] = this.enemyY[0] + oldY[i - 1];
            }
        } else {
            // Fixed formations for one to four enemies; other counts keep whatever enemyX and
            // enemyY held.
            switch (count) {
                case 1:
                    this.enemyX = new int[]{48};
                    this.enemyY = new int[]{118};
                    break;
                case 2:
                    this.enemyX = new int[]{60, 55};
                    this.enemyY = new int[]{80, 155};
                    break;
                case 3:
                    this.enemyX = new int[]{88, 48, 83};
                    this.enemyY = new int[]{85, 118, 158};
                    break;
                case 4:
                    this.enemyX = new int[]{37, 44, 48, 36};
                    this.enemyY = new int[]{135, 165, 200, 237};
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < count; i++) {
            Enemy enemy = new Enemy(this.enemyIds[i]);
            // Only a positive guardedEnemyId marks enemies, and every enemy whose id matches is
            // guarded.
            if (guardedEnemyId > 0 && guardedEnemyId == this.enemyIds[i]) {
                enemy.guarded = true;
            }
            enemy.spriteIndex = this.addSprite(ImageLoader.loadSprite(
                    new StringBuffer().append("/battle/enemy").append(enemy.spriteFile).toString(),
                    new StringBuffer().append("/battle/enemy").append(enemy.imageFile).toString()));
            // enemyCount decides the slot. The arrays grow by one when full, and the tick arrays
            // are recreated at the new size, all zero.
            if (this.enemies == null) {
                this.enemies = new Enemy[1];
                this.enemyTicks = new int[1];
                this.enemyProgress = new int[1];
                this.enemies[0] = enemy;
            } else if (this.enemyCount < this.enemies.length) {
                this.enemies[this.enemyCount] = enemy;
            } else {
                Enemy[] oldEnemies = this.enemies;
                this.enemies = new Enemy[oldEnemies.length + 1];
                System.arraycopy(oldEnemies, 0, this.enemies, 0, oldEnemies.length);
                this.enemies[this.enemyCount] = enemy;
                this.enemyTicks = null;
                this.enemyProgress = null;
                this.enemyTicks = new int[this.enemies.length];
                this.enemyProgress = new int[this.enemies.length];
            }
            this.enemyCount++;
            enemy.x = this.enemyX[i];
            enemy.y = this.enemyY[i];
        }
        System.out.println(new StringBuffer().append("m_cEnemy =").append(this.enemies.length).toString());
        // The NPC tables are closed and dropped, so the next battle loads them again.
        if (Enemy.npcDb != null) {
            Enemy.npcDb.close();
            Enemy.npcDb = null;
        }
        if (Enemy.npcSkillDb != null) {
            Enemy.npcSkillDb.close();
            Enemy.npcSkillDb = null;
        }
    }

    /**
     * Stores a sprite in the next free pool slot and returns its index. The pool starts at 10
     * entries and grows by 10: the eleventh call copies the first ten into a 20-entry array.
     */
    private int addSprite(Sprite sprite) {
        if (this.sprites == null) {
            this.sprites = new Sprite[10];
            this.sprites[this.spriteCount] = sprite;
        } else if (this.spriteCount < this.sprites.length) {
            this.sprites[this.spriteCount] = sprite;
        } else {
            Sprite[] oldSprites = this.sprites;
            this.sprites = new Sprite[oldSprites.length + 10];
            System.arraycopy(oldSprites, 0, this.sprites, 0, oldSprites.length);
            this.sprites[this.spriteCount] = sprite;
        }
        this.spriteCount++;
        return this.spriteCount - 1;
    }

    /**
     * Builds the item list for the acting unit. Tanks list type 2 bag items outside slot 4, since
     * slot 4 holds the missiles listed separately; soldiers list type 0 items outside slot 5. With
     * no item, a tip is shown and the menu stays open.
     */
    private void openItemMenu() {
        this.itemList = null;
        this.itemIndexes = null;
        switch (this.units[this.activeIndex][0]) {
            case 0: {
                Item[] tankItems = Player.tankItems;
                for (int i = 0; i < tankItems.length; i++) {
                    if (tankItems[i] != null && tankItems[i].type == 2 && tankItems[i].slot != 4) {
                        this.addItem((Consumable) tankItems[i], i);
                    }
                }
                break;
            }
            case 1: {
                Item[] actorItems = Player.roleItems;
                for (int i = 0; i < actorItems.length; i++) {
                    if (actorItems[i] != null && actorItems[i].type == 0 && actorItems[i].slot != 5) {
                        this.addItem((Consumable) actorItems[i], i);
                    }
                }
                break;
            }
            default:
                break;
        }
        if (this.itemList != null) {
            // The item page leaves 5 px below the background, against 12 px for the missile list.
            this.pageSize = (Screen.height - this.background.getHeight() - 5) / (ChipData.font.getHeight() + 1);
            this.subState = 1;
            this.menuSprite.setAction(0);
            this.scrollIndex = 0;
            this.scrollOffset = 0;
            return;
        }
        tipTimer = 8;
        tipMessage = "\u65e0\u53ef\u7528\u9053\u5177";
    }

    /**
     * Appends a consumable and its bag index, growing both parallel arrays by one so they stay the
     * same length.
     */
    private void addItem(Consumable consumable, int index) {
        if (this.itemList == null) {
            this.itemList = new Consumable[1];
            this.itemIndexes = new int[1];
            this.itemList[0] = consumable;
            this.itemIndexes[0] = index;
            return;
        }
        Consumable[] oldList = this.itemList;
        int[] oldIndexes = this.itemIndexes;
        this.itemList = new Consumable[oldList.length + 1];
        this.itemIndexes = new int[oldIndexes.length + 1];
        System.arraycopy(oldList, 0, this.itemList, 0, oldList.length);
        System.arraycopy(oldIndexes, 0, this.itemIndexes, 0, oldIndexes.length);
        this.itemList[this.itemList.length - 1] = consumable;
        this.itemIndexes[this.itemIndexes.length - 1] = index;
    }

    /**
     * Asks BattleData to move the acting unit out of or into a tank, and reloads its units row
     * from BattleData.partyOrder. On success the same sprite pool slot gets the new sprite, so
     * other indexes stay valid, and the menu restarts at option 0 for the new kind.
     */
    private void swapVehicle() {
        int idx = this.units[this.activeIndex][1];
        switch (this.units[this.activeIndex][0]) {
            case 0: {
                int spriteSlot = this.tanks[idx].spriteIndex;
                boolean success = BattleData.leaveTank(idx, this.tanks[idx].crewIndex, this.activeIndex);
                // The row is reloaded even when the swap fails, so it always matches
                // BattleData.partyOrder afterwards.
                this.units[this.activeIndex] = BattleData.partyOrder[this.activeIndex];
                if (success) {
                    this.sprites[spriteSlot].release();
                    this.sprites[spriteSlot] = null;
                    int crewIdx = this.units[this.activeIndex][1];
                    Sprite soldierSprite = ImageLoader.loadSprite(SpritePaths.actorSprites[this.soldiers[crewIdx].roleId],
                            SpritePaths.actorImages[this.soldiers[crewIdx].roleId]);
                    this.sprites[spriteSlot] = soldierSprite;
                    this.soldiers[crewIdx].spriteIndex = spriteSlot;
                    this.unitKind = 1;
                    this.selectedOption = 0;
                    tipTimer = 8;
                    tipMessage = "\u6362\u4e58\u6210\u529f";
                    this.soldiers[this.units[this.activeIndex][1]].prevMenuOption = 0;
                    this.soldiers[this.units[this.activeIndex][1]].menuOption = 0;
                    this.selectedOption = 0;
                    this.prevOption = 0;
                }
                break;
            }
            case 1: {
                int spriteSlot = this.soldiers[idx].spriteIndex;
                boolean success = BattleData.boardTank(idx, this.activeIndex);
                this.units[this.activeIndex] = BattleData.partyOrder[this.activeIndex];
                if (success) {
                    this.sprites[spriteSlot].release();
                    this.sprites[spriteSlot] = null;
                    int tankIdx = this.units[this.activeIndex][1];
                    Sprite tankSprite = ImageLoader.loadSprite(SpritePaths.tankSprites[this.tanks[tankIdx].roleId],
                            SpritePaths.tankImages[this.tanks[tankIdx].roleId]);
                    this.sprites[spriteSlot] = tankSprite;
                    this.tanks[tankIdx].spriteIndex = spriteSlot;
                    this.unitKind = 0;
                    this.selectedOption = 0;
                    tipTimer = 8;
                    tipMessage = "\u6362\u4e58\u6210\u529f";
                    this.tanks[this.units[this.activeIndex][1]].prevMenuOption = 0;
                    this.tanks[this.units[this.activeIndex][1]].menuOption = 0;
                    this.selectedOption = 0;
                    this.prevOption = 0;
                    break;
                }
                // A failed boarding shows a tip and the soldier keeps the turn.
                tipTimer = 8;
                tipMessage = "\u65e0\u6218\u8f66\u4e0d\u53ef\u4e58\u964d";
                break;
            }
            default:
                break;
        }
        this.updateUnitStates();
    }

    /**
     * Resets party sprites after an effect: dead units show action 4 and living units action 0.
     */
    private void updateUnitStates() {
        for (int i = 0; i < this.units.length; i++) {
            int spriteSlot;
            switch (this.units[i][0]) {
                case 0:
                    spriteSlot = this.tanks[this.units[i][1]].spriteIndex;
                    if (this.tanks[this.units[i][1]].dead) {
                        this.sprites[spriteSlot].setAction(4);
                        continue;
                    }
                    if (this.tanks[this.units[i][1]].armor >= this.tanks[this.units[i][1]].getMaxValue() * 40 / 100) {
                        this.sprites[spriteSlot].setAction(0);
                        continue;
                    }
                    break;
                case 1: {
                    spriteSlot = this.soldiers[this.units[i][1]].spriteIndex;
                    if (this.soldiers[this.units[i][1]].dead) {
                        this.sprites[spriteSlot].setAction(4);
                        continue;
                    }
                    break;
                }
                default:
                    continue;
            }
            this.sprites[spriteSlot].setAction(0);
        }
    }

    /**
     * Reads the weapon's target mode, getTargetInfo() element 4 for tanks and element 3 for
     * soldiers, and picks the first eligible enemy. An all-target weapon or a lone enemy starts
     * the animation at once, and a single-target weapon opens target selection. Other modes do
     * neither.
     */
    private void prepareAttack() {
        this.targetsEnemy = true;
        int[] info = this.currentWeapon.getTargetInfo();
        switch (this.units[this.activeIndex][0]) {
            case 0:
                this.targetKind = info[4];
                break;
            case 1:
                this.targetKind = info[3];
                break;
            default:
                break;
        }
        this.targetIndex = this.pickTargetIndex();
        if (this.targetKind != 1 && !this.isSingleTarget()) {
            if (this.targetKind == 0) {
                this.subState = 3;
            }
            return;
        }
        this.startAnim();
    }

    /**
     * Returns the first eligible target on the current side: an enemy that is alive, unguarded and
     * not fled, or a living party unit. It returns 0 when none is found.
     */
    private int pickTargetIndex() {
        if (this.targetsEnemy) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (!this.enemies[i].dead && !this.enemies[i].guarded && !this.enemies[i].fled) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < this.units.length; i++) {
                switch (this.units[i][0]) {
                    case 0:
                        if (!this.tanks[this.units[i][1]].dead) {
                            return i;
                        }
                        break;
                    case 1:
                        if (!this.soldiers[this.units[i][1]].dead) {
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * True unless single targeting has at least two candidates; the scan stops at the second one.
     * All-target modes count as single, since they skip selection anyway.
     */
    private boolean isSingleTarget() {
        int count = 0;
        if (this.targetsEnemy) {
            if (this.targetKind == 0) {
                for (int i = 0; i < this.enemies.length; i++) {
                    if (!this.enemies[i].dead && !this.enemies[i].guarded && !this.enemies[i].fled && ++count >= 2) {
                        return false;
                    }
                }
            }
        } else if (this.targetKind == 0) {
            for (int i = 0; i < this.units.length; i++) {
                switch (this.units[i][0]) {
                    case 0:
                        if (!this.tanks[this.units[i][1]].dead && ++count >= 2) {
                            return false;
                        }
                        break;
                    case 1:
                        if (!this.soldiers[this.units[i][1]].dead && ++count >= 2) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Enters subState 4 and plays the acting unit's actionPose. Outside phase 3 only the
     * subState changes.
     */
    private final void startAnim() {
        this.subState = 4;
        int spr = 0;
        switch (this.phase) {
            case 3:
                switch (this.units[this.activeIndex][0]) {
                    case 0:
                        spr = this.tanks[this.units[this.activeIndex][1]].spriteIndex;
                        break;
                    case 1:
                        spr = this.soldiers[this.units[this.activeIndex][1]].spriteIndex;
                        break;
                    default:
                        break;
                }
                this.sprites[spr].setAction(this.actionPose);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the bar of the side that just acted, clears the per-action flags and returns to phase
     * 1. In any other phase only the flags and the phase change.
     */
    private final void endTurn() {
        switch (this.phase) {
            case 2:
                this.enemyTicks[this.activeIndex] = 0;
                break;
            case 3:
                this.unitTicks[this.activeIndex] = 0;
                break;
            default:
                break;
        }
        this.resetAnimState();
        this.phase = 1;
    }

    /**
     * Clears the flags of one action so the next spawn, impact, pose and targeting start fresh.
     * turnReady false also keeps the end-of-turn check from firing again at once.
     */
    private void resetAnimState() {
        this.waitFrames = 0;
        this.spawnPending = true;
        this.impactReached = false;
        this.firstFrame = true;
        this.turnReady = false;
        this.needsTarget = true;
        this.shaking = false;
        if (this.flashSprite != null) {
            this.flashSprite.setFrame(0);
        }
    }

    /**
     * Handles commands from the script host. The hook in update() re-checks hp loss on every
     * phase-1 update, so a script that only sends returnState triggers again; alterOffHP can raise
     * hookHpLoss or set it negative to stop that.
     */
    public final void callApi(GameHost host, String cmd) {
        System.out.println(new StringBuffer().append("main callApi:").append(cmd).toString());
        if (cmd.equals("returnState")) {
            this.scriptPause = this.savedScriptPause;
            return;
        }
        if (cmd.equals("alterOffHP")) {
            hookHpLoss = (short) host.getIntResult();
        }
    }

    /**
     * Ends the battle when no enemy is left alive and unfled: rewards go to phase 6. Otherwise a
     * fully defeated party goes to phase 8 with canUseSpecial set, or to phase 7 without it.
     */
    private void checkBattleEnd() {
        boolean allGone = true;
        for (int i = 0; i < this.enemies.length; i++) {
            if (!this.enemies[i].dead && !this.enemies[i].fled) {
                allGone = false;
                break;
            }
        }
        if (allGone) {
            this.phase = 6;
            int gold = 0;
            this.logTexts = new String[20];
            Consumable.loadItemData();
            Consumable.loadEquipData();
            for (int i = 0; i < this.enemies.length; i++) {
                // Only enemies that did not flee pay out. Each one adds gold + gold *
                // GoldBonus.percent / 100 + gold * Player.goldPercentBonus / 100 +
                // Player.goldBonus: 100 gold with 10%, 20% and 5 flat gives 135.
                if (!this.enemies[i].fled) {
                    Enemy enemy = this.enemies[i];
                    gold += enemy.gold + enemy.gold * GoldBonus.percent / 100 + enemy.gold * Player.goldPercentBonus / 100
                            + Player.goldBonus;
                    int itemId = enemy.itemDrop[0];
                    // Each drop is an id and a chance. It is given when Util.random(0, 100) is
                    // within the chance and the id is positive; item drops are created as type 0
                    // and equipment drops as type 2.
                    if (Util.random(0, 100) <= enemy.itemDrop[1] && itemId > 0) {
                        Consumable item = new Consumable(itemId);
                        item.type = 0;
                        item.init();
                        Player.addItem(item);
                        this.addLog(new StringBuffer().append("\u83b7\u5f97:").append(item.itemName).toString());
                    }
                    int equipId = enemy.equipDrop[0];
                    if (Util.random(0, 100) <= enemy.equipDrop[1] && equipId > 0) {
                        Consumable item = new Consumable(equipId);
                        item.type = 2;
                        item.init();
                        Player.addItem(item);
                        this.addLog(new StringBuffer().append("\u83b7\u5f97:").append(item.itemName).toString());
                    }
                }
            }
            // Gold is capped at 9999999 and the logged amount is cut by the overflow: 9999900 plus
            // 135 would be 10000035, so 100 is logged and the total stays at the cap.
            if (Player.gold >= 9999999) {
                this.addLog("\u91d1\u94b1\u5df2\u8fbe\u4e0a\u9650");
            } else {
                if ((Player.gold += gold) >= 9999999) {
                    gold -= Player.gold - 9999999;
                    Player.gold = 9999999;
                }
                this.addLog(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1: ").append(gold).toString());
            }
            // The item and equipment tables are loaded only for the drops above and released
            // again.
            Consumable.releaseData(0);
            Consumable.releaseData(1);
            return;
        }
        if (this.checkPartyDefeated()) {
            if (canUseSpecial) {
                this.phase = 8;
                return;
            }
            this.phase = 7;
        }
    }

    /**
     * Frees the guarded enemy once no unguarded enemy is alive; with several guarded enemies, only
     * the last one found is freed per call.
     */
    private void releaseGuard() {
        int active = 0;
        int guardedIdx = -1;
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].guarded) {
                guardedIdx = i;
            } else if (!this.enemies[i].dead) {
                active++;
            }
        }
        if (guardedEnemyId >= 0 && active == 0 && guardedIdx >= 0) {
            this.enemies[guardedIdx].guarded = false;
        }
    }

    /**
     * Ejects the crew of destroyed tanks while canRide is set, then reports whether every party
     * row is dead. An ejected crew member is checked as a soldier, so the party survives as long
     * as that soldier lives.
     */
    private boolean checkPartyDefeated() {
        // a destroyed tank drops its crew into the fight
        for (int i = 0; i < this.units.length; i++) {
            switch (this.units[i][0]) {
                case 0:
                    if (this.tanks[this.units[i][1]].crewIndex != -1 && this.tanks[this.units[i][1]].dead && canRide) {
                        int idx = this.units[i][1];
                        int spriteSlot = this.tanks[idx].spriteIndex;
                        boolean success = BattleData.leaveTank(idx, this.tanks[idx].crewIndex, i);
                        this.units[i] = BattleData.partyOrder[i];
                        if (success) {
                            this.sprites[spriteSlot].release();
                            this.sprites[spriteSlot] = null;
                            int crewIdx = this.units[i][1];
                            Sprite soldierSprite = ImageLoader.loadSprite(
                                    SpritePaths.actorSprites[this.soldiers[crewIdx].roleId],
                                    SpritePaths.actorImages[this.soldiers[crewIdx].roleId]);
                            this.sprites[spriteSlot] = soldierSprite;
                            this.soldiers[crewIdx].spriteIndex = spriteSlot;
                            this.unitKind = 1;
                            this.selectedOption = 0;
                            tipTimer = 8;
                            tipMessage = "\u6218\u8f66\u5df2\u635f\u574f";
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Any living row means the party is not defeated; true is returned only after every row
        // has been checked.
        for (int i = 0; i < this.units.length; i++) {
            switch (this.units[i][0]) {
                case 0:
                    if (!this.tanks[this.units[i][1]].dead) {
                        return false;
                    }
                    break;
                case 1:
                    if (!this.soldiers[this.units[i][1]].dead) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Stores a reward line in the next of the 20 fixed slots; logCount is reset only by reset().
     */
    private void addLog(String s) {
        this.logTexts[this.logCount] = s;
        this.logCount++;
    }

    /**
     * Starts the party's turn directly in phase 3. With a bomb, it sets up an all-target bomb
     * action (actionType 8) at a quarter width and half height in subState 5, and updateBomb()
     * runs it from there.
     */
    public final void startBattle(boolean withBomb) {
        this.phase = 3;
        this.specialUsed = false;
        if (withBomb) {
            this.targetKind = 1;
            this.actionType = 8;
            this.bombSprite = ImageLoader.loadSprite("/battle/role/zhadan.sprite", "/battle/role/zhadan.png");
            this.bombSprite.setAction(0);
            this.bombSprite.setFrame(0);
            this.bombSprite.setPosition(Screen.width / 4, Screen.height * 4 / 8);
            this.bombSprite.setVisible(true);
            this.bombEffects = new Vector();
            this.bombEffects.addElement(this.bombSprite);
            this.subState = 5;
            this.targetsEnemy = true;
        }
    }

    /**
     * Uses one of the bag stack behind list entry index and removes the entry when the bag reports
     * the stack used up. For example, removing index 1 of four entries copies entry 0 and then
     * entries 2 and 3, keeping the parallel arrays aligned.
     */
    private void consumeItem(int index, int type) {
        boolean remaining = false;
        switch (type) {
            case 0:
                remaining = Player.useTankItem(this.itemIndexes[index]);
                break;
            case 1:
                remaining = Player.useActorItem(this.itemIndexes[index]);
                break;
            default:
                break;
        }
        if (!remaining) {
            if (this.itemList.length <= 1) {
                this.itemList = null;
                this.itemIndexes = null;
                return;
            }
            Consumable[] oldList = this.itemList;
            int[] oldIndexes = this.itemIndexes;
            this.itemList = new Consumable[oldList.length - 1];
            this.itemIndexes = new int[oldIndexes.length - 1];
            if (index == 0) {
                System.arraycopy(oldList, 1, this.itemList, 0, oldList.length - 1);
                System.arraycopy(oldIndexes, 1, this.itemIndexes, 0, oldIndexes.length - 1);
                return;
            }
            if (index == oldList.length - 1) {
                System.arraycopy(oldList, 0, this.itemList, 0, oldList.length - 1);
                System.arraycopy(oldIndexes, 0, this.itemIndexes, 0, oldIndexes.length - 1);
                return;
            }
            System.arraycopy(oldList, 0, this.itemList, 0, index);
            System.arraycopy(oldList, index + 1, this.itemList, index, oldList.length - index - 1);
            System.arraycopy(oldIndexes, 0, this.itemIndexes, 0, index);
            System.arraycopy(oldIndexes, index + 1, this.itemIndexes, index, oldIndexes.length - index - 1);
        }
    }

    /**
     * Damage is the item's power plus the enemy's defense. When Util.random(0, 100) is within
     * specialChance, the item's special effect is packed into the top byte, as attackEnemy() does
     * for missiles.
     */
    private void useItem(Enemy enemy) {
        Consumable item = this.itemList[this.scrollIndex + this.scrollOffset];
        int value = item.getPower();
        if (Util.random(0, 100) <= item.specialChance) {
            value |= item.specialEffect << 24;
        }
        enemy.takeDamage(value + enemy.defense, false);
    }

    /**
     * Chooses the effect for animation code skill at a stage. Stage 0 is a projectile in flight
     * (mode 0), stage 1 an effect played in place at the target (mode 1), and stage 2 a lead-in
     * played in place before stage 1 (mode 2). spawnKind picks the placement and path and
     * spawnRepeat the number of waves. The call clears spawnPending and effectsFinished, so the
     * animation counts as running.
     */
    private void setSpawnParams(int skill, int stage) {
        this.spawnPending = false;
        this.effectsFinished = false;
        this.spawnOffsetX = 0;
        switch (skill) {
            case -1:
                spawnSprite = 2;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 0:
                spawnSprite = 2;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 1:
                spawnSprite = 3;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 2:
                spawnSprite = 7;
                this.spawnRepeat = 1;
                this.spawnOffsetY = -5;
                spawnMode = 1;
                spawnKind = 1;
                return;
            case 3:
                spawnSprite = 0;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 4:
                spawnSprite = 0;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 5:
                spawnSprite = 18;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 6:
                spawnSprite = 15;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 1;
                return;
            case 7:
                spawnSprite = 18;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 1;
                return;
            case 8:
            case 9:
                // At stage 1 only the sprite and mode change; the repeat count and offsets from
                // stage 0 stay in place.
                if (stage == 0) {
                    spawnSprite = 1;
                    this.spawnRepeat = 1;
                    this.spawnDx = -10;
                    this.spawnOffsetX = -10;
                    this.spawnOffsetY = -10;
                    spawnMode = 0;
                    spawnKind = 3;
                    this.spawnTrack = 2;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 2;
                    spawnMode = 1;
                }
                break;
            case 10:
                if (stage == 0) {
                    spawnSprite = 10;
                    this.spawnRepeat = 4;
                    this.spawnDx = 0;
                    this.spawnDy = 5;
                    this.spawnRangeX = 50;
                    this.spawnRangeY = 100;
                    spawnMode = 0;
                    spawnKind = 1;
                    this.spawnTrack = 0;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 2;
                    spawnMode = 1;
                    return;
                }
                break;
            case 11:
                if (stage == 0) {
                    spawnSprite = 10;
                    this.spawnRepeat = 4;
                    this.spawnDx = 0;
                    this.spawnDy = 4;
                    this.spawnRangeX = 50;
                    this.spawnRangeY = 100;
                    spawnMode = 0;
                    spawnKind = 1;
                    this.spawnTrack = 0;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 3;
                    spawnMode = 1;
                    return;
                }
                break;
            case 12:
                if (stage == 0) {
                    spawnSprite = 10;
                    this.spawnRepeat = 4;
                    this.spawnDx = 0;
                    this.spawnDy = 4;
                    this.spawnRangeX = 50;
                    this.spawnRangeY = 100;
                    spawnMode = 0;
                    spawnKind = 1;
                    this.spawnTrack = 0;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 12;
                    spawnMode = 1;
                    return;
                }
                break;
            case 13:
                spawnSprite = 14;
                this.spawnRepeat = 1;
                this.spawnOffsetY = -8;
                this.spawnRangeX = 10;
                this.spawnRangeY = 5;
                spawnMode = 1;
                spawnKind = 2;
                return;
            case 14:
                spawnSprite = 13;
                this.spawnRepeat = 1;
                this.spawnOffsetY = -8;
                spawnMode = 1;
                spawnKind = 1;
                return;
            case 15:
                if (stage == 0) {
                    spawnSprite = 16;
                    this.spawnRepeat = 2;
                    this.spawnDx = 0;
                    this.spawnDy = 4;
                    this.spawnRangeX = 50;
                    this.spawnRangeY = 100;
                    spawnMode = 0;
                    spawnKind = 1;
                    this.spawnTrack = 0;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 11;
                    spawnMode = 1;
                    return;
                }
                break;
            case 16:
                spawnSprite = 6;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 17:
                if (stage == 2) {
                    spawnSprite = 8;
                    this.spawnRepeat = 1;
                    this.spawnOffsetY = -25;
                    spawnMode = 2;
                    spawnKind = 1;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 6;
                    spawnMode = 1;
                    return;
                }
                break;
            case 18:
                if (stage == 2) {
                    spawnSprite = 8;
                    this.spawnRepeat = 1;
                    this.spawnOffsetY = -25;
                    spawnMode = 2;
                    spawnKind = 1;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 2;
                    spawnMode = 1;
                    return;
                }
                break;
            case 19:
                spawnSprite = 4;
                this.spawnRepeat = 1;
                this.spawnRangeX = 20;
                this.spawnRangeY = 10;
                spawnMode = 1;
                spawnKind = 3;
                return;
            case 20:
                spawnSprite = 5;
                this.spawnRepeat = 3;
                this.spawnRangeX = 20;
                this.spawnRangeY = 5;
                this.spawnOffsetY = -8;
                spawnMode = 1;
                spawnKind = 2;
                return;
            case 21:
                spawnSprite = 12;
                this.spawnRepeat = 1;
                spawnMode = 1;
                spawnKind = 0;
                return;
            case 22:
                spawnSprite = 15;
                this.spawnRepeat = 3;
                this.spawnRangeX = 10;
                this.spawnRangeY = 10;
                spawnMode = 1;
                spawnKind = 3;
                return;
            case 23:
                if (stage == 2) {
                    spawnSprite = 8;
                    this.spawnRepeat = 1;
                    this.spawnOffsetY = -25;
                    spawnMode = 2;
                    spawnKind = 1;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 18;
                    spawnMode = 1;
                    return;
                }
                break;
            case 24:
                spawnSprite = 2;
                this.spawnRepeat = 3;
                this.spawnRangeX = 20;
                this.spawnRangeY = 15;
                spawnMode = 1;
                spawnKind = 3;
                return;
            case 25:
                if (stage == 2) {
                    spawnSprite = 8;
                    this.spawnRepeat = 1;
                    this.spawnOffsetY = -25;
                    spawnMode = 2;
                    spawnKind = 1;
                    return;
                }
                if (stage == 1) {
                    spawnSprite = 18;
                    spawnMode = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the stage an animation starts at: 2 for codes with a lead-in and 0 otherwise. Codes
     * with a single stage ignore it.
     */
    private static int firstStageOf(int type) {
        int stage = 0;
        switch (type) {
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                stage = 0;
                break;
            case 17:
            case 18:
            case 23:
            case 25:
                stage = 2;
                break;
            default:
                break;
        }
        return stage;
    }

    /**
     * Creates one projectile per target position from the current spawn settings. A single target
     * uses its slot position; an all-target action uses the slot of every eligible target.
     */
    private void spawnProjectiles() {
        int[] targetXs = null;
        int[] targetYs = null;
        int[] allX = null;
        int[] allY = null;
        if (this.targetsEnemy) {
            this.targetSide = 0;
        } else {
            this.targetSide = 1;
        }
        if (this.targetKind == 0) {
            targetXs = new int[1];
            targetYs = new int[1];
            if (this.targetSide == 0) {
                // The modulo keeps targetIndex within the position table.
                targetXs[0] = this.enemyX[this.targetIndex % this.enemyX.length];
                targetYs[0] = this.enemyY[this.targetIndex % this.enemyY.length];
            } else if (this.targetSide == 1) {
                targetXs[0] = this.unitX[this.targetIndex % this.unitX.length];
                targetYs[0] = this.unitY[this.targetIndex % this.unitY.length];
            }
        } else if (this.targetKind == 1) {
            // The collected positions are packed to the front and trimmed to the number of
            // eligible targets.
            int count = 0;
            if (this.targetSide == 0) {
                allX = new int[this.enemyX.length];
                allY = new int[this.enemyY.length];
                for (int i = 0; i < this.enemies.length; i++) {
                    if (!this.enemies[i].dead && !this.enemies[i].guarded && !this.enemies[i].fled) {
                        allX[count] = this.enemyX[i];
                        allY[count] = this.enemyY[i];
                        count++;
                    }
                }
            } else if (this.targetSide == 1) {
                allX = new int[this.unitX.length];
                allY = new int[this.unitY.length];
                for (int i = 0; i < this.units.length; i++) {
                    switch (this.units[i][0]) {
                        case 0:
                            if (!this.tanks[this.units[i][1]].dead) {
                                allX[count] = this.unitX[i];
                                allY[count] = this.unitY[i];
                                count++;
                            }
                            break;
                        case 1:
                            if (!this.soldiers[this.units[i][1]].dead) {
                                allX[count] = this.unitX[i];
                                allY[count] = this.unitY[i];
                                count++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            targetXs = new int[count];
            targetYs = new int[count];
            System.arraycopy(allX, 0, targetXs, 0, count);
            System.arraycopy(allY, 0, targetYs, 0, count);
        }
        for (int i = 0; i < targetXs.length; i++) {
            Projectile projectile = new Projectile(this, this.projectileSprite);
            if (spawnMode == 0) {
                switch (spawnKind) {
                    // A falling effect starts above the top edge, up to spawnRangeY higher and up
                    // to spawnRangeX to either side, and falls straight down to the target's y.
                    case 1: {
                        short startY = (short) (-10 + Util.random(-this.spawnRangeY, 0));
                        projectile.sprite.setPosition(targetXs[i] + Util.random(-this.spawnRangeX, this.spawnRangeX), startY);
                        projectile.setTarget((short) projectile.sprite.getX(), (short) targetYs[i]);
                        break;
                    }
                    case 3: {
                        // thrown from the first party slot along a parabola
                        int startX = this.unitX[0] + this.spawnOffsetX;
                        int startY = this.unitY[0] + this.spawnOffsetY;
                        int endX = targetXs[i];
                        int endY = targetYs[i];
                        projectile.sprite.setPosition(startX, startY);
                        projectile.setTarget((short) endX, (short) endY);
                        // The peak lies halfway along the throw. For example, startX 167 and endX
                        // 48 give 119 / 2 = 59, so peakX is 107, and peakY is 100 px above the
                        // start.
                        int peakX = Math.abs(startX - endX) / 2 + endX;
                        projectile.peakX = (short) peakX;
                        projectile.peakY = (short) (startY - 100);
                        break;
                    }
                    default:
                        break;
                }
            } else if (spawnMode == 1) {
                // In-place effects hit at once, so impactReached is set when they spawn.
                this.impactReached = true;
                switch (spawnKind) {
                    case 0:
                        projectile.sprite.setPosition(targetXs[i], targetYs[i]);
                        break;
                    case 1:
                        projectile.sprite.setPosition(targetXs[i] + this.spawnOffsetX, targetYs[i] + this.spawnOffsetY);
                        break;
                    case 2:
                        projectile.sprite.setX(targetXs[i] + Util.random(-this.spawnRangeX, this.spawnRangeX));
                        projectile.sprite.setY(targetYs[i] + this.spawnOffsetY + Util.random(0, this.spawnRangeY));
                        break;
                    case 3:
                        projectile.sprite.setX(targetXs[i] + Util.random(-this.spawnRangeX, this.spawnRangeX));
                        projectile.sprite.setY(targetYs[i] + Util.random(-this.spawnRangeY, this.spawnRangeY));
                        break;
                    default:
                        break;
                }
            } else if (spawnMode == 2) {
                // A lead-in is drawn spawnOffsetY above the target and records the target point,
                // where updateProjectiles() moves it for the impact stage.
                switch (spawnKind) {
                    case 0:
                        projectile.sprite.setPosition(targetXs[i], targetYs[i]);
                        projectile.setTarget((short) targetXs[i], (short) targetYs[i]);
                        break;
                    case 1:
                        projectile.sprite.setPosition(targetXs[i], targetYs[i] + this.spawnOffsetY);
                        projectile.setTarget((short) targetXs[i], (short) targetYs[i]);
                        break;
                    default:
                        break;
                }
            }
            // The projectile copies the spawn settings, because setSpawnParams() may change them
            // again when this wave reaches impact.
            projectile.sprite.setAction(spawnSprite);
            projectile.mode = spawnMode;
            projectile.path = spawnKind;
            projectile.speedX = this.spawnDx;
            projectile.speedY = this.spawnDy;
            this.projectiles.addElement(projectile);
        }
    }

    /**
     * Moves or ages every projectile by one step, turns arrivals into their impact stage, fires
     * repeat waves, and signals actionReady once.
     */
    private void updateProjectiles() {
        for (int i = 0; i < this.projectiles.size(); i++) {
            Projectile projectile = (Projectile) this.projectiles.elementAt(i);
            if (projectile.mode == 1) {
                // Removing at i-- keeps the loop from skipping the projectile that moves into slot
                // i.
                if (projectile.sprite.getFrame() >= projectile.sprite.getFrameCount() - 1) {
                    this.projectiles.removeElementAt(i--);
                    continue;
                }
            } else if (projectile.mode == 0) {
                boolean reachedX = false;
                boolean reachedY = false;
                if (projectile.path == 1) {
                    // A falling projectile speeds up by 1 px per step on each axis that had a
                    // starting speed: with spawnDy 5 it moves 5, 6, 7 and so on.
                    projectile.sprite.move(projectile.speedX, projectile.speedY);
                    if (this.spawnDx != 0) {
                        projectile.speedX = (short) (projectile.speedX + 1);
                    }
                    if (this.spawnDy != 0) {
                        projectile.speedY = (short) (projectile.speedY + 1);
                    }
                } else if (projectile.path == 3) {
                    int nextX = projectile.sprite.getX() + projectile.speedX;
                    // The y follows a parabola around the peak. With peakX 107 the step to x 157
                    // gives (50 * 50) / 70 = 35, so y lies 35 px below the peak.
                    int nextY = (nextX - projectile.peakX) * (nextX - projectile.peakX) / 70 + projectile.peakY;
                    projectile.sprite.setPosition(nextX, nextY);
                }
                // spawnTrack 0 needs only y to reach the target, and 2 needs x to pass the target
                // leftwards as well; any other value never arrives.
                if (this.spawnTrack != 0) {
                    if (this.spawnTrack == 2 && projectile.sprite.getX() <= projectile.targetX) {
                        reachedX = true;
                    }
                } else {
                    reachedX = true;
                }
                if ((this.spawnTrack == 0 || this.spawnTrack == 2) && projectile.sprite.getY() >= projectile.targetY) {
                    reachedY = true;
                }
                // On arrival the projectile switches to the impact stage at the exact target
                // point. Falling projectiles also start the background shake.
                if (reachedX && reachedY) {
                    this.impactReached = true;
                    if (projectile.path == 1) {
                        this.shaking = true;
                    }
                    this.setSpawnParams(this.animType, 1);
                    projectile.mode = spawnMode;
                    projectile.sprite.setAction(spawnSprite);
                    projectile.sprite.setPosition(projectile.targetX, projectile.targetY);
                }
            } else if (projectile.mode == 2
                    && projectile.sprite.getFrame() >= projectile.sprite.getFrameCount() - 1) {
                // A lead-in switches to the impact stage once its animation has played through.
                this.impactReached = true;
                this.setSpawnParams(this.animType, 1);
                projectile.mode = spawnMode;
                projectile.sprite.setAction(spawnSprite);
                projectile.sprite.setPosition(projectile.targetX, projectile.targetY);
            }
            projectile.sprite.nextFrame();
        }
        // While more than one wave remains, a new wave fires on every fourth call as spawnTimer
        // counts 0 to 3, so spawnRepeat 4 fires three more waves.
        if (this.spawnRepeat > 1 && spawnTimer++ > 2) {
            this.spawnProjectiles();
            spawnTimer = 0;
            this.spawnRepeat--;
        }
        // Once the last wave has hit, actionReady is raised and spawnRepeat drops to 0 so the
        // signal fires only once.
        if (this.spawnRepeat == 1 && this.impactReached) {
            this.actionReady = true;
            this.spawnRepeat = 0;
        }
        // With every projectile gone, effectsFinished marks the end of the animation. drawDamage can then
        // finish the turn.
        if (this.projectiles.size() == 0) {
            this.effectsFinished = true;
        }
    }

    /**
     * Clears battle-only state on the party rows and puts their sprites back to action 0. It then
     * resets every tank in BattleData.tanks, including tanks that were not fielded, and lets
     * BattleData rebuild the party.
     */
    public final void finish() {
        for (int i = 0; i < this.units.length; i++) {
            switch (this.units[i][0]) {
                case 0:
                    this.tanks[this.units[i][1]].resetBattleState();
                    this.sprites[this.tanks[this.units[i][1]].spriteIndex].setAction(0);
                    break;
                case 1:
                    this.soldiers[this.units[i][1]].updateStatus();
                    this.soldiers[this.units[i][1]].resetBattleState();
                    this.sprites[this.soldiers[this.units[i][1]].spriteIndex].setAction(0);
                    break;
                default:
                    break;
            }
        }
        // this.tanks is the BattleData.tanks array assigned in load(), so both names index the
        // same tanks here.
        for (int i = 0; BattleData.tanks != null && i < BattleData.tanks.length; i++) {
            this.tanks[i].resetBattleState();
        }
        BattleData.refreshParty();
    }

    /**
     * Returns soldier rows to their map sprite and stored map action, loading the map sprite if it
     * is missing; dead soldiers are removed from BattleData instead. Tank rows are left as they
     * are.
     */
    public final void restoreMapSprites() {
        int size = this.units.length;
        for (int i = 0; i < size; i++) {
            switch (this.units[i][0]) {
                case 1: {
                    int idx = this.units[i][1];
                    if (this.soldiers[idx].dead) {
                        BattleData.removeDeadActor(idx);
                        break;
                    }
                    int action = this.soldiers[idx].mapAction;
                    int role = this.soldiers[idx].roleId;
                    Sprite mapSprite = this.soldiers[idx].mapSprite;
                    if (mapSprite == null) {
                        this.soldiers[idx].mapSprite = ImageLoader.loadSprite(SpritePaths.actorMapSprites[role],
                                SpritePaths.actorMapImages[role]);
                        mapSprite = this.soldiers[idx].mapSprite;
                    }
                    this.soldiers[idx].setSprite(mapSprite);
                    this.soldiers[idx].sprite.setAction(action);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
