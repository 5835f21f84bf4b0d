import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    public static boolean ready = false;
    public static boolean running = true;
    boolean keyHeld = false;
    private static short frameTimeMs = 25;
    private static long frameStartMs = 0L;
    public static byte arrowType = 14;
    public static byte bombType = 51;
    public static byte[] pulseSteps = {1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 2, 2, 2};
    public static byte animIndex = 0;
    public final byte[] mainMenuItems = {3, 1, 6, 5, 4, 8, 7};
    public byte[] pauseMenuItems = {2, 3, 1, 6, 5, 4, 8, 7};
    public byte[] confirmMenuItems = {12, 13, 16};
    public byte[] currentMenuItems;
    public byte menuVariant = 0;
    private static int hudY = 84;
    private static int hudPadding = 3;
    private static byte textLines = 5;
    private static int textWidth;
    public byte menuFlag = 0;
    private static short textY = 84;
    private short lineHeight = 16;
    private static byte maxVisibleItems = 5;
    private static int highlightColor = 12397339;
    byte blinkPhase = 0;
    public static byte nameCursor = 0;
    public static byte[] nameLetterIndices = {1, 0, 0, 0, 0};
    public byte menuCursor = 0;
    public byte stateGame = 0;
    public byte stateSplash = 1;
    public byte stateMenu = 2;
    public byte statePause = 3;
    public byte stateTransition = 4;
    public byte stateScores = 5;
    public byte stateHelp = 6;
    public byte stateNameEntry = 7;
    public byte stateLevelSelect = 8;
    public byte stateOver = 9;
    public byte stateDialog = 10;
    public static byte overlayTimer = 0;
    public static boolean pendingReset = false;
    boolean drawnOnce = false;
    public byte splashStep = 0;
    public byte gameState = 0;
    private boolean pauseShown;
    private boolean levelStarted;
    public static int screenWidth;
    public static int viewHeight;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int cameraOffsetX;
    public static int cameraLeadX;
    public static int cameraCenterY;
    public static int cameraMarginY;
    public byte pickupState = 0;
    public static boolean inputPending = false;
    public static int respawnX;
    public static int respawnY;
    int pendingItemId;
    public static int savedCameraX;
    public static int savedCameraY;
    public static byte gameMode = 1;
    public static Actor bossActor;
    public static boolean playerDead;
    public static boolean finalPhase = false;
    public static boolean finalPhaseDone = false;
    public static int canvasWidth;
    public static int canvasHeight;
    public static Font font = Font.getFont(32, 0, 8);
    private static int lineAdvance = font.getHeight() + 2;
    private static int textCursor;
    private static int textEnd;
    public static Player2 player;
    public static Actor targetActor;
    public static Actor selectedItem;
    private boolean textInputActive = false;
    String messageText;
    String scoreText;

    public GameCanvas() {
        GameCanvas.frameTimeMs = 80;
        GameCanvas.cameraMarginY = 0;
        GameCanvas.screenWidth = GameCanvas.canvasWidth = this.getWidth();
        GameCanvas.canvasHeight = this.getHeight();
        GameCanvas.viewHeight = GameCanvas.canvasHeight - GameCanvas.cameraMarginY;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = GameCanvas.cameraMarginY;
        GameCanvas.viewRight = GameCanvas.cameraX + GameCanvas.screenWidth;
        GameCanvas.viewBottom = GameCanvas.cameraY + GameCanvas.viewHeight;
        GameCanvas.cameraOffsetX = (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 3);
        GameCanvas.cameraLeadX = GameCanvas.screenWidth >> 2;
        GameCanvas.cameraCenterY = GameCanvas.viewHeight >> 1;
        GameCanvas.textWidth = GameCanvas.screenWidth - 14;
        GameCanvas.ready = true;
        this.gameState = this.stateSplash;
        this.splashStep = 0;
        this.run();
    }

    public final void startLevel() {
        GameCanvas.gameMode = 1;
        GameCanvas.playerDead = false;
        GameCanvas.finalPhaseDone = (GameCanvas.finalPhase = false);
        LevelLoader.loadLevel(this, GameCanvas.gameMode);
        GameCanvas.player.resetStats();
        Player2.score = 0;
        GameCanvas.cameraX = GameCanvas.player.renderX;
        GameCanvas.cameraY = GameCanvas.player.renderY;
        GameCanvas.savedCameraX = GameCanvas.cameraX;
        GameCanvas.savedCameraY = GameCanvas.cameraY;
        this.scrollCamera(GameCanvas.player.posX, GameCanvas.player.posY, (byte)12);
        try {
            GameManager.saveGame(GameCanvas.player, GameCanvas.gameMode);
        }
        catch (Exception ex) {}
    }

    private final void advanceState() {
        switch (GameCanvas.gameMode) {
            case 7: {
                if (Player2.gemCount > 0) {
                    GameCanvas.gameMode++;
                }
                else {
                    GameCanvas.gameMode = 9;
                }
                break;
            }
            case 3: {
                if (Player2.gemCount > 0) {
                    GameCanvas.gameMode++;
                }
                else {
                    GameCanvas.gameMode = 5;
                }
                break;
            }
            default: {
                GameCanvas.gameMode++; break;
            }
        }
        if (!LevelLoader.loadLevel(this, GameCanvas.gameMode)) {
            Player2.lives = 0;
            GameCanvas.gameMode = 1;
            LevelLoader.loadLevel(this, GameCanvas.gameMode);
        }
        GameCanvas.overlayTimer = 0;
        this.textInputActive = false;
        if (GameCanvas.gameMode == 4 || GameCanvas.gameMode == 8) {
            GameCanvas.overlayTimer = 40;
            this.setMessage(GameManager.getString((short)22));
        }
        if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 5 || GameCanvas.gameMode == 9) {
            Player2.gemCount = 0;
        }
        try {
            GameManager.saveGame(GameCanvas.player, GameCanvas.gameMode);
        }
        catch (Exception ex) {}
        GameCanvas.cameraX = GameCanvas.player.renderX;
        GameCanvas.cameraY = GameCanvas.player.renderY;
        this.scrollCamera(GameCanvas.player.posX, GameCanvas.player.posY, (byte)12);
        GameCanvas.savedCameraX = GameCanvas.cameraX;
        GameCanvas.savedCameraY = GameCanvas.cameraY;
        Player2.inputCommand = -1;
        this.levelStarted = true;
        GameCanvas.playerDead = false;
        GameCanvas.finalPhaseDone = (GameCanvas.finalPhase = false);
    }

    public final void returnToMenu(boolean playMusic) {
        if (this.gameState == this.stateGame && GameCanvas.player != null) {
            Player2.elapsedTime = System.currentTimeMillis() - Player2.elapsedTime;
        }
        this.textInputActive = false;
        if (playMusic) GameManager.playSound(0);
        this.gameState = this.stateMenu;
        this.menuCursor = 0;
        this.menuVariant = 1;
    }

    public final void keyPressed(int keyCode) {
        this.keyHeld = false;
        if (keyCode < 0 && keyCode != -6 && keyCode != -7 && keyCode != -5) {
            keyCode = this.getGameAction(keyCode);
        }
        if (this.gameState == this.stateGame) {
            if (this.pickupState != 0 && (keyCode == 48 || keyCode == 53 || keyCode == 8 || keyCode == -5)) {
                GameCanvas.inputPending = true;
            }
            if (this.pickupState == 0 && !GameCanvas.player.chargeReleased) {
                switch (keyCode) {
                    case 49: {
                        Player2.inputCommand = 5;
                        break;
                    }
                    case 1:
                    case 50: {
                        Player2.inputCommand = 2;
                        break;
                    }
                    case 54:
                    case 5: {
                        Player2.inputCommand = 0;
                        break;
                    }
                    case 52:
                    case 2: {
                        Player2.inputCommand = 1;
                        break;
                    }
                    case 48: {
                        Player2.inputCommand = 7;
                        break;
                    }
                    case 51: {
                        Player2.inputCommand = 6;
                        break;
                    }
                    case 56: {
                        if (this.textInputActive) {
                            if (GameCanvas.textCursor != GameCanvas.textEnd && GameCanvas.textEnd != this.messageText.length()) {
                                GameCanvas.textCursor = GameCanvas.textEnd;
                                break;
                            }
                            Actor.setSequence(GameCanvas.selectedItem, (byte)0, true, (byte)(-1));
                            this.textInputActive = false;
                            break;
                        }
                        else {
                            Player2.inputCommand = 3;
                            break;
                        }
                    }
                    case 6: {
                        if (this.textInputActive) {
                            if (GameCanvas.textCursor != GameCanvas.textEnd && GameCanvas.textEnd != this.messageText.length()) {
                                GameCanvas.textCursor = GameCanvas.textEnd;
                                break;
                            }
                            Actor.setSequence(GameCanvas.selectedItem, (byte)0, true, (byte)(-1));
                            this.textInputActive = false;
                            break;
                        }
                        else {
                            Player2.inputCommand = 3;
                            break;
                        }
                    }
                    case -7:
                    case -6: {
                        this.returnToMenu(true);
                        break;
                    }
                    case 8:
                    case 53:
                    case -5: {
                        if (GameCanvas.player.mode != 1 && GameCanvas.player.mode != 3 && GameCanvas.player.currentState != 22 && GameCanvas.player.currentState != 6) {
                            for (short i = 0; i < LevelLoader.effectCount; ++i) {
                                final Actor actor = LevelLoader.effectObjects[i];
                                if (actor.loaded && actor.onGround) {
                                    if (!actor.removed) {
                                        if (GameCanvas.collides(GameCanvas.player, actor)) {
                                            GameCanvas.player.pickupPending = true;
                                            GameCanvas.player.pickupIndex = i;
                                            GameCanvas.player.startAttack();
                                        }
                                    }
                                }
                            }
                        }
                        if (!GameCanvas.player.pickupPending && GameCanvas.player.mode != 1 && GameCanvas.player.mode != 3 && GameCanvas.player.currentState != 22 && GameCanvas.player.currentState != 6) {
                            if (this.textInputActive) {
                                if (GameCanvas.textCursor != GameCanvas.textEnd && GameCanvas.textEnd != this.messageText.length()) {
                                    GameCanvas.textCursor = GameCanvas.textEnd;
                                }
                                else {
                                    Actor.setSequence(GameCanvas.selectedItem, (byte)0, true, (byte)(-1));
                                    this.textInputActive = false;
                                }
                            }
                            else {
                                GameCanvas.player.touchingPickup = false;
                                for (short i = 0; i < LevelLoader.pickupCount; ++i) {
                                    final Actor actor = LevelLoader.pickupObjects[i];
                                    if (actor.loaded && actor.onGround && GameCanvas.collides(GameCanvas.player, actor) && actor.type != 41) {
                                        GameCanvas.player.touchingPickup = true;
                                        if (actor.type == 22 && !actor.removed) {
                                            GameManager.playSound(20);
                                            Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                            actor.removed = true;
                                            for (int j = 0; j < LevelLoader.mainCount; ++j) {
                                                if (LevelLoader.mainObjects[j].type == actor.flags) {
                                                    if (LevelLoader.mainObjects[j].loaded) {
                                                        if (actor.type == 22) {
                                                            this.pickupState = 1;
                                                            this.pendingItemId = actor.flags;
                                                            GameCanvas.respawnX = LevelLoader.mainObjects[j].posX;
                                                            GameCanvas.respawnY = LevelLoader.mainObjects[j].posY;
                                                            GameCanvas.inputPending = false;
                                                        }
                                                        else {
                                                            Actor.setSequence(LevelLoader.mainObjects[j], (byte)1, true, (byte)1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else if (actor.flags == 127) {
                                            GameManager.playSound(2);
                                            GameCanvas.overlayTimer = 0;
                                            this.textInputActive = false;
                                            if (GameCanvas.gameMode != 11) {
                                                GameCanvas.playerDead = true;
                                            }
                                            if (!GameCanvas.playerDead) {
                                                continue;
                                            }
                                            Player2.elapsedTime = System.currentTimeMillis() - Player2.elapsedTime;
                                            Player2.score += 116;
                                            this.gameState = this.statePause;
                                            this.pauseShown = true;
                                            this.levelStarted = false;
                                        }
                                        else {
                                            if (actor.type != 19 || actor.flags < 33 || actor.flags > 41) {
                                                continue;
                                            }
                                            GameManager.playSound(18);
                                            GameCanvas.selectedItem = actor;
                                            Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                            this.setMessage(GameManager.getString(actor.flags));
                                            this.textInputActive = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (GameCanvas.player.pickupPending || GameCanvas.player.touchingPickup) {
                            if (GameCanvas.player.mode != 1) {
                                Player2.inputCommand = -1;
                                break;
                            }
                        }
                        Player2.inputCommand = 4;
                        break;
                    }
                    case 55: {
                        GameCanvas.player.releaseCharge();
                        break;
                    }
                }
            }
        }
        else if (this.gameState == this.stateMenu) {
            switch (keyCode) {
                case 1:
                case 50: {
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = (byte)(this.currentMenuItems.length - 1);
                        break;
                    }
                    break;
                }
                case 6:
                case 56: {
                    ++this.menuCursor;
                    if (this.menuCursor > this.currentMenuItems.length - 1) {
                        this.menuCursor = 0;
                        break;
                    }
                    break;
                }
                case -6:
                case 8:
                case 53:
                case -7:
                case -5: {
                    if (this.currentMenuItems[this.menuCursor] == 1) {
                        GameManager.stopAllSounds();
                        GameManager.playSound(1);
                        this.gameState = this.stateTransition;
                        this.currentMenuItems = this.pauseMenuItems;
                        break;
                    }
                    if (this.currentMenuItems[this.menuCursor] == 3) {
                        GameManager.stopAllSounds();
                        GameManager.playSound(1);
                        this.gameState = this.stateLevelSelect;
                        this.drawnOnce = false;
                        this.currentMenuItems = this.pauseMenuItems;
                        break;
                    }
                    if (this.currentMenuItems[this.menuCursor] == 2) {
                        if (Player2.lives > 0 && (GameCanvas.gameMode != 11 || !GameCanvas.playerDead || !GameCanvas.finalPhaseDone)) {
                            this.gameState = this.stateGame;
                            Player2.elapsedTime = System.currentTimeMillis() - Player2.elapsedTime;
                            GameManager.stopAllSounds();
                            break;
                        }
                        this.gameState = this.stateOver;
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 7) {
                        GameManager.stopAllSounds();
                        Game.instance.quitGame();
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 8) {
                        this.menuFlag = this.menuVariant;
                        this.currentMenuItems = this.confirmMenuItems;
                        this.menuCursor = 0;
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 16) {
                        if (this.menuFlag == 0) {
                            this.currentMenuItems = this.mainMenuItems;
                            this.menuVariant = 0;
                        }
                        else {
                            this.currentMenuItems = this.pauseMenuItems;
                            this.menuVariant = 1;
                        }
                        this.menuCursor = 0;
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 12) {
                        GameManager.sfxEnabled = !GameManager.sfxEnabled;
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 13) {
                        GameManager.musicEnabled = !GameManager.musicEnabled;
                        if (!GameManager.musicEnabled) {
                            GameManager.stopAllSounds();
                            break;
                        }
                        GameManager.playSound(0);
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 6) {
                        this.setMessage(GameManager.getString((short)32));
                        this.gameState = this.stateHelp;
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 5) {
                        this.setMessage(GameManager.getString((short)0) + '\n' + GameManager.getString((short)19) + GameManager.version + '\n' + GameManager.getString((short)29) + '\n' + GameManager.getString((short)31) + '\n' + GameManager.getString((short)30));
                        this.gameState = this.stateHelp;
                        break;
                    }
                    else if (this.currentMenuItems[this.menuCursor] == 4) {
                        this.setMessage(GameManager.getHighScoreNamesText());
                        this.scoreText = GameManager.getHighScoresText();
                        this.gameState = this.stateScores;
                        break;
                    }
                    break;
                }
            }
        }
        else if (this.gameState == this.stateHelp || this.gameState == this.stateScores) {
            switch (keyCode) {
                case 6:
                case 56:
                case 54: {
                    if (GameCanvas.textCursor != GameCanvas.textEnd && GameCanvas.textEnd != this.messageText.length()) {
                        GameCanvas.textCursor = GameCanvas.textEnd;
                        break;
                    }
                    GameCanvas.textCursor = 0;
                    break;
                }
                case -6:
                case 8:
                case 53:
                case -7:
                case -5: {
                    this.gameState = this.stateMenu;
                    break;
                }
            }
        }
        else if (this.gameState == this.stateNameEntry) {
            switch (keyCode) {
                case 1:
                case 50: {
                    ++GameCanvas.nameLetterIndices[GameCanvas.nameCursor];
                    if (GameCanvas.nameLetterIndices[GameCanvas.nameCursor] > GameManager.alphabet.length - 1) {
                        GameCanvas.nameLetterIndices[GameCanvas.nameCursor] = 0;
                        break;
                    }
                    break;
                }
                case 2:
                case 52: {
                    --GameCanvas.nameCursor;
                    if (GameCanvas.nameCursor < 0) {
                        GameCanvas.nameCursor = (byte)(GameCanvas.nameLetterIndices.length - 1);
                        break;
                    }
                    break;
                }
                case 6:
                case 56: {
                    --GameCanvas.nameLetterIndices[GameCanvas.nameCursor];
                    if (GameCanvas.nameLetterIndices[GameCanvas.nameCursor] < 0) {
                        GameCanvas.nameLetterIndices[GameCanvas.nameCursor] = (byte)(GameManager.alphabet.length - 1);
                        break;
                    }
                    break;
                }
                case 5:
                case 54: {
                    ++GameCanvas.nameCursor;
                    if (GameCanvas.nameCursor > GameCanvas.nameLetterIndices.length - 1) {
                        GameCanvas.nameCursor = 0;
                        break;
                    }
                    break;
                }
                case -6:
                case -5:
                case 8:
                case 53: {
                    ++GameCanvas.nameCursor;
                    if (GameCanvas.nameCursor > GameCanvas.nameLetterIndices.length - 1) {
                        GameCanvas.nameCursor = 0;
                        break;
                    }
                    break;
                }
                case -7: {
                    String s = "";
                    for (byte letter = 0; letter < GameCanvas.nameLetterIndices.length; ++letter) {
                        if (GameManager.alphabet[GameCanvas.nameLetterIndices[letter]] == '_') {
                            s += ' ';
                        }
                        else {
                            s += GameManager.alphabet[GameCanvas.nameLetterIndices[letter]];
                        }
                    }
                    GameManager.addHighScore(Player2.score, s);
                    this.setMessage(GameManager.getHighScoreNamesText());
                    this.scoreText = GameManager.getHighScoresText();
                    this.gameState = this.stateScores;
                    this.currentMenuItems = this.mainMenuItems;
                    this.menuVariant = 0;
                    if (GameCanvas.gameMode == 11 && GameCanvas.playerDead && GameCanvas.finalPhaseDone) {
                        GameCanvas.gameMode = 1;
                        GameCanvas.player.resetStats();
                        try {
                            GameManager.saveGame(GameCanvas.player, GameCanvas.gameMode);
                        }
                        catch (Exception ex2) {}
                    }
                    break;
                }
            }
        }
        else if (this.gameState == this.statePause) {
            this.pauseShown = false;
            this.textInputActive = false;
        }
        else if (this.gameState == this.stateDialog) {
            if ((keyCode == 48 || keyCode == 56 || keyCode == 6 || keyCode == -6 || keyCode == -7) && this.textInputActive) {
                if (GameCanvas.textCursor != GameCanvas.textEnd && GameCanvas.textEnd != this.messageText.length()) {
                    GameCanvas.textCursor = GameCanvas.textEnd;
                    return;
                }
                this.gameState = this.stateOver;
                if (GameCanvas.finalPhase) {
                    GameCanvas.finalPhaseDone = true;
                }
                this.textInputActive = false;
            }
        }
        else if (this.gameState == this.stateSplash && this.splashStep == 5 && keyCode == 48) {
            this.splashStep = 10;
        }
    }

    public final void keyReleased(int keyCode)
    {
        this.keyHeld = true;
    }

    public final void playerUpdate(final Player player, final String event, final Object data) {
        if (event.equals("stopped") || event.equals("endOfMedia") || event.equals("stoppedAtTime") || event.equals("deviceUnavailable") || event.equals("closed") || event.equals("error")) {
            GameManager.stopOnSwitch = false;
        }
        if (event == "started") {
            GameManager.stopOnSwitch = true;
        }
    }

    public final void registerPlayerListeners() {
        try {
            for (int x = 0; x < 21; x++) {
                GameManager.players[x].addPlayerListener(this);
            }
        }
        catch (Exception ex) {}
    }

    public final synchronized void paint(final Graphics graphics) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(GameCanvas.font);
        if (GameCanvas.ready) {
            if (this.gameState == this.stateGame) {
                GameCanvas.frameStartMs = System.currentTimeMillis();
                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                LevelLoader.drawMap(graphics);
                graphics.setColor(0);
                for (int i = 0; i < LevelLoader.effectCount; ++i) {
                    Actor actor;
                    if ((actor = LevelLoader.effectObjects[i]).loaded && actor.onGround) {
                        this.drawActor(graphics, dg, actor);
                    }
                }
                for (int i = 0; i < LevelLoader.pickupCount; ++i) {
                    final Actor actor = LevelLoader.pickupObjects[i];
                    if (actor.loaded && actor.onGround && actor.type != 20 && actor.type != 41) {
                        this.drawActor(graphics, dg, actor);
                    }
                }
                for (int i = 0; i < LevelLoader.mainCount; ++i) {
                    Actor actor;
                    if ((actor = LevelLoader.mainObjects[i]).loaded && actor.onGround) {
                        this.drawActor(graphics, dg, actor);
                        if (collidesWithin(player, actor, (short)80) &&
                            (player.posX <= actor.posX && GameCanvas.player.moveSpeed == 1 ||
                            player.posX > actor.posX && GameCanvas.player.moveSpeed == -1)) {
                            if ((actor.type < 1 || actor.type > 4) && (actor.type < 10 || actor.type > 12)) {}
                            else {
                                targetActor = actor;
                            }
                        }
                    }
                }
                for (int i = 0; i < LevelLoader.extraCount; ++i) {
                    final Actor actor = LevelLoader.extraObjects[i];
                    if (actor.loaded && actor.onGround) {
                        this.drawActor(graphics, dg, actor);
                    }
                }
                if (GameCanvas.player.onGround) {
                    this.drawActor(graphics, dg, GameCanvas.player);
                }
                for (int i = 0; i < ActorAi.actors.length; ++i) {
                    final Actor actor = ActorAi.actors[i];
                    if (actor != null && actor.loaded && actor.onGround && actor.maxAttackCooldown <= 0) {
                        this.drawActor(graphics, dg, actor);
                    }
                }
                if (GameCanvas.player.chargeShot.loaded && GameCanvas.player.chargeShot.onGround) {
                    this.drawActor(graphics, dg, GameCanvas.player.chargeShot);
                }
                if (targetActor != null && targetActor.type != 4) {
                    this.drawPickupIcon(graphics, targetActor);
                    targetActor = null;
                }
                this.drawHealthBar(graphics);
                graphics.setClip(GameCanvas.canvasWidth - 12, GameCanvas.canvasHeight - 7, 11, 6);
                graphics.drawImage(GameManager.images[2],  GameCanvas.canvasWidth - 12 - 24,  GameCanvas.canvasHeight - 7 - 72, 20);
                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                if (this.textInputActive) {
                    GameCanvas.textEnd = this.drawDialogBox(graphics, GameCanvas.textCursor, 0, GameCanvas.textLines);
                }
                if (GameCanvas.overlayTimer > 0) {
                    graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                    graphics.setColor(15382016);
                    if (GameCanvas.overlayTimer % 4 <= 1) {
                        this.drawWrappedText(graphics, this.messageText, 0, 5, GameCanvas.textWidth, 5, (GameCanvas.viewHeight >> 1) - 10, 1);
                    }
                    --GameCanvas.overlayTimer;
                }
            }
            else if (this.gameState == this.stateSplash) {
                if (this.splashStep <= 2) {
                    graphics.drawImage(GameManager.gameImage, 0, 0, 20);
                } else {
                    this.drawFrame(graphics);
                    graphics.drawImage(GameManager.gameImage,  (GameCanvas.canvasWidth >> 1) - (GameManager.gameImage.getWidth() >> 1), GameManager.hudImage.getHeight(), 20);
                    graphics.setColor(16777215);
                    if (this.splashStep < 5) {
                        this.drawWrappedText(graphics, GameManager.getString((short)21), 0, 2, GameCanvas.textWidth, 8, GameCanvas.canvasHeight - 48, 1);
                    } else {
                        this.drawWrappedText(graphics, GameManager.getString((short)20), 0, 2, GameCanvas.textWidth, 8, GameCanvas.canvasHeight - 48, 1);
                    }
                }
            }
            else if (this.gameState == this.stateMenu) {
                this.drawFrame(graphics);
                short offsetY = 0;
                byte topItem = (byte)((this.currentMenuItems.length > 4) ? (GameCanvas.maxVisibleItems / 2) : 1);
                for (byte i = (byte)(this.menuCursor - topItem); i <= (byte)(this.menuCursor + topItem); i++)
                {
                    byte itemIndex = i;
                    if (i < 0) {
                        itemIndex = (byte)(this.currentMenuItems.length + i);
                    }
                    else if (i > this.currentMenuItems.length - 1) {
                        itemIndex = (byte)(i - this.currentMenuItems.length);
                    }
                    String label = GameManager.getString(this.currentMenuItems[itemIndex]);
                    if (this.currentMenuItems[itemIndex] == 12)
                    {
                        if (GameManager.sfxEnabled) {
                            label = GameManager.getString(this.currentMenuItems[itemIndex]) + GameManager.getString((short)14);
                        }
                        else {
                            label = GameManager.getString(this.currentMenuItems[itemIndex]) + GameManager.getString((short)15);
                        }
                    }
                    else if (this.currentMenuItems[itemIndex] == 13) {
                        if (GameManager.musicEnabled) {
                            label = GameManager.getString(this.currentMenuItems[itemIndex]) + GameManager.getString((short)14);
                        }
                        else {
                            label = GameManager.getString(this.currentMenuItems[itemIndex]) + GameManager.getString((short)15);
                        }
                    }
                    if (itemIndex == this.menuCursor) {
                        GameCanvas.font.stringWidth(label);
                        graphics.setColor(0);
                        graphics.drawString(label, (GameCanvas.canvasWidth >> 1) + 1, GameCanvas.textY + offsetY + 1, 17);
                    }
                    if (itemIndex == this.menuCursor) {
                        graphics.setColor(GameCanvas.highlightColor);
                        graphics.fillRect(4, GameCanvas.textY + offsetY - 3, GameCanvas.canvasWidth - 8, this.lineHeight + 2);
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.setColor('\u00a2', '\u00a2', '\u00a2');
                    }
                    graphics.drawString(label, GameCanvas.canvasWidth >> 1, GameCanvas.textY + offsetY, 17);
                    offsetY += this.lineHeight;
                }
                graphics.setColor('\u00a2', '\u00a2', '\u00a2');
                final short hintWidth = (short)GameCanvas.font.stringWidth(GameManager.getString((short)17));
                graphics.drawString(GameManager.getString((short)17), GameCanvas.canvasWidth - hintWidth - 4, GameCanvas.canvasHeight - GameCanvas.font.getHeight() - 4, 20);
            }
            else if (this.gameState == this.stateTransition || this.gameState == this.statePause || this.gameState == this.stateLevelSelect || this.gameState == this.stateOver) {
                if (this.gameState == this.statePause && this.pauseShown) {
                    this.drawFrame(graphics);
                    this.drawStats(graphics);
                }
                else if (this.gameState != this.stateOver) {
                    this.drawFrame(graphics);
                    graphics.setColor(0);
                    graphics.drawString(GameManager.getString((short)21), (GameCanvas.canvasWidth >> 1) + 1, (GameCanvas.canvasHeight >> 1) + 1, 17);
                    if (this.gameState == this.statePause) {
                        graphics.setColor(8684676);
                    }
                    else {
                        graphics.setColor('\u00a2', '\u00a2', '\u00a2');
                    }
                    graphics.drawString(GameManager.getString((short)21), GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1, 17);
                }
                else {
                    graphics.setColor(0);
                    graphics.drawString(GameManager.getString((short)25), (GameCanvas.canvasWidth >> 1) + 1, (GameCanvas.canvasHeight >> 1) - 30 + 1, 17);
                    graphics.setColor(16777215);
                    graphics.drawString(GameManager.getString((short)25), GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - 30, 17);
                }
                this.drawnOnce = true;
            }
            else if (this.gameState == this.stateHelp) {
                this.drawFrame(graphics);
                graphics.setColor(0);
                this.drawMessage(graphics, GameCanvas.textCursor, 9, GameCanvas.hudY + 1);
                graphics.setColor(16777215);
                GameCanvas.textEnd = this.drawMessage(graphics, GameCanvas.textCursor, 8, GameCanvas.hudY);
                if (GameCanvas.textEnd != this.messageText.length() || GameCanvas.textCursor != 0) {
                    graphics.setClip((GameCanvas.canvasWidth >> 1) - 5, GameCanvas.canvasHeight - 26, 9, 5);
                    graphics.drawImage(GameManager.images[2],  (GameCanvas.canvasWidth >> 1) - 5 - 56,  GameCanvas.canvasHeight - 26, 20);
                    graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                }
                graphics.setColor(8684676);
                final short hintWidth = (short)GameCanvas.font.stringWidth(GameManager.getString((short)16));
                graphics.drawString(GameManager.getString((short)16), GameCanvas.canvasWidth - hintWidth - 4, GameCanvas.canvasHeight - GameCanvas.font.getHeight() - 4, 20);
            }
            else if (this.gameState == this.stateScores) {
                this.drawFrame(graphics);
                graphics.setColor(0);
                graphics.drawString(GameManager.getString((short)4), (GameCanvas.canvasWidth >> 1) + 1, GameCanvas.hudY - this.lineHeight + 1, 17);
                this.drawTextAt(graphics, this.scoreText, 0, 21, GameCanvas.hudY + this.lineHeight + 1);
                this.drawTextAt(graphics, this.messageText, 0, 61, GameCanvas.hudY + this.lineHeight + 1);
                graphics.setColor('\u00a2', '\u00a2', '\u00a2');
                graphics.drawString(GameManager.getString((short)4), GameCanvas.canvasWidth >> 1, GameCanvas.hudY - this.lineHeight, 17);
                this.drawTextAt(graphics, this.scoreText, 0, 20, GameCanvas.hudY + this.lineHeight);
                this.drawTextAt(graphics, this.messageText, 0, 60, GameCanvas.hudY + this.lineHeight);
                graphics.setColor(8684676);
                final short hintWidth = (short)GameCanvas.font.stringWidth(GameManager.getString((short)16));
                graphics.drawString(GameManager.getString((short)16), GameCanvas.canvasWidth - hintWidth - 4, GameCanvas.canvasHeight - GameCanvas.font.getHeight() - 4, 20);
            }
            else if (this.gameState == this.stateNameEntry) {
                final int centerX = GameCanvas.canvasWidth >> 1;
                this.drawFrame(graphics);
                graphics.setColor(0);
                graphics.drawString(GameManager.getString((short)4), centerX + 1, GameCanvas.hudY + 1, 17);
                graphics.drawString(GameManager.getString((short)10), centerX - 5, GameCanvas.hudY + this.lineHeight * 2 + 1, 24);
                graphics.drawString(String.valueOf(Player2.score), centerX + 5, GameCanvas.hudY + this.lineHeight * 2 + 1, 20);
                graphics.drawString(GameManager.getString((short)9), centerX - 5, GameCanvas.hudY + this.lineHeight * 3 + 1, 24);
                graphics.setColor('\u00a2', '\u00a2', '\u00a2');
                graphics.drawString(GameManager.getString((short)4), centerX, GameCanvas.hudY, 17);
                graphics.drawString(GameManager.getString((short)10), centerX - 5, GameCanvas.hudY + this.lineHeight * 2, 24);
                graphics.drawString(String.valueOf(Player2.score), centerX + 5, GameCanvas.hudY + this.lineHeight * 2, 20);
                graphics.drawString(GameManager.getString((short)9), centerX - 5, GameCanvas.hudY + this.lineHeight * 3, 24);
                short charX = (short)(centerX + 5);
                for (byte i = 0; i < GameCanvas.nameLetterIndices.length; ++i) {
                    graphics.setColor(0);
                    graphics.drawChar(GameManager.alphabet[GameCanvas.nameLetterIndices[i]], charX + 1, GameCanvas.hudY + this.lineHeight * 3 + 1, 20);
                    if (i == GameCanvas.nameCursor) {
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.setColor(8684676);
                    }
                    graphics.drawChar(GameManager.alphabet[GameCanvas.nameLetterIndices[i]], charX, GameCanvas.hudY + this.lineHeight * 3, 20);
                    charX += GameCanvas.font.charWidth('W');
                }
                graphics.setColor(8684676);
                final short hintWidth = (short)GameCanvas.font.stringWidth(GameManager.getString((short)18));
                graphics.drawString(GameManager.getString((short)18), GameCanvas.canvasWidth - hintWidth - 4, GameCanvas.canvasHeight - GameCanvas.font.getHeight() - 4, 20);
            }
            else if (this.gameState == this.stateDialog) {
                LevelLoader.drawMap(graphics);
                for (int x = 0; x < LevelLoader.pickupCount; x++) {
                    Actor actor;
                    if ((actor = LevelLoader.pickupObjects[x]).loaded && actor.onGround) {
                        this.drawActor(graphics, dg, actor);
                    }
                }
                if (!GameCanvas.playerDead) {
                    this.drawActor(graphics, dg, bossActor);
                }
                this.drawActor(graphics, dg, player);
                if (this.textInputActive) {
                    GameCanvas.textEnd = this.drawDialogBox(graphics, GameCanvas.textCursor, 0, (byte)(GameCanvas.textLines - 1));
                }
            }
            Game.display.callSerially(this);
        }
    }

    private final String replaceMarker(final String template, final String value) {
        return template.substring(0, template.indexOf('$')) + value + template.substring(template.indexOf('$') + 1, template.length());
    }

    private final void drawFrame(final Graphics graphics) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(0);
        graphics.drawRect(0, 0, GameCanvas.canvasWidth - 2, GameCanvas.canvasHeight - 2);
        graphics.setColor(16777215);
        graphics.drawRect(1, 1, GameCanvas.canvasWidth - 3, GameCanvas.canvasHeight - 3);
        graphics.setColor(0);
        graphics.drawRect(2, 2, GameCanvas.canvasWidth - 5, GameCanvas.canvasHeight - 5);
        graphics.setColor(2500134);
        graphics.drawRect(3, 3, GameCanvas.canvasWidth - 7, GameCanvas.canvasHeight - 7);
        graphics.drawImage(GameManager.hudImage,  (GameCanvas.canvasWidth >> 1) - (GameManager.hudImage.getWidth() >> 1), 0, 20);
    }

    private final void drawHealthBar(final Graphics graphics) {
        graphics.setClip(0, 0, Actor.getFrameValue(34, 0, 2), Actor.getFrameValue(34, 0, 3));
        graphics.drawImage(GameManager.images[2], 0, -Actor.getFrameValue(34, 0, 1), 20);
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        final int barX = Actor.getFrameValue(34, 0, 2) + 1;
        final int available = (GameCanvas.screenWidth >> 1) - 1 - Actor.getFrameValue(34, 0, 2) - Actor.getFrameValue(43, 0, 2) - 2;
        int slotCount = available % Actor.getFrameValue(43, 1, 2);
        if (Player2.maxHealth <= 285) {
            --slotCount;
        }
        if (Player2.maxHealth <= 250) {
            --slotCount;
        }
        final int barWidth = Actor.getFrameValue(43, 0, 2) + slotCount * Actor.getFrameValue(43, 1, 2) + Actor.getFrameValue(43, 2, 2);
        graphics.setColor(16711680);
        graphics.fillRect(barX, 4, barWidth, Actor.getFrameValue(43, 1, 3));
        graphics.setColor(15382016);
        graphics.fillRect(barX, 4, barWidth * GameCanvas.player.health / Player2.maxHealth, Actor.getFrameValue(43, 1, 3));
        if (GameCanvas.player.powerLevel > 0) {
            final int chargeWidth = barWidth * GameCanvas.player.charge / Player2.maxCharge;
            graphics.setColor(874121);
            graphics.fillRect(barX, 4 + Actor.getFrameValue(43, 1, 3) - (Actor.getFrameValue(43, 1, 3) >> 2) - 1, chargeWidth, Actor.getFrameValue(43, 1, 3) >> 2);
            graphics.setColor(5486331);
            graphics.fillRect(barX, 4 + Actor.getFrameValue(43, 1, 3) - (Actor.getFrameValue(43, 1, 3) >> 2) - 1, chargeWidth, Actor.getFrameValue(43, 1, 3) >> 2);
        }
        graphics.setClip(barX, 4, Actor.getFrameValue(43, 0, 2), Actor.getFrameValue(43, 0, 3));
        graphics.drawImage(GameManager.images[2], barX - Actor.getFrameValue(43, 0, 0), 4 - Actor.getFrameValue(43, 0, 1) + Actor.getFrameValue(43, 0, 3), 20);
        int segmentX = barX + Actor.getFrameValue(43, 0, 2);
        final short regionWidth = Actor.getFrameValue(43, 1, 2);
        final short regionHeight = Actor.getFrameValue(43, 1, 3);
        for (int i = 0; i < slotCount; ++i) {
            graphics.setClip(segmentX, 4, regionWidth, regionHeight);
            graphics.drawImage(GameManager.images[2], segmentX - Actor.getFrameValue(43, 1, 0), 4 - Actor.getFrameValue(43, 1, 1) + Actor.getFrameValue(43, 1, 3), 20);
            segmentX += Actor.getFrameValue(43, 1, 2);
        }
        graphics.setClip(segmentX, 4, Actor.getFrameValue(43, 2, 2), Actor.getFrameValue(43, 2, 3));
        graphics.drawImage(GameManager.images[2], segmentX - Actor.getFrameValue(43, 2, 0), 4 - Actor.getFrameValue(43, 2, 1) + Actor.getFrameValue(43, 2, 3), 20);
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        if (Player2.lives - 1 > 0 && Player2.lives < 10) {
            graphics.setColor(15382016);
            graphics.drawString(" " + (Player2.lives - 1), 22, 5, 20);
        }
    }

    private final void drawPickupIcon(final Graphics graphics, final Actor enemy) {
        int barRight = GameCanvas.screenWidth - Actor.getFrameValue(34, 0, 2) - 2;
        int iconFrame = 0;
        if (enemy.type == 1 || enemy.type == 2 || enemy.type == 10 || enemy.type == 11 || enemy.type == 12) {
            if (enemy.type == 1 || enemy.type == 10) {
                iconFrame = 35;
            }
            else if (enemy.type == 2 || enemy.type == 11) {
                iconFrame = 36;
            }
            else if (enemy.type == 12) {
                iconFrame = 37;
            }
            graphics.setClip(GameCanvas.screenWidth - Actor.getFrameValue(iconFrame, 0, 2), 0, Actor.getFrameValue(iconFrame, 0, 2), Actor.getFrameValue(iconFrame, 0, 3));
            graphics.drawImage(GameManager.images[2], GameCanvas.screenWidth - Actor.getFrameValue(iconFrame, 0, 2) - Actor.getFrameValue(iconFrame, 0, 0), -Actor.getFrameValue(iconFrame, 0, 1), 20);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
        else if (enemy.type == 3) {
            barRight += Actor.getFrameValue(34, 0, 2);
        }
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        final int available = barRight - (GameCanvas.screenWidth >> 1) - 1;
        final int slotCount = available % Actor.getFrameValue(43, 1, 2);
        final int barWidth = Actor.getFrameValue(43, 0, 2) + slotCount * Actor.getFrameValue(43, 1, 2) + Actor.getFrameValue(43, 2, 2);
        graphics.setColor(16711680);
        graphics.fillRect(barRight - barWidth, 4, barWidth, Actor.getFrameValue(43, 1, 3));
        graphics.setColor(15382016);
        final int healthWidth = barWidth * enemy.health / enemy.fullHealth;
        graphics.fillRect(barRight - barWidth + (barWidth - healthWidth), 4, healthWidth, Actor.getFrameValue(43, 1, 3));
        final short capWidth = Actor.getFrameValue(43, 2, 2);
        final short capHeight = Actor.getFrameValue(43, 2, 3);
        int segmentX = barRight - Actor.getFrameValue(43, 2, 2);
        graphics.setClip(segmentX, 4, capWidth, capHeight);
        graphics.drawImage(GameManager.images[2], segmentX - Actor.getFrameValue(43, 2, 0), 4 - Actor.getFrameValue(43, 2, 1) + Actor.getFrameValue(43, 2, 3), 20);
        final short regionWidth = Actor.getFrameValue(43, 1, 2);
        final short regionHeight = Actor.getFrameValue(43, 1, 3);
        for (int i = 0; i < slotCount; ++i) {
            segmentX -= Actor.getFrameValue(43, 1, 2);
            graphics.setClip(segmentX, 4, regionWidth, regionHeight);
            graphics.drawImage(GameManager.images[2], segmentX - Actor.getFrameValue(43, 1, 0), 4 - Actor.getFrameValue(43, 1, 1) + Actor.getFrameValue(43, 1, 3), 20);
        }
        final short startWidth = Actor.getFrameValue(43, 0, 2);
        final short startHeight = Actor.getFrameValue(43, 0, 3);
        final int startX = segmentX - Actor.getFrameValue(43, 0, 2);
        graphics.setClip(startX, 4, startWidth, startHeight);
        graphics.drawImage(GameManager.images[2], startX - Actor.getFrameValue(43, 0, 0), 4 - Actor.getFrameValue(43, 0, 1) + Actor.getFrameValue(43, 0, 3), 20);
    }

    private final void drawStats(final Graphics graphics) {
        String stats = GameManager.getString((short)24) + '\n' + this.replaceMarker(GameManager.getString((short)26), Integer.toString(Player2.lives));
        stats = stats + '\n' + this.replaceMarker(GameManager.getString((short)28), Integer.toString(Player2.score));
        final int totalSeconds = Math.abs((int)(Player2.elapsedTime / 1000L));
        if (totalSeconds <= 3599) {
            final int minutes = totalSeconds / 60;
            final int seconds = totalSeconds - minutes * 60;
            stats = stats + '\n' + this.replaceMarker(GameManager.getString((short)27), minutes + ":" + ((seconds < 10) ? ("0" + seconds) : ("" + seconds)));
        }
        else {
            stats = stats + '\n' + this.replaceMarker(GameManager.getString((short)27), "59:59");
        }
        this.setMessage(stats);
        graphics.setColor(0);
        this.drawMessage(graphics, 0, 5, GameCanvas.hudY + 1);
        graphics.setColor(8684676);
        this.drawMessage(graphics, 0, 4, GameCanvas.hudY);
    }

    private final int drawDialogBox(final Graphics graphics, final int start, final int y, final byte lines) {
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(0);
        final int boxHeight = GameCanvas.font.getHeight() * lines + 15;
        graphics.fillRect(0, y, GameCanvas.screenWidth, boxHeight);
        graphics.setColor(7237230);
        graphics.drawRect(0, y, GameCanvas.screenWidth - 1, boxHeight);
        graphics.setColor(8684676);
        this.blinkPhase = (byte)((this.blinkPhase > 0) ? 0 : 1);
        graphics.setClip( GameCanvas.canvasWidth - 14, boxHeight - 10 + this.blinkPhase, 7, 4);
        graphics.drawImage(GameManager.images[2],  GameCanvas.canvasWidth - 14 - 26, boxHeight - 10 + this.blinkPhase - 73, 20);
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.drawImage(GameManager.vignetteImage,  (GameCanvas.screenWidth >> 1) - (GameManager.vignetteImage.getWidth() >> 1), y + boxHeight - (GameManager.vignetteImage.getHeight() >> 1), 20);
        return this.drawWrappedText(graphics, this.messageText, start, lines, GameCanvas.textWidth, 3, y + GameCanvas.hudPadding, 4);
    }

    private final void drawActor(final Graphics graphics, final DirectGraphics directGraphics, final Actor actor) {
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int clipX = actor.posX - GameCanvas.cameraX + Actor.getFrameValue(actor.type, actor.frame, 4);
        int clipBottom = actor.posY - 5 - GameCanvas.cameraY + GameCanvas.cameraMarginY;
        if (actor.type >= 31 && actor.type <= 33) {
            clipBottom += 5;
        }
        else if (actor.type == 19) {
            clipBottom += 0;
        }
        else if (actor.type == 23 || actor.type == 24) {
            clipBottom += 2;
        }
        else if (actor.type > 19 && actor.type < 23) {
            clipBottom += 6;
        }
        else if (actor.type == 8) {
            ++clipX;
            clipBottom -= 5;
        }
        else if (actor.type == 9) {
            clipX -= 15;
            clipBottom -= 5;
        }
        else if (actor.type == 5) {
            ++clipBottom;
        }
        int drawX = clipX;
        int drawY = clipBottom;
        int frameWidth = Actor.getFrameValue(actor.type, actor.frame, 2);
        int frameHeight = Actor.getFrameValue(actor.type, actor.frame, 3);
        if (actor.type == 24) {
            if (actor.frame == 0) {
                graphics.setColor(20928);
                graphics.fillRect(drawX + (actor.hitboxX >> 1), drawY - (actor.defense >> 1), 1, actor.defense >> 1);
            }
            else if (actor.frame == 1) {
                graphics.setColor(5215743);
                graphics.fillRect(drawX + (actor.hitboxX >> 1) - 1, drawY - actor.defense, 4, actor.defense);
                graphics.setColor(20928);
                graphics.fillRect(drawX + (actor.hitboxX >> 1), drawY - actor.defense, 2, actor.defense);
            }
            else if (actor.frame > 2) {
                graphics.setColor(9288703);
                graphics.fillRect(drawX + (actor.hitboxX >> 1) - 2, drawY - actor.defense, 5, actor.defense);
                graphics.setColor(5215743);
                graphics.fillRect(drawX + (actor.hitboxX >> 1) - 1, drawY - actor.defense, 4, actor.defense);
                graphics.setColor(20928);
                graphics.fillRect(drawX + (actor.hitboxX >> 1), drawY - actor.defense, 2, actor.defense);
            }
        }
        else if (actor.type == 4) {
            graphics.setColor(8816262);
            graphics.drawLine(drawX + (actor.hitboxX >> 1) - Actor.getFrameValue(actor.type, actor.frame, 4), actor.renderY - GameCanvas.cameraY - 20, drawX + (actor.hitboxX >> 1) - Actor.getFrameValue(actor.type, actor.frame, 4), drawY - actor.hitboxY);
            graphics.setColor(10132122);
            graphics.drawLine(drawX + (actor.hitboxX >> 1) - Actor.getFrameValue(actor.type, actor.frame, 4) - 1, actor.renderY - GameCanvas.cameraY - 20, drawX + (actor.hitboxX >> 1) - Actor.getFrameValue(actor.type, actor.frame, 4) - 1, drawY - actor.hitboxY);
            graphics.setColor(7500402);
            graphics.drawLine(drawX + (actor.hitboxX >> 1) - Actor.getFrameValue(actor.type, actor.frame, 4) + 1, actor.renderY - GameCanvas.cameraY - 20, drawX + (actor.hitboxX >> 1) - Actor.getFrameValue(actor.type, actor.frame, 4) + 1, drawY - actor.hitboxY);
        }
        if (actor.type == 25 && actor.state != -1) {
            final int imageHeight = actor.image.getHeight();
            graphics.setClip(clipX, clipBottom - Actor.getFrameValue(actor.type, actor.frame, 4) - 10, Actor.getFrameValue(actor.type, actor.frame, 2), Actor.getFrameValue(actor.type, actor.frame, 3));
            if (Actor.getFrameValue(actor.type, actor.frame, 1) > actor.image.getHeight() + 1) {
                final int overflow = Actor.getFrameValue(actor.type, actor.frame, 1) - actor.image.getHeight();
                directGraphics.drawImage(actor.image, clipX - Actor.getFrameValue(actor.type, actor.frame, 0) - Actor.getFrameValue(actor.type, actor.frame, 4), drawY + (imageHeight - overflow + Actor.getFrameValue(actor.type, actor.frame, 3)) - 10, 36, 8192);
            }
            else {
                graphics.drawImage(actor.image, clipX - Actor.getFrameValue(actor.type, actor.frame, 0) - Actor.getFrameValue(actor.type, actor.frame, 4), drawY + (imageHeight - Actor.getFrameValue(actor.type, actor.frame, 1) + Actor.getFrameValue(actor.type, actor.frame, 3)) - 10, 36);
            }
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
        else if (actor.type == 29) {
            // chain body: repeated segments from the anchor to the current position, then the tip
            int segmentX = actor.renderX;
            final int segmentY = actor.renderY - GameCanvas.cameraY - 5 - GameCanvas.cameraMarginY;
            final int bodyFrame = (actor.facing == -1) ? 3 : 0;
            short segmentWidth;
            for (int remaining = Math.abs(actor.renderX - actor.posX); remaining > 0; remaining -= segmentWidth) {
                final int segmentDrawX = segmentX - GameCanvas.cameraX;
                drawY = segmentY;
                clipBottom = segmentY;
                segmentWidth = Actor.getFrameValue(actor.type, bodyFrame, 2);
                final short segmentHeight = Actor.getFrameValue(actor.type, bodyFrame, 3);
                graphics.setClip(segmentDrawX, clipBottom - segmentHeight, segmentWidth, segmentHeight);
                if (Actor.getFrameValue(29, bodyFrame, 1) > GameManager.images[1].getHeight() + 1) {
                    final int overflow = Actor.getFrameValue(29, bodyFrame, 1) - GameManager.images[1].getHeight();
                    directGraphics.drawImage(GameManager.images[1], segmentDrawX - Actor.getFrameValue(29, bodyFrame, 0), drawY + (GameManager.images[1].getHeight() - overflow), 36, 8192);
                }
                else {
                    graphics.drawImage(GameManager.images[1], segmentDrawX - Actor.getFrameValue(29, bodyFrame, 0), drawY + (GameManager.images[1].getHeight() - Actor.getFrameValue(29, bodyFrame, 1)), 36);
                }
                segmentX += actor.facing * segmentWidth;
            }
            final int tipFrame = (actor.facing == -1) ? 5 : 2;
            final int tipClipX = drawX = segmentX - GameCanvas.cameraX;
            final short tipWidth = Actor.getFrameValue(actor.type, tipFrame, 2);
            final short tipHeight = Actor.getFrameValue(actor.type, tipFrame, 3);
            graphics.setClip(tipClipX, clipBottom - tipHeight, tipWidth, tipHeight);
            if (Actor.getFrameValue(29, tipFrame, 1) > GameManager.images[1].getHeight() + 1) {
                final int overflow = Actor.getFrameValue(29, tipFrame, 1) - GameManager.images[1].getHeight();
                directGraphics.drawImage(GameManager.images[1], drawX - Actor.getFrameValue(29, tipFrame, 0), drawY + (GameManager.images[1].getHeight() - overflow), 36, 8192);
            }
            else {
                graphics.drawImage(GameManager.images[1], drawX - Actor.getFrameValue(29, tipFrame, 0), drawY + (GameManager.images[1].getHeight() - Actor.getFrameValue(29, tipFrame, 1)), 36);
            }
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
        else {
            if (clipX < 0) {
                frameWidth += clipX;
                clipX = 0;
            }
            if (clipBottom - frameHeight < 0) {
                frameHeight = clipBottom;
            }
            if (drawX + frameWidth > GameCanvas.canvasWidth) {
                frameWidth = (short)(GameCanvas.canvasWidth - drawX);
            }
            if (drawY > GameCanvas.canvasHeight) {
                frameHeight -= (short)(drawY - GameCanvas.canvasHeight);
                clipBottom = GameCanvas.canvasHeight;
            }
            graphics.setClip(clipX, clipBottom - frameHeight, frameWidth, frameHeight);
            if (Actor.getFrameValue(actor.type, actor.frame, 1) > actor.image.getHeight() + 1) {
                final int overflow = Actor.getFrameValue(actor.type, actor.frame, 1) - actor.image.getHeight();
                directGraphics.drawImage(actor.image, drawX - Actor.getFrameValue(actor.type, actor.frame, 0), drawY + (actor.image.getHeight() - overflow), 36, 8192);
            }
            else {
                graphics.drawImage(actor.image, drawX - Actor.getFrameValue(actor.type, actor.frame, 0), drawY + (actor.image.getHeight() - Actor.getFrameValue(actor.type, actor.frame, 1)), 36);
            }
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
        if ((actor.type == 1 || actor.type == 2 || actor.type == 10 || actor.type == 11) && (actor.flags & 0x2) == 0x2) {
            int overlayFrame = 0;
            final int level = (actor.type != 1 && actor.type != 10) ? 1 : 0;
            if (actor.frame == 5) {
                overlayFrame = 2;
            }
            else if (actor.frame == 12) {
                overlayFrame = 3;
            }
            if (overlayFrame > 0) {
                final int overlayX = drawX = actor.posX - GameCanvas.cameraX + Actor.getFrameValue(actor.type, actor.frame, 4) + Actor.getFrameValue(26, overlayFrame, 4) + LevelLoader.animFrames[level][actor.frame * 2];
                int overlayBottom = drawY = actor.posY - GameCanvas.cameraY - 5 - GameCanvas.cameraMarginY;
                short overlayWidth = Actor.getFrameValue(26, overlayFrame, 2);
                int overlayHeight = Actor.getFrameValue(26, overlayFrame, 3);
                if (drawX + overlayWidth > GameCanvas.canvasWidth) {
                    overlayWidth = (short)(GameCanvas.canvasWidth - drawX);
                }
                if (drawY > GameCanvas.canvasHeight) {
                    overlayHeight -= (short)(drawY - GameCanvas.canvasHeight);
                    overlayBottom = GameCanvas.canvasHeight;
                }
                graphics.setClip(overlayX, overlayBottom - overlayHeight, overlayWidth, overlayHeight);
                if (Actor.getFrameValue(26, overlayFrame, 1) > GameManager.images[1].getHeight() + 1) {
                    final int overflow = Actor.getFrameValue(26, overlayFrame, 1) - GameManager.images[1].getHeight();
                    directGraphics.drawImage(GameManager.images[1], drawX - Actor.getFrameValue(26, overlayFrame, 0), drawY + (GameManager.images[1].getHeight() - overflow), 36, 8192);
                }
                else {
                    graphics.drawImage(GameManager.images[1], drawX - Actor.getFrameValue(26, overlayFrame, 0), drawY + (GameManager.images[1].getHeight() - Actor.getFrameValue(26, overlayFrame, 1)), 36);
                }
                graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            }
        }
        if (actor.equals(GameCanvas.player) && ((Player2)actor).mode == 1) {
            int shotFrame = -1;
            if (actor.currentState == 16) {
                if (actor.sequence == 12 && actor.frame == GameCanvas.arrowType) {
                    shotFrame = 4;
                    drawX += 10;
                    drawY -= 6;
                }
                if (actor.sequence == 13 && actor.frame == GameCanvas.bombType) {
                    shotFrame = 15;
                    drawX -= 21;
                    drawY -= 6;
                }
                if (shotFrame > -1) {
                    final int originX = drawX;
                    final int originY = drawY;
                    drawX -= Actor.getFrameValue(25, shotFrame, 0);
                    drawY -= Actor.getFrameValue(25, shotFrame, 1);
                    // one trail copy per power level
                    for (int trail = ((Player2)actor).powerLevel; trail >= 0; --trail) {
                        int trailX;
                        if (actor.sequence == 12) {
                            trailX = originX + trail;
                        }
                        else {
                            trailX = originX - trail;
                        }
                        int trailY = originY - Actor.getFrameValue(25, shotFrame, 3) - trail;
                        short trailWidth = Actor.getFrameValue(25, shotFrame, 2);
                        int trailHeight = Actor.getFrameValue(25, shotFrame, 3);
                        if (trailX + trailWidth > GameCanvas.canvasWidth) {
                            trailWidth = (short)(GameCanvas.canvasWidth - drawX);
                        }
                        if (trailY > GameCanvas.canvasHeight) {
                            trailHeight -= (short)(drawY - GameCanvas.canvasHeight);
                            trailY = GameCanvas.canvasHeight;
                        }
                        graphics.setClip(trailX, trailY, trailWidth, trailHeight);
                        if (Actor.getFrameValue(25, shotFrame, 1) > GameManager.images[1].getHeight() + 1) {
                            final int imageY = drawY + GameManager.images[1].getHeight();
                            directGraphics.drawImage(GameManager.images[1], (actor.sequence == 12) ? (drawX - trail) : (drawX + trail), imageY - trail, 20, 8192);
                        }
                        else {
                            graphics.drawImage(GameManager.images[1], (actor.sequence == 12) ? (drawX - trail) : (drawX + trail), drawY - trail, 20);
                        }
                        graphics.setClip(0, 0, clipWidth, clipHeight);
                    }
                }
            }
        }
        else if (actor.type == 1 || actor.type == 2 || actor.type == 10 || actor.type == 11) {
            int level = 0;
            int overlayClip = 0;
            if (actor.type == 1) {
                level = 38;
            }
            else if (actor.type == 2) {
                level = 39;
            }
            else if (actor.type == 10) {
                level = 38;
                overlayClip = 40;
            }
            else if (actor.type == 11) {
                level = 39;
                overlayClip = 40;
            }
            final byte frame = actor.frame;
            final int weaponX = drawX = actor.posX - GameCanvas.cameraX + LevelLoader.animFrames[level - 38][frame * 2] + Actor.getFrameValue(actor.type, frame, 4);
            int weaponBottom = drawY = actor.posY - 5 - GameCanvas.cameraY + GameCanvas.cameraMarginY - LevelLoader.animFrames[level - 38][frame * 2 + 1];
            short weaponWidth = Actor.getFrameValue(level, frame, 2);
            int weaponHeight = Actor.getFrameValue(level, frame, 3);
            if (drawX + weaponWidth > GameCanvas.canvasWidth) {
                weaponWidth = (short)(GameCanvas.canvasWidth - drawX);
            }
            if (drawY > GameCanvas.canvasHeight) {
                weaponHeight -= (short)(drawY - GameCanvas.canvasHeight);
                weaponBottom = GameCanvas.canvasHeight;
            }
            graphics.setClip(weaponX, weaponBottom - weaponHeight, weaponWidth, weaponHeight);
            if (Actor.getFrameValue(level, frame, 1) > GameManager.images[4].getHeight() + 1) {
                final int overflow = Actor.getFrameValue(level, frame, 1) - GameManager.images[4].getHeight();
                directGraphics.drawImage(GameManager.images[4], drawX - Actor.getFrameValue(level, frame, 0), drawY + (GameManager.images[4].getHeight() - overflow), 36, 8192);
            }
            else {
                graphics.drawImage(GameManager.images[4], drawX - Actor.getFrameValue(level, frame, 0), drawY + (GameManager.images[4].getHeight() - Actor.getFrameValue(level, frame, 1)), 36);
            }
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            if (overlayClip > 0) {
                final int overlayX = drawX = actor.posX - GameCanvas.cameraX + LevelLoader.animFrames[2][frame * 2] + Actor.getFrameValue(actor.type, frame, 4);
                int overlayBottom = drawY = actor.posY - 5 - GameCanvas.cameraY + GameCanvas.cameraMarginY - LevelLoader.animFrames[2][frame * 2 + 1];
                short overlayWidth = Actor.getFrameValue(overlayClip, frame, 2);
                int overlayHeight = Actor.getFrameValue(overlayClip, frame, 3);
                if (drawX + overlayWidth > GameCanvas.canvasWidth) {
                    overlayWidth = (short)(GameCanvas.canvasWidth - drawX);
                }
                if (drawY > GameCanvas.canvasHeight) {
                    overlayHeight -= (short)(drawY - GameCanvas.canvasHeight);
                    overlayBottom = GameCanvas.canvasHeight;
                }
                graphics.setClip(overlayX, overlayBottom - overlayHeight, overlayWidth, overlayHeight);
                if (Actor.getFrameValue(overlayClip, frame, 1) > GameManager.images[4].getHeight() + 1) {
                    final int overflow = Actor.getFrameValue(overlayClip, frame, 1) - GameManager.images[4].getHeight();
                    directGraphics.drawImage(GameManager.images[4], drawX - Actor.getFrameValue(overlayClip, frame, 0), drawY + (GameManager.images[4].getHeight() - overflow), 36, 8192);
                }
                else {
                    graphics.drawImage(GameManager.images[4], drawX - Actor.getFrameValue(overlayClip, frame, 0), drawY + (GameManager.images[4].getHeight() - Actor.getFrameValue(overlayClip, frame, 1)), 36);
                }
            }
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
        if (actor.type >= 13 && actor.type <= 18) {
            final int imageHeight = GameManager.images[2].getHeight();
            graphics.setClip(drawX + 4 - Actor.getFrameValue(actor.type, actor.frame, 4), drawY - 8, Actor.getFrameValue(actor.type, GameCanvas.pulseSteps[GameCanvas.animIndex], 2), Actor.getFrameValue(actor.type, GameCanvas.pulseSteps[GameCanvas.animIndex], 3));
            graphics.drawImage(GameManager.images[2], drawX - Actor.getFrameValue(actor.type, GameCanvas.pulseSteps[GameCanvas.animIndex], 0) - Actor.getFrameValue(actor.type, actor.frame, 4) + 4, drawY + (imageHeight - Actor.getFrameValue(actor.type, GameCanvas.pulseSteps[GameCanvas.animIndex], 1) + Actor.getFrameValue(actor.type, GameCanvas.pulseSteps[GameCanvas.animIndex], 3)) - 8, 36);
            graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
    }

    public static final boolean collides(final Actor actor, final Actor other) {
        return collidesWithin(actor, other, (short)0);
    }

    public static final boolean collidesWithin(final Actor actor, final Actor other, final short margin) {
        final short frameValue = Actor.getFrameValue(actor.type, actor.frame, 4);
        final short frameValue2 = Actor.getFrameValue(other.type, other.frame, 4);
        return other.posX + frameValue2 + other.hitboxX + margin > actor.posX + frameValue && other.posY > actor.posY - actor.hitboxY && other.posX + frameValue2 - margin < actor.posX + frameValue + actor.hitboxX && other.posY - other.hitboxY < actor.posY;
    }

    public final boolean isInside(final Actor actor, final int left, final int top, final int right, final int bottom) {
        return actor.posX >= left && actor.posX - actor.hitboxX <= right && actor.posY >= top && actor.posY - actor.hitboxY <= bottom;
    }

    private final void scrollCamera(final int targetX, final int targetY, final byte step) {
        if (GameCanvas.player.moveSpeed == -1) {
            if (GameCanvas.cameraX > targetX - GameCanvas.cameraOffsetX + step) {
                GameCanvas.cameraX -= step;
            }
            else if (GameCanvas.cameraX < targetX - GameCanvas.cameraOffsetX - step) {
                GameCanvas.cameraX += step;
            }
            else {
                GameCanvas.cameraX = targetX - GameCanvas.cameraOffsetX;
            }
        }
        else if (GameCanvas.cameraX < targetX - GameCanvas.cameraLeadX - step) {
            GameCanvas.cameraX += step;
        }
        else if (GameCanvas.cameraX > targetX - GameCanvas.cameraLeadX + step) {
            GameCanvas.cameraX -= step;
        }
        else {
            GameCanvas.cameraX = targetX - GameCanvas.cameraLeadX;
        }
        if (GameCanvas.cameraY > targetY - GameCanvas.cameraCenterY + step) {
            GameCanvas.cameraY -= step;
        }
        else if (GameCanvas.cameraY < targetY - GameCanvas.cameraCenterY - step) {
            GameCanvas.cameraY += step;
        }
        else {
            GameCanvas.cameraY = targetY - GameCanvas.cameraCenterY;
        }
        if (GameCanvas.cameraX < 0) {
            GameCanvas.cameraX = 0;
        }
        GameCanvas.viewRight = GameCanvas.cameraX + GameCanvas.screenWidth;
        if (GameCanvas.viewRight > LevelLoader.mapWidth) {
            GameCanvas.viewRight = LevelLoader.mapWidth;
            GameCanvas.cameraX = GameCanvas.viewRight - GameCanvas.screenWidth;
        }
        if (GameCanvas.cameraY < 0) {
            GameCanvas.cameraY = 0;
        }
        GameCanvas.viewBottom = GameCanvas.cameraY + GameCanvas.viewHeight;
        if (GameCanvas.viewBottom > LevelLoader.mapHeight) {
            GameCanvas.viewBottom = LevelLoader.mapHeight;
            GameCanvas.cameraY = GameCanvas.viewBottom - GameCanvas.viewHeight;
        }
    }

    public final void showNotify() {
        if (gameState != stateSplash && gameState != stateNameEntry) GameManager.playSound(0);
    }

    public final void hideNotify() {
        if (gameState != stateSplash) {
            GameManager.stopAllSounds();
            if (gameState != stateNameEntry) this.returnToMenu(false);
        }
    }

    private final void sleepFor(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception ignored) { }
    }

    public final void damageActor(final Actor target, final int index, final short damage) {
        if (target.health != -1 && target.type != 4) {
            if ((target.type < 1 || target.type > 3) && (target.type < 10 || target.type > 12) || target.mode == 4) {
                target.health -= damage;
            }
            else {
                target.health -= damage;
                if (target.mode != 5) {
                    // remember the current behaviour so it can be restored after the stun
                    target.savedFacing = target.facing;
                    target.savedMoveSpeed = target.moveSpeed;
                    target.resumeState = target.currentState;
                    target.savedMode = target.mode;
                    target.savedBehaviour = target.behaviour;
                    if (target.posX > GameCanvas.player.posX) {
                        target.facing = 1;
                        target.moveSpeed = -1;
                    }
                    else {
                        target.facing = -1;
                        target.moveSpeed = 1;
                    }
                    target.behaviour = 0;
                    if (target.type == 1 || target.type == 2 || target.type == 10 || target.type == 11) {
                        if (target.moveSpeed == 1) {
                            Actor.setSequence(target, (byte)6, true, (byte)(-1));
                        }
                        else {
                            Actor.setSequence(target, (byte)7, true, (byte)(-1));
                        }
                    }
                    target.stunTimer = 4;
                    target.mode = 5;
                }
            }
            if (target.health <= 0) {
                Player2.score += target.scoreValue;
                if (target.type >= 10 && target.type <= 12) {
                    GameCanvas.playerDead = true;
                    if (target.type == 10) {
                        GameManager.playSound(10);
                    }
                    else if (target.type == 11) {
                        GameManager.playSound(10);
                    }
                    else if (target.type == 12) {
                        GameManager.playSound(9);
                    }
                }
                else if (target.type != 42) {
                    if (target.type == 1) {
                        GameManager.playSound(10);
                    }
                    else if (target.type == 2) {
                        GameManager.playSound(10);
                    }
                    else if (target.type == 3) {
                        GameManager.playSound(11);
                    }
                }
                byte slot;
                if (target.dropType >= 13 && target.dropType < 19 && (slot = LevelLoader.addObject((byte)2, target.dropType, (byte)2, target.posX, target.posY, (byte)0, (byte)127, (short)0, (short)0, (short)0)) != -1) {
                    Actor.setSequence(LevelLoader.effectObjects[slot], (byte)0, true, (byte)(-1));
                    LevelLoader.effectObjects[slot].onGround = true;
                }
                LevelLoader.mainObjects[index].loaded = false;
                if (target.type != 42 && (slot = LevelLoader.addObject((byte)4, (byte)24, (byte)1, target.posX, target.posY, (byte)100, (byte)0, (short)0, (short)0, (short)0)) != -1) {
                    Actor.setSequence(LevelLoader.extraObjects[slot], (byte)0, true, (byte)(-1));
                    LevelLoader.extraObjects[slot].defense = target.hitboxY;
                    LevelLoader.extraObjects[slot].onGround = true;
                }
            }
            else if (target.mode != 4) {
                if (target.type == 42) {
                    GameManager.playSound(12);
                }
                else {
                    GameManager.playSound(16);
                }
            }
        }
    }

    public final void run() {
        this.repaint();
        if (this.keyHeld && this.gameState == this.stateGame) {
            Player2.inputCommand = -1;
            if (GameCanvas.player.currentState != 11 && GameCanvas.player.currentState != 12 && GameCanvas.player.currentState != 10) {
                if (GameCanvas.player.mode == 1) {
                    if (GameCanvas.player.currentState != 16 && !GameCanvas.player.chargeReleased) {
                        GameCanvas.player.setState((byte)9);
                    }
                } else if (GameCanvas.player.mode == 3) {
                    GameCanvas.player.setState((byte)4);
                } else if (GameCanvas.player.currentState != 3 &&
                           GameCanvas.player.currentState != 5 &&
                           GameCanvas.player.currentState != 7 &&
                           GameCanvas.player.currentState != 8 &&
                           GameCanvas.player.currentState != 6 &&
                           GameCanvas.player.currentState != 0 &&
                           GameCanvas.player.currentState != 22) {
                    GameCanvas.player.setState((byte)0);
                }
            } else {
                GameCanvas.player.setState((byte)10);
            }
        }

        try {
            if (GameCanvas.ready) {
                if (this.gameState == this.stateGame) {
                    if (!this.textInputActive) {
                        if (GameCanvas.player.enabled) {
                            GameCanvas.player.onFrameEnd();
                        }

                        GameCanvas.player.update();
                        if (GameCanvas.player.chargeShot.onGround) {
                            ActorAi.update(GameCanvas.player.chargeShot);
                        }
                        GameCanvas.savedCameraX = GameCanvas.cameraX;
                        GameCanvas.savedCameraY = GameCanvas.cameraY;
                        if (GameCanvas.inputPending && this.pickupState != 0) {
                            GameCanvas.inputPending = false;
                            if (this.pickupState < 15 &&
                                this.pickupState != -1) {
                                for (int popupX = 0; popupX < LevelLoader.mainCount; ++popupX) {
                                    if (LevelLoader.mainObjects[popupX].type == this.pendingItemId) {
                                        Actor.setSequence(LevelLoader.mainObjects[popupX], (byte)1, true, (byte)1);
                                    }
                                }
                            }
                            this.pickupState = 0;
                            centerCamera(GameCanvas.player.posX, GameCanvas.player.posY);
                        }
                        if (this.pickupState >= 1 && this.pickupState <= 10) {
                            ++this.pickupState;
                        }
                        if (this.pickupState > 10) {
                            this.scrollCamera(GameCanvas.respawnX, GameCanvas.respawnY, (byte)12);
                            if (GameCanvas.cameraX == GameCanvas.savedCameraX && GameCanvas.cameraY == GameCanvas.savedCameraY) {
                                ++this.pickupState;
                            }
                            if (this.pickupState == 15) {
                                for (int popupX = 0; popupX < LevelLoader.mainCount; ++popupX) {
                                    if (LevelLoader.mainObjects[popupX].type == this.pendingItemId) {
                                        Actor.setSequence(LevelLoader.mainObjects[popupX], (byte)1, true, (byte)1);
                                    }
                                }
                                GameManager.playSound(14);
                            }
                            if (this.pickupState == 25) {
                                GameCanvas.respawnX = GameCanvas.player.posX;
                                GameCanvas.respawnY = GameCanvas.player.posY;
                                this.pickupState = -1;
                            }
                        }
                        else if (this.pickupState < 0 ) {
                            this.scrollCamera(GameCanvas.respawnX, GameCanvas.respawnY, (byte)12);
                            if (GameCanvas.cameraX == GameCanvas.savedCameraX && GameCanvas.cameraY == GameCanvas.savedCameraY) {
                                this.pickupState = 0;
                            }
                        }
                        else {
                            this.scrollCamera(GameCanvas.player.posX, GameCanvas.player.posY, (byte)12);
                        }
                        for (short i = 0; i < LevelLoader.mainCount; ++i) {
                            final Actor actor;
                            if ((actor = LevelLoader.mainObjects[i]).loaded) {
                                if (!this.isInside(actor, GameCanvas.cameraX - 80, GameCanvas.cameraY - 80, GameCanvas.viewRight + 80, GameCanvas.viewBottom + 80) && actor.type != 5) {
                                    actor.onGround = false;
                                    actor.mode = 0;
                                } else {
                                    actor.onGround = true;
                                    if (actor.type == 42 && actor.health < actor.fullHealth) {
                                        Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                        if (actor.health * 10 <= actor.fullHealth * 10 / 4) {
                                            Actor.setSequence(actor, (byte)3, true, (byte)(-1));
                                        } else if (actor.health * 10 <= actor.fullHealth * 10 / 4 * 2) {
                                            Actor.setSequence(actor, (byte)2, true, (byte)(-1));
                                        }
                                    }
                                    if ((actor.type == 8 || actor.type == 9) && (actor.flags & 0x10) == 0x10 && actor.attackCooldown ==  0) {
                                        ActorAi.triggerAction(actor, (byte)16);
                                    }
                                    if ((actor.type < 1 || actor.type > 3) && (actor.type < 10 || actor.type > 12)) {}

                                    else {
                                        if (actor.mode == 5) {
                                            // stunned: slide back while the floor allows it
                                            if (ActorAi.isPathClear(actor.posX + actor.facing * 20, actor.posY, actor.hitboxX, actor.hitboxY, (byte)4, actor.facing)) {
                                                actor.setPosition(actor.posX + actor.facing * 4, actor.posY);
                                            }
                                            if (actor.type != 12 && !ActorAi.isStandable(actor.posX + actor.facing * 20, actor.posY, actor.hitboxX, actor.hitboxY) || ActorAi.isHazard(actor.posX, actor.posY, actor.hitboxX, actor.hitboxY)) {
                                                actor.setPosition(actor.prevX, actor.prevY);
                                            }
                                            --actor.stunTimer;
                                            if (actor.stunTimer <= 0) {
                                                actor.facing = actor.savedFacing;
                                                actor.moveSpeed = actor.savedMoveSpeed;
                                                actor.mode = actor.savedMode;
                                                actor.currentState = actor.resumeState;
                                                actor.behaviour = actor.savedBehaviour;
                                            }
                                        }
                                        if (actor.type == 12) {
                                            if ((actor.sequence < 4 || actor.sequence > 5) && actor.mode != 5 && actor.attackCooldown == 0) {
                                                ActorAi.triggerAction(actor, (byte)32);
                                            }
                                        } else if (actor.type != 3) {
                                            if (actor.mode == 0) {
                                                if (GameCanvas.player.posX < actor.posX) {
                                                    actor.moveSpeed = -1;
                                                    actor.facing = -1;
                                                    Actor.setSequence(actor, (byte)3, true, (byte)(-1));
                                                } else {
                                                    actor.moveSpeed = 1;
                                                    actor.facing = 1;
                                                    Actor.setSequence(actor, (byte)2, true, (byte)(-1));
                                                }
                                                actor.behaviour = 0;
                                                if (this.isInside(GameCanvas.player, actor.posX - 80, actor.posY - actor.hitboxY, actor.posX + actor.hitboxX + 80, actor.posY)) {
                                                    if (actor.moveSpeed == -1 && GameCanvas.player.posX < actor.posX) {
                                                        actor.mode = 1;
                                                        Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                    } else if (actor.moveSpeed == 1 && GameCanvas.player.posX > actor.posX) {
                                                        actor.mode = 1;
                                                        Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                    }
                                                } else if (actor.behaviour == 0) {
                                                    if (GameCanvas.player.posX < actor.posX) {
                                                        actor.moveSpeed = -1;
                                                        actor.facing = -1;
                                                    } else {
                                                        actor.moveSpeed = 1;
                                                        actor.facing = 1;
                                                    }
                                                } else if (actor.moveSpeed == -1 && GameCanvas.player.posX > actor.posX) {
                                                    actor.mode = 0;
                                                    actor.facing = -1;
                                                    if (actor.sequence != 1) {
                                                        Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                    }
                                                } else if (actor.moveSpeed == 1 && GameCanvas.player.posX <= actor.posX) {
                                                    actor.mode = 0;
                                                    actor.facing = 1;
                                                    if (actor.sequence != 0) {
                                                        Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                    }
                                                }
                                            }
                                            if (actor.mode == 1 && (actor.sequence < 4 || actor.sequence > 5 || (actor.type == 12 && actor.sequence > 1))) {
                                                if (actor.behaviour == 2) {
                                                    if (Math.abs(GameManager.random.nextInt()) % 100 > 50 + GameCanvas.gameMode) {
                                                        if (GameCanvas.player.posX < actor.posX) {
                                                            actor.moveSpeed = -1;
                                                            actor.facing = -1;
                                                        } else {
                                                            actor.moveSpeed = 1;
                                                            actor.facing = 1;
                                                        }
                                                    }
                                                    if (actor.sequence != 1 && actor.moveSpeed == -1) {
                                                        Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                    } else if (actor.sequence != 0 && actor.moveSpeed == 1) {
                                                        Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                    }
                                                }
                                                if (!this.isInside(GameCanvas.player, actor.posX - 80, actor.posY - actor.hitboxY, actor.posX + actor.hitboxX + 80, actor.posY)) {
                                                    if (actor.moveSpeed == -1) {
                                                        actor.mode = 0;
                                                        actor.facing = -1;
                                                        if (actor.sequence != 1) {
                                                            Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                        }
                                                    } else if (actor.moveSpeed == 1) {
                                                        actor.mode = 0;
                                                        actor.facing = 1;
                                                        if (actor.sequence != 0) {
                                                            Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                        }
                                                    }
                                                    if (Math.abs(GameManager.random.nextInt()) % 100 > 60) {
                                                        actor.behaviour = 2;
                                                    } else {
                                                        if (GameCanvas.player.posX < actor.posX) {
                                                            actor.moveSpeed = -1;
                                                            actor.facing = -1;
                                                        } else {
                                                            actor.moveSpeed = 1;
                                                            actor.facing = 1;
                                                        }
                                                        if (actor.moveSpeed == 1) {
                                                            Actor.setSequence(actor, (byte)2, true, (byte)(-1));
                                                        } else {
                                                            Actor.setSequence(actor, (byte)3, true, (byte)(-1));
                                                        }
                                                        actor.behaviour = 0;
                                                    }
                                                } else {
                                                    if (Math.abs(GameCanvas.player.posX - actor.posX) >= 40 && Math.abs(GameManager.random.nextInt()) % 100 > 50 + GameCanvas.gameMode) {
                                                        if (actor.moveSpeed == 1) {
                                                            Actor.setSequence(actor, (byte)2, true, (byte)(-1));
                                                        } else {
                                                            Actor.setSequence(actor, (byte)3, true, (byte)(-1));
                                                        }
                                                        actor.behaviour = 0;
                                                    }
                                                    if (actor.behaviour == 0) {
                                                        if (Math.abs(GameManager.random.nextInt()) % 100 > 50 + GameCanvas.gameMode) {
                                                            actor.behaviour = 2;
                                                            if (actor.sequence != 1 && actor.moveSpeed == -1) {
                                                                Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                            } else if (actor.sequence != 0 && actor.moveSpeed == 1) {
                                                                Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                            }
                                                        } else {
                                                            if (actor.moveSpeed == 1) {
                                                                Actor.setSequence(actor, (byte)2, true, (byte)(-1));
                                                            } else {
                                                                Actor.setSequence(actor, (byte)3, true, (byte)(-1));
                                                            }
                                                            actor.behaviour = 0;
                                                        }
                                                    } else {
                                                        actor.behaviour = 2;
                                                        if (actor.sequence != 1 && actor.moveSpeed == -1) {
                                                            Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                        } else if (actor.sequence != 0 && actor.moveSpeed == 1) {
                                                            Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                        }
                                                    }
                                                    if (!actor.removed) {
                                                        if ((actor.flags & 0x2) == 0x2) {
                                                            int side = 1;
                                                            if (GameCanvas.player.posX > actor.posX) {
                                                                side = -1;
                                                            }
                                                            if (collidesWithin(GameCanvas.player, actor, (byte)(Actor.touchReach * 6)) && side != actor.moveSpeed && Math.abs(GameManager.random.nextInt()) % 100 > 92 + GameCanvas.gameMode) {
                                                                ActorAi.triggerAction(actor, (byte)2);
                                                                actor.behaviour = 0;
                                                            }
                                                            if (collidesWithin(GameCanvas.player, actor, Actor.touchReach) && side != actor.moveSpeed) {
                                                                ActorAi.triggerAction(actor, (byte)2);
                                                                actor.behaviour = 0;
                                                            }
                                                        }
                                                        if ((actor.flags & 0x4) == 0x4) {
                                                            int side = 1;
                                                            if (GameCanvas.player.posX > actor.posX) {
                                                                side = -1;
                                                            }
                                                            if (collidesWithin(GameCanvas.player, actor, (short)0) && side != actor.moveSpeed) {
                                                                ActorAi.triggerAction(actor, (byte)2);
                                                                actor.behaviour = 0;
                                                            } else {
                                                                if (actor.moveSpeed == -1 && actor.sequence != 1) {
                                                                    Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                                                } else if (actor.sequence != 0 && actor.moveSpeed == 1) {
                                                                    Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                                                }
                                                                if (actor.attackCooldown == 0 && actor.mode != 5) {
                                                                    ActorAi.triggerAction(actor, (byte)4);
                                                                    actor.behaviour = 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (actor.enabled && actor.sequence >= 4 && actor.sequence <= 5) {
                                            if (actor.type == 12) {
                                                actor.behaviour = 6;
                                                actor.moveSpeed = actor.facing;
                                            }
                                            else {
                                                actor.facing = (byte)(actor.facing * -1);
                                                actor.behaviour = 2;
                                            }
                                            if (actor.moveSpeed == -1) {
                                                actor.mode = 1;
                                                Actor.setSequence(actor, (byte)1, true, (byte)(-1));
                                            }
                                            else if (actor.moveSpeed == 1) {
                                                actor.mode = 1;
                                                Actor.setSequence(actor, (byte)0, true, (byte)(-1));
                                            }
                                        }
                                    }
                                    actor.enabled = ActorAi.update(actor);
                                }
                            }
                        }

                        for (int shot = 0; shot < ActorAi.actors.length; ++shot) {
                            if (ActorAi.actors[shot] != null && ActorAi.actors[shot].loaded) {
                                if (ActorAi.actors[shot].maxAttackCooldown > 0) {
                                    final Actor actor;
                                    --(actor = ActorAi.actors[shot]).maxAttackCooldown;
                                }
                                else {
                                    ActorAi.update(ActorAi.actors[shot]);
                                }
                            }
                        }

                        for (short i = 0; i < LevelLoader.effectCount; ++i) {
                            Actor actor;
                            if ((actor = LevelLoader.effectObjects[i]).loaded) {
                                if (this.isInside(actor, GameCanvas.cameraX - 80, GameCanvas.cameraY - 80, GameCanvas.viewRight + 80, GameCanvas.viewBottom + 80)) {
                                    actor.onGround = true;
                                    ActorAi.update(actor);
                                } else {
                                    actor.onGround = false;
                                }
                            }
                        }
                        for (short i = 0; i < LevelLoader.pickupCount; ++i) {
                            Actor actor;
                            if ((actor = LevelLoader.pickupObjects[i]).loaded) {
                                if (GameCanvas.gameMode == 11 && GameCanvas.finalPhase && actor.type == 30 && collidesWithin(GameCanvas.player, actor, (short)(GameCanvas.player.hitboxX >> 1))) {
                                    GameCanvas.player.facing = (GameCanvas.player.moveSpeed = 1);
                                    GameCanvas.player.health = Player2.maxHealth;
                                    Actor.setSequence(GameCanvas.player, (byte)4, true, (byte)(-1));
                                    Player2.inputCommand = -1;
                                    GameCanvas.player.update();
                                    GameCanvas.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY - 40);
                                    this.textInputActive = true;
                                    this.gameState = this.stateDialog;
                                    GameManager.playSound(3);
                                }
                                if (this.isInside(actor, GameCanvas.cameraX - 80, GameCanvas.cameraY - 80, GameCanvas.viewRight + 80, GameCanvas.viewBottom + 80)) {
                                    actor.onGround = true;
                                    ActorAi.update(actor);
                                } else {
                                    actor.onGround = false;
                                }
                            }
                        }
                        for (short i = 0; i < LevelLoader.extraCount; ++i) {
                            Actor actor;
                            if ((actor = LevelLoader.extraObjects[i]).loaded) {
                                ActorAi.update(actor);
                                if (!actor.onGround) {
                                    LevelLoader.extraObjects[i].loaded = false;
                                }
                            }
                        }
                        for (short i = 0; i < LevelLoader.pickupCount; ++i) {
                            Actor actor;
                            if ((actor = LevelLoader.pickupObjects[i]).loaded && actor.onGround && actor.flags == 126 &&
                                GameCanvas.player.isSafeAhead()) {
                                final short footTile = LevelLoader.tileIndexAt(GameCanvas.player.posX + (GameCanvas.player.hitboxX >> 1), GameCanvas.player.posY);
                                if (collides(GameCanvas.player, actor) && LevelLoader.tileToRowPixel(footTile) == GameCanvas.player.posY) {
                                    GameCanvas.player.renderX = actor.posX;
                                    GameCanvas.player.renderY = actor.posY;
                                }
                            }
                        }
                        for (short i = 0; i < LevelLoader.mainCount; ++i) {
                            final Actor actor = LevelLoader.mainObjects[i];
                            short reach = 0;
                            if (GameCanvas.player.mode == 1) {
                                if (GameCanvas.player.frame == GameCanvas.arrowType) {
                                    reach = Actor.touchReach;
                                }
                                else if (GameCanvas.player.frame == GameCanvas.bombType) {
                                    reach = (byte)(2 * Actor.touchReach);
                                }
                            }
                            if ((actor.flags & 0x2) == 0x2) {
                                reach += Math.abs(LevelLoader.animFrames[0][actor.frame * 2]);
                            }
                            if (actor.loaded && actor.onGround && collidesWithin(GameCanvas.player, actor, reach)) {
                                if (GameCanvas.player.state == 0 && GameCanvas.player.currentState != 8) {
                                    final short healthBefore = GameCanvas.player.health;
                                    if (actor.flags == 1) {
                                        if (actor.type != 42 &&
                                            actor.type != 6 &&
                                            actor.type != 8 &&
                                            actor.type != 9 &&
                                            GameCanvas.player.frame != GameCanvas.bombType &&
                                            GameCanvas.player.frame != GameCanvas.arrowType) {
                                            GameCanvas.player.health -= actor.damage;
                                            GameCanvas.player.knockBack(actor.posX, actor.facing, false, (byte)4);
                                            GameCanvas.inputPending = true;
                                        }
                                    } else if ((actor.flags & 0x1) == 0x1 && actor.flags > 1) {
                                        if (actor.type != 42 &&
                                            actor.type != 6 &&
                                            actor.type != 8 &&
                                            actor.type != 9 &&
                                            GameCanvas.player.frame != GameCanvas.bombType &&
                                            GameCanvas.player.frame != GameCanvas.arrowType) {
                                            GameCanvas.player.health -= actor.damage / 10;
                                        }
                                    } else if ((actor.flags & 0x2) == 0x2 && (actor.frame == 5 || actor.frame == 12) &&
                                        GameCanvas.player.currentState != 15 &&
                                        GameCanvas.player.currentState != 22) {
                                        if (GameCanvas.player.mode != 1) {
                                            GameCanvas.player.health -= actor.damage * 6;
                                            GameCanvas.inputPending = true;
                                        } else {
                                            GameCanvas.player.health -= actor.damage;
                                        }
                                        if (actor.type != 3 && actor.type != 4) {
                                            GameCanvas.player.knockBack(actor.posX, actor.facing, false, (byte)4);
                                        }
                                    }
                                    if (GameCanvas.player.health <= 0) {
                                        if (actor.type != 3 && actor.type != 4 && actor.type != 5 && ((actor.flags & 0x1) != 0x1 || actor.flags <= 1) && actor.flags <= 1) {
                                            GameCanvas.player.dead = true;
                                        } else {
                                            GameCanvas.player.setState((byte)8);
                                            GameManager.playSound(13);
                                        }
                                    } else {
                                        GameCanvas.player.dead = false;
                                    }
                                    if (healthBefore > GameCanvas.player.health) {
                                        GameManager.playSound(15);
                                    }
                                }
                                if (GameCanvas.player.mode == 1) {
                                    if ((GameCanvas.player.frame == GameCanvas.arrowType || GameCanvas.player.frame == GameCanvas.bombType) && ((GameCanvas.player.moveSpeed == 1 && GameCanvas.player.posX <= actor.posX) || (GameCanvas.player.moveSpeed == -1 && GameCanvas.player.posX >= actor.posX))) {
                                        this.damageActor(actor, i, GameCanvas.player.shotDamage);
                                    }
                                }
                            }
                            if (actor.loaded && actor.onGround && GameCanvas.player.chargeShot.onGround && GameCanvas.player.chargeShot.loaded && collides(GameCanvas.player.chargeShot, actor)) {
                                GameCanvas.player.chargeShot.stepLimit = GameCanvas.player.chargeShot.maxAttackCooldown;
                                this.damageActor(actor, i, (short)(GameCanvas.player.shotDamage * 2));
                            }
                        }
                        for (int shot = 0; shot < ActorAi.actors.length; ++shot) {
                            if (ActorAi.actors[shot] != null && ActorAi.actors[shot].loaded && ActorAi.actors[shot].maxAttackCooldown <= 0 && GameCanvas.player.currentState != 8 && GameCanvas.player.state == 0 && collides(GameCanvas.player, ActorAi.actors[shot])) {
                                byte knockback = 4;
                                if (GameCanvas.player.currentState == 15) {
                                    GameCanvas.player.health -= ActorAi.actors[shot].damage / 3;
                                    knockback = 2;
                                }
                                else {
                                    GameCanvas.player.health -= ActorAi.actors[shot].damage;
                                }
                                GameManager.playSound(15);
                                GameCanvas.player.knockBack(ActorAi.actors[shot].posX, ActorAi.actors[shot].facing, true, knockback);
                                if (GameCanvas.player.health <= 0) {
                                    GameCanvas.player.dead = true;
                                }
                                else {
                                    GameCanvas.player.dead = false;
                                }
                                final Actor actor = ActorAi.actors[shot];
                                ActorAi.actors[shot].onGround = false;
                                actor.loaded = false;
                                if (ActorAi.actors[shot].type == 29 && bossActor.mode != 5) {
                                    bossActor.mode = 0;
                                    if (bossActor.facing == -1) {
                                        Actor.setSequence(bossActor, (byte)1, true, (byte)(-1));
                                    }
                                    else if (bossActor.facing == 1) {
                                        Actor.setSequence(bossActor, (byte)0, true, (byte)(-1));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        for (short i = 0; i < LevelLoader.pickupCount; ++i) {
                            Actor actor;
                            if ((actor = LevelLoader.pickupObjects[i]).loaded) {
                                if (this.isInside(actor, GameCanvas.cameraX - 80, GameCanvas.cameraY - 80, GameCanvas.viewRight + 80, GameCanvas.viewBottom + 80)) {
                                    actor.onGround = true;
                                    ActorAi.update(actor);
                                } else {
                                    actor.onGround = false;
                                }
                            }
                        }
                    }

                    long frameElapsed = System.currentTimeMillis() - GameCanvas.frameStartMs;
                    long remainingMs;
                    if ((remainingMs = GameCanvas.frameTimeMs - frameElapsed) > 0L) {
                        try {
                            Thread.sleep(remainingMs);
                        }
                        catch (InterruptedException ex) {}
                    }
                    else {
                        Thread.yield();
                    }
                    if (Player2.lives == 0) {
                        if (GameCanvas.gameMode == 11 && !GameCanvas.playerDead) {
                            this.setMessage(GameManager.getString((short)43));
                            this.textInputActive = true;
                            this.gameState = this.stateDialog;
                        }
                        else {
                            this.gameState = this.stateOver;
                        }
                    }
                    else if (GameCanvas.playerDead && GameCanvas.gameMode == 11 && !GameCanvas.finalPhase) {
                        this.setMessage(GameManager.getString((short)42));
                        for (int j = 0; j < LevelLoader.mainCount; ++j) {
                            if (LevelLoader.mainObjects[j].type == 31) {
                                final Actor actor;
                                (actor = LevelLoader.mainObjects[j]).onGround = false;
                                actor.loaded = false;
                            }
                        }
                        GameCanvas.player.setState((byte)0);
                        GameCanvas.finalPhase = true;
                    }
                    if (GameCanvas.animIndex < GameCanvas.pulseSteps.length - 1) {
                        ++GameCanvas.animIndex;
                    }
                    else {
                        GameCanvas.animIndex = 0;
                    }
                    if (GameCanvas.pendingReset) {
                        GameCanvas.pendingReset = false;
                        this.setMessage(GameManager.getString((short)23));
                        GameCanvas.overlayTimer = 40;
                    }
                }
                else if (this.gameState == this.stateDialog) {
                    if (!GameCanvas.playerDead) {
                        ActorAi.update(GameCanvas.bossActor);
                    }
                }
                else if (this.gameState == this.stateSplash) {
                    if (this.splashStep == 0) {
                        GameManager.gameImage = Image.createImage("/c.png");
                    } else if (this.splashStep == 1) {
                        try {
                            GameManager.openHighScores("tsbase", (byte)5);
                            LevelLoader.loadTileAttributes();
                        } catch (Exception e) { }
                    } else if (this.splashStep == 2) {
                        try {
                            GameManager.gameImage = Image.createImage("/intro.png");
                            GameManager.hudImage = Image.createImage("/logo.png");
                            GameManager.loadImages();
                            LevelLoader.loadEnemyClips();
                        } catch (Exception ex5) { }
                    } else if (this.splashStep == 3) {
                        try {
                            GameManager.loadSounds();
                            player = new Player2((byte)0);
                            registerPlayerListeners();
                            GameManager.playSound(0);
                        } catch (Exception ex20) { }
                    } else if (this.splashStep == 10) {
                        GameManager.gameImage = null;
                        currentMenuItems = mainMenuItems;
                        menuVariant = 0;
                        gameState = stateMenu;
                    }
                    if (this.splashStep < 5) this.splashStep++;
                    if (this.splashStep == 4) GameManager.playSound(0);
                    if (this.splashStep >= 2) sleepFor(50);
                }
                else if (this.gameState == this.stateMenu) {
                    sleepFor(50);
                }
                else if (this.gameState == this.stateTransition) {
                    if (this.drawnOnce) {
                        this.sleepFor(100);
                        this.startLevel();
                        this.gameState = this.stateGame;
                        Player2.elapsedTime = System.currentTimeMillis();
                    }
                }
                else if (this.gameState == this.statePause) {
                    if (this.drawnOnce) {
                        if (!this.levelStarted) {
                            this.advanceState();
                            this.sleepFor(500);
                        }
                    }
                    if (!this.pauseShown) {
                        this.gameState = this.stateGame;
                        if (GameCanvas.gameMode == 4 || GameCanvas.gameMode == 8) {
                            this.setMessage(GameManager.getString((short)22));
                        }
                        Player2.elapsedTime = System.currentTimeMillis();
                        GameManager.playSound(1);
                    }
                }
                else if (this.gameState == this.stateLevelSelect) {
                    if (this.drawnOnce) {
                        this.sleepFor(100);
                        try {
                            GameCanvas.gameMode = GameManager.loadGame(GameCanvas.player);
                            if (GameCanvas.gameMode == -1) {
                                this.startLevel();
                            }
                            else {
                                LevelLoader.loadLevel(this, GameCanvas.gameMode);
                            }
                        }
                        catch (Exception ex22) {
                            this.startLevel();
                        }
                        GameCanvas.cameraX = GameCanvas.player.renderX;
                        GameCanvas.cameraY = GameCanvas.player.renderY;
                        this.scrollCamera(GameCanvas.player.posX + 10, GameCanvas.player.posY, (byte)12);
                        GameCanvas.savedCameraX = GameCanvas.cameraX;
                        GameCanvas.savedCameraY = GameCanvas.cameraY;
                        this.gameState = this.stateGame;
                        Player2.elapsedTime = System.currentTimeMillis();
                        GameCanvas.playerDead = false;
                        GameCanvas.finalPhaseDone = (GameCanvas.finalPhase = false);
                    }
                }
                else if (this.gameState == this.stateOver) {
                    if (this.drawnOnce) {
                        this.sleepFor(1000);
                        if (GameManager.findScorePosition(Player2.score) != -1) {
                            this.gameState = this.stateNameEntry;
                            GameCanvas.nameCursor = 0;
                        } else {
                            this.setMessage(GameManager.getHighScoreNamesText());
                            this.scoreText = GameManager.getHighScoresText();
                            this.gameState = this.stateScores;
                            if (GameCanvas.gameMode == 11 && GameCanvas.playerDead && GameCanvas.finalPhaseDone) {
                                GameCanvas.gameMode = 1;
                                GameCanvas.player.resetStats();
                                try {
                                    GameManager.saveGame(GameCanvas.player, GameCanvas.gameMode);
                                }
                                catch (Exception ex33) {}
                            }
                        }
                        this.currentMenuItems = this.mainMenuItems;
                        this.menuVariant = 0;
                        GameManager.playSound(0);
                    }
                }
            }
        }
        catch (Exception ex3) {
            try {
                GameManager.loadStrings();
                this.gameState = this.stateSplash;
                this.splashStep = 0;
            }
            catch (Exception ex0) { }
        }
    }

    public final static void centerCamera(final int targetX, final int targetY)
    {
        if (player.moveSpeed == -1) {
            cameraX = targetX - cameraOffsetX;
        }
        else {
            cameraX = targetX - cameraLeadX;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        viewRight = cameraX + screenWidth;
        if (viewRight > LevelLoader.mapWidth) {
            viewRight = LevelLoader.mapWidth;
            cameraX = viewRight - screenWidth;
        }
        cameraY = targetY - cameraCenterY;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if ((viewBottom = cameraY + viewHeight) > LevelLoader.mapHeight) {
            viewBottom = LevelLoader.mapHeight;
            cameraY = viewBottom - viewHeight;
        }
    }

    private final int drawMessage(final Graphics graphics, final int start, final int x, final int y) {
        return this.drawWrappedText(graphics, this.messageText, start, GameCanvas.textLines, GameCanvas.textWidth, x, y, 1);
    }

    private final int drawTextAt(final Graphics graphics, final String text, final int start, final int x, final int y) {
        return this.drawWrappedText(graphics, text, start, GameCanvas.textLines, GameCanvas.textWidth, x, y, 4);
    }

    private final void setMessage(final String messageText) {
        this.messageText = messageText;
        GameCanvas.textCursor = (GameCanvas.textEnd = 0);
    }

    // Draws text word-wrapped to the given width and returns the index where drawing stopped.
    private final int drawWrappedText(final Graphics graphics, final String text, final int start, final int maxLines, final int width, final int x, int y, final int align) {
        int lineStart = start;
        int pos = start;
        int linesDrawn = 0;
        int lineWidth = 0;
        int lineAlign = align;
        int nextAlign = align;
        int lastSpace = start;
        int minBreak = start;
        while (pos < text.length() && linesDrawn < maxLines) {
            char ch = text.charAt(pos);
            int widthWithChar = lineWidth += GameCanvas.font.charWidth(ch);
            lineAlign = nextAlign;
            lastSpace = ch == ' ' ? pos : lastSpace;
            // control characters 1..3 switch the alignment of the following text
            nextAlign = ch == '\n' ? align : ch == '\u0003' ? 8 : ch == '\u0002' ? 1 : ch == '\u0001' ? 4 : nextAlign;
            if (lineWidth >= width) {
                if (minBreak <= lastSpace) {
                    pos = lastSpace;
                }
                if (text.charAt(lineStart) == ' ') {
                    lineStart++;
                }
                if (lineStart < pos) {
                    graphics.drawString(text.substring(lineStart, pos), lineAlign == 1 ? x + (width >> 1) : lineAlign == 8 ? x + width : x, y,
                            0x10 | lineAlign);
                    int nextStart;
                    if (lineWidth >= width && (lineWidth < width || ch != ' ') || widthWithChar != lineWidth) {
                        nextStart = pos;
                    } else {
                        pos++;
                        nextStart = pos;
                    }
                    lineStart = nextStart;
                    minBreak = nextStart + 1;
                    y += GameCanvas.lineAdvance;
                    linesDrawn++;
                    lineWidth = 0;
                    continue;
                }
                graphics.drawString(text.substring(pos, lineStart), lineAlign == 1 ? x + (width >> 1) : lineAlign == 8 ? x + width : x, y,
                        0x10 | lineAlign);
                minBreak = lineStart + 1;
                pos = lineStart;
                y += GameCanvas.lineAdvance;
                linesDrawn++;
                lineWidth = 0;
                continue;
            }
            if (ch != '\n' && lineAlign == nextAlign) {
                pos++;
                continue;
            }
            if (text.charAt(lineStart) == ' ') {
                lineStart++;
            }
            graphics.drawString(text.substring(lineStart, pos), lineAlign == 1 ? x + (width >> 1) : lineAlign == 8 ? x + width : x, y,
                    0x10 | lineAlign);
            int nextStart;
            if (lineWidth >= width && (lineWidth < width || ch != ' ') || widthWithChar != lineWidth) {
                nextStart = pos;
            } else {
                pos++;
                nextStart = pos;
            }
            lineStart = nextStart;
            minBreak = nextStart + 1;
            y += GameCanvas.lineAdvance;
            linesDrawn++;
            lineWidth = 0;
        }
        if (pos == text.length() && lineStart < pos) {
            if (text.charAt(lineStart) == ' ') {
                lineStart++;
            }
            graphics.drawString(text.substring(lineStart, pos), lineAlign == 1 ? x + (width >> 1) : lineAlign == 8 ? x + width : x, y,
                    0x10 | lineAlign);
            lineStart = pos;
        }
        return lineStart;
    }
}
