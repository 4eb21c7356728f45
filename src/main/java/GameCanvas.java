/*
 * Runs a MIDP platform game's whole screen flow on one canvas. The constructor starts a thread
 * whose run() loop calls one update method chosen by screenState, then repaints and waits; paint()
 * chooses the matching draw method by the same number, so the two switches have to be kept in
 * step. Key callbacks only set and clear bits in keyFlags, and the update methods here clear the
 * bits they act on. Images sit in fixed numbered slots of images and are loaded lazily on first
 * draw, because releaseResources empties every slot whenever the flow moves between menu and
 * stage. A stage is prepared by startGame, then a one-second StageTimerTask that loads the map;
 * loadStageSprites fills the sprites list, and loadSprite reads sprite tables from resources into
 * the cache Hashtable. Story text, the dialog box and the scrolling texts share a set of static
 * text fields, and the highest stage reached and the sound choice are kept as a two-byte record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Bits for keyFlags. Apart from FLAG_UP_ALT, which repeats the value 1, each FLAG_ constant is
     * a different power of two from 1 to 262144. That lets keyPressed OR a key in and keyReleased
     * mask it out without touching the other keys that are held.
     */
    public static final int FLAG_UP = 1;

    /**
     * Negative key codes that keyPressed and keyReleased match for the direction, fire and soft
     * keys. The numeric, star and pound keys are matched with Canvas's own KEY_NUM0 to KEY_NUM9,
     * KEY_STAR and KEY_POUND instead.
     */
    public static final int KEY_UP = -1;

    public static final int KEY_DOWN = -2;

    public static final int KEY_LEFT = -3;

    public static final int KEY_RIGHT = -4;

    public static final int KEY_FIRE = -5;

    public static final int KEY_SOFT_LEFT = -6;

    public static final int KEY_SOFT_RIGHT = -7;

    /**
     * Same bit as FLAG_UP, so a test against either constant reads the same key.
     */
    public static final int FLAG_UP_ALT = 1;

    public static final int FLAG_DOWN = 2;

    public static final int FLAG_LEFT = 4;

    public static final int FLAG_RIGHT = 8;

    public static final int FLAG_KEY0 = 16;

    public static final int FLAG_KEY1 = 32;

    public static final int FLAG_KEY2 = 64;

    public static final int FLAG_KEY3 = 128;

    public static final int FLAG_KEY4 = 256;

    public static final int FLAG_KEY5 = 512;

    public static final int FLAG_KEY6 = 1024;

    public static final int FLAG_KEY7 = 2048;

    public static final int FLAG_KEY8 = 4096;

    public static final int FLAG_KEY9 = 8192;

    public static final int FLAG_STAR = 16384;

    public static final int FLAG_HASH = 32768;

    public static final int FLAG_SOFT_LEFT = 65536;

    public static final int FLAG_SOFT_RIGHT = 131072;

    public static final int FLAG_FIRE = 262144;

    /**
     * Tile edge passed to the Scroller in finishLoading. initStage, drawIntro and the two wipes
     * also write 16 as a literal for the same grid, so changing this constant alone leaves those
     * untouched.
     */
    public static final byte TILE_SIZE = 16;

    public static final byte PAD = 13;

    /**
     * The screen size the layout is built for. Much of the drawing code writes 240, 320, 120 and
     * 160 as literals rather than reading these fields.
     */
    public static final short SCREEN_WIDTH = 240;

    public static final short SCREEN_HEIGHT = 320;

    /**
     * Set to 120 and 160 by the constructor, half of SCREEN_WIDTH and SCREEN_HEIGHT.
     */
    public final short halfWidth;

    public final short halfHeight;

    /**
     * Named screen values assigned once in the constructor; the methods below assign raw numbers
     * to screenState instead. The -100 value matches no case in run() or paint(), so while it is
     * set paint draws nothing and the loop does no update, which the code uses while freeing and
     * reloading resources.
     */
    public final byte stateBusy;

    public final byte stateTitle;

    public final byte stateIntro;

    public final byte stateMenu;

    public final byte stateGame;

    public final byte stateHelp;

    public final byte stateOptions;

    public final byte stateResult;

    public final byte stateEnding;

    public final byte stateStage;

    public final byte stateRecord;

    public final byte stateCredit;

    public final byte stateDialog;

    public final byte stateCamp;

    public final byte stateExtra;

    /**
     * Bit set of held keys built from the FLAG_ constants. The key callbacks write it from the UI
     * thread while update methods on the game thread read and clear it, so clearing a bit after
     * acting keeps the same press from firing again on the next frame.
     */
    public int keyFlags;

    /**
     * Main-menu position: 0 to 5 are the six rows (new game, continue, settings, about, help, exit
     * by what each row's fire key does), 10 is the about page, 11 the help page and 12 the sound
     * setting. drawMenuScreen and updateMenuInput both branch on it.
     */
    public int menuState;

    /**
     * Limits for viewX and viewY, computed by initStage from the map size. The scroll and pan
     * methods keep the view between the min and max values.
     */
    public int maxViewX;

    public int maxViewY;

    public int minViewX;

    public int minViewY;

    /**
     * Top-left of the visible window in map pixels. It moves together with the Scroller through
     * the scroll calls and is passed as the offset to each sprite's and the player's draw.
     */
    public int viewX;

    public int viewY;

    /**
     * Shared animation tick. loadAssets uses it as a countdown from 16 for the logo wipes;
     * elsewhere draw methods increment it and mask it with 8388607 (2^23 - 1) so it wraps to zero
     * rather than going negative.
     */
    public int animTick;

    /**
     * Text row height in pixels (20); every text layout, the dialog box height and the bottom
     * soft-key row are measured from it.
     */
    public int lineHeight;

    /**
     * Left indent for the four-line text shown in subState 0 of the story screen.
     */
    public int textMargin;

    /**
     * The screenState that advanceFadeIn or advanceFadeInToStage switches to once its wipe has
     * crossed the screen.
     */
    public int fadeTarget;

    /**
     * Current screen, switched on by both run() and paint(): 0 logos, 1 title, 2 main menu, 4
     * loading bar, 5 play, 6 sound prompt, 7 stage list, 8 and 9 overlays over the frozen world,
     * 10 story and dialog, 11 and 12 wipes, 13 score. Value 3 is handled by neither switch.
     */
    public int screenState;

    /**
     * Stage being played, 1 to 7; nextStage wraps 7 back to 1 and the stage list starts stage
     * selection + 1.
     */
    public int stage;

    /**
     * 1 when music is on, 0 when off; saved as the second byte of the record, but only when
     * saveProgress runs.
     */
    public int soundOn;

    /**
     * True once a record exists or progress has been written. Without it the menu hides the
     * continue row and up/down skip it.
     */
    public boolean hasSave;

    /**
     * Condition of the run() loop; once false the loop ends, saves and destroys the MIDlet.
     */
    public boolean running;

    /**
     * Full health (5), used to scale the HUD health bar and in the life bonus.
     */
    public int maxHealth;

    public String[] stageNames;

    public String[] mainMenuItems;

    public String[] helpTexts;

    public String[] aboutTexts;

    /**
     * Player and tile map of the loaded stage. releaseResources sets both to null, and
     * drawGameWorld and the scroll methods need both set.
     */
    public Player2 player;

    public Scroller tileMap;

    public GameMidlet midlet;

    /**
     * Objects of the current stage, created by loadStageSprites; updated and drawn in list order
     * each game frame, so later entries are drawn over earlier ones.
     */
    public Vector sprites;

    public Vector effects;

    /**
     * Sprite data loaded by loadSprite, keyed by the sprite key (its image) and the key plus
     * "frame", "action", "module", "collide" or "attack". initStage creates a new one and
     * releaseResources clears it.
     */
    public Hashtable cache;

    /**
     * Fixed slots: slot n holds vn.png for every slot filled here except slot 0, which loadAssets
     * switches between the logo images. Since releaseResources nulls all 80 slots, drawing code
     * checks a slot for null and loads it before use.
     */
    public Image[] images;

    public Font font;

    /**
     * How far the about page has scrolled up in pixels; grows by 2 each frame in menu state 10.
     */
    private int menuScroll;

    /**
     * The help page's window: visibleRows rows shown, starting at row firstVisible. Both are set
     * by setupList and firstVisible is moved by up and down.
     */
    private int visibleRows;

    private int firstVisible;

    private int itemCount;

    /**
     * Width in pixels at which the loading bar counts as full.
     */
    private int loadingBarMax;

    /**
     * Set by StageTimerTask after finishLoading returns; advanceLoadingBar leaves the loading
     * screen only when this is set and the bar is full.
     */
    private boolean loadDone;

    /**
     * Used by two screens: the highlighted row in the stage list (state 7) and the filled width of
     * the loading bar (state 4). Each entry point resets it to 0.
     */
    private int selection;

    /**
     * Holds the one-shot timer for StageTimerTask. The task cancels and clears it itself, and
     * releaseResources cancels any that is still pending.
     */
    private Timer timer;

    /**
     * Wipe edge in 16-pixel columns. It starts at -7 so the 8-column stair edge begins off the
     * left side; the wipe finishes when wipeColumn * 16 reaches 240, that is at 15, 22 steps after
     * -7.
     */
    private int wipeColumn;

    /**
     * Which story screen state 10 shows: 0 a fixed four-line text, 1 the opening scroll, 2 dialog
     * over the game world, 3 to 5 dialog over a picture (v10, v11, v12), 6 the closing scroll.
     */
    private byte subState;

    /**
     * Frames on the score screen: loadStageSprites resets it to 0 and only drawScoreScreen
     * increments it, so at the score screen it counts up from zero.
     */
    private int frameCounter;

    /**
     * During play, the time in milliseconds when the stage's objects were placed; endGame replaces
     * it with the elapsed play time, which getTimeBonus reads.
     */
    private long startTime;

    /**
     * Top edge of the text area. A line that scrolls above it (less half a row in the dialog box)
     * moves the text on by one line.
     */
    private static int textTop;

    /**
     * Index of the first wrapped line drawn.
     */
    private static int textIndex;

    /**
     * Upper limit on how many lines are drawn from textIndex.
     */
    private static int textVisible;

    /**
     * The wrapped lines of the current text, produced by wrapText.
     */
    private static String[] scrollLines;

    /**
     * Set when the current text has been read to its end or skipped; the update methods then move
     * to whatever follows.
     */
    private static boolean dialogEnded;

    /**
     * Y of the first drawn line; the scroll methods move it up and reset it by one row as
     * textIndex advances.
     */
    private static int textY;

    /**
     * Logo sequence step 0 to 2; loadAssets advances it and drawIntro draws by it.
     */
    private int introPhase;

    /**
     * Highest stage reached, which is also the number of rows in the stage list. It is read from
     * and written to the record's first byte.
     */
    private byte stageCount;

    /**
     * Index into storyLines of the line being shown. updateDialog's switch uses it to decide
     * whether the next line follows or the conversation ends.
     */
    private int dialogLine;

    /**
     * True while the dialog box is sliding up by one line after a key press.
     */
    private boolean dialogScroll;

    /**
     * Pixels per frame of that slide, growing from 1 to at most 10.
     */
    private int dialogSpeed;

    /**
     * Dialog lines addressed by index. The case groups in updateDialog and the start indices in
     * checkLevelSelect (1, 41 and 45) depend on these positions, so inserting or removing a line
     * shifts every branch.
     */
    private String[] storyLines;

    /**
     * One MIDI player per musicN.mid resource, indexed by the number passed to playMusic; a slot
     * is null when creating that player failed.
     */
    private Player[] players;

    /**
     * The last sprite tables loaded or taken from the cache. The getters return these fields after
     * filling them, so every call overwrites what the previous call left here.
     */
    private short[][] actionData;

    private short[][][] frameData;

    private short[][] moduleData;

    private short[][] collideData;

    private short[][] attackData;

    private Image cachedImage;

    /**
     * Sets the layout values and text tables, shows the first logo image, then starts the game
     * thread. screenState 0 makes that thread run loadAssets first, which blocks it until the
     * logos, music and save record are done.
     */
    public GameCanvas(GameMidlet gameMidlet) {
        this.halfWidth = 120;
        this.halfHeight = 160;
        this.stateBusy = -100;
        this.stateTitle = 0;
        this.stateIntro = 1;
        this.stateMenu = 2;
        this.stateGame = 3;
        this.stateHelp = 4;
        this.stateOptions = 5;
        this.stateResult = 6;
        this.stateEnding = 7;
        this.stateStage = 8;
        this.stateRecord = 9;
        this.stateCredit = 10;
        this.stateDialog = 11;
        this.stateCamp = 12;
        this.stateExtra = 13;
        // loadAssets sets it back to 16 before each logo, since each wipe counts it down to 0.
        this.animTick = 16;
        this.lineHeight = 20;
        this.textMargin = 15;
        this.maxHealth = 5;

        this.stageNames = new String[] { "危机来临", "初战告捷", "关隘前", "温泉山脚", "破灭", "激励", "飞逝" };

        this.mainMenuItems = new String[] { "开始游戏", "继续游戏", "关于", "帮助", "退出游戏" };

        this.helpTexts = new String[] { "游戏介绍", "本游戏再现了历史", "上的温泉关战役，", "游戏中地形丰富，",
                "玩法多样，关卡设", "计巧妙，你需要熟", "悉各种地形，并发",
                "挥才智来解决遇到", "的困难。", "操作说明", "4/6键:行走/蹬墙", "1/2/3键:跳", "战斗:按2键格挡", "8键:蹲下",
                "蹲下:按4/6键滚", "5键:攻击", "连续按5键:绝招", "" };

        this.aboutTexts = new String[] { "游戏功略:", "访问www.game.example", "内容提供:", "星河工作室", "示例网络代理发行", "客服联系人:",
                "王明", "电话:", "4000000000", "E-Mail:", "support@game.example", "" };

        // 80 slots; the highest slot number used is 53.
        this.images = new Image[80];
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.loadingBarMax = 116;
        this.wipeColumn = -7;
        this.introPhase = 0;
        // One stage available until loadAssets reads the stored progress.
        this.stageCount = 1;

        // Lines run as chains that updateDialog walks in order; an empty string as the last entry
        // has a special role in advanceDialog only through its wrapped line count.
        this.storyLines = new String[] {
                "士兵：列奥尼达斯国王，联军已在城门外集合，请前去城门阅兵。",
                "列奥尼达斯：我的朋友们，薛西斯要攻占我们的国家，你们愿意不战而降吗？",
                "士兵们（高呼）：不愿意。",
                "列奥尼达斯：你们愿意眼睁睁的看着薛西斯占领我们的城市，屠杀我们的人民吗？",
                "士兵们（高呼）：不愿意。",
                "列奥尼达斯：你们愿意眼睁睁的看着薛西斯霸占我们的财产，屠杀我们的兄弟姐妹吗？",
                "士兵们（激情高涨）：不愿意。",
                "列奥尼达斯：打到薛西斯，出发。",
                "士兵们：打到薛西斯，打到薛西斯。",
                "侦察兵：列奥尼达斯国王，我们已经到温泉关，并且发现有小股的侦察兵。",
                "列奥尼达斯：嗯！敌人有什么举动？",
                "侦察兵：温泉关附近发现小股侦察兵，敌人主力还在缓慢向温泉关前进，估计两天后才能到达。",
                "列奥尼达斯：趁敌军主力未到，我们要抢先攻占险要关隘。",
                "士兵：是！",
                "列奥尼达斯：初战告捷，我们不可大意，敌人将在未来的两三天到达这里。",
                "士兵：是！",
                "列奥尼达斯：敌人数量远远多于我们，但是我们只要守住这个关隘，敌人就无计可施，我们就能保护我们的国家，保护我们的家园，保护我们的家人。",
                "士兵：喔！保护！保护！保护！",
                "士兵：列奥尼达斯国王，敌人的先锋队已经对关隘发起攻击。",
                "列奥尼达斯：准备战斗！",
                "列奥尼达斯：敌人的数量好像比侦察兵侦查的结果还要多。",
                "列奥尼达斯环顾周围，发现士兵都露出恐惧、惊慌的神情，这种神情还让不堪重负的身体更加疲惫，敌人的下次进攻，还能击退吗？列奥尼达斯国王陷入沉思中。",
                "士兵：列奥尼达斯国王，我军后方发现敌军的影子。",
                "列奥尼达斯：可恶，一队，二队你们随我来，剩下的继续留在这，一定要守住关隘。",
                "士兵：是！",
                "列奥尼达斯：没想到敌人派了奇袭队。",
                "列奥尼达斯：将军，现在我军情况怎样？",
                "将军：列奥尼达斯国王，情况很不妙，薛西斯派了精锐部队从后方袭击我们，我军已经完全被击溃了。",
                "列奥尼达斯（陷入沉思）：嗯！", "良久...",
                "列奥尼达斯：将军，你带主力部队撤回城中整顿部队，我来断后。", "将军：列奥尼达斯国王，你带主力撤退，我来断后。",
                "列奥尼达斯：这是命令。", "将军：是！", "士兵：列奥尼达斯国王，奇袭队又发起了进攻。", "列奥尼达斯（咆哮）：给我杀出一条血路。",
                "将军：誓死保护国王。", "将军：国王，保重。保持防守阵型，撤退。", "列奥尼达斯：...", "列奥尼达斯：回关隘。",
                "士兵：喔！", "列奥尼达斯：我的朋友们，我们现在已经战胜了敌人可怕的先锋队，但是我们目前所要解决的难题，不是饥饿和疲惫，而是人。记住！你们怎样当着我的面前庄严宣誓，非战胜，决不离开战场。想想这些波斯士兵，在通过这个关隘之后，将会对我们的家园进行怎样的烧杀掳掠，将对我们的兄弟家人进行怎样的奴役。看看西西里的人民，我们就能知道一切。薛西斯野心勃勃,他追求的唯一目标是一统天下的帝国；他不是为了和平，不是为了安宁，也不是为了任何正义的目的，他只是为了私利。我们是高贵的希腊人，赌上我们的荣誉，击败薛西斯！",
                "士兵：喔！", "列奥尼达斯：敌人发动总攻了，布阵。", "士兵：喔！",
                "列奥尼达斯：我美丽的故乡，我亲爱的勇士们，永别了...", "", "" };

        // The layout draws to the full 240x320 area, including the soft-key row at the bottom.
        setFullScreenMode(true);
        this.midlet = gameMidlet;
        this.images[0] = loadImage("/mw.png");
        this.screenState = 0;
        this.running = true;
        // Started last, so every field the loop reads is already set.
        new Thread(this).start();
    }

    /**
     * Draws the screen chosen by screenState; 3, -100 and any value not listed draw nothing. The
     * font is set first so every string drawn below uses the small system font.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.screenState) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawSplash(graphics);
                break;
            case 2:
                drawMenuScreen(graphics);
                break;
            case 4:
                drawLoadingBar(graphics);
                break;
            case 5:
                drawTransition(graphics);
                break;
            case 6:
                drawSoundPrompt(graphics);
                break;
            case 7:
                drawMainMenu(graphics);
                break;
            case 8:
                drawOpeningScene(graphics);
                break;
            case 9:
                drawEndingScene(graphics);
                break;
            case 10:
                drawStoryScreen(graphics);
                break;
            case 11:
                drawFadeOut(graphics);
                break;
            case 12:
                drawFadeIn(graphics);
                break;
            case 13:
                drawScoreScreen(graphics);
                break;
        }
    }

    /**
     * 5 points per point of health: maxHealth*5 - (maxHealth - health)*5 equals health*5. Example:
     * health 3 of 5 gives 25 - 10 = 15.
     */
    private int getLifeBonus() {
        int pointsPerLife = 5;
        return this.maxHealth * pointsPerLife - (this.maxHealth - this.player.health) * pointsPerLife;
    }

    /**
     * 10 points per unit of the player's scrollX, the same value drawHud shows as its digits; e.g.
     * 42 gives 420.
     */
    private int getCoinBonus() {
        return this.player.scrollX * 10;
    }

    /**
     * 30 points per unit of the player's actionCount; e.g. 4 gives 120.
     */
    private int getSkillBonus() {
        return this.player.actionCount * 30;
    }

    /**
     * 5000 minus 10 per whole second of startTime, which endGame has turned into elapsed play
     * time. Example: 95 seconds gives 5000 - 950 = 4050; from 500 seconds on the result is 0.
     */
    private int getTimeBonus() {
        int bonus = 5000 - ((int) (this.startTime / 1000)) * 10;
        if (bonus >= 0) {
            return bonus;
        } else {
            return 0;
        }
    }

    /**
     * Sum of the four bonuses, recomputed from the player's current values on each call.
     */
    private int getTotalScore() {
        return getLifeBonus() + getCoinBonus() + getSkillBonus() + getTimeBonus();
    }

    /**
     * Shows the result rows one at a time: each early return hides the rows below until
     * frameCounter reaches 5, 10, 15, 20 and 25, and from 30 the v1 prompt blinks. At about 76 ms
     * a frame the total appears after roughly 1.9 seconds.
     */
    private void drawScoreScreen(Graphics graphics) {
        drawTiledBackground(graphics, this.images[5]);
        this.frameCounter++;
        // Masking with 2^23 - 1 keeps the counter non-negative if it wraps.
        this.frameCounter &= 8388607;

        int labelX = 60;
        int startY = 20;
        int rowHeight = 30;
        int valueOffset = 120;

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(16776960);
        graphics.drawString("游戏评价", labelX + 60, startY, Graphics.HCENTER | Graphics.TOP);
        startY += rowHeight;
        graphics.setColor(16777215);
        graphics.drawLine(0, startY, 240, startY);
        startY += rowHeight;

        // Each score row appears a few frames after the previous one
        if (this.frameCounter < 5) return;
        graphics.setColor(16776960);
        graphics.drawString("生命:", labelX, startY, 0);
        graphics.setColor(16776960);
        graphics.drawString("" + getLifeBonus(),
                labelX + valueOffset, startY, 0);
        startY += rowHeight;

        if (this.frameCounter < 10) return;
        graphics.setColor(16776960);
        graphics.drawString("金币:", labelX, startY, 0);
        graphics.setColor(16776960);
        graphics.drawString("" + getCoinBonus(),
                labelX + valueOffset, startY, 0);
        startY += rowHeight;

        if (this.frameCounter < 15) return;
        graphics.setColor(16776960);
        graphics.drawString("绝招:", labelX, startY, 0);
        graphics.setColor(16776960);
        graphics.drawString("" + getSkillBonus(),
                labelX + valueOffset, startY, 0);
        startY += rowHeight;

        if (this.frameCounter < 20) return;
        graphics.setColor(16776960);
        graphics.drawString("时间:", labelX, startY, 0);
        graphics.setColor(16776960);
        graphics.drawString("" + getTimeBonus(),
                labelX + valueOffset, startY, 0);
        // The extra rowHeight leaves an empty row before the total.
        startY += rowHeight + rowHeight;

        if (this.frameCounter < 25) return;
        graphics.setColor(16776960);
        graphics.drawString("总分:", labelX, startY, 0);
        graphics.setColor(16776960);
        graphics.drawString("" + getTotalScore(),
                labelX + valueOffset, startY, 0);

        // Loaded on first use because releaseResources empties slot 1 along with the others.
        if (this.frameCounter < 30) return;
        if (this.images[1] == null) {
            this.images[1] = loadImage("/v1.png");
        }
        // Drawn on even frames only, so the prompt blinks.
        if (this.frameCounter % 2 == 0) {
            graphics.drawImage(this.images[1], 120, 320 - this.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Uncovers the game world from left to right. At wipeColumn -7 the solid fill starts at x 0
     * and hides everything; as wipeColumn grows, the solid part starts at (7 + wipeColumn) * 16
     * and the eight columns before it are covered by an L-shaped border whose thickness grows by 2
     * pixels per column, giving a stepped edge.
     */
    private void drawFadeOut(Graphics graphics) {
        drawGameWorld(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);

        // Draws only while screenState is still 11, the value paint uses to call this method.
        switch (this.screenState) {
            case 11:
                for (int row = 0; row < 21; row++) {
                    int width = 16;
                    for (int col = 0; col < 8; col++) {
                        graphics.setColor(0);
                        graphics.fillRect((col + this.wipeColumn) * 16 + width, row * 16, 16 - width, 16);
                        graphics.fillRect((col + this.wipeColumn) * 16, row * 16 + width, 16, 16 - width);
                        // Everything from column 7 + wipeColumn to the right edge is solid black.
                        // Once (7 + wipeColumn) * 16 passes 240 the width is negative and MIDP's
                        // fillRect draws nothing.
                        graphics.fillRect((7 + this.wipeColumn) * 16, row * 16, 240 - (7 + this.wipeColumn) * 16, 16);
                        width -= 2;
                        if (width <= 0) {
                            width = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Covers the game world with black from left to right. Each row gets a solid band from x 0 to
     * wipeColumn * 16, and the eight columns after it get top-left squares shrinking from 16 to 2
     * pixels. Example: at wipeColumn 5 the band ends at 80 and the squares sit at 80, 96, ... 192.
     */
    private void drawFadeIn(Graphics graphics) {
        drawGameWorld(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);

        switch (this.screenState) {
            case 12:
                for (int row = 0; row < 21; row++) {
                    int width = 16;
                    for (int col = 0; col < 8; col++) {
                        graphics.setColor(0);
                        // Square sizes 16, 14, ... 2 make the stepped edge; the clamp to 0 is not
                        // reached within 8 columns.
                        graphics.fillRect((col + this.wipeColumn) * 16, row * 16, width, width);
                        width -= 2;
                        if (width <= 0) {
                            width = 0;
                        }
                    }
                    graphics.setColor(0);
                    // A negative width while wipeColumn is below 0 draws nothing.
                    graphics.fillRect(0, row * 16, this.wipeColumn * 16, 16);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sound question at start-up (state 6). The left soft-key label means yes and the right means
     * no, matching updateStageIntro's neighbour updateStageSelect, where soft-left turns sound on.
     */
    private void drawSoundPrompt(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        graphics.setColor(16776960);
        graphics.drawString("开启声音?", 120, 160, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(16777215);
        // Labels sit one lineHeight above the bottom edge, one at each corner above the soft keys.
        graphics.drawString("是", 0, 320 - this.lineHeight, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("否", 240, 320 - this.lineHeight, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * State 9 overlay: the frozen game world with a centered image and two images anchored to the
     * bottom-left and bottom-right corners, the corners whose soft keys updateResultScreen reads.
     */
    private void drawEndingScene(Graphics graphics) {
        drawGameWorld(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Each image is loaded on first draw because releaseResources empties every slot between
        // screens.
        if (this.images[36] == null) {
            this.images[36] = loadImage("/v36.png");
        }
        graphics.drawImage(this.images[36], 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        if (this.images[34] == null) {
            this.images[34] = loadImage("/v34.png");
        }
        graphics.drawImage(this.images[34], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

        if (this.images[33] == null) {
            this.images[33] = loadImage("/v33.png");
        }
        graphics.drawImage(this.images[33], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * State 8 overlay shown after soft-right during play: the frozen game world with a centered
     * image and two corner images. updateStageIntro reads the soft keys here: right resumes play,
     * left goes back to the menu.
     */
    private void drawOpeningScene(Graphics graphics) {
        drawGameWorld(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (this.images[32] == null) {
            this.images[32] = loadImage("/v32.png");
        }
        graphics.drawImage(this.images[32], 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        if (this.images[39] == null) {
            this.images[39] = loadImage("/v39.png");
        }
        graphics.drawImage(this.images[39], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

        if (this.images[37] == null) {
            this.images[37] = loadImage("/v37.png");
        }
        graphics.drawImage(this.images[37], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * State 5, normal play, draws only the world and the HUD.
     */
    private void drawTransition(Graphics graphics) {
        drawGameWorld(graphics);
    }

    /**
     * Paints black, then the tile map, each sprite with the view offset, the player on top and the
     * HUD last, so later layers cover earlier ones. Needs tileMap, sprites and player all set.
     */
    private void drawGameWorld(Graphics graphics) {
        fillScreen(graphics, 0);
        int offX = this.viewX;
        int offY = this.viewY;

        // Drawn at the origin; the map's scroll position is given through scrollTo and the scroll
        // calls, not here.
        this.tileMap.paint(graphics, 0, 0);

        for (int i = 0; i < this.sprites.size(); i++) {
            ((Sprite) this.sprites.elementAt(i)).draw(graphics, offX, offY);
        }

        // The player gets the same offset as the sprites.
        this.player.draw(graphics, offX, offY);
        drawHud(graphics);
    }

    /**
     * Draws the HUD from one sheet, images[7], by setting a small clip and positioning the whole
     * sheet so the wanted part falls inside it. Nothing is drawn outside the clips.
     */
    private void drawHud(Graphics graphics) {
        if (this.images[7] == null) {
            this.images[7] = loadImage("/v7.png");
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int imgWidth = this.images[7].getWidth();
        int x = 0;
        int y = 1;
        int healthBarWidth = 27;
        int healthBarHeight = 5;
        int hudHeight = 20;

        // Draw health bar
        graphics.setClip(x, y, healthBarWidth, hudHeight);
        graphics.drawImage(this.images[7], x, y, 0);
        // Bar area, second step: a clip 10 pixels tall just right of the 27-pixel frame, with the
        // sheet drawn 10 pixels higher so sheet rows 10 to 19 appear; x + healthBarWidth -
        // healthBarWidth is just x, keeping the sheet's left edge aligned.
        graphics.setClip(x + healthBarWidth, y + healthBarHeight,
                imgWidth - healthBarWidth, hudHeight / 2);
        graphics.drawImage(this.images[7], x + healthBarWidth - healthBarWidth,
                y + healthBarHeight - hudHeight / 2, 0);
        // Third step: same area with the sheet unshifted, so sheet rows 0 to 9 appear, clipped to
        // (imgWidth - 27) * health / maxHealth. Example: a 127-pixel sheet at health 3 of 5 shows
        // 100 * 3 / 5 = 60 pixels.
        graphics.setClip(x + healthBarWidth, y + healthBarHeight,
                (imgWidth - healthBarWidth) * this.player.health / this.maxHealth,
                hudHeight / 2);
        graphics.drawImage(this.images[7], x + healthBarWidth - healthBarWidth,
                y + healthBarHeight, 0);

        // Draw score digits
        int score = this.player.scrollX;
        // Splits the score into decimal digits; 1305 gives thousands 1, hundreds 3, tens 0, ones
        // 5.
        int thousands = score / 1000;
        int hundreds = (score - thousands * 1000) / 100;
        int tens = (score - thousands * 1000 - hundreds * 100) / 10;
        int ones = (score - thousands * 1000 - hundreds * 100 - tens * 10) % 10;

        // Digits are right-aligned, the ones digit at x 224. Each digit window is 9 pixels wide
        // and the sheet is drawn 20 pixels up, so the row starting 20 pixels down in the sheet
        // shows: a 14-pixel label at x 0 to 13 and digit d at x 14 + 9d, e.g. digit 3 at 41.
        int rightX = 224;
        int digitWidth = 9;
        int digitHeight = 15;
        int digitSpacing = 14;
        int labelHeight = 20;

        // Only as many digits as the value needs are drawn, with the label moved to sit just
        // before the first one; a score of 0 still shows a single 0.
        if (thousands > 0) {
            graphics.setClip(rightX - digitWidth * 3 - digitSpacing, y, digitSpacing, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitWidth * 3 - digitSpacing, y - labelHeight, 0);
            graphics.setClip(rightX - digitWidth * 3, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * 3 - digitWidth * thousands, y - labelHeight, 0);
            graphics.setClip(rightX - digitWidth * 2, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * 2 - digitWidth * hundreds, y - labelHeight, 0);
            graphics.setClip(rightX - digitWidth * 1, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * 1 - digitWidth * tens, y - labelHeight, 0);
            graphics.setClip(rightX, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * ones, y - labelHeight, 0);
        } else if (hundreds > 0) {
            graphics.setClip(rightX - digitWidth * 2 - digitSpacing, y, digitSpacing, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitWidth * 2 - digitSpacing, y - labelHeight, 0);
            graphics.setClip(rightX - digitWidth * 2, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * 2 - digitWidth * hundreds, y - labelHeight, 0);
            graphics.setClip(rightX - digitWidth * 1, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * 1 - digitWidth * tens, y - labelHeight, 0);
            graphics.setClip(rightX - 0, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * ones, y - labelHeight, 0);
        } else if (tens > 0) {
            graphics.setClip(rightX - digitWidth * 1 - digitSpacing, y, digitSpacing, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitWidth * 1 - digitSpacing, y - labelHeight, 0);
            graphics.setClip(rightX - digitWidth * 1, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * 1 - digitWidth * tens, y - labelHeight, 0);
            graphics.setClip(rightX - 0, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * ones, y - labelHeight, 0);
        } else {
            // One-digit case: label at 210 and the ones digit at 224.
            graphics.setClip(rightX - 0 - digitSpacing, y, digitSpacing, digitHeight);
            graphics.drawImage(this.images[7], rightX - 0 - digitSpacing, y - labelHeight, 0);
            graphics.setClip(rightX - 0, y, digitWidth, digitHeight);
            graphics.drawImage(this.images[7], rightX - digitSpacing - digitWidth * ones, y - labelHeight, 0);
        }
    }

    /**
     * Shows storyLines[line] in the dialog box over the game world (subState 2 of state 10). From
     * then on updateDialog uses the line number to decide which line follows and where the
     * conversation ends.
     */
    public void startDialog(int line, int option) {
        showDialogLine(line);
        this.subState = 2;
        this.screenState = 10;
    }

    /**
     * One wipe step per frame. wipeColumn climbs from -7; once wipeColumn * 16 reaches 240 (at 15,
     * after 22 steps) the next call switches to fadeTarget.
     */
    private void advanceFadeIn() {
        if (this.wipeColumn * 16 >= 240) {
            this.screenState = this.fadeTarget;
        } else {
            this.wipeColumn++;
        }
    }

    /**
     * Same wipe, but at the end it also resets the loading bar width held in selection and
     * schedules StageTimerTask one second later, which reloads the current stage's map and sets
     * loadDone so the loading screen can finish.
     */
    private void advanceFadeInToStage() {
        if (this.wipeColumn * 16 >= 240) {
            this.screenState = this.fadeTarget;
            this.selection = 0;
            // A new Timer is made for each load; the task cancels it when done.
            this.timer = new Timer();
            this.timer.schedule(new StageTimerTask(this), 1000L);
        } else {
            this.wipeColumn++;
        }
    }

    /**
     * Game loop on its own thread. Each pass runs one update for screenState, then repaint()
     * followed by serviceRepaints(), which waits until paint has run, so each frame draws the
     * state the update just produced before the next update starts.
     */
    public void run() {
        while (this.running) {
            long startMs = System.currentTimeMillis();

            switch (this.screenState) {
                case 0:
                    loadAssets();
                    break;
                case 1:
                    updateLogo();
                    break;
                case 2:
                    updateMenuInput();
                    break;
                case 4:
                    advanceLoadingBar();
                    break;
                case 5:
                    updateGameWorld();
                    break;
                case 6:
                    updateStageSelect();
                    break;
                case 7:
                    updateSelection();
                    break;
                case 8:
                    updateStageIntro();
                    break;
                case 9:
                    updateResultScreen();
                    break;
                case 10:
                    updateStateMachine();
                    break;
                case 11:
                    advanceFadeIn();
                    break;
                case 12:
                    advanceFadeInToStage();
                    break;
                case 13:
                    checkLevelSelect();
                    break;
            }

            // repaint only queues the paint; serviceRepaints blocks until it has been done.
            repaint();
            serviceRepaints();
            // Keep a frame length of about 76 ms
            long endMs = System.currentTimeMillis();
            // Sleeps the rest of a 76 ms frame: a pass taking 30 ms sleeps 46 ms, and a pass of 76
            // ms or more still sleeps 1 ms. Math.abs turns a clock that stepped backwards into a
            // positive duration.
            long elapsed = 76L - Math.abs(endMs - startMs);
            if (elapsed <= 0L) {
                elapsed = 1L;
            }
            sleepFrame(elapsed);
        }
        // Reached once running is false; progress is saved before the MIDlet is destroyed.
        saveProgress();
        this.midlet.notifyDestroyed();
    }

    private void checkLevelSelect() {
        // More than 30 frames means the whole result, including the prompt, is on screen before a
        // key is accepted; any held key then counts.
        if (this.frameCounter > 30 && this.keyFlags != 0) {
            this.keyFlags = 0;
            switch (this.stage) {
                case 1:
                    if (this.images[10] == null) {
                        this.images[10] = loadImage("/v10.png");
                    }
                    this.subState = 3;
                    showDialogLine(1);
                    playMusic(1);
                    this.screenState = 10;
                    break;
                case 6:
                    if (this.images[11] == null) {
                        this.images[11] = loadImage("/v11.png");
                    }
                    this.subState = 4;
                    showDialogLine(41);
                    playMusic(1);
                    this.screenState = 10;
                    break;
                case 7:
                    if (this.images[12] == null) {
                        this.images[12] = loadImage("/v12.png");
                    }
                    this.subState = 5;
                    showDialogLine(45);
                    playMusic(2);
                    this.screenState = 10;
                    break;
                default:
                    nextStage();
                    break;
            }
        }
    }

    /**
     * Updates the player, then each sprite in list order. After all sprites have updated, the
     * player's stateFlag becomes 1 if any sprite's stateFlag is 1, else 0.
     */
    private void updateGameWorld() {
        this.player.update();
        int anyEnemyAlive = 0;
        for (int i = 0; i < this.sprites.size(); i++) {
            Sprite sprite = (Sprite) this.sprites.elementAt(i);
            sprite.update();
            if (sprite.stateFlag == 1) {
                anyEnemyAlive = 1;
            }
        }
        this.player.stateFlag = (short) anyEnemyAlive;
        // Soft-right during play opens the state 8 overlay; the world stays drawn but stops
        // updating.
        if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_RIGHT;
            this.screenState = 8;
        }
    }

    /**
     * State 9 input: soft-right goes back to the main menu after freeing the stage, soft-left
     * covers the screen with the wipe and reloads the current stage through the loading screen.
     */
    private void updateResultScreen() {
        if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_RIGHT;
            // -100 first, so paint draws nothing while resources are freed and the menu images
            // reloaded, then the menu state is set.
            this.screenState = -100;
            releaseResources();
            loadMenuImages();
            playMusic(0);
            this.screenState = 2;
        } else if ((this.keyFlags & FLAG_SOFT_LEFT) != 0) {
            // Only this bit is cleared; others held stay set.
            this.keyFlags &= ~FLAG_SOFT_LEFT;
            startStageSelectAlt();
        }
    }

    /**
     * State 8 input: soft-right resumes play (state 5), soft-left frees the stage and returns to
     * the main menu with music 0.
     */
    private void updateStageIntro() {
        if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_RIGHT;
            this.screenState = 5;
        } else if ((this.keyFlags & FLAG_SOFT_LEFT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_LEFT;
            this.screenState = -100;
            releaseResources();
            loadMenuImages();
            playMusic(0);
            this.screenState = 2;
        }
    }

    /**
     * Any key on the title screen opens the main menu. Slot 0 holds the title image, so it is
     * dropped and garbage collection requested.
     */
    private void updateLogo() {
        if (this.keyFlags != 0) {
            this.keyFlags = 0;
            this.screenState = 2;
            // The menu draws from slots 2 to 4 and does not use slot 0.
            this.images[0] = null;
            System.gc();
        }
    }

    /**
     * Frees the stage: each sprite's remove(), a pending timer, the sprite data cache, the player
     * and the tile map, then nulls every image slot. Callers reload what the next screen draws,
     * e.g. loadMenuImages or the loads in startGame.
     */
    private void releaseResources() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.size(); i++) {
                Sprite sprite = (Sprite) this.sprites.elementAt(i);
                if (sprite != null) {
                    sprite.remove();
                }
            }
            this.sprites.removeAllElements();
            this.sprites = null;
        }

        // Cancelling keeps a scheduled StageTimerTask from loading a map after the stage has been
        // freed.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        // The shared fields are nulled too, since they point into the cached tables.
        if (this.cache != null) {
            this.cache.clear();
            this.cache = null;
            this.actionData = null;
            this.frameData = null;
            this.moduleData = null;
            this.attackData = null;
            this.collideData = null;
            this.cachedImage = null;
        }

        if (this.player != null) {
            this.player.remove();
            this.player = null;
        }

        if (this.tileMap != null) {
            this.tileMap.release();
            this.tileMap = null;
        }

        System.gc();

        // Each slot is nulled, including ones the next screen needs; those are loaded again on
        // first use.
        for (int i = 0; i < this.images.length; i++) {
            if (this.images[i] != null) {
                this.images[i] = null;
            }
        }
    }

    private void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Title screen: slot 0 holds v0.png here, drawn at the bottom, and the v1 prompt blinks on
     * even ticks.
     */
    private void drawSplash(Graphics graphics) {
        graphics.drawImage(this.images[0], 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
        if (this.animTick % 2 == 0) {
            graphics.drawImage(this.images[1], 120, 320 - this.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        this.animTick++;
        this.animTick &= 8388607;
    }

    /**
     * Loading screen. The v6 sheet provides a 45-pixel left part drawn whole, then the bar area at
     * y + 12, 19 pixels tall: sheet rows 0 to 18 over the full width, then rows 19 to 37 over
     * selection pixels. selection grows by 2 to 116, so a full bar takes 58 frames, about 4.4
     * seconds.
     */
    private void drawLoadingBar(Graphics graphics) {
        drawTiledBackground(graphics, this.images[5]);
        int sealWidth = this.images[6].getWidth();
        int sealHeight = this.images[6].getHeight();
        int x = (240 - sealWidth) / 2;
        // Subtraction binds tighter than >>, so this is (320 - sealHeight) / 2, centring
        // vertically.
        int y = 320 - sealHeight >> 1;
        int barInsetX = 45;
        int barInsetY = 12;

        graphics.setClip(x, y, barInsetX, sealHeight);
        graphics.drawImage(this.images[6], x, y, 0);
        graphics.setClip(x + barInsetX, y + barInsetY,
                sealWidth - barInsetX, 19);
        graphics.drawImage(this.images[6], x + barInsetX - barInsetX,
                y + barInsetY, 0);
        graphics.setClip(x + barInsetX, y + barInsetY, this.selection, 19);
        graphics.drawImage(this.images[6], x + barInsetX - barInsetX,
                y + barInsetY - 19, 0);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The v8 banner goes at the top, and drawImageRegion places it flipped at the bottom.
        graphics.drawImage(this.images[8], 0, 0, 0);
        drawImageRegion(graphics, this.images[8], 0, 320 - this.images[8].getHeight());
    }

    /**
     * Repeats the image along the top edge 240 / width times, from x 0; e.g. an 80-pixel image is
     * drawn 3 times. It is drawn once vertically, so its height sets how far down it reaches.
     */
    private void drawTiledBackground(Graphics graphics, Image image) {
        int imgWidth = image.getWidth();
        int tileCount = 240 / imgWidth;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(image, 0 + i * imgWidth, 0, 0);
        }
    }

    // Draws the image flipped vertically
    private void drawImageRegion(Graphics graphics, Image image, int x, int y) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The loop body runs exactly once, for mode 1.
        for (int mode = 1; mode == 1; mode++) {
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180, which mirrors the image top to bottom;
            // anchor 0 means (x, y) is the top-left of the flipped result.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y, 0);
        }
    }

    /**
     * Stage list (state 7): names of the first stageCount stages, centred as a block. Example: 3
     * stages gives startY (320 - 60) / 2 = 130. The selected row is red with the v9 marker left of
     * it, shifting by 1 pixel as animTick / 2 % 2 alternates.
     */
    private void drawMainMenu(Graphics graphics) {
        drawTiledBackground(graphics, this.images[5]);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int lineSpacing = 20;
        int centerX = 120;
        int startY = (320 - lineSpacing * this.stageCount) / 2;

        for (int i = 0; i < this.stageCount; i++) {
            if (i == this.selection) {
                graphics.setColor(16711680);
                graphics.drawImage(this.images[9], centerX - 60 + this.animTick / 2 % 2,
                        startY + i * lineSpacing, 0);
            } else {
                graphics.setColor(16776960);
            }
            graphics.drawString(this.stageNames[i], centerX,
                    startY + i * lineSpacing, Graphics.HCENTER | Graphics.TOP);
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(this.images[8], 0, 0, 0);
        drawImageRegion(graphics, this.images[8], 0, 320 - this.images[8].getHeight());
        this.animTick++;
        this.animTick &= 8388607;
    }

    /**
     * Story screens of state 10, chosen by subState. Cases 1 and 6 share the full-screen scroll; 2
     * draws the dialog over the game world; 3 to 5 draw it over a picture on black.
     */
    private void drawStoryScreen(Graphics graphics) {
        switch (this.subState) {
            // Fixed text of four rows centred as a block: (320 - 4 * 20) / 2 = 120 for the first
            // row. The last row is drawn at storyStartY + lineHeight without moving storyStartY.
            case 0:
                drawTiledBackground(graphics, this.images[5]);
                int textX = this.textMargin * 1;
                int blockHeight = 4 * this.lineHeight;
                int storyStartY = (320 - blockHeight) / 2;
                graphics.setColor(16777215);
                graphics.drawString("异乡的过客啊，", textX, storyStartY, 0);
                storyStartY += this.lineHeight;
                graphics.drawString("请带话给斯巴达人，", textX, storyStartY, 0);
                storyStartY += this.lineHeight;
                graphics.drawString("说我们踏实地履行了诺言，", textX, storyStartY, 0);
                graphics.drawString("长眠在这里。", textX, storyStartY + this.lineHeight, 0);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(this.images[8], 0, 0, 0);
                drawImageRegion(graphics, this.images[8], 0, 320 - this.images[8].getHeight());
                break;
            // The clip is the band between the top banner and its flipped copy at the bottom, so
            // lines appear and disappear behind the banners.
            case 1:
            case 6:
                drawTiledBackground(graphics, this.images[5]);
                int scrollTop = this.images[8].getHeight();
                int scrollHeight = 320 - scrollTop * 2;
                graphics.setClip(0, scrollTop, 240, scrollHeight);
                drawScrollingTextCentered(graphics);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(this.images[8], 0, 0, 0);
                drawImageRegion(graphics, this.images[8], 0, 320 - this.images[8].getHeight());
                break;
            // Dialog over the frozen world; the world is not updated in this state.
            case 2:
                drawGameWorld(graphics);
                drawScrollingText(graphics);
                break;
            // v10, v11 and v12 are loaded by checkLevelSelect before it selects subStates 3, 4 and
            // 5.
            case 3:
                graphics.setColor(0);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(this.images[10], 0, 20, 0);
                drawScrollingText(graphics);
                break;
            case 4:
                graphics.setColor(0);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(this.images[11], 0, 20, 0);
                drawScrollingText(graphics);
                break;
            case 5:
                graphics.setColor(0);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(this.images[12], 0, 20, 0);
                drawScrollingText(graphics);
                break;
        }
    }

    /**
     * Dialog box: a dark band of the bottom three text rows, from y 260 with lineHeight 20. It
     * draws up to textVisible wrapped lines from textIndex starting at textY, each 5 pixels from
     * the left, then tiles v51 along the box's top edge and v50 along the bottom, and draws the
     * v53 marker bobbing at the lower right.
     */
    private void drawScrollingText(Graphics graphics) {
        if (this.images[50] == null) this.images[50] = loadImage("/v50.png");
        if (this.images[51] == null) this.images[51] = loadImage("/v51.png");
        if (this.images[52] == null) this.images[52] = loadImage("/v52.png");
        if (this.images[53] == null) this.images[53] = loadImage("/v53.png");

        int letterBoxWidth = this.images[51].getWidth();
        int letterBoxHeight = this.images[51].getHeight();
        // The tiling loop runs to i <= cols, one copy more than 240 / width, so a width that does
        // not divide 240 still reaches the right edge.
        int cols = 240 / letterBoxWidth;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(2370117);
        // Clip and fill cover the same band, so text is cut at the box's top edge.
        graphics.setClip(0, 320 - 3 * this.lineHeight, 240, 3 * this.lineHeight);
        graphics.fillRect(0, 320 - 3 * this.lineHeight, 240, 3 * this.lineHeight);

        int startY = textY;
        int idx = textIndex;
        while (idx < textIndex + textVisible) {
            if (idx >= scrollLines.length) {
                break;
            }
            // Stops once a line would start within half a row of the bottom edge.
            if (startY >= 320 - lineHeight / 2) {
                break;
            }
            // Lines near the edges of the text box fade out
            int centerDist = lineHeight;
            // Within half a row of the box edges a line fades: centerDist drops below lineHeight.
            // With textTop 260 and lineHeight 20, a line at y 255 gets 255 - 250 = 5, a quarter of
            // full brightness.
            if (startY < textTop + lineHeight / 2) {
                centerDist = startY - (textTop - lineHeight / 2);
            } else if (startY + lineHeight > 320 - lineHeight / 2) {
                centerDist = 320 - lineHeight / 2 - startY;
            }
            Object colorInt;
            // Full-strength lines use the color 14672074.
            if (centerDist < lineHeight) {
                // 14614528, 57344 and 202 are the red, green and blue parts of 14672074; each is
                // scaled by centerDist / lineHeight and masked back into its byte. At 5/20 the red
                // part 0xDF becomes 0x37.
                int r = 14614528 * centerDist / lineHeight & 16711680;
                int g = 57344 * centerDist / lineHeight & 65280;
                int b = 202 * centerDist / lineHeight;
                colorInt = new Integer(r | g | b);
            } else {
                colorInt = new Integer(14672074);
            }
            graphics.setColor(((Integer) colorInt).intValue());
            graphics.drawString(scrollLines[idx], 5, startY, Graphics.LEFT | Graphics.TOP);
            startY += lineHeight;
            idx++;
        }

        // Drawn after the text so the frames cover line edges at the top and bottom of the box.
        for (int i = 0; i <= cols; i++) {
            graphics.drawImage(this.images[51], i * letterBoxWidth, 320 - 3 * this.lineHeight, 0);
            graphics.drawImage(this.images[50], i * letterBoxWidth, 320 - letterBoxHeight, 0);
        }
        // The marker moves 1 pixel on alternate frames; this method is also what advances animTick
        // in the dialog states.
        graphics.setClip(224, 310 + this.animTick % 2, 16, 16);
        graphics.drawImage(this.images[53], 224, 310 + this.animTick % 2, 0);
        this.animTick++;
        this.animTick &= 8388607;
    }

    /**
     * Full-screen scroll for subStates 1 and 6: lines centred at x 120, fading over a whole row at
     * both edges. Example: with a 40-pixel banner, textTop is 20, so a line at y 30 gets
     * centerDist 10, half brightness.
     */
    private void drawScrollingTextCentered(Graphics graphics) {
        int startY = textY;
        int idx = textIndex;
        while (idx < textIndex + textVisible) {
            if (idx >= scrollLines.length || startY >= 320 - lineHeight) {
                break;
            }
            int centerDist = lineHeight;
            // Near the bottom the same fade uses 320 - lineHeight - startY, reaching 0 at y 300.
            if (startY < textTop + lineHeight) {
                centerDist = startY - textTop;
            } else if (startY + lineHeight > 320 - lineHeight) {
                centerDist = 320 - lineHeight - startY;
            }
            Object colorInt;
            if (centerDist < lineHeight) {
                int r = 14614528 * centerDist / lineHeight & 16711680;
                int g = 57344 * centerDist / lineHeight & 65280;
                int b = 202 * centerDist / lineHeight;
                colorInt = new Integer(r | g | b);
            } else {
                colorInt = new Integer(14672074);
            }
            graphics.setColor(((Integer) colorInt).intValue());
            graphics.drawString(scrollLines[idx], 120, startY, Graphics.HCENTER | Graphics.TOP);
            startY += lineHeight;
            idx++;
        }
    }

    /**
     * Prepares the opening scroll of subState 1: the text is wrapped to 240 pixels and starts one
     * row above the bottom banner. Example: with a 40-pixel banner, textTop is 20, textY 260 and
     * textVisible (320 - 80) / 20 = 12 lines.
     */
    private void initDialogTexts() {
        if (this.images[5] == null) {
            this.images[5] = loadImage("/v5.png");
        }
        if (this.images[8] == null) {
            this.images[8] = loadImage("/v8.png");
        }
        int bannerHeight = this.images[8].getHeight();
        dialogEnded = false;
        textIndex = 0;
        // textTop is one row above the banner's lower edge, so a line leaves the text area as it
        // moves behind the top banner.
        textTop = bannerHeight - this.lineHeight;
        textVisible = (320 - bannerHeight * 2) / this.lineHeight;
        textY = 320 - bannerHeight - this.lineHeight;
        scrollLines = wrapText("公元前四百八十年波斯国王薛西斯一世统率五十万大军大举进攻希腊。为抵御强敌，勇猛的斯巴达国王列奥尼达斯亲率希腊联军率先赶到温泉关扼守住地势险要的关隘。", 240, this.font);
    }

    /**
     * Same layout as initDialogTexts for the closing text shown in subState 6, which
     * updateEndCredits scrolls.
     */
    private void loadStoryTextAlt() {
        if (this.images[5] == null) {
            this.images[5] = loadImage("/v5.png");
        }
        if (this.images[8] == null) {
            this.images[8] = loadImage("/v8.png");
        }
        int bannerHeight = this.images[8].getHeight();
        dialogEnded = false;
        textIndex = 0;
        textTop = bannerHeight - this.lineHeight;
        textVisible = (320 - bannerHeight * 2) / this.lineHeight;
        textY = 320 - bannerHeight - this.lineHeight;
        scrollLines = wrapText("虽然列奥尼达斯和他所统帅的300斯巴达勇士在温泉关抵御50万波斯大军，以失败告终，但是列奥尼达斯仅以300人的兵力，对抗数以十万计的敌军，并取得了歼敌2万的辉煌战记，被誉为历史上最经典的战役之一。", 240, this.font);
    }

    /**
     * Greedy wrap: from each line start it widens the piece one break unit at a time via
     * findLineBreak, stops at a newline, and when the trimmed piece gets wider than maxWidth it
     * keeps the last piece that fit. text must be non-empty, since findLineBreak reads the
     * character at the start first.
     */
    private String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        String line = null;
        int end;
        // Each pass of the outer loop adds exactly one line, which can be empty for a blank line.
        do {
            end = start;
            // The character 10 is '\n'; a newline before the next break unit ends the line there.
            int newline = text.indexOf(10, end);
            do {
                int prevEnd = end;
                String prevLine = line;
                end = findLineBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(start, end).trim();
                // Too wide: if something already fit on this line, back off to it; if not (prevEnd
                // == start) the first unit alone is too wide and is cut.
                if (font.stringWidth(line) > maxWidth) {
                    if (prevEnd == start) {
                        // A single word is wider than the line: cut it to fit
                        int k = line.length() - 1;
                        while (k > 0) {
                            String shorter = line.substring(0, k);
                            if (font.stringWidth(shorter) < maxWidth) {
                                // Keeps the longest prefix narrower than maxWidth and moves end
                                // past just those k characters; if no prefix fits, end and line
                                // stay as the whole unit.
                                end = prevEnd + k;
                                line = shorter;
                                break;
                            }
                            k--;
                        }
                        break;
                    }
                    // Back to the last break that fit, together with its text.
                    end = prevEnd;
                    line = prevLine;
                    break;
                }
                // The newline is stepped over so the next line starts after it and it is not
                // output.
                if (end == newline) {
                    end++;
                    break;
                }
            } while (end < length);
            // Lines are trimmed, so spaces at a break do not count towards the width.
            lines.addElement(line);
            start = end;
        } while (end < length);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the index just past the next break unit from position: one character if that
     * character is CJK; otherwise up to and including the next space, or up to the first CJK
     * character before it, or to the end of the text. Example: "ab cd" from 0 gives 3, the piece
     * "ab ".
     */
    private int findLineBreak(String text, int position) {
        if (isCjkChar(text.charAt(position))) {
            return position + 1;
        }
        int spaceIndex;
        // The loop moves on only while the space found is at index 0, which can happen only from
        // position 0 when the text starts with a space.
        for (; (spaceIndex = text.indexOf(' ', position)) == 0; position++) {
        }
        int endIndex = spaceIndex;
        if (spaceIndex == -1) {
            endIndex = text.length();
        } else {
            endIndex++;
        }
        // A CJK character inside a Latin word ends the unit just before it.
        for (int i = position + 1; i < endIndex; i++) {
            char ch = text.charAt(i);
            if (isCjkChar(ch)) {
                return i;
            }
        }
        return endIndex;
    }

    /**
     * True for code points in [11904, 44032), [63744, 64256) and [65280, 65504); wrapText treats
     * each such character as a break unit of its own, so Chinese text can wrap after any
     * character.
     */
    private static boolean isCjkChar(int c) {
        return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
    }

    /**
     * Loads the four menu images unconditionally, for use after releaseResources has emptied their
     * slots.
     */
    private void loadMenuImages() {
        this.images[2] = loadImage("/v2.png");
        this.images[3] = loadImage("/v3.png");
        this.images[4] = loadImage("/v4.png");
        this.images[5] = loadImage("/v5.png");
    }

    /**
     * Continue row: loads any missing stage-list images and opens the list (state 7) with the
     * first stage highlighted.
     */
    private void loadStageImages() {
        if (this.images[5] == null) {
            this.images[5] = loadImage("/v5.png");
        }
        if (this.images[6] == null) {
            this.images[6] = loadImage("/v6.png");
        }
        if (this.images[8] == null) {
            this.images[8] = loadImage("/v8.png");
        }
        if (this.images[9] == null) {
            this.images[9] = loadImage("/v9.png");
        }
        this.screenState = 7;
        this.selection = 0;
    }

    /**
     * Starts loading the stage in stage: paint draws nothing while music stops and resources are
     * freed, then the loading screen (state 4) starts with an empty bar and a one-second
     * StageTimerTask that loads the map on the timer thread.
     */
    private void startGame() {
        this.screenState = -100;
        stopMusic();
        releaseResources();
        this.selection = 0;
        // Reset before the timer is scheduled, so a value left from an earlier load cannot end
        // this one early.
        this.loadDone = false;
        if (this.images[5] == null) this.images[5] = loadImage("/v5.png");
        if (this.images[6] == null) this.images[6] = loadImage("/v6.png");
        if (this.images[8] == null) this.images[8] = loadImage("/v8.png");
        this.screenState = 4;
        this.timer = new Timer();
        this.timer.schedule(new StageTimerTask(this), 1000L);
    }

    /**
     * Fills the bar by 2 pixels a frame up to loadingBarMax, and moves on only when the bar is
     * full and the timer task has set loadDone, whichever comes last. Stage 1 first shows the
     * fixed text (subState 0); other stages wipe straight into play. Music 4 starts either way.
     */
    private void advanceLoadingBar() {
        this.selection += 2;
        if (this.selection >= this.loadingBarMax) {
            this.selection = this.loadingBarMax;
        }
        // loadDone is cleared so the next frame does not trigger this again.
        if (this.loadDone && this.selection >= this.loadingBarMax) {
            this.loadDone = false;
            switch (this.stage) {
                case 1:
                    this.subState = 0;
                    this.screenState = 10;
                    break;
                default:
                    startStageSelect();
                    break;
            }
            playMusic(4);
        }
    }

    /**
     * Runs on the timer thread from StageTimerTask: creates the Scroller once, loads the map for
     * stage and saves progress, so reaching a stage is recorded as soon as its map loads.
     */
    private void finishLoading() {
        if (this.tileMap == null) {
            this.tileMap = new Scroller(this, SCREEN_WIDTH, SCREEN_HEIGHT, TILE_SIZE);
        }
        this.tileMap.loadMap(this.stage);
        saveProgress();
    }

    /**
     * Places the player at tile (col, row), col giving x and row giving y. The view is set so the
     * tile centre, col * 16 + 8, lands at the player's screen position posX, posY, then clamped to
     * the map; if clamped, the player's screen position is moved instead. Example: col 3, posX 120
     * gives viewX 56 - 120 = -64, clamped to 16, so posX becomes 56 - 16 = 40.
     */
    private void initStage(int stage, int row, int col) {
        // New sprite data cache per stage (initial capacity 30).
        this.cache = new Hashtable(30);
        // An existing player is kept and only given the new stage's data.
        if (this.player == null) {
            this.player = new Player2(this, stage, row, col);
        } else {
            this.player.loadLevel(stage);
        }
        this.viewX = col * 16 + 8 - this.player.posX;
        this.viewY = row * 16 + 8 - this.player.posY;
        // The view may go up to one tile short of the map's far edge minus the screen size, and
        // starts at tile 1 on the near side (16).
        this.maxViewX = (this.tileMap.mapWidth - 1) * 16 - 240;
        this.minViewX = 16;
        this.maxViewY = (this.tileMap.mapHeight - 1) * 16 - 320;
        this.minViewY = 16;

        if (this.viewX < this.minViewX) {
            this.viewX = this.minViewX;
            this.player.posX = col * 16 + 8 - this.viewX;
        }
        if (this.viewX > this.maxViewX) {
            this.viewX = this.maxViewX;
            this.player.posX = col * 16 + 8 - this.viewX;
        }
        if (this.viewY < this.minViewY) {
            this.viewY = this.minViewY;
            this.player.posY = row * 16 + 8 - this.viewY;
        }
        if (this.viewY > this.maxViewY) {
            this.viewY = this.maxViewY;
            this.player.posY = row * 16 + 8 - this.viewY;
        }
        // Moves the Scroller to the final view so the map and the player agree.
        this.tileMap.scrollTo(this.viewX, this.viewY);
    }

    /**
     * Builds the object list for stage after placing the player and view. Each entry gets the
     * canvas, the player and five numbers read by that class. A stage outside 1 to 7 leaves
     * sprites as it was. List order is update and draw order.
     */
    public void loadStageSprites(int stage, int row, int col) {
        initStage(stage, row, col);
        switch (stage) {
            case 1:
                this.sprites = new Vector();
                this.sprites.addElement(new NpcSprite(this, this.player, 41, 9, 1, 1, 1));
                this.sprites.addElement(new Cloth(this, this.player, 36, 87, 0, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 32, 41, 0, 3, 0));
                this.sprites.addElement(new Guard(this, this.player, 21, 74, 4, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 21, 72, 4, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 41, 56, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 11, 68, 1, 1, 0));
                this.sprites.addElement(new Hazard(this, this.player, 41, 13, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 29, 64, 3, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 11, 86, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 27, 65, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 7, 9, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 39, 7, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 19, 10, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 13, 30, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 39, 47, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 21, 21, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 24, 39, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 26, 43, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 10, 56, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 9, 77, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 13, 88, 3, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 13, 41, 5, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 7, 18, 6, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 21, 20, 1, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 39, 51, 5, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 13, 46, 3, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 7, 16, 8, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 27, 67, 8, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 19, 82, 19, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 19, 11, 19, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 30, 46, 14, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 22, 56, 16, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 40, 16, 13, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 40, 41, 17, 0, 0));
                this.sprites.addElement(new PickupSprite(this, this.player, 10, 5, 11, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 21, 4, 2, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 15, 35, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 22, 65, 2, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 26, 37, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 19, 77, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 32, 83, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 34, 18, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 25, 20, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 12, 43, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 10, 83, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 29, 45, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 31, 37, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 8, 72, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 14, 54, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 14, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 34, 56, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 27, 72, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 86, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 29, 87, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 30, 78, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 13, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 6, 25, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 8, 29, 8, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 15, 29, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 28, 23, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 41, 31, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 22, 60, 4, 0, 0));
                break;
            case 2:
                this.sprites = new Vector();
                this.sprites.addElement(new NpcSprite(this, this.player, 10, 10, 1, 1, 2));
                this.sprites.addElement(new NpcSprite(this, this.player, 14, 87, 1, 1, 3));
                this.sprites.addElement(new Cloth(this, this.player, 56, 70, 0, 0, 0));
                this.sprites.addElement(new Cloth(this, this.player, 52, 74, 0, 0, 0));
                this.sprites.addElement(new Cloth(this, this.player, 56, 76, 0, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 47, 76, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 31, 88, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 26, 88, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 22, 88, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 13, 51, 7, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 61, 37, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 51, 46, 1, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 10, 71, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 28, 29, 2, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 19, 31, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 61, 59, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 36, 62, 2, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 47, 14, 4, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 9, 17, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 10, 19, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 11, 21, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 9, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 29, 6, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 28, 38, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 30, 38, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 32, 38, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 47, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 49, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 50, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 53, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 53, 38, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 49, 45, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 48, 59, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 50, 63, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 24, 48, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 23, 48, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 48, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 14, 49, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 16, 21, 6, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 59, 15, 5, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 10, 54, 5, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 18, 20, 1, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 18, 15, 1, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 41, 41, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 7, 32, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 51, 31, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 19, 37, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 61, 20, 4, 0, 0));
                break;
            case 3:
                this.sprites = new Vector();
                this.sprites.addElement(new NpcSprite(this, this.player, 8, 9, 1, 1, 4));
                this.sprites.addElement(new NpcSprite(this, this.player, 9, 79, 1, 1, 5));
                this.sprites.addElement(new Cloth(this, this.player, 55, 38, 0, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 26, 28, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 28, 23, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 56, 29, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 54, 33, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 23, 61, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 22, 65, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 11, 57, 7, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 20, 28, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 42, 16, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 60, 71, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 46, 28, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 6, 44, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 48, 48, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 9, 73, 1, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 17, 32, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 19, 32, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 21, 32, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 40, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 44, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 48, 5, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 42, 73, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 40, 69, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 39, 65, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 15, 79, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 9, 36, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 14, 70, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 31, 24, 4, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 14, 58, 5, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 14, 47, 5, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 60, 29, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 60, 44, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 34, 65, 3, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 34, 67, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 60, 39, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 60, 54, 3, 1, 0));
                this.sprites.addElement(new Hazard(this, this.player, 58, 36, 6, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 23, 41, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 46, 34, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 56, 58, 2, 0, 0));
                break;
            case 4:
                this.sprites = new Vector();
                this.sprites.addElement(new PickupSprite(this, this.player, 15, 4, 1, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 26, 72, 0, 5, 0));
                this.sprites.addElement(new Cloth(this, this.player, 35, 45, 0, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 9, 17, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 16, 6, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 25, 6, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 26, 10, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 22, 39, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 5, 72, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 5, 77, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 5, 82, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 5, 87, 7, 0, 0));
                this.sprites.addElement(new NpcSprite(this, this.player, 41, 9, 1, 1, 6));
                this.sprites.addElement(new NpcSprite(this, this.player, 8, 98, 2, 1, 1));
                this.sprites.addElement(new Cloth(this, this.player, 34, 97, 0, 0, 0));
                this.sprites.addElement(new Cloth(this, this.player, 23, 93, 0, 0, 0));
                this.sprites.addElement(new BossSprite(this, this.player, 10, 48, 0, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 36, 61, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 41, 83, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 26, 20, 4, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 26, 15, 4, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 13, 75, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 41, 17, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 41, 94, 3, 1, 0));
                this.sprites.addElement(new Hazard(this, this.player, 36, 27, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 29, 42, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 34, 45, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 38, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 24, 7, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 7, 22, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 28, 76, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 28, 74, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 13, 97, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 12, 96, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 6, 66, 8, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 41, 13, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 41, 91, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 41, 52, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 20, 64, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 12, 11, 2, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 3, 80, 6, 0, 0));
                break;
            case 5:
                this.sprites = new Vector();
                this.sprites.addElement(new Hazard(this, this.player, 27, 38, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 29, 33, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 35, 33, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 22, 88, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 17, 88, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 5, 76, 7, 0, 0));
                this.sprites.addElement(new NpcSprite(this, this.player, 49, 11, 2, 1, 2));
                this.sprites.addElement(new NpcSprite(this, this.player, 7, 89, 2, 1, 3));
                this.sprites.addElement(new Cloth(this, this.player, 30, 87, 0, 0, 0));
                this.sprites.addElement(new BossSprite(this, this.player, 15, 66, 0, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 45, 22, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 29, 20, 2, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 49, 68, 2, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 40, 88, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 49, 48, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 29, 10, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 12, 16, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 11, 30, 4, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 11, 33, 4, 1, 0));
                this.sprites.addElement(new Boss(this, this.player, 34, 65, 0, 3, 0));
                this.sprites.addElement(new Boss(this, this.player, 49, 60, 0, 2, 0));
                this.sprites.addElement(new Hazard(this, this.player, 41, 52, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 38, 52, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 31, 49, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 36, 40, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 24, 88, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 16, 85, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 23, 40, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 20, 35, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 22, 30, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 25, 25, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 21, 39, 4, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 4, 80, 5, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 49, 46, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 49, 52, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 12, 2, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 12, 47, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 30, 76, 4, 0, 0));
                break;
            case 6:
                this.sprites = new Vector();
                this.sprites.addElement(new Hazard(this, this.player, 10, 15, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 10, 6, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 16, 6, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 21, 6, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 80, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 20, 85, 7, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 22, 81, 7, 0, 0));
                this.sprites.addElement(new NpcSprite(this, this.player, 46, 10, 1, 1, 7));
                this.sprites.addElement(new Guard(this, this.player, 46, 61, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 28, 20, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 21, 63, 1, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 20, 71, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 46, 19, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 46, 70, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 26, 31, 4, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 26, 28, 4, 1, 0));
                this.sprites.addElement(new Boss(this, this.player, 32, 54, 0, 2, 0));
                this.sprites.addElement(new Hazard(this, this.player, 12, 6, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 18, 6, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 43, 32, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 24, 37, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 19, 48, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 19, 46, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 17, 48, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 6, 53, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 8, 56, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 12, 83, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 46, 16, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 36, 41, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 5, 16, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 45, 41, 4, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 21, 65, 2, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 36, 83, 2, 0, 0));
                break;
            case 7:
                this.sprites = new Vector();
                this.sprites.addElement(new PickupSprite(this, this.player, 38, 4, 9, 0, 0));
                this.sprites.addElement(new NpcSprite(this, this.player, 47, 11, 1, 1, 8));
                this.sprites.addElement(new BossSprite(this, this.player, 47, 83, 0, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 47, 21, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 25, 41, 2, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 22, 64, 3, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 17, 77, 2, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 11, 7, 3, 1, 0));
                this.sprites.addElement(new Cloth(this, this.player, 33, 18, 0, 0, 0));
                this.sprites.addElement(new Cloth(this, this.player, 29, 19, 0, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 38, 20, 1, 0, 0));
                this.sprites.addElement(new Guard(this, this.player, 11, 74, 1, 1, 0));
                this.sprites.addElement(new Guard(this, this.player, 22, 72, 1, 1, 0));
                this.sprites.addElement(new Boss(this, this.player, 36, 42, 0, 2, 0));
                this.sprites.addElement(new Hazard(this, this.player, 26, 6, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 29, 14, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 28, 9, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 6, 27, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 8, 30, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 10, 35, 8, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 11, 81, 3, 0, 0));
                this.sprites.addElement(new Boss(this, this.player, 11, 4, 4, 0, 0));
                this.sprites.addElement(new Hazard(this, this.player, 8, 13, 6, 0, 0));
                break;
        }
        // Timing and frameCounter restart here, so the time bonus counts from when the objects
        // were placed.
        this.startTime = System.currentTimeMillis();
        this.frameCounter = 0;
    }

    /**
     * Logo screens by introPhase. Phases 0 and 1 draw the logo on white and cover it with 11 white
     * stripes every 16 pixels, each animTick wide; as loadAssets counts animTick from 16 to 0 the
     * stripes narrow and the logo shows through. Phase 1 anchors each stripe to the right side of
     * its column. Phase 2 draws v0 on black.
     */
    private void drawIntro(Graphics graphics) {
        switch (this.introPhase) {
            case 0:
                fillScreen(graphics, 16777215);
                graphics.drawImage(this.images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                graphics.setColor(16777215);
                for (int i = 0; i < 11; i++) {
                    graphics.fillRect(0 + i * 16, 0, this.animTick, 320);
                }
                break;
            case 1:
                fillScreen(graphics, 16777215);
                graphics.drawImage(this.images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                graphics.setColor(16777215);
                // Stripe i spans from i * 16 + 16 - animTick to i * 16 + 16, narrowing towards the
                // right side of the column.
                for (int i = 0; i < 11; i++) {
                    graphics.fillRect(0 + i * 16 + (16 - this.animTick), 0,
                            this.animTick, 320);
                }
                break;
            case 2:
                fillScreen(graphics, 0);
                graphics.drawImage(this.images[0], 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
                break;
        }
    }

    /**
     * Runs once from state 0 and blocks the game thread through the whole intro. For each of three
     * images it counts animTick from 16 to 0 with a repaint every 62 ms (about one second), and
     * holds the first two for another second. Then it loads the menu images and music, reads or
     * creates the save record and shows the sound prompt (state 6).
     */
    private void loadAssets() {
        while (this.introPhase <= 2) {
            // Each phase starts with fully covering stripes.
            this.animTick = 16;
            switch (this.introPhase) {
                case 0:
                    this.images[0] = null;
                    this.images[0] = loadImage("/mw.png");
                    break;
                case 1:
                    this.images[0] = null;
                    this.images[0] = loadImage("/company.png");
                    break;
                case 2:
                    this.images[0] = null;
                    this.images[0] = loadImage("/v0.png");
                    this.images[1] = loadImage("/v1.png");
                    break;
            }
            // Repaints from here directly, since run() does not get back to its own repaint until
            // this method returns.
            while (this.animTick > 0) {
                this.animTick--;
                repaint();
                serviceRepaints();
                sleepFrame(62L);
            }
            if (this.introPhase < 2) {
                sleepFrame(1000L);
            }
            this.introPhase++;
        }
        // Music players are created here, so stopMusic and playMusic have a players array from
        // this point on.
        loadMenuImages();
        loadMusicPlayers();
        try {
            // The record holds two bytes: highest stage reached and sound flag. An empty store
            // gets {1, 0}, stage 1 with sound off.
            RecordStore store = RecordStore.openRecordStore("newspd", true);
            if (store.getNumRecords() <= 0) {
                byte[] data = new byte[]{1, 0};
                store.addRecord(data, 0, data.length);
                this.stage = 1;
                this.hasSave = false;
            } else {
                // A saved game starts the menu on the continue row.
                setMenuState(1);
                byte[] data = store.getRecord(1);
                this.stage = data[0];
                this.soundOn = data[1];
                // A stored stage below 1 becomes 1 and a negative sound flag becomes 0.
                if (this.stage <= 1) {
                    this.stage = 1;
                }
                if (this.soundOn <= 0) {
                    this.soundOn = 0;
                }
                this.hasSave = true;
            }
            // The stage list offers as many stages as the stored progress.
            this.stageCount = (byte) this.stage;
            store.closeRecordStore();
            store = null;
            System.gc();
        } catch (Exception ex) {
            ((Throwable) ex).printStackTrace();
        }
        // The sound prompt shows even if reading the record failed, after the error is printed.
        this.screenState = 6;
        if (this.hasSave) {
            setMenuState(1);
        } else {
            setMenuState(0);
        }
    }

    /**
     * Writes progress to record 1, keeping the larger of the stored stage and the current one, so
     * replaying an earlier stage does not lower it. Example: stored 4 with stage 2 stays 4; stored
     * 4 with stage 5 becomes 5. Record 1 has to exist, as loadAssets makes sure. stageCount is
     * updated along the way, so the stage list grows at once.
     */
    private void saveProgress() {
        this.hasSave = true;
        try {
            RecordStore store = RecordStore.openRecordStore("newspd", true);
            // Read back first because stageCount could be behind the stored value.
            this.stageCount = store.getRecord(1)[0];
            if (this.stageCount <= this.stage) {
                this.stageCount = (byte) this.stage;
            }
            // The second byte saves the current sound setting, so a toggle in the settings page is
            // kept from here on.
            byte[] data = new byte[]{this.stageCount, (byte) this.soundOn};
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            store = null;
            System.gc();
        } catch (RecordStoreFullException ex) {
            ((Throwable) ex).printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ((Throwable) ex).printStackTrace();
        } catch (RecordStoreException ex) {
            ((Throwable) ex).printStackTrace();
        }
    }

    /**
     * Main menu and its pages. Rows come from the strip images[3], 15 pixels per row: strip row r
     * is shown by drawing the strip r * 15 pixels higher inside a 57x15 clip. Without a save,
     * strip row 1 (continue) is skipped, only 5 rows are drawn and the block starts 15 pixels
     * lower.
     */
    private void drawMenuScreen(Graphics graphics) {
        switch (this.menuState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                fillScreen(graphics, 0);
                if (this.images[2] == null) {
                    this.images[2] = loadImage("/v2.png");
                }
                if (this.images[3] == null) {
                    this.images[3] = loadImage("/v3.png");
                }
                if (this.images[4] == null) {
                    this.images[4] = loadImage("/v4.png");
                }
                graphics.drawImage(this.images[2], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                int itemSpacing = 30;
                int itemWidth = 57;
                int itemHeight = 15;
                int itemX = (240 - itemWidth) / 2;
                int itemY = 80;
                int numItems = 6;
                // With no save, menu states 2 to 5 map to drawn rows 1 to 4 because row 1 is gone.
                int selectedIndex = this.menuState;
                // Without a save the "continue" entry is hidden
                if (!this.hasSave) {
                    itemY += itemSpacing / 2;
                    numItems = 5;
                    if (this.menuState > 1) {
                        selectedIndex = this.menuState - 1;
                    }
                }
                for (int i = 0; i < numItems; ++i) {
                    int currentX = itemX;
                    int currentY = itemY + i * itemSpacing;
                    graphics.setClip(currentX, currentY, itemWidth, itemHeight);
                    int sourceY = i;
                    // Drawn rows after the first read one row further down the strip, skipping the
                    // continue row.
                    if (!this.hasSave && i > 0) {
                        sourceY = i + 1;
                    }
                    graphics.drawImage(this.images[3], currentX, currentY - sourceY * itemHeight, 0);
                    if (i == selectedIndex) {
                        // The 25-pixel icon is vertically centred on the 15-pixel row by (25 - 15)
                        // / 2 = 5.
                        int iconSize = 25;
                        graphics.setClip(currentX - iconSize, currentY - (iconSize - itemHeight) / 2, iconSize, iconSize);
                        // images[4] holds 5 frames of 25 pixels side by side; animTick % 5 selects
                        // one, drawn on both sides of the selected row.
                        graphics.drawImage(this.images[4], currentX - iconSize - this.animTick % 5 * iconSize, currentY - (iconSize - itemHeight) / 2, 0);
                        graphics.setClip(currentX + itemWidth, currentY - (iconSize - itemHeight) / 2, iconSize, iconSize);
                        graphics.drawImage(this.images[4], currentX + itemWidth - this.animTick % 5 * iconSize, currentY - (iconSize - itemHeight) / 2, 0);
                    }
                }
                this.animTick++;
                this.animTick &= 8388607;
                break;
            case 10:
                drawTextList(graphics, "关于", this.aboutTexts);
                break;
            case 11:
                drawScrollableList(graphics, "帮助", this.helpTexts);
                break;
            case 12:
                drawSettingsScreen(graphics);
                break;
        }
    }

    /**
     * Sound setting page (menu state 12): shows the on or off label with v52 above it and v53
     * below it, each moving 1 pixel on alternate ticks, and the v35 image at the bottom-right
     * corner.
     */
    private void drawSettingsScreen(Graphics graphics) {
        drawTiledBackground(graphics, this.images[5]);
        graphics.setColor(16776960);
        graphics.drawString("设 置", 120, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(12632256);
        graphics.drawLine(0, this.lineHeight + 5, 240, this.lineHeight + 5);
        // The clip starts below the title and rule line, so nothing drawn after it covers them.
        graphics.setClip(0, 10 + this.lineHeight, 240, 320);
        graphics.setColor(16777215);

        if (this.soundOn == 1) {
            graphics.drawString("声音 开", 120, 160 - this.lineHeight / 4, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawString("声音 关", 120, 160 - this.lineHeight / 4, Graphics.HCENTER | Graphics.TOP);
        }

        if (this.images[53] == null) {
            this.images[53] = loadImage("/v53.png");
        }
        if (this.images[52] == null) {
            this.images[52] = loadImage("/v52.png");
        }
        graphics.drawImage(this.images[52], 120, 160 - this.lineHeight - this.animTick % 2,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(this.images[53], 120, 160 + this.lineHeight + this.animTick % 2,
                Graphics.HCENTER | Graphics.TOP);

        if (this.images[35] == null) {
            this.images[35] = loadImage("/v35.png");
        }
        graphics.drawImage(this.images[35], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        this.animTick++;
        this.animTick &= 8388607;
    }

    /**
     * About page: lines start at y 320 - menuScroll and rise 2 pixels per frame as updateMenuInput
     * grows menuScroll. The clip below the title hides lines that pass the rule. With 12 lines the
     * scroll restarts after 12 * 20 + 320 - 40 = 520 pixels.
     */
    private void drawTextList(Graphics graphics, String title, String[] texts) {
        drawTiledBackground(graphics, this.images[5]);
        graphics.setColor(16776960);
        graphics.drawString(title, 120, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(12632256);
        graphics.drawLine(0, this.lineHeight + 5, 240, this.lineHeight + 5);
        graphics.setClip(0, 10 + this.lineHeight, 240, 320);
        graphics.setColor(16777215);
        int y = 320 - this.menuScroll;
        for (int i = 0; i < texts.length; i++) {
            graphics.drawString(texts[i], 120, y + i * this.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.images[35] == null) {
            this.images[35] = loadImage("/v35.png");
        }
        graphics.drawImage(this.images[35], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Help page: visibleRows rows from firstVisible starting at y 40, with v52 drawn when rows
     * above are hidden (endIdx > visibleRows means firstVisible > 0) and v53 when rows below
     * remain.
     */
    private void drawScrollableList(Graphics graphics, String title, String[] texts) {
        drawTiledBackground(graphics, this.images[5]);
        graphics.setColor(16776960);
        graphics.drawString(title, 120, 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(12632256);
        graphics.drawLine(0, this.lineHeight + 5, 240, this.lineHeight + 5);

        // Example: 18 help lines and 13 visible rows let firstVisible range from 0 to 5.
        int startIdx = this.firstVisible;
        int endIdx = this.firstVisible + this.visibleRows;
        int y = 2 * this.lineHeight;
        int x = 120;
        graphics.setColor(16777215);

        for (int i = startIdx; i < endIdx; i++) {
            graphics.drawString(texts[i], x, y, Graphics.HCENTER | Graphics.TOP);
            y += this.lineHeight;
        }

        if (this.images[53] == null) {
            this.images[53] = loadImage("/v53.png");
        }
        if (this.images[52] == null) {
            this.images[52] = loadImage("/v52.png");
        }
        int iconSize = 10;
        int gutter = 12;
        if (endIdx > this.visibleRows) {
            graphics.drawImage(this.images[52], 120 - gutter, 320 - iconSize, 0);
        }
        if (endIdx < texts.length) {
            graphics.drawImage(this.images[53], 120, 320 - iconSize, 0);
        }

        if (this.images[35] == null) {
            this.images[35] = loadImage("/v35.png");
        }
        graphics.drawImage(this.images[35], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Fits as many rows as the space below the title allows: (320 - 60) / 20 = 13, capped at the
     * list length, so a shorter list shows every row and cannot scroll.
     */
    private void setupList(String[] texts) {
        this.visibleRows = (320 - 3 * this.lineHeight) / this.lineHeight;
        this.firstVisible = 0;
        this.itemCount = texts.length;
        if (this.visibleRows > this.itemCount) {
            this.visibleRows = this.itemCount;
        }
    }

    /**
     * Returns null when the resource cannot be read, after logging its name; callers draw the
     * result directly, so the named resource has to be present.
     */
    public static Image loadImage(String resourceName) {
        Image image = null;
        try {
            image = Image.createImage(resourceName);
        } catch (IOException ex) {
            logMessage("load " + resourceName + " error!");
        }
        return image;
    }

    /**
     * Called when the canvas is hidden. Clearing the held keys in play (state 5) stops keys from
     * staying pressed after the app returns.
     */
    public void pauseGame() {
        if (this.screenState == 5) {
            this.keyFlags = 0;
        }
    }

    public void showNotify() {
    }

    public void hideNotify() {
        pauseGame();
    }

    /**
     * Sets the bit for a recognised key and ignores other codes. A bit stays set until keyReleased
     * or an update method clears it.
     */
    public void keyPressed(int key) {
        switch (key) {
            case KEY_SOFT_LEFT:
                this.keyFlags |= FLAG_SOFT_LEFT;
                break;
            case KEY_SOFT_RIGHT:
                this.keyFlags |= FLAG_SOFT_RIGHT;
                break;
            case KEY_UP:
                this.keyFlags |= FLAG_UP;
                break;
            case KEY_DOWN:
                this.keyFlags |= FLAG_DOWN;
                break;
            case KEY_LEFT:
                this.keyFlags |= FLAG_LEFT;
                break;
            case KEY_RIGHT:
                this.keyFlags |= FLAG_RIGHT;
                break;
            case KEY_FIRE:
                this.keyFlags |= FLAG_FIRE;
                break;
            case KEY_NUM0:
                this.keyFlags |= FLAG_KEY0;
                break;
            case KEY_NUM1:
                this.keyFlags |= FLAG_KEY1;
                break;
            case KEY_NUM2:
                this.keyFlags |= FLAG_KEY2;
                break;
            case KEY_NUM3:
                this.keyFlags |= FLAG_KEY3;
                break;
            case KEY_NUM4:
                this.keyFlags |= FLAG_KEY4;
                break;
            case KEY_NUM5:
                this.keyFlags |= FLAG_KEY5;
                break;
            case KEY_NUM6:
                this.keyFlags |= FLAG_KEY6;
                break;
            case KEY_NUM7:
                this.keyFlags |= FLAG_KEY7;
                break;
            case KEY_NUM8:
                this.keyFlags |= FLAG_KEY8;
                break;
            case KEY_NUM9:
                this.keyFlags |= FLAG_KEY9;
                break;
            case KEY_STAR:
                this.keyFlags |= FLAG_STAR;
                break;
            case KEY_POUND:
                this.keyFlags |= FLAG_HASH;
                break;
        }
    }

    /**
     * Clears the bit for the released key; if an update method already cleared it, nothing
     * changes.
     */
    public void keyReleased(int key) {
        switch (key) {
            case KEY_SOFT_LEFT:
                this.keyFlags &= ~FLAG_SOFT_LEFT;
                break;
            case KEY_SOFT_RIGHT:
                this.keyFlags &= ~FLAG_SOFT_RIGHT;
                break;
            case KEY_UP:
                this.keyFlags &= ~FLAG_UP;
                break;
            case KEY_DOWN:
                this.keyFlags &= ~FLAG_DOWN;
                break;
            case KEY_LEFT:
                this.keyFlags &= ~FLAG_LEFT;
                break;
            case KEY_RIGHT:
                this.keyFlags &= ~FLAG_RIGHT;
                break;
            case KEY_FIRE:
                this.keyFlags &= ~FLAG_FIRE;
                break;
            case KEY_NUM0:
                this.keyFlags &= ~FLAG_KEY0;
                break;
            case KEY_NUM1:
                this.keyFlags &= ~FLAG_KEY1;
                break;
            case KEY_NUM2:
                this.keyFlags &= ~FLAG_KEY2;
                break;
            case KEY_NUM3:
                this.keyFlags &= ~FLAG_KEY3;
                break;
            case KEY_NUM4:
                this.keyFlags &= ~FLAG_KEY4;
                break;
            case KEY_NUM5:
                this.keyFlags &= ~FLAG_KEY5;
                break;
            case KEY_NUM6:
                this.keyFlags &= ~FLAG_KEY6;
                break;
            case KEY_NUM7:
                this.keyFlags &= ~FLAG_KEY7;
                break;
            case KEY_NUM8:
                this.keyFlags &= ~FLAG_KEY8;
                break;
            case KEY_NUM9:
                this.keyFlags &= ~FLAG_KEY9;
                break;
            case KEY_STAR:
                this.keyFlags &= ~FLAG_STAR;
                break;
            case KEY_POUND:
                this.keyFlags &= ~FLAG_HASH;
                break;
        }
    }

    private void stopRunning() {
        this.running = false;
    }

    /**
     * Uses a new Random on each call; >>> 1 clears the sign bit so the remainder lies in 0 to
     * bound - 1. bound must be positive; 0 throws ArithmeticException.
     */
    public int randomInt(int bound) {
        return (new Random().nextInt() >>> 1) % bound;
    }

    /**
     * Main menu input. Rows 0 to 5 wrap: up from 0 goes to 5 and down from 5 to 0, and without a
     * save the continue row 1 is stepped over in both directions. Pages 10 to 12 handle their own
     * keys and return to the row they were opened from.
     */
    private void updateMenuInput() {
        switch (this.menuState) {
            case 0:
                // Menu keys are matched in pairs: UP or KEY2, DOWN or KEY8, FIRE or KEY5. Only the
                // matched bits are cleared, so other held keys are kept.
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    setMenuState(5);
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    if (this.hasSave) {
                        setMenuState(1);
                    } else {
                        setMenuState(2);
                    }
                } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    // New game always starts from stage 1.
                    this.stage = 1;
                    startGame();
                }
                break;
            case 1:
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    setMenuState(0);
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    setMenuState(2);
                } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    // Continue opens the stage list rather than loading a stage.
                    loadStageImages();
                }
                break;
            case 2:
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    if (this.hasSave) {
                        setMenuState(1);
                    } else {
                        setMenuState(0);
                    }
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    setMenuState(3);
                } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    setMenuState(12);
                }
                break;
            case 3:
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    setMenuState(2);
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    setMenuState(4);
                } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    setMenuState(10);
                    setupList(this.aboutTexts);
                }
                break;
            case 4:
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    setMenuState(3);
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    setMenuState(5);
                } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    setMenuState(11);
                    setupList(this.helpTexts);
                }
                break;
            case 5:
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    setMenuState(4);
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    setMenuState(0);
                } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    // Exit: the run() loop ends after this frame, then saves and destroys the
                    // MIDlet.
                    stopRunning();
                }
                break;
            case 10:
                // The about page scrolls on its own at 2 pixels per frame.
                this.menuScroll += 2;
                if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
                    // All keys are cleared so nothing held carries back into the menu.
                    this.keyFlags = 0;
                    setMenuState(3);
                    this.menuScroll = 0;
                } else if (this.menuScroll > this.aboutTexts.length * this.lineHeight + 320 - 2 * this.lineHeight) {
                    // Every line has left the top, so the text restarts from the bottom.
                    this.menuScroll = 0;
                }
                break;
            case 11:
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
                    this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
                    if (this.firstVisible > 0) {
                        this.firstVisible--;
                    }
                } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
                    // Stops once the last row is in view.
                    if (this.firstVisible + this.visibleRows < this.helpTexts.length) {
                        this.firstVisible++;
                    }
                }
                // Checked after up or down in the same frame, so back works while scrolling.
                if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
                    this.keyFlags = 0;
                    setMenuState(4);
                }
                break;
            case 12:
                // Either direction toggles sound. Turning it on starts menu music 0 at once and
                // turning it off stops every player; the choice is written only on the next
                // saveProgress.
                if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0 || (this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
                    this.keyFlags = 0;
                    if (this.soundOn == 0) {
                        this.soundOn = 1;
                        playMusic(0);
                    } else {
                        this.soundOn = 0;
                        stopMusic();
                    }
                }
                if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0 || (this.keyFlags & FLAG_SOFT_LEFT) != 0) {
                    this.keyFlags = 0;
                    setMenuState(2);
                }
                break;
        }
    }

    private void setMenuState(int state) {
        this.menuState = state;
    }

    /**
     * Stage list input. Up and down wrap between 0 and stageCount - 1 (with 3 stages, up from row
     * 0 selects row 2). Fire, 5 or soft-left start stage selection + 1; soft-right returns to the
     * main menu without freeing anything.
     */
    private void updateSelection() {
        if ((this.keyFlags & (FLAG_UP | FLAG_KEY2)) != 0) {
            this.keyFlags &= ~(FLAG_UP | FLAG_KEY2);
            this.selection--;
            if (this.selection < 0) {
                this.selection = this.stageCount - 1;
            }
        } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0) {
            this.keyFlags &= ~(FLAG_DOWN | FLAG_KEY8);
            this.selection++;
            if (this.selection >= this.stageCount) {
                this.selection = 0;
            }
        } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
            this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
            this.stage = this.selection + 1;
            startGame();
        } else if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_RIGHT;
            this.screenState = 2;
        } else if ((this.keyFlags & FLAG_SOFT_LEFT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_LEFT;
            this.stage = this.selection + 1;
            startGame();
        }
    }

    /**
     * Dispatches state 10 by subState: 0 waits for fire or 5 and starts the opening scroll, 1 and
     * 6 run the scrolls, 2 to 5 step through dialog.
     */
    private void updateStateMachine() {
        switch (this.subState) {
            case 0:
                if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                    this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                    initDialogTexts();
                    this.subState = 1;
                }
                break;
            case 1:
                updateCredits();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                updateDialog();
                break;
            case 6:
                updateEndCredits();
                break;
        }
    }

    /**
     * Decides what follows each dialog line once it has been read; until then advanceDialog
     * handles paging. Lines chain to the next one inside a group, and the group's last line ends
     * it: 0 resumes play; 1 to 8 start the next stage; 9 to 13 resume; 14 to 17 end the stage; 18
     * to 19 resume; 20 to 24 end; 25 resumes; 26 to 33 end; 34 to 36 resume; 37 to 38 end; 39 to
     * 40 resume; 41 to 42 next stage; 43 to 44 resume; 45 opens the closing scroll. Any other line
     * matches no case.
     */
    private void updateDialog() {
        switch (this.dialogLine) {
            // A single line that returns straight to play.
            case 0:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            case 8:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    nextStage();
                } else {
                    advanceDialog();
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Resets the dialog fields and dialogLine to -1 so no case matches a stale line, then
            // returns to play.
            case 13:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            case 14:
            case 15:
            case 16:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Ends the stage: the score screen follows through endGame.
            case 17:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    // -1 is written to the player's stateFlag before the score screen starts.
                    this.player.stateFlag = -1;
                    endGame();
                } else {
                    advanceDialog();
                }
                break;
            case 18:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Back to play after the two-line exchange.
            case 19:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Second stage-ending chain.
            case 24:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.player.stateFlag = -1;
                    endGame();
                } else {
                    advanceDialog();
                }
                break;
            // Single line returning to play.
            case 25:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // End of the longest chain, eight lines from 26.
            case 33:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.player.stateFlag = -1;
                    endGame();
                } else {
                    advanceDialog();
                }
                break;
            case 34:
            case 35:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Back to play after three lines.
            case 36:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            // Two-line chain from 37 ending the stage.
            case 37:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Last line of that chain.
            case 38:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.player.stateFlag = -1;
                    endGame();
                } else {
                    advanceDialog();
                }
                break;
            // Chains to 40.
            case 39:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Back to play.
            case 40:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            // Start of the chain checkLevelSelect opens after stage 6.
            case 41:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // End of that chain; loads the next stage, 7.
            case 42:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    nextStage();
                } else {
                    advanceDialog();
                }
                break;
            // Chains to 44.
            case 43:
                if (dialogEnded) {
                    showDialogLine(this.dialogLine + 1);
                } else {
                    advanceDialog();
                }
                break;
            // Back to play.
            case 44:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    this.screenState = 5;
                } else {
                    advanceDialog();
                }
                break;
            // The single line checkLevelSelect shows after stage 7.
            case 45:
                if (dialogEnded) {
                    this.dialogLine = -1;
                    dialogEnded = false;
                    dialogScroll = false;
                    this.dialogSpeed = 1;
                    // Switches to the closing scroll instead of the game.
                    this.subState = 6;
                    loadStoryTextAlt();
                } else {
                    advanceDialog();
                }
                break;
        }
    }

    /**
     * Shows line and records it in dialogLine so updateDialog knows what follows.
     */
    private void showDialogLine(int line) {
        this.dialogLine = line;
        initDialog(line);
    }

    /**
     * Sets up the dialog box for storyLines[i]: top edge 260, at most 4 lines, first line at 320 -
     * 40 - 10 = 270, speed and flags reset.
     */
    private void initDialog(int i) {
        dialogEnded = false;
        dialogScroll = false;
        this.dialogSpeed = 1;
        textIndex = 0;
        textTop = 320 - 3 * this.lineHeight;
        textVisible = 4;
        textY = 320 - 2 * this.lineHeight - this.lineHeight / 2;
        // 235 pixels plus the 5-pixel x offset in drawScrollingText come to the 240-pixel width.
        scrollLines = wrapText(this.storyLines[i], 235, this.font);
    }

    /**
     * Paged reading. While idle, down or 8, soft-right, or fire or 5 either end the line or start
     * a slide. A slide moves textY up by dialogSpeed, which grows by 1 per frame up to 10, until
     * textY passes textTop - 10; textY then returns to textTop + 10 and textIndex moves on one
     * line. Right after initDialog the first slide takes 6 frames: 270, 269, 267, 264, 260, 255,
     * 249.
     */
    private void advanceDialog() {
        if (dialogScroll) {
            textY -= this.dialogSpeed;
            if (textY < textTop - this.lineHeight / 2) {
                textY = textTop + this.lineHeight / 2;
                textIndex++;
                dialogScroll = false;
            }
            // The increment followed by a decrement above 10 holds the speed at 10; dialogSpeed is
            // not reset between slides of the same line.
            this.dialogSpeed++;
            if (this.dialogSpeed > 10) {
                this.dialogSpeed--;
            }
        } else if ((this.keyFlags & (FLAG_DOWN | FLAG_KEY8)) != 0 || (this.keyFlags & FLAG_SOFT_RIGHT) != 0 || (this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
            this.keyFlags = 0;
            // Ends when the next line is the last wrapped line: 3 wrapped lines slide once, then
            // end; 2 or fewer end at the first key.
            if (textIndex + 1 >= scrollLines.length - 1) {
                dialogEnded = true;
            } else {
                dialogScroll = true;
            }
        }
    }

    /**
     * Opening scroll: textY rises 1 pixel a frame, and each time it passes textTop it drops back
     * one row as textIndex moves on, so the text creeps up one row every 20 frames (about 1.5 s).
     * It ends after every line has passed, or at soft-left, fire or 5; the text is then freed and
     * the wipe into play starts.
     */
    private void updateCredits() {
        if (dialogEnded) {
            scrollLines = null;
            textIndex = 0;
            System.gc();
            startStageSelect();
        } else {
            // textY moves by one pixel per frame in this scroll.
            textY--;
            if (textY < textTop) {
                textY = textTop + this.lineHeight;
                textIndex++;
            }
            // Ended once the first drawn line is past the end of the text.
            if (textIndex >= scrollLines.length) {
                dialogEnded = true;
            }
            if ((this.keyFlags & FLAG_SOFT_LEFT) != 0) {
                this.keyFlags &= ~FLAG_SOFT_LEFT;
                dialogEnded = true;
            } else if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
                // Soft-right is cleared without changing the scroll.
                this.keyFlags &= ~FLAG_SOFT_RIGHT;
            } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                dialogEnded = true;
            }
        }
    }

    /**
     * Same scroll as updateCredits for the closing text, but at the end the stage is freed and the
     * main menu returns with music 0.
     */
    private void updateEndCredits() {
        if (dialogEnded) {
            scrollLines = null;
            textIndex = 0;
            // paint draws nothing while resources are freed and the menu images reloaded.
            this.screenState = -100;
            releaseResources();
            loadMenuImages();
            playMusic(0);
            this.screenState = 2;
        } else {
            textY--;
            if (textY < textTop) {
                textY = textTop + this.lineHeight;
                textIndex++;
            }
            if (textIndex >= scrollLines.length) {
                dialogEnded = true;
            }
            if ((this.keyFlags & FLAG_SOFT_LEFT) != 0) {
                this.keyFlags &= ~FLAG_SOFT_LEFT;
                dialogEnded = true;
            } else if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
                this.keyFlags &= ~FLAG_SOFT_RIGHT;
            } else if ((this.keyFlags & (FLAG_FIRE | FLAG_KEY5)) != 0) {
                this.keyFlags &= ~(FLAG_FIRE | FLAG_KEY5);
                dialogEnded = true;
            }
        }
    }

    /**
     * Starts the wipe that uncovers the world and ends in play (state 5).
     */
    private void startStageSelect() {
        this.screenState = 11;
        this.fadeTarget = 5;
        // -7 puts the stepped edge just off the left side at the start.
        this.wipeColumn = -7;
    }

    /**
     * Starts the covering wipe that ends on the loading screen (state 4); advanceFadeInToStage
     * then schedules the map reload.
     */
    private void startStageSelectAlt() {
        this.screenState = 12;
        this.fadeTarget = 4;
        this.wipeColumn = -7;
    }

    /**
     * Switches to the score screen. Slot 5 is needed for its background, startTime becomes the
     * elapsed play time for getTimeBonus, and keys are cleared so nothing held carries into
     * checkLevelSelect.
     */
    public void endGame() {
        if (this.images[5] == null) {
            this.images[5] = loadImage("/v5.png");
        }
        // startTime now holds the elapsed play time
        this.startTime = System.currentTimeMillis() - this.startTime;
        // Cleared here so no key from play is pending when checkLevelSelect starts reading.
        this.keyFlags = 0;
        // Track 3 is not among those loadMusicPlayers sets to loop, so it plays once.
        playMusic(3);
        this.screenState = 13;
    }

    /**
     * Moves to the next stage and starts loading it; after 7 it wraps to 1.
     */
    private void nextStage() {
        this.stage++;
        if (this.stage > 7) {
            this.stage = 1;
        }
        startGame();
    }

    /**
     * Sound prompt input: soft-right means no (sound off), soft-left means yes (sound on and menu
     * music 0). Either continues to the title (state 1).
     */
    private void updateStageSelect() {
        if ((this.keyFlags & FLAG_SOFT_RIGHT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_RIGHT;
            this.soundOn = 0;
            this.screenState = 1;
        } else if ((this.keyFlags & FLAG_SOFT_LEFT) != 0) {
            this.keyFlags &= ~FLAG_SOFT_LEFT;
            this.soundOn = 1;
            stopMusic();
            playMusic(0);
            this.screenState = 1;
        }
    }

    /**
     * Creates, realizes and prefetches seven players from music0.mid to music6.mid. With no
     * leading slash, getResourceAsStream resolves the names relative to this class's package, the
     * default package here, so the jar root. Tracks 0, 1, 2 and 4 loop without end (loop count
     * -1). A failing track leaves its slot null for playMusic to retry.
     */
    private void loadMusicPlayers() {
        this.players = new Player[7];
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] == null) {
                try {
                    this.players[i] = Manager.createPlayer(
                            getClass().getResourceAsStream(
                                    "music" + i + ".mid"),
                            "audio/midi");
                    if (i == 0 || i == 1 || i == 2 || i == 4) {
                        this.players[i].setLoopCount(-1);
                    }
                    // Realizing and prefetching now moves that work out of the first playMusic
                    // call.
                    this.players[i].realize();
                    this.players[i].prefetch();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.players[i] = null;
                }
            }
        }
    }

    /**
     * Stops every track, then, if sound is on, plays track index from the beginning. The states
     * checked are MMAPI's Player constants: 0 CLOSED, 100 UNREALIZED, 200 REALIZED, 300
     * PREFETCHED, 400 STARTED; a closed player is rebuilt and the others are taken through the
     * steps they lack before start.
     */
    public void playMusic(int index) {
        try {
            // Stopping first means only one track plays at a time, including when sound is off.
            stopMusic();
            if (this.soundOn == 0) {
                return;
            }
            if (this.players == null) {
                return;
            }
            // A missing player is created here the same way as in loadMusicPlayers.
            if (this.players[index] == null) {
                this.players[index] = Manager.createPlayer(
                        getClass().getResourceAsStream(
                                "music" + index + ".mid"),
                        "audio/midi");
                if (index == 0 || index == 1 || index == 2 || index == 4) {
                    this.players[index].setLoopCount(-1);
                }
                this.players[index].realize();
                this.players[index].prefetch();
            }

            if (this.players[index].getState() == 400) {
                this.players[index].stop();
            }

            // Rewinds so each call starts the track from its beginning.
            this.players[index].setMediaTime(0L);

            switch (this.players[index].getState()) {
                case 0:
                    this.players[index].deallocate();
                    this.players[index].close();
                    this.players[index] = null;
                    this.players[index] = Manager.createPlayer(
                            getClass().getResourceAsStream(
                                    "music" + index + ".mid"),
                            "audio/midi");
                    if (index == 0 || index == 4) {
                        this.players[index].setLoopCount(-1);
                    }
                    this.players[index].realize();
                    this.players[index].prefetch();
                    this.players[index].start();
                    break;
                case 100:
                    this.players[index].realize();
                    this.players[index].prefetch();
                    this.players[index].start();
                    break;
                case 200:
                    this.players[index].prefetch();
                    this.players[index].start();
                    break;
                case 300:
                    this.players[index].start();
                    break;
                case 400:
                    break;
                default:
                    this.players[index].start();
            }
        } catch (Exception ex) {
            // Any failure drops the player for index, so the next call creates it again.
            ex.printStackTrace();
            this.players[index] = null;
        }
    }

    /**
     * Stops every player; one whose stop throws is dropped and rebuilt by the next playMusic for
     * it. The players array has to exist, which loadAssets ensures.
     */
    private void stopMusic() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (Exception ex) {
                    this.players[i] = null;
                    ((Throwable) ex).printStackTrace();
                }
            }
        }
    }

    /**
     * An interruption only cuts the sleep short and is printed.
     */
    private void sleepFrame(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes to standard output.
     */
    public static void logMessage(String message) {
        System.out.println(message);
    }

    /**
     * Each getter returns one table for key: taken from the cache when the key's image entry is
     * present, otherwise all tables are loaded through loadSprite. The result is also left in the
     * shared field, which the next call overwrites.
     */
    public short[][][] getFrames(String key) {
        if (this.cache.get(key) != null) {
            this.frameData = (short[][][]) this.cache.get(
                    key + "frame");
        } else {
            loadSprite(key);
        }
        return this.frameData;
    }

    public short[][] getActions(String key) {
        if (this.cache.get(key) != null) {
            this.actionData = (short[][]) this.cache.get(
                    key + "action");
        } else {
            loadSprite(key);
        }
        return this.actionData;
    }

    public short[][] getModules(String key) {
        if (this.cache.get(key) != null) {
            this.moduleData = (short[][]) this.cache.get(
                    key + "module");
        } else {
            loadSprite(key);
        }
        return this.moduleData;
    }

    public short[][] getCollides(String key) {
        if (this.cache.get(key) != null) {
            this.collideData = (short[][]) this.cache.get(
                    key + "collide");
        } else {
            loadSprite(key);
        }
        return this.collideData;
    }

    public short[][] getAttacks(String key) {
        if (this.cache.get(key) != null) {
            this.attackData = (short[][]) this.cache.get(
                    key + "attack");
        } else {
            loadSprite(key);
        }
        return this.attackData;
    }

    /**
     * The key's own entry is its image, and that entry is what every getter tests to decide if the
     * key is loaded.
     */
    public Image getImage(String key) {
        if (this.cache.get(key) != null) {
            this.cachedImage = (Image) this.cache.get(key);
        } else {
            loadSprite(key);
        }
        return this.cachedImage;
    }

    /**
     * Loads one sprite's data: the image /key.png is cached under key, then the resource named key
     * is read as big-endian shorts in five blocks. Frames come first: a count, then per frame a
     * part count and 4 shorts per part. Actions, modules, collides and attacks follow, each a
     * count, then per entry a length and that many shorts. Each block is cached under key plus
     * "frame", "action", "module", "collide" or "attack".
     */
    public void loadSprite(String key) {
        // Already loaded: only the shared fields are refilled from the cache.
        if (this.cache.get(key) != null) {
            this.actionData = (short[][]) this.cache.get(
                    key + "action");
            this.frameData = (short[][][]) this.cache.get(
                    key + "frame");
            this.moduleData = (short[][]) this.cache.get(
                    key + "module");
            this.collideData = (short[][]) this.cache.get(
                    key + "collide");
            this.attackData = (short[][]) this.cache.get(
                    key + "attack");
            this.cachedImage = (Image) this.cache.get(key);
        } else {
            // The image path adds a leading slash and ".png", while the data stream below uses key
            // exactly as given.
            this.cachedImage = loadImage("/" + key + ".png");
            this.cache.put(key, this.cachedImage);
            InputStream stream = getClass().getResourceAsStream(key);
            DataInputStream dis = new DataInputStream(stream);
            try {
                // Example: the shorts 1, 2 and then 8 more make one frame with two parts of 4
                // shorts each.
                short numFrames = dis.readShort();
                this.frameData = new short[numFrames][][];
                for (int i = 0; i < numFrames; i++) {
                    short numParts = dis.readShort();
                    this.frameData[i] = new short[numParts][];
                    for (int j = 0; j < numParts; j++) {
                        this.frameData[i][j] = new short[4];
                        for (int k = 0; k < 4; k++) {
                            this.frameData[i][j][k] = dis.readShort();
                        }
                    }
                }
                this.cache.put(key + "frame", this.frameData);

                // Action entries have their own length each, unlike the fixed 4-short frame parts.
                short numActions = dis.readShort();
                this.actionData = new short[numActions][];
                for (int i = 0; i < numActions; i++) {
                    short numActionParts = dis.readShort();
                    this.actionData[i] = new short[numActionParts];
                    for (int j = 0; j < numActionParts; j++) {
                        this.actionData[i][j] = dis.readShort();
                    }
                }
                this.cache.put(key + "action", this.actionData);

                short numModules = dis.readShort();
                this.moduleData = new short[numModules][];
                for (int i = 0; i < numModules; i++) {
                    short numModuleParts = dis.readShort();
                    this.moduleData[i] = new short[numModuleParts];
                    for (int j = 0; j < numModuleParts; j++) {
                        this.moduleData[i][j] = dis.readShort();
                    }
                }
                this.cache.put(key + "module", this.moduleData);

                short numCollides = dis.readShort();
                this.collideData = new short[numCollides][];
                for (int i = 0; i < numCollides; i++) {
                    short numCollideParts = dis.readShort();
                    this.collideData[i] = new short[numCollideParts];
                    for (int j = 0; j < numCollideParts; j++) {
                        this.collideData[i][j] = dis.readShort();
                    }
                }
                this.cache.put(key + "collide", this.collideData);

                short numAttacks = dis.readShort();
                this.attackData = new short[numAttacks][];
                for (int i = 0; i < numAttacks; i++) {
                    short numAttackParts = dis.readShort();
                    this.attackData[i] = new short[numAttackParts];
                    for (int j = 0; j < numAttackParts; j++) {
                        this.attackData[i][j] = dis.readShort();
                    }
                }
                this.cache.put(key + "attack", this.attackData);
            } catch (Exception ex) {
                // A read error is printed; blocks read before it stay cached and the stream is
                // still closed below.
                ex.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // Scrolls the view; once the map edge is reached the player moves instead
    public void scrollRight(int step) {
        // Moves the view right; what is left over past the edge moves the player instead. Example:
        // viewX 1000, maxViewX 1010, step 16: the view moves 10 and the player moves right 6, so
        // the total is still 16.
        if (this.viewX < this.maxViewX) {
            int newViewX = this.viewX + step;
            if (newViewX >= this.maxViewX) {
                step = this.maxViewX - this.viewX;
                this.player.moveRight(newViewX - this.maxViewX);
            }
            this.viewX += step;
            this.tileMap.scrollRight(step);
        } else {
            // View already at the edge: the whole step moves the player.
            this.player.moveRight(step);
        }
    }

    /**
     * Mirror of scrollRight against minViewX. Example: viewX 20, step 8: the view moves 4 to 16
     * and the player moves left 4.
     */
    public void scrollLeft(int step) {
        if (this.viewX > this.minViewX) {
            int newViewX = this.viewX - step;
            if (newViewX <= this.minViewX) {
                step = this.viewX - this.minViewX;
                this.player.moveLeft(this.minViewX - newViewX);
            }
            this.viewX -= step;
            this.tileMap.scrollLeft(step);
        } else {
            this.player.moveLeft(step);
        }
    }

    /**
     * Moves the view up towards minViewY; any part of step beyond it moves the player up.
     */
    public void scrollUp(int step) {
        if (this.viewY > this.minViewY) {
            int newViewY = this.viewY - step;
            if (newViewY <= this.minViewY) {
                step = this.viewY - this.minViewY;
                this.player.moveUp(this.minViewY - newViewY);
            }
            this.viewY -= step;
            this.tileMap.scrollUp(step);
        } else {
            this.player.moveUp(step);
        }
    }

    /**
     * Moves the view down towards maxViewY; any part of step beyond it moves the player down.
     */
    public void scrollDown(int step) {
        if (this.viewY < this.maxViewY) {
            int newViewY = this.viewY + step;
            if (newViewY >= this.maxViewY) {
                step = this.maxViewY - this.viewY;
                this.player.moveDown(newViewY - this.maxViewY);
            }
            this.viewY += step;
            this.tileMap.scrollDown(step);
        } else {
            this.player.moveDown(step);
        }
    }

    // Moves the view while keeping the player in place on the map
    public void panRight(int step) {
        // The player moves left by the same amount on screen, so its map position stays put. Any
        // part of step past the edge is dropped rather than given to the player: viewX 1005,
        // maxViewX 1010, step 8 moves just 5.
        if (this.viewX < this.maxViewX) {
            if (this.viewX + step > this.maxViewX) {
                step = this.maxViewX - this.viewX;
            }
            this.viewX += step;
            this.tileMap.scrollRight(step);
            this.player.moveLeft(step);
        }
    }

    /**
     * Mirror of panRight: view left, player right on screen, clipped at minViewX.
     */
    public void panLeft(int step) {
        if (this.viewX > this.minViewX) {
            if (this.viewX - step < this.minViewX) {
                step = this.viewX - this.minViewX;
            }
            this.viewX -= step;
            this.tileMap.scrollLeft(step);
            this.player.moveRight(step);
        }
    }

    /**
     * View down and player up on screen by the same amount, clipped at maxViewY.
     */
    public void panDown(int step) {
        if (this.viewY < this.maxViewY) {
            if (this.viewY + step > this.maxViewY) {
                step = this.maxViewY - this.viewY;
            }
            this.viewY += step;
            this.tileMap.scrollDown(step);
            this.player.moveUp(step);
        }
    }

    /**
     * View up and player down on screen by the same amount, clipped at minViewY.
     */
    public void panUp(int step) {
        if (this.viewY > this.minViewY) {
            if (this.viewY - step < this.minViewY) {
                step = this.viewY - this.minViewY;
            }
            this.viewY -= step;
            this.tileMap.scrollUp(step);
            this.player.moveDown(step);
        }
    }

    /**
     * One-shot task scheduled by startGame and advanceFadeInToStage. It loads the map on the timer
     * thread, then sets loadDone for advanceLoadingBar and cancels and clears the timer so
     * releaseResources finds none left.
     */
    static class StageTimerTask extends TimerTask {
        private final GameCanvas canvas;

        StageTimerTask(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            this.canvas.finishLoading();
            // Set only after finishLoading returns, so the loading screen cannot leave before the
            // map is loaded.
            this.canvas.loadDone = true;
            // Cancelling from inside the task lets this run finish and then ends the timer's
            // thread.
            this.canvas.timer.cancel();
            this.canvas.timer = null;
        }
    }
}
