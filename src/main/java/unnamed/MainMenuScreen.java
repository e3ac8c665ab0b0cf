/*
 * Main menu screen filled in by a script. loadScene creates a GameHost with this screen as its
 * command handler, and callApi handles the commands that load images and sprites, register menu
 * item indices and set the synopsis text and URLs; "initEnd" sets loaded so that paint stops
 * showing the loading text. paint and update both switch on the static state byte: 2 is a blinking
 * start prompt, 0 a carousel of selectImages, 1 a two-option dialog, 3 and 6 scrolling synopsis
 * text, 4 a prompt for leaving to a URL, and 5 an exit confirmation. Menu choices go to
 * listener.onScreenEvent or to named script functions. release drops the images and the static
 * references.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen implements CommandHandler {
    /**
     * Set by the constructor and cleared by release.
     */
    public static MainMenuScreen instance;
    private Image backgroundImage;
    private Image anyStartImage;
    private Image selectButtonImage;
    private Image logo5Image;
    private Sprite selectAnimation;
    private Sprite frameSprite;
    private GameHost script;
    private String synopsisText;
    /**
     * blinkTickA and blinkTickB advance once per painted frame in state 3; an arrow shows when its
     * tick % 5 > 1, which is 3 of every 5 frames.
     */
    private short blinkTickA;
    private short blinkTickB;
    private String endUrl;
    private String moreGamesUrl;
    /**
     * Set by the "endGame" command; when true, confirming exit moves to state 4 so endUrl can be
     * offered instead of exiting at once.
     */
    private boolean endFlag = false;
    /**
     * While false, paint shows only the loading text. "initEnd" sets it, and a choice in state 1
     * clears it.
     */
    public boolean loaded = false;
    private Image currentImage;
    /**
     * Counts painted frames in state 2; it drives the blink of the start prompt and blocks input
     * until it reaches 5.
     */
    private int tickCounter = 0;
    private Image[] selectImages;
    private int selectIndex;
    /**
     * While true, paint redraws the background, the frame sprite and the fade; state 2 sets it
     * again on every frame.
     */
    public boolean dirty;
    /**
     * Shared by paint and update to choose the screen mode; the constructor starts in 2 and
     * resetState returns to 0.
     */
    public static byte state;
    /**
     * Set to 5 when exit is confirmed in state 5, so state 4 can tell that it was reached from the
     * exit dialog.
     */
    private byte subState;
    /**
     * Drops by 20 per dirty frame: the mask is drawn at 255, 235, …, 35 (12 frames), and when
     * alpha is 15 the screen becomes ready.
     */
    private int fadeAlpha = 255;
    /**
     * The menu positions below are registered by the script through callApi and compared with
     * selectIndex when the menu is confirmed.
     */
    private static byte newGameIndex;
    public static byte continueIndex;
    public static byte volumeIndex;
    private static byte aboutIndex;
    private static byte helpIndex;
    private static byte moreIndex;
    private static byte exitIndex;
    private static byte qqForumIndex;
    private static byte qqRankIndex;
    /**
     * Filled by initSynopsis; textScroll is the first visible line and stays within
     * 0..textLineCount - synopsisHeight.
     */
    private static TextBox synopsisView;
    private static short synopsisHeight;
    private static short textScroll;
    private static short textLineCount;
    /**
     * Selected row of the state 1 dialog, either 0 or 1.
     */
    private byte menuCursor;
    /**
     * URL stored just before exit is requested, either moreGamesUrl or endUrl.
     */
    public static String pendingUrl;

    /**
     * Starts in state 2 and loads the shared UiKit images. The arrows array is allocated only once
     * and then refilled from /ui/arrow0.png to /ui/arrow3.png.
     */
    public MainMenuScreen() {
        screenType = 1;
        state = 2;
        dirty = true;
        ready = false;
        UiKit.cueFrame = ImageUtil.load("/ui/cueFrame.png");
        UiKit.yellowButton = ImageUtil.load("/ui/yellowB.png");
        if (UiKit.arrows == null) {
            UiKit.arrows = new Image[4];
        }
        for (int i = 0; i < UiKit.arrows.length; ++i) {
            UiKit.arrows[i] = ImageUtil.load(new StringBuffer().append("/ui/arrow").append(i).append(".png").toString());
        }
        UiKit.selectorBack = ImageUtil.load("/ui/selorback.png");
        instance = this;
    }

    public final void setSelectIndex(int aIndex) {
        this.selectIndex = aIndex;
        this.dirty = true;
    }

    /**
     * Draws nothing of the menu until loaded is set. During the fade it returns early, so the
     * state content appears only once fadeAlpha is 20 or lower.
     */
    public final void paint(Graphics g) {
        if (this.loaded) {
            if (this.dirty) {
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (this.backgroundImage == null) {
                    // Falls back to a fixed cover image when the script has not supplied one
                    // through "addFengMian".
                    this.backgroundImage = ResourceFactory.loadImage(this.backgroundImage, "/logo/fenmian.png");
                }
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, 0, 0, 20);
                }
                if (this.frameSprite != null) {
                    this.frameSprite.paint(g, 0, 0);
                    this.frameSprite.nextFrame();
                }
                // fade in from black before the menu itself is drawn
                if (this.fadeAlpha > 20) {
                    g.drawImage(UiKit.createMaskImage(MainCanvas.screenWidth, MainCanvas.screenHeight, 0, this.fadeAlpha), 0, 0, 0);
                    this.fadeAlpha -= 20;
                    return;
                } else {
                    this.ready = true;
                }
            }
            switch (state) {
                case 0:
                    this.currentImage = this.selectImages[this.selectIndex];
                    this.selectAnimation.paint(g, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 13);
                    g.drawImage(this.currentImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 12, 33);
                    // After a move, the non-idle action plays once; at its last frame the sprite
                    // goes back to action 0, frame 0.
                    if (this.selectAnimation.getAction() != 0 && this.selectAnimation.getFrame() >= this.selectAnimation.getFrameCount() - 1) {
                        this.selectAnimation.setAction(0);
                        this.selectAnimation.setFrame(0);
                    }
                    this.selectAnimation.nextFrame();
                    g.setColor(255);
                    break;
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    String[] options = new String[]{"\u662f", "\u5426"};
                    int boxWidth = MainCanvas.smallFont.stringWidth("\u662f\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u540d\u5b57\u5426");
                    // Height is four rows of font height + 4, plus 5; with a 12-pixel font, (16 <<
                    // 2) + 5 = 69. boxX and boxY centre the box through >> 1.
                    int boxHeight = (MainCanvas.smallFont.getHeight() + 4 << 2) + 5;
                    int boxX = MainCanvas.screenWidth - boxWidth >> 1;
                    int boxY = MainCanvas.screenHeight - boxHeight >> 1;
                    UiKit.drawFrame(g, UiKit.cueFrame, boxX, boxY, boxWidth, boxHeight, true, UiKit.frameColor);
                    g.setColor(3664666);
                    g.drawString("\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u540d\u5b57", boxX + MainCanvas.smallFont.stringWidth("\u662f"), boxY + 4, 0);
                    g.setColor(16777215);
                    g.drawString("\u963f\u5c14\u6c99\u6587", MainCanvas.screenWidth >> 1, boxY + (MainCanvas.smallFont.getHeight() + 4) + 2, 17);
                    for (int index = 0; index < options.length; ++index) {
                        if (index == this.menuCursor) {
                            // The highlight sits on row 2 + menuCursor, matching the option rows
                            // drawn below.
                            UiKit.fillSelection(g, boxX + 8, boxY + (MainCanvas.smallFont.getHeight() + 4) * (2 + this.menuCursor), boxWidth - 16, MainCanvas.smallFont.getHeight() + 4, UiKit.highlightColor);
                            g.setColor(16770048);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(options[index], MainCanvas.screenWidth >> 1, boxY + (MainCanvas.smallFont.getHeight() + 4) * (index + 2) + 2, 17);
                    }
                    break;
                case 2:
                    // The prompt is drawn when tickCounter % 5 > 1, which is 3 of every 5 frames;
                    // dirty stays true so that the background erases it on the other frames.
                    if (this.tickCounter++ % 5 > 1 && this.anyStartImage != null) {
                        g.drawImage(this.anyStartImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 16, 33);
                    }
                    this.dirty = true;
                    break;
                case 3:
                    UiKit.drawFrame(g, UiKit.cueFrame, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true, UiKit.frameColor);
                    UiKit.drawBorder(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, false, true);
                    synopsisView.paint(g, 20, 20, textScroll);
                    // Each arrow shows only when there is more text in its direction.
                    if (textScroll > 0 && this.blinkTickA % 5 > 1) {
                        g.drawImage(UiKit.arrows[0], MainCanvas.screenWidth / 2, 10, 33);
                    }
                    if (textScroll + synopsisHeight < textLineCount && this.blinkTickB % 5 > 1) {
                        g.drawImage(UiKit.arrows[1], MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 8, 3);
                    }
                    ++this.blinkTickA;
                    ++this.blinkTickB;
                    break;
                case 4:
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(65535);
                    g.drawString("\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 17);
                    g.drawString("\u662f", 3, MainCanvas.screenHeight - 3, 36);
                    g.drawString("\u5426", MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3, 40);
                    break;
                case 5:
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(65535);
                    g.drawString("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 17);
                    g.drawString("\u786e\u5b9a", 3, MainCanvas.screenHeight - 3, 36);
                    g.drawString("\u8fd4\u56de", MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3, 40);
                    break;
                // States 6 to 8 add nothing beyond the background drawn while dirty.
                case 6:
                    break;
                case 7:
                    break;
                case 8:
                    break;
                default:
                    return;
            }
        } else {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(65535);
            g.drawString("\u8f7d\u5165\u4e2d ...", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 17);
        }
    }

    public final void onShow() {
    }

    /**
     * Nothing happens while Keys.keyState is 0 or 1. Each state acts on at most one key per call
     * and returns.
     */
    public final void update() {
        if (Keys.keyState == 0 || Keys.keyState == 1) {
            return;
        }
        switch (state) {
            case 0:
                // One mask moves forward and wraps from the last image to 0 with action 2; the
                // next mask moves back and wraps from 0 to the last image with action 1. With 5
                // images, index 4 goes to 0.
                if (Keys.isPressed(65664)) {
                    if (this.selectIndex < this.selectImages.length - 1) {
                        ++this.selectIndex;
                    } else {
                        this.selectIndex = 0;
                    }
                    this.dirty = true;
                    this.selectAnimation.setAction(2);
                    this.selectAnimation.setFrame(0);
                    return;
                }
                if (Keys.isPressed(32800)) {
                    if (this.selectIndex > 0) {
                        --this.selectIndex;
                    } else {
                        this.selectIndex = this.selectImages.length - 1;
                    }
                    this.dirty = true;
                    this.selectAnimation.setAction(1);
                    this.selectAnimation.setFrame(0);
                    return;
                }
                // Confirm checks the registered indices in this order, so if two share a value the
                // earlier branch wins. New game, continue and volume are reported to the listener;
                // exit opens state 5; about, help and more call script functions.
                if (Keys.isPressed(131136)) {
                    if (this.selectIndex == newGameIndex) {
                        this.listener.onScreenEvent(this.screenId, this.selectIndex, 0, null);
                    } else if (this.selectIndex == continueIndex) {
                        this.listener.onScreenEvent(this.screenId, this.selectIndex, 0, null);
                    } else if (this.selectIndex == exitIndex) {
                        state = 5;
                    } else if (this.selectIndex == aboutIndex) {
                        this.script.invoke("About");
                    } else if (this.selectIndex == helpIndex) {
                        this.script.invoke("help");
                    } else if (this.selectIndex == moreIndex) {
                        this.script.invoke("moreGame");
                    } else if (this.selectIndex == volumeIndex) {
                        this.listener.onScreenEvent(this.screenId, this.selectIndex, 0, null);
                    }
                    return;
                }
                return;
            case 1:
                if (Keys.isPressed(16896) || Keys.isPressed(8200)) {
                    // Either key toggles between row 0 and row 1.
                    this.menuCursor = this.menuCursor == 0 ? (byte) 1 : 0;
                    return;
                }
                if (Keys.isPressed(393280)) {
                    switch (this.menuCursor) {
                        case 0:
                            // Row 0 sets a fixed player name and sends event 1101 with "New Game";
                            // row 1 forwards selectIndex. Both clear loaded, so the loading text
                            // shows until the next "initEnd".
                            BeginMidlet.playerName = "\u963f\u5c14\u6c99\u6587";
                            this.listener.onScreenEvent(1101, 0, 0, "New Game");
                            this.loaded = false;
                            return;
                        case 1:
                            this.listener.onScreenEvent(this.screenId, this.selectIndex, 0, null);
                            this.loaded = false;
                            return;
                    }
                    return;
                }
                return;
            case 2:
                // tickCounter advances only in paint, so a confirm is ignored until 5 frames have
                // been painted; the counter is then reset for the next visit.
                if (this.tickCounter >= 5 && Keys.isPressed(131136)) {
                    state = 0;
                    this.dirty = true;
                    this.tickCounter = 0;
                    return;
                }
                return;
            // States 3 and 6 share this handling: the 524288 mask returns to the menu, two masks
            // scroll by one line, and any other key input is cleared.
            case 3:
            case 6:
                if (Keys.isPressed(524288)) {
                    this.resetState();
                    return;
                }
                if (Keys.isPressed(8200)) {
                    // textScroll stays between 0 and the point where textScroll + synopsisHeight
                    // reaches textLineCount.
                    if (textScroll > 0) {
                        --textScroll;
                        return;
                    }
                    return;
                }
                if (Keys.isPressed(16896)) {
                    if (textScroll + synopsisHeight < textLineCount) {
                        ++textScroll;
                        return;
                    }
                    return;
                }
                Keys.clear();
                return;
            case 4:
                if (Keys.isPressed(262144)) {
                    // subState 5 means the prompt came from the exit dialog. Confirm then targets
                    // endUrl instead of moreGamesUrl, and either way sets MainCanvas.exitRequested after
                    // requesting exit.
                    if (this.subState == 5) {
                        pendingUrl = this.endUrl;
                    } else {
                        pendingUrl = this.moreGamesUrl;
                    }
                    requestExit();
                    MainCanvas.exitRequested = true;
                    return;
                }
                // Cancel after the exit dialog still exits; otherwise it returns to the menu.
                if (Keys.isPressed(524288)) {
                    if (this.subState == 5) {
                        requestExit();
                        return;
                    } else {
                        this.resetState();
                        return;
                    }
                }
                return;
            case 5:
                // Records subState 5 so that state 4 uses endUrl; without endFlag, exit is
                // requested at once.
                if (Keys.isPressed(262144)) {
                    this.subState = 5;
                    if (this.endFlag) {
                        state = 4;
                        return;
                    }
                    requestExit();
                    return;
                }
                if (Keys.isPressed(524288)) {
                    this.resetState();
                    return;
                }
                return;
            case 7:
                return;
            case 8:
                return;
        }
    }

    private void resetState() {
        state = 0;
        this.dirty = true;
    }

    public final void onHide() {
    }

    public final void setScript(GameHost script) {
        this.script = script;
    }

    /**
     * Creates the script with this screen as its command handler, registers it with BeginMidlet
     * and then runs its "init" function.
     */
    public final void loadScene(String aSceneName) {
        this.script = ResourceFactory.createScript(aSceneName, this);
        BeginMidlet.registerScript(this.script);
        this.script.invoke("init");
    }

    /**
     * Dispatches on the command name; each command reads its arguments from the script in a fixed
     * order, and names that do not match are ignored.
     */
    public final void callApi(GameHost script, String aCommand) {
        String path;
        if (aCommand.equals("addFengMian")) {
            path = script.readString();
            this.backgroundImage = ResourceFactory.loadImage(this.backgroundImage, path);
        } else if (aCommand.equals("initLogo5")) {
            path = script.readString();
            this.logo5Image = ResourceFactory.loadImage(this.logo5Image, path);
        } else {
            Image image;
            if (aCommand.equals("addFengMianKSpriteX")) {
                path = script.readString();
                String spriteFile = script.readString();
                image = null;

                try {
                    // A failed image load is logged and the sprite is created with a null image.
                    image = Image.createImage(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.frameSprite = ResourceFactory.createSprite(spriteFile, image);
            } else if (aCommand.equals("addSelectButton")) {
                path = script.readString();
                String animationFile = script.readString();
                this.selectButtonImage = ResourceFactory.loadImage(this.selectButtonImage, path);
                this.selectAnimation = ResourceFactory.createSprite(animationFile, this.selectButtonImage);
                this.selectAnimation.setAction(0);
            } else if (aCommand.equals("addAnyStart")) {
                path = script.readString();
                this.anyStartImage = ResourceFactory.loadImage(this.anyStartImage, path);
            } else {
                int value;
                if (aCommand.equals("getSelectNum")) {
                    value = script.readInt();
                    // Must come before "addSelectImage", which fills the array sized here.
                    this.selectImages = new Image[value];
                } else {
                    if (aCommand.equals("addSelectImage")) {
                        value = this.selectImages.length;

                        // Fills the array from the last slot to the first, so the first number
                        // read goes to the last slot: with 3 images the reads fill indices 2, 1, 0
                        // from /logo/words<n>.png.
                        for (int i = value - 1; i >= 0; --i) {
                            image = this.selectImages[i];
                            int wordIndex = script.readInt();
                            this.selectImages[i] = ResourceFactory.loadImage(image, new StringBuffer().append("/logo/words").append(wordIndex).append(".png").toString());
                        }

                        return;
                    }

                    if (aCommand.equals("registerNewGame")) {
                        newGameIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerReadMS")) {
                        continueIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerTeach")) {
                        // The value is read and discarded, which keeps the script's argument
                        // stream in step; "setGameInfo" does the same with two ints.
                        value = script.readInt();
                    } else if (aCommand.equals("registerAbout")) {
                        aboutIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerHelp")) {
                        helpIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerMore")) {
                        moreIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerExite")) {
                        exitIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerVolume")) {
                        volumeIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerQQForum")) {
                        qqForumIndex = (byte) script.readInt();
                    } else if (aCommand.equals("registerQQRank")) {
                        qqRankIndex = (byte) script.readInt();
                    } else if (aCommand.equals("setGameInfo")) {
                        value = script.readInt();
                        value = script.readInt();
                    } else if (aCommand.equals("synopsis")) {
                        // Resets the blink counters, lays out the text and switches to the
                        // scrolling view in state 3.
                        this.synopsisText = script.readString();
                        this.blinkTickA = 0;
                        this.blinkTickB = 0;
                        initSynopsis(this.synopsisText);
                        state = 3;
                    } else {
                        boolean openDirectly;
                        if (aCommand.equals("more")) {
                            // Reads a boolean and then a URL: false shows the state 4 prompt, true
                            // stores the URL and requests exit immediately.
                            openDirectly = script.readBoolean();
                            this.moreGamesUrl = script.readString();
                            if (!openDirectly) {
                                state = 4;
                            } else {
                                pendingUrl = this.moreGamesUrl;
                                requestExit();
                                MainCanvas.exitRequested = true;
                            }
                        } else if (aCommand.equals("endGame")) {
                            this.endFlag = script.readBoolean();
                            this.endUrl = script.readString();
                        } else if (aCommand.equals("initEnd")) {
                            this.loaded = true;
                        } else if (aCommand.equals("menuHelp")) {
                            UiKit.menuHelpText = script.readString();
                        }
                    }
                }
            }
        }

    }

    /**
     * Reuses one TextBox across calls. The layout area is the screen minus 40 in each direction,
     * which matches the 20-pixel offset used in paint. The line count comes from the static
     * TextBox.getLineCount, and scrolling restarts at the top.
     */
    public static void initSynopsis(String aText) {
        if (synopsisView == null) {
            synopsisView = new TextBox();
        }

        synopsisView.setTextColor(3729433);
        synopsisHeight = (short) synopsisView.layout(aText, MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 40, 0, 0, "", "");
        textLineCount = (short) TextBox.getLineCount();
        textScroll = 0;
    }

    /**
     * Sets both BeginMidlet flags; callers that leave for a URL also set MainCanvas.exitRequested.
     */
    private static void requestExit() {
        BeginMidlet.exitRequested = true;
        BeginMidlet.destroyPending = true;
    }

    /**
     * isExit decides whether the script is unregistered. The static synopsis view, the instance
     * and the shared cueFrame and yellowButton are cleared, while arrows and selectorBack are
     * kept.
     */
    public final void release(boolean isExit) {
        this.backgroundImage = null;
        this.anyStartImage = null;
        this.selectButtonImage = null;
        this.frameSprite = null;
        this.logo5Image = null;
        if (this.selectImages != null) {
            int i = 0;

            while (i < this.selectImages.length) {
                this.selectImages[i] = null;
                ++i;
            }
        }

        this.selectImages = null;
        this.selectAnimation = null;
        this.currentImage = null;
        if (isExit) {
            BeginMidlet.unregisterScript(this.script);
        }

        synopsisView = null;
        instance = null;
        UiKit.cueFrame = null;
        UiKit.yellowButton = null;
    }
}
