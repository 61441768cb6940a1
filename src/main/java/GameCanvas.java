/*
 * Runs a full-screen MIDP game. The constructor starts one thread, and each pass of run() does
 * three things in order: it executes at most one script line, advances the screen that gameState
 * selects, and then paints synchronously before sleeping out the rest of frameDelay. Key callbacks
 * arrive on the platform thread and change the same static fields the loop reads: player, sprites,
 * map offsets and the many timers. paint() also moves several counters, so the order of
 * stepScript, the state update and repaintNow matters. Level content comes from pack archives,
 * where one-character script commands load maps, spawn sprites, show dialogs and branch on
 * variables. Settings and saves live in two record stores, and side features show MIDP forms for
 * HTTP message requests and SMS purchases.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One canvas object serves as its own game-loop Runnable and as the CommandListener for every form
 * it shows. commandAction tells commands apart by object identity, so each Command field must stay
 * a distinct instance per action, even where two share a label.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{

    /**
     * Base URL used while serverIndex is 0. Every request appends a query string starting with
     * c=<action>&j=17 plus action parameters, and the result is trimmed before it is handed to
     * httpClient.
     */
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    /**
     * Alternative base URL, chosen whenever serverIndex is not 0, which happens after the second
     * entry of the connection submenu is picked.
     */
    static String fallbackServerUrl = "http://www.game-forum.example:8080/jhxq/RC?";
    /**
     * Labels for the two TextFields built in openTextForm: index 0 goes with nameField, index 1
     * with messageField.
     */
    static final String[] formLabels = {
        "\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a"
    };
    /**
     * Entries of listMenu. Their positions must match the cases in menuSelected: 0 sends
     * getNotify, 1 getMSG with type 0, 2 opens the post form, 3 getMSG with type 1, 4 opens the
     * connection submenu. Index 0 is reused in the progress text, index 1 titles the message form
     * and index 2 titles the post form.
     */
    static final String[] menuTitles = {
        "\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba", "\u8bba\u575b\u7cbe\u534e", "\u7f51\u7edc\u8bbe\u7f6e"
    };
    /**
     * The two choices of subMenu; picking index 0 or 1 stores that same number in serverIndex.
     */
    static final String[] connModes = {
        "\u4f7f\u7528wap", "\u4f7f\u7528net"
    };
    /**
     * Commands of the message forms. cmdBack returns to the canvas, cmdSend validates and posts,
     * and cmdNext/cmdPrev request neighbouring pages.
     */
    Command cmdBack;
    Command cmdSend;
    Command cmdNext;
    Command cmdPrev;
    TextField nameField;
    TextField messageField;
    /**
     * 0 selects serverUrl and any other value selects fallbackServerUrl. It starts at 0 and
     * changes only through subMenu.
     */
    byte serverIndex;
    /**
     * Tells handleNetworkState which request is in flight so it can pick the progress and
     * completion text: 1 for getNotify, 2 for sendMSG, 3 for getMSG, and 0 for the download-style
     * messages. It is static, so it outlives the menus that set it.
     */
    static byte notifyType;
    /**
     * Network menu shown in gameState 36. It is nulled whenever play resumes, because paint draws
     * it on top of every state while it is non-null.
     */
    Menu listMenu;
    /**
     * Zero-based page of the message list. Next and prev change it and request page pageIndex + 1,
     * so pageIndex 0 asks for page=1 and pageIndex 2 asks for page=3.
     */
    int pageIndex;
    /**
     * Connection-mode chooser shown in gameState 37 above listMenu; paint draws it after listMenu
     * so it appears on top.
     */
    Menu subMenu;
    HttpClient httpClient;
    static final String[] storyTexts = {
        " \n \n \n \n \n \n \u690d\u6728\u5f97\u5230\u5c0f\u6797\u8001\u5e08\u4f20\u6388\u7684\u8d85\u80fd\u529b\u540e\uff0c\u5728\u6821\u56ed\u9047\u5230\u7684\u540c\u662f\u5929\u795e\u5019\u8865\u4e4b\u4e00\u7684\u674e\u5d29\u3002 \n \n\u690d\u6728\u7684\u7b2c1\u6b21\u6218\u6597\u5373\u5c06\u5f00\u59cb~~~  \n \n \n \n \n \n     \u8bf7\u6309\u786e\u5b9a\u952e\n \n\n",
        " \n \n \n \n \n \n \u4e0e\u674e\u5d29\u6218\u6597\u7ed3\u675f\u540e\u3002\u65b0\u7684\u654c\u4eba\u53c8\u51fa\u73b0\u5728\u4e86\u690d\u6728\u9762\u524d\u3002 \n \n\u690d\u6728\u7684\u7b2c2\u6b21\u6218\u6597\u5373\u5c06\u5f00\u59cb~~~  \n \n \n \n \n \n     \u8bf7\u6309\u786e\u5b9a\u952e\n \n\n",
        " \n \n \n \n \n \n \u672c\u4ee5\u4e3a\u6218\u6597\u5373\u5c06\u7ed3\u675f\uff0c\u4e0d\u6599\uff0c\u7f57\u8d1d\u591a\u5341\u4eba\u56e2\u7684\u963f\u96f7\u897f\u5965\u627e\u4e0a\u4e86\u690d\u6728\u3002\n \n\u690d\u6728\u7684\u7b2c3\u6b21\u6218\u6597\u5373\u5c06\u5f00\u59cb~~~  \n \n \n \n \n \n     \u8bf7\u6309\u786e\u5b9a\u952e\n \n\n",
        " \n \n \n \n \n \n \u654c\u4eba\u603b\u662f\u6765\u5f97\u5f88\u5feb\uff0c\u6b63\u5728\u4f11\u6574\u7684\u65f6\u5019\uff0c\u5361\u8c2c\u5bf9\u690d\u6728\u53d1\u51fa\u4e86\u6311\u6218\u3002 \n \n\u690d\u6728\u7684\u7b2c4\u6b21\u6218\u6597\u5373\u5c06\u5f00\u59cb~~~  \n \n \n \n \n \n     \u8bf7\u6309\u786e\u5b9a\u952e\n \n\n",
        " \n \n \n \n \n \n \u7ecf\u8fc7\u591a\u573a\u6218\u6597\uff0c\u7ec8\u4e8e\u8981\u8ddf\u73b0\u4efb\u7684\u795e\u8fdb\u884c\u6700\u540e\u7684\u6218\u6597\u4e86\u3002 \n \n\u690d\u6728\u7684\u6700\u7ec8\u6218\u6597\u5373\u5c06\u5f00\u59cb~~~  \n \n \n \n \n \n     \u8bf7\u6309\u786e\u5b9a\u952e\n\n \n"
    };
    /**
     * Single help page. It is wrapped to screenWidth - 30 pixels and shown in a non-interactive
     * text-mode Menu while gameState is 105.
     */
    static final String[] helpTexts = {
        "\n\n \u6e38\u620f\u6309\u952e \n\n\n\u4e0a\u65b9\u5411\u952e\uff082\u952e\uff09\uff1a\u8df3\u8dc3 \n \u5de6\u65b9\u5411\u952e\uff084\u952e\uff09\uff1a\u5411\u5de6\u884c\u8d70  \n \u53f3\u65b9\u5411\u952e\uff086\u952e\uff09\uff1a\u5411\u53f3\u884c\u8d70\n  \u4e0b\u65b9\u5411\u952e\uff088\u952e\uff09\uff1a\u9632\u5fa1\n OK\u952e\uff085\u952e\uff09\uff1a\u666e\u901a\u653b\u51fb   \n  0\u952e\uff1a \u5fc5\u6740\u6280    \n  \u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c\u6253\u5f00\u6e38\u620f\u83dc\u5355   \n   \u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\uff0c\u6e38\u620f\u6682\u505c          \n \n     \u8bf7\u6309\u53f3\u952e\u9000\u51fa\n \n"
    };
    /**
     * Single about page, shown the same way as helpTexts but under gameState 106.
     */
    static final String[] aboutTexts = {
        " \n \n \n \n \n \n \u6e38\u620f\u5173\u4e8e \n \n \n \u7248\u672c  :  1.00\n \n \n     \u8bf7\u6309\u53f3\u952e\u9000\u51fa\n \n"
    };
    /**
     * Left x of the highlight frame for each of the six title-menu rows, indexed by menuCursor.
     * The row label image is drawn 12 pixels to its right.
     */
    static final int[] menuOffsetX = {
        23, 8, 1, 4, 8, 17
    };
    /**
     * Matching top y for the six rows. Entry 2 also anchors the sound icon at x 53, whether or not
     * that row is selected.
     */
    static final int[] menuOffsetY = {
        45, 72, 99, 129, 153, 180
    };
    /**
     * Title-menu row, kept in 0..5. Down and up wrap around, so 5 + 1 becomes 0 and 0 - 1 becomes
     * 5.
     */
    public int menuCursor;
    /**
     * Suffix appended to settingLabels[2]: index 1 when saveData[0] is 1, index 0 otherwise.
     */
    static final String[] onOffLabels = {
        "\u5173", "\u5f00"
    };
    /**
     * In-game menu rows. Their order must match the activeMenu cases in menuSelected: 0 resumes, 1
     * saves, 2 toggles music, 3 returns to the title, 4 opens the network menu. Row 2 is rebuilt
     * by updateSettingsLabel with an on/off suffix.
     */
    static final String[] settingLabels = {
        "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u9000\u51fa\u6e38\u620f", "\u6e38\u620f\u8bba\u575b"
    };
    /**
     * Screen selector shared by run, paint and keyPressed. Values used here: 11 level play, 13
     * loading bar, 14 speech bubble, 15 dialog, 18 in-game menu, 27 and 29 the startOpening and
     * startEnding sequences, 28 stage results, 100/101/108 splash, press-key title and title menu,
     * 102 game over, 103 closing bars, 107 save notice, 109 pause. The value -1 ends run().
     */
    static byte gameState;
    /**
     * State to return to when a speech bubble closes. showSpeechBubble records it, and
     * closeSpeechBubble restores it, or 11 when it equals the current state.
     */
    byte previousState;
    /**
     * Default font for the HUD, menus and dialog text.
     */
    static final Font smallFont = Font.getFont(Font.FONT_STATIC_TEXT);
    /**
     * Bold large system font used for banners and centred prompts. Its height sets the height of
     * the banner band.
     */
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * True when startGame was asked to continue from the Ssss store. While it is true, the K
     * command forces stageFlag off after the stat reset, so intros skip the story box and the
     * banner.
     */
    public static boolean recordMode;
    private Thread gameThread;
    /**
     * Target milliseconds per loop pass: 70 after construction, 300 once the player's hp reaches 0
     * in checkCollisionHit, and 50 when paint applies a pending respawn.
     */
    public static int frameDelay;
    /**
     * Archive for the current context. startGame, loadLevel, returnToMenu and the opening paths
     * replace it. Lookups that miss here fall back to packCommon in runScript, loadTileImage and
     * showDialog.
     */
    static PackArchive packMain;
    /**
     * Shared co.pak archive, opened when play starts. It supplies skill, score and game-over art,
     * and it is the fallback for scripts, tile sheets and dialog faces.
     */
    static PackArchive packCommon;
    /**
     * Logical screen size, fixed by the constructor at 176x220 rather than queried from the
     * canvas. Many coordinates elsewhere are literals sized for it.
     */
    public static int screenWidth;
    public static int screenHeight;
    // Resource of the music last built by playMusic, which only restarts it when asked again.
    static String currentMusic = " ";
    /**
     * Shared generator for shake offsets, banner jitter and skill-flash wobble. nextInt() % n may
     * be negative, so offsets fall on both sides of zero.
     */
    static Random random = new Random();
    /**
     * Splash images drawn by paint while gameState is 100; showTitle drops them to free memory.
     */
    static Image splashImage1;
    static Image splashImage2;
    static Image splashImage3;
    /**
     * Background strip drawn three times at x offsets 0, 82 and 164 minus tickCount % 82, which
     * makes it scroll left one pixel per tick and wrap every 82 ticks.
     */
    static Image backgroundImage;
    static Image menuImage;
    static Image menuFrameImage;
    /**
     * Row label images for the title menu: 53x13 slices of menufont.png, indexed by menuCursor.
     */
    static Image[] menuFontImages;
    /**
     * Sound icons. Index 0 or 2 is shown when music is on and 1 or 3 when it is off; the second of
     * each pair bobs while the cursor is on row 2.
     */
    static Image[] menuIconImages;
    /**
     * Strike image for the active skill, chosen by facing in triggerSkill. paint picks a frame by
     * clipping a window of it and sliding the whole image under that window.
     */
    static Image effectImage;
    static Image skillImage;
    static Image skillBackground;
    static Image skillEffectImage;
    static Image scrollButtonImage;
    static Image prevButtonImage;
    static Image yesImage;
    static Image noImage;
    /**
     * Nine 8x8 slices of r01.png that drawFrameBox uses as a 3x3 border kit: corners 0, 2, 6, 8;
     * top and bottom edges 1 and 7; left and right edges 3 and 5.
     */
    static Image[] frameTiles;
    static Image skipImage;
    static Image scoreBackground;
    static Image healthBarImage;
    /**
     * Digit glyphs sliced 8x10 from number.png. Indices 0-9 are digits and drawTime also uses
     * glyphs 10 and 11. The HUD indexes it directly with player.lives, which is why lives stay at
     * or below 9.
     */
    static Image[] numberImages;
    static Image gameOverImage;
    /**
     * Whole tile sheet of the current map. drawMap cuts regions straight from it, and tileCols is
     * its width measured in tiles.
     */
    static Image tileSheet;
    /**
     * Pictures for the two sequences. run loads them lazily for each time window, and paint nulls
     * endingImage3 at the end of each window so the next picture can be fetched.
     */
    static Image endingImage1;
    static Image endingImage2;
    static Image endingImage3;
    /**
     * Tile images sliced from tileSheet by loadTileImage and released with it.
     */
    Image[] tileSlices;
    /**
     * Scrolling text Menu reused for help, about, stage intros and the ending. run calls update()
     * and paint calls draw() while the matching state is active.
     */
    Menu messageBox;
    /**
     * Ten-byte settings record, record 1 of store ST. Byte 0 is the music flag, bytes 2..5 copy
     * skillUnlocked at the ending, and bytes 7..9 mark purchased stages by tile-sheet name.
     */
    static byte[] saveData = new byte[10];
    /**
     * Ticks of level play. Sprite AI uses it to flip patrol direction every 20 ticks and to space
     * out attack chances.
     */
    int frameCounter;
    /**
     * When true, the next level paint respawns the player at the tile coordinates of lastCommand
     * with full displayed health and 20 frames of invulnerability, then clears the flag.
     */
    static boolean pendingRespawn = false;
    /**
     * Tutorial hints. A collected effect's effectType becomes pendingHint, which run shows as a
     * bubble, so effect types placed by X commands must be valid indices here (0..7).
     */
    static String[] hintTexts = {
        "\u63d0\u793a\uff1a\n\u63094\u952e\u548c6\u952e\u4f60\u53ef\u4ee5\u5de6\u53f3\u79fb\u52a8\uff0c\u63092\u952e\u53ef\u4ee5\u5411\u4e0a\u8df3\u8d77\u3002",
        "\u63d0\u793a\uff1a\n\u6536\u96c6\u573a\u666f\u4e2d\u7684\u6811\u53f6\u8bd5\u8bd5\u3002\u5982\u679c\u80fd\u6536\u96c6\u5168\u4e86\uff0c\u4f60\u8fd8\u4f1a\u6709\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\u3002",
        "\u63d0\u793a\uff1a\n\u5982\u679c\u4f60\u60f3\u8df3\u5f97\u66f4\u9ad8\uff0c\u8bd5\u8bd5\u8fde\u7eed\u6309\u4e24\u4e0b2\u952e\u3002",
        "\u63d0\u793a\uff1a\n\u6309\u4e0b*\u952e\uff0c\u53ef\u4ee5\u84c4\u6c14\u653b\u51fb\u3002",
        "\u63d0\u793a\uff1a\n\u8fde\u7eed\u6309\u4e0b4\u952e\u62166\u952e\uff0c\u4f60\u5c31\u53ef\u4ee5\u52a0\u901f\u8dd1\u4e86\u3002",
        "\u63d0\u793a\uff1a\n\u57fa\u672c\u6309\u952e\u4f60\u5e94\u8be5\u5df2\u7ecf\u638c\u63e1\u4e86\u3002\u73b0\u5728\u4e00\u76f4\u5411\u53f3\u8d70\uff0c\u4f60\u5c31\u53ef\u4ee5\u8fc7\u5173\u4e86\u3002",
        "\u63d0\u793a\uff1a\n\u654c\u4eba\u51fa\u73b0\u4e86\uff0c\u8bd5\u8bd5\u75285\u53f7\u952e\u653b\u51fb\u573a\u666f\u4e2d\u51fa\u73b0\u7684\u7ea2\u8272\u6ce1\u6ce1\u3002",
        "\u63d0\u793a\uff1a\n\u4f60\u5df2\u7ecf\u5b66\u4f1a\u653b\u51fb\u4e86\uff0c\u73b0\u5728\u63098\u53f7\u952e\u9632\u5fa1\u3002"
    };
    /**
     * Effect pickups in world pixels, in 30 slots. addEffect appends at effectCount, and pickup
     * only clears the active flag.
     */
    static boolean[] effectActive = new boolean[30];
    static int[] effectX = new int[30];
    static int[] effectY = new int[30];
    static int[] effectType = new int[30];
    /**
     * Image drawn for each active effect pickup. It bobs by effectAnimTick % 3 pixels.
     */
    static Image effectSheet;
    /**
     * Number of effect slots filled since the last reset. Slots below it may be inactive after
     * pickup, and addEffect appends only when slot effectCount is free.
     */
    static int effectCount;
    /**
     * Index into hintTexts waiting to be shown, or -1 for none. The level branch of run shows it
     * once and clears it.
     */
    static int pendingHint = -1;
    /**
     * Advances once every fourth tick while effects exist; its value modulo 3 gives the 0-2 pixel
     * bob.
     */
    static int effectAnimTick;
    /**
     * Pickup icon drawn for each collectible slot and next to the collected/total counter on the
     * HUD.
     */
    Image iconImage;
    /**
     * Collectible pickups placed by O commands. Each addition raises placedCount, and each
     * collection raises collectedCount and heals 1 hp.
     */
    static boolean[] collectibleActive = new boolean[30];
    static int[] collectibleX = new int[30];
    static int[] collectibleY = new int[30];
    /**
     * Counts for the current segment, shown on the HUD as collectedCount/placedCount. Collecting
     * the last pickup refills hp, and the T command adds both into the totals and zeroes them.
     */
    static byte placedCount;
    static byte collectedCount;
    /**
     * Running totals for the stage. When L runs and they are equal, the stage's skill is unlocked;
     * both are then zeroed.
     */
    public static int stagePlaced;
    public static int stageCollected;
    /**
     * Next collectible slot. addCollectible advances it only when that slot is free, and only the K
     * command resets it.
     */
    static int collectibleCount;
    /**
     * Short-lived pop effects stored in world pixels, i.e. the screen point minus the map offset.
     * bubbleHp of 100 or more marks a pickup sparkle that plays through all bubbleFrames. Smaller
     * values hold the damage dealt; those rise 2 pixels per step and expire at frame 3.
     */
    static boolean[] bubbleActive = new boolean[30];
    static int[] bubbleX = new int[30];
    static int[] bubbleY = new int[30];
    static byte[] bubbleHp = new byte[30];
    static byte[] bubbleFrame = new byte[30];
    /**
     * 20x20 animation frames for pickup sparkles, sliced from xg.png.
     */
    static Image[] bubbleFrames;
    /**
     * One flag per skill, where 1 means unlocked. Keys 1, 3, 7 and 9 check it. Stage n's clear
     * sets index n - 1.
     */
    public static byte[] skillUnlocked = new byte[4];
    /**
     * Skill energy, 0..62. Melee hits add 1 and each skill costs 12. The HUD draws it as a bar
     * exactly that many pixels wide.
     */
    public static int energy;
    /**
     * Skill names shown on the results screen, indexed by stageNumber - 1 like skillUnlocked.
     */
    public static String[] skillNames = {
        "\u9ed1\u94c1", "\u5feb\u5200\u4e71\u9ebb", "\u4e00\u5f80\u65e0\u524d", "\u65c5\u4eba"
    };
    /**
     * Key hints shown under the skill name on the results screen, with the same indexing.
     */
    public static String[] skillHints = {
        "\u63091\u952e\u91ca\u653e\uff01", "\u63093\u952e\u91ca\u653e\uff01", "\u63097\u952e\u91ca\u653e\uff01", "\u63099\u952e\u91ca\u653e\uff01"
    };
    /**
     * Charge level 1..3 of the last released charge attack. It selects chargeDamage[attackPower -
     * 1] and makes the shot drift 12 * attackPower pixels per tick.
     */
    static int attackPower;
    /**
     * Upper bound for attackMeter. Charge releases set it back to 62, and melee or plain hits add
     * 2 while it is below 16 * comboMultiplier.
     */
    static int energyCap = 62;
    /**
     * Charge held so far. It grows 2 per tick while the charge key is down and is compared with
     * 16, 32 and 48 on release. keyReleased and taking damage reset it to 0.
     */
    static int attackMeter = 0;
    /**
     * Health shown on the HUD. paint drains it by 2 per frame toward player.hp, and it is saved
     * and shown as the remaining percentage on the results screen.
     */
    static int healthValue = 100;
    /**
     * Shared counter for transitions, the two sequences and the closing bars. Each user resets it
     * before starting, because they count at different rates and from different starting values.
     */
    public static int transitionTimer;
    public int scriptLineCount;
    /**
     * Loading bar length: scriptPos * 176 / scriptLineCount, capped at 176. For example, 5 of 20
     * lines gives 44 pixels.
     */
    int loadBarWidth;
    /**
     * Top y of the game-over image. It starts at -30 and falls 5 per frame until it reaches 100.
     */
    int gameOverY;
    /**
     * Frames left on the save confirmation. paint state 107 counts it down from 15 and then
     * returns to play.
     */
    int saveMsgTicks;
    /**
     * Set when a save is loaded. The next startNextStage copies the saved map offset and player
     * position back in, which undoes the resets done while the saved pack and script reload.
     */
    boolean restoreFlag;
    int savedMapX;
    int savedMapY;
    int savedPlayerX;
    int savedPlayerY;
    int savedTargetX;
    int savedTargetY;
    byte savedPlayerDir;
    /**
     * Raw map bytes: a 4-byte header, two bytes per cell, then the trigger table. isPassable reads
     * the sign of the cell bytes directly from here.
     */
    static byte[] mapData;
    /**
     * Same length as mapData, holding the absolute value of every byte; loadScene fills it.
     */
    static byte[] mapDecoded;
    /**
     * Sprite table from x.spr. Its first two bytes are a big-endian entry count, so bytes 0x00
     * 0x0C mean 12 entries.
     */
    public static byte[] spriteData;
    /**
     * Parallel arrays filled from the pairs in x.sps, sized by the count in spriteData.
     */
    public static String[] spriteNames;
    public static String[] spriteKeys;
    // Bytes per record of spriteData, by which Sprite and Player find their record.
    public static byte recordSize = 26;
    /**
     * The controllable character. It is rebuilt on resume and at the start of stage 1, and nearly
     * every update, collision and drawing method reads it.
     */
    static Player player;
    /**
     * Sprite slots 0..spriteCount-1. clearImageCache replaces the array with empty slots, and
     * spawnSprite always appends at spriteCount.
     */
    static Sprite[] sprites = new Sprite[30];
    static int spriteCount;
    /**
     * How many bytes per cell isPassable checks: with 2, a cell is solid if either of its bytes is
     * negative.
     */
    static byte solidLayers = 2;
    /**
     * Pixel offset added to world coordinates to get screen coordinates. It stays at or below 0,
     * so -48 means the view starts 48 pixels into the map.
     */
    static int mapOffsetX;
    static int mapOffsetY;
    String mapName;
    // Trigger table of the current map: the script each trigger runs and the cell it sits on.
    String[] triggerScripts;
    int[] triggerCells;
    /**
     * Map size in cells and cell size in pixels, read from the first four bytes of the map file by
     * loadScene.
     */
    static int mapCols;
    static int mapRows;
    static int tileW;
    static int tileH;
    /**
     * Number of filled entries in cacheKeys/cacheImages; clearImageCache resets it.
     */
    static int cacheCount;
    /**
     * Capacity of the sliced-image cache used by loadCachedImages; both cache arrays are allocated
     * to this length.
     */
    static byte cacheSize = 50;
    static String[] cacheKeys = new String[cacheSize];
    static Image[][] cacheImages = new Image[cacheSize][1];
    /**
     * Cursor into mapData for readByte and the loadScene parser, reset to 0 before each map is
     * parsed.
     */
    int readPos;
    /**
     * Loop counter incremented every pass of run. showLoadingBanner resets it, and the splash
     * timing and the scrolling or blinking art depend on it.
     */
    static int tickCount;
    /**
     * Pack path last passed to loadLevel. startScript copies it into scriptPack, which saveGame
     * stores.
     */
    String currentLevel;
    /**
     * Cell index the player occupied on the previous movement step. A trigger script fires only
     * when the index changes.
     */
    int lastTile;
    /**
     * startScript sets it from currentLevel. saveGame writes it, and resume prefixes it with M so
     * the saved pack is loaded again.
     */
    String scriptPack;
    /**
     * Pack currently in packMain. loadLevel skips reloading when the requested path equals it, and
     * " " forces the next load.
     */
    String currentPack;
    /**
     * Increasing number handed to each new Sprite; loadScene restarts it at 0 for every map.
     */
    static int spriteSerial;
    /**
     * Time the last attack returned the player to state 0; the next press within 700 ms continues
     * the chain.
     */
    static long lastAttackTime;
    /**
     * Time of the last left or right press. A second press toward the same side within 500 ms
     * starts a dash.
     */
    static long lastMoveKeyTime;
    /**
     * Time of the last hit that left a sprite alive. run ends the combo 700 ms after it.
     */
    public static long lastHitTime;
    /**
     * Position in the three-press ground attack chain.
     */
    int tapCount;
    /**
     * Consecutive hits, each within 700 ms of the previous one. run copies a larger value into
     * maxCombo and zeroes it after a pause, and the score per hit grows with it.
     */
    static int comboHits = 0;
    /**
     * Multiplier in the energyCap growth limit 16 * comboMultiplier; resetStats sets it to 1, and
     * it is saved.
     */
    static int comboMultiplier = 1;
    /**
     * World x of the released charge shot. It drifts 12 * attackPower pixels per tick while
     * chargeShotTimer runs.
     */
    int chargeShotX;
    int chargeShotDir;
    /**
     * Frames the released charge shot stays active: 8, 12 or 20 by charge level. While it is
     * positive, applyHitDamage uses chargeDamage, and a level-1 shot ends on its first hit.
     */
    static int chargeShotTimer;
    /**
     * Frames of screen shake left. drawMap turns each into a random offset of at most ±2 pixels
     * and counts it down.
     */
    static int shakeTimer;
    /**
     * Skill projectile position in world pixels. For skills 1 and 2, run moves skillX 20 pixels
     * per tick while charges remain.
     */
    static int skillX;
    static int skillY;
    static int skillDir;
    /**
     * Remaining active ticks of the skill, 10 or 5 by skill. Reaching 0 drops the projectile
     * image.
     */
    static int skillCharges;
    /**
     * Anchor of the strike animation in world pixels, computed in triggerSkill from the player's
     * position and facing.
     */
    static int skillOffsetX;
    static int skillOffsetY;
    /**
     * Number of background image slots per map filled by cacheImage. Slot 0 is drawn at the screen
     * origin before the tiles.
     */
    static byte imageSlotCount = 20;
    /**
     * Next free background slot for cacheImage, reset to 0 whenever the slot arrays are recreated.
     */
    int cacheNext;
    static Image[] mapImages = new Image[imageSlotCount];
    static int[] mapImageX = new int[imageSlotCount];
    static int[] mapImageY = new int[imageSlotCount];
    static String[] mapImageNames = new String[imageSlotCount];
    /**
     * Counters changed by horizontal scrolls in scrollMap: scrollStepCount moves on every scroll
     * and scrollTileX moves whenever the step count is a multiple of 5.
     */
    int scrollTileX;
    int scrollStepCount;
    /**
     * Scratch cell value inside drawMap.
     */
    int tileCell;
    /**
     * Tile columns in tileSheet. drawMap uses it to turn a cell value into a source row and
     * column.
     */
    int tileCols;
    /**
     * Cell values indexed [column][row]. 0 draws nothing, and a value n draws tile n - 1 of the
     * sheet.
     */
    byte[][] mapLayer;
    /**
     * Second byte of each cell, as an absolute value, indexed [column][row].
     */
    byte[][] mapFlags;
    /**
     * First visible cell column and row, computed in drawMap by shifting the negated offset right
     * by 4.
     */
    public int mapCamX;
    public int mapCamY;
    /**
     * In-game menu, present while gameState is 18. It is nulled when play resumes.
     */
    Menu activeMenu;
    /**
     * Menu that draws the speech bubble in state 14; closeSpeechBubble nulls it.
     */
    Menu speechMenu;
    /**
     * Overlay in progress during level play: 0 none, 1 opening bars with optional story box, 2
     * opening bars that end play's lock, 3 closing bars that resume the script when they meet.
     */
    public static int transitionType;
    /**
     * Script variables are kept in three parallel fields: a count, the names matched
     * case-insensitively, and the values; saveGame writes all of the values.
     */
    public static int variableCount = 5;
    public static String[] variableNames = {
        "s", "gs", "del", "say", "say1"
    };
    public static int[] variableValues = {
        0, 0, 0, 0, 0
    };
    /**
     * Wrapped dialog text; the dialog shows two lines starting at dialogScroll.
     */
    static String[] dialogLines;
    String dialogName;
    /**
     * Cycles through 0..4 while a dialog is open; run advances it in state 15.
     */
    int blinkFrame;
    /**
     * First dialog line on screen. A confirm advances it by 2, and passing the end closes the
     * dialog.
     */
    int dialogScroll;
    /**
     * 0 puts the face at the left with text at x 53; any other value puts the face at the right
     * with text at x 12.
     */
    int dialogSide;
    /**
     * Face image of the current dialog, loaded from /<number>.png in packCommon or packMain.
     */
    static Image dialogFace;
    /**
     * Bubble lifetime in milliseconds and elapsed milliseconds. run adds frameDelay per tick and
     * closes the bubble when elapsed reaches the lifetime, so it measures frame time rather than
     * the clock.
     */
    int speechTicks;
    int speechTimer;
    /**
     * Wrapped lines of the current speech bubble.
     */
    static String[] speechLines;
    /**
     * Text of the stage banner drawn while flashTimer runs; showLoadingBanner stores it.
     */
    String bannerText;
    /**
     * Interpreter program counter into scriptLines; stepScript moves it past its line, then
     * executes that line.
     */
    private static int scriptPos;
    /**
     * Lines of the loaded script, trimmed and without blanks. runScript replaces them, and resume
     * appends to them.
     */
    private static Vector scriptLines;
    /**
     * Interpreter gate: 3 lets stepScript run one line per tick, 4 pauses it while a command sets
     * something up, and 5 means idle with no program left. Only 3 executes.
     */
    public static int sceneState;
    /**
     * Pixels left in a scripted walk started by the Q command. While it is positive, keys in level
     * play are ignored.
     */
    private static int autoMoveSteps;
    /**
     * Path of the script last loaded by runScript. loadScene records it as mapName so a save can
     * run it again.
     */
    String currentScript;
    /**
     * Last 0 command executed. Respawn and saves reuse its tile arguments.
     */
    public static String lastCommand;
    /**
     * Frames of invulnerability left after a hit; paint counts it down and then sets inputEnabled
     * back to true.
     */
    public static int inputLockTimer = 0;
    public static boolean inputEnabled = true;
    /**
     * Cleared to stop the game loop when the player exits.
     */
    public boolean running;
    /**
     * Stage number from the K command, starting at 1. It indexes storyTexts, skillUnlocked,
     * skillNames and the go<n+1>.s script.
     */
    int stageNumber;
    /**
     * Set by the K command. It decides whether a stage intro shows the story box and the banner,
     * and whether combo and clear time reset.
     */
    boolean stageFlag;
    /**
     * Frames left on the stage banner, set to 60 when an intro closes. Above 15 it is static, from
     * 15 to 1 it jitters and the button icons slide away, and at 0 input is released.
     */
    int flashTimer;
    /**
     * Stage clear time. Ten ticks of level play make one clearSeconds unit, counted in
     * clearFrames.
     */
    public int clearSeconds;
    public int clearFrames;
    /**
     * Score over the whole run, added per surviving hit, drawn zero-padded to six digits and
     * saved.
     */
    public static long totalScore = 0L;
    /**
     * Best combo of the stage, shown on the results screen and reset by K when stageFlag is true.
     */
    public int maxCombo;
    /**
     * Skill 1..4 being performed, or 0 for none. Set by triggerSkill and cleared by paint at
     * skillTimer 30.
     */
    public static int activeSkill;
    /**
     * Ticks since the skill began. Below 20 the world is paused for the intro flash, 20 starts the
     * shake, and paint ends the skill at 30.
     */
    public static int skillTimer;
    /**
     * Purchase form currently on screen.
     */
    Form confirmForm;
    /**
     * Purchase commands. cmdOk and cmdConfirm share a label but are separate objects, so
     * commandAction can tell the add-life form from the next-stage form.
     */
    Command cmdOk;
    Command cmdQuit;
    Command cmdConfirm;
    Command cmdCancel;
    /**
     * Tile-sheet name for the scene being loaded. checkNextStage and commandAction compare it with
     * /3.png, /4.png and /5.png to decide which stage purchase applies.
     */
    String pendingPng;

    /**
     * Creates the commands and the HTTP helper, loads or creates the settings record, opens the
     * menu archive with the splash images, and starts the game thread last so run() finds every
     * field already set.
     */
    public GameCanvas()
    {
        cmdBack = new Command("\u8fd4\u56de", Command.BACK, 0);
        cmdSend = new Command("\u53d1\u9001", Command.OK, 0);
        cmdNext = new Command("\u4e0b\u4e00\u9875", Command.OK, 0);
        cmdPrev = new Command("\u4e0a\u4e00\u9875", Command.OK, 0);
        pageIndex = 0;
        gameOverY = -30;
        saveMsgTicks = 0;
        currentLevel = null;
        currentPack = " ";
        cacheNext = 0;
        dialogScroll = 0;
        running = true;
        clearSeconds = 0;
        clearFrames = 0;
        cmdOk = new Command("\u786e\u5b9a", 4, 0);
        cmdQuit = new Command("\u9000\u51fa", 2, 0);
        cmdConfirm = new Command("\u786e\u5b9a", 4, 0);
        cmdCancel = new Command("\u53d6\u6d88", 2, 0);
        setFullScreenMode(true);
        // Fixed logical size; the literal HUD and menu coordinates throughout assume 176x220.
        screenWidth = 176;
        screenHeight = 220;
        httpClient = new HttpClient();
        httpClient.setListener(this);
        // Settings are record 1 of store ST. An existing record replaces the default array;
        // otherwise the defaults are written so that later setRecord(1, ...) calls have a record
        // to overwrite.
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            if (recordStore.getNumRecords() > 0)
            {
                saveData = recordStore.getRecord(1);
            } else
            {
                // First-run defaults: bytes 0 and 1 are set to 1, where byte 0 is the music flag
                // read elsewhere, and every other byte is 0.
                saveData[1] = 1;
                saveData[0] = 1;
                saveData[5] = saveData[4] = saveData[3] = saveData[2] = 0;
                saveData[9] = saveData[8] = saveData[7] = saveData[6] = 0;
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) { }
        // Menu reads its owner from this static field, so it is set before any Menu is built.
        Menu.owner = this;
        packMain = new PackArchive("/ma.pak", true);
        splashImage1 = packMain.getImage("/mo.png");
        splashImage2 = packMain.getImage("/sp.png");
        splashImage3 = packMain.getImage("/m8.png");
        // State 100 shows the splash images; run switches to the title after 40 ticks.
        gameState = 100;
        // The thread starts only after the initial state and frame delay are in place.
        frameDelay = 70;
        (gameThread = new Thread(this)).start();
    }

    /**
     * Stores the choice in saveData[0] (1 on, 0 off), starts or stops the level music, and writes
     * the settings record at once.
     */
    public final void setMusicEnabled(boolean flag)
    {
        if (flag)
        {
            saveData[0] = 1;
            playMusic("/bg.mid");
        } else
        {
            saveData[0] = 0;
            stopMusic();
            System.gc();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1 of ST with the current saveData. The constructor created that record,
     * and failures are ignored silently.
     */
    private void saveSettings()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {}
    }

    /**
     * Releases splash, game-over and ending pictures, loads the title picture if it is missing,
     * resets the health-related stats, and enters state 101 with title music.
     */
    public final void showTitle()
    {
        splashImage1 = null;
        splashImage2 = null;
        splashImage3 = null;
        gameOverImage = null;
        endingImage1 = null;
        System.gc();
        if (menuImage == null)
        {
            menuImage = packMain.getImage("/m.png");
        }
        resetStats();
        menuCursor = 0;
        playMusic("/tt.mid");
        gameState = 101;
    }

    /**
     * Restores per-run values: displayed health 100, combo multiplier 1, attack cap 62, and the
     * game-over image start position 30 pixels above the screen.
     */
    public final void resetStats()
    {
        healthValue = 100;
        comboMultiplier = 1;
        energyCap = 62;
        gameOverY = -30;
    }

    /**
     * Game loop. Each pass runs at most one script line, advances the state machine for gameState,
     * paints synchronously, and sleeps for what remains of frameDelay. It exits when running is
     * cleared or gameState becomes -1.
     */
    public final void run()
    {
        while (running && gameState != -1)
        {
            long startTime = System.currentTimeMillis();
            // Script lines run before the state update, so a command issued this tick (a state
            // change, a spawn) takes effect in the same frame.
            stepScript();
            tickCount++;
            switch (gameState)
            {
            // Level play advances, in order: the clear clock, queued hints, skill and transition
            // timers, bubbles, combo bookkeeping, the charge shot, skill projectiles, the camera,
            // and finally the player and on-screen sprites.
            case 11:
                clearFrames++;
                // Ten ticks make one clearSeconds unit; at the default 70 ms frame that is 0.7 s
                // of wall time, so the displayed time follows ticks rather than the clock.
                if (clearFrames == 10)
                {
                    clearSeconds++;
                    clearFrames = 0;
                }
                // The hint is cleared before showSpeechBubble moves gameState to 14, so it cannot
                // be shown twice.
                if (pendingHint >= 0)
                {
                    String hint = hintTexts[pendingHint];
                    pendingHint = -1;
                    showSpeechBubble(hint, 5000, true);
                }
                // For the first 19 ticks of a skill, the break skips the rest of level play,
                // freezing sprites and the player while the intro flash plays. Tick 20 starts the
                // shake and normal updates continue.
                if (activeSkill != 0)
                {
                    skillTimer++;
                    if (skillTimer == 20)
                    {
                        shakeTimer = 10;
                    } else
                    if (skillTimer < 20)
                    {
                        break;
                    }
                }
                // Transitions advance 2 per tick and keep input locked until their own branch
                // releases it.
                if (transitionType > 0)
                {
                    transitionTimer += 2;
                    BaseCanvas.inputLocked = true;
                    switch (transitionType)
                    {
                    // Type 1 stops at 50 and unlocks input. With stageFlag it then scrolls the
                    // story box until a confirm key switches to type 2; without stageFlag it hands
                    // over to type 2 at once.
                    case 1:
                        try
                        {
                            if (transitionTimer >= 50)
                            {
                                transitionTimer = 50;
                                BaseCanvas.inputLocked = false;
                            }
                            if (transitionTimer >= 50 && stageFlag)
                            {
                                messageBox.update();
                                break;
                            }
                            if (!stageFlag)
                            {
                                BaseCanvas.inputLocked = true;
                                transitionType = 2;
                            }
                        }
                        catch (Exception exception) { }
                        break;

                    case 2:
                        // Type 2 ends once the timer reaches half the screen height (110 for 220).
                        // With stageFlag, a 60-frame stage banner follows with input locked;
                        // otherwise play resumes immediately.
                        if (transitionTimer >= screenHeight / 2)
                        {
                            transitionType = 0;
                            if (stageFlag)
                            {
                                BaseCanvas.inputLocked = true;
                                flashTimer = 60;
                                break;
                            }
                            flashTimer = 0;
                            BaseCanvas.inputLocked = false;
                        }
                        break;

                    // Type 3, started by the R command, lets the waiting script continue when the
                    // bars meet.
                    case 3:
                        if (transitionTimer >= screenHeight / 2)
                        {
                            sceneState = 3;
                            transitionType = 0;
                        }
                        break;

                    default:
                        break;
                    }
                }
                // Bubbles advance one frame every fourth tick. Sparkles (bubbleHp at least 100)
                // expire after the last bubbleFrames image; damage markers rise 2 pixels per step
                // and expire at frame 3.
                for (int i = 0; i < bubbleActive.length; i++)
                {
                    if (!bubbleActive[i] || tickCount % 4 != 0)
                    {
                        continue;
                    }
                    bubbleFrame[i]++;
                    if (bubbleHp[i] >= 100)
                    {
                        if (bubbleFrame[i] >= bubbleFrames.length)
                        {
                            bubbleActive[i] = false;
                        }
                    } else
                    {
                        bubbleY[i] = bubbleY[i] - 2;
                        if (bubbleFrame[i] >= 3)
                        {
                            bubbleActive[i] = false;
                        }
                    }
                }

                // 700 ms without a hit ends the combo, and the best streak is kept for the results
                // screen.
                if (System.currentTimeMillis() - lastHitTime > 700L)
                {
                    if (maxCombo < comboHits)
                    {
                        maxCombo = comboHits;
                    }
                    comboHits = 0;
                }
                // The stage banner counts down here; paint reads the remaining value to choose its
                // phase.
                if (flashTimer > 0)
                {
                    flashTimer--;
                }
                // While the charge shot is active, skillOffsetY is raised toward -20, and the shot
                // drifts 12 pixels per power level per tick, e.g. 36 pixels per tick for a full
                // charge, in the direction it was fired.
                if (chargeShotTimer > 0)
                {
                    if (skillOffsetY < -20)
                    {
                        skillOffsetY += 20;
                    } else
                    {
                        skillOffsetY = -20;
                    }
                    switch (chargeShotDir)
                    {
                    case 2:
                        chargeShotX -= 12 * attackPower;
                        break;

                    case 4:
                        chargeShotX += 12 * attackPower;
                        break;

                    default:
                        break;
                    }
                    chargeShotTimer--;
                }
                // After the intro, skills 1 and 2 move their projectile 20 pixels per tick in the
                // stored direction and spend one charge per tick, while skills 3 and 4 only spend
                // charges. With no charges left the projectile image is dropped.
                if (activeSkill != 0)
                {
                    switch (activeSkill)
                    {
                    case 1:
                        if (skillCharges > 0 && skillTimer > 20)
                        {
                            switch (skillDir)
                            {
                            case 2:
                                skillX -= 20;
                                break;

                            case 4:
                                skillX += 20;
                                break;

                            default:
                                break;
                            }
                            skillCharges--;
                        }
                        break;

                    case 2:
                        if (skillCharges > 0 && skillTimer > 20)
                        {
                            switch (skillDir)
                            {
                            case 2:
                                skillX -= 20;
                                break;

                            case 4:
                                skillX += 20;
                                break;

                            default:
                                break;
                            }
                            skillCharges--;
                        }
                        break;

                    case 3:
                        if (skillCharges > 0 && skillTimer > 20)
                        {
                            skillCharges--;
                        }
                        break;

                    case 4:
                        if (skillCharges > 0 && skillTimer > 20)
                        {
                            skillCharges--;
                        }
                        break;

                    default:
                        break;
                    }
                    if (skillCharges == 0)
                    {
                        skillImage = null;
                    }
                }
                // While the charge key is held, attackMeter rises by 2 each tick up to energyCap.
                if (BaseCanvas.keyCharge)
                {
                    increaseAttackMeter();
                }
                // horizontal anchor of the camera depends on the facing direction
                int anchor = 0;
                if (player.direction == 2)
                {
                    anchor = 144;
                }
                if (player.direction == 4)
                {
                    anchor = 32;
                }
                // The camera moves the offset 1 pixel toward the facing-dependent anchor, kept
                // between 0 and -(mapCols * tileW) + screenWidth. For example, a 40-column map
                // with 16-pixel cells on a 176-pixel screen stops at -464.
                if (player.x + mapOffsetX > anchor)
                {
                    if (mapOffsetX > -(mapCols * tileW) + screenWidth)
                    {
                        mapOffsetX--;
                    }
                } else
                if (player.x + mapOffsetX < anchor && mapOffsetX < 0)
                {
                    mapOffsetX++;
                }
                // Repeating the same step lets the camera catch up at up to 2 pixels per tick.
                if (player.x + mapOffsetX > anchor)
                {
                    if (mapOffsetX > -(mapCols * tileW) + screenWidth)
                    {
                        mapOffsetX--;
                    }
                } else
                if (player.x + mapOffsetX < anchor && mapOffsetX < 0)
                {
                    mapOffsetX++;
                }
                // The player updates after the camera moves. Sprites update only while isOnScreen
                // is true, so enemies outside the view stay frozen.
                updatePlayerState();
                for (int k = 0; k < spriteCount; k++)
                {
                    if (isOnScreen(sprites[k]))
                    {
                        updateSprite(sprites[k]);
                    }
                }
                frameCounter++;
                break;

            // Speech bubble: elapsed time grows by frameDelay per tick and the bubble closes on
            // its own at speechTicks; a confirm key closes it earlier.
            case 14:
                speechTimer += frameDelay;
                speechMenu.update();
                if (speechTimer >= speechTicks)
                {
                    closeSpeechBubble();
                }
                break;

            // Dialog open: only the blink counter moves, so the world stays paused until the
            // dialog ends.
            case 15:
                if (blinkFrame++ > 3)
                {
                    blinkFrame = 0;
                }
                break;

            // Sequence started by startOpening: each picture is fetched only when its time window
            // begins and the previous one has been released by paint, keeping few large images in
            // memory at once.
            case 27:
                transitionTimer++;
                if ((transitionTimer > 0 && transitionTimer <= 15 || transitionTimer > 40) && endingImage1 == null)
                {
                    endingImage1 = packMain.getImage("/1.png");
                }
                if (transitionTimer > 15 && transitionTimer <= 40 && endingImage2 == null)
                {
                    endingImage2 = packMain.getImage("/2.png");
                }
                if (transitionTimer > 0 && transitionTimer <= 10 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/3.png");
                }
                if (transitionTimer > 10 && transitionTimer <= 15 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/3.png");
                }
                if (transitionTimer > 15 && transitionTimer <= 25 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/4.png");
                }
                if (transitionTimer > 25 && transitionTimer <= 30 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/4.png");
                }
                if (transitionTimer > 30 && transitionTimer <= 40 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/5.png");
                }
                if (transitionTimer > 40 && transitionTimer <= 45 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/6.png");
                }
                if (transitionTimer > 45 && transitionTimer <= 50 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/7.png");
                }
                if (transitionTimer > 50 && transitionTimer <= 55 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/8.png");
                }
                if (transitionTimer > 55 && transitionTimer <= 60 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/9.png");
                }
                if (transitionTimer > 60 && transitionTimer <= 110 && endingImage3 == null)
                {
                    endingImage3 = packMain.getImage("/10.png");
                }
                break;

            // Ending: every third tick the picture scrolls up by one pixel, stopping at -59, while
            // messageBox scrolls the closing text.
            case 29:
                if (tickCount % 3 == 0)
                {
                    transitionTimer--;
                    if (transitionTimer < -59)
                    {
                        transitionTimer = -59;
                    }
                }
                if (endingImage1 == null)
                {
                    endingImage1 = packMain.getImage("/ending.png");
                }
                try
                {
                    messageBox.update();
                }
                catch (Exception exception)
                {
                    System.out.println(exception.toString() + "run error!~");
                }
                break;

            // Splash: paint shows the first image for ticks 0-9, the second for 10-19, and the
            // third from 30; from tick 41 the title screen takes over.
            case 100:
                if (tickCount > 40)
                {
                    showTitle();
                }
                break;

            // Help and about pages scroll their text box every tick.
            case 105:
                messageBox.update();
                break;

            case 106:
                messageBox.update();
                break;

            default:
                break;
            }
            // Painting synchronously keeps paint's own counters (health drain, invulnerability,
            // save notice) in step with loop ticks.
            repaintNow();
            try
            {
                // Sleeps for what remains of the frame. If the work took longer than frameDelay
                // the argument is negative, Thread.sleep throws IllegalArgumentException, and the
                // catch lets the next frame start immediately.
                Thread.sleep(frameDelay - (System.currentTimeMillis() - startTime));
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Called when the canvas is hidden; the music stops, and showNotify restarts it where
     * appropriate.
     */
    protected final void hideNotify()
    {
        stopMusic();
    }

    /**
     * On return, level music resumes only during play or the in-game menu with music on. Movement
     * and charge flags are cleared because key releases during the interruption were never
     * delivered.
     */
    protected final void showNotify()
    {
        if (saveData[0] == 1 && (gameState == 11 || gameState == 18))
        {
            playMusic("/bg.mid");
        }
        BaseCanvas.keyRight = false;
        BaseCanvas.keyLeft = false;
        BaseCanvas.keyDown = false;
        BaseCanvas.keyCharge = false;
    }

    /**
     * Sums charWidth over the characters; three 7-pixel characters give 21. Used to centre banners
     * and prompts.
     */
    public static final int stringWidth(String text, Font font)
    {
        int width = 0;
        for (int index = 0; index < text.length(); index++)
        {
            width += font.charWidth(text.charAt(index));
        }

        return width;
    }

    /**
     * Draws with TOP|LEFT anchoring (20) and silently skips a null image, so callers can draw
     * optional art without checks.
     */
    public static final void drawImageSafe(Graphics graphics, Image image, int x, int y)
    {
        if (image != null)
        {
            graphics.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws text from a horizontal digit strip: for each character it clips a glyph-wide window
     * and shifts the strip left by glyph * charWidth. The caller's clip is saved first and
     * restored at the end.
     */
    public static final void drawDigitString(Graphics g, Image numImage, String text, int startX, int startY, int charWidth, int spacing)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++)
        {
            // For a one-character String, hashCode equals the character code, so '0'..'9' give
            // 48..57.
            int currentChar = text.substring(i, i + 1).hashCode();
            int posX = i * (charWidth + spacing) + startX;
            int posY = startY;
            // '/' is drawn with the glyph that follows '9'
            if (currentChar == 47)
            {
                currentChar = 58;
            }
            // For example, '7' is 55, i.e. glyph 7; with 8-pixel glyphs the strip is drawn 56
            // pixels left of the slot so only that glyph shows through the clip.
            int glyph = currentChar - 48;
            g.setClip(posX, posY, charWidth, numImage.getHeight());
            g.drawImage(numImage, posX - glyph * charWidth, posY, 20);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Mode 8192 mirrors the image horizontally: it reads the ARGB pixels, swaps each row end for
     * end, and draws them with alpha. Any other mode draws the image normally. A null image throws
     * at getWidth.
     */
    public static final void drawImageFlipped(Graphics graphics, Image image, int x, int y, int mode)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // One int per pixel is allocated on every call, e.g. 2000 for a 40x50 image, even when the
        // plain path is taken.
        int pixels[] = new int[width * height];
        switch (mode)
        {
        case 8192:
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width / 2; col++)
                {
                    int tmp = pixels[row * width + col];
                    pixels[row * width + col] = pixels[row * width + (width - col - 1)];
                    pixels[row * width + (width - col - 1)] = tmp;
                }
            }
            try
            {
                graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
            }
            catch (Exception exception) { }
            return;

        default:
            graphics.drawImage(image, x, y, 20);
            return;
        }
    }

    /**
     * Draws the string four times, each one pixel off, in outlineColor to form an outline, then
     * once in textColor on top. Anchor 20 makes (x, y) the text's top-left.
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Prepares the given skill (1..4): loads its images from packCommon, resets skillTimer, sets
     * the charge count (10, or 5 for skill 2), and places the projectile and strike anchor relative
     * to the player, with the left-facing offsets used when direction is 2.
     */
    public static final void triggerSkill(int skill)
    {
        activeSkill = skill;
        switch (activeSkill)
        {
        case 1:
            skillImage = packCommon.getImage("/s12.png");
            skillBackground = packCommon.getImage("/sbg.png");
            skillEffectImage = packCommon.getImage("/s10.png");
            skillTimer = 0;
            skillCharges = 10;
            if (player.direction == 2)
            {
                effectImage = packCommon.getImage("/s11f.png");
                skillX = player.x - 10;
            } else
            {
                effectImage = packCommon.getImage("/s11.png");
                skillX = player.x + 10;
            }
            skillY = player.y - 20;
            skillOffsetX = player.x - 16;
            skillOffsetY = player.y - 20;
            skillDir = player.direction;
            return;

        case 2:
            skillImage = packCommon.getImage("/s22.png");
            skillBackground = packCommon.getImage("/sbg.png");
            skillEffectImage = packCommon.getImage("/s20.png");
            skillTimer = 0;
            skillCharges = 5;
            if (player.direction == 2)
            {
                effectImage = packCommon.getImage("/s21f.png");
                skillX = player.x - 50;
            } else
            {
                effectImage = packCommon.getImage("/s21.png");
                skillX = player.x + 10;
            }
            skillY = player.y - 20;
            skillOffsetX = player.x - 16;
            skillOffsetY = player.y - 20;
            skillDir = player.direction;
            return;

        case 3:
            skillBackground = packCommon.getImage("/sbg.png");
            skillEffectImage = packCommon.getImage("/s30.png");
            skillTimer = 0;
            skillCharges = 10;
            if (player.direction == 2)
            {
                effectImage = packCommon.getImage("/s31.png");
                skillOffsetX = player.x - 85;
            } else
            {
                effectImage = packCommon.getImage("/s31.png");
                skillOffsetX = player.x + 50;
            }
            skillOffsetY = player.y - 20;
            skillDir = player.direction;
            return;

        case 4:
            skillBackground = packCommon.getImage("/sbg.png");
            skillEffectImage = packCommon.getImage("/s40.png");
            skillTimer = 0;
            skillCharges = 10;
            if (player.direction == 2)
            {
                effectImage = packCommon.getImage("/s41f.png");
                skillOffsetX = player.x - 110;
            } else
            {
                effectImage = packCommon.getImage("/s41.png");
                skillOffsetX = player.x;
            }
            skillOffsetY = player.y - 20;
            skillDir = player.direction;
            break;

        default:
            break;
        }
    }

    /**
     * Cuts an image into tileWidth x tileHeight tiles in row-major order. Each tile is drawn into a
     * white buffer at a negative offset so the wanted cell lands at the origin, then pure white
     * becomes transparent. Partial tiles at the right or bottom edge are dropped by integer
     * division, and a null image yields null.
     */
    public static final Image[] splitImage(Image image, int tileWidth, int tileHeight)
    {
        if (image == null)
        {
            return null;
        }
        // offset steps back one tile width per tile: its remainder by the image width gives the x
        // shift and its quotient the row. For a 32-pixel-wide sheet of 8-pixel tiles, offsets 0,
        // -8, -16, -24 shift x in row 0, and -32 gives x 0 and y -tileHeight for row 1.
        int offset = 0;
        int columns = image.getWidth() / tileWidth;
        int rows = image.getHeight() / tileHeight;
        Image[] tiles = new Image[columns * rows];
        int pixels[] = new int[tileWidth * tileHeight];
        Image buffer = Image.createImage(tileWidth, tileHeight);
        for (int n = 0; n < columns * rows; n++)
        {
            int srcX = offset % image.getWidth();
            int srcY = offset / image.getWidth() * tileHeight;
            Graphics graphics = buffer.getGraphics();
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            graphics.drawImage(image, srcX, srcY, 0);
            buffer.getRGB(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
            // white pixels become transparent
            for (int p = 0; p < pixels.length; p++)
            {
                if (pixels[p] == -1)
                {
                    pixels[p] = 0;
                }
            }

            tiles[n] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
            offset -= tileWidth;
        }

        return tiles;
    }

    /**
     * Splits text into lines for smallFont, breaking at '\n' or when the running width reaches
     * width. The newline is dropped, while the character that overflowed begins the next line
     * without its width being counted there. With 6-pixel characters and width 20, the fourth
     * character reaches 24, so the first line holds three characters.
     */
    public static final String[] wrapText(String text, int width)
    {
        int lineStart = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        // The appended newline flushes the last partial line into the vector.
        text = text + '\n';
        for (int index = 0; index < text.length(); index++)
        {
            if ((lineWidth += smallFont.charWidth(text.charAt(index))) >= width || text.charAt(index) == '\n')
            {
                vector.addElement(new String(text.substring(lineStart, index)));
                lineStart = index;
                if (text.charAt(index) == '\n')
                {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }

        String lines[] = new String[vector.size()];
        for (int line = 0; line < vector.size(); line++)
        {
            lines[line] = (String)vector.elementAt(line);
        }

        return lines;
    }

    /**
     * Loads the game archive and sprite tables. It then either starts a new run with /start.s, or,
     * when recordMode is true and a save exists, restores variables, stats and player fields and
     * queues commands that reload the saved pack and script.
     */
    public final void startGame(boolean recordMode)
    {
        // State 13 shows the loading screen, and repaintNow puts it up before the slow archive
        // load.
        gameState = 13;
        repaintNow();
        packMain = new PackArchive("/oe.pak", true);
        spriteData = packMain.getData("/x.spr");
        // The entry count is big-endian: the high byte shifted left by 8, or-ed with the low byte
        // masked to 0..255.
        int entryCount = spriteData[0] << 8 | spriteData[1] & 0xff;
        spriteNames = new String[entryCount];
        spriteKeys = new String[entryCount];
        loadStringPairs("/x.sps", entryCount, spriteNames, spriteKeys);
        transitionTimer = 0;
        running = true;
        inputEnabled = true;
        mapOffsetY = 0;
        mapOffsetX = 0;
        gameState = 13;
        repaintNow();
        // scriptLines must exist before runScript or appendScriptLine touch it.
        initVectors();
        GameCanvas.recordMode = recordMode;
        if (!recordMode)
        {
            cacheNext = 0;
            // Fresh background slots, so images from a previous run are not reused.
            mapImages = new Image[imageSlotCount];
            mapImageX = new int[imageSlotCount];
            mapImageY = new int[imageSlotCount];
            mapImageNames = new String[imageSlotCount];
            try
            {
                // A new game starts with the skills stored in the settings record, which
                // startEnding copies there.
                skillUnlocked[0] = saveData[2];
                skillUnlocked[1] = saveData[3];
                skillUnlocked[2] = saveData[4];
                skillUnlocked[3] = saveData[5];
            }
            catch (Exception e)
            {
                System.out.println("error");
                skillUnlocked[0] = 0;
                skillUnlocked[1] = 0;
                skillUnlocked[2] = 0;
                skillUnlocked[3] = 0;
            }
            // sceneState 3 lets stepScript begin the freshly loaded start.s on the next tick.
            runScript(packMain, "/start.s");
            sceneState = 3;
            return;
        }
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("Ssss", true);
            // With no save record, this falls back to a plain new game.
            if (recordStore.getNumRecords() <= 0)
            {
                cacheNext = 0;
                mapImages = new Image[imageSlotCount];
                mapImageX = new int[imageSlotCount];
                mapImageY = new int[imageSlotCount];
                mapImageNames = new String[imageSlotCount];
                runScript(packMain, "/start.s");
                sceneState = 3;
                recordStore.closeRecordStore();
                return;
            }
            // sceneState 5 keeps stepScript idle while the save is applied.
            sceneState = 5;
            scriptLines.removeAllElements();
            currentPack = " ";
            showLoadingBanner("");
            repaintNow();
            byte record[] = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            // Fields are read in exactly the order saveGame writes them; a change to either side
            // must be mirrored in the other.
            short count = dis.readShort();
            for (int n = 0; n < count; n++)
            {
                // Variable values come first, preceded by their count.
                variableValues[n] = dis.readInt();
            }
            // The player and shared HUD images are rebuilt as on a fresh start before the saved
            // fields are applied.
            player = null;
            System.gc();
            try
            {
                player = new Player(0);
            }
            catch (Exception exception)
            {
                System.out.println(exception.toString());
            }
            player.kind = 1;
            effectSheet = packMain.getImage("/wh.png");
            healthBarImage = packMain.getImage("/bar.png");
            scrollButtonImage = packMain.getImage("/m2.png");
            prevButtonImage = packMain.getImage("/m1.png");
            yesImage = packMain.getImage("/yes.png");
            noImage = packMain.getImage("/no.png");
            numberImages = splitImage(packMain.getImage("/number.png"), 8, 10);
            iconImage = packMain.getImage("/Icon.png");
            frameTiles = splitImage(packMain.getImage("/r01.png"), 8, 8);
            bubbleFrames = splitImage(packMain.getImage("/xg.png"), 20, 20);
            packCommon = new PackArchive("/co.pak", true);
            mapOffsetX = dis.readShort();
            mapOffsetY = dis.readShort();
            healthValue = dis.readShort();
            comboMultiplier = dis.readShort();
            energyCap = dis.readShort();
            player.lives = dis.readByte();
            player.hp = dis.readShort();
            player.x = dis.readShort();
            player.y = dis.readShort();
            player.cameraX = dis.readShort();
            player.cameraY = dis.readShort();
            player.state = dis.readShort();
            player.viewX = dis.readShort();
            player.viewY = dis.readShort();
            player.direction = dis.readShort();
            player.frame = dis.readShort();
            player.frameTimer = dis.readShort();
            player.animIndex = dis.readShort();
            player.animTimer = dis.readShort();
            player.stepDir = dis.readByte();
            totalScore = dis.readLong();
            clearSeconds = dis.readShort();
            clearFrames = dis.readShort();
            skillUnlocked[0] = dis.readByte();
            skillUnlocked[1] = dis.readByte();
            skillUnlocked[2] = dis.readByte();
            skillUnlocked[3] = dis.readByte();
            stagePlaced = dis.readInt();
            stageCollected = dis.readInt();
            // Strings are a one-byte length followed by that many bytes, decoded with the platform
            // default encoding.
            byte packBytes[] = new byte[dis.readByte()];
            dis.read(packBytes);
            scriptPack = new String(packBytes);
            byte commandBytes[] = new byte[dis.readByte()];
            dis.read(commandBytes);
            lastCommand = new String(commandBytes);
            byte scriptBytes[] = new byte[dis.readByte()];
            dis.read(scriptBytes);
            String scriptName = new String(scriptBytes);
            // remember the saved position so the stage intro can restore it
            savedMapX = mapOffsetX;
            savedMapY = mapOffsetY;
            savedPlayerX = player.x;
            savedPlayerY = player.y;
            savedTargetX = player.cameraX;
            savedTargetY = player.cameraY;
            savedPlayerDir = player.stepDir;
            restoreFlag = true;
            // The two queued lines become the whole program: M reloads the saved pack, then 6 runs
            // the saved script from its start, and startNextStage later puts the saved position
            // back.
            scriptPos = 0;
            playMusic("/bg.mid");
            appendScriptLine("M" + scriptPack);			//加载地图
            appendScriptLine("6" + scriptName);					//执行脚本
            dis.close();
            recordStore.closeRecordStore();
        }
        catch (Exception exception1) { }
        System.gc();
        // Setting sceneState 3 after the try releases the interpreter even when reading stopped
        // part-way.
        sceneState = 3;
    }

    /**
     * Parses '|'-terminated fields that alternate between the two arrays, so "a|b|c|d|" gives
     * names {a, c} and descriptions {b, d}. Text after the last '|' is ignored, and each array
     * needs room for half the fields.
     */
    private void loadStringPairs(String resourcePath, int expectedCount, String[] names, String descriptions[])
    {
        String data = packMain.getText(resourcePath);
        int recordIndex = 0;
        int fieldStart = 0;
        for (int i = 0; i < data.length(); i++)
        {
            if (data.charAt(i) == '|')
            {
                if (recordIndex % 2 == 0)
                {
                    names[recordIndex / 2] = new String(data.substring(fieldStart, i));
                } else
                {
                    descriptions[recordIndex / 2] = new String(data.substring(fieldStart, i));
                }
                recordIndex++;
                fieldStart = i + 1;
            }
        }

    }

    /**
     * Drops the sliced-image cache and also replaces the sprite array with 30 empty slots, so the
     * previous map's sprites go with it.
     */
    public static final void clearImageCache()
    {
        sprites = new Sprite[30];
        cacheKeys = null;
        cacheImages = null;
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Returns the sliced frames of path: on first use it slices and stores them, and later calls
     * return the stored array. Keys match by exact string comparison, entries persist until
     * clearImageCache, and at most cacheSize (50) distinct paths fit.
     */
    public static final Image[] loadCachedImages(PackArchive pack, String path, int frameWidth, int frameHeight)
    {
        int found = -1;
        for (int slot = 0; slot < cacheCount; slot++)
        {
            if (path.compareTo(cacheKeys[slot]) == 0)
            {
                found = slot;
                break;
            }
        }

        if (found == -1)
        {
            cacheKeys[cacheCount] = path;
            cacheImages[cacheCount] = splitImage(pack.getImage(path), frameWidth, frameHeight);
            cacheCount++;
            return cacheImages[cacheCount - 1];
        } else
        {
            return cacheImages[found];
        }
    }

    /**
     * Points packMain at the archive named currentLevel unless it is already loaded. A reload
     * first frees the tile images and the sliced cache so two archives are not held together;
     * sceneState 4 pauses the interpreter meanwhile.
     */
    public final void loadLevel(String currentLevel)
    {
        gameState = 13;
        sceneState = 4;
        this.currentLevel = currentLevel;
        if (currentPack.compareTo(currentLevel) == 0)
        {
            return;
        } else
        {
            clearTiles();
            clearImageCache();
            packMain = null;
            System.gc();
            currentPack = currentLevel;
            packMain = new PackArchive(currentLevel, true);
            sceneState = 3;
            return;
        }
    }

    /**
     * Returns the next signed byte of mapData and advances readPos; callers mask or take Math.abs
     * as needed.
     */
    public final byte readByte()
    {
        byte ret = mapData[readPos];
        readPos++;
        return ret;
    }

    /**
     * Serialises the run into record 1 of Ssss: variables, map offsets, stats, a fixed list of
     * player fields, score, clear time, skill flags, totals and three length-prefixed strings
     * (pack, last 0 command, current script). Any exception aborts the save silently.
     */
    public final void saveGame()
    {
        try
        {
            ByteArrayOutputStream basos = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(basos);
            data.writeShort(variableCount);
            for (int i = 0; i < variableCount; i++)
            {
                data.writeInt(variableValues[i]);
            }
            data.writeShort(mapOffsetX);
            data.writeShort(mapOffsetY);
            data.writeShort(healthValue);
            data.writeShort(comboMultiplier);
            data.writeShort(energyCap);
            data.writeByte(player.lives);
            data.writeShort(player.hp);
            data.writeShort(player.x);
            data.writeShort(player.y);
            data.writeShort(player.cameraX);
            data.writeShort(player.cameraY);
            data.writeShort(player.state);
            data.writeShort(player.viewX);
            data.writeShort(player.viewY);
            data.writeShort(player.direction);
            data.writeShort(player.frame);
            data.writeShort(player.frameTimer);
            data.writeShort(player.animIndex);
            data.writeShort(player.animTimer);
            data.writeByte(player.stepDir);
            data.writeLong(totalScore);
            data.writeShort(clearSeconds);
            data.writeShort(clearFrames);
            data.writeByte(skillUnlocked[0]);
            data.writeByte(skillUnlocked[1]);
            data.writeByte(skillUnlocked[2]);
            data.writeByte(skillUnlocked[3]);
            data.writeInt(stagePlaced);
            data.writeInt(stageCollected);
            // The length is written as one byte of the String length, and startGame reads that
            // many bytes back.
            data.writeByte(scriptPack.length());
            data.write(scriptPack.getBytes());
            data.writeByte(lastCommand.length());
            data.write(lastCommand.getBytes());
            data.writeByte(mapName.length());
            data.write(mapName.getBytes());

            RecordStore recordStore = RecordStore.openRecordStore("Ssss", true);
            // Record 1 is overwritten when it exists and is created otherwise.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, basos.toByteArray(), 0, basos.toByteArray().length);
            } else
            {
                recordStore.addRecord(basos.toByteArray(), 0, basos.toByteArray().length);
            }
            data.close();
            recordStore.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * Loads map file mapFile with tile sheet pngName. It may first show the next-stage purchase
     * form, then resets the camera, sprites and caches, parses the header, cell bytes and trigger
     * table, and slices the tile sheet.
     */
    public final boolean loadScene(String mapFile, String pngName)
    {
        pendingPng = pngName;
        if (pendingPng.compareTo("/1.png") == 0 || pendingPng.compareTo("/2.png") == 0)
        {
            sceneState = 4;
        }
        // Runs before the resets while pendingPng already holds the sheet name that commandAction
        // will test.
        checkNextStage();
        sceneState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        cacheNext = 0;
        scrollTileX = 0;
        spriteCount = 0;
        // Remembers which script built this map so that a save can run it again.
        mapName = currentScript;
        triggerScripts = null;
        clearImageCache();
        mapImages = null;
        tileSlices = null;
        System.gc();
        spriteSerial = 0;
        autoMoveSteps = 0;
        BaseCanvas.keyRight = false;
        BaseCanvas.keyLeft = false;
        player.reset();
        readPos = 0;
        mapData = packMain.getData(mapFile);
        mapDecoded = new byte[mapData.length];
        for (int i = 0; i < mapData.length; i++)
        {
            mapDecoded[i] = (byte)Math.abs(mapData[i]);
        }

        mapCols = readByte();
        mapRows = readByte();
        tileW = readByte();
        tileH = readByte();
        mapLayer = new byte[mapCols][mapRows];
        mapFlags = new byte[mapCols][mapRows];
        // Each cell is two bytes, row by row. The absolute values go to mapLayer and mapFlags,
        // while mapData keeps the signs isPassable reads. For example, cell (3, 2) of a 10-column
        // map is index 23, at bytes 50 and 51.
        for (int row = 0; row < mapRows; row++)
        {
            for (int column = 0; column < mapCols; column++)
            {
                mapLayer[column][row] = (byte)Math.abs(mapData[readPos]);
                readPos++;
                mapFlags[column][row] = (byte)Math.abs(mapData[readPos]);
                readPos++;
            }
        }
        // Trigger table: a count, then for each entry a big-endian 16-bit cell index, a name
        // length and the name. advanceMovement runs /<name> when the player steps onto that cell.
        byte triggerCount = readByte();
        triggerScripts = new String[triggerCount];
        triggerCells = new int[triggerCount];
        int entry = 0;
        for (int trigger = 0; trigger < triggerCount; trigger++)
        {
            int cell = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            triggerCells[entry] = cell;
            String name = new String(mapData, readPos, nameLength);
            readPos += nameLength;
            triggerScripts[entry] = name;
            entry++;
        }

        // One byte after the table is skipped.
        readByte();
        loadTileImage(pendingPng);
        // Sheet width in tiles, used by drawMap to turn a cell value into a source rectangle.
        tileCols = tileSheet.getWidth() / tileW;
        sceneState = 3;
        return true;
    }

    /**
     * Releases both tile images so a new sheet can be loaded without the old one still held.
     */
    public final void clearTiles()
    {
        tileSlices = null;
        tileSheet = null;
    }

    /**
     * Frees the old sheet, looks the new one up in packMain and then packCommon, and keeps both
     * the whole sheet and its tileW x tileH slices.
     */
    public final void loadTileImage(String path)
    {
        clearTiles();
        System.gc();
        Image image;
        if ((image = packMain.getImage(path)) == null)
        {
            image = packCommon.getImage(path);
        }
        tileSlices = splitImage(image, tileW, tileH);
        tileSheet = image;
    }

    /**
     * Maps a cell index to its trigger-table entry, or -1 when the cell has no script; entries
     * with a null name are skipped.
     */
    public final int findTrigger(int cell)
    {
        for (int entry = 0; entry < triggerCells.length; entry++)
        {
            if (cell == triggerCells[entry] && triggerScripts[entry] != null)
            {
                return entry;
            }
        }

        return -1;
    }

    /**
     * Accepts key codes -6, -5 and KEY_NUM5 as confirmation.
     */
    public static final boolean isConfirmKey(int keyCode)
    {
        if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5)
        {
            return false;
        }
        return true;
    }

    /**
     * Dispatches a key by gameState. Nothing happens while BaseCanvas.inputLocked is set, which
     * loading, transitions and banners use to block the player.
     */
    public final void keyPressed(int keyCode)
    {
        if (BaseCanvas.inputLocked)
        {
            return;
        }
        switch (gameState)
        {
        // Level play ignores keys while the player is dead or during a scripted walk.
        case 11:
            if (player.hp <= 0)
            {
                return;
            }
            if (autoMoveSteps > 0)
            {
                return;
            }
            // A confirm key once the intro has fully opened starts the closing transition; the
            // same key is then also handled as a normal action below.
            if (transitionType > 0)
            {
                switch (transitionType)
                {
                case 1:
                    if (transitionTimer >= 50 && isConfirmKey(keyCode))
                    {
                        BaseCanvas.inputLocked = true;
                        transitionType = 2;
                    }
                    break;

                default:
                    break;
                }
            }
            switch (keyCode)
            {
            // Key -7 pauses in state 109, where run has no branch so the world stops; the same key
            // resumes.
            case -7:
                gameState = 109;
                break;

            // Key -6 opens the in-game menu.
            case -6:
                openGameMenu();
                break;

            // Attack. On the ground, presses within 700 ms of lastAttackTime count 1, 2, 3 for a
            // three-hit chain using attack types 0, 1, 2, after which the count restarts; a slower
            // press restarts at 1.
            case -5:
            case KEY_NUM5:
                if (!player.canAct())
                {
                    return;
                }
                if (player.state == 0)
                {
                    if (System.currentTimeMillis() - lastAttackTime < 700L)
                    {
                        tapCount++;
                    } else
                    {
                        tapCount = 1;
                    }
                    if (tapCount == 1)
                    {
                        player.attack((byte)0);
                        break;
                    }
                    if (tapCount == 2)
                    {
                        player.attack((byte)1);
                        break;
                    }
                    if (tapCount == 3)
                    {
                        tapCount = 0;
                        player.attack((byte)2);
                    }
                    break;
                }
                // In the air (states 1-3) the press becomes an air attack in state 3 with a fixed
                // 9-frame attack.
                if (player.state != 1 && player.state != 2 && player.state != 3)
                {
                    break;
                }
                player.setState((byte)3);
                player.frame = 0;
                player.attackFrames = 9;
                player.phase = 3;
                player.airAttack = true;
                player.attackTime = 0L;
                break;

            // Move right. A second press within 500 ms while already facing right on the ground
            // switches to state 8, the dash. Movement code 2 makes scrollMap decrease mapOffsetX.
            case -4:
            case KEY_NUM6:
                if (!player.canAct())
                {
                    return;
                }
                BaseCanvas.keyRight = true;
                if (System.currentTimeMillis() - lastMoveKeyTime < 500L && player.state != 3 && player.state != 1 && player.state != 2 && player.direction == 4)
                {
                    player.setState((byte)8);
                }
                lastMoveKeyTime = System.currentTimeMillis();
                player.direction = 4;
                advanceMovement(2, player.walkSpeed);
                break;

            // Move left mirrors the right key, with facing direction 2 and movement code 4.
            case -3:
            case KEY_NUM4:
                if (!player.canAct())
                {
                    return;
                }
                BaseCanvas.keyLeft = true;
                if (System.currentTimeMillis() - lastMoveKeyTime < 500L && player.state != 3 && player.state != 1 && player.state != 2 && player.direction == 2)
                {
                    player.setState((byte)8);
                }
                lastMoveKeyTime = System.currentTimeMillis();
                player.direction = 2;
                advanceMovement(4, player.walkSpeed);
                break;

            // Down enters state 17 unless the player is jumping. In that state checkCollisionHit
            // cuts any hit to 1 damage, and keyReleased returns the player to state 0.
            case -2:
            case KEY_NUM8:
                if (!player.canAct())
                {
                    return;
                }
                if (player.state == 1 || player.state == 2)
                {
                    break;
                }
                BaseCanvas.keyDown = true;
                player.setState((byte)17);
                break;

            // Up. From the ground it starts a jump (state 1); pressed again during state 1 it
            // starts a second jump (state 2); during state 2 it is ignored.
            case -1:
            case KEY_NUM2:
                if (!player.canAct())
                {
                    return;
                }
                if (player.state != 2)
                {
                    player.setControllable(false);
                    if (player.state != 1)
                    {
                        player.setState((byte)1);
                        break;
                    }
                    player.setControllable(true);
                    player.setState((byte)2);
                }
                break;

            // KEY_POUND opens the add-life purchase form.
            case 35:
                showAddLifeForm();
                break;

            // KEY_STAR on the ground starts charging (state 9); run fills attackMeter while
            // keyCharge stays set.
            case KEY_STAR:
                if (player.state == 0)
                {
                    player.setControllable(false);
                    BaseCanvas.keyCharge = true;
                    player.setState((byte)9);
                }
                break;

            // Keys 1, 3, 7 and 9 fire skills 1-4 from the ground when unlocked and energy is above
            // 12, spending 12. Energy 13 allows one use; energy 12 allows none.
            case KEY_NUM1:
                if (player.state == 0 && skillUnlocked[0] == 1 && energy > 12)
                {
                    energy -= 12;
                    player.skillId = 1;
                    player.setState((byte)18);
                    player.setControllable(false);
                }
                break;

            case KEY_NUM3:
                if (player.state == 0 && skillUnlocked[1] == 1 && energy > 12)
                {
                    energy -= 12;
                    player.skillId = 2;
                    player.setState((byte)18);
                    player.setControllable(false);
                }
                break;

            case KEY_NUM7:
                if (player.state == 0 && skillUnlocked[2] == 1 && energy > 12)
                {
                    energy -= 12;
                    player.skillId = 3;
                    player.setState((byte)18);
                    player.setControllable(false);
                }
                break;

            case KEY_NUM9:
                if (player.state == 0 && skillUnlocked[3] == 1 && energy > 12)
                {
                    energy -= 12;
                    player.skillId = 4;
                    player.setState((byte)18);
                    player.setControllable(false);
                }
                break;

            default:
                break;
            }
            return;

        // Any key in state 12 resumes play.
        case 12:
            sceneState = 3;
            gameState = 11;
            return;

        case 14:
            if (isConfirmKey(keyCode))
            {
                closeSpeechBubble();
                return;
            }
            break;

        // Confirm or down advances the dialog two lines; past the end play resumes and the script
        // continues.
        case 15:
            if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8)
            {
                break;
            }
            dialogScroll += 2;
            if (dialogScroll >= dialogLines.length)
            {
                previousState = 12;
                sceneState = 3;
                gameState = 11;
                return;
            }
            break;

        // The in-game menu receives every key; -7 also closes it and resumes play.
        case 18:
            activeMenu.handleKey(keyCode);
            if (keyCode == -7)
            {
                activeMenu = null;
                System.gc();
                gameState = 11;
                return;
            }
            break;

        case 26:
            return;

        // Confirm skips the sequence from startOpening. Counters are reset, the game archive,
        // player and HUD art are rebuilt as on a fresh start, and stage 1 is entered with the same
        // M and 6 commands the sequence runs at its end.
        case 27:
            if (isConfirmKey(keyCode))
            {
                try
                {
                    collectedCount = 0;
                    placedCount = 0;
                    stageCollected = 0;
                    stagePlaced = 0;
                    gameState = 13;
                    endingImage1 = null;
                    endingImage2 = null;
                    endingImage3 = null;
                    skipImage = null;
                    packMain = new PackArchive("/oe.pak", true);
                    player = null;
                    System.gc();
                    try
                    {
                        player = new Player(0);
                    }
                    catch (Exception exception)
                    {
                        System.out.println(exception.toString());
                    }
                    player.kind = 1;
                    effectSheet = packMain.getImage("/wh.png");
                    healthBarImage = packMain.getImage("/bar.png");
                    scrollButtonImage = packMain.getImage("/m2.png");
                    prevButtonImage = packMain.getImage("/m1.png");
                    yesImage = packMain.getImage("/yes.png");
                    noImage = packMain.getImage("/no.png");
                    numberImages = splitImage(packMain.getImage("/number.png"), 8, 10);
                    iconImage = packMain.getImage("/Icon.png");
                    frameTiles = splitImage(packMain.getImage("/r01.png"), 8, 8);
                    bubbleFrames = splitImage(packMain.getImage("/xg.png"), 20, 20);
                    packCommon = new PackArchive("/co.pak", true);
                    System.gc();
                    sceneState = 4;
                    executeCommand("M/1.pak");
                    executeCommand("6/1.s");
                    playMusic("/bg.mid");
                    sceneState = 3;
                    return;
                }
                catch (Exception exception1)
                {
                    return;
                }
            }
            break;

        // Results screen: confirm releases its images and runs go<n>.s for the next stage; stage 2
        // runs /go3.s.
        case 28:
            if (isConfirmKey(keyCode))
            {
                backgroundImage = null;
                scoreBackground = null;
                System.gc();
                sceneState = 4;
                executeCommand("6/go" + (stageNumber + 1) + ".s");
                sceneState = 3;
                return;
            }
            break;

        case 29:
            if (keyCode == -7)
            {
                returnToMenu();
                return;
            }
            break;

        // The network menu and its connection submenu each step back one level on -7.
        case 36:
            listMenu.handleKey(keyCode);
            if (keyCode == -7)
            {
                gameState = 18;
                listMenu = null;
                return;
            }
            break;

        case 37:
            subMenu.handleKey(keyCode);
            if (keyCode == -7)
            {
                gameState = 36;
                subMenu = null;
                return;
            }
            break;

        // Press-key title: confirm loads the title-menu art and enters state 108.
        case 101:
            if (isConfirmKey(keyCode))
            {
                menuImage = packMain.getImage("/menu.png");
                backgroundImage = packMain.getImage("/bg.png");
                menuFrameImage = packMain.getImage("/kuang.png");
                menuFontImages = splitImage(packMain.getImage("/menufont.png"), 53, 13);
                menuIconImages = new Image[4];
                menuIconImages[0] = packMain.getImage("/m1.png");
                menuIconImages[1] = packMain.getImage("/m2.png");
                menuIconImages[2] = packMain.getImage("/m3.png");
                menuIconImages[3] = packMain.getImage("/m4.png");
                // The help and about pages draw their text box with frameTiles and the exit hint with
                // noImage, which a game loads and resetGameState drops again.
                frameTiles = splitImage(packMain.getImage("/r01.png"), 8, 8);
                noImage = packMain.getImage("/no.png");
                gameState = 108;
            }
            repaint();
            return;

        // Game over accepts keys only after the image has slid down to y 100.
        case 102:
            if (gameOverY < 100)
            {
                return;
            }
            returnToMenu();
            return;

        case 103:
            return;

        case 105:
            if (keyCode == -7)
            {
                showTitle();
                return;
            }
            break;

        case 106:
            if (keyCode == -7)
            {
                showTitle();
                return;
            }
            break;

        // Title menu: up and down wrap the cursor, and confirm acts on the selected row.
        case 108:
            switch (keyCode)
            {
            case -2:
            case KEY_NUM8:
                menuCursor = menuCursor + 1 > 5 ? 0 : menuCursor + 1;
                break;

            case -1:
            case KEY_NUM2:
                menuCursor = menuCursor - 1 < 0 ? 5 : menuCursor - 1;
                break;

            default:
                break;
            }
            if (isConfirmKey(keyCode))
            {
                switch (menuCursor)
                {
                // New game: the menu art is released before startGame loads the level archive.
                // gameState 99 has no branch in run or paint, so the screen holds until a script
                // command picks a state.
                case 0:
                    menuImage = null;
                    backgroundImage = null;
                    menuFrameImage = null;
                    menuFontImages[0] = null;
                    menuFontImages[1] = null;
                    menuFontImages[2] = null;
                    menuFontImages[3] = null;
                    menuFontImages[4] = null;
                    menuFontImages[5] = null;
                    menuIconImages[0] = null;
                    menuIconImages[1] = null;
                    menuIconImages[2] = null;
                    menuIconImages[3] = null;
                    System.gc();
                    startGame(false);
                    gameState = 99;
                    return;

                // Continue: same as a new game, but startGame resumes from the save when one
                // exists.
                case 1:
                    menuImage = null;
                    backgroundImage = null;
                    menuFrameImage = null;
                    menuFontImages[0] = null;
                    menuFontImages[1] = null;
                    menuFontImages[2] = null;
                    menuFontImages[3] = null;
                    menuFontImages[4] = null;
                    menuFontImages[5] = null;
                    menuIconImages[0] = null;
                    menuIconImages[1] = null;
                    menuIconImages[2] = null;
                    menuIconImages[3] = null;
                    System.gc();
                    startGame(true);
                    gameState = 99;
                    return;

                // Sound toggle: flips saveData[0], uses the title music, and stores the setting.
                case 2:
                    if (saveData[0] == 1)
                    {
                        saveData[0] = 0;
                        stopMusic();
                    } else
                    {
                        saveData[0] = 1;
                        playMusic("/tt.mid");
                    }
                    saveSettings();
                    return;

                // Help: releases menu art and shows the wrapped help text in a non-interactive box
                // under state 105.
                case 3:
                    menuImage = null;
                    menuFrameImage = null;
                    menuFontImages[0] = null;
                    menuFontImages[1] = null;
                    menuFontImages[2] = null;
                    menuFontImages[3] = null;
                    menuFontImages[4] = null;
                    menuFontImages[5] = null;
                    menuIconImages[0] = null;
                    menuIconImages[1] = null;
                    menuIconImages[2] = null;
                    menuIconImages[3] = null;
                    System.gc();
                    String helpLines[] = wrapText(helpTexts[0], screenWidth - 30);
                    messageBox = new Menu(null, helpLines, 1, 39, 8, 1, screenWidth - 2);
                    messageBox.showCursor = false;
                    messageBox.showArrows = false;
                    messageBox.textMode = true;
                    gameState = 105;
                    return;

                case 4:
                    menuImage = null;
                    menuFrameImage = null;
                    menuFontImages[0] = null;
                    menuFontImages[1] = null;
                    menuFontImages[2] = null;
                    menuFontImages[3] = null;
                    menuFontImages[4] = null;
                    menuFontImages[5] = null;
                    menuIconImages[0] = null;
                    menuIconImages[1] = null;
                    menuIconImages[2] = null;
                    menuIconImages[3] = null;
                    System.gc();
                    String aboutLines[] = wrapText(aboutTexts[0], screenWidth - 30);
                    messageBox = new Menu(null, aboutLines, 1, 39, 8, 1, screenWidth - 2);
                    messageBox.showCursor = false;
                    messageBox.showArrows = false;
                    messageBox.textMode = true;
                    gameState = 106;
                    return;

                // Exit: clears running so the loop ends, then leaves the MIDlet.
                case 5:
                    stopMusic();
                    System.gc();
                    running = false;
                    GameMidlet.exit();
                    return;

                default:
                    break;
                }
            }
            break;

        case 109:
            if (keyCode == -7)
            {
                gameState = 11;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Releasing any key ends movement, guard and charge. Releasing from state 9 fires by meter
     * level: 48+ gives power 3 for 20 frames, 32+ power 2 for 12, 16+ power 1 for 8, and below 16
     * nothing fires. Holding for 20 ticks reaches 40 and fires at power 2.
     */
    protected final void keyReleased(int keyCode)
    {
        if (gameState == 11)
        {
            if (autoMoveSteps > 0)
            {
                return;
            }
            switch (player.state)
            {
            case 9:
                if (attackMeter >= 48)
                {
                    chargeShotTimer = 20;
                    if (player.direction == 2)
                    {
                        chargeShotX = player.x + 40;
                    } else
                    {
                        chargeShotX = player.x - 110;
                    }
                    chargeShotDir = player.direction;
                    shakeTimer = 10;
                    attackPower = 3;
                    energyCap = 62;
                    break;
                }

                if (attackMeter >= 32)
                {
                    chargeShotTimer = 12;
                    if (player.direction == 2)
                    {
                        chargeShotX = player.x - 25;
                    } else
                    {
                        chargeShotX = player.x + player.width;
                    }
                    chargeShotDir = player.direction;
                    shakeTimer = 10;
                    attackPower = 2;
                    energyCap = 62;
                    break;
                }
                if (attackMeter >= 16)
                {
                    chargeShotTimer = 8;
                    if (player.direction == 2)
                    {
                        chargeShotX = player.x - 25;
                    } else
                    {
                        chargeShotX = player.x + 5;
                    }
                    chargeShotDir = player.direction;
                    shakeTimer = 10;
                    attackPower = 1;
                    energyCap = 62;
                }
                break;

            case 17:
                player.setState((byte)0);
                break;

            default:
                break;
            }
        }
        if (BaseCanvas.keyDown)
        {
            System.currentTimeMillis();
        }
        BaseCanvas.keyRight = false;
        BaseCanvas.keyLeft = false;
        BaseCanvas.keyDown = false;
        BaseCanvas.keyCharge = false;
        // The meter always empties on release, so the next charge starts from 0.
        attackMeter = 0;
    }

    /**
     * Callback for all three menus, told apart by identity: subMenu sets serverIndex, listMenu
     * issues requests or opens forms, and activeMenu handles the in-game rows passed in index.
     */
    public final void menuSelected(Object source, int eventType, int index)
    {
        if (source == subMenu)
        {
            switch (subMenu.getSelected())
            {
            case 0:
                serverIndex = 0;
                subMenu = null;
                gameState = 36;
                break;

            case 1:
                serverIndex = 1;
                subMenu = null;
                gameState = 36;
                break;

            default:
                break;
            }
            return;
        }
        if (source == listMenu)
        {
            switch (listMenu.getSelected())
            {
            // Each request returns straight to play; the reply arrives later through
            // handleNetworkState, and notifyType picks its text.
            case 0:
                notifyType = 1;
                if (serverIndex == 0)
                {
                    httpClient.request((serverUrl + "c=getNotify&j=17").trim());
                } else
                {
                    httpClient.request((fallbackServerUrl + "c=getNotify&j=17").trim());
                }
                listMenu = null;
                activeMenu = null;
                gameState = 11;
                break;

            case 1:
                notifyType = 3;
                if (serverIndex == 0)
                {
                    // The query asks for page 1; case 3 below differs only in type=1.
                    httpClient.request((serverUrl + "c=getMSG&j=17&type=0&rc=5&page=1").trim());
                } else
                {
                    httpClient.request((fallbackServerUrl + "c=getMSG&j=17&type=0&rc=5&page=1").trim());
                }
                listMenu = null;
                activeMenu = null;
                gameState = 11;
                break;

            case 2:
                openTextForm();
                listMenu = null;
                activeMenu = null;
                gameState = 11;
                break;

            case 3:
                notifyType = 3;
                if (serverIndex == 0)
                {
                    httpClient.request((serverUrl + "c=getMSG&j=17&type=1&rc=5&page=1").trim());
                } else
                {
                    httpClient.request((fallbackServerUrl + "c=getMSG&j=17&type=1&rc=5&page=1").trim());
                }
                listMenu = null;
                activeMenu = null;
                gameState = 11;
                break;

            case 4:
                subMenu = new Menu(null, connModes, (screenWidth - 80) / 2, (screenHeight - 80) / 2, 2, 1, 80);
                subMenu.alignCenter();
                subMenu.open();
                gameState = 37;
                break;

            default:
                break;
            }
            return;
        }
        if (source == activeMenu)
        {
            switch (index)
            {
            case 0:
                activeMenu = null;
                gameState = 11;
                break;

            case 1:
                // Save, then show the confirmation for 15 frames in state 107.
                saveGame();
                activeMenu = null;
                saveMsgTicks = 15;
                gameState = 107;
                return;

            case 2:
                // Toggle music and rebuild row 2's label so the menu shows the new setting.
                if (saveData[0] == 1)
                {
                    setMusicEnabled(false);
                } else
                {
                    setMusicEnabled(true);
                }
                updateSettingsLabel();
                return;

            case 3:
                returnToMenu();
                return;

            case 4:
                listMenu = new Menu(null, menuTitles, (screenWidth - 80) / 2, (screenHeight - 80) / 2, 5, 1, 80);
                listMenu.alignCenter();
                listMenu.open();
                gameState = 36;
                return;

            default:
                break;
            }
        }
    }

    /**
     * Adds amount to player.hp and clamps only at player.maxHp.
     */
    public final void addHealth(int amount)
    {
        player.hp += amount;
        if (player.hp > player.maxHp)
        {
            player.hp = player.maxHp;
        }
    }

    /**
     * Adds amount to player.mp and clamps only at player.maxMp.
     */
    public final void addEnergy(int amount)
    {
        player.mp += amount;
        if (player.mp > player.maxMp)
        {
            player.mp = player.maxMp;
        }
    }

    /**
     * Queues a repaint and blocks until paint has run, so the screen is current when the caller
     * continues, e.g. the loading screen before a slow load.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Moves the player one step at a time, steps times, with movement code direction. Before each
     * step it samples the hitbox centre (leaving out boxY while rising in state 1), fires that
     * cell's trigger script when the cell changed and the interpreter is idle, then moves only if
     * canPlayerStand allows. Returns false if any step was blocked, though later steps are still
     * tried.
     */
    public final boolean advanceMovement(int direction, int steps)
    {
        player.setMoveDir(direction);
        boolean allMoved = true;
        for (int step = 0; step < steps; step++)
        {
            int tile;
            if (player.state == 1)
            {
                tile = tileIndexAt(player.x - 16 + player.boxX + player.boxW / 2, player.y - 20 + player.boxH / 2);
                int index;
                // Running the trigger and setting sceneState 3 makes stepScript start on it next
                // tick.
                if ((index = findTrigger(tile)) != -1 && lastTile != tile && sceneState == 5)
                {
                    runScript(packMain, "/" + triggerScripts[index]);
                    sceneState = 3;
                }
            } else
            {
                tile = tileIndexAt(player.x - 16 + player.boxX + player.boxW / 2, player.y - 20 + player.boxY + player.boxH / 2);
                int index;
                if ((index = findTrigger(tile)) != -1 && lastTile != tile && sceneState == 5)
                {
                    runScript(packMain, "/" + triggerScripts[index]);
                    sceneState = 3;
                }
            }
            lastTile = tile;
            if (canPlayerStand())
            {
                movePlayerBy(direction);
            } else
            {
                allMoved = false;
            }
        }

        return allMoved;
    }

    /**
     * Checks whether the sprite could move down (moveDir 1). True leaves moveDir at 1 so the
     * caller drops it; false restores the old direction. Active kind-2 sprites never drop.
     */
    private boolean canSpriteFall(Sprite sprite)
    {
        if (sprite.kind == 2 && sprite.active)
        {
            return false;
        }
        byte oldDir = sprite.moveDir;
        sprite.setMoveDir(1);
        if (isSpaceFree(sprite))
        {
            return true;
        } else
        {
            sprite.moveDir = oldDir;
            return false;
        }
    }

    /**
     * Same probe for the player using stepDir 1. True means there is free space below, i.e. the
     * player is unsupported.
     */
    private boolean canPlayerFall()
    {
        if (player.kind == 2 && player.blocked)
        {
            return false;
        }
        byte oldDir = player.stepDir;
        player.setStepDir(1);
        if (canPlayerStand())
        {
            return true;
        } else
        {
            player.stepDir = oldDir;
            return false;
        }
    }

    /**
     * Drops the sprite 4 steps when there is space below; otherwise it returns to state 0.
     */
    private boolean trySpriteFall(Sprite sprite, int unused)
    {
        if (canSpriteFall(sprite))
        {
            moveSpriteDirection(sprite, 1, 4);
            return true;
        } else
        {
            // 恢复为站立状态
            sprite.setState((byte) 0);
            return false;
        }
    }

    /**
     * Falling step: when canPlayerFall finds space below, keeps the player in state 3 (unless
     * air-attacking) and moves that many steps with code 3; otherwise sets state 16 and returns
     * false so the caller can land.
     */
    private boolean tryPlayerFall(int steps)
    {
        if (canPlayerFall())
        {
            if (!player.airAttack)
            {
                player.setState((byte) 3);
            }
            advanceMovement(3, steps);
            return true;
        } else
        {
            player.setState((byte) 16);
            return false;
        }
    }

    /**
     * Applies held left/right keys with that many steps, or 0 when the player cannot act. A slide
     * (state 15) continues toward slideDir at half speed. During a scripted walk autoMoveSteps
     * drops by steps per call, and reaching 1 or going negative ends the walk, releases the key
     * flag and resumes the script; 33 with 2 steps per call ends after 16 calls.
     */
    private void handleDirectionalInput(int steps)
    {
        if (!player.canAct())
        {
            steps = 0;
        }
        if (player.state == 15)
        {
            if (player.slideDir == 2)
            {
                advanceMovement(4, steps / 2);
                return;
            }
            if (player.slideDir == 4)
            {
                advanceMovement(2, steps / 2);
                return;
            }
        } else
        if (BaseCanvas.keyLeft)
        {
            advanceMovement(4, steps);
            if (autoMoveSteps > 0)
            {
                autoMoveSteps -= steps;
                if (autoMoveSteps == 1 || autoMoveSteps < 0)
                {
                    autoMoveSteps = 0;
                    sceneState = 3;
                    BaseCanvas.keyLeft = false;
                }
            }
            player.direction = 2;
            return;
        } else
        if (BaseCanvas.keyRight)
        {
            advanceMovement(2, steps);
            if (autoMoveSteps > 0)
            {
                autoMoveSteps -= steps;
                if (autoMoveSteps == 1 || autoMoveSteps < 0)
                {
                    autoMoveSteps = 0;
                    sceneState = 3;
                    BaseCanvas.keyRight = false;
                }
            }
            player.direction = 4;
        }
    }

    /**
     * Grows the meter by 2 per call while below energyCap; with cap 62 it tops out at 62 after 31
     * ticks.
     */
    private void increaseAttackMeter()
    {
        if (attackMeter < energyCap)
        {
            attackMeter += 2;
        }
    }

    /**
     * Energy rises by 1 per landed melee hit up to 62, which is also the pixel width of the HUD
     * bar.
     */
    private static void increaseEnergy()
    {
        if (energy < 62)
        {
            energy++;
        }
    }

    /**
     * Per-tick player physics by state: 0 standing, 1 and 2 rising, 3 falling, 4 walking, 8
     * dashing, 9 charging, 15 sliding, 16 blocked. Grounded states with free space below switch to
     * falling.
     */
    private void updatePlayerState()
    {
        switch (player.state)
        {
        case 0:
            if (canPlayerFall())
            {
                player.setState((byte) 3);
            } else
            {
                player.fallSpeed = 10;
            }
            if (!BaseCanvas.keyLeft && !BaseCanvas.keyRight)
            {
                break;
            }
            player.setState((byte) 4);
            return;

        case 1:
            // Rising continues while jumpHeight < jumpMax, climbing jumpStep per tick once phase
            // passes 1. At the top the player starts falling from speed 0 with phase 4.
            if (player.jumpHeight < player.jumpMax)
            {
                if (player.phase > 1)
                {
                    player.setControllable(true);
                    advanceMovement(1, player.jumpStep);
                    player.jumpHeight += player.jumpStep;
                }
            } else
            {
                player.setState((byte) 3);
                player.fallSpeed = 0;
                player.phase = 4;
            }
            handleDirectionalInput(player.walkSpeed);
            return;

        case 2:
            if (player.jumpHeight < player.doubleJumpMax)
            {
                advanceMovement(1, player.jumpStep);
                player.jumpHeight += player.jumpStep;
            } else
            {
                player.setState((byte) 3);
                player.phase = 5;
                player.fallSpeed = 0;
            }
            handleDirectionalInput(player.walkSpeed);
            return;

        case 3:
            // Gravity adds 2 per tick while the speed is below maxFallSpeed - 1; with maxFallSpeed
            // 8 the speeds are 2, 4, 6, 8 and then stay at 8.
            if (player.fallSpeed < player.maxFallSpeed - 1)
            {
                player.fallSpeed += 2;
            }
            // The player lands when the fall step is blocked and the player's bottom is still
            // above the map's lower edge plus half the hitbox.
            if (!tryPlayerFall(player.fallSpeed) && player.y - 20 + player.height < mapRows * tileH + player.boxH / 2)
            {
                player.land();
                player.airAttack = false;
            }
            handleDirectionalInput(player.walkSpeed);
            return;

        case 4:
            if (canPlayerFall())
            {
                player.setState((byte) 3);
                return;
            }
            if (!BaseCanvas.keyLeft && !BaseCanvas.keyRight)
            {
                player.setState((byte) 0);
            }
            handleDirectionalInput(player.walkSpeed);
            return;

        case 8:
            // A dash moves dashSpeed steps per tick. When it is blocked or the direction key is
            // released it becomes a slide in the same direction.
            if (canPlayerFall())
            {
                player.setState((byte) 3);
                return;
            }
            if (player.phase >= 3)
            {
                boolean moved;
                if (player.direction == 2)
                {
                    moved = advanceMovement(4, player.dashSpeed);
                } else
                {
                    moved = advanceMovement(2, player.dashSpeed);
                }
                if (moved && (BaseCanvas.keyLeft || BaseCanvas.keyRight))
                {
                    break;
                }
                player.slideDir = player.direction;
                player.setState((byte) 15);
                return;
            }
            break;

        case 9:
            // Charging ends (state 14) once keyReleased clears the charge flag.
            if (!BaseCanvas.keyCharge)
            {
                player.setState((byte) 14);
            }
            break;

        case 15:
            if (canPlayerFall())
            {
                player.setState((byte) 3);
                return;
            }
            handleDirectionalInput(player.walkSpeed);
            return;

        case 16:
            player.setControllable(false);
            return;

        default:
            break;
        }
    }

    /**
     * Enemy AI for on-screen sprites. Idle sprites go to state 3, and state 2 drops a sprite that
     * has space below. State 3 flips patrol direction every 20 frames. When the player is within
     * three sight ranges horizontally and at a similar height (kind 1), or at any height for
     * kind-2 sprites other than types 3 and 11, it turns toward the player and closes in at 3
     * steps or attacks when in range.
     */
    public final void updateSprite(Sprite sprite)
    {
        switch (sprite.state)
        {
        case 0:
            if (canSpriteFall(sprite))
            {
                sprite.setState((byte)2);
            }
            sprite.setState((byte)3);
            return;

        case 2:
            trySpriteFall(sprite, sprite.walkSteps);
            break;

        case 3:
            if (canSpriteFall(sprite))
            {
                sprite.setState((byte)2);
                return;
            }
            if (frameCounter % 20 == 19)
            {
                turnAround(sprite);
            }
            if (Math.abs(player.x - (sprite.x + sprite.width / 2)) < sprite.sightRange * 3 && (sprite.y > player.y - 30 && sprite.y < player.y + 30 && sprite.kind == 1 || sprite.kind == 2 && sprite.typeId != 3 && sprite.typeId != 11))
            {
                if (player.x - sprite.x > 0)
                {
                    sprite.moveDir = 4;
                    sprite.direction = 4;
                } else
                {
                    sprite.moveDir = 2;
                    sprite.direction = 2;
                }
                if (sprite.moveDir == 2)
                {
                    if (Math.abs(player.x - (sprite.x + sprite.width / 2)) < sprite.attackRange && player.hp > 0 && sprite.canAttack)
                    {
                        sprite.steps = 0;
                        // Attack chance: with aggression 80 the modulus is 20, so the sprite
                        // attacks on every twentieth frame while in range; aggression must stay
                        // below 100.
                        if (frameCounter % (100 - sprite.aggression) == 0)
                        {
                            sprite.setState((byte)5);
                        }
                    } else
                    {
                        sprite.steps = 3;
                    }
                } else
                if (sprite.moveDir == 4)
                {
                    if (Math.abs(player.x - (sprite.x + sprite.width / 2)) < sprite.attackRange && player.hp > 0 && sprite.canAttack)
                    {
                        sprite.steps = 0;
                        if (frameCounter % (100 - sprite.aggression) == 0)
                        {
                            sprite.setState((byte)5);
                        }
                    } else
                    {
                        sprite.steps = 3;
                    }
                }
            } else
            {
                // Outside that range the sprite patrols at 2 steps per tick.
                sprite.steps = 2;
            }
            moveSpriteDirection(sprite, sprite.moveDir, sprite.steps);
            return;

        default:
            break;
        }
    }

    /**
     * Reverses the sprite's direction on each call: left/right, or up/down for type 11.
     * updateSprite calls it every 20 frames so patrols turn around.
     */
    private void turnAround(Sprite sprite)
    {
        if (sprite.typeId == 11)
        {
            if (sprite.direction == 3)
            {
                sprite.moveDir = 1;
                sprite.direction = 1;
            } else
            {
                sprite.moveDir = 3;
                sprite.direction = 3;
            }
        } else
        if (sprite.direction == 4)
        {
            sprite.moveDir = 2;
            sprite.direction = 2;
        } else
        {
            sprite.moveDir = 4;
            sprite.direction = 4;
        }
    }

    /**
     * Closes the speech bubble and restores previousState, or level play when previousState is
     * already current. sceneState 3 lets a waiting script continue.
     */
    private void closeSpeechBubble()
    {
        speechTimer = 0;
        speechMenu = null;
        sceneState = 3;
        if (gameState == previousState)
        {
            gameState = 11;
        } else
        {
            gameState = previousState;
        }
        repaintNow();
    }

    /**
     * Tests an attack box at screen point (x, y) of size width x height against every on-screen
     * living sprite, from last to first. Damage comes from the first source that applies: melee
     * (player state 5, strongDamage for attack type 2), an active skill after its intro, the charge
     * shot, or plain damage. A killed sprite enters state 9; a surviving one enters state 10 and
     * extends the combo.
     */
    public static final void applyHitDamage(int x, int y, int width, int height)
    {
        for (int index = spriteCount - 1; index >= 0; index--)
        {
            Sprite sprite = sprites[index];
            if (!isOnScreen(sprite) || sprite.hp <= 0)
            {
                continue;
            }
            if (player.direction == 4)
            {
                // Overlap test: the box's left edge must lie between sprite.screenX - width and the
                // sprite's right edge, and likewise vertically.
                if (x > sprite.screenX - width && x < sprite.screenX + sprite.width && y > sprite.screenY - height && y < sprite.screenY + sprite.height)
                {
                    sprite.hit = true;
                    if (player.state == 5)
                    {
                        if (player.attackType == 2)
                        {
                            sprite.hp -= player.strongDamage;
                        } else
                        {
                            sprite.hp -= player.damage;
                        }
                        // Melee and plain hits raise energyCap by 2 while it is below 16 *
                        // comboMultiplier.
                        if (energyCap < 16 * comboMultiplier)
                        {
                            energyCap += 2;
                        }
                        increaseEnergy();
                    } else
                    if (skillCharges > 0 && skillTimer > 20)
                    {
                        sprite.hp -= player.skillDamage[activeSkill - 1];
                    } else
                    if (chargeShotTimer > 0)
                    {
                        // A power-1 charge shot stops at the first sprite it hits; stronger shots
                        // keep going.
                        sprite.hp -= player.chargeDamage[attackPower - 1];
                        if (attackPower == 1)
                        {
                            chargeShotTimer = 0;
                        }
                    } else
                    {
                        sprite.hp -= player.damage;
                        if (energyCap < 16 * comboMultiplier)
                        {
                            energyCap += 2;
                        }
                    }
                    if (sprite.hp <= 0)
                    {
                        sprite.setState((byte)9);
                    } else
                    {
                        comboHits++;
                        // Score per surviving hit grows with the combo: 10 for the first, 12 for
                        // the second, 14 for the third.
                        totalScore += 10 + 2 * (comboHits - 1);
                        lastHitTime = System.currentTimeMillis();
                        sprite.setState((byte)10);
                    }
                }
                continue;
            }
            if (x > sprite.screenX - width && x < sprite.screenX + sprite.width && y > sprite.screenY - height && y < sprite.screenY + sprite.height)
            {
                sprite.hit = true;
                if (player.state == 5)
                {
                    if (player.attackType == 2)
                    {
                        sprite.hp -= player.strongDamage;
                    } else
                    {
                        sprite.hp -= player.damage;
                    }
                    if (energyCap < 16 * comboMultiplier)
                    {
                        energyCap += 2;
                    }
                    increaseEnergy();
                } else
                if (skillCharges > 0 && skillTimer > 20)
                {
                    sprite.hp -= player.skillDamage[activeSkill - 1];
                } else
                if (chargeShotTimer > 0)
                {
                    sprite.hp -= player.chargeDamage[attackPower - 1];
                    if (attackPower == 1)
                    {
                        chargeShotTimer = 0;
                    }
                } else
                {
                    sprite.hp -= player.damage;
                    if (energyCap < 16 * comboMultiplier)
                    {
                        energyCap += 2;
                    }
                }
                if (sprite.hp <= 0)
                {
                    sprite.setState((byte)9);
                } else
                {
                    comboHits++;
                    totalScore += 10 + 2 * (comboHits - 1);
                    lastHitTime = System.currentTimeMillis();
                    sprite.setState((byte)10);
                }
            }
        }

    }

    /**
     * Tests a box at screen point (x, y) of size width x height against the player's screen
     * rectangle. Non-positive damage codes a pickup: above -30 it is collectible slot -damage,
     * otherwise effect slot -(damage + 50). Positive damage is taken from player.hp, only while
     * inputEnabled. Every accepted contact spawns a bubble at the world point.
     */
    public static final boolean checkCollisionHit(int x, int y, int width, int height, int damage)
    {
        // non-positive values identify pickups, positive values are damage
        if (damage <= 0)
        {
            if (x > player.viewX - 16 - width && x < player.viewX - 16 + player.width && y < player.viewY - 20 + player.height && y > player.viewY - 20 - height)
            {
                // Collecting a collectible heals 1 hp, counts toward collectedCount, and
                // refills hp when the last one of the segment is taken.
                if (damage > -30)
                {
                    player.hp++;
                    if (player.hp > player.maxHp)
                    {
                        player.hp = player.maxHp;
                    }
                    collectibleActive[-damage] = false;
                    collectedCount++;
                    if (collectedCount == placedCount)
                    {
                        player.hp = player.maxHp;
                    }
                    healthValue = player.hp;
                } else
                {
                    // Effect slot 3 arrives as -53 and is read back as -(-53 + 50) = 3; its type
                    // becomes the next hint.
                    effectActive[-(damage + 50)] = false;
                    pendingHint = effectType[-(damage + 50)];
                }
                for (int slot = 0; slot < bubbleActive.length; slot++)
                {
                    if (!bubbleActive[slot])
                    {
                        bubbleActive[slot] = true;
                        bubbleX[slot] = x - mapOffsetX;
                        bubbleY[slot] = y - mapOffsetY;
                        bubbleFrame[slot] = 0;
                        bubbleHp[slot] = 100;
                        return true;
                    }
                }

                return true;
            } else
            {
                return false;
            }
        }
        if (inputEnabled && player.hp > 0)
        {
            if (x > player.viewX - 16 - width && x < player.viewX - 16 + player.width && y < player.viewY - 20 + player.height && y > player.viewY - 20 - height)
            {
                // Guarding (state 17 in phase 1) reduces the hit to 1 damage and skips the hurt
                // state.
                if (player.state == 17 && player.phase == 1)
                {
                    // Both branches start a 20-frame invulnerability window that paint counts down
                    // before allowing hits again.
                    inputEnabled = false;
                    inputLockTimer = 20;
                    player.hurt = true;
                    // The knockback side depends on whether the attacker's centre lies right of
                    // the player's centre.
                    if (x + width / 2 > player.viewX - 16 + player.width / 2)
                    {
                        player.hitFromLeft = false;
                    } else
                    {
                        player.hitFromLeft = true;
                    }
                    damage = 1;
                    player.hp--;
                } else
                {
                    inputEnabled = false;
                    inputLockTimer = 20;
                    player.hurt = true;
                    if (x + width / 2 > player.viewX - 16 + player.width / 2)
                    {
                        player.hitFromLeft = false;
                    } else
                    {
                        player.hitFromLeft = true;
                    }
                    player.hp -= damage;
                    if (player.hp <= 0)
                    {
                        player.setControllable(false);
                        player.setState((byte)10);
                        // Death slows the loop to 300 ms per frame.
                        frameDelay = 300;
                    } else
                    {
                        player.setState((byte)11);
                    }
                    attackMeter = 0;
                    BaseCanvas.keyCharge = false;
                }
                for (int slot = 0; slot < bubbleActive.length; slot++)
                {
                    if (!bubbleActive[slot])
                    {
                        bubbleActive[slot] = true;
                        bubbleX[slot] = x - mapOffsetX;
                        bubbleY[slot] = y - mapOffsetY;
                        bubbleFrame[slot] = 0;
                        bubbleHp[slot] = (byte)damage;
                        return true;
                    }
                }

                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Draws a 12-column by 14-row window of mapLayer starting at the cell under the camera, offset
     * by any shake. Cell positions use a shift by 4, i.e. a 16-pixel grid, and a cell value n
     * draws tile n - 1 of tileSheet.
     */
    public final void drawMap(Graphics graphics)
    {
        int shake = 0;
        if (shakeTimer > 0)
        {
            int shakeRange = 3;
            if (shakeTimer < 3)
            {
                shakeRange = shakeTimer;
            }
            // nextInt() % shakeRange lies in -(shakeRange-1)..shakeRange-1, so the shake offset is
            // at most ±2 pixels.
            shake = random.nextInt() % shakeRange;
            shakeTimer--;
        }
        // mapOffsetX -40 gives 40 >> 4 = 2, so drawing starts at column 2.
        mapCamX = -mapOffsetX >> 4;
        mapCamY = -mapOffsetY >> 4;

        for (int row = mapCamY; row < mapCamY + 14; row++)
        {
            int column = mapCamX;
            // Empty cells and cells outside the map are skipped. Cell value 6 on a sheet 4 tiles
            // wide draws source column 1, row 1.
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
            column++;
            if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && (tileCell = mapLayer[column][row]) != 0)
            {
                graphics.drawRegion(tileSheet, ((tileCell - 1) % tileCols) << 4, ((tileCell - 1) / tileCols) << 4, tileW, tileH, 0, (column << 4) + mapOffsetX + shake, (row << 4) + mapOffsetY + shake, 20);
            }
        }
    }

    /**
     * Renders by gameState and also advances some timers itself: health drain, invulnerability,
     * game-over slide, save notice and the state-103 bars. Exceptions in the switch are swallowed,
     * so a frame with missing images draws partially. listMenu and subMenu are drawn on top
     * afterwards.
     */
    protected final void paint(Graphics graphics)
    {
        try
        {
            graphics.setFont(smallFont);
            graphics.setColor(185, 89, 10);
            switch (gameState)
            {
            // Level view, also drawn under the dialog, in-game menu and pause overlays.
            case 11:
            case 15:
            case 18:
            case 109:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Background slot 0 from cacheImage sits behind the tiles.
                drawImageSafe(graphics, mapImages[0], 0, 0);
                drawMap(graphics);
                // The invulnerability countdown runs once per painted frame; afterwards hits are
                // allowed again unless the player is in state 14.
                if (inputLockTimer > 0)
                {
                    inputLockTimer--;
                } else
                if (player.state != 14)
                {
                    inputEnabled = true;
                    player.hittable = true;
                }
                // Respawn: return to the tile coordinates of the last 0 command, restore displayed
                // health, and start 20 frames of invulnerability.
                if (pendingRespawn)
                {
                    player.setControllable(true);
                    frameDelay = 50;
                    scrollToTile(argInt(lastCommand, 1), argInt(lastCommand, 2));
                    player.setState((byte) 0);
                    healthValue = 100;
                    inputLockTimer = 20;
                    player.hittable = true;
                    pendingRespawn = false;
                }
                // Sprites are drawn last to first. Any sprite with a non-zero id and not in state
                // 12 gets a 28-pixel bar filled in proportion, so hp 5 of 20 fills 7 pixels.
                for (int i = spriteCount - 1; i >= 0; i--)
                {
                    Sprite sprite = sprites[i];
                    if (isOnScreen(sprite))
                    {
                        try
                        {
                            sprite.draw(graphics, mapOffsetX, mapOffsetY);
                        }
                        catch (Exception exception)
                        {
                            System.out.println("SPRITE" + exception.toString());
                        }
                        if (sprite.id != 0 && sprite.state != 12)
                        {
                            graphics.setColor(0);
                            graphics.drawRect(sprite.screenX + (sprite.width - 28) / 2, sprite.screenY - 7, 29, 3);
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(sprite.screenX + 1 + (sprite.width - 28) / 2, sprite.screenY - 6, 28, 2);
                            graphics.setColor(255, 255, 0);
                            graphics.fillRect(sprite.screenX + 1 + (sprite.width - 28) / 2, sprite.screenY - 6, (28 * sprite.hp) / sprite.maxHp, 2);
                        }
                    }
                    // Dead kind-2 sprites are marked inactive.
                    if (sprite.kind == 2 && sprite.hp <= 0)
                    {
                        sprite.active = false;
                    }
                }

                // Strike animation after the skill intro: a clip window 47 pixels wide (126 for
                // skill 4) slides over effectImage to pick frames. At skillTimer 30 the skill
                // ends, its images are released and control returns.
                if (activeSkill != 0)
                {
                    switch (activeSkill)
                    {
                    case 1:
                        if (skillTimer >= 20)
                        {
                            if (skillTimer > 19 && skillTimer < 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX + skillTimer % 4, mapOffsetY + skillOffsetY, 47, 50);
                                graphics.drawImage(effectImage, ((mapOffsetX + skillOffsetX) - 188) + skillTimer % 4, mapOffsetY + skillOffsetY, 0);
                            } else
                            if (skillTimer >= 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX, mapOffsetY + skillOffsetY, 47, 50);
                                graphics.drawImage(effectImage, mapOffsetX + skillOffsetX - (29 - skillTimer) * 47, mapOffsetY + skillOffsetY, 0);
                            }
                        }
                        if (skillTimer == 30)
                        {
                            activeSkill = 0;
                            effectImage = null;
                            skillBackground = null;
                            skillEffectImage = null;
                            System.gc();
                            player.setControllable(true);
                        }
                        break;

                    case 2:
                        if (skillTimer >= 20)
                        {
                            if (skillTimer > 19 && skillTimer < 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX + skillTimer % 4, mapOffsetY + skillOffsetY, 47, 50);
                                graphics.drawImage(effectImage, ((mapOffsetX + skillOffsetX) - 188) + skillTimer % 4, mapOffsetY + skillOffsetY, 0);
                            } else
                            if (skillTimer >= 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX, mapOffsetY + skillOffsetY, 47, 50);
                                graphics.drawImage(effectImage, mapOffsetX + skillOffsetX - (29 - skillTimer) * 47, mapOffsetY + skillOffsetY, 0);
                            }
                        }
                        if (skillTimer == 30)
                        {
                            activeSkill = 0;
                            effectImage = null;
                            skillBackground = null;
                            skillEffectImage = null;
                            System.gc();
                            player.setControllable(true);
                        }
                        break;

                    case 3:
                        if (skillTimer >= 20)
                        {
                            if (skillTimer > 19 && skillTimer < 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX + skillTimer % 4, mapOffsetY + skillOffsetY, 47, 50);
                                graphics.drawImage(effectImage, ((mapOffsetX + skillOffsetX) - 188) + skillTimer % 4, mapOffsetY + skillOffsetY, 0);
                            } else
                            if (skillTimer >= 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX, mapOffsetY + skillOffsetY, 47, 50);
                                graphics.drawImage(effectImage, mapOffsetX + skillOffsetX - (29 - skillTimer) * 47, mapOffsetY + skillOffsetY, 0);
                            }
                        }
                        if (skillTimer == 30)
                        {
                            activeSkill = 0;
                            effectImage = null;
                            skillBackground = null;
                            skillEffectImage = null;
                            System.gc();
                            player.setControllable(true);
                        }
                        break;

                    case 4:
                        if (skillTimer >= 20)
                        {
                            if (skillTimer > 19 && skillTimer < 25)
                            {
                                graphics.setClip(mapOffsetX + skillOffsetX + skillTimer % 4, mapOffsetY + skillOffsetY, 126, 50);
                                graphics.drawImage(effectImage, mapOffsetX + skillOffsetX + skillTimer % 4, mapOffsetY + skillOffsetY, 0);
                            } else
                            if (skillTimer >= 25)
                            {
                                if (skillOffsetX > player.x - 90)
                                {
                                    graphics.setClip(mapOffsetX + skillOffsetX, mapOffsetY + skillOffsetY, 29 - skillTimer > 2 ? 73 : 35, 50);
                                    graphics.drawImage(effectImage, mapOffsetX + skillOffsetX - (29 - skillTimer > 2 ? 127 : 200), mapOffsetY + skillOffsetY, 0);
                                } else
                                {
                                    graphics.setClip(mapOffsetX + skillOffsetX + (29 - skillTimer > 2 ? 53 : 91), mapOffsetY + skillOffsetY, 29 - skillTimer > 2 ? 73 : 35, 50);
                                    graphics.drawImage(effectImage, (mapOffsetX + skillOffsetX + (29 - skillTimer > 2 ? 53 : 91)) - (29 - skillTimer > 2 ? 127 : 200), mapOffsetY + skillOffsetY, 0);
                                }
                            }
                        }
                        if (skillTimer == 30)
                        {
                            activeSkill = 0;
                            effectImage = null;
                            skillBackground = null;
                            skillEffectImage = null;
                            System.gc();
                            player.setControllable(true);
                        }
                        break;

                    default:
                        break;
                    }

                    // The clip is reset because the strike drawing narrowed it.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                player.draw(graphics, mapOffsetX, mapOffsetY);

                // Pickups are drawn and tested against the player every frame; slot indices go to
                // checkCollisionHit as negative codes.
                if (collectibleCount > 0)
                {
                    for (int slot = 0; slot < collectibleCount; slot++)
                    {
                        if (collectibleActive[slot])
                        {
                            drawImageFlipped(graphics, iconImage, collectibleX[slot] + mapOffsetX, collectibleY[slot] + mapOffsetY, 0);
                            checkCollisionHit(collectibleX[slot] + mapOffsetX, collectibleY[slot] + mapOffsetY, 16, 16, -slot);
                        }
                    }

                }
                if (effectCount > 0)
                {
                    if (tickCount % 4 == 0)
                    {
                        effectAnimTick++;
                    }
                    for (int slot = 0; slot < effectCount; slot++)
                    {
                        if (effectActive[slot])
                        {
                            drawImageFlipped(graphics, effectSheet, effectX[slot] + mapOffsetX, effectY[slot] + mapOffsetY + effectAnimTick % 3, 0);
                            checkCollisionHit(effectX[slot] + mapOffsetX, effectY[slot] + mapOffsetY, 10, 16, -(50 + slot));
                        }
                    }
                }
                graphics.setColor(0xffff00);
                // Only pickup sparkles are drawn here.
                for (int slot = 0; slot < bubbleActive.length; slot++)
                {
                    if (bubbleActive[slot] && bubbleHp[slot] >= 100)
                    {
                        drawImageFlipped(graphics, bubbleFrames[bubbleFrame[slot]], bubbleX[slot] + mapOffsetX, bubbleY[slot] + mapOffsetY, 0);
                    }
                }

                // Skill hitboxes: each drawn projectile segment also applies damage, so skill 2
                // hits once per 26-pixel segment between the anchor and the projectile.
                if (activeSkill != 0)
                {
                    switch (activeSkill)
                    {
                    case 1:
                        if (skillTimer > 20)
                        {
                            if (skillDir == 4)
                            {
                                drawImageSafe(graphics, skillImage, skillX + mapOffsetX, skillY + mapOffsetY);
                                applyHitDamage(skillX + mapOffsetX, skillY + mapOffsetY, 45, 50);
                                break;
                            }
                            drawImageFlipped(graphics, skillImage, skillX + mapOffsetX, skillY + mapOffsetY, BaseCanvas.mirrorTransform);
                            applyHitDamage(skillX + mapOffsetX, skillY + mapOffsetY, 45, 50);
                        }
                        break;

                    case 2:
                        if (skillTimer > 20)
                        {
                            if (skillDir == 4)
                            {
                                // skillX 104 and skillOffsetX 0 give 104 / 26 = 4 segments.
                                for (int segment = 0; segment < (skillX - skillOffsetX) / 26; segment++)
                                {
                                    drawImageSafe(graphics, skillImage, 46 + skillOffsetX + mapOffsetX + segment * 26, skillY + mapOffsetY + 13);
                                    applyHitDamage(46 + skillOffsetX + mapOffsetX + segment * 26, skillY + mapOffsetY + 13, 26, 25);
                                }
                                break;
                            }
                            for (int segment = 0; segment < (skillOffsetX - skillX) / 26; segment++)
                            {
                                drawImageFlipped(graphics, skillImage, (skillOffsetX + mapOffsetX - segment * 26) - 20, skillY + mapOffsetY + 13, BaseCanvas.mirrorTransform);
                                applyHitDamage((skillOffsetX + mapOffsetX - segment * 26) - 20, skillY + mapOffsetY + 13, 26, 26);
                            }
                        }
                        break;

                    case 3:
                        if (skillTimer > 20)
                        {
                            applyHitDamage(skillOffsetX + mapOffsetX, skillOffsetY + mapOffsetY, 47, 50);
                        }
                        break;

                    case 4:
                        if (skillTimer > 20 && skillTimer < 25)
                        {
                            applyHitDamage(skillOffsetX + mapOffsetX, skillOffsetY + mapOffsetY, 120, 50);
                        }
                        break;

                    default:
                        break;
                    }
                }

                // HUD: lives digit, red damage bar over the health image, energy bar and pickup
                // counter.
                graphics.setColor(248, 240, 0);
                graphics.drawLine(0, 11, 176, 11);
                drawImageSafe(graphics, healthBarImage, 0, 0);
                graphics.drawImage(numberImages[player.lives], 30, 0, 0);
                // Displayed health drains 2 per frame toward player.hp.
                if (healthValue > player.hp)
                {
                    healthValue -= 2;
                }
                graphics.setColor(150, 0, 0);
                if (healthValue >= 0)
                {
                    // The red part is 47 * (maxHp - healthValue) / 100 pixels ending at x 86;
                    // maxHp 100 and healthValue 60 give 18 pixels from x 68.
                    graphics.fillRect(86 - (47 * (player.maxHp - healthValue)) / 100, 3, (47 * (player.maxHp - healthValue)) / 100, 4);
                } else
                {
                    graphics.fillRect(39, 3, 47, 4);
                }
                graphics.setColor(0xffffff);
                graphics.fillRect(27, 17, energy, 2);
                graphics.drawImage(iconImage, 100, 192, 0);
                drawOutlinedText(graphics, collectedCount + "/" + placedCount, 116, 187, 0, 0xffffff);
                if (activeMenu != null)
                {
                    activeMenu.draw(graphics);
                }
                // Dialog box: face on the chosen side and at most two lines from dialogScroll.
                if (gameState == 15)
                {
                    drawFrameBox(graphics, 2, screenHeight - 58, 172, 58);
                    int shownLines = 0;
                    if (dialogSide == 0)
                    {
                        drawOutlinedText(graphics, dialogName, 53, 156, 0xffffff, 0);
                        int faceY = 204 - dialogFace.getHeight();
                        graphics.drawImage(dialogFace, 2, faceY, 0);
                        for (int line = dialogScroll; line < dialogLines.length && shownLines < 2; line++)
                        {
                            drawOutlinedText(graphics, dialogLines[line], 53, 171 + (line - dialogScroll) * 16, 0, 0xffffff);
                            shownLines++;
                        }

                    } else
                    {
                        drawOutlinedText(graphics, dialogName, 12, 156, 0xffffff, 0);
                        int faceX = 174 - dialogFace.getWidth();
                        int faceY = 204 - dialogFace.getHeight();
                        graphics.drawImage(dialogFace, faceX, faceY, 0);
                        for (int line = dialogScroll; line < dialogLines.length && shownLines < 2; line++)
                        {
                            drawOutlinedText(graphics, dialogLines[line], 12, 171 + (line - dialogScroll) * 16, 0, 0xffffff);
                            shownLines++;
                        }

                    }
                }
                // Stage banner. Above 15 frames it is static with both button icons. From 15 down
                // it is drawn one scanline at a time with random jitter that grows as the timer
                // falls, while the icons slide down.
                if (flashTimer > 15)
                {
                    player.setControllable(false);
                    graphics.setColor(34824);
                    graphics.fillRect(0, (screenHeight - largeFont.getHeight()) / 2 - 5, screenWidth, largeFont.getHeight() + 10);
                    graphics.setColor(4257920);
                    graphics.fillRect(0, (screenHeight - largeFont.getHeight()) / 2 - 5, screenWidth, 2);
                    graphics.fillRect(0, (screenHeight + largeFont.getHeight()) / 2 + 3, screenWidth, 2);
                    if (bannerText != null)
                    {
                        graphics.setFont(largeFont);
                        drawOutlinedText(graphics, bannerText, (screenWidth - stringWidth(bannerText, largeFont)) / 2, (screenHeight - largeFont.getHeight()) / 2, 0xffffff, 16267312);
                        graphics.setFont(smallFont);
                    }
                    graphics.drawImage(scrollButtonImage, screenWidth - scrollButtonImage.getWidth(), screenHeight - scrollButtonImage.getHeight(), 0);
                    graphics.drawImage(prevButtonImage, 0, screenHeight - prevButtonImage.getHeight(), 0);
                } else
                if (flashTimer > 0)
                {
                    graphics.setColor(34824);
                    graphics.fillRect(0, (screenHeight - largeFont.getHeight()) / 2 - 5, screenWidth, largeFont.getHeight() + 10);
                    graphics.setColor(4257920);
                    graphics.fillRect(0, (screenHeight - largeFont.getHeight()) / 2 - 5, screenWidth, 2);
                    graphics.fillRect(0, (screenHeight + largeFont.getHeight()) / 2 + 3, screenWidth, 2);
                    graphics.setFont(largeFont);
                    // draw the banner line by line with a random horizontal jitter
                    for (int row = 0; row < largeFont.getHeight(); row++)
                    {
                        graphics.setClip(0, (screenHeight - largeFont.getHeight()) / 2 + row, screenWidth, 1);
                        drawOutlinedText(graphics, bannerText, (screenWidth - stringWidth(bannerText, largeFont)) / 2 + (random.nextInt() % 2 == 0 ? -1 : 1) * random.nextInt() % ((60 - flashTimer) / 4), (screenHeight - largeFont.getHeight()) / 2, 0xffffff, 16267312);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    graphics.drawImage(scrollButtonImage, screenWidth - scrollButtonImage.getWidth(), (screenHeight - scrollButtonImage.getHeight()) + (20 - flashTimer), 0);
                    graphics.drawImage(prevButtonImage, 0, (screenHeight - prevButtonImage.getHeight()) + (20 - flashTimer), 0);
                } else
                if (flashTimer == 0)
                {
                    // With flashTimer at 0 this runs every frame, clearing inputLocked on each
                    // paint unless run locks it again in the same tick, as active transitions do.
                    BaseCanvas.inputLocked = false;
                    player.setControllable(true);
                }
                // Clock and six-digit score at the top right.
                drawTime(graphics, clearSeconds, 133, 1);
                drawPaddedNumber(graphics, "" + totalScore, 126, 13);
                // Skill intro during the first 20 frames: scrolling background bands and a
                // wobbling image between black letterbox bars.
                if (activeSkill != 0)
                {
                    switch (activeSkill)
                    {
                    case 1:
                        if (skillTimer < 20)
                        {
                            graphics.drawImage(skillBackground, 0, 0 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 112 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 224 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillEffectImage, 0, 49 + random.nextInt() % 3, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 52);
                            graphics.fillRect(0, 156, 176, 52);
                        }
                        break;

                    case 2:
                        if (skillTimer < 20)
                        {
                            graphics.drawImage(skillBackground, 0, 0 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 112 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 224 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillEffectImage, 0, 49 + random.nextInt() % 3, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 52);
                            graphics.fillRect(0, 156, 176, 52);
                        }
                        break;

                    case 3:
                        if (skillTimer < 20)
                        {
                            graphics.drawImage(skillBackground, 0, 0 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 112 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 224 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillEffectImage, 0, 49 + random.nextInt() % 3, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 52);
                            graphics.fillRect(0, 156, 176, 52);
                        }
                        break;

                    case 4:
                        if (skillTimer < 20)
                        {
                            graphics.drawImage(skillBackground, 0, 0 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 112 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillBackground, 0, 224 - (skillTimer % 11) * 11, 0);
                            graphics.drawImage(skillEffectImage, 0, 49 + random.nextInt() % 3, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 52);
                            graphics.fillRect(0, screenHeight - 52, screenWidth, 52);
                        }
                        break;

                    default:
                        break;
                    }
                }

                if (gameState == 109)
                {
                    graphics.drawImage(noImage, screenWidth - scrollButtonImage.getWidth(), screenHeight - scrollButtonImage.getHeight(), 0);
                }
                // Transition overlays. Types 1 and 2 leave an opening of 2 * transitionTimer
                // pixels around the middle, edged in white; type 3 closes bars from the top and
                // bottom.
                if (transitionType > 0)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    player.setControllable(false);
                    switch (transitionType)
                    {
                    case 1:
                        if (transitionTimer >= 50 && stageFlag)
                        {
                            messageBox.draw(graphics);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight / 2 - transitionTimer);
                        graphics.fillRect(0, screenHeight / 2 + transitionTimer, screenWidth, screenHeight / 2);
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, screenHeight / 2 - transitionTimer - 2, screenWidth, 2);
                        graphics.fillRect(0, screenHeight / 2 + transitionTimer, screenWidth, 2);
                        break;

                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight / 2 - transitionTimer);
                        graphics.fillRect(0, screenHeight / 2 + transitionTimer, screenWidth, screenHeight / 2);
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, screenHeight / 2 - transitionTimer - 2, screenWidth, 2);
                        graphics.fillRect(0, screenHeight / 2 + transitionTimer, screenWidth, 2);
                        break;

                    case 3:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, transitionTimer);
                        graphics.fillRect(0, screenHeight - transitionTimer, screenWidth, transitionTimer);
                        break;

                    default:
                        break;
                    }
                }
                break;

            // Loading screen: a bar of scriptPos over scriptLineCount; nothing is drawn while no
            // script is loaded.
            case 13:
                if (scriptLineCount <= 0)
                {
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                if (scriptLineCount <= 0)
                {
                    return;
                }
                loadBarWidth = (scriptPos * 176) / scriptLineCount;
                if (loadBarWidth > 176)
                {
                    loadBarWidth = 176;
                }
                graphics.fillRect(0, screenHeight / 2 - 2, loadBarWidth, 4);
                graphics.drawString("\u52a0\u8f7d\u4e2d...", 60, 150, 20);
                break;

            case 14:
                if (speechMenu != null)
                {
                    speechMenu.draw(graphics);
                }
                break;

            // Sequence from startOpening: scrolling backgrounds, then one picture per time window,
            // with endingImage3 released at each window end so run loads the next. From 60 on,
            // translucent overlays are drawn and the clip window narrows. At 111 the game is set
            // up and stage 1 starts as in the skip path.
            case 27:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (transitionTimer > 0 && transitionTimer <= 15 || transitionTimer > 40)
                {
                    graphics.drawImage(endingImage1, 0, 0 - transitionTimer % 11 * 11, 0);
                    graphics.drawImage(endingImage1, 0, 112 - transitionTimer % 11 * 11, 0);
                    graphics.drawImage(endingImage1, 0, 224 - transitionTimer % 11 * 11, 0);
                }
                if (transitionTimer > 15 && transitionTimer <= 40)
                {
                    graphics.drawImage(endingImage2, 0, 0 - transitionTimer % 11 * 11, 0);
                    graphics.drawImage(endingImage2, 0, 112 - transitionTimer % 11 * 11, 0);
                    graphics.drawImage(endingImage2, 0, 224 - transitionTimer % 11 * 11, 0);
                }
                if (transitionTimer > 0 && transitionTimer <= 10)
                {
                    // Slides in from the left 17 pixels per tick over ticks 1-10, reaching x -6.
                    graphics.drawImage(endingImage3, -176 + transitionTimer % 11 * 17, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 10)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 10 && transitionTimer <= 15)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 15)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 15 && transitionTimer <= 25)
                {
                    graphics.drawImage(endingImage3, 176 - transitionTimer % 15 * 17, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 25)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 25 && transitionTimer <= 30)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 30)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 30 && transitionTimer <= 40)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 40)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 40 && transitionTimer <= 45)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 45)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 45 && transitionTimer <= 50)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 50)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 50 && transitionTimer <= 55)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 55)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 55 && transitionTimer <= 60)
                {
                    graphics.drawImage(endingImage3, 0, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    if (transitionTimer == 60)
                    {
                        endingImage3 = null;
                    }
                }
                if (transitionTimer > 60 && transitionTimer <= 70)
                {
                    fillColorRect(graphics, 1895825407, 0, 0, screenWidth, screenHeight);
                    graphics.setClip((screenWidth - 100) / 2, (screenHeight - endingImage3.getHeight()) / 2, 100, 104);
                    graphics.drawImage(endingImage3, (screenWidth - 100) / 2, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (transitionTimer > 70 && transitionTimer <= 80)
                {
                    fillColorRect(graphics, -1862270977, 0, 0, screenWidth, screenHeight);
                    graphics.setClip((screenWidth - 85) / 2, (screenHeight - endingImage3.getHeight()) / 2, 85, 104);
                    graphics.drawImage(endingImage3, (screenWidth - 85) / 2 - 100, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (transitionTimer > 80 && transitionTimer <= 90)
                {
                    fillColorRect(graphics, -1325400065, 0, 0, screenWidth, screenHeight);
                    graphics.setClip((screenWidth - 65) / 2, (screenHeight - endingImage3.getHeight()) / 2, 65, 104);
                    graphics.drawImage(endingImage3, (screenWidth - 65) / 2 - 185, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (transitionTimer > 90 && transitionTimer <= 100)
                {
                    fillColorRect(graphics, -788529153, 0, 0, screenWidth, screenHeight);
                    graphics.setClip((screenWidth - 53) / 2, (screenHeight - endingImage3.getHeight()) / 2, 53, 104);
                    graphics.drawImage(endingImage3, (screenWidth - 53) / 2 - 250, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (transitionTimer > 100 && transitionTimer <= 110)
                {
                    fillColorRect(graphics, -520093697, 0, 0, screenWidth, screenHeight);
                    graphics.setClip((screenWidth - 41) / 2, (screenHeight - endingImage3.getHeight()) / 2, 41, 104);
                    graphics.drawImage(endingImage3, (screenWidth - 41) / 2 - 303, (screenHeight - endingImage3.getHeight()) / 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.fillRect(0, 0, 176, 50);
                graphics.fillRect(0, 158, 176, 50);
                graphics.drawImage(skipImage, 0 + transitionTimer % 4, screenHeight - skipImage.getHeight(), 0);
                if (transitionTimer == 111)
                {
                    endingImage1 = null;
                    endingImage2 = null;
                    endingImage3 = null;
                    skipImage = null;
                    System.gc();
                    packMain = new PackArchive("/oe.pak", true);
                    player = null;
                    System.gc();
                    try
                    {
                        player = new Player(0);
                    }
                    catch (Exception exception)
                    {
                        System.out.println(exception.toString());
                    }
                    player.kind = 1;
                    effectSheet = packMain.getImage("/wh.png");
                    healthBarImage = packMain.getImage("/bar.png");
                    scrollButtonImage = packMain.getImage("/m2.png");
                    prevButtonImage = packMain.getImage("/m1.png");
                    yesImage = packMain.getImage("/yes.png");
                    noImage = packMain.getImage("/no.png");
                    numberImages = splitImage(packMain.getImage("/number.png"), 8, 10);
                    iconImage = packMain.getImage("/Icon.png");
                    frameTiles = splitImage(packMain.getImage("/r01.png"), 8, 8);
                    bubbleFrames = splitImage(packMain.getImage("/xg.png"), 20, 20);
                    packCommon = new PackArchive("/co.pak", true);
                    sceneState = 4;
                    playMusic("/bg.mid");
                    executeCommand("M/1.pak");
                    executeCommand("6/1.s");
                    sceneState = 3;
                }
                break;

            // Results: scrolling background, stats, and the skill earned this stage
            // (skillUnlocked[stageNumber - 1]).
            case 28:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, 0 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 82 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 164 - tickCount % 82, 0, 0);
                graphics.drawImage(scoreBackground, (screenWidth - scoreBackground.getWidth()) / 2, 10, 0);
                graphics.setClip(0, 127, 176, 52);
                graphics.drawImage(scoreBackground, (screenWidth - scoreBackground.getWidth()) / 2, 178 - scoreBackground.getHeight(), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("\u6700\u9ad8\u8fde\u51fb\u6570\uff1a " + maxCombo, 20, 45, 0);
                graphics.drawString("\u8fc7\u5173\u7684\u65f6\u95f4\uff1a " + clearSeconds + " S", 20, 65, 0);
                graphics.drawString("\u5269\u4f59\u7684\u8840\u503c\uff1a " + healthValue + " %", 20, 85, 0);
                if (skillUnlocked[stageNumber - 1] == 1)
                {
                    graphics.drawString("\u5f97\u5230\u6280\u80fd: " + skillNames[stageNumber - 1] + "\uff01", 20, 110, 0);
                    graphics.drawString(skillHints[stageNumber - 1], 20, 130, 0);
                } else
                {
                    graphics.drawString("\u6ca1\u6709\u5f97\u5230\u6280\u80fd\uff01", 20, 110, 0);
                }
                graphics.drawImage(yesImage, 0, screenHeight - yesImage.getHeight(), 0);
                break;

            // Ending: picture at y transitionTimer plus the text box, letterboxed.
            case 29:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(endingImage1, 0, transitionTimer, 0);
                try
                {
                    messageBox.draw(graphics);
                }
                catch (Exception exception1)
                {
                    System.out.println("draw error!~");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 50);
                graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
                graphics.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de!", 15, 185, 0);
                break;

            // Splash: ticks 0-9 show the first image, 10-19 the second, 20-29 nothing, and from 30
            // the third.
            case 100:
                if (tickCount < 10)
                {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage1, (screenWidth - splashImage1.getWidth()) / 2, (screenHeight - splashImage1.getHeight()) / 2, 20);
                } else
                if (tickCount < 20)
                {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage2, (screenWidth - splashImage2.getWidth()) / 2, (screenHeight - splashImage2.getHeight()) / 2, 20);
                } else
                if (tickCount >= 30)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage3, (screenWidth - splashImage3.getWidth()) / 2, (screenHeight - splashImage3.getHeight()) / 2, 20);
                }
                break;

            // The prompt blinks, shown while tickCount % 10 is 5..9.
            case 101:
                graphics.drawImage(menuImage, 0, 0, 20);
                if (tickCount % 10 > 4)
                {
                    drawOutlinedText(graphics, "\u8bf7\u6309\u786e\u5b9a\u952e", (screenWidth - stringWidth("\u8bf7\u6309\u786e\u5b9a\u952e", largeFont)) / 2, 185, 0, 0xff0000);
                }
                break;

            // Game over: the image loads on first paint, then slides down 5 pixels per frame from
            // -30 to 100 (26 frames) before the return prompt appears.
            case 102:
                if (gameOverImage == null)
                {
                    gameOverImage = packCommon.getImage("/gameover.png");
                    player.reset();
                    player.setState((byte) 19);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawImageFlipped(graphics, gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2, gameOverY, 0);
                player.draw(graphics, 88, 150);
                if (gameOverY < 100)
                {
                    gameOverY += 5;
                } else
                {
                    drawOutlinedText(graphics, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de!", (screenWidth - stringWidth("\u6309\u786e\u5b9a\u952e\u8fd4\u56de!", largeFont)) / 2, 185, 0xffffff, 0xff0000);
                }
                break;

            // State 103 closes bars from the edges 2 per frame and runs /e.s when the timer equals
            // screenHeight / 2 + 2 (112); keys are ignored in this state.
            case 103:
                transitionTimer += 2;
                if (transitionTimer == screenHeight / 2 + 2)
                {
                    backgroundImage = null;
                    scoreBackground = null;
                    System.gc();
                    sceneState = 4;
                    executeCommand("6/e.s");
                    sceneState = 3;
                    break;
                }
                if (transitionTimer <= screenHeight / 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, transitionTimer);
                    graphics.fillRect(0, screenHeight - transitionTimer, screenWidth, transitionTimer);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, transitionTimer - 2, screenWidth, 2);
                    graphics.fillRect(0, screenHeight - transitionTimer, screenWidth, 2);
                }
                break;

            case 105:
                graphics.drawImage(backgroundImage, 0 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 82 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 164 - tickCount % 82, 0, 0);
                messageBox.draw(graphics);
                graphics.drawImage(noImage, screenWidth - noImage.getWidth(), screenHeight - noImage.getHeight(), 0);
                break;

            case 106:
                graphics.drawImage(backgroundImage, 0 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 82 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 164 - tickCount % 82, 0, 0);
                messageBox.draw(graphics);
                graphics.drawImage(noImage, screenWidth - noImage.getWidth(), screenHeight - noImage.getHeight(), 0);
                break;

            // Save notice for saveMsgTicks frames, then back to play.
            case 107:
                if (saveMsgTicks > 0)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRoundRect(48, 82, 80, 30, 15, 15);
                    graphics.setColor(0xff0000);
                    graphics.drawRoundRect(48, 82, 80, 30, 15, 15);
                    graphics.drawString("\u4fdd\u5b58\u6210\u529f", 58, 85, 0);
                    saveMsgTicks--;
                } else
                {
                    gameState = 11;
                }
                break;

            // Title menu: scrolling background, the frame and a bobbing label at the cursor row,
            // and the sound icon for the current setting.
            case 108:
                graphics.drawImage(backgroundImage, 0 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 82 - tickCount % 82, 0, 0);
                graphics.drawImage(backgroundImage, 164 - tickCount % 82, 0, 0);
                graphics.drawImage(menuImage, 0, 0, 20);
                graphics.drawImage(menuFrameImage, menuOffsetX[menuCursor], menuOffsetY[menuCursor], 0);
                graphics.drawImage(menuFontImages[menuCursor], menuOffsetX[menuCursor] + 12, (menuOffsetY[menuCursor] - 1) + tickCount % 3, 0);
                if (saveData[0] == 1)
                {
                    if (menuCursor == 2)
                    {
                        graphics.drawImage(menuIconImages[2], 53, (menuOffsetY[2] - 1) + tickCount % 3, 0);
                    } else
                    {
                        graphics.drawImage(menuIconImages[0], 53, menuOffsetY[2], 0);
                    }
                } else
                if (menuCursor == 2)
                {
                    graphics.drawImage(menuIconImages[3], 53, (menuOffsetY[2] - 1) + tickCount % 3, 0);
                } else
                {
                    graphics.drawImage(menuIconImages[1], 53, menuOffsetY[2], 0);
                }
                break;

            default:
                break;
            }
        }
        catch (Exception exception3) { }
        if (listMenu != null)
        {
            listMenu.draw(graphics);
        }
        if (subMenu != null)
        {
            subMenu.draw(graphics);
        }
    }

    /**
     * Draws seconds as two-digit minutes, glyph 10, two-digit seconds, then glyph 11; 125 seconds
     * draws 02 and 05.
     */
    public final void drawTime(Graphics g, long seconds, int x, int y)
    {
        int minutes = (int)(seconds / 60L);
        int secs = (int)(seconds % 60L);
        if (minutes < 10)
        {
            drawNumberString(g, "0" + minutes, x, y);
        } else
        {
            drawNumberString(g, "" + minutes, x, y);
        }
        g.drawImage(numberImages[10], x + 16, y, 0);
        if (secs < 10)
        {
            drawNumberString(g, "0" + secs, x + 24, y);
        } else
        {
            drawNumberString(g, "" + secs, x + 24, y);
        }
        g.drawImage(numberImages[11], x + 40, y, 0);
    }

    /**
     * Each character c selects numberImages[c - 48], 8 pixels apart, so only '0'..'9' are valid.
     */
    public final void drawNumberString(Graphics g, String digits, int x, int y)
    {
        int length = digits.length();
        for (int index = 0; index < length; index++)
        {
            char c = digits.charAt(index);
            g.drawImage(numberImages[c - 48], x + 8 * index, y, 0);
        }

    }

    /**
     * Left-pads with zeros to six characters, so "345" becomes "000345"; longer strings are drawn
     * as they are.
     */
    public final void drawPaddedNumber(Graphics g, String text, int x, int y)
    {
        int length = text.length();
        for (int pad = 0; pad < 6 - length; pad++)
        {
            text = "0" + text;
        }

        drawNumberString(g, text, x, y);
    }

    /**
     * Checks whether the sprite can take one step of sprite.speed in moveDir: the moved rectangle
     * must stay inside the map, and nine points of the moved hitbox (corners, edge midpoints and
     * centre) must fall on passable cells. It also returns false for every sprite while the player
     * is near the right screen edge facing right.
     */
    public final boolean isSpaceFree(Sprite sprite)
    {
        if (player.viewX > screenWidth - player.width && player.direction == 4)
        {
            return false;
        }
        int boxLeft = sprite.x + sprite.boxX;
        int boxTop = sprite.y + sprite.boxY;
        int x = sprite.x;
        int y = sprite.y;

        // Here code 1 adds to y, 2 subtracts from x, 3 subtracts from y and 4 adds to x.
        switch (sprite.moveDir)
        {
        case 1:
            boxTop += sprite.speed;
            y += sprite.speed;
            break;
        case 2:
            boxLeft -= sprite.speed;
            x -= sprite.speed;
            break;
        case 3:
            boxTop -= sprite.speed;
            y -= sprite.speed;
            break;
        case 4:
            boxLeft += sprite.speed;
            x += sprite.speed;
            break;

        default:
            break;
        }

        if (x < 0 || y < 0 || x + sprite.width >= mapCols * tileW || y + sprite.height >= mapRows * tileH)
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft + sprite.boxW, boxTop + sprite.boxH)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft + sprite.boxW / 2, boxTop + sprite.boxH)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft, boxTop + sprite.boxH)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft + sprite.boxW / 2, boxTop)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft, boxTop + sprite.boxH / 2)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft + sprite.boxW / 2, boxTop + sprite.boxH / 2)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft, boxTop)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft + sprite.boxW, boxTop + sprite.boxH / 2)))
        {
            return false;
        }
        if (!isPassable(tileIndexAt(boxLeft + sprite.boxW, boxTop)))
        {
            return false;
        }
        return true;
    }

    /**
     * Probes one player.step in stepDir against the map bounds and terrain, taking player.x - 16
     * and player.y - 20 as the origin. Rising (states 1, 2) checks bounds only, falling (state 3)
     * uses the landing check, and every other state needs all nine hitbox points passable.
     */
    public final boolean canPlayerStand()
    {
        if (player.viewX > screenWidth && player.direction == 4)
        {
            return false;
        }
        int boxLeft = player.x - 16 + player.boxX;
        int boxTop = player.y - 20 + player.boxY;
        int x = player.x - 16;
        int y = player.y - 20;
        switch (player.stepDir)
        {
        case 1: // 下
            boxTop += player.step;
            y += player.step;
            break;
        case 2: // 左
            boxLeft -= player.step;
            x -= player.step;
            break;
        case 3: // 上
            boxTop -= player.step;
            y -= player.step;
            break;
        case 4: // 右
            boxLeft += player.step;
            x += player.step;
            break;

        default:
            break;
        }

        if (x < 0 || y < 0 || x + player.width >= mapCols * tileW || y + player.height >= mapRows * tileH)
        {
            return false;
        }
        if (player.state == 1 || player.state == 2)
        {
            return true;
        }

        if (player.state == 3)
        {
            // landing check: blocked only where free space sits above solid ground
            int centreAbove = tileIndexAt(boxLeft + player.boxW / 2, boxTop + player.boxH - 5);
            int centreFoot = tileIndexAt(boxLeft + player.boxW / 2, boxTop + player.boxH);
            if (isPassable(centreAbove) && !isPassable(centreFoot))
            {
                return false;
            }
            int rightAbove = tileIndexAt(boxLeft + player.boxW, boxTop + player.boxH - 5);
            int rightFoot = tileIndexAt(boxLeft + player.boxW, boxTop + player.boxH);
            if (isPassable(rightAbove) && !isPassable(rightFoot))
            {
                return false;
            }
            int leftAbove = tileIndexAt(boxLeft, boxTop + player.boxH - 5);
            int leftFoot = tileIndexAt(boxLeft, boxTop + player.boxH);
            if (isPassable(leftAbove) && !isPassable(leftFoot))
            {
                return false;
            }
        } else
        {
            if (!isPassable(tileIndexAt(boxLeft + player.boxW, boxTop + player.boxH)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft + player.boxW / 2, boxTop + player.boxH)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft, boxTop + player.boxH)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft + player.boxW / 2, boxTop)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft, boxTop + player.boxH / 2)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft + player.boxW / 2, boxTop + player.boxH / 2)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft, boxTop)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft + player.boxW, boxTop + player.boxH / 2)))
            {
                return false;
            }
            if (!isPassable(tileIndexAt(boxLeft + player.boxW, boxTop)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds row 2 of activeMenu as the sound label plus the on/off suffix from saveData[0];
     * activeMenu must be non-null.
     */
    public final void updateSettingsLabel()
    {
        String suffix = onOffLabels[0];
        if (saveData[0] == 1)
        {
            suffix = onOffLabels[1];
        }
        activeMenu.items[2] = settingLabels[2] + suffix;
    }

    /**
     * Sets moveDir and tries steps moves of sprite.speed pixels, each only if isSpaceFree; a
     * blocked step is skipped and the loop continues.
     */
    public final void moveSpriteDirection(Sprite sprite, int dir, int steps)
    {
        sprite.moveDir = (byte)dir;
        for (int step = 0; step < steps; step++)
        {
            if (isSpaceFree(sprite))
                switch (sprite.moveDir)
                {
                case 1:
                    sprite.y += sprite.speed;
                    break;

                case 2:
                    sprite.x -= sprite.speed;
                    break;

                case 3:
                    sprite.y -= sprite.speed;
                    break;

                case 4:
                    sprite.x += sprite.speed;
                    break;

                default:
                    break;
                }
        }
    }

    /**
     * A cell is solid when either of its two bytes in mapData is negative. Cell index cell sits
     * at bytes 4 + 2 * cell and 5 + 2 * cell after the header, so index 23 reads bytes 50 and 51.
     */
    public static final boolean isPassable(int cell)
    {
        for (int layer = 0; layer < solidLayers; layer++)
        {
            if (mapData[cell * 2 + layer + 4] < 0)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Row-major cell index of a world pixel: (40, 20) with 16-pixel cells on a 30-column map gives
     * 1 * 30 + 2 = 32.
     */
    public static final int tileIndexAt(int x, int y)
    {
        return y / tileH * mapCols + x / tileW;
    }

    /**
     * True when the sprite's rectangle overlaps the view, using the absolute map offsets as the
     * view origin since the offsets are at most 0.
     */
    public static final boolean isOnScreen(Sprite sprite)
    {
        if (sprite.x + sprite.width > Math.abs(mapOffsetX) && sprite.y + sprite.height > Math.abs(mapOffsetY) && sprite.x < Math.abs(mapOffsetX) + screenWidth && sprite.y < Math.abs(mapOffsetY) + screenHeight)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Decides whether a move should scroll the map. Code 2 scrolls once cameraX is at least half
     * the screen width, code 4 while it is at most half, and codes 3 and 1 do the same vertically.
     * False means movePlayerBy moves the player on screen instead.
     */
    public final boolean shouldScrollMap(int dir)
    {
        int x = player.cameraX;
        int y = player.cameraY;
        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;
        if (dir == 2)
        {
            if (x < halfWidth)
            {
                return false;
            }
            return true;
        }
        if (dir == 4)
        {
            if (x > halfWidth)
            {
                return false;
            }
            return true;
        }
        if (dir == 3)
        {
            if (y < halfHeight)
            {
                return false;
            }
            return true;
        }
        if (dir == 1)
        {
            if (y > halfHeight)
            {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Linear search by sprite id; -1 when absent.
     */
    public static final int findSpriteIndex(int spriteId)
    {
        for (int index = 0; index < spriteCount; index++)
        {
            if (sprites[index].id == spriteId)
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Shifts the map offset by steps if the map still extends that way, and returns whether it
     * scrolled. Code 2 lowers mapOffsetX toward screenWidth - mapCols * tileW, code 4 raises it
     * toward 0, and codes 3 and 1 do the same for y. Unknown codes return true.
     */
    public final boolean scrollMap(int dir, int steps)
    {
        switch (dir)
        {
        case 1:
            if (mapOffsetY < 0)
            {
                mapOffsetY += steps;
                return true;
            }
            return false;

        case 2:
            // The steps on both sides cancel, so the test is mapOffsetX > screenWidth - mapCols *
            // tileW; on a 640-pixel-wide map, -464 refuses further scrolling.
            if (mapOffsetX - steps > screenWidth - mapCols * tileW - steps)
            {
                mapOffsetX -= steps;
                scrollStepCount++;
                if (scrollStepCount % 5 == 0)
                {
                    scrollTileX--;
                }
                return true;
            }
            return false;

        case 3:
            if (mapOffsetY - steps > screenHeight - mapRows * tileH - steps)
            {
                mapOffsetY -= steps;
                return true;
            }
            return false;

        case 4:
            if (mapOffsetX < 0)
            {
                mapOffsetX += steps;
                scrollStepCount--;
                if (scrollStepCount % 5 == 0)
                {
                    scrollTileX++;
                }
                return true;
            }
            return false;

        default:
            return true;
        }
    }

    /**
     * Scrolls the world when the player is past the centre and the map allows it, moving the
     * player's world position with it; otherwise moves the player within the screen.
     */
    private void movePlayerBy(int dir)
    {
        if (shouldScrollMap(dir))
        {
            if (scrollMap(dir, player.step))
            {
                player.moveWorld(dir);
                return;
            }
            player.moveOnScreen(dir, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.moveOnScreen(dir, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Rebuilds the view for a tile position. It resets the camera and player, then walks one pixel
     * at a time, tileX * tileW steps with code 2 and tileY * tileH + 1 with code 3, so the usual
     * scroll-or-move rules place both. The step size is restored afterwards. Tile (5, 3) on
     * 16-pixel cells takes 80 and 49 steps.
     */
    public final void scrollToTile(int tileX, int tileY)
    {
        sceneState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();

        int oldStep = player.step;
        player.step = 1;
        for (int step = 0; step < tileX * tileW; step++)
        {
            movePlayerBy(2);
        }

        for (int step = 0; step < tileY * tileH + 1; step++)
        {
            movePlayerBy(3);
        }

        player.step = oldStep;
        sceneState = 3;
    }

    /**
     * Appends a pickup at world (x, y) when the next slot is free and counts it in placedCount.
     */
    public final void addCollectible(int x, int y, int unused)
    {
        if (!collectibleActive[collectibleCount])
        {
            collectibleActive[collectibleCount] = true;
            collectibleX[collectibleCount] = x;
            collectibleY[collectibleCount] = y;
            placedCount++;
            collectibleCount++;
        }
    }

    /**
     * Appends an effect pickup with its hint index when the next slot is free.
     */
    public final void addEffect(int x, int y, int hintIndex)
    {
        if (!effectActive[effectCount])
        {
            effectActive[effectCount] = true;
            effectX[effectCount] = x;
            effectY[effectCount] = y;
            effectType[effectCount] = hintIndex;
            effectCount++;
        }
    }

    /**
     * Opens a two-line dialog: the face is /<faceIndex>.png from packCommon, then packMain, and
     * the text is wrapped at 100 pixels. The script waits (sceneState 4) until keyPressed finishes
     * the dialog.
     */
    public final void showDialog(int side, int faceIndex, String name, String text)
    {
        dialogSide = side;
        dialogFace = null;
        dialogFace = packCommon.getImage("/" + faceIndex + ".png");
        if (dialogFace == null)
        {
            dialogFace = packMain.getImage("/" + faceIndex + ".png");
        }
        dialogScroll = 0;
        dialogName = name;
        dialogLines = wrapText(text, 100);
        sceneState = 4;
        gameState = 15;
    }

    /**
     * "left" sets direction 2; any other name sets 4.
     */
    private void setFacingFromName(String name)
    {
        if (name.compareTo("left") == 0)
        {
            player.direction = 2;
        } else
        {
            player.direction = 4;
        }
    }

    /**
     * Starts a scripted walk: sets the left or right key flag and autoMoveSteps to count * tileW +
     * 1, so 2 tiles of 16 pixels give 33. The script waits until handleDirectionalInput ends the
     * walk.
     */
    private void startRunAction(String name, int count)
    {
        sceneState = 4;
        if (name.compareTo("left") == 0)
        {
            BaseCanvas.keyLeft = true;
        } else
        {
            BaseCanvas.keyRight = true;
        }
        autoMoveSteps = count * tileW + 1;
    }

    /**
     * Closes the screen with transition 3 and locks input; run resumes the script when the bars
     * meet.
     */
    private void startClosingTransition()
    {
        sceneState = 4;
        transitionType = 3;
        transitionTimer = 0;
        BaseCanvas.inputLocked = true;
    }

    /**
     * Shows text in a framed Menu for duration ms of frame time, wrapped to screenWidth - 70 and
     * centred by its line count. It remembers the current state so closeSpeechBubble can return
     * to it, and pauses the script.
     */
    public final void showSpeechBubble(String text, int duration, boolean scrolling)
    {
        speechTicks = duration;
        speechLines = wrapText(text, screenWidth - 70);
        int lines;
        // At most four rows are visible: 6 lines show 4 rows and 3 lines show 3.
        if ((lines = speechLines.length) >= 5)
        {
            lines = 4;
        }
        speechMenu = new Menu(null, speechLines, 8, (screenHeight - speechLines.length * 17) / 2, lines, 1, 130);
        speechMenu.showCursor = false;
        speechMenu.textMode = scrolling;
        speechMenu.setVisible(true);
        speechMenu.open();
        previousState = gameState;
        gameState = 14;
        sceneState = 4;
    }

    /**
     * Drops map, pack, effect, pickup, skill and HUD data along with the Player's shared images,
     * so the title screen starts with a smaller heap; the player object stays but loses its
     * images.
     */
    public final void resetGameState()
    {
        tileSheet = null;
        mapImages = null;
        triggerScripts = null;
        clearImageCache();
        mapData = null;
        activeMenu = null;
        packMain = null;
        endingImage1 = null;
        cacheNext = 0;
        mapImages = new Image[imageSlotCount];
        mapImageX = new int[imageSlotCount];
        mapImageY = new int[imageSlotCount];
        mapImageNames = new String[imageSlotCount];
        effectActive = new boolean[30];
        effectX = new int[30];
        effectY = new int[30];
        effectType = new int[30];
        effectSheet = null;
        effectCount = 0;
        pendingHint = -1;
        effectAnimTick = 0;
        collectibleActive = new boolean[30];
        collectibleX = new int[30];
        collectibleY = new int[30];
        placedCount = 0;
        collectedCount = 0;
        bubbleActive = new boolean[30];
        bubbleX = new int[30];
        bubbleY = new int[30];
        bubbleHp = new byte[30];
        bubbleFrame = new byte[30];
        bubbleFrames = null;
        skillUnlocked = new byte[4];
        stagePlaced = 0;
        stageCollected = 0;
        energy = 0;
        frameTiles = null;
        healthBarImage = null;
        scrollButtonImage = null;
        prevButtonImage = null;
        numberImages = null;
        iconImage = null;
        Player.sharedImages = null;
        Player.sharedFrames = null;
        Player.sharedSheet = null;
        Player.sharedStrip = null;
        player.images = null;
        System.gc();
    }

    /**
     * Shows the loading screen, clears currentPack so the next loadLevel reloads, frees level
     * data, reopens the menu archive and shows the title.
     */
    public final void returnToMenu()
    {
        gameState = 13;
        repaintNow();
        currentPack = " ";
        if (tileSlices != null)
        {
            tileSlices = null;
        }
        if (tileSheet != null)
        {
            tileSheet = null;
        }
        resetGameState();
        stopMusic();
        System.gc();
        packMain = new PackArchive("/ma.pak", true);
        showTitle();
    }

    /**
     * Appends a sprite at tile (tileX, tileY) converted to pixels and records that spot as its
     * home; serial numbers increase per map.
     */
    public final Sprite spawnSprite(int typeId, int direction, int tileX, int tileY)
    {
        spriteSerial++;
        sceneState = 4;
        spriteCount++;
        sprites[spriteCount - 1] = new Sprite(typeId, spriteSerial);
        sprites[spriteCount - 1].setMoveDir(direction);
        sprites[spriteCount - 1].x = sprites[spriteCount - 1].homeX = tileX * tileW;
        sprites[spriteCount - 1].y = sprites[spriteCount - 1].homeY = tileY * tileH;
        sceneState = 3;
        return sprites[spriteCount - 1];
    }

    /**
     * Resets the sprite with this id and puts it back at its home position; an id that is not
     * found gives index -1, and the array access throws.
     */
    public static final void resetSprite(int spriteId)
    {
        int index = findSpriteIndex(spriteId);
        sprites[index].reset();
        sprites[index].x = sprites[index].homeX;
        sprites[index].y = sprites[index].homeY;
    }

    /**
     * Stores the banner text, restarts tickCount, and shows the loading screen with input locked;
     * the H command and the resume path call it.
     */
    public final void showLoadingBanner(String text)
    {
        bannerText = text;
        tickCount = 0;
        gameState = 13;
        BaseCanvas.inputLocked = true;
        repaintNow();
    }

    /**
     * Begins the sequence in state 27 from timer 0 with input allowed, so confirm can skip it; any
     * pending restore is discarded.
     */
    public final void startOpening()
    {
        if (restoreFlag)
        {
            restoreFlag = false;
        }
        gameState = 27;
        transitionTimer = 0;
        BaseCanvas.inputLocked = false;
        skipImage = packMain.getImage("/skip.png");
    }

    /**
     * Begins the ending in state 29 with the picture at y 50, builds the closing text box, copies
     * the unlocked skills into the settings record so a new game keeps them, and switches music.
     */
    public final void startEnding()
    {
        if (restoreFlag)
        {
            restoreFlag = false;
        }
        gameState = 29;
        transitionTimer = 50;
        BaseCanvas.inputLocked = false;
        String endingText = "\n\n\n\n\n\n\n\u51ed\u501f\u7740\u987d\u5f3a\u7684\u6597\u5fd7\uff0c\u690d\u6728\u575a\u5b88\u7740\u81ea\u5df1\u7684\u201c\u6b63\u4e49\u201d\uff0c\u4e00\u4e3e\u51fb\u8d25\u4e86\u6240\u6709\u524d\u6765\u6311\u6218\u7684\u5bf9\u624b\uff0c\u6210\u529f\u5730\u6551\u51fa\u4e86\u4e3a\u4e86\u6551\u690d\u6728\u800c\u6389\u8fdb\u5730\u72f1\u7684\u5c0f\u6797\u8001\u5e08\uff0c\u5e76\u6700\u7ec8\u6210\u4e3a\u4e86\u5929\u795e\u3002\n\n\n\n\n\n\n\n\n";
        try
        {
            String lines[] = wrapText(endingText, screenWidth - 30);
            messageBox = new Menu(null, lines, 1, 39, 8, 1, screenWidth - 2);
            messageBox.showCursor = false;
            messageBox.showArrows = false;
            messageBox.textMode = true;
            saveData[2] = skillUnlocked[0];
            saveData[3] = skillUnlocked[1];
            saveData[4] = skillUnlocked[2];
            saveData[5] = skillUnlocked[3];
            saveSettings();
        }
        catch (Exception e)
        {
            System.out.println(e.toString() + "gouzao  error!~");
        }

        playMusic("/ed.mid");
    }

    public final void startNextStage()
    {
        if (restoreFlag)
        {
            restoreFlag = false;
            mapOffsetX = savedMapX;
            mapOffsetY = savedMapY;
            player.x = savedPlayerX;
            player.y = savedPlayerY;
            player.cameraX = savedTargetX;
            player.cameraY = savedTargetY;
            player.stepDir = savedPlayerDir;
        }
        if (player.hp < 0)
        {
            player.hp = 0;
        }
        try
        {
            String lines[] = wrapText(storyTexts[stageNumber - 1], screenWidth - 30);
            messageBox = new Menu(null, lines, 1, 39, 8, 1, screenWidth - 2);
            messageBox.showCursor = false;
            messageBox.showArrows = false;
            messageBox.textMode = true;
        }
        catch (Exception exception)
        {
            System.out.println(exception.toString() + "gouzao  error!~");
        }
        gameState = 11;
        transitionType = 1;
        transitionTimer = 0;
        BaseCanvas.inputLocked = true;
    }

    /**
     * Creates the script line store; startGame calls it before any script is loaded.
     */
    public final void initVectors()
    {
        scriptLines = new Vector();
    }

    private boolean runScript(PackArchive pack, String scriptPath)
    {
        scriptLineCount = 0;
        if (scriptPath == null)
        {
            return false;
        }
        if (pack.findEntry(scriptPath) < 0 && scriptPath.equals("/1.s"))
        {
            System.gc();
            scriptPos -= 2;
            sceneState = 3;
            return false;
        }
        if (pack.findEntry(scriptPath) < 0)
        {
            pack = packCommon;
        }
        sceneState = 4;
        currentScript = scriptPath;
        String text = pack.getText(scriptPath) + '\r';
        int lineStart = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        for (int index = 0; index < text.length(); index++)
        {
            if (text.charAt(index) == '\r')
            {
                String line = new String(text.substring(lineStart, index).trim());
                // lineStart keeps the '\r' position, so the next substring begins with it; trim
                // removes it together with any '\n'.
                lineStart = index;
                if (line.trim().length() > 0)
                {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptLineCount == 0)
                    {
                        scriptLineCount = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }

        if (scriptLineCount == 0)
        {
            scriptLineCount = scriptLines.size();
        }
        System.gc();
        sceneState = 3;
        return true;
    }

    /**
     * Writes a variable by name. An unknown name gives index -1 and throws, which the 8 handler
     * catches.
     */
    private void setVariable(String name, int value)
    {
        variableValues[variableIndex(name)] = value;
    }

    /**
     * Records the current pack as the one to save, then loads the script at scriptPath and starts
     * it.
     */
    public final void startScript(String scriptPath)
    {
        scriptPack = currentLevel;
        sceneState = 5;
        runScript(packMain, scriptPath);
    }

    /**
     * Executes one script line: the first character selects the command and the comma-separated
     * arguments follow (see argAt). Lines ending in ':' are labels and do nothing. Every command
     * ends with a synchronous repaint.
     */
    public final boolean executeCommand(String cmd)
    {
        if (cmd.charAt(cmd.length() - 1) == ':')
        {
            return true;
        }

        switch (cmd.charAt(0))
        {
        // 0 moves to tile (arg1, arg2), stands the player, and keeps the line for respawns and
        // saves.
        case '0':
            lastCommand = cmd;
            scrollToTile(argInt(cmd, 1), argInt(cmd, 2));
            player.setState((byte) 0);
            break;

        case '2':
            returnToMenu();
            break;

        case '3':
            loadScene(argAt(cmd, 1), argAt(cmd, 2));
            break;

        // 4 shows a speech bubble with text, a duration in ms (0 or less means 1000) and a
        // scrolling flag.
        case '4':
            int duration;
            if ((duration = argInt(cmd, 2)) <= 0)
            {
                duration = 1000;
            }
            showSpeechBubble(argAt(cmd, 1), duration, argBool(cmd, 3));
            break;

        // 6 switches to another script from its first line.
        case '6':
            startScript(argAt(cmd, 1));
            break;

        case '8':
            // variable assignment: name=value or name=a<op>b
            try
            {
                // Operators are searched in this order and the first one found wins, so "s=-3" is
                // read as 0 - 3 = -3. An operand whose variable value is 0 is re-parsed as a
                // number, which also yields 0.
                String delimiters[] = {
                    "+", "-", "*", "/", "%"
                };
                // For "8s=gs+2": the target is s, the text before '=', and the operands are gs and
                // 2, so s becomes gs + 2.
                String assignment = cmd.substring(1, cmd.length());
                int target = variableIndex(substringBetween(assignment, 1, "=").trim());
                int equalsPos = assignment.indexOf('=');
                int operatorPos = 0;
                int operator = -1;
                for (int index = 0; index < delimiters.length; index++)
                {
                    if ((operatorPos = assignment.indexOf(delimiters[index])) >= 0)
                    {
                        operator = index;
                        break;
                    }
                }
                if (operator >= 0)
                {
                    String leftText = assignment.substring(equalsPos + 1, operatorPos).trim();
                    String rightText = assignment.substring(operatorPos + 1, assignment.length()).trim();
                    int left;
                    if ((left = variableValue(leftText)) == 0)
                    {
                        left = parseIntSafe(leftText);
                    }
                    int right;
                    if ((right = variableValue(rightText)) == 0)
                    {
                        right = parseIntSafe(rightText);
                    }
                    int result = 0;
                    switch (operator)
                    {
                    case 0:
                        result = left + right;
                        break;

                    case 1:
                        result = left - right;
                        break;

                    case 2:
                        result = left * right;
                        break;

                    case 3:
                        if (right != 0)
                        {
                            result = left / right;
                            break;
                        }
                        System.out.println("cmd error!");
                        break;

                    case 4:
                        result = left % right;
                        break;

                    default:
                        break;
                    }
                    setVariable(variableNames[target], result);
                    break;
                }
                String valueText = assignment.substring(equalsPos + 1, assignment.length()).trim();
                if (variableIndex(valueText) >= 0)
                {
                    setVariable(variableNames[target], variableValue(valueText));
                    break;
                }
                setVariable(variableNames[target], parseIntSafe(valueText));
            }
            catch (Exception e) { }
            break;

        // 9 takes a condition and a label. If the condition holds, execution jumps to the label.
        // If it fails and the label is empty, execution skips ahead to the next line reading "a";
        // if it fails with a label, execution simply continues.
        case '9':
            if (evaluateCondition(argAt(cmd, 1)))
            {
                jumpToLabel(argAt(cmd, 2));
                break;
            }
            if (argAt(cmd, 2).length() > 0)
            {
                break;
            }
            // skip ahead to the next "a" line
            for (int j = scriptPos; j < scriptLines.size() && ((String)scriptLines.elementAt(j)).compareTo("a") != 0; j++)
            {
                scriptPos++;
            }
            break;

        // ':' jumps unconditionally to the label in arg1.
        case ':':
            jumpToLabel(argAt(cmd, 1));
            break;

        // ';' ends the script by moving scriptPos past the last line.
        case ';':
            sceneState = 5;
            scriptPos = scriptLines.size();
            break;

        // '<' spawns sprite arg1 facing arg2 (l, r, u or other) at tile arg3, arg4.
        case '<':
            spawnSprite(argInt(cmd, 1), directionFromWord(argAt(cmd, 2).toLowerCase()), argInt(cmd, 3), argInt(cmd, 4));
            break;

        // '>' sets the player's step direction from a direction word.
        case '>':
            player.setStepDir(directionFromWord(argAt(cmd, 1).toLowerCase()));
            break;

        // '@' resets a sprite by id and returns it home.
        case '@':
            resetSprite(argInt(cmd, 1));
            break;

        case 'C':
            argInt(cmd, 1);
            argBool(cmd, 2);
            break;

        // H sets the banner text and shows the loading screen.
        case 'H':
            showLoadingBanner(argAt(cmd, 1));
            argInt(cmd, 2);
            break;

        case 'I':
            startNextStage();
            break;

        case 'J':
            startOpening();
            break;

        // K starts a stage: clears background slots, effects, pickups and bubbles, and sets
        // stageNumber and stageFlag; a true flag also resets combo and clear time.
        case 'K':
            cacheNext = 0;
            mapImages = new Image[imageSlotCount];
            mapImageX = new int[imageSlotCount];
            mapImageY = new int[imageSlotCount];
            mapImageNames = new String[imageSlotCount];
            effectActive = new boolean[30];
            effectX = new int[30];
            effectY = new int[30];
            effectType = new int[30];
            effectCount = 0;
            collectibleActive = new boolean[30];
            collectibleCount = 0;
            collectibleX = new int[30];
            collectibleY = new int[30];
            bubbleActive = new boolean[30];
            bubbleX = new int[30];
            bubbleY = new int[30];
            bubbleHp = new byte[30];
            bubbleFrame = new byte[30];
            stageNumber = argInt(cmd, 1);
            stageFlag = argBool(cmd, 2);
            if (stageFlag)
            {
                maxCombo = 0;
                clearFrames = 0;
                clearSeconds = 0;
            }
            if (recordMode)
            {
                stageFlag = false;
            }
            break;

        // L finishes a stage: it unlocks the stage's skill when every pickup was collected, clears
        // counters and background slots, and shows the results screen (state 28).
        case 'L':
            if (stagePlaced == stageCollected)
            {
                skillUnlocked[stageNumber - 1] = 1;
            }
            stageCollected = 0;
            stagePlaced = 0;
            collectedCount = 0;
            placedCount = 0;
            collectibleActive = new boolean[30];
            collectibleX = new int[30];
            collectibleY = new int[30];
            cacheNext = 0;
            mapImages = new Image[imageSlotCount];
            mapImageX = new int[imageSlotCount];
            mapImageY = new int[imageSlotCount];
            mapImageNames = new String[imageSlotCount];
            System.gc();
            scoreBackground = packCommon.getImage("/score.png");
            backgroundImage = packCommon.getImage("/bg.png");
            previousState = gameState;
            gameState = 28;
            break;

        // M switches packMain to another archive.
        case 'M':
            loadLevel(argAt(cmd, 1));
            break;

        // N opens a dialog with side, face number, name and text.
        case 'N':
            showDialog(argInt(cmd, 1), argInt(cmd, 2), argAt(cmd, 3), argAt(cmd, 4));
            break;

        // O places a collectible at tile coordinates. X places an effect pickup 4 pixels up and
        // left of its tile and carries a hint index.
        case 'O':
            addCollectible(argInt(cmd, 1) * tileW, argInt(cmd, 2) * tileH, argInt(cmd, 3));
            break;

        case 'P':
            setFacingFromName(argAt(cmd, 1));
            break;

        // Q starts a scripted walk and R the closing transition; both pause the script until they
        // end.
        case 'Q':
            startRunAction(argAt(cmd, 1), argInt(cmd, 2));
            break;

        case 'R':
            startClosingTransition();
            break;

        case 'S':
            argInt(cmd, 1);
            break;

        // T adds the segment's pickup counts into the stage totals.
        case 'T':
            stagePlaced += placedCount;
            stageCollected += collectedCount;
            placedCount = 0;
            collectedCount = 0;
            break;

        case 'U':
            startEnding();
            break;

        // V refills hp and mp.
        case 'V':
            addHealth(player.maxHp);
            addEnergy(player.maxMp);
            break;

        // W and Y both put an image into the next background slot at (arg2, arg3).
        case 'W':
            cacheImage(argAt(cmd, 1), argInt(cmd, 2), argInt(cmd, 3));
            break;

        case 'X':
            addEffect(argInt(cmd, 1) * tileW - 4, argInt(cmd, 2) * tileH - 4, argInt(cmd, 3));
            break;

        case 'Y':
            cacheImage(argAt(cmd, 1), argInt(cmd, 2), argInt(cmd, 3));
            break;

        default:
            break;
        }

        repaintNow();
        return true;
    }

    /**
     * Stores path and position in slot cacheNext, sharing the Image already loaded for the same
     * path in an earlier slot. Errors, such as going past imageSlotCount (20) slots, are printed
     * and skipped.
     */
    private void cacheImage(String path, int x, int y)
    {
        try
        {
            mapImageNames[cacheNext] = path;
            int slot = -1;
            for (int i = 0; i < cacheNext; i++)
            {
                if (path.compareTo(mapImageNames[i]) == 0)
                {
                    slot = i;
                    break;
                }
            }

            if (slot >= 0)
            {
                mapImages[cacheNext] = mapImages[slot];
            } else
            {
                mapImages[cacheNext] = packMain.getImage(path);
            }
            mapImageX[cacheNext] = x;
            mapImageY[cacheNext] = y;
            cacheNext++;
        }
        catch (Exception exception)
        {
            System.out.println("MAPIMG  :" + exception.toString());
        }
    }

    /**
     * Maps a direction word by its first letter: l gives 2, r gives 4, u gives 3, anything else 1.
     */
    public final int directionFromWord(String word)
    {
        char c;
        if ((c = word.charAt(0)) == 'l')
        {
            return 2;
        }
        if (c == 'r')
        {
            return 4;
        }
        if (c == 'u')
        {
            return 3;
        }
        return 1;
    }

    /**
     * Compares a variable with an integer. The first of '<', '=', '>', '!' found splits the text,
     * so "gs>3" holds when gs exceeds 3 and "s!2" when s differs from 2. An unknown variable and a
     * non-numeric right side both count as 0.
     */
    public final boolean evaluateCondition(String condition)
    {
        String operators[] = {
            "<", "=", ">", "!"
        };
        int operator = 0;
        int operatorPos = 0;
        for (int index = 0; index < operators.length; index++)
        {
            if ((operatorPos = condition.indexOf(operators[index])) >= 0)
            {
                operator = index;
                break;
            }
        }

        int variable = variableValue(condition.substring(0, operatorPos));
        int value = parseIntSafe(condition.substring(operatorPos + 1, condition.length()));
        if (operatorPos < 0)
        {
            System.out.println("error[" + scriptPos + "]");
            return false;
        }
        switch (operator)
        {
        case 0:
            if (variable < value)
            {
                return true;
            }
            return false;

        case 1:
            if (variable == value)
            {
                return true;
            }
            return false;

        case 2:
            if (variable > value)
            {
                return true;
            }
            return false;

        case 3:
            if (variable != value)
            {
                return true;
            }
            return false;

        default:
            return true;
        }
    }

    /**
     * Finds the line equal to label + ":" ignoring case and sets scriptPos to it, so execution
     * resumes at the label, which does nothing, and then the line after it. An unknown label leaves
     * scriptPos unchanged.
     */
    public final void jumpToLabel(String label)
    {
        for (int i = 0; i < scriptLines.size(); i++)
        {
            String line = ((String)scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();

            if (line.compareTo(label + ":") == 0)
            {
                scriptPos = i;
                return;
            }
        }

    }

    /**
     * Case-insensitive lookup in variableNames; -1 when not found.
     */
    public final int variableIndex(String name)
    {
        for (int index = 0; index < variableCount; index++)
        {
            if (variableNames[index].toLowerCase().compareTo(name.toLowerCase()) == 0)
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Value of a variable by case-insensitive name, or 0 for an unknown name, which callers cannot
     * tell apart from a real 0.
     */
    public final int variableValue(String name)
    {
        for (int index = 0; index < variableCount; index++)
        {
            if (variableNames[index].toLowerCase().compareTo(name.toLowerCase()) == 0)
            {
                return variableValues[index];
            }
        }

        return 0;
    }

    /**
     * Returns argument index (1-based): the command character is dropped, the rest trimmed and
     * split at commas, so "N0,3,Name,Hi" gives "0", "3", "Name", "Hi". Arguments cannot contain
     * commas, and a missing index gives null.
     */
    public final String argAt(String text, int index)
    {
        try
        {
            String args = new String(text.substring(1, text.length()).trim());
            return substringBetween(args + ",", index, ",");
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * True only when the argument is "true" in any letter case; a missing argument or other text
     * gives false.
     */
    public final boolean argBool(String text, int index)
    {
        try
        {
            if (argAt(text, index).toLowerCase().compareTo("true") != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * A variable name yields its value; otherwise the text is parsed. A missing or non-numeric
     * argument gives 0.
     */
    public final int argInt(String text, int index)
    {
        try
        {
            String arg = argAt(text, index).trim();
            if (variableIndex(arg) >= 0)
            {
                return variableValue(arg);
            } else
            {
                return parseIntSafe(argAt(text, index));
            }
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    /**
     * Appends a line after the current program; resume uses it to queue its commands.
     */
    public final void appendScriptLine(String line)
    {
        scriptLines.addElement(line);
    }

    /**
     * Interpreter tick. While sceneState is 3 it moves scriptPos past the line there and executes
     * that line, so a command that sets scriptPos (a jump, or 6 starting a script at 0) picks the
     * next line; past the end it clears the program and goes idle in sceneState 5. Commands that
     * set sceneState 4 pause it until something sets 3 again.
     */
    public final void stepScript()
    {
        if (sceneState == 3)
        {
            if (scriptPos < scriptLines.size())
            {
                executeCommand((String)scriptLines.elementAt(scriptPos++));
                return;
            }

            sceneState = 5;
            scriptLines.removeAllElements();
            scriptLineCount = 0;
        }
    }

    /**
     * Draws a filled box bordered with frameTiles. The edge tiles repeat under clips so they stop
     * short of the corners, then the four corners are drawn unclipped and the clip is reset to the
     * full screen.
     */
    public static final void drawFrameBox(Graphics g, int boxX, int boxY, int boxW, int boxH)
    {
        g.setColor(16281600);
        g.fillRect(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        g.setClip(boxX - 3, boxY, boxW - 4, boxH);
        for (int tile = 0; tile < boxW / frameTiles[1].getWidth() + 1; tile++)
        {
            drawImageSafe(g, frameTiles[1], boxX + frameTiles[1].getWidth() * tile + 4, boxY);
            drawImageSafe(g, frameTiles[7], boxX + frameTiles[1].getWidth() * tile + 4, (boxY + boxH) - frameTiles[7].getHeight());
        }

        g.setClip(boxX, boxY + 3, boxW, boxH - 6);
        for (int tile = 0; tile < boxH / frameTiles[3].getHeight() + 1; tile++)
        {
            drawImageSafe(g, frameTiles[3], boxX, boxY + frameTiles[3].getHeight() * tile);
            drawImageSafe(g, frameTiles[5], (boxX + boxW) - frameTiles[5].getWidth(), boxY + frameTiles[5].getHeight() * tile);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageSafe(g, frameTiles[0], boxX, boxY);
        drawImageSafe(g, frameTiles[2], (boxX + boxW) - frameTiles[2].getWidth(), boxY);
        drawImageSafe(g, frameTiles[6], boxX, (boxY + boxH) - frameTiles[6].getHeight());
        drawImageSafe(g, frameTiles[8], (boxX + boxW) - frameTiles[8].getWidth(), (boxY + boxH) - frameTiles[8].getHeight());
    }

    /**
     * Fills a rectangle with one ARGB colour via drawRGB with alpha, which allows translucent
     * overlays. It allocates w * h ints per call, i.e. 38720 for the full 176x220 screen.
     */
    public static final void fillColorRect(Graphics g, int color, int x, int y, int w, int h)
    {
        int pixels[] = new int[w * h];
        for (int i = 0; i < w * h; i++)
        {
            pixels[i] = color;
        }

        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /**
     * Returns the n-th delimiter-separated field (1-based), or null when there are fewer than n -
     * 1 delimiters. ("a,b,c,", 2, ",") gives "b".
     */
    public static final String substringBetween(String text, int n, String delimiter)
    {
        int startIdx;
        if ((startIdx = indexOfNth(text, n, delimiter)) == -1)
        {
            return null;
        }
        return new String(text.substring(startIdx, lastIndexOfNth(text, n, delimiter)));
    }

    /**
     * Start of the n-th field: 0 for n 1, otherwise just past the (n-1)-th delimiter, or -1 when
     * it is missing.
     */
    public static final int indexOfNth(String text, int n, String delimiter)
    {
        if (n == 1)
        {
            return 0;
        }
        int startIdx = 0;
        int field = 1;
        do
        {
            int found = text.indexOf(delimiter, startIdx);
            field++;
            if (found == -1)
            {
                return -1;
            }
            startIdx = found + delimiter.length();
        } while (field != n);
        return startIdx;
    }

    /**
     * Position of the n-th delimiter, or the text length when there are fewer, so the last field
     * runs to the end.
     */
    public static final int lastIndexOfNth(String text, int n, String delimiter)
    {
        int startIdx = 0;
        for (int field = 0;;)
        {
            int endIdx = text.indexOf(delimiter, startIdx);
            field++;
            if (endIdx == -1)
            {
                return text.length();
            }
            if (field == n)
            {
                return endIdx;
            }
            startIdx = endIdx + delimiter.length();
        }
    }

    /**
     * Parses a decimal integer; null, empty or malformed text gives 0.
     */
    public static final int parseIntSafe(String text)
    {
        try
        {
            return Integer.valueOf(text);
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    /**
     * Builds the in-game menu from a copy of settingLabels, fills in the sound label, sizes items
     * to the first label's width plus 5, and enters state 18, where keyPressed sends keys to it.
     */
    public final void openGameMenu()
    {
        String labels[] = new String[settingLabels.length];
        for (int i = 0; i < settingLabels.length; i++)
        {
            labels[i] = settingLabels[i];
        }

        activeMenu = new Menu(null, labels, 40, 12, settingLabels.length, 1, stringWidth(settingLabels[0], smallFont) + 5);
        updateSettingsLabel();
        activeMenu.open();
        activeMenu.itemWidth = stringWidth(settingLabels[0], smallFont) + 5;
        activeMenu.drawBackground = false;
        activeMenu.centerVertically();
        gameState = 18;
    }

    /**
     * Shows a form with a name field of up to 10 characters and a message field of up to 128;
     * cmdSend validates and posts, and cmdBack returns.
     */
    public final void openTextForm()
    {
        Form form = new Form(menuTitles[2]);
        nameField = new TextField(formLabels[0], "", 10, TextField.URL);
        messageField = new TextField(formLabels[1], "", 128, TextField.ANY);
        form.append(nameField);
        form.append(messageField);
        form.addCommand(cmdBack);
        form.addCommand(cmdSend);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    /**
     * Turns network progress into speech bubbles: state 0 means started, 1 finished, 2 progress,
     * and 3 or 101 failure. notifyType chooses the text for each.
     */
    public final void handleNetworkState(int state, int value)
    {
        switch (state)
        {
        case 0:
            String text = null;
            switch (notifyType)
            {
            case 0:
                text = "\u6e38\u620f\u9700\u8981\u4e0b\u8f7d10K\u5de6\u53f3\u573a\u666f\u6570\u636e\uff0c\u8fd9\u9700\u898130\u79d2\u5de6\u53f3\u3002\u6b63\u5728\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019...";
                break;

            case 1:
                text = "\u8bfb\u53d6" + menuTitles[0] + "...";
                break;

            case 2:
                text = "\u6b63\u5728\u53d1\u9001\u6d88\u606f...";
                break;

            case 3:
                text = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
                break;

            default:
                break;
            }
            // The start bubble lasts 600000 ms, so it stays until a completion or failure bubble
            // replaces it.
            showSpeechBubble(text, 600000, true);
            repaintNow();
            return;

        case 1:
            switch (notifyType)
            {
            case 0:
                repaintNow();
                showSpeechBubble("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u4fdd\u5b58\u6570\u636e\uff01", 1000, false);
                break;

            case 1:
                if (httpClient.getResponse() != null)
                {
                    showSpeechBubble(httpClient.getResponse(), 2000, false);
                    break;
                }
                gameState = 11;
                listMenu = null;
                activeMenu = null;
                break;

            case 2:
                System.out.println("ffff");
                showSpeechBubble("\u6d88\u606f\u53d1\u9001\u6210\u529f\uff01", 1000, false);
                break;

            case 3:
                showSpeechBubble("\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.", 500, false);
                // Message lists are shown in their own Form through showMessages.
                showMessages(httpClient.getResponse());
                break;

            default:
                break;
            }
            repaintNow();
            return;

        case 2:
            if (notifyType == 0)
            {
                showSpeechBubble("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + httpClient.getProgress() + "%", 1000, false);
                return;
            }
            break;

        case 3:
        case 101:
            gameState = 11;
            listMenu = null;
            activeMenu = null;
            showSpeechBubble("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", 2000, false);
            break;

        default:
            break;
        }
    }

    /**
     * Decodes UTF-8 bytes from data[start] for length bytes. A lead byte with bit 7 clear is
     * ASCII. With bits 7 and 5 set it starts a three-byte sequence (4 + 6 + 6 bits); otherwise it
     * starts a two-byte one (5 + 6 bits), so 0xC3 0xA9 gives (3 << 6) + 0x29 = 0xE9. The first
     * character, the byte-order mark, is dropped, and a sequence cut off by the end is left out.
     */
    public static final String decodeUtf8(byte data[], int start, int length)
    {
        char chars[] = new char[length * 2];
        int index = 0;
        int count = 0;
        while (index < length)
        {
            try
            {
                char c;
                if ((data[index + start] & 0x80) != 0)
                {
                    if ((data[index + start] & 0x20) != 0)
                    {
                        c = (char) (((data[index + start] & 0xf) << 12) + ((data[index + start + 1] & 0x3f) << 6) + (data[index + start + 2] & 0x3f));
                        index += 3;
                    } else
                    {
                        c = (char) (((data[index + start] & 0x1f) << 6) + (data[index + start + 1] & 0x3f));
                        index += 2;
                    }
                } else
                {
                    c = (char) data[index + start];
                    index++;
                }
                chars[count++] = c;
            }
            catch (Exception exception)
            {
                break;
            }
        }
        return new String(chars, 1, count - 1);
    }

    /**
     * Shows a response in a form: '|' separators become line breaks, lines split only at those
     * breaks (width 999999), and a dashed rule follows every second line.
     */
    public final void showMessages(String messages)
    {
        Form form = new Form(menuTitles[1]);
        String text = messages.replace('|', '\n');
        String lines[] = wrapText(text, 999999);
        for (int line = 0; line < lines.length; line++)
        {
            form.append(lines[line] + '\n');
            if (line % 2 == 1)
            {
                form.append("------------------------\n");
            }
        }

        form.addCommand(cmdBack);
        form.addCommand(cmdNext);
        form.addCommand(cmdPrev);
        form.setCommandListener(this);
        GameMidlet.display.setCurrent(form);
    }

    /**
     * Posts the trimmed name and content, each encoded as one query value, with c=sendMSG to the
     * selected server; notifyType 2 picks the send confirmation bubble.
     */
    public final void sendMessage(String name, String content)
    {
        notifyType = 2;
        System.out.println("uname=" + name);
        System.out.println("msg=" + content);
        if (serverIndex == 0)
        {
            httpClient.request((serverUrl + "c=sendMSG&j=17&uname=" + HttpClient.encode(name.trim(), HttpClient.VALUE_RESERVED) + "&msg=" + HttpClient.encode(content.trim(), HttpClient.VALUE_RESERVED)).trim());
            return;
        }
        httpClient.request((fallbackServerUrl + "c=sendMSG&j=17&uname=" + HttpClient.encode(name.trim(), HttpClient.VALUE_RESERVED) + "&msg=" + HttpClient.encode(content.trim(), HttpClient.VALUE_RESERVED)).trim());
    }

    /**
     * Handles every form command by identity. Purchase confirmations send an SMS and apply the
     * reward on success, cancel paths exit, back returns to play, send validates and posts, and
     * next/prev request neighbouring pages.
     */
    public final void commandAction(Command cmd, Displayable dis)
    {
        if (cmd == cmdOk)
        {
            // Add-life purchase: a successful send adds 3 lives, capped at 9 so the HUD digit
            // glyph exists; a failed send resumes play without the reward.
            if (sendSms("12345678", "SMS_BILLING_CODE_LIFE"))
            {
                player.lives = player.lives + 3;
                if (player.lives > 9)
                {
                    player.lives = 9;
                }
                GameMidlet.display.setCurrent(this);
                return;
            }
            gameState = 11;
            GameMidlet.display.setCurrent(this);
            return;
        }
        if (cmd == cmdConfirm)
        {
            // Next-stage purchase: success marks the stage in saveData[7], [8] or [9] by
            // tile-sheet name; failure exits the MIDlet.
            if (sendSms("12345678", "SMS_BILLING_CODE_STAGE"))
            {
                if (pendingPng.compareTo("/3.png") == 0)
                {
                    saveData[7] = 1;
                }
                if (pendingPng.compareTo("/4.png") == 0)
                {
                    saveData[8] = 1;
                }
                if (pendingPng.compareTo("/5.png") == 0)
                {
                    saveData[9] = 1;
                }
                GameMidlet.display.setCurrent(this);
                return;
            }
            GameMidlet.exit();
            GameMidlet.display.setCurrent(this);
            return;
        }
        if (cmd == cmdCancel)
        {
            GameMidlet.exit();
            GameMidlet.display.setCurrent(this);
            return;
        }
        if (cmd == cmdQuit)
        {
            gameState = 11;
            GameMidlet.display.setCurrent(this);
            return;
        }
        if (cmd == cmdBack)
        {
            GameMidlet.display.setCurrent(this);
            listMenu = null;
            activeMenu = null;
            gameState = 11;
            return;
        }
        if (cmd == cmdSend)
        {
            // Both fields must contain non-blank text; otherwise an alert is shown and the form
            // stays up.
            if (nameField.getString() == null || messageField.getString() == null || nameField.getString().trim().length() <= 0 || messageField.getString().trim().length() <= 0)
            {
                GameMidlet.showAlert("\u6ce8\u610f", "\u8bf7\u5c06\u5185\u5bb9\u586b\u5199\u5b8c\u6574\uff01", null, AlertType.WARNING);
            } else
            {
                sendMessage(nameField.getString(), messageField.getString());
                GameMidlet.display.setCurrent(this);
                gameState = 11;
            }
            System.out.println("sendCmd");
            return;
        }
        if (cmd == cmdNext)
        {
            pageIndex++;
            notifyType = 3;
            if (serverIndex == 0)
            {
                httpClient.request((serverUrl + "c=getMSG&j=17&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            } else
            {
                httpClient.request((fallbackServerUrl + "c=getMSG&j=17&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            }
            System.out.println("nextCmd");
            gameState = 11;
            return;
        }
        if (cmd == cmdPrev)
        {
            pageIndex = Math.max(pageIndex - 1, 0);
            notifyType = 3;
            if (serverIndex == 0)
            {
                httpClient.request((serverUrl + "c=getMSG&j=17&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            } else
            {
                httpClient.request((fallbackServerUrl + "c=getMSG&j=17&type=0&rc=5&page=" + (pageIndex + 1)).trim());
            }
            System.out.println("prevCmd");
            gameState = 11;
        }
    }

    /**
     * For sheets /3.png, /4.png and /5.png whose purchase byte (saveData[7], [8], [9]) is still 0,
     * shows the paid next-stage form; loadScene continues underneath while it is displayed.
     */
    public final void checkNextStage()
    {
        try
        {
            if (pendingPng.compareTo("/3.png") == 0 && saveData[7] == 0
                || pendingPng.compareTo("/4.png") == 0 && saveData[8] == 0
                || pendingPng.compareTo("/5.png") == 0 && saveData[9] == 0)
            {
                confirmForm = null;
                confirmForm = new Form("\u8fdb\u5165\u4e0b\u4e00\u5173\uff01");
                confirmForm.append("\u606d\u559c\u60a8,\u60a8\u73b0\u5728\u5df2\u7ecf\u8f7b\u677e\u8fc7\u5173,\u60a8\u60f3\u8fdb\u5165\u4e0b\u4e00\u5173\u5417\uff1f\u70b9\u51fb\u786e\u5b9a\u53d1\u9001\u77ed\u4fe1\u8fdb\u5165\u4e0b\u4e00\u5173\uff0c\u70b9\u51fb\u53d6\u6d88\u5219\u9000\u51fa\u6e38\u620f\u3002\u77ed\u4fe1\u53d1\u9001\u6210\u529f\u6bcf\u6761\u6536\u8d39\u4e00\u5143\u4eba\u6c11\u5e01\u3002");
                confirmForm.addCommand(cmdConfirm);
                confirmForm.addCommand(cmdCancel);
                confirmForm.setCommandListener(this);
                GameMidlet.display.setCurrent(confirmForm);
            }
        }
        catch (Exception e)
        {
            System.out.println(" eeeeeeee: " + e.toString());
        }
    }

    /**
     * Shows the paid add-life form; cmdOk buys and cmdQuit resumes play.
     */
    public final void showAddLifeForm()
    {
        try
        {
            confirmForm = new Form("\u589e\u52a0\u751f\u547d");
            confirmForm.append("\u70b9\u51fb\u786e\u5b9a\u4eba\u7269\u5c06\u589e\u52a03\u6761\u547d\uff0c\u77ed\u4fe1\u53d1\u9001\u6210\u529f\u6bcf\u6761\u6536\u8d39\u4e00\u5143\u4eba\u6c11\u5e01\u3002");
            confirmForm.addCommand(cmdOk);
            confirmForm.addCommand(cmdQuit);
            confirmForm.setCommandListener(this);
            GameMidlet.display.setCurrent(confirmForm);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends payloadText as a text message through the Wireless Messaging API and reports true only
     * when both the send and the close succeed; a failed open returns false.
     */
    public final boolean sendSms(String destAddr, String payloadText)
    {
        MessageConnection msgconn = null;
        boolean ok = true;
        try
        {
            String address = "sms://" + destAddr;
            msgconn = (MessageConnection) Connector.open(address);
            TextMessage txtmsg = (TextMessage) msgconn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmsg.setAddress(address);
            txtmsg.setPayloadText(payloadText);
            msgconn.send(txtmsg);
        }
        catch (Throwable t)
        {
            ok = false;
        }
        if (msgconn != null)
        {
            try
            {
                msgconn.close();
                return ok;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }
}
