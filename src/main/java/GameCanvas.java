/*
 * Runs a complete MIDP game on one Canvas. A worker thread started by startThread loops every 60
 * ms through updateKeys, updateCurrentState and a synchronous repaint, and paint copies a 128x118
 * off-screen buffer that drawCurrentScreen fills. The integer screenState picks both the input
 * handler and the draw method, and screen changes call setState before loadAssets or playTrack so
 * that images and music match the new state. Key callbacks only record bit masks, which the loop
 * turns into one-frame presses. Player progress lives in parallel arrays that shops, menus,
 * battles and NPC talks edit, and serializeGame and loadRecord write and read them in a fixed
 * order to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Set to 1 by loadImage when an image fails to load; nothing in this class sets it back.
   */
  public int imageError;
  /**
   * When true, handleMoveInput skips the random encounter roll that otherwise runs once more than
   * 20 movement frames have passed.
   */
  public boolean noEncounter = false;
  /**
   * When true, resetGame starts the player with 100000 gold in playerStats[12].
   */
  public boolean cheatMode = false;
  /**
   * Screen code read by updateCurrentState and drawCurrentScreen: 0 splash, 1 loading, 2 title, 3
   * pause menu, 4 field map, 5 and 6 end screens, 7 suspended, 8 and 9 scrolling text, 10 town, 17
   * battle, -1 sound settings.
   */
  private int screenState;
  /**
   * Written by setState; the sound, help, about and suspended screens return to it.
   */
  private int prevScreen;
  /**
   * Current field map, 0 to 2. It picks the tile sheets, the map file, the collision marks, the
   * battle backdrop and the chapterNames entry, and it is saved as one byte.
   */
  private byte mapId;
  /**
   * Map scroll in pixels; the player's world position is cameraX and cameraY plus these offsets,
   * which canMoveTo and moveStep rely on.
   */
  private int mapOffsetX = 0;
  private int mapOffsetY = 0;
  /**
   * Checked by the loop in run; once stopThread sets it, the loop ends after its current frame and
   * exitGame is called.
   */
  private boolean stopRequested = false;
  /**
   * Created by startBattle and dropped by unloadAssets(11).
   */
  private BattleScene battleField;
  /**
   * One entry per monster in monsterGroups[stageIndex]; the groups hold at most three, matching
   * the three HUD positions in partySlots.
   */
  private Fighter[] fighters;
  /**
   * Set on the back buffer at the start of every drawCurrentScreen call, and used by drawLoading
   * to centre its text.
   */
  private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Player midiPlayer;
  /**
   * Tile images for the low byte, byte 1 and byte 2 of a mapTiles cell; the third set is loaded
   * only for map 0.
   */
  private Image[] mapTilesA;
  private Image[] mapTilesB;
  private Image[] mapTilesC;
  /**
   * Slot 0 is the walking sheet of 15x23 cells and slot 1 the attack sheet of 27x27 cells, as
   * drawPlayerSprite cuts them.
   */
  private Image[] actionIcons = new Image[2];
  private Image[] battleImages;
  private Image townBg;
  private Image townGround;
  private Image npcImage;
  /**
   * Equipment icons indexed like armorNames; coreIcons, bookIcons and potionIcons follow
   * ringNames, materialNames and potionNames.
   */
  private Image[] itemIcons;
  private Image titleImage;
  /**
   * Digit strips for drawNumber styles 0 to 2.
   */
  private Image[] figureImages = new Image[3];
  private Image labelImage;
  private Image labelSmallImage;
  private Image swordImage;
  private Image[] monsterImages = new Image[3];
  private Image standImage;
  private Image[] coreIcons;
  private Image[] bookIcons;
  private Image[] potionIcons;
  private boolean taskDetailOpen = false;
  private Image shopActionImage;
  private Image actionUi;
  private Image textImage;
  /**
   * Slots 0 and 1 are loaded with group 11 and cleared by unloadAssets(11); slot 2 is not filled
   * in this class.
   */
  public Image[] effectImages = new Image[3];
  private Image enemyIcon;
  public Image shadowImage;
  /**
   * Split into display lines by readLines when group 99 loads; drawHelpScreen and drawAboutScreen
   * draw one entry per row.
   */
  public String[] helpLines;
  public String[] aboutLines;
  private Image tipImage;
  /**
   * Labels whose index matches playerStats: drawStatsTab prints entries 3 and 4 next to
   * playerStats[3] and [4], and entries 5 to 10 as labels round the chart.
   */
  private String[] statNames = {"\u751f\u547d", "\u9b54\u529b", "\u7b49\u7ea7", "\u653b\u51fb", "\u9632\u5fa1",
      "\u4f53\u8d28", "\u529b\u91cf", "\u901f\u5ea6", "\u683c\u6321", "\u547d\u4e2d", "\u667a\u6167"};
  /**
   * 22 entries, one per itemStats row and per inventoryCounts slot 0 to 21; armorEffects and
   * armorDescs use the same index.
   */
  private String[] armorNames = {"\u7b80\u6613\u957f\u888d", "\u6050\u72fc\u76ae\u7532", "\u65e0\u754f\u80f8\u7532",
      "\u9ed1\u94c1\u677f\u7532", "\u7b26\u6587\u677f\u7532", "\u82f1\u96c4\u62a4\u7532",
      "\u5de8\u9f99\u80f8\u7532", "\u8150\u85e4\u4fbf\u978b", "\u77f3\u7eb9\u62a4\u817f",
      "\u75be\u98ce\u80eb\u7532", "\u70c8\u7130\u884c\u8005", "\u4e07\u7075\u957f\u9774",
      "\u719f\u76ae\u62a4\u8155", "\u523a\u7075\u62a4\u8155", "\u8d35\u65cf\u8155\u8f6e",
      "\u8fd1\u536b\u81c2\u7532", "\u9f99\u523a\u88f9\u5e03", "\u5b88\u62a4\u4e4b\u6212",
      "\u679c\u6562\u5fbd\u7ae0", "\u4e1b\u6797\u4e4b\u6212", "\u6f6e\u6c50\u6307\u73af",
      "\u9f99\u6676\u6307\u73af"};
  private String[] armorEffects = {"\u9632\u5fa1+3", "\u9632\u5fa1+6", "\u9632\u5fa1+9", "\u9632\u5fa1+15\uff0c\u79fb\u52a8-1",
      "\u9632\u5fa1+18\uff0c\u79fb\u52a8-2", "\u9632\u5fa1+20", "\u9632\u5fa1+24", "\u9632\u5fa1+1",
      "\u9632\u5fa1+2", "\u9632\u5fa1+4\uff0c\u79fb\u52a8+1", "\u9632\u5fa1+5\uff0c\u79fb\u52a8+2",
      "\u9632\u5fa1+7\uff0c\u79fb\u52a8+3", "\u9632\u5fa1+1\uff0c\u683c\u6863+1",
      "\u9632\u5fa1+2\uff0c\u683c\u6863+2", "\u9632\u5fa1+3\uff0c\u683c\u6863+4",
      "\u9632\u5fa1+6\uff0c\u683c\u6863+4", "\u9632\u5fa1+8\uff0c\u683c\u6863+6", "\u9632\u5fa1+1",
      "\u9632\u5fa1+2\uff0c\u547d\u4e2d+1", "\u9632\u5fa1+3\uff0c\u547d\u4e2d+2",
      "\u9632\u5fa1+4\uff0c\u547d\u4e2d+3", "\u9632\u5fa1+6\uff0c\u547d\u4e2d+4"};
  private String[] armorDescs = {"\u5e38\u89c1\u7684\u8863\u670d\uff0c\u9632\u5fa1+3",
      "\u7528\u6050\u72fc\u7684\u76ae\u5236\u6210\u7684\u8f6f\u7532,\u9632\u5fa1+6",
      "\u7528\u6574\u5757\u7684\u94c1\u76ae\u5236\u6210\uff0c\u6218\u58eb\u7684\u6700\u7231,\u9632\u5fa1+9",
      "\u7b28\u91cd\u4f46\u5f3a\u6709\u529b\u7684\u62a4\u7532\uff0c\u9632\u5fa1+15\uff0c\u79fb\u52a8-1",
      "\u523b\u6709\u9632\u5fa1\u529b\u91cf\u5492\u6587\u7684\u91cd\u7532\uff0c\u9632\u5fa1+18\uff0c\u79fb\u52a8-2",
      "\u6d41\u4f20\u4e45\u8fdc\u7684\u4f20\u8bf4\u52c7\u58eb\u4e4b\u7532\uff0c\u9632\u5fa1+20",
      "\u53d7\u8fc7\u9f99\u65cf\u795d\u798f\u7684\u795e\u5947\u62a4\u7532\uff0c\u9632\u5fa1+24",
      "\u4e0d\u751a\u7262\u56fa\u7684\u666e\u901a\u978b\u5b50\uff0c\u9632\u5fa1+1",
      "\u80fd\u591f\u62b5\u5fa1\u4e00\u5b9a\u7684\u51b2\u51fb\uff0c\u9632\u5fa1+2",
      "\u7a7f\u4e0a\u540e\u5065\u6b65\u5982\u98de\uff0c\u9632\u5fa1+4\uff0c\u79fb\u52a8+1",
      "\u5927\u5e45\u63d0\u9ad8\u79fb\u52a8\u901f\u5ea6\u7684\u8db3\u5177\uff0c\u9632\u5fa1+5\uff0c\u79fb\u52a8+2",
      "\u8212\u9002\u800c\u4e14\u7a00\u6709\u7684\u978b\u5b50\uff0c\u9632\u5fa1+7\uff0c\u79fb\u52a8+3",
      "\u7528\u719f\u725b\u76ae\u505a\u6210\u7684\u62a4\u5177\uff0c\u9632\u5fa1+1\uff0c\u683c\u6863+1",
      "\u575a\u786c\u7684\u85e4\u8513\u7ec7\u6210\u7684\u62a4\u8155\uff0c\u9632\u5fa1+2\uff0c\u683c\u6863+2",
      "\u7528\u7cbe\u5999\u7684\u624b\u827a\u4f5c\u51fa\u6765\u7684\u8f7b\u4fbf\u9632\u5177\uff0c\u9632\u5fa1+3\uff0c\u683c\u6863+4",
      "\u8001\u7ec3\u7684\u7cbe\u9510\u6218\u58eb\u4f7f\u7528\u7684\u9632\u5177\uff0c\u9632\u5fa1+6\uff0c\u683c\u6863+4",
      "\u4f20\u8bf4\u80fd\u591f\u5bf9\u9f99\u4e5f\u80fd\u4ea7\u751f\u6548\u679c\uff0c\u9632\u5fa1+8\uff0c\u683c\u6863+6",
      "\u91d1\u5c5e\u7684\u6212\u6307\uff0c\u9632\u5fa1+1",
      "\u52c7\u6562\u7684\u4eba\u914d\u6234\u7684\u8bc1\u660e\uff0c\u9632\u5fa1+2\uff0c\u547d\u4e2d+1",
      "\u53d7\u5230\u68ee\u6797\u5973\u795e\u5e87\u62a4\u7684\u6212\u6307\uff0c\u9632\u5fa1+3\uff0c\u547d\u4e2d+2",
      "\u638c\u63e1\u5e9e\u5927\u7684\u6f6e\u6c50\u4e4b\u529b\uff0c\u9632\u5fa1+4\uff0c\u547d\u4e2d+3",
      "\u7528\u9f99\u7684\u6676\u6838\u5236\u6210\u7684\u795e\u5668\uff0c\u9632\u5fa1+6\uff0c\u547d\u4e2d+4"};
  /**
   * Eight relic names for inventory slots 39 to 46; ringEffects and relicStats share the index,
   * which is the inventory slot minus 39.
   */
  private String[] ringNames = {"\u54c8\u5361\u4e4b\u773c", "\u706b\u7130\u4e4b\u6012", "\u5bd2\u971c\u4e4b\u89e6",
      "\u514b\u82cf\u6069\u5370\u8bb0", "\u5240\u7ef4\u6069\u73e0\u5b9d", "\u91d1\u5ea6\u7684\u90aa\u773c",
      "\u7a33\u56fa\u4e4b\u529b", "\u9057\u5fd8\u4e4b\u540d"};
  private String[] ringEffects = {"\u653b\u51fb+2,\u91cd\u51fb+1", "\u547d\u4e2d+2,\u62e5\u6709\u70c8\u7130\u7279\u6280",
      "\u653b\u51fb+4,\u62e5\u6709\u5bd2\u971c\u7279\u6280",
      "\u653b\u51fb+4\uff0c\u79fb\u52a8+1\uff0c\u62e5\u6709\u96f7\u7535\u7279\u6280",
      "\u653b\u51fb+4\uff0c\u547d\u4e2d+1\uff0c\u62e5\u6709\u51fb\u6655\u7279\u6280",
      "\u653b\u51fb+1\uff0c\u62e5\u6709\u6dec\u6bd2\u7279\u6280",
      "\u9632\u5fa1+8\uff0c\u683c\u6321+4\uff0c\u79fb\u52a8+2",
      "\u653b\u51fb+4\uff0c\u683c\u6321,\u9632\u5fa1,\u79fb\u52a8,\u547d\u4e2d+2"};
  /**
   * Columns are added to playerStats[3], [4], [8], [7] and [9] in that order when a relic goes
   * into a slot, and taken off when it is replaced. Row 6, the relic in slot 45, gives 0, +8, +4,
   * +2 and 0.
   */
  private int[][] relicStats = {{2, 0, 0, 0, 0}, {0, 0, 0, 0, 2}, {4, 0, 0, 0, 0}, {4, 0, 0, 1, 0}, {4, 0, 0, 0, 1},
      {1, 0, 0, 0, 0}, {0, 8, 4, 2, 0}, {4, 2, 1, 2, 2}};
  /**
   * Detail text per quest, indexed like questNames and shown when the quest tab's detail view is
   * open.
   */
  private String[] questTexts = {"1.\u53bb\u9a6c\u514b\u4f26\u519c\u573a\u627e\u536b\u5175\u6258\u9a6c\u65af\u8981\u4e00\u53ea\u5b81\u795e\u82b1\u30022.\u56de\u95ea\u91d1\u9547\u628a\u82b1\u4ea4\u7ed9\u739b\u514b\u5e03\u83b1\u5fb7\u30023.\u524d\u5f80\u4e1c\u5357\u9762\u7684\u54e8\u7ad9\u3002",
      "1.\u7ed9\u9a6c\u745e\u65af1000G\u6362\u53d6\u4ecb\u7ecd\u4fe1\u3002",
      "1.\u53bb\u9ed1\u77f3\u5c0f\u5f84\u627e\u5362\u4fee\u65af\u8981\u94c1\u77ff\u77f3\u30022.\u627e\u5965\u745f\u5c14\u78e8\u574a\u7684\u53a8\u5e08\u5e03\u96f7\u7eb3\u4e70\u8d64\u810a\u5c71\u70e4\u8089\u30023.\u752850\u4e2a\u517d\u9aa8\u6362\u8d64\u810a\u5c71\u70e4\u8089\u30024.\u628a\u8d64\u810a\u5c71\u70e4\u8089\u9001\u7ed9\u5362\u4fee\u65af\u6362\u94c1\u77ff\u77f3\u30025.\u56de\u5230\u6e56\u7554\u9547\u627e\u5965\u65af\u6d1b\u8981\u77ff\u5de5\u94f2\u5b50\u3002",
      "1.\u6740\u6b7b\u5317\u90e1\u4fee\u9053\u9662\u7684\u901a\u7f09\u72af\u5df4\u9686\u30022.\u56de\u5230\u5361\u683c\u8425\u5730\u5411\u9ad8\u56fe\u65af\u62a5\u544a\u3002",
      "1.\u6740\u6b7b\u9690\u85cf\u5728\u4e1c\u8c37\u4f10\u6728\u573a\u7684\u90e8\u843d\u95f4\u8c0d\u30022.\u56de\u5230\u67ef\u4ec0\u8425\u5730\u5411\u5c71\u7279\u62a5\u544a\u3002",
      "1.\u62e5\u6709\u8054\u76df\u5370\u8bb0\u30022.\u6536\u96c6\u519b\u7528\u7269\u8d44",
      "1.\u53bb\u94c1\u8dbe\u6316\u6398\u573a\u6536\u96c6\u7cbe\u94c1\u788e\u7247\u30022.\u7528\u7cbe\u94c1\u788e\u7247\u5347\u7ea7\u6b66\u5668",
      "1.\u53bb\u94c1\u8dbe\u6316\u6398\u573a\u6536\u96c6\u91cd\u6c34\u30022.\u7528\u91cd\u6c34\u5347\u7ea7\u6b66\u5668\u3002",
      "1.\u53bb\u9ed1\u77f3\u5c0f\u5f84\u51fb\u8d25\u90e8\u843d\u7684\u4ea1\u7075\u5148\u9063\u961f\u3002"};
  /**
   * 15 materials counted in inventoryCounts[22 + index]; materialDescs, materialPrices and
   * bookIcons share the index.
   */
  private String[] materialNames = {"\u7cbe\u91d1", "\u5bc6\u94f6", "\u8d64\u94dc", "\u9752\u94dc", "\u517d\u9aa8",
      "\u517d\u7259", "\u739b\u7459", "\u73cd\u73e0", "\u7fe1\u7fe0", "\u94bb\u77f3", "\u7d2b\u6c34\u6676",
      "\u53e4\u4ee3\u9057\u7269", "\u9676\u4fd1", "\u56fe\u817e", "\u708e\u94c1"};
  private String[] materialDescs = {"\u975e\u5e38\u7a00\u6709\u7684\u575a\u786c\u91d1\u5c5e",
      "\u7a00\u6709\u7684\u9b54\u6cd5\u91d1\u5c5e", "\u97e7\u6027\u51fa\u8272\u7684\u91d1\u5c5e",
      "\u8d28\u5730\u8106\u5f31\u7684\u91d1\u5c5e", "\u91ce\u517d\u7684\u9aa8\u5934",
      "\u91ce\u517d\u7684\u7259\u9f7f", "\u7ea2\u8272\u7684\u5b9d\u77f3", "\u4e73\u767d\u8272\u7684\u5b9d\u77f3",
      "\u7eff\u8272\u7684\u5b9d\u77f3", "\u65e0\u6687\u7684\u5b9d\u77f3",
      "\u7d2b\u8272\u7684\u77ff\u7269\u7ed3\u6676", "\u53e4\u4ee3\u5e1d\u56fd\u7684\u9057\u7269",
      "\u53e4\u4ee3\u796d\u7940\u7684\u7528\u5177", "\u53e4\u4ee3\u796d\u7940\u7684\u8c61\u5f81",
      "\u7f55\u89c1\u7684\u706b\u6027\u91d1\u5c5e"};
  /**
   * Two potions counted in inventoryCounts[37] and [38]; updateBattle uses slot 37 for +20 life
   * and slot 38 for +30 mana.
   */
  private String[] potionNames = {"\u4f53\u529b\u5242", "\u9b54\u529b\u5242"};
  private String[] potionDescs = {"\u80fd\u591f\u56de\u590d\u4e00\u5b9a\u4f53\u529b\u7684\u836f\u5242",
      "\u80fd\u591f\u56de\u590d\u8f83\u591a\u9b54\u529b\u7684\u836f\u5242"};
  /**
   * Buy price per material; selling pays half, rounded down by the shift in handleBuyInput, so 15
   * buys and 7 sells.
   */
  private int[] materialPrices = {2000, 600, 150, 100, 15, 30, 500, 500, 800, 1000, 1500, 500, 300, 300, 500};
  /**
   * Exchange rows as {kind, index}: kind 0 equipment, 1 potion, 2 relic. handleExchangeInput turns
   * a pair into an inventory slot by adding 0, 37 or 39.
   */
  private int[][] shopItems = {{0, 4}, {0, 5}, {0, 6}, {0, 10}, {0, 11}, {0, 15}, {0, 16}, {0, 20}, {0, 21}, {1, 0}, {1, 1},
      {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 7}};
  /**
   * Per shopItems row, the material indexes a trade needs; tradeCounts gives the amount for each,
   * position by position. Row 9 asks for 10 of material 4 and 10 of material 5 and gives potion 0.
   */
  private int[][] tradeNeeds = {{2, 3, 4, 5, 14}, {1, 2, 4, 5, 14}, {0, 1, 4, 5, 14}, {4, 5, 6, 10, 14}, {2, 4, 5, 7, 9},
      {3, 4, 5, 8, 12}, {1, 4, 5, 11, 13}, {2, 4, 5, 10, 14}, {0, 1, 4, 5, 9}, {4, 5}, {4, 5}, {3, 8, 9, 13},
      {0, 6, 9, 11, 14}, {1, 7, 10, 12}, {1, 3, 9, 11}, {6, 7, 8, 9}, {0, 1, 5, 8, 10}, {0, 1, 2, 3, 14},
      {0, 1, 9, 10, 11}};
  private int[][] tradeCounts = {{4, 4, 10, 8, 1}, {2, 6, 20, 16, 2}, {1, 3, 30, 24, 4}, {16, 6, 2, 4, 2}, {2, 32, 12, 4, 2},
      {8, 20, 10, 2, 2}, {4, 12, 24, 2, 2}, {6, 24, 30, 6, 1}, {1, 2, 40, 32, 1}, {10, 10}, {20, 10},
      {16, 12, 4, 10}, {2, 4, 2, 6, 10}, {6, 8, 10, 6}, {10, 12, 6, 4}, {8, 8, 8, 6, 8}, {1, 4, 100, 6, 10},
      {2, 4, 12, 12, 6}, {1, 2, 1, 4, 2}};
  /**
   * Loaded with group 12; dialogId counts from 1, so entry dialogId - 1 is shown.
   */
  private String[] dialogTexts;
  /**
   * Indexes used: 0 current life, 1 current mana, 2 level, 11 experience, 12 gold. Maximum life is
   * 100 + 10 * [5] and maximum mana 10 * [10]; equipment and relics add to [3], [4], [7], [8] and
   * [9].
   */
  public int[] playerStats = new int[13];
  /**
   * Counts by slot: 0 to 21 equipment, 22 to 36 materials, 37 and 38 potions, 39 to 46 relics. The
   * shop's 39 rows use the same numbering.
   */
  private int[] inventoryCounts = new int[47];
  /**
   * Four relic slots holding an inventory slot number from 39 to 46, or 0 when empty.
   */
  public byte[] equippedSlots = new byte[4];
  /**
   * Per equipment: body slot 0 to 3, then amounts added to playerStats[4], [8], [7] and [9], then
   * price. Row 3 goes into body slot 0, adds 15 to [4], takes 1 from [7] and costs 600.
   */
  private int[][] itemStats = {{0, 3, 0, 0, 0, 40}, {0, 6, 0, 0, 0, 100}, {0, 9, 0, 0, 0, 250}, {0, 15, 0, -1, 0, 600},
      {0, 18, 0, -2, 0, 1500}, {0, 20, 0, 0, 0, 4000}, {0, 24, 0, 0, 0, 10000}, {1, 1, 0, 0, 0, 30},
      {1, 2, 0, 0, 0, 180}, {1, 4, 0, 1, 0, 660}, {1, 5, 0, 2, 0, 3000}, {1, 7, 0, 3, 0, 7400},
      {2, 1, 1, 0, 0, 60}, {2, 2, 2, 0, 0, 200}, {2, 3, 4, 0, 0, 700}, {2, 6, 4, 0, 0, 3200},
      {2, 8, 6, 0, 0, 9000}, {3, 1, 0, 0, 0, 100}, {3, 2, 0, 0, 1, 400}, {3, 3, 0, 0, 2, 2400},
      {3, 4, 0, 0, 3, 5600}, {3, 6, 0, 0, 3, 12000}};
  /**
   * Equipment index worn in each body slot, -1 when empty as set by resetGame.
   */
  private byte[] equippedItems = new byte[4];
  /**
   * Screen position of each body slot's icon in drawItemsTab.
   */
  private int[][] equipPositions = {{85, 14}, {63, 24}, {82, 36}, {104, 33}};
  /**
   * Quest step marks set to 99 by talkToNpc; the checks elsewhere test for exactly 99.
   */
  private byte[] questFlags = new byte[12];
  /**
   * Store last returned by openStore; callers close it themselves.
   */
  private RecordStore recordStore;
  public GameMIDlet midlet;
  public static boolean initDone = false;
  /**
   * Static off-screen image that all drawing targets; paint copies it to the screen in one call at
   * the top-left corner.
   */
  private static Image backBuffer;
  private static Graphics backGraphics;
  /**
   * Group passed to the last loadAssets call; the next call frees that group first.
   */
  private int loadedGroup;
  /**
   * Sum over the fighters built by startBattle; applyRewards credits it fully after a win, or
   * passes half of it to SceneBase.reduce on fleeing.
   */
  private int gainedGold;
  private int gainedExp;
  /**
   * Town titles indexed by -mapEvent - 1, so event -1 shows entry 0 and event -10 entry 9.
   */
  private String[] mapNames = {"\u95ea\u91d1\u9547", "\u9a6c\u514b\u4f26\u519c\u573a", "\u5317\u90e1\u4fee\u9053\u9662",
      "\u4e1c\u8c37\u4f10\u6728\u573a", "\u6e56\u7554\u9547", "\u5965\u745f\u513f\u78e8\u574a",
      "\u9ed1\u77f3\u5c0f\u5f84", "\u67ef\u4ec0\u8425\u5730", "\u5361\u683c\u8425\u5730",
      "\u94c1\u8dbe\u6316\u6398\u573a"};
  /**
   * One packed int per cell from the map file: low byte ground tile, byte 1 object tile, byte 2
   * third layer, each stored as sheet index + 1 with 0 for none.
   */
  private int[][] mapTiles;
  /**
   * 0 free, 101 blocked, negative values are town entrances that become mapEvent, and 110 is a map
   * exit.
   */
  private int[][] collisionMap;
  private Thread gameThread;
  public VolumeControl volumeControl;
  /**
   * Six entries matched to menuCursor 0 to 5 in handleTitleInput; only the selected one is drawn.
   */
  public String[] mainMenuItems = {"\u65b0\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9",
      "\u5173\u4e8e", "\u9000\u51fa"};
  public String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8bb0\u5f55", "\u8bbe\u7f6e", "\u5e2e\u52a9",
      "\u8fd4\u56de\u4e3b\u83dc\u5355"};
  private boolean soundOn = true;
  private String[] onOffTexts = {"\u5f00", "\u5173"};
  /**
   * Row 0 holds frame widths and row 1 the x offsets of the frames inside the NPC image;
   * sceneActors row 3 picks the column.
   */
  private int[][] spriteSizes = {{19, 22, 32, 27, 23, 26, 24, 34}, {0, 19, 41, 73, 100, 123, 149, 173}};
  /**
   * Clip height used for each NPC sprite in drawTownActors.
   */
  private int panelHeight = 48;
  private int[][] sceneActors;
  /**
   * Frame counter for the town hint animation, wrapped to 0 once it passes 9999.
   */
  public int animTick = 0;
  private String[] buySellTexts = {"\u4e70\u5165", "\u5356\u51fa"};
  /**
   * -1 list, 1 confirm prompt, 2 done, 3 not enough gold.
   */
  private int shopState = -1;
  /**
   * -1 list, 1 requirements shown, 2 success, 3 failure; any key leaves 2 and 3.
   */
  private int exchangeState = -1;
  /**
   * Shared by the shop (0 buy, 1 sell) and the centre menu (0 to 4); resetInputState clears it
   * when either opens.
   */
  private byte tabIndex = 0;
  private String[] tabNames = {"\u72b6\u6001", "\u7269\u54c1", "\u9053\u5177", "\u88c5\u5907", "\u4efb\u52a1"};
  private String[] questNames = {"\u5929\u9ad8\u4efb\u9e1f\u98de", "\u8d2a\u5a6a\u7684\u6cbb\u5b89\u5b98",
      "\u795e\u5947\u94f2\u5b50", "\u8ffd\u6355\u91cd\u72af", "\u641c\u5bfb\u95f4\u8c0d",
      "\u77ee\u4eba\u7684\u53cb\u8c0a", "\u4e00\u6b21\u5347\u9636", "\u4e8c\u6b21\u5347\u9636",
      "\u90e8\u843d\u7684\u9634\u8c0b"};
  /**
   * Per quest: 0 not begun, 1 active, 2 done, matching the grey, white and green that drawQuestTab
   * uses for the name.
   */
  private byte[] questProgress = new byte[9];
  /**
   * HUD origin for up to three enemy entries in drawFighters.
   */
  public int[][] partySlots = {{4, 4}, {20, 22}, {64, 4}};
  private Image warMap;
  /**
   * Visible height of the field map's bottom bar; handleMoveInput grows it by 2 up to 20 while
   * idle and shrinks it to 0 while moving.
   */
  private int menuBarHeight = 15;
  private String[] chapterNames = {"\u827e\u5c14\u6587\u68ee\u6797", "\u8d64\u810a\u5c71", "\u8352\u829c\u4e4b\u5730"};
  /**
   * Attack frames per facing, eight steps each; the numbers index 27x27 cells, two per row.
   */
  private static final int[][] frameSeqB = {{0, 0, 1, 1, 0, 0, 1, 1}, {2, 2, 3, 3, 2, 2, 3, 3}, {4, 4, 5, 5, 4, 4, 5, 5},
      {6, 6, 7, 7, 6, 6, 7, 7}};
  /**
   * Walk frames per facing; rows 0 to 3 are left, right, down and up as handleMoveInput sets
   * facing, and the numbers index 15x23 cells, three per row.
   */
  private int[][] frameSeqA = {{1, 0, 1, 2}, {3, 4, 3, 5}, {6, 7, 6, 8}, {9, 10, 9, 11}, {8, 94, 22, 94}};
  private int frameIndexA;
  private int facing;
  private int frameIndexB;
  /**
   * 99 while the fight runs; 0 start banner, 1 lost, 2 won, 3 rewards shown, 4 flee prompt.
   */
  private int battleResult = 99;
  /**
   * Indexed by the NPC ids in sceneActors row 0 and by hoverIndex.
   */
  private String[] townNpcNames = {"\u65c5\u5e97\u8001\u677f\u5a18", "\u9a6c\u514b\u5e03\u8d56\u5fb7",
      "\u9053\u5177\u5546\u4eba", ".\u5730\u7cbe\u5546\u4eba", "\u6258\u9a6c\u65af", "\u519c\u592b",
      "\u5df4\u9686", "\u795e\u7236", "\u4f10\u6728\u5de5", "\u8d39\u585e\u5c14", "\u9a6c\u745e\u65af",
      "\u5965\u65af\u6d1b", "\u5e03\u96f7\u7eb3", "\u5362\u4fee\u65af", "\u5c71\u7279", "\u9ad8\u56fe\u65af",
      "\u65af\u56fe\u9ad8"};
  /**
   * 999 means no dialog. While another value is set, dialog input and drawing take priority over
   * shop, exchange, menu and rest, which lets talkToNpc open a dialog and one of those views
   * together.
   */
  private int dialogId = 999;
  private int menuCursor;
  private int pauseCursor;
  /**
   * Replaces the save entry's label on the pause menu after a successful save; cleared when the
   * pause menu opens.
   */
  private boolean saveSuccess = false;
  /**
   * Town background offset, from -175 up to 0; with the 128 px screen this spans the 303 px town
   * width.
   */
  private int scrollX;
  /**
   * Left edge of the 59 px town walker on screen.
   */
  private int playerX;
  private int walkFrame;
  /**
   * Cell order of the 59 px walking strip in shopActionImage.
   */
  private int[] walkFrames = {1, 2, 1, 0};
  /**
   * 3 while a direction key moves the walker, 9 after release; only 3 draws the walking strip.
   */
  private int walkState;
  private boolean shopOpen = false;
  private boolean exchangeOpen = false;
  private boolean menuOpen = false;
  private boolean healOpen = false;
  /**
   * Shared list navigation: listCursor moves the marker in the side bar, listIndex is the
   * highlighted row among the visible rows and listScroll the first visible entry, so the chosen
   * entry is listScroll + listIndex.
   */
  private int listCount;
  private int listCursor;
  private int listIndex;
  private int listScroll;
  /**
   * Equipment indexes with a non-zero count, rebuilt by countOwnedItems; null when no equipment is
   * owned.
   */
  private int[] visibleItems;
  /**
   * Position in frameSeqA[2] for the status tab's figure, advanced every third menu frame.
   */
  private int armorFrame;
  private int frameCounter;
  private boolean relicSlotOpen = false;
  private int relicSlot;
  /**
   * 1 prompt, 2 restored, 3 not enough gold.
   */
  private byte healState = 1;
  /**
   * Player position on screen in pixels; drawPlayerSprite treats it as the sprite's bottom centre.
   */
  private int cameraX = 48;
  private int cameraY = 160;
  private boolean idle = true;
  private boolean attacking = false;
  /**
   * Movement frames since the last encounter check.
   */
  private int stepCount;
  /**
   * Material index shown by drawRollFlash after a roll lands on a material.
   */
  private int rollResult = 0;
  /**
   * Frames left for the roll text, started at 20 and counted down each field-map frame.
   */
  private int rollFlashTimer = 0;
  /**
   * Experience needed to leave level n is entry n - 1; tryLevelUp stops raising the level once
   * level + 1 reaches the table length.
   */
  public int[] levelExpTable = {100, 150, 250, 400, 800, 850, 900, 1000, 1200, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 9000,
      10000, 20000, 50000};
  /**
   * Written by canMoveTo with the blocking cell's value, or set to 100 by the encounter roll;
   * handleMapEvent consumes it on the same frame.
   */
  private int pendingEncounter = 0;
  /**
   * Copy of pendingEncounter taken by handleMapEvent; a negative value also selects the town
   * layout and title.
   */
  private int mapEvent;
  /**
   * Monster types per stage; the type indexes monsterImages and the row length sets the number of
   * fighters.
   */
  private int[][] monsterGroups = {{0, 1, 1}, {1, 1, 0}, {1, 1, 2}, {0, 0, 2}, {0, 1}, {0, 2}, {1, 2}, {0}, {1}, {2}};
  private int stageIndex;
  /**
   * NPC id near the walker, or -1; set on each town frame by updateHover.
   */
  private int hoverIndex = 0;
  private int hoverX;
  private int hoverY;
  /**
   * Set by NPC 13 during quest 2 and required by NPC 12's trade.
   */
  private boolean hasTool = false;
  private Image splashImage;
  /**
   * pressedKeys and releasedKeys hold masks visible for one frame, heldKeys the keys still down,
   * repeatKeys what isHeld tests; the ThisFrame fields carry callback values to the next
   * updateKeys.
   */
  private int pressedKeys;
  private int releasedKeys;
  private int repeatKeys;
  private int heldKeys;
  private int pressedThisFrame;
  private int releasedThisFrame;
  private int repeatTicks;
  /**
   * Characters per piece when readLines splits a long line.
   */
  public int lineLength = 8;
  /**
   * Pixel width assumed per character by drawWrappedText and drawScrollingText: width /
   * charsPerLine gives the characters per line.
   */
  public int charsPerLine = 18;
  public int lineHeight = 15;
  /**
   * Lines scrolled in help, about, dialog and quest detail text; the draw methods recompute
   * maxScroll every frame.
   */
  private int scrollOffset;
  private int maxScroll;

  public GameCanvas(GameMIDlet midlet) {
    // Full-screen mode is set before the buffer is made; the game still draws only a 128x118 area.
    setFullScreenMode(true);
    this.midlet = midlet;
    // initGraphics runs loadAssets(99), so the shared images and text are ready before the splash
    // sequence in run.
    initGraphics();
    screenState = 0;
    mapId = 0;
    try {
      // A missing title image only leaves titleImage null.
      titleImage = Image.createImage("/name.png");
    } catch (Exception exception) {
    }
    if (cheatMode) {
    }
  }

  /**
   * Builds the static back buffer and loads the shared UI group; the buffer's Graphics serves all
   * draw methods.
   */
  private void initGraphics() {
    initDone = false;
    backGraphics = null;
    // Dropping the old Graphics and collecting first keeps the old and new buffers from being held
    // at the same time.
    System.gc();
    backBuffer = Image.createImage(128, 118);
    backGraphics = backBuffer.getGraphics();
    initDone = true;
    if (!initDone) {
      return;
    }
    loadAssets(99);
  }

  /**
   * Forces the loading screen with a synchronous repaint, frees the previously loaded group, then
   * loads the group: 10 map, 11 battle, 12 town, 99 shared UI. Group 99 has no case in unloadAssets,
   * so it stays loaded. The saved state is restored afterwards and its music restarted. Callers
   * must therefore call setState before this method, or playTrack picks the music of the old
   * screen.
   */
  private void loadAssets(int group) {
    // Showing state 1 during the load lets the synchronous repaint draw the loading text while
    // resources are read.
    int savedState = screenState;
    screenState = 1;
    repaint();
    serviceRepaints();
    // Freeing the previous group also stops the music, because unloadAssets begins with stopMusic.
    unloadAssets(loadedGroup);
    switch (group) {
      case 10:
        mapTilesA = loadImageSheet(
            "/map" + mapId + "_0.png",
            -1);
        mapTilesB = loadImageSheet(
            "/map" + mapId + "_1.png",
            -1);
        // Only map 0 has a third tile layer, matching the byte 2 layer in drawTiles and
        // loadMapFile.
        if (mapId == 0) {
          mapTilesC = loadImageSheet("/map0_2.png", -1);
        }
        actionIcons[1] = loadImage("/action_rpg1.png");
        // swordImage is kept when a town load already read it.
        if (swordImage == null) {
          swordImage = loadImage("/jian.png");
        }
        itemIcons = loadImageSheet("/daoju.png", -1);
        coreIcons = loadImageSheet("/hexin.png", -1);
        bookIcons = loadImageSheet("/shouji.png", -1);
        potionIcons = loadImageSheet("/yaoji.png", -1);
        actionIcons[0] = loadImage("/action_rpg.png");
        break;

      case 12:
        // Dialog strings for talkToNpc's dialogId values are read here, so a town must load group
        // 12 before any dialog opens.
        dialogTexts = loadStringArray("/skywar_text");
        townBg = loadImage("/townBG.png");
        townGround = loadImage("/townGround.png");
        npcImage = loadImage("/npc.png");
        shopActionImage = loadImage("/action_shop.png");
        tipImage = loadImage("/tishi.png");
        swordImage = loadImage("/jian.png");
        itemIcons = loadImageSheet("/daoju.png", -1);
        coreIcons = loadImageSheet("/hexin.png", -1);
        bookIcons = loadImageSheet("/shouji.png", -1);
        potionIcons = loadImageSheet("/yaoji.png", -1);
        actionIcons[0] = loadImage("/action_rpg.png");
        break;

      case 11:
        battleImages = new Image[2];
        battleImages[0] = loadImage("/1.png");
        // A monster image is loaded once and then kept, because unloadAssets does not clear
        // monsterImages.
        for (int k = 0; k < monsterGroups[stageIndex].length; k++) {
          if (monsterGroups[stageIndex][k] == 0) {
            if (monsterImages[0] == null) {
              monsterImages[0] = loadImage("/zhizhu.png");
            }
            continue;
          }
          if (monsterGroups[stageIndex][k] == 1) {
            if (monsterImages[1] == null) {
              monsterImages[1] = loadImage("/yezhu.png");
            }
            continue;
          }
          if (monsterGroups[stageIndex][k] == 2 && monsterImages[2] == null) {
            monsterImages[2] = loadImage("/boss.png");
          }
        }

        // The backdrop chosen here must match the piece tables that drawMapBackground uses for the
        // same mapId.
        if (mapId == 1) {
          warMap = loadImage("/warmap1.png");
        } else if (mapId == 0) {
          warMap = loadImage("/warmap2.png");
        } else if (mapId == 2) {
          warMap = loadImage("/warmap3.png");
        }
        effectImages[0] = loadImage("/fireAffect.png");
        effectImages[1] = loadImage("/hit.png");
        enemyIcon = loadImage("/enemyIcon.png");
        shadowImage = loadImage("/yingzi.png");
        break;

      case 99:
        figureImages[0] = loadImage("/figure.png");
        figureImages[1] = loadImage("/figure1.png");
        figureImages[2] = loadImage("/figure2.png");
        labelImage = loadImage("/lable.png");
        labelSmallImage = loadImage("/lable_small.png");
        standImage = loadImage("/stand.png");
        actionUi = loadImage("/action_ui.png");
        textImage = loadImage("/ziti.png");
        helpLines = readLines("/help.txt");
        aboutLines = readLines("/about.txt");
        break;

      default:
        break;
    }
    // Restores the state the caller set; loadedGroup records which group the next call has to
    // free.
    screenState = savedState;
    loadedGroup = group;
    // playTrack starts music only for states 2, 4 and 17, so loads for other states stay silent.
    playTrack(screenState);
    System.gc();
  }

  /**
   * Nulls the images of one group so the collector can reclaim them. Arrays from loadImageSheet
   * keep their length but lose their entries and are replaced by new arrays on the next load. The
   * icon sheets are common to groups 10 and 12, so freeing either empties them.
   */
  private void unloadAssets(int group) {
    stopMusic();
    switch (group) {
      case 10:
        if (mapTilesA != null) {
          for (int j = 0; j < mapTilesA.length; j++) {
            mapTilesA[j] = null;
          }

        }
        if (mapTilesB != null) {
          for (int k = 0; k < mapTilesB.length; k++) {
            mapTilesB[k] = null;
          }

        }
        if (mapTilesC != null) {
          for (int l = 0; l < mapTilesC.length; l++) {
            mapTilesC[l] = null;
          }

        }
        actionIcons[1] = null;
        swordImage = null;
        actionIcons[0] = null;
        for (int i1 = 0; i1 < itemIcons.length; i1++) {
          itemIcons[i1] = null;
        }

        for (int j1 = 0; j1 < coreIcons.length; j1++) {
          coreIcons[j1] = null;
        }

        for (int k1 = 0; k1 < bookIcons.length; k1++) {
          bookIcons[k1] = null;
        }

        for (int l1 = 0; l1 < potionIcons.length; l1++) {
          potionIcons[l1] = null;
        }

        break;

      case 12:
        shopActionImage = null;
        npcImage = null;
        townBg = null;
        townGround = null;
        tipImage = null;
        swordImage = null;
        actionIcons[0] = null;
        for (int i2 = 0; i2 < itemIcons.length; i2++) {
          itemIcons[i2] = null;
        }

        for (int j2 = 0; j2 < coreIcons.length; j2++) {
          coreIcons[j2] = null;
        }

        for (int k2 = 0; k2 < bookIcons.length; k2++) {
          bookIcons[k2] = null;
        }

        for (int l2 = 0; l2 < potionIcons.length; l2++) {
          potionIcons[l2] = null;
        }

        if (dialogTexts != null) {
          for (int i3 = 0; i3 < dialogTexts.length; i3++) {
            dialogTexts[i3] = null;
          }

        }
        break;

      case 11:
        if (battleImages != null) {
          for (int k = 0; k < battleImages.length; k++) {
            if (battleImages[k] != null) {
              battleImages[k] = null;
            }
          }

        }
        // The battle objects go with the images, so startBattle builds new ones for the next
        // fight.
        battleField = null;
        if (fighters != null) {
          for (int l = 0; l < fighters.length; l++) {
            if (fighters[l] != null) {
              fighters[l] = null;
            }
          }

        }
        warMap = null;
        effectImages[0] = null;
        effectImages[1] = null;
        enemyIcon = null;
        shadowImage = null;
        break;

      default:
        break;
    }
    System.gc();
  }

  /**
   * Puts all 13 stats and the inventory, equipment and quest arrays back to new-game values, then
   * places the camera for map 0. With [5] at 6 and [10] at 2, the start is 160 life, 20 mana, [3]
   * 9 and [4] 4.
   */
  private void resetGame() {
    mapId = 0;

    playerStats[2] = 1;
    playerStats[5] = 6;
    playerStats[6] = 4;
    playerStats[7] = 0;
    playerStats[8] = 0;
    playerStats[9] = 0;
    playerStats[10] = 2;
    playerStats[11] = 0;
    playerStats[12] = 0;
    hasTool = false;

    // Life and mana start full, using the same maximum formulas as drawStatBars and the rest
    // dialog.
    playerStats[0] = 100 + 10 * playerStats[5];
    playerStats[1] = 10 * playerStats[10];

    playerStats[3] = playerStats[6] + 5;
    playerStats[4] = playerStats[6];

    for (int i = 0; i < equippedItems.length; i++) {
      equippedItems[i] = -1;
    }

    for (int j = 0; j < questProgress.length; j++) {
      questProgress[j] = 0;
    }

    for (int k = 0; k < equippedSlots.length; k++) {
      equippedSlots[k] = 0;
    }

    for (int l = 0; l < inventoryCounts.length; l++) {
      inventoryCounts[l] = 0;
    }

    for (int m = 0; m < questFlags.length; m++) {
      questFlags[m] = 0;
    }

    if (cheatMode) {
      playerStats[12] = 100000;
    }
    applyMapLayout();
  }

  /**
   * Places the camera at the entry point of the current map and resets the scroll; a mapId outside
   * 0 to 2 leaves both unchanged.
   */
  private void applyMapLayout() {
    if (mapId == 0) {
      cameraX = 96;
      cameraY = 80;
      mapOffsetX = 0;
      mapOffsetY = 0;
    } else if (mapId == 1) {
      cameraX = 16;
      cameraY = 160;
      mapOffsetX = 0;
      mapOffsetY = 0;
    } else if (mapId == 2) {
      cameraX = 72;
      cameraY = 160;
      mapOffsetX = 0;
      mapOffsetY = 0;
    }
  }

  /**
   * Builds the BattleScene and one Fighter per entry of monsterGroups[stageIndex], and sums their
   * gold and exp as the reward. battleResult 0 makes the fight open on the start banner, which
   * updateBattle clears on fire. Group 11 must be loaded first for battleImages and monsterImages.
   */
  private void startBattle() {
    idle = true;
    battleResult = 0;
    gainedGold = 0;
    gainedExp = 0;
    if (battleField != null) {
      battleField = null;
    }
    try {
      battleField = new BattleScene(this, battleImages, 128, 118);
      if (fighters != null) {
        fighters = null;
      }
      fighters = new Fighter[monsterGroups[stageIndex].length];
      for (int i = 0; i < monsterGroups[stageIndex].length; i++) {
        fighters[i] = new Fighter(this, monsterImages[monsterGroups[stageIndex][i]], battleField,
            monsterGroups[stageIndex][i]);
        // Fighters stack by group size: one at y 94, two at 79 and 94, three at 69, 84 and 99.
        if (monsterGroups[stageIndex].length == 1) {
          fighters[i].posY = 94;
        } else if (monsterGroups[stageIndex].length == 2) {
          fighters[i].posY = 79 + i * 15;
        } else {
          fighters[i].posY = 69 + i * 15;
        }
        gainedGold += fighters[i].gold;
        gainedExp += fighters[i].exp;
      }

    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Lays out the NPCs of the town picked by mapEvent and resets the view to scrollX -175, the
   * right end of the town, with the walker at x 59. All actors stand at y 34 (30 + i); an unknown
   * event gives an empty list. Event -1, for example, places NPCs 0 to 3 at x 30, 80, 120 and 180.
   */
  private void buildEventScene() {
    int i = 4;
    scrollX = -175;
    playerX = 59;
    if (sceneActors != null) {
      sceneActors = null;
    }
    // rows: npc ids, x positions, y positions, sprite frames
    switch (mapEvent) {
      case -10:
        sceneActors = (new int[][] {
            new int[] {
                16
            }, new int[] {
                120
            }, new int[] {
                30 + i
            }, new int[] {
                4
            }
        });
        break;

      case -9:
        sceneActors = (new int[][] {
            new int[] {
                15, 2
            }, new int[] {
                100, 180
            }, new int[] {
                30 + i, 30 + i
            }, new int[] {
                4, 2
            }
        });
        break;

      case -8:
        sceneActors = (new int[][] {
            new int[] {
                14, 2
            }, new int[] {
                80, 120
            }, new int[] {
                30 + i, 30 + i
            }, new int[] {
                1, 2
            }
        });
        break;

      case -7:
        sceneActors = (new int[][] {
            new int[] {
                13
            }, new int[] {
                100
            }, new int[] {
                30 + i
            }, new int[] {
                4
            }
        });
        break;

      case -6:
        sceneActors = (new int[][] {
            new int[] {
                12
            }, new int[] {
                100
            }, new int[] {
                30 + i
            }, new int[] {
                5
            }
        });
        break;

      case -5:
        sceneActors = (new int[][] {
            new int[] {
                9, 10, 0, 2, 3, 11
            }, new int[] {
                30, 60, 100, 150, 180, 250
            }, new int[] {
                30 + i, 30 + i, 30 + i,
                30 + i, 30 + i, 30 + i
            },
            new int[] {
                1, 4, 0, 2, 3, 6
            }
        });
        break;

      case -4:
        sceneActors = (new int[][] {
            new int[] {
                8
            }, new int[] {
                100
            }, new int[] {
                30 + i
            }, new int[] {
                6
            }
        });
        break;

      case -3:
        sceneActors = (new int[][] {
            new int[] {
                6, 7
            }, new int[] {
                30, 160
            }, new int[] {
                30 + i, 30 + i
            }, new int[] {
                7, 1
            }
        });
        break;

      case -2:
        sceneActors = (new int[][] {
            new int[] {
                4, 5
            }, new int[] {
                30, 170
            }, new int[] {
                30 + i, 30 + i
            }, new int[] {
                6, 4
            }
        });
        break;

      case -1:
        sceneActors = (new int[][] {
            new int[] {
                0, 1, 2, 3
            }, new int[] {
                30, 80, 120, 180
            }, new int[] {
                30 + i, 30 + i, 30 + i,
                30 + i
            },
            new int[] {
                0, 1, 2, 3
            }
        });
        break;

      default:
        sceneActors = new int[0][];
        break;
    }
  }

  /**
   * Clears list, tab and scroll positions and closes the menu's sub-views; called when a shop,
   * exchange, menu or dialog opens or closes so the next list starts at the top.
   */
  private void resetInputState() {
    listCursor = 0;
    menuCursor = 0;
    listIndex = 0;
    listScroll = 0;
    tabIndex = 0;
    scrollOffset = 0;
    taskDetailOpen = false;
    relicSlotOpen = false;
  }

  private void loadMap() {
    loadMapFile(mapId);
  }

  /**
   * Reads two size ints from /map<n>.bin, then one packed int per cell, derives collisionMap from
   * the object byte with rules per map, and finally writes the fixed town entrances (negative) and
   * exits (110). Those fixed marks overwrite any 101 at the same cell. An IOException is printed
   * and leaves the arrays as far as they were filled.
   */
  private void loadMapFile(byte mapIndex) {
    DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(
        "/map" + mapIndex + ".bin"));
    try {
      int i = datainputstream.readInt();
      int j = datainputstream.readInt();
      mapTiles = null;
      collisionMap = null;
      mapTiles = new int[i][j];
      collisionMap = null;
      collisionMap = new int[i][j];
      for (byte byte1 = 0; byte1 < j; byte1++) {
        for (byte byte2 = 0; byte2 < i; byte2++) {
          mapTiles[byte1][byte2] = datainputstream.readInt();
        }

      }

      // byte 1 of a tile holds the object layer, byte 2 the extra layer of map 0
      for (byte byte3 = 0; byte3 < j; byte3++) {
        for (byte byte4 = 0; byte4 < i; byte4++) {
          if (mapId == 0) {
            // On map 0 object tiles 1 to 12 block their own cell; tiles 9 and 10 also block cells
            // above them, so a tall object blocks its upper part too. A 9 at row 10, column 5 also
            // blocks [9][4], [9][6], [9][5] and [8][5].
            if ((mapTiles[byte3][byte4] >> 8 & 0xff) > 0 && (mapTiles[byte3][byte4] >> 8 & 0xff) < 13) {
              collisionMap[byte3][byte4] = 101;
            }
            if ((mapTiles[byte3][byte4] >> 8 & 0xff) == 9) {
              if (byte4 - 1 >= 0 && byte3 - 1 > 0) {
                collisionMap[byte3 - 1][byte4 - 1] = 101;
              }
              if (byte4 + 1 < i && byte3 - 1 > 0) {
                collisionMap[byte3 - 1][byte4 + 1] = 101;
              }
              if (byte3 - 1 >= 0) {
                collisionMap[byte3 - 1][byte4] = 101;
              }
              if (byte3 - 2 >= 0) {
                collisionMap[byte3 - 2][byte4] = 101;
              }
            } else if ((mapTiles[byte3][byte4] >> 8 & 0xff) == 10) {
              if (byte3 - 1 >= 0 && byte4 - 1 > 0) {
                collisionMap[byte3 - 1][byte4 - 1] = 101;
              }
              if (byte4 + 1 < i && byte3 - 1 > 0) {
                collisionMap[byte3 - 1][byte4 + 1] = 101;
              }
              if (byte3 - 1 >= 0) {
                collisionMap[byte3 - 1][byte4] = 101;
              }
            } else if ((mapTiles[byte3][byte4] >> 8 & 0xff) == 23 || (mapTiles[byte3][byte4] >> 8 & 0xff) == 24) {
              collisionMap[byte3][byte4] = 101;
            }
            // On map 0 any third-layer tile blocks its cell.
            if ((mapTiles[byte3][byte4] >> 16 & 0xff) != 0) {
              collisionMap[byte3][byte4] = 101;
            }
          } else if (mapId == 1) {
            // On map 1 any object blocks, and tile 3 also blocks the cells above it in the same
            // pattern as tile 9 on map 0.
            if ((mapTiles[byte3][byte4] >> 8 & 0xff) > 0) {
              collisionMap[byte3][byte4] = 101;
            }
            if ((mapTiles[byte3][byte4] >> 8 & 0xff) == 3) {
              if (byte4 - 1 >= 0 && byte3 - 1 > 0) {
                collisionMap[byte3 - 1][byte4 - 1] = 101;
              }
              if (byte4 + 1 < i && byte3 - 1 > 0) {
                collisionMap[byte3 - 1][byte4 + 1] = 101;
              }
              if (byte3 - 1 >= 0) {
                collisionMap[byte3 - 1][byte4] = 101;
              }
              if (byte3 - 2 >= 0) {
                collisionMap[byte3 - 2][byte4] = 101;
              }
            }
          } else if (mapId == 2 && (mapTiles[byte3][byte4] >> 8 & 0xff) > 0 &&
              (mapTiles[byte3][byte4] >> 8 & 0xff) != 3) {
            collisionMap[byte3][byte4] = 101;
          }
        }

      }

      // Several neighbouring cells share one code so the walker hits an entrance from more than
      // one side; on map 0 cells [8][7] to [8][9] all open town -1.
      if (mapId == 0) {
        collisionMap[5][5] = -3;
        collisionMap[8][8] = -1;
        collisionMap[8][9] = -1;
        collisionMap[8][7] = -1;
        collisionMap[20][9] = -2;
        collisionMap[8][18] = -4;
        collisionMap[15][23] = 110;
      } else if (mapId == 1) {
        collisionMap[1][10] = 110;
        collisionMap[8][12] = -6;
        collisionMap[16][1] = -7;
        collisionMap[17][10] = -5;
        collisionMap[17][9] = -5;
        collisionMap[17][11] = -5;
        collisionMap[16][10] = -5;
        collisionMap[16][9] = -5;
        collisionMap[16][11] = -5;
      } else if (mapId == 2) {
        collisionMap[2][9] = -8;
        collisionMap[1][9] = -8;
        collisionMap[1][8] = -8;
        collisionMap[1][10] = -8;
        collisionMap[9][12] = -10;
        collisionMap[20][14] = -9;
        collisionMap[19][14] = -9;
        collisionMap[19][13] = -9;
        collisionMap[19][15] = -9;
        collisionMap[23][11] = 110;
      }
      datainputstream.close();
    } catch (IOException ioexception) {
      ioexception.printStackTrace();
    }
  }

  public final void startThread() {
    // A new thread runs run(), which plays the splash images and then the frame loop.
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void stopThread() {
    // The loop in run checks the flag once per frame, so the thread ends after its current frame.
    stopRequested = true;
    gameThread = null;
    System.gc();
  }

  /**
   * Stops any current track, then, when sound is on, loops the track for the title (2), field map
   * (4) or battle (17); other states stay silent. Exceptions are only printed.
   */
  public void playTrack(int state) {
    stopMusic();
    if (soundOn) {
      InputStream inputstream;
      if (state == 2) {
        inputstream = getClass().getResourceAsStream("/title.mid");
      } else if (state == 4) {
        inputstream = getClass().getResourceAsStream("/rpg.mid");
      } else {
        if (state != 17) {
          return;
        }
        inputstream = getClass().getResourceAsStream("/act.mid");
      }
      try {
        midiPlayer = Manager.createPlayer(inputstream, "audio/midi");
        // A loop count of -1 repeats the track without end until stopMusic.
        midiPlayer.setLoopCount(-1);
        midiPlayer.realize();
        volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
        volumeControl.setLevel(50);
        midiPlayer.start();
      } catch (Exception exception) {
        System.out.println("createImage:" + exception);
      }
    }
  }

  /**
   * Stops and closes the player and sets midiPlayer to null, so a second call does nothing.
   */
  public void stopMusic() {
    if (midiPlayer != null) {
      try {
        midiPlayer.stop();
      } catch (MediaException mediaexception) {
        mediaexception.printStackTrace();
      }
      midiPlayer.close();
      midiPlayer = null;
      System.gc();
    }
  }

  /**
   * Only the selected item is shown. The load entry is grey when the store has no records, which
   * opens and closes the store on every frame this entry is selected.
   */
  private void drawTitleMenu() {
    backGraphics.drawImage(titleImage, 0, 0, 0);
    try {
      if (menuCursor == 1) {
        if (openStore("abcName") != null) {
          if (recordStore.getNumRecords() == 0) {
            backGraphics.setColor(0x404040);
            backGraphics.drawString(mainMenuItems[menuCursor], 64, 78, 17);
          } else {
            drawOutlinedText(backGraphics, mainMenuItems[menuCursor], 64, 78, 0, 0xffff50);
          }
          recordStore.closeRecordStore();
        }
      } else {
        drawOutlinedText(backGraphics, mainMenuItems[menuCursor], 64, 78, 0, 0xffff50);
      }
    } catch (RecordStoreException recordstoreexception) {
      recordstoreexception.printStackTrace();
    }
  }

  private void drawPauseMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    int top = 10;
    // 108 / 5 gives 21 px spacing, so entry k sits at y 10 + 21k and the frame starts 2 px above
    // it.
    int spacing = 108 / pauseMenuItems.length;
    for (int k = 0; k < pauseMenuItems.length; k++) {
      graphics.setColor(255, 168, 0);
      if (saveSuccess && k == 1) {
        graphics.drawString("\u4fdd\u5b58\u6210\u529f", 64, top + k * spacing, 17);
      } else {
        graphics.drawString(pauseMenuItems[k], 64, top + k * spacing, 17);
      }
    }

    graphics.drawRect(19, (top - 2) + pauseCursor * spacing, 90, 20);
  }

  private void drawSoundSettings(Graphics graphics) {
    fillScreen(graphics, 0);
    graphics.setColor(0xffffff);
    graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e", 64, 58, 24);
    graphics.drawString(soundOn ? onOffTexts[0] : onOffTexts[1], 104, 58, 24);
    // The arrow helpers take y before x: both arrows sit at y 94, at x 38 and 88.
    drawUpArrow(graphics, 38, 94);
    drawDownArrow(graphics, 88, 94);
  }

  private void drawHelpScreen(Graphics graphics) {
    fillScreen(graphics, 0);
    graphics.setColor(0xffffff);
    maxScroll = 0;
    graphics.setClip(2, 5, 128, 98);
    for (int i = 0; i < helpLines.length; i++) {
      // Lines whose first character equals the marker character are centred at x 59; the rest are
      // left aligned at x 2.
      if (helpLines[i].substring(0, 1).equals("\u3010")) {
        graphics.drawString(helpLines[i], 59, 5 + lineHeight * i - scrollOffset * lineHeight, 17);
      } else {
        graphics.drawString(helpLines[i], 2, 5 + lineHeight * i - scrollOffset * lineHeight, 20);
      }
    }

    graphics.setClip(0, 0, 128, 118);
    // 98 / 15 gives 6 visible lines, so 10 lines give maxScroll 4.
    int visibleLines = 98 / lineHeight;
    maxScroll = helpLines.length - visibleLines;
    if (maxScroll <= 0) {
      maxScroll = 0;
    }
    drawScrollBar(backGraphics);
  }

  private void drawAboutScreen(Graphics graphics) {
    fillScreen(graphics, 0);
    graphics.setColor(0xffffff);
    maxScroll = 0;
    graphics.setClip(2, 5, 118, 98);
    for (int i = 0; i < aboutLines.length; i++) {
      if (aboutLines[i].substring(0, 1).equals("\u3010")) {
        graphics.drawString(aboutLines[i], 59, 5 + lineHeight * i - scrollOffset * lineHeight, 17);
      } else {
        graphics.drawString(aboutLines[i], 2, 5 + lineHeight * i - scrollOffset * lineHeight, 20);
      }
    }

    graphics.setClip(0, 0, 128, 118);
    int visibleLines = 98 / lineHeight;
    maxScroll = aboutLines.length - visibleLines;
    if (maxScroll <= 0) {
      maxScroll = 0;
    }
    drawScrollBar(backGraphics);
  }

  private void drawScrollBar(Graphics graphics) {
    int thumbHeight = 33;
    if (maxScroll != 0) {
      graphics.setColor(0xffa000);
      // The thumb travels 83 px: at scrollOffset 2 of maxScroll 4 its top is at 1 + 83 * 2 / 4 =
      // 42, and at the end it reaches 84, ending at 117.
      graphics.fillRect(122, 1 + ((118 - thumbHeight) - 2) * scrollOffset / maxScroll, 4, thumbHeight);
    }
    graphics.setColor(255, 168, 0);
    graphics.drawRect(122, 0, 4, 117);
  }

  private void drawPauseOverlay(Graphics graphics) {
    fillScreen(graphics, 0);
    graphics.setColor(0xcccccc);
    graphics.fillRect(0, 59, 128, smallFont.getHeight());
    graphics.setFont(smallFont);
    graphics.setColor(0xffffff);
    graphics.drawString("\u6682\u505c", 64, 59, 17);
  }

  private void drawGameOver(Graphics graphics) {
    graphics.setColor(0xcccccc);
    graphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 59, 17);
  }

  private void drawVictory(Graphics graphics) {
    graphics.setColor(0xcccccc);
    graphics.drawString("\u6e38\u620f\u80dc\u5229", 64, 59, 17);
  }

  /**
   * Layers the town: background, NPCs, walker and status panel, then one overlay chosen in the
   * same order that updateCurrentState uses for input.
   */
  private void drawTownScene() {
    drawMapHeader();
    drawTownActors();
    drawWalker();
    drawBottomPanel();
    if (dialogId != 999) {
      drawDialogBox(backGraphics);
    } else if (shopOpen) {
      drawShop(backGraphics);
    } else if (exchangeOpen) {
      drawExchange(backGraphics);
    } else if (menuOpen) {
      drawCenterMenu();
    } else if (healOpen) {
      drawRestDialog(backGraphics);
    }
  }

  private void drawTownActors() {
    for (int i = 0; i < sceneActors[0].length; i++) {
      // The clip keeps one frame: the NPC image is shifted left by the frame's x offset so only
      // that frame falls inside the clip.
      backGraphics.setClip(sceneActors[1][i] + scrollX, sceneActors[2][i],
          spriteSizes[0][sceneActors[3][i]], panelHeight);
      backGraphics.drawImage(npcImage, (sceneActors[1][i] + scrollX) - spriteSizes[1][sceneActors[3][i]],
          sceneActors[2][i], 20);
      backGraphics.setClip(0, 0, 128, 118);
    }

    // The hovered NPC's name is drawn above the actor's stored position.
    if (hoverIndex != -1) {
      backGraphics.setColor(255, 255, 0);
      backGraphics.drawString(townNpcNames[hoverIndex], hoverX + scrollX + 15, hoverY - 15, 17);
    }
  }

  private void drawWalker() {
    if (walkState == 3) {
      backGraphics.setClip(playerX, 59, 59, 40);
      // The clip keeps one 59 px cell; walkFrames picks which cell of the strip shows.
      backGraphics.drawImage(shopActionImage, playerX - (walkFrames[walkFrame] * 59), 59, 20);
      backGraphics.setClip(0, 0, 128, 118);
    } else {
      backGraphics.drawImage(standImage, playerX + 7, 54, 20);
    }
  }

  /**
   * Draws the town ground in 22 px strips and the 101 px background three times, both shifted by
   * scrollX, so the town is 303 px wide; 303 / 22 + 1 = 14 strips cover it. It then animates the
   * hint image and writes the town name.
   */
  private void drawMapHeader() {
    int i = 4;
    int j = 22;
    int k = 51;
    int l = 101;
    int i1 = 60;
    int j1 = ((l * 3) / j) + 1;
    for (int k1 = 0; k1 < j1; k1++) {
      backGraphics.setClip(k1 * j + scrollX, i + i1, j, k);
      backGraphics.drawImage(townGround, k1 * j + scrollX, i + i1, 20);
    }

    backGraphics.setClip(0, 0, 128, 118);
    for (int l1 = 0; l1 < 3; l1++) {
      backGraphics.drawImage(townBg, scrollX + l * l1, i, 20);
    }

    animTick++;
    if (animTick > 9999) {
      animTick = 0;
    }
    backGraphics.setClip(scrollX, i + 80, 28, 17);
    // The hint image holds two 17 px frames; (animTick / 5) % 2 switches between them every five
    // frames.
    backGraphics.drawImage(tipImage, scrollX, (i + 80) - ((animTick / 5) % 2) * 17, 20);
    backGraphics.setClip(0, 0, 128, 118);
    backGraphics.setColor(255, 168, 0);
    backGraphics.drawRect(0, 0, 127, 20);
    backGraphics.setColor(49, 49, 49);
    backGraphics.fillRect(1, 1, 126, 19);
    backGraphics.setColor(255, 255, 255);
    // -mapEvent - 1 turns town codes -1 to -10 into indexes 0 to 9.
    backGraphics.drawString(mapNames[(-mapEvent - 1)], 64, 2, 17);
  }

  /**
   * Lists all 39 shop rows in inventory order, 22 equipment, 15 materials and 2 potions, in a 60
   * px window of three 20 px rows moved by listScroll. Potions cost 10 and 50 times the level, so
   * at level 3 they cost 30 and 150 and sell for 15 and 75.
   */
  private void drawShop(Graphics graphics) {
    int i = -10;
    int j = -15;
    int k = 128 - i;
    int l = 118 - j;
    int i1 = 26;
    drawPanel(i, j, k, l);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 10, j + 16, k - 8, 60);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 10, (j + 16) + 62, k - 8, (l - ((j + 16) + 62)) - 3);
    graphics.setColor(49, 49, 49);
    graphics.fillRect((i + 10) + 1, j + 16, 8, 58);
    graphics.setColor(116, 116, 116);
    graphics.fillRect((i + 10) + 8, j + 16, 26, 60);
    int j1 = 1;
    int l1 = 21;
    graphics.setColor(255, 168, 0);
    // The side marker moves 1 px per cursor step and is 22 px tall.
    graphics.fillRect((i + 10) + 1, (j + 16) + listCursor * j1, 7, j1 + l1);
    for (int j2 = 0; j2 < buySellTexts.length; j2++) {
      graphics.drawImage(labelSmallImage, (i + 15) + j2 * i1, (j + 13), 36);
    }

    graphics.drawImage(labelImage, (i + 15) + tabIndex * i1, (j + 13) + 1, 36);
    graphics.setColor(255, 168, 0);
    graphics.drawString(buySellTexts[tabIndex], ((i + 16) + 20) + tabIndex * i1,
        j + 14, 33);
    graphics.setClip(i + 15, j + 16, 128, 60);
    for (int k2 = 0; k2 < 39; k2++) {
      // Only rows whose top lies inside the 60 px window are drawn.
      if ((j + 16) + k2 * 20 - listScroll * 20 >= j + 16 &&
          (j + 16) + k2 * 20 - listScroll * 20 < (j + 16) + 60) {
        int l2 = 0;
        if (k2 < 22) {
          l2 = itemStats[k2][5];
        } else if (k2 >= 22 && k2 < 37) {
          l2 = materialPrices[k2 - 22];
        } else if (k2 >= 37) {
          l2 = new int[] {
              10 * playerStats[2], 50 * playerStats[2]
          }[k2 - 37];
        }
        if (tabIndex == 1) {
          // The sell tab shows half the price, the same halving handleBuyInput pays.
          l2 >>= 1;
        }
        drawNumber(graphics, l2, 118, (j + 26) + k2 * 20 - listScroll * 20, 0);
        graphics.setColor(255, 255, 255);
        if (k2 < 22) {
          graphics.drawImage(itemIcons[k2], i + 22, (j + 16) + k2 * 20 - listScroll * 20, 20);
          graphics.drawString(armorNames[k2], i + 46, ((j + 16) + 3) + k2 * 20 - listScroll * 20, 20);
        } else if (k2 >= 22 && k2 < 37) {
          graphics.drawImage(bookIcons[k2 - 22], i + 22, (j + 16) + k2 * 20 - listScroll * 20, 20);
          graphics.drawString(materialNames[k2 - 22], i + 46, ((j + 3) + 16) + k2 * 20 - listScroll * 20, 20);
        } else if (k2 >= 37) {
          graphics.drawImage(potionIcons[k2 - 37], i + 22, (j + 16) + k2 * 20 - listScroll * 20, 20);
          graphics.drawString(potionNames[k2 - 37], i + 46, ((j + 3) + 16) + k2 * 20 - listScroll * 20, 20);
        }
        graphics.drawLine(i + 44, ((j + 15) + 20) + k2 * 20 - listScroll * 20, i + 44 + 100,
            ((j + 15) + 20) + k2 * 20 - listScroll * 20);
      }
    }

    graphics.setClip(0, 0, 128, 118);
    // The description follows the same row ranges as the list: below 22 equipment, 22 to 36
    // materials, 37 and up potions.
    if (listScroll + listIndex < 22) {
      drawWrappedText(graphics, armorDescs[listScroll + listIndex], i + 14, (j + 20) + 60, k + 18);
    } else if (listScroll + listIndex >= 22 && listScroll + listIndex < 37) {
      drawWrappedText(graphics, materialDescs[(listScroll + listIndex) - 22], i + 14, (j + 20) + 60,
          k + 18);
    } else if (listScroll + listIndex >= 37) {
      drawWrappedText(graphics, potionDescs[(listScroll + listIndex) - 37], i + 14, (j + 20) + 60,
          k + 18);
    }
    graphics.setColor(255, 168, 0);
    graphics.drawRect(i + 22, (j + 16) + listIndex * 20, 17, 17);
    // The prompt or result is drawn over the list while shopState is not -1.
    if (shopState != -1) {
      drawShopDialog(backGraphics);
    }
  }

  private void drawShopDialog(Graphics graphics) {
    graphics.setColor(255, 168, 0);
    graphics.fillRect(0, 78, 128, 40);
    graphics.setColor(255, 255, 255);
    if (shopState == 1) {
      graphics.drawString(tabIndex == 0 ? "\u8d2d\u4e70\u8bf7\u6309\u786e\u5b9a" : "\u5356\u51fa\u8bf7\u6309\u786e\u5b9a", 64,
          78, 17);
      graphics.drawString("\u786e\u5b9a", 128, 98, 24);
      graphics.drawString("\u8fd4\u56de", 0, 98, 20);
    } else if (shopState == 2) {
      graphics.drawString("\u606d\u559c\u4ea4\u6613\u6210\u529f", 64, 88, 17);
    } else if (shopState == 3) {
      graphics.drawString("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f", 64, 88, 17);
    }
  }

  private void drawRestDialog(Graphics graphics) {
    graphics.setColor(255, 168, 0);
    graphics.fillRect(0, 59, 128, 70);
    graphics.setColor(255, 255, 255);
    if (healState == 1) {
      graphics.drawString("\u4f11\u606f\u8bf7\u6309\u786e\u5b9a", 64, 79, 17);
      graphics.drawString("\u786e\u5b9a", 128, 58, 24);
      graphics.drawString("\u8fd4\u56de", 0, 58, 20);
    } else if (healState == 2) {
      graphics.drawString("\u606d\u559c\u4f60\u4f53\u529b\u6062\u590d", 64, 79, 17);
    } else if (healState == 3) {
      graphics.drawString("\u5bf9\u4e0d\u8d77\u60a8\u91d1\u94b1\u4e0d\u591f", 64, 79, 17);
    }
  }

  /**
   * Lists the 19 exchange rows, the kind choosing icon sheet and name table. The side marker is 60
   * / 19 = 3 px per row plus the 3 px remainder; all rows are drawn and the clip hides those
   * outside the window.
   */
  private void drawExchange(Graphics graphics) {
    int i = 0;
    int j = -10;
    int k = 128;
    int l = 118;
    drawPanel(i, j, k, l - j);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 10, j + 15, k - 20, 60);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 10, j + 78, k - 20, 118 - j - 78 - 2);
    graphics.setColor(49, 49, 49);
    graphics.fillRect((i + 10) + 1, j + 16, 8, 58);
    graphics.setColor(116, 116, 116);
    graphics.fillRect((i + 10) + 8, j + 16, 26, 60);
    int i1 = 60 / shopItems.length;
    int k1 = 60 % shopItems.length;
    graphics.setColor(255, 168, 0);
    graphics.fillRect((i + 10) + 1, (j + 16) + listCursor * i1, 7, i1 + k1);
    graphics.setClip(i + 15, j + 16, 128, 60);
    for (int i2 = 0; i2 < shopItems.length; i2++) {
      graphics.setColor(255, 255, 255);
      if (shopItems[i2][0] == 0) {
        graphics.drawImage(itemIcons[shopItems[i2][1]], i + 22, (j + 16) + i2 * 20 - listScroll * 20, 20);
        graphics.drawString(armorNames[shopItems[i2][1]], i + 46, (j + 16) + i2 * 20 - listScroll * 20, 20);
      } else if (shopItems[i2][0] == 1) {
        graphics.drawImage(potionIcons[shopItems[i2][1]], i + 22, (j + 16) + i2 * 20 - listScroll * 20, 20);
        graphics.drawString(potionNames[shopItems[i2][1]], i + 46, (j + 16) + i2 * 20 - listScroll * 20, 20);
      } else if (shopItems[i2][0] == 2) {
        graphics.drawImage(coreIcons[shopItems[i2][1]], i + 22, (j + 16) + i2 * 20 - listScroll * 20, 20);
        graphics.drawString(ringNames[shopItems[i2][1]], i + 46, (j + 16) + i2 * 20 - listScroll * 20, 20);
      }
      graphics.setColor(50, 50, 50);
      graphics.drawLine(i + 45, ((j + 15) + 20) + i2 * 20 - listScroll * 20, i + 45 + 128 - 45 - 10,
          ((j + 15) + 20) + i2 * 20 - listScroll * 20);
    }

    graphics.setClip(0, 0, 128, 118);
    graphics.setColor(255, 255, 255);
    // The description uses ringEffects for relics rather than a separate description table.
    if (shopItems[listScroll + listIndex][0] == 0) {
      drawWrappedText(graphics, armorDescs[shopItems[listScroll + listIndex][1]], i + 12, (j + 20) + 60, k);
    } else if (shopItems[listScroll + listIndex][0] == 1) {
      drawWrappedText(graphics, potionDescs[shopItems[listScroll + listIndex][1]], i + 12, (j + 20) + 60, k);
    } else if (shopItems[listScroll + listIndex][0] == 2) {
      drawWrappedText(graphics, ringEffects[shopItems[listScroll + listIndex][1]], i + 12, (j + 20) + 60, k);
    }
    graphics.setColor(255, 168, 0);
    graphics.drawRect(i + 22, (j + 16) + listIndex * 20, 17, 17);
    if (exchangeState != -1) {
      drawExchangePopup(backGraphics, -12, -20, k, l);
    }
  }

  /**
   * Covers the screen with the trade detail: the reward icon, then one line per required material
   * with the amount needed and the amount held in inventoryCounts[22 + material]. i and j shift
   * the layout; the caller passes -12 and -20.
   */
  private void drawExchangePopup(Graphics graphics, int i, int j, int k, int l) {
    fillScreen(backGraphics, 0x484848);
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u5151\u6362", i + 12, j + 20, 20);
    graphics.drawString("\u4f60\u9700\u8981\uff1a", i + 60, j + 20, 20);
    graphics.drawString("\u62e5\u6709", i + 60 + 50, j + 20, 20);
    int i1 = listScroll + listIndex;
    if (shopItems[i1][0] == 0) {
      graphics.drawImage(itemIcons[shopItems[i1][1]], i + 40, j + 20, 20);
    } else if (shopItems[i1][0] == 1) {
      graphics.drawImage(potionIcons[shopItems[i1][1]], i + 40, j + 20, 20);
    } else if (shopItems[i1][0] == 2) {
      graphics.drawImage(coreIcons[shopItems[i1][1]], i + 40, j + 20, 20);
    }
    for (int j2 = 0; j2 < tradeNeeds[i1].length; j2++) {
      graphics.drawImage(bookIcons[tradeNeeds[i1][j2]], i + 12, (j + 38) + j2 * 20, 20);
      graphics.setColor(255, 168, 0);
      graphics.drawString(materialNames[tradeNeeds[i1][j2]], i + 10 + 25, (j + 40) + j2 * 20, 20);
      drawNumber(graphics, tradeCounts[i1][j2], i + 105, (j + 40) + 7 + j2 * 20, 0);
      drawNumber(graphics, inventoryCounts[tradeNeeds[i1][j2] + 22], 119, (j + 40) + 7 + j2 * 20, 2);
    }

    // In state 1 only the requirements show; states 2 and 3 add a result bar at the bottom.
    if (exchangeState == 1) {
      return;
    }
    if (exchangeState == 2) {
      graphics.setColor(255, 168, 0);
      graphics.fillRect(0, 98, 128, 20);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u606d\u559c\u4ea4\u6613\u6210\u529f", 64, 98, 17);
    } else if (exchangeState == 3) {
      graphics.setColor(255, 168, 0);
      graphics.fillRect(0, 98, 128, 20);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u5bf9\u4e0d\u8d77\u4ea4\u6613\u5931\u8d25", 64, 98, 17);
    }
  }

  /**
   * Draws the five-tab menu frame and hands off to the drawer for tabIndex; each drawer gets its
   * own offset.
   */
  private void drawCenterMenu() {
    int i = 0;
    int j = 0;
    int k = 128;
    int l = 118;
    int i1 = 23;
    drawPanel(i, j, k, l);
    for (int j1 = 0; j1 < tabNames.length; j1++) {
      backGraphics.drawImage(labelSmallImage, i + 2 + j1 * i1, (j + 13), 36);
    }

    backGraphics.drawImage(labelImage, i + 2 + tabIndex * i1, (j + 13) + 1, 36);
    backGraphics.setColor(255, 168, 0);
    backGraphics.drawString(tabNames[tabIndex], ((i + 2) + 20) + tabIndex * i1, j + 20, 33);
    switch (tabIndex) {
      case 0:
        drawStatsTab(backGraphics, -8, -6);
        break;

      case 1:
        drawMoneyTab(backGraphics, -8, -8);
        break;

      case 2:
        drawItemsTab(backGraphics, i, -20);
        break;

      case 3:
        drawEquipTab(backGraphics, -10, -5);
        break;

      case 4:
        drawQuestTab(backGraphics, -10, j);
        break;

      default:
        System.out.println("draw_center_ui chu cuo");
        break;
    }
  }

  private void drawStatsTab(Graphics graphics, int i, int j) {
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 12, j + 13 + 10, 31, 31);
    graphics.setClip(i + 12 + 10, j + 13 + 10 + 5, 15, 23);
    // A frame number f sits at column f % 3 and row f / 3 of 15x23 cells, so frame 7 is cut from x
    // 15, y 46.
    graphics.drawImage(actionIcons[0], i + 12 + 10 - frameSeqA[2][armorFrame] % 3 * 15,
        j + 13 + 10 + 5 - frameSeqA[2][armorFrame] / 3 * 23, 20);
    graphics.setClip(0, 0, 128, 118);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 48, j + 13 + 10, 128 - i - 50, 118 - j - 18);
    graphics.setColor(0, 0, 0);
    graphics.drawString(statNames[3], i + 12, j + 60, 20);
    graphics.drawString(statNames[4], i + 12, j + 90, 20);
    drawNumber(graphics, playerStats[3], i + 35, j + 80, 2);
    drawNumber(graphics, playerStats[4], i + 35, j + 110, 2);
    int[][] labelPositions = {
        {
            95, 69, 66, 95, 120, 117
        }, {
            45, 56, 110, 123, 112, 56
        }
    };
    // labelPositions pairs an x and y per label, shifted up-left by fixed amounts when drawn.
    for (int k = 5; k <= 10; k++) {
      graphics.setColor(255, 255, 255);
      graphics.drawString(statNames[k], labelPositions[0][k - 5] - 20 - 3, labelPositions[1][k - 5] - 18 - 10,
          20);
    }

    // diamond chart sized from the square root of 300
    int centerX = 86;
    int top = 38;
    int halfWidth = 25;
    // isqrt(300) is 17, so the quarter height is 250 / 17 = 14 and the diamond is 56 px tall and
    // 50 px wide.
    int quarterHeight = (int) (halfWidth * 10 / isqrt(300L));
    graphics.setColor(255, 255, 255);
    graphics.fillTriangle(centerX, top, centerX - halfWidth, top + quarterHeight, centerX + halfWidth,
        top + quarterHeight);
    graphics.fillRect(centerX - halfWidth, top + quarterHeight, halfWidth << 1, quarterHeight << 1);
    graphics.fillTriangle(centerX - halfWidth, top + quarterHeight * 3, centerX, top + (quarterHeight << 2),
        centerX + halfWidth, top + quarterHeight * 3);
    graphics.setColor(0, 0, 0);
    graphics.drawLine(centerX, top, centerX, top + (quarterHeight << 2));
    graphics.drawLine(centerX - halfWidth, top + quarterHeight, centerX + halfWidth, top + quarterHeight * 3);
    graphics.drawLine(centerX + halfWidth, top + quarterHeight, centerX - halfWidth, top + quarterHeight * 3);
  }

  private void drawItemsTab(Graphics graphics, int i, int j) {
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 10, j + 10 + 10 + 8 + 5, 48, 40);
    graphics.drawRect(i + 12, j + 10 + 10 + 55, 110, 60);
    graphics.drawImage(standImage, i + 12, j + 10 + 18, 20);
    graphics.setColor(49, 49, 49);
    graphics.fillRect(i + 12 + 1, j + 75 + 1, 8, 58);
    graphics.setColor(116, 116, 116);
    graphics.fillRect(i + 12 + 8, j + 75 + 1, 28, 59);
    int k;
    int l;
    // The marker is 59 / listCount px tall plus the remainder; with no entries it fills all 59 px.
    if (listCount != 0) {
      k = 59 / listCount;
      l = 59 % listCount;
    } else {
      k = 59;
      l = 0;
    }
    graphics.setColor(255, 168, 0);
    graphics.fillRect(i + 12 + 1, j + 75 + 1 + listCursor * k, 7, k + l);
    if (visibleItems != null) {
      graphics.setClip(i + 20, j + 76, 138, 60);
      for (int i1 = 0; i1 < visibleItems.length; i1++) {
        graphics.setClip(i + 20, j + 76, 138, 60);
        graphics.drawImage(itemIcons[visibleItems[i1]], i + 20 + 5, j + 77 + i1 * 20 - listScroll * 20, 20);
        // Counts are drawn only for rows inside the 60 px window; icons rely on the clip instead.
        if (i1 * 20 - listScroll * 20 >= 0 && i1 * 20 - listScroll * 20 < 60) {
          drawNumber(graphics, inventoryCounts[visibleItems[i1]], i + 20 + 24, j + 87 + i1 * 20 - listScroll * 20, 0);
        }
      }

      graphics.setColor(255, 255, 255);
      graphics.drawRect(i + 20 + 5, j + 77 + listIndex * 20, 17, 17);
      int j1 = listScroll + listIndex;
      graphics.setColor(255, 168, 0);
      // Name and effect follow the chosen entry, listScroll + listIndex.
      graphics.drawString(armorNames[visibleItems[j1]], i + 30 + 20 + 5, j + 76, 20);
      graphics.setColor(255, 255, 255);
      drawWrappedText(graphics, armorEffects[visibleItems[j1]], i + 30 + 20 + 5 + 2, j + 76 + 20, 100);
      graphics.setClip(0, 0, 128, 118);
    } else {
      graphics.setColor(255, 168, 0);
      drawWrappedText(graphics, "\u5f53\u524d\u6ca1\u6709\u62e5\u6709\u4efb\u4f55\u9053\u5177", i + 50, j + 60 + 20, 90);
    }
    // Worn equipment is drawn at its body slot position, and an empty slot shows an 18 px frame.
    for (int k1 = 0; k1 < equippedItems.length; k1++) {
      if (equippedItems[k1] != -1) {
        graphics.drawImage(itemIcons[equippedItems[k1]], equipPositions[k1][0], equipPositions[k1][1], 20);
      } else {
        graphics.setColor(0, 0, 0);
        graphics.drawRect(equipPositions[k1][0], equipPositions[k1][1], 18, 18);
      }
    }
  }

  private void drawEquipTab(Graphics graphics, int i, int j) {
    // The subtraction binds before the shift, so this is (128 - width) / 2 and centres the image.
    int k = 128 - swordImage.getWidth() >> 1;
    graphics.drawImage(swordImage, k, j + 20, 20);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 12, j + 55, 128 - i - 12 - 6, 62);
    graphics.setColor(49, 49, 49);
    graphics.fillRect(i + 12 + 1, j + 55 + 1, 8, 60);
    graphics.setColor(116, 116, 116);
    graphics.fillRect(i + 12 + 8, j + 55 + 1, 28, 60);
    int l;
    int i1;
    if (listCount != 0) {
      l = 58 / listCount;
      i1 = 58 % listCount;
    } else {
      l = 58;
      i1 = 0;
    }
    graphics.setColor(255, 168, 0);
    graphics.fillRect(i + 12 + 1, j + 55 + 2 + listCursor * l, 7, l + i1);
    for (int j1 = 0; j1 < equippedSlots.length; j1++) {
      if (equippedSlots[j1] != 0) {
        // Slot values are inventory slots 39 to 46, so subtracting 39 gives the relic icon.
        graphics.drawImage(coreIcons[equippedSlots[j1] - 39], i + 24 + 20 + j1 * 23, j + 26, 20);
      }
    }

    graphics.setClip(i + 20, j + 56, 138, 60);
    for (int k1 = 0; k1 < coreIcons.length; k1++) {
      graphics.drawImage(coreIcons[k1], i + 20 + 5, j + 57 + 20 * k1 - listScroll * 20, 20);
    }

    // The name and effect are grey when the selected relic is not owned.
    if (inventoryCounts[39 + listIndex + listScroll] != 0) {
      graphics.setColor(255, 255, 255);
    } else {
      graphics.setColor(106, 106, 106);
    }
    graphics.drawString(ringNames[listIndex + listScroll], i + 20 + 1 + 30, j + 57, 20);
    drawWrappedText(graphics, ringEffects[listIndex + listScroll], i + 20 + 28, j + 14 + 57, 116);
    graphics.drawRect(i + 20 + 5, j + 57 + listIndex * 20, 17, 17);
    graphics.setClip(0, 0, 128, 118);
    // While a slot is being chosen, a frame marks relicSlot among the four slots at the top.
    if (relicSlotOpen) {
      graphics.setColor(255, 168, 0);
      graphics.drawRect(i + 23 + 20 + relicSlot * 23, j + 26, 17, 17);
    }
  }

  /**
   * Shows gold and experience, then 17 rows: 15 materials and 2 potions, counts read from
   * inventoryCounts[22 + row].
   */
  private void drawMoneyTab(Graphics graphics, int i, int j) {
    int k = 128;
    int l = 33;
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u62e5\u6709\u91d1\u94b1\uff1a", i + 10, j + 20, 20);
    drawNumber(graphics, playerStats[12], i + 13 + 100, j + 20 + 5, 2);
    graphics.drawString("\u62e5\u6709\u7ecf\u9a8c\uff1a", i + 10, j + 36, 20);
    drawNumber(graphics, playerStats[11], i + 13 + 100, j + 40 + 5, 2);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(i + 10, l + 16, k - (i + 10) - 4, 60);
    graphics.setColor(49, 49, 49);
    graphics.fillRect(i + 10 + 1, l + 16, 8, 58);
    graphics.setColor(116, 116, 116);
    graphics.fillRect(i + 10 + 8, l + 16, 26, 60);
    int j1 = 3;
    int l1 = 9;
    graphics.setColor(255, 168, 0);
    graphics.fillRect(i + 10 + 1, l + 16 + listCursor * j1, 7, j1 + l1);
    // Only rows whose top lies inside the 60 px window are drawn.
    for (int i2 = 0; i2 < 17; i2++) {
      if (l + 16 + i2 * 20 - listScroll * 20 >= l + 16 &&
          l + 16 + i2 * 20 - listScroll * 20 < l + 16 + 60) {
        drawNumber(graphics, inventoryCounts[i2 + 22], 113, l + 26 + i2 * 20 - listScroll * 20, 0);
        graphics.setColor(255, 255, 255);
        if (i2 >= 0 && i2 < 15) {
          graphics.drawImage(bookIcons[i2], i + 22, l + 16 + i2 * 20 - listScroll * 20, 20);
          graphics.drawString(materialNames[i2], i + 46, l + 2 + 16 + i2 * 20 - listScroll * 20, 20);
        } else if (i2 >= 15) {
          graphics.drawImage(potionIcons[i2 - 15], i + 22, l + 16 + i2 * 20 - listScroll * 20, 20);
          graphics.drawString(potionNames[i2 - 15], i + 46, l + 2 + 16 + i2 * 20 - listScroll * 20, 20);
        }
        graphics.drawLine(i + 44, l + 14 + 20 + i2 * 20 - listScroll * 20, i + 44 + 80,
            l + 14 + 20 + i2 * 20 - listScroll * 20);
      }
    }

  }

  private void drawQuestTab(Graphics graphics, int i, int j) {
    graphics.setColor(49, 49, 49);
    graphics.drawRect(i + 12, j + 18, 128 - i - 12 - 10, 118 - j - 20 - 4);
    graphics.fillRect(i + 12 + 2, j + 20, 10, 118 - j - 20 - 5);
    int i4 = 118 - j - 20 - 5;
    int k;
    int l;
    // The marker height divides the list area by listCount, with the remainder added; with no
    // entries it fills the area.
    if (listCount != 0) {
      k = i4 / listCount;
      l = i4 % listCount;
    } else {
      k = i4;
      l = 0;
    }
    graphics.setColor(255, 168, 0);
    graphics.fillRect(i + 12 + 1, j + 20 + listCursor * k, 11, k + l);
    int j1 = 22;
    graphics.setClip(i + 12 + 2, j + 20, 128, 118 - j - 20 - 5);
    for (int k1 = 0; k1 < questNames.length; k1++) {
      graphics.setColor(255, 168, 0);
      graphics.drawString((k1 + 1) + ".",
          i + 12 + 20, j + 20 + 5 + j1 * k1 - listScroll * j1, 20);
      if (questProgress[k1] == 0) {
        graphics.setColor(130, 130, 130);
      } else if (questProgress[k1] == 1) {
        graphics.setColor(255, 255, 255);
      } else if (questProgress[k1] == 2) {
        graphics.setColor(99, 207, 71);
      }
      graphics.drawString(questNames[k1], i + 10 + 20 + 10, j + 20 + 5 + j1 * k1 - listScroll * j1, 20);
      graphics.setColor(130, 130, 130);
      graphics.drawLine(i + 12 + 20, j + 20 + 5 + 20 + j1 * k1 - listScroll * j1, i + 32 + (128 - i - 30 - 15),
          j + 20 + 5 + 20 + j1 * k1 - listScroll * j1);
    }

    graphics.setClip(0, 0, 128, 118);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(i + 12 + 18, j + 20 + 3 + listIndex * j1, 128 - i - 30 - 10, 20);
    // The detail panel covers the list and scrolls questTexts for the chosen quest.
    if (taskDetailOpen) {
      drawPanel(i, j, 160, 144);
      graphics.setColor(255, 168, 0);
      graphics.drawString("\u4efb\u52a1\u5185\u5bb9\uff1a", 64, j + 10 + 5, 17);
      graphics.setColor(255, 255, 255);
      drawScrollingText(graphics, questTexts[listIndex + listScroll], i + 12 + 10, j + 10 + 25, 128, 118 - j - 35 - 10);
    }
  }

  /**
   * Draws the fixed bottom strip under the town and battle views, then the life and mana numbers.
   */
  private void drawBottomPanel() {
    int i = 4;
    backGraphics.setColor(255, 168, 0);
    backGraphics.drawRect(0, (118 - i) - 1, 127, i);
    backGraphics.setColor(49, 49, 49);
    backGraphics.fillRect(1, 118 - i, 126, i - 1);
    backGraphics.setColor(255, 168, 0);
    backGraphics.fillRect(0, (118 - i) - 10, 128, 10);
    backGraphics.setColor(255, 208, 116);
    backGraphics.drawLine(0, (118 - i) - 11, 128, (118 - i) - 11);
    drawStatBars(backGraphics);
  }

  private void drawStatBars(Graphics graphics) {
    graphics.drawImage(actionUi, 0, 118, 36);
    graphics.setClip(45, 90, 29, 24);
    graphics.drawImage(textImage, 45, 90, 20);
    graphics.setClip(0, 0, 128, 118);
    graphics.setColor(255, 0, 0);
    graphics.fillRect(85, 97, 90, 3);
    graphics.setColor(2, 100, 255);
    graphics.fillRect(85, 109, 90, 3);
    drawNumber(backGraphics, playerStats[0], 88, 93, 2);
    // Maximum life and mana are recomputed from [5] and [10] rather than stored.
    drawNumber(backGraphics, 100 + 10 * playerStats[5], 119, 93, 2);
    graphics.setClip(97, 93, 9, 7);
    // The 9x7 clip at x 97 shows the cell at x 90 of the style 2 strip, the one after the ten
    // digits, between the current and maximum values.
    graphics.drawImage(figureImages[2], 7, 93, 20);
    graphics.setClip(0, 0, 128, 118);
    drawNumber(backGraphics, playerStats[1], 88, 105, 2);
    drawNumber(backGraphics, 10 * playerStats[10], 119, 105, 2);
    graphics.setClip(97, 105, 9, 7);
    graphics.drawImage(figureImages[2], 7, 105, 20);
    graphics.setClip(0, 0, 128, 118);
  }

  /**
   * Draws an icon, a bar and two numbers per enemy at its partySlots position. The type picks a 21
   * px cell of enemyIcon and a base: 24, 10 or 56, plus 4 per level, so a type 0 enemy of level 2
   * shows 32. Odd slots draw the bar 18 px lower.
   */
  private void drawFighters(Graphics graphics) {
    for (byte byte0 = 0; byte0 < fighters.length; byte0++) {
      if (fighters[byte0] == null) {
        continue;
      }
      int i = 0;
      int j = 0;
      if (fighters[byte0].type == 0) {
        i = 1;
        j = 24 + 4 * fighters[byte0].level;
      } else if (fighters[byte0].type == 1) {
        i = 2;
        j = 10 + 4 * fighters[byte0].level;
      } else if (fighters[byte0].type == 2) {
        i = 0;
        j = 56 + 4 * fighters[byte0].level;
      }
      graphics.setClip(partySlots[byte0][0], partySlots[byte0][1], 21, 21);
      graphics.drawImage(enemyIcon, partySlots[byte0][0] - i * 21, partySlots[byte0][1], 20);
      graphics.setClip(0, 0, 128, 118);
      // A defeated enemy keeps its icon but loses the bar and numbers.
      if (fighters[byte0].hp > 0) {
        if (byte0 % 2 == 0) {
          graphics.setColor(255, 0, 0);
          graphics.fillRect(partySlots[byte0][0] + 21, partySlots[byte0][1] + 2, 60, 2);
        } else {
          graphics.setColor(255, 0, 0);
          graphics.fillRect(partySlots[byte0][0] + 21, partySlots[byte0][1] + 2 + 18, 60, 2);
        }
        drawNumber(backGraphics, fighters[byte0].hp, partySlots[byte0][0] + 45, partySlots[byte0][1] + 10, 0);
        drawNumber(backGraphics, j, partySlots[byte0][0] + 75, partySlots[byte0][1] + 10, 0);
        graphics.setClip(partySlots[byte0][0] + 50, partySlots[byte0][1] + 10, 9, 7);
        graphics.drawImage(figureImages[2], partySlots[byte0][0] + 50 - 90, partySlots[byte0][1] + 10, 20);
        graphics.setClip(0, 0, 128, 118);
      }
    }

  }

  /**
   * Frames a box in orange, fills it dark grey, then draws a 20 px orange title strip starting 8
   * px above the box.
   */
  private void drawPanel(int x, int y, int width, int height) {
    backGraphics.setColor(255, 168, 0);
    backGraphics.drawRect(x, y, width - 1, height);
    backGraphics.setColor(72, 72, 72);
    backGraphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    backGraphics.setColor(255, 168, 0);
    backGraphics.fillRect(x, (y - 3) - 5, width, 20);
  }

  /**
   * Tiles the battle backdrop across 192 px from rectangles cut out of warMap; each table column
   * describes one piece. i is the negative battle scroll, so the backdrop moves with the battle
   * camera.
   */
  private void drawMapBackground(Graphics graphics, int i, int j) {
    // rows of each table: clip widths, clip heights, source x, source y
    if (mapId == 1) {
      int ai[][] = {
          {
              64, 24, 32, 30
          }, {
              46, 38, 30, 16
          }, {
              0, 64, 89, 89
          }, {
              0, 9, 0, 30
          }
      };
      // 192 / 24 + 1 = 9 copies of piece 1, enough to cover the 192 px width.
      int j1 = (192 / ai[0][1]) + 1;
      for (int k1 = 0; k1 < j1; k1++) {
        graphics.setClip(i + k1 * ai[0][1], j, ai[0][1], ai[1][1]);
        graphics.drawImage(warMap, (i + k1 * ai[0][1]) - ai[2][1], j - ai[3][1], 20);
        graphics.setClip(0, 0, 128, 118);
      }

      j1 = (192 / ai[0][0]) + 1;
      int l1 = j + 20;
      for (int i2 = 0; i2 < j1; i2++) {
        graphics.setClip(i + i2 * ai[0][0], l1, ai[0][0], ai[1][0]);
        graphics.drawImage(warMap, (i + i2 * ai[0][0]) - ai[2][0], l1 - ai[3][0], 20);
        graphics.setClip(0, 0, 128, 118);
      }

      graphics.setColor(176, 62, 0);
      graphics.fillRect(i, (j + 20) + ai[1][0], 192, 50);
    } else if (mapId == 0) {
      int ai1[][] = {
          {
              61, 49, 68, 85
          }, {
              85, 66, 14, 10
          }, {
              0, 61, 87, 101
          }, {
              0, 19, 0, 0
          }
      };
      graphics.setColor(150, 180, 40);
      graphics.fillRect(i, j, 192, 110);
      // Map 0 leaves 10 px gaps between copies and draws 192 / 49 - 1 = 2 copies of piece 1.
      int l = (192 / ai1[0][1]) - 1;
      for (int k2 = 0; k2 < l; k2++) {
        graphics.setClip(i + k2 * ai1[0][1] + k2 * 10, j, ai1[0][1], ai1[1][1]);
        graphics.drawImage(warMap, ((i + k2 * ai1[0][1]) + k2 * 10) - ai1[2][1], j - ai1[3][1], 20);
        graphics.setClip(0, 0, 128, 118);
      }

      l = (192 / ai1[0][0]) + 1;
      int k = j - 10;
      for (int l2 = 0; l2 < l; l2++) {
        graphics.setClip(i + l2 * ai1[0][0] + l2 * 10, k, ai1[0][0], ai1[1][0]);
        graphics.drawImage(warMap, ((i + l2 * ai1[0][0]) + l2 * 10) - ai1[2][0], k - ai1[3][0], 20);
        graphics.setClip(0, 0, 128, 118);
      }

    } else if (mapId == 2) {
      int ai2[][] = {
          {
              16, 33, 49, 49, 49
          }, {
              43, 43, 11, 8, 10
          }, {
              0, 16, 0, 0, 0
          }, {
              0, 0, 43, 54, 62
          }
      };
      int i1 = (192 / ai2[0][1]) + 1;
      for (int i3 = 0; i3 < i1; i3++) {
        graphics.setClip(i + i3 * ai2[0][1], j, ai2[0][1], ai2[1][1]);
        graphics.drawImage(warMap, (i + i3 * ai2[0][1]) - ai2[2][1], j - ai2[3][1], 20);
        graphics.setClip(0, 0, 128, 118);
      }

      i1 = (192 / ai2[0][0]) + 1;
      int j2 = j + 40;
      for (int j3 = 0; j3 < i1; j3++) {
        graphics.setClip(i + j3 * ai2[0][0], j2, ai2[0][0], ai2[1][0]);
        graphics.drawImage(warMap, (i + j3 * ai2[0][0]) - ai2[2][0], j2 - ai2[3][0], 20);
        graphics.setClip(0, 0, 128, 118);
      }

      // Pieces 2 to 4 are placed once each at fixed x and y offsets; row 2 picks the piece by
      // column of ai2.
      int ai3[][] = {
          {
              5, 40, 100, 150, 180
          }, {
              13, 14, 6, 10, 20
          }, {
              2, 4, 3, 2, 4
          }
      };
      j2 = j + 30;
      for (int k3 = 0; k3 < ai3[0].length; k3++) {
        graphics.setClip(i + ai3[0][k3], j2 + ai3[1][k3], ai2[0][ai3[2][k3]], ai2[1][ai3[2][k3]]);
        graphics.drawImage(warMap,
            (i + ai3[0][k3]) - ai2[2][ai3[2][k3]],
            (j2 + ai3[1][k3]) - ai2[3][ai3[2][k3]], 20);
        graphics.setClip(0, 0, 128, 118);
      }

      graphics.setColor(130, 69, 14);
      graphics.fillRect(i, j2 + ai2[1][0], 192, 50);
    }
  }

  /**
   * Draws the three tile layers for the 128x118 view whose top-left is at map pixel (i, j).
   * Columns run from i / 16 to two past the last visible one, clamped to the map: i = 40 draws
   * columns 2 to 11. Ground is anchored at its centre (3), objects and the third layer at bottom
   * centre (33) so tall images rise above their cell.
   */
  public void drawTiles(int i, int j) {
    int k = i / 16;
    int l = j / 16;
    int i1 = ((i + 128) / 16 + 1) + 1;
    int j1 = ((j + 118) / 16 + 1) + 1;
    if (i1 > mapTiles.length) {
      i1 = mapTiles.length;
    }
    if (j1 > mapTiles[0].length) {
      j1 = mapTiles[0].length;
    }
    for (int k1 = l; k1 < j1; k1++) {
      for (int k2 = k; k2 < i1; k2++) {
        // Stored tile numbers start at 1, so subtracting 1 gives the sheet index and 0 becomes -1,
        // meaning empty.
        int l2 = (mapTiles[k1][k2] & 0xff) - 1;
        if (l2 >= 0) {
          backGraphics.drawImage(mapTilesA[l2], (k2 * 16) - i, (k1 * 16) - j, 3);
        }
      }

    }

    for (int l1 = l; l1 < j1; l1++) {
      for (int i3 = k; i3 < i1; i3++) {
        int i4 = (mapTiles[l1][i3] >>> 8 & 0xff) - 1;
        if (i4 >= 0) {
          backGraphics.drawImage(mapTilesB[i4], (i3 * 16) - i, (l1 * 16) - j, 33);
        }
      }

    }

    if (mapId == 0) {
      for (int i2 = l; i2 < j1; i2++) {
        for (int j3 = k; j3 < i1; j3++) {
          int j4 = (mapTiles[i2][j3] >>> 16 & 0xff) - 1;
          if (j4 >= 0) {
            backGraphics.drawImage(mapTilesC[j4], (j3 * 16) - i, (i2 * 16) - j, 33);
          }
        }

      }

    }
  }

  private void drawMenuBar(Graphics graphics) {
    graphics.setColor(255, 168, 0);
    // The bar's top follows menuBarHeight, so it slides in while the player stands still.
    graphics.fillRect(0, 118 - menuBarHeight, 128, 20);
    graphics.setColor(0, 0, 0);
    graphics.drawString(chapterNames[mapId], 56, (118 - menuBarHeight) + 1, 17);
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u83dc\u5355", 128, 118 - menuBarHeight, 24);
  }

  /**
   * Draws the walk frame in a 15x23 clip or, while attacking, the attack frame in a 27x27 clip,
   * both anchored at (i, j) as bottom centre, then the small bars above the head.
   */
  private void drawPlayerSprite(Graphics graphics, int i, int j) {
    if (!attacking) {
      int k = j - 23;
      int l = i - 7;
      graphics.setClip(l, k, 15, 23);
      graphics.drawImage(actionIcons[0], l - frameSeqA[facing][frameIndexA] % 3 * 15,
          k - frameSeqA[facing][frameIndexA] / 3 * 23, 20);
    } else {
      int i1 = j - 27;
      int j1 = i - 13;
      graphics.setClip(j1, i1, 27, 27);
      // Attack cells are two per row: frame 5 is cut from x 27, y 54.
      graphics.drawImage(actionIcons[1], j1 - frameSeqB[facing][frameIndexB] % 2 * 27,
          i1 - frameSeqB[facing][frameIndexB] / 2 * 27, 20);
    }
    graphics.setClip(0, 0, 128, 118);
    drawBattleHud(graphics, i, j);
  }

  private void drawMapScene() {
    // The white fill shows through where no ground tile is drawn.
    fillScreen(backGraphics, 0xffffff);
    drawTiles(mapOffsetX, mapOffsetY);
    drawPlayerSprite(backGraphics, cameraX, cameraY);
    drawRollFlash(backGraphics, cameraX, cameraY);
    drawMenuBar(backGraphics);
    if (menuOpen) {
      drawCenterMenu();
    }
  }

  private void drawBattleView() {
    fillScreen(backGraphics, 0);
    drawMapBackground(backGraphics, -battleField.scrollX, -6);
    // During battleField.phase 4, 5 or 6 the backdrop is covered in black before fighters are
    // drawn.
    if (battleField.phase == 4 || battleField.phase == 5
        || battleField.phase == 6) {
      int i = 4;
      backGraphics.setColor(0, 0, 0);
      backGraphics.fillRect(0, i, 128, 110);
    }
    for (byte byte0 = 0; byte0 < fighters.length; byte0++) {
      if (fighters[byte0] != null && fighters[byte0].life > 0) {
        fighters[byte0].draw(backGraphics);
      }
    }

    battleField.draw(backGraphics);
    drawBottomPanel();
    drawFighters(backGraphics);
    // The result panel covers the battle whenever battleResult is not 99.
    if (battleResult != 99) {
      drawResult(backGraphics);
    }
  }

  /**
   * Draws four copies shifted by 2 px in outlineColor, then the text itself in color on top.
   */
  private void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 2, y, 17);
    graphics.drawString(text, x + 2, y, 17);
    graphics.drawString(text, x, y - 2, 17);
    graphics.drawString(text, x, y + 2, 17);
    graphics.setColor(color);
    graphics.drawString(text, x, y, 17);
  }

  private void drawBattleHud(Graphics graphics, int x, int y) {
    // Bars are 16 px when full: 80 of 160 life gives 8 px.
    int hpWidth = playerStats[0] * 16 / (100 + 10 * playerStats[5]);
    int manaWidth = playerStats[1] * 16 / (10 * playerStats[10]);
    graphics.setColor(255, 255, 255);
    graphics.drawRoundRect(x - 8, y - 34, 16, 3, 2, 2);
    graphics.drawRoundRect(x - 8, y - 32, 16, 3, 2, 2);
    graphics.setColor(255, 0, 0);
    graphics.fillRoundRect(x - 8 + 1, y - 33, hpWidth, 2, 2, 2);
    graphics.setColor(0xaeef);
    graphics.fillRoundRect(x - 8 + 1, y - 30, manaWidth, 2, 2, 2);
  }

  /**
   * Draws a panel with the message for battleResult; code 3 lists the experience and gold the
   * fight gives.
   */
  private void drawResult(Graphics graphics) {
    int marginX = 8;
    int marginY = 15;
    drawPanel(marginX, marginY, 128 - (marginX << 1), 118 - marginY * 2);
    switch (battleResult) {
      case 0:
        graphics.setColor(255, 168, 0);
        graphics.drawString("\u6218\u6597\u5f00\u59cb", 64, 59, 33);
        break;

      case 1:
        graphics.setColor(255, 168, 0);
        graphics.drawString("\u6218\u6597\u5931\u8d25", 64, 59, 33);
        break;

      case 2:
        graphics.setColor(255, 168, 0);
        graphics.drawString("\u6218\u6597\u80dc\u5229", 64, 59, 33);
        break;

      case 3:
        graphics.setColor(255, 168, 0);
        graphics.drawString("\u7ecf\u9a8c\u503c\u52a0\uff1a" + gainedExp, 64, 49, 33);
        graphics.drawString("\u83b7\u5f97\u91d1\u94b1\uff1a" + gainedGold, 64, 79, 33);
        break;

      case 4:
        graphics.setColor(255, 168, 0);
        graphics.fillRect(0, 78, 128, 40);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u662f\u5426\u9003\u8dd1", 64, 59, 33);
        graphics.drawString("\u786e\u5b9a", 128, 98, 24);
        graphics.drawString("\u8fd4\u56de", 0, 98, 20);
        break;

      default:
        break;
    }
  }

  private void drawDialogBox(Graphics graphics) {
    int x = 0;
    int y = 8;
    int width = 128;
    int height = 118;
    drawPanel(x, y, width, height);
    graphics.setColor(255, 255, 255);
    graphics.drawString(townNpcNames[hoverIndex], 64, 0, 17);
    graphics.setColor(255, 168, 0);
    // Text scrolls inside the panel; its height leaves room for the arrows drawn below.
    drawScrollingText(graphics, dialogTexts[dialogId - 1], x + 12 + 6, y + 26, width, height - 50);
  }

  private void drawRollFlash(Graphics graphics, int x, int y) {
    // The text rises from y - 3 to y - 22 as rollFlashTimer counts down from 20.
    if (rollFlashTimer > 0 && (rollResult >= 0 & rollResult < 15)) {
      graphics.setColor(255, 168, 0);
      graphics.drawString(materialNames[rollResult], x, y - 23 + rollFlashTimer, 17);
    }
  }

  private void drawCenterImage(Graphics graphics) {
    if (splashImage != null) {
      graphics.drawImage(splashImage, (128 - splashImage.getWidth()) / 2,
          (118 - splashImage.getHeight()) / 2, 20);
    }
  }

  private void drawLoading(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 118);
    graphics.setColor(172, 172, 172);
    graphics.drawString("\u6570\u636e\u52a0\u8f7d\u4e2d\u2026\u2026", (128 - smallFont.stringWidth("\u6570\u636e\u52a0\u8f7d\u4e2d\u2026\u2026")) / 2, 59, 20);
  }

  /**
   * Clears the buffer to white and sets the small font, then draws the screen for screenState;
   * unknown states show only the white fill.
   */
  private void drawCurrentScreen() {
    fillScreen(backGraphics, 0xffffff);
    backGraphics.setFont(smallFont);
    switch (screenState) {
      case 0:
        drawCenterImage(backGraphics);
        break;

      case 1:
        drawLoading(backGraphics);
        break;

      case 2:
        drawTitleMenu();
        break;

      case 3:
        drawPauseMenu(backGraphics);
        break;

      case 4:
        drawMapScene();
        break;

      case 5:
        drawGameOver(backGraphics);
        break;

      case 6:
        drawVictory(backGraphics);
        break;

      case 7:
        drawPauseOverlay(backGraphics);
        break;

      case 8:
        drawAboutScreen(backGraphics);
        break;

      case 9:
        drawHelpScreen(backGraphics);
        break;

      case 10:
        drawTownScene();
        break;

      case 17:
        drawBattleView();
        break;

      case -1:
        drawSoundSettings(backGraphics);
        break;

      default:
        break;
    }
  }

  /**
   * The whole frame is composed off screen first and copied with one drawImage call.
   */
  protected final void paint(Graphics graphics) {
    drawCurrentScreen();
    graphics.drawImage(backBuffer, 0, 0, 20);
  }

  /**
   * Clearing keys keeps the press that caused the change from reaching the new screen's handler.
   */
  private void setState(int state) {
    prevScreen = screenState;
    screenState = state;
    resetKeys();
    System.gc();
  }

  private void handleTitleInput() {
    // 16384 is fire, 8192 right and 4096 left; right and left move the cursor between 0 and 5.
    if (isPressed(16384)) {
      switch (menuCursor) {
        case 0:
          // setState runs before loadAssets so that the restored state 4 starts its own track.
          // resetGame must run before loadAssets and loadMap because it sets mapId back to 0.
          setState(4);
          resetGame();
          loadAssets(10);
          loadMap();
          applyMapLayout();
          resetInputState();
          break;

        case 1:
          if (openStore("abcName") != null) {
            try {
              if (recordStore.getNumRecords() != 0) {
                // Records are only added, and RMS ids start at 1, so the record count is the id of
                // the newest save.
                loadRecord(recordStore.getNumRecords());
                setState(4);
                // Shared UI images are loaded again before the map group, and the map group then
                // replaces group 99 as loadedGroup.
                loadAssets(99);
                loadAssets(10);
                loadMap();
              }
            } catch (RecordStoreNotOpenException recordstorenotopenexception) {
              recordstorenotopenexception.printStackTrace();
            }
          }
          break;

        case 2:
          setState(-1);
          break;

        case 3:
          setState(9);
          break;

        case 4:
          setState(8);
          break;

        case 5:
          midlet.exitGame();
          break;

        default:
          break;
      }
    } else if (isPressed(8192)) {
      if (menuCursor < 5) {
        menuCursor++;
      }
    } else if (isPressed(4096) && menuCursor > 0) {
      menuCursor--;
    }
  }

  private void handlePauseInput() {
    if (isPressed(2048)) {
      if (pauseCursor < pauseMenuItems.length - 1) {
        pauseCursor++;
      }
    } else if (isPressed(1024)) {
      if (pauseCursor > 0) {
        pauseCursor--;
      }
    } else if (isPressed(16384) || isPressed(0x10000)) {
      switch (pauseCursor) {
        case 0:
          setState(4);
          playTrack(4);
          pauseCursor = 0;
          break;

        case 1:
          // A failed save leaves the entry's own label in place.
          saveSuccess = saveRecord();
          pauseCursor = 0;
          break;

        case 2:
          setState(-1);
          break;

        case 3:
          setState(9);
          break;

        case 4:
          setState(2);
          pauseCursor = 0;
          // Leaving to the title frees all three loadable groups; the shared group 99 stays.
          unloadAssets(10);
          unloadAssets(11);
          unloadAssets(12);
          playTrack(2);
          break;

        default:
          break;
      }
    } else if (isPressed(0x8000)) {
      setState(4);
      playTrack(4);
      pauseCursor = 0;
    }
  }

  private void handleSoundInput() {
    if (isPressed(0x8000)) {
      setState(prevScreen);
      playTrack(screenState);
    } else if (isPressed(1024)) {
      soundOn = !soundOn;
      if (!soundOn) {
        stopMusic();
      } else if (prevScreen == 2) {
        playTrack(2);
      }
    } else if (isPressed(2048)) {
      soundOn = !soundOn;
      if (!soundOn) {
        stopMusic();
      } else if (prevScreen == 2) {
        playTrack(2);
      }
    }
  }

  private void handleHelpInput() {
    // Holding the key keeps scrolling, one line per frame, within 0 to maxScroll.
    if (isPressed(2048) || isHeld(2048)) {
      if (scrollOffset < maxScroll) {
        scrollOffset++;
      }
    } else if (isPressed(1024) || isHeld(1024)) {
      if (scrollOffset > 0) {
        scrollOffset--;
      }
    } else if (isPressed(0x8000)) {
      setState(prevScreen);
      resetInputState();
    }
  }

  private void handleTownInput() {
    if (isPressed(4096) || isHeld(4096)) {
      walkState = 3;
      // Walking left scrolls the town first until scrollX reaches 0, then moves the walker 8 px
      // per frame.
      if (scrollX < 0) {
        scrollX += 8;
      } else if (playerX + 20 - 8 >= 0) {
        playerX -= 8;
      }
      if (++walkFrame >= walkFrames.length) {
        walkFrame = 0;
      }
    } else if (isPressed(8192) || isHeld(8192)) {
      walkState = 3;
      // -scrollX + 128 < 303 holds until scrollX reaches -175, the right end buildEventScene
      // starts from.
      if (-scrollX + 128 < 303) {
        scrollX -= 8;
      } else if (playerX + 8 + 59 <= 128) {
        playerX += 8;
      }
      if (++walkFrame >= walkFrames.length) {
        walkFrame = 0;
      }
    } else if (isReleased(4096) || isReleased(8192)) {
      walkState = 9;
    }
    // Hover is updated before the talk check, so fire talks to the NPC near the walker's current
    // position.
    updateHover();
    if (isPressed(16384)) {
      talkToNpc();
    }
    // Town -7 has exits on both sides: the left one sets map 0 and reloads it, the right one
    // returns to the current map. Other towns only exit on the left.
    if (mapEvent == -7) {
      if (playerX + 10 <= 0) {
        mapId = 0;
        loadMap();
        applyMapLayout();
        setState(4);
        loadAssets(10);
      } else if (playerX + 8 + 59 > 128) {
        scrollX = 0;
        playerX = 0;
        setState(4);
        loadAssets(10);
      }
    } else if (playerX + 10 <= 0) {
      scrollX = 0;
      playerX = 0;
      setState(4);
      loadAssets(10);
    }
    // '*' opens the centre menu over the town.
    if (isPressed(0x40000)) {
      menuOpen = true;
      resetInputState();
    }
  }

  private void handleDialogInput() {
    if (isPressed(2048)) {
      if (scrollOffset < maxScroll) {
        scrollOffset++;
      }
    } else if (isPressed(1024)) {
      if (scrollOffset > 0) {
        scrollOffset--;
      }
    } else if (isPressed(16384)) {
      // Confirming dialog 16 or 43 starts a battle; 43 uses stage 3 and 16 keeps the current
      // stageIndex. Other dialogs just close, which then shows any shop, exchange or rest view
      // opened with them.
      if (dialogId == 16) {
        setState(17);
        loadAssets(11);
        startBattle();
        dialogId = 999;
      } else if (dialogId == 43) {
        dialogId = 999;
        stageIndex = 3;
        setState(17);
        loadAssets(11);
        startBattle();
      } else {
        dialogId = 999;
        resetInputState();
      }
    }
  }

  /**
   * Counts equipment slots 0 to 21 with a non-zero count and lists them in visibleItems in slot
   * order. It runs on every menu frame, so the item tab tracks purchases and trades.
   */
  private int countOwnedItems() {
    visibleItems = null;
    int owned = 0;
    for (int j = 0; j < itemStats.length; j++) {
      if (inventoryCounts[j] != 0) {
        owned++;
      }
    }

    if (owned == 0) {
      return 0;
    }
    visibleItems = new int[owned];
    int index = 0;
    for (int l = 0; l < itemStats.length; l++) {
      if (inventoryCounts[l] != 0) {
        visibleItems[index] = l;
        index++;
      }
    }

    return index;
  }

  private void handleMenuInput() {
    if (tabIndex == 0) {
      // The status tab has no list; it only animates the figure, one step every third frame.
      if (++frameCounter > 2) {
        frameCounter = 0;
        armorFrame++;
        armorFrame = armorFrame >= frameSeqA[2].length ? 0 : armorFrame;
      }
    } else if (tabIndex == 1) {
      if (isPressed(2048)) {
        if (listCursor < listCount - 1) {
          listCursor++;
        }
        // With three visible rows, listIndex moves to row 2 and further moves scroll the list
        // instead.
        if (listIndex < 2) {
          listIndex++;
        } else if (listScroll + listIndex < listCount - 1) {
          listScroll++;
        }
      } else if (isPressed(1024)) {
        if (listCursor > 0) {
          listCursor--;
        }
        if (listIndex > 0) {
          listIndex--;
        } else if (listScroll + listIndex > 0) {
          listScroll--;
        }
      }
    } else if (tabIndex == 2) {
      if (isPressed(2048)) {
        if (listCursor < listCount - 1) {
          listCursor++;
        }
        if (listCount >= 2) {
          if (listIndex < 2 && listIndex < listCount - 1) {
            listIndex++;
          } else if (visibleItems != null && listScroll + listIndex < visibleItems.length - 1) {
            listScroll++;
          }
        }
      } else if (isPressed(1024)) {
        if (listCursor > 0) {
          listCursor--;
        }
        if (listIndex > 0) {
          listIndex--;
        } else if (listScroll + listIndex > 0) {
          listScroll--;
        }
      } else if (isPressed(16384) && visibleItems != null &&
          inventoryCounts[visibleItems[listIndex + listScroll]] != 0 &&
          visibleItems[listIndex + listScroll] != 37 &&
          visibleItems[listIndex + listScroll] != 38) {
        // Only the body slot matching the item's column 0 changes: the worn item's bonuses come
        // off and the new item's go on. Equipping item 3 into slot 0 adds 15 to [4] and takes 1
        // from [7].
        for (int l = 0; l < equippedItems.length; l++) {
          if (itemStats[visibleItems[listIndex + listScroll]][0] != l) {
            continue;
          }
          if (equippedItems[l] != -1) {
            playerStats[4] -= itemStats[equippedItems[l]][1];
            playerStats[8] -= itemStats[equippedItems[l]][2];
            playerStats[7] -= itemStats[equippedItems[l]][3];
            playerStats[9] -= itemStats[equippedItems[l]][4];
          }
          equippedItems[l] = (byte) visibleItems[listIndex + listScroll];
          playerStats[4] += itemStats[equippedItems[l]][1];
          playerStats[8] += itemStats[equippedItems[l]][2];
          playerStats[7] += itemStats[equippedItems[l]][3];
          playerStats[9] += itemStats[equippedItems[l]][4];
        }

      }
    } else if (tabIndex == 3) {
      // Fire on an owned relic opens slot selection; left and right then pick one of the four
      // slots, and fire places it.
      if (!relicSlotOpen) {
        if (isPressed(2048)) {
          if (listCursor < listCount - 1) {
            listCursor++;
          }
          if (listIndex < 2) {
            listIndex++;
          } else if (listScroll + listIndex < listCount) {
            listScroll++;
          }
        } else if (isPressed(1024)) {
          if (listCursor > 0) {
            listCursor--;
          }
          if (listIndex > 0) {
            listIndex--;
          } else if (listScroll + listIndex > 0) {
            listScroll--;
          }
        } else if (isPressed(16384) && inventoryCounts[39 + listScroll + listIndex] > 0) {
          relicSlotOpen = true;
          relicSlot = 0;
        }
      } else if (isPressed(4096)) {
        if (relicSlot > 0) {
          relicSlot--;
        }
      } else if (isPressed(8192)) {
        if (relicSlot < 3) {
          relicSlot++;
        }
      } else if (isPressed(16384)) {
        relicSlotOpen = false;
        // The chosen relic leaves the inventory, and a relic already in the slot goes back with
        // count 1 after its bonuses are removed.
        inventoryCounts[39 + listScroll + listIndex] = 0;
        if (equippedSlots[relicSlot] != 0) {
          inventoryCounts[equippedSlots[relicSlot]] = 1;
          playerStats[3] -= relicStats[equippedSlots[relicSlot] - 39][0];
          playerStats[4] -= relicStats[equippedSlots[relicSlot] - 39][1];
          playerStats[8] -= relicStats[equippedSlots[relicSlot] - 39][2];
          playerStats[7] -= relicStats[equippedSlots[relicSlot] - 39][3];
          playerStats[9] -= relicStats[equippedSlots[relicSlot] - 39][4];
        }
        equippedSlots[relicSlot] = (byte) (39 + listScroll + listIndex);
        // The new relic's bonus row is listScroll + listIndex, which is its inventory slot minus
        // 39.
        playerStats[3] += relicStats[listScroll + listIndex][0];
        playerStats[4] += relicStats[listScroll + listIndex][1];
        playerStats[8] += relicStats[listScroll + listIndex][2];
        playerStats[7] += relicStats[listScroll + listIndex][3];
        playerStats[9] += relicStats[listScroll + listIndex][4];
      }
    } else if (tabIndex == 4) {
      if (!taskDetailOpen) {
        if (isPressed(2048)) {
          if (listCursor < listCount - 1) {
            listCursor++;
          }
          if (listIndex < 3) {
            listIndex++;
          } else if (listScroll + listIndex < listCount - 1) {
            listScroll++;
          }
        } else if (isPressed(1024)) {
          if (listCursor > 0) {
            listCursor--;
          }
          if (listIndex > 0) {
            listIndex--;
          } else if (listScroll + listIndex > 0) {
            listScroll--;
          }
        } else if (isPressed(16384)) {
          taskDetailOpen = true;
        }
      } else {
        if (isPressed(2048)) {
          if (scrollOffset < maxScroll) {
            scrollOffset++;
          }
        } else if (isPressed(1024) && scrollOffset > 0) {
          scrollOffset--;
        }
        if (isPressed(16384)) {
          taskDetailOpen = false;
          scrollOffset = 0;
        }
      }
    }
    // Entry counts per tab: none for status, 17 rows for materials and potions, owned equipment,
    // relic rows and quests.
    int[] entryCounts = {
        0, 17, countOwnedItems(), 7, questNames.length
    };
    // Tabs change only when no relic slot or quest detail is open, and a change resets the list to
    // the top.
    if (!taskDetailOpen && !relicSlotOpen) {
      if (isPressed(8192)) {
        tabIndex++;
        if (tabIndex >= tabNames.length) {
          tabIndex = 0;
        }
        listCount = entryCounts[tabIndex];
        listCursor = 0;
        listIndex = 0;
        listScroll = 0;
      }
      if (isPressed(4096)) {
        if (tabIndex > 0) {
          tabIndex--;
        } else {
          tabIndex = (byte) (tabNames.length - 1);
        }
        listCount = entryCounts[tabIndex];
        listCursor = 0;
        listIndex = 0;
        listScroll = 0;
      }
    }
    // '*' or back closes the menu from any tab.
    if (isPressed(0x40000) || isPressed(0x8000)) {
      menuOpen = false;
      resetInputState();
    }
  }

  private void handleBuyInput() {
    if (shopState == -1) {
      if (isPressed(4096)) {
        if (tabIndex > 0) {
          tabIndex--;
        }
        listCursor = 0;
        listIndex = 0;
        listScroll = 0;
      } else if (isPressed(8192)) {
        tabIndex++;
        if (tabIndex >= buySellTexts.length) {
          tabIndex = 0;
        }
        listCursor = 0;
        listIndex = 0;
        listScroll = 0;
      } else if (isPressed(2048)) {
        if (listCursor < 38) {
          listCursor++;
        }
        if (listIndex < 2) {
          listIndex++;
        } else if (listScroll + listIndex < 38) {
          listScroll++;
        }
      } else if (isPressed(1024)) {
        if (listCursor > 0) {
          listCursor--;
        }
        if (listIndex > 0) {
          listIndex--;
        } else if (listScroll + listIndex > 0) {
          listScroll--;
        }
      } else if (isPressed(16384)) {
        shopState = 1;
      } else if (isPressed(0x8000)) {
        shopOpen = false;
        resetInputState();
      }
    } else if (isPressed(0x10000)) {
      // The price uses the same row ranges as drawShop, with potion prices scaled by the level.
      int price = 0;
      if (listScroll + listIndex < 22) {
        price = itemStats[listScroll + listIndex][5];
      } else if (listScroll + listIndex >= 22 && listScroll + listIndex < 37) {
        price = materialPrices[(listScroll + listIndex) - 22];
      } else if (listScroll + listIndex >= 37) {
        price = new int[] {
            10 * playerStats[2], 50 * playerStats[2]
        }[(listScroll + listIndex) - 37];
      }
      if (tabIndex == 0) {
        if (shopState == 1) {
          if (playerStats[12] >= price) {
            playerStats[12] -= price;
            inventoryCounts[listScroll + listIndex]++;
            shopState = 2;
          } else {
            shopState = 3;
          }
        } else {
          // Confirm while a result shows returns to the list.
          shopState = -1;
        }
      } else if (tabIndex == 1) {
        if (shopState == 1) {
          int sellPrice = price >> 1;
          // Selling with no stock leaves the prompt open at state 1.
          if (inventoryCounts[listScroll + listIndex] >= 1) {
            inventoryCounts[listScroll + listIndex]--;
            playerStats[12] += sellPrice;
            shopState = 2;
          }
        } else {
          shopState = -1;
        }
      }
    } else if (isPressed(0x8000)) {
      shopState = -1;
    }
  }

  private void handleExchangeInput() {
    if (exchangeState == -1) {
      if (isPressed(2048)) {
        if (listCursor < shopItems.length - 1) {
          listCursor++;
        }
        if (listIndex < 2) {
          listIndex++;
        } else if (listScroll + listIndex < shopItems.length - 1) {
          listScroll++;
        }
      } else if (isPressed(1024)) {
        if (listCursor > 0) {
          listCursor--;
        }
        if (listIndex > 0) {
          listIndex--;
        } else if (listScroll + listIndex > 0) {
          listScroll--;
        }
      } else if (isPressed(16384)) {
        exchangeState = 1;
      } else if (isPressed(0x8000)) {
        exchangeOpen = false;
        resetInputState();
      }
    } else if (exchangeState == 1) {
      if (isPressed(0x10000)) {
        // The inventory slot adds 37 for potions and 39 for relics: row 9, {1, 0}, gives slot 37.
        int slot = shopItems[listScroll + listIndex][1];
        if (shopItems[listScroll + listIndex][0] != 0) {
          if (shopItems[listScroll + listIndex][0] == 1) {
            slot += 37;
          } else if (shopItems[listScroll + listIndex][0] == 2) {
            slot += 39;
          }
        }
        // The trade goes ahead only when every required material is held in the needed amount;
        // nothing is taken otherwise.
        int metCount = 0;
        for (int k = 0; k < tradeNeeds[listScroll + listIndex].length; k++) {
          if (inventoryCounts[22 + tradeNeeds[listScroll + listIndex][k]] >= tradeCounts[listScroll + listIndex][k]) {
            metCount++;
          }
        }

        if (metCount == tradeNeeds[listScroll + listIndex].length) {
          for (int l = 0; l < tradeNeeds[listScroll + listIndex].length; l++) {
            if (inventoryCounts[22 + tradeNeeds[listScroll + listIndex][l]] >= tradeCounts[listScroll + listIndex][l]) {
              inventoryCounts[22 + tradeNeeds[listScroll + listIndex][l]] -= tradeCounts[listScroll + listIndex][l];
            }
          }

          inventoryCounts[slot]++;
          exchangeState = 2;
        } else {
          exchangeState = 3;
        }
      } else if (isPressed(0x8000)) {
        exchangeState = -1;
      }
    } else if ((exchangeState == 2 || exchangeState == 3) && anyPressed()) {
      exchangeState = -1;
    }
  }

  private void handleHealInput() {
    if (healState == 1) {
      if (isPressed(0x10000)) {
        // Resting costs 20 gold and refills life and mana to their maxima.
        if (playerStats[12] >= 20) {
          playerStats[12] -= 20;
          playerStats[0] = 100 + 10 * playerStats[5];
          playerStats[1] = 10 * playerStats[10];
          healState = 2;
        } else {
          healState = 3;
        }
      } else if (isPressed(0x8000)) {
        healOpen = false;
        healState = 1;
      }
    } else if ((healState == 2 || healState == 3) && anyPressed()) {
      healOpen = false;
      healState = 1;
    }
  }

  private void handleMoveInput() {
    // Left: while the player is at or left of x 64 and the map is scrolled, the map scrolls 8 px;
    // otherwise the player moves left until x 16. Turning resets the walk frame.
    if (isPressed(4096) || isHeld(4096)) {
      stepCount++;
      idle = false;
      if (facing != 0) {
        facing = 0;
        frameIndexA = 0;
      }
      // A blocked move still turns the player and counts a step.
      if (canMoveTo(collisionMap)) {
        if (cameraX <= 64 && mapOffsetX + 8 > 8) {
          mapOffsetX -= 8;
        } else if (cameraX >= 16) {
          cameraX -= 8;
        }
      }
    } else if (isPressed(8192) || isHeld(8192)) {
      stepCount++;
      idle = false;
      if (facing != 1) {
        facing = 1;
        frameIndexA = 0;
      }
      if (canMoveTo(collisionMap)) {
        // Right: the map scrolls while more than 128 px of map lie past the offset and the player
        // is at x 64 or beyond; otherwise the player moves right within the screen.
        if (mapTiles[0].length * 16 - mapOffsetX - 8 > 128 && cameraX >= 64) {
          mapOffsetX += 8;
        } else if (cameraX + 8 < 128) {
          cameraX += 8;
        }
      }
    } else if (isPressed(1024) || isHeld(1024)) {
      stepCount++;
      idle = false;
      if (facing != 3) {
        facing = 3;
        frameIndexA = 0;
      }
      if (canMoveTo(collisionMap)) {
        if (mapOffsetY > -8 && cameraY <= 59) {
          mapOffsetY -= 8;
        } else if (cameraY >= 31) {
          cameraY -= 8;
        }
      }
    } else if (isPressed(2048) || isHeld(2048)) {
      stepCount++;
      idle = false;
      if (facing != 2) {
        facing = 2;
        frameIndexA = 0;
      }
      if (canMoveTo(collisionMap)) {
        // Down scrolls the map while more than 118 px of map, less a 16 px margin, lie below the
        // offset.
        if (mapTiles.length * 16 - mapOffsetY - 8 - 16 > 118 && cameraY >= 59) {
          mapOffsetY += 8;
        } else if (cameraY + 8 < 118) {
          cameraY += 8;
        }
      }
    } else if (isPressed(16384)) {
      // Fire starts an attack once, spends 1 mana and rolls for a material; a second fire during
      // the attack does not restart it.
      if (!attacking) {
        frameIndexB = -1;
        attacking = true;
        playerStats[1]--;
        rollResult = 0;
        rollResult = SceneBase.randomRange(10, 50);
        // Only rolls 22 to 36 land on a material slot; the count rises and the slot becomes a
        // material index for drawRollFlash.
        if (rollResult >= 22 & rollResult < 37) {
          inventoryCounts[rollResult]++;
          rollResult -= 22;
          rollFlashTimer = 20;
        }
      }
      if (questFlags[0] == 99 && playerStats[1] >= 1) {
      }
    } else if (isPressed(0x40000)) {
      menuOpen = true;
      resetInputState();
    }
    // The confirm soft key opens the pause menu and stops the music; saveSuccess is cleared so the
    // save entry shows its label.
    if (isPressed(0x10000)) {
      setState(3);
      stopMusic();
      saveSuccess = false;
    }
    if (rollFlashTimer > 0) {
      rollFlashTimer--;
    }
    if (!idle && !attacking) {
      frameIndexA++;
    }
    if (isReleased(1024) || isReleased(2048) || isReleased(4096) || isReleased(8192)) {
      idle = true;
    }
    // random encounter check every 20 steps
    if (stepCount > 20) {
      stepCount = 0;
      // A roll above 50 of SceneBase.random(100) sets encounter 100, which handleMapEvent turns
      // into a battle on the same frame.
      if (!noEncounter && SceneBase.random(100) > 50) {
        pendingEncounter = 100;
      }
    }
    // The walk frame wraps at its row length; an attack ends after its last frame and leaves the
    // player idle.
    if (!attacking) {
      frameIndexA = frameIndexA >= frameSeqA[facing].length ? 0 : frameIndexA;
    } else if (frameIndexB >= frameSeqB[facing].length - 1) {
      frameIndexB = 0;
      attacking = false;
      idle = true;
    } else {
      frameIndexB++;
    }
    if (idle) {
      if (menuBarHeight < 20) {
        menuBarHeight += 2;
      }
    } else if (menuBarHeight > 0) {
      menuBarHeight -= 2;
    }
  }

  /**
   * While battleResult is 99 the fight runs: the scene and living fighters update, a win is set
   * when none is alive and a loss when life reaches 0. Otherwise fire steps through the result
   * screens and either ends the game or returns to the field map.
   */
  private void updateBattle() {
    if (battleResult == 99) {
      if (fighters != null) {
        battleField.update(fighters);
      }
      boolean anyAlive = false;
      for (byte byte0 = 0; byte0 < fighters.length; byte0++) {
        if (fighters[byte0] == null || fighters[byte0].life <= 0) {
          continue;
        }
        anyAlive = true;
        fighters[byte0].update();
      }

      if (!anyAlive) {
        battleResult = 2;
      } else if (playerStats[0] <= 0) {
        battleResult = 1;
      }
      int maxHp = 100 + 10 * playerStats[5];
      int maxMana = 10 * playerStats[10];
      // Keys 1 and 3 drink the life and mana potions, capped at the maxima; a potion is used up
      // even when it only fills part of its amount.
      if (isPressed(2)) {
        if (inventoryCounts[37] > 0) {
          if (playerStats[0] + 20 <= maxHp) {
            inventoryCounts[37]--;
            playerStats[0] += 20;
          } else {
            inventoryCounts[37]--;
            playerStats[0] = maxHp;
          }
        }
      } else if (isPressed(8)) {
        if (inventoryCounts[38] > 0) {
          if (playerStats[1] + 30 <= maxMana) {
            inventoryCounts[38]--;
            playerStats[1] += 30;
          } else {
            inventoryCounts[38]--;
            playerStats[1] = maxMana;
          }
        }
      } else if (isPressed(0x8000)) {
        // Back opens the flee prompt, code 4.
        battleResult = 4;
      }
    } else {
      if (isPressed(16384)) {
        if (battleResult == 0) {
          battleResult = 99;
        } else if (battleResult == 2) {
          battleResult = 3;
        } else if (battleResult == 1) {
          setState(5);
          unloadAssets(11);
          unloadAssets(10);
          unloadAssets(12);
          stopMusic();
        } else if (battleResult == 3) {
          // Winning while quest 8 is done ends the game on the victory screen instead of returning
          // to the map.
          if (questProgress[8] == 2) {
            setState(6);
            unloadAssets(11);
            unloadAssets(10);
            unloadAssets(12);
            stopMusic();
          } else {
            applyRewards(1);
            setState(4);
            loadAssets(10);
          }
        }
      }
      // On the flee prompt, fire or confirm flees with a penalty and back resumes the fight.
      if (battleResult == 4) {
        if (isPressed(16384) || isPressed(0x10000)) {
          applyRewards(2);
          setState(4);
          loadAssets(10);
        } else if (isPressed(0x8000)) {
          battleResult = 99;
        }
      }
    }
  }

  /**
   * Dispatches input by screenState; states without a case, such as the splash and loading
   * screens, take no input.
   */
  private final void updateCurrentState() {
    switch (screenState) {
      case 2:
        handleTitleInput();
        break;

      case 3:
        handlePauseInput();
        break;

      case 4:
        // On the field map the menu replaces movement; otherwise movement, cell events and level
        // checks run in that order, so an event found while moving is handled on the same frame.
        if (!menuOpen) {
          handleMoveInput();
          handleMapEvent();
          tryLevelUp();
        } else {
          handleMenuInput();
        }
        break;

      case 5:
        if (isPressed(16384) || isPressed(0x8000)) {
          setState(2);
          unloadAssets(11);
          unloadAssets(10);
          unloadAssets(12);
          playTrack(2);
        }
        break;

      case 6:
        if (anyPressed()) {
          setState(2);
          unloadAssets(11);
          unloadAssets(10);
          unloadAssets(12);
          playTrack(2);
        }
        break;

      case 7:
        if (isPressed(16384)) {
          setState(prevScreen);
          playTrack(screenState);
        }
        break;

      case 8:
      case 9:
        handleHelpInput();
        break;

      case 10:
        // An open dialog takes input first, then the shop, exchange, menu and rest views, and only
        // then town walking.
        if (dialogId == 999) {
          if (shopOpen) {
            handleBuyInput();
          } else if (exchangeOpen) {
            handleExchangeInput();
          } else if (menuOpen) {
            handleMenuInput();
          } else if (healOpen) {
            handleHealInput();
          } else {
            handleTownInput();
          }
        } else {
          handleDialogInput();
        }
        break;

      case 17:
        updateBattle();
        break;

      case -1:
        handleSoundInput();
        break;

      default:
        break;
    }
  }

  /**
   * Mode 1 credits the battle's gold and experience. Mode 2, for fleeing, hands half the gold or
   * half the experience to SceneBase.reduce, chosen by whether SceneBase.randomValue() exceeds
   * 100.
   */
  private void applyRewards(int mode) {
    if (mode == 1) {
      playerStats[12] += gainedGold;
      playerStats[11] += gainedExp;
    } else if (mode == 2) {
      if (SceneBase.randomValue() > 100) {
        playerStats[12] = SceneBase.reduce(playerStats[12], gainedGold >> 1);
      } else {
        playerStats[11] = SceneBase.reduce(playerStats[11], gainedExp >> 1);
      }
    }
  }

  /**
   * Raises the level by at most one per frame when experience exceeds the current threshold,
   * subtracting that threshold. Level 1 with 120 experience becomes level 2 with 20 left. Life and
   * mana refill to the new maxima.
   */
  private void tryLevelUp() {
    if (playerStats[2] + 1 < levelExpTable.length &&
        playerStats[11] - levelExpTable[playerStats[2] - 1] > 0) {
      playerStats[11] -= levelExpTable[playerStats[2] - 1];
      playerStats[2]++;
      playerStats[6]++;
      playerStats[5]++;
      playerStats[10]++;
      playerStats[0] = 100 + 10 * playerStats[5];
      playerStats[1] = 10 * playerStats[10];
    }
  }

  /**
   * Consumes pendingEncounter. Code 100 starts a random battle, negative codes enter a town and
   * 110 moves between maps: 0 to 1 once questFlags[3] is 99, 1 to 2, and 2 back to 1.
   */
  private void handleMapEvent() {
    mapEvent = pendingEncounter;
    pendingEncounter = 0;
    if (mapEvent == 100) {
      stageIndex = 0;
      // The stage comes from SceneBase.randomRange(7, 10); monsterGroups rows from 7 on hold one
      // monster each.
      stageIndex = SceneBase.randomRange(7, 10);
      setState(17);
      loadAssets(11);
      startBattle();
    } else if (mapEvent < 0) {
      if (mapEvent == -7) {
        // Town -7 opens only after questFlags[4] is set by NPC 10; until then its cell just blocks
        // the move.
        if (questFlags[4] == 99) {
          setState(10);
          stopMusic();
          loadAssets(12);
          buildEventScene();
        }
      } else if (mapEvent != -7) {
        setState(10);
        loadAssets(12);
        buildEventScene();
      }
    } else if (mapEvent == 110) {
      if (mapId == 0) {
        if (questFlags[3] == 99) {
          mapId = 1;
          // loadAssets runs after mapId changes so the new map's tile sheets load, and loadMap
          // then rebuilds the collision grid.
          loadAssets(10);
          loadMap();
          applyMapLayout();
        }
      } else if (mapId == 1) {
        mapId = 2;
        loadAssets(10);
        loadMap();
        applyMapLayout();
      } else if (mapId == 2) {
        mapId = 1;
        loadAssets(10);
        loadMap();
        applyMapLayout();
      }
    }
  }

  private void updateHover() {
    // Resetting scrollOffset on every walking frame makes a newly opened dialog start at its first
    // line.
    scrollOffset = 0;
    hoverIndex = -1;
    // Checks all actors, so when several are near, the last one in the list wins.
    for (int i = 0; i < sceneActors[1].length; i++) {
      if (SceneBase.isNear(
          sceneActors[1][i] + scrollX, 20,
          playerX + 20, 30)) {
        hoverIndex = sceneActors[0][i];
        hoverX = sceneActors[1][i];
        hoverY = sceneActors[2][i];
      }
    }

  }

  /**
   * Runs the conversation for hoverIndex and advances quest state. questProgress uses 0, 1 and 2,
   * questFlags entries become 99 when a step is met, and dialog ids index dialogTexts from 1.
   * Nothing happens when no NPC is near.
   */
  private void talkToNpc() {
    switch (hoverIndex) {
      // NPC 0 sets both a dialog and the rest prompt; the dialog is handled first, and the rest
      // prompt appears once it closes. NPCs 2 and 3 open the shop and exchange the same way.
      case 0:
        dialogId = 4;
        healOpen = true;
        healState = 1;
        break;

      case 1:
        // Quest 0: NPC 1 starts it, NPC 4 sets flag 2 while it is active, and NPC 1 then completes
        // it and sets flag 3, which opens the exit from map 0.
        if (questProgress[0] == 0) {
          dialogId = 1;
          questProgress[0] = 1;
        } else if (questProgress[0] == 1) {
          if (questFlags[2] == 99) {
            questProgress[0] = 2;
            dialogId = 3;
            questFlags[3] = 99;
          } else {
            dialogId = 2;
          }
        } else if (questProgress[0] == 2) {
          dialogId = 3;
        }
        break;

      case 2:
        dialogId = 5;
        shopOpen = true;
        resetInputState();
        break;

      case 3:
        dialogId = 6;
        exchangeOpen = true;
        resetInputState();
        break;

      case 4:
        if (questProgress[0] == 0) {
          dialogId = 7;
        } else if (questProgress[0] == 1) {
          dialogId = 8;
          questFlags[2] = 99;
        } else if (questProgress[0] == 2) {
          dialogId = 9;
        }
        break;

      case 5:
        dialogId = 10;
        break;

      case 6:
        // Quest 3: the first talk while active sets flag 9, and the next one starts a battle with
        // the current stage.
        if (questProgress[3] == 0) {
          dialogId = 11;
        } else if (questProgress[3] == 1) {
          if (questFlags[9] != 99) {
            dialogId = 12;
            questFlags[9] = 99;
          } else {
            setState(17);
            unloadAssets(12);
            loadAssets(11);
            startBattle();
          }
        } else if (questProgress[3] == 2) {
          dialogId = 13;
        }
        break;

      case 7:
        dialogId = 14;
        break;

      case 8:
        // Quest 4: NPC 8 shows dialog 16 and sets flag 11; confirming that dialog starts a battle.
        if (questProgress[4] == 0) {
          dialogId = 15;
        } else if (questProgress[4] == 1) {
          dialogId = 16;
          questFlags[11] = 99;
        } else if (questProgress[4] == 2) {
          dialogId = 17;
        }
        break;

      case 9:
        // Quest 5 starts here and completes once flags 10 and 9 are both set; quest 6 then starts
        // on the next talk and completes once NPC 16 has set flag 7.
        if (questProgress[5] == 0) {
          questProgress[5] = 1;
          dialogId = 23;
        } else if (questProgress[5] == 1) {
          if (questFlags[10] == 99 && questFlags[9] == 99) {
            questProgress[5] = 2;
            dialogId = 24;
          }
        } else if (questProgress[5] == 2) {
          if (questProgress[6] == 0) {
            questProgress[6] = 1;
            dialogId = 25;
          } else if (questProgress[6] == 1) {
            if (questFlags[7] == 99) {
              questProgress[6] = 2;
              dialogId = 26;
            }
          }
        }
        // This block runs after the one above, so completing quest 6 here also starts quest 7 in
        // the same talk and dialog 27 replaces 26. Completing quest 7 starts quest 8.
        if (questProgress[6] == 2) {
          if (questProgress[7] == 0) {
            questProgress[7] = 1;
            dialogId = 27;
          } else if (questProgress[7] == 1) {
            if (questFlags[8] == 99) {
              questProgress[7] = 2;
              if (questProgress[8] == 0) {
                questProgress[8] = 1;
                dialogId = 28;
              }
            }
          }
        }
        break;

      case 10:
        // Quest 1 costs 1000 gold and is done in one talk; it sets flag 4, which opens town -7.
        if (questProgress[1] == 0) {
          if (playerStats[12] >= 1000) {
            questProgress[1] = 2;
            questFlags[4] = 99;
            playerStats[12] -= 1000;
            dialogId = 19;
          } else {
            dialogId = 38;
          }
        } else if (questProgress[1] == 2) {
          dialogId = 20;
        }
        break;

      case 11:
        // Quest 2: NPC 11 starts it and completes it once NPC 13 has set flag 6, setting flag 0.
        if (questProgress[2] == 0) {
          dialogId = 21;
          questProgress[2] = 1;
        } else if (questProgress[2] == 1) {
          if (questFlags[6] == 99) {
            questFlags[0] = 99;
            questProgress[2] = 2;
            dialogId = 22;
          } else {
            dialogId = 21;
          }
        } else if (questProgress[2] == 2) {
          dialogId = 22;
        }
        break;

      case 12:
        if (questProgress[2] == 0) {
          dialogId = 31;
        } else if (questProgress[2] == 1) {
          // Material 4, slot 26, must be held 50 times together with the tool from NPC 13; the
          // trade sets flag 5.
          if (inventoryCounts[22 + 4] >= 50 && hasTool) {
            inventoryCounts[22 + 4] -= 50;
            dialogId = 32;
            questFlags[5] = 99;
          } else {
            dialogId = 31;
          }
        }
        break;

      case 13:
        // While quest 2 is active, NPC 13 gives the tool and, once flag 5 is set, sets flag 6.
        // After quest 2, an active quest 8 is completed here with dialog 43, whose confirm starts
        // the stage 3 battle.
        if (questProgress[2] == 0) {
        } else if (questProgress[2] == 1) {
          hasTool = true;
          if (questFlags[5] == 99) {
            questFlags[6] = 99;
            dialogId = 30;
          } else {
            dialogId = 29;
          }
        } else if (questProgress[2] == 2) {
          dialogId = 30;
          if (questProgress[8] == 1) {
            dialogId = 43;
            questProgress[8] = 2;
          }
        }
        break;

      case 14:
        // Quest 4 starts here and completes once flag 11 is set, which also sets flag 10 for quest
        // 5.
        if (questProgress[4] == 0) {
          dialogId = 35;
          questProgress[4] = 1;
        } else if (questProgress[4] == 1) {
          if (questFlags[11] == 99) {
            dialogId = 36;
            questProgress[4] = 2;
            questFlags[10] = 99;
          }
        }
        break;

      case 15:
        // Quest 3 starts here and completes once flag 9 is set by NPC 6.
        if (questProgress[3] == 0) {
          dialogId = 33;
          questProgress[3] = 1;
        } else if (questProgress[3] == 1) {
          if (questFlags[9] == 99) {
            dialogId = 34;
            questProgress[3] = 2;
          }
        } else if (questProgress[3] == 2) {
          dialogId = 34;
        }
        break;

      case 16:
        // During quest 6 this trades 10 each of materials 0 and 9 for flag 7; during quest 7, 10
        // each of materials 0 and 11 plus 1000 gold for flag 8.
        if (questProgress[6] == 1) {
          if (inventoryCounts[22 + 0] >= 10 && inventoryCounts[22 + 9] >= 10) {
            dialogId = 40;
            inventoryCounts[22 + 0] -= 10;
            inventoryCounts[22 + 9] -= 10;
            questFlags[7] = 99;
          } else {
            dialogId = 39;
          }
        }
        if (questProgress[7] == 1) {
          if (inventoryCounts[22 + 0] >= 10 && inventoryCounts[22 + 11] >= 10 && playerStats[12] >= 1000) {
            inventoryCounts[22 + 0] -= 10;
            inventoryCounts[22 + 11] -= 10;
            playerStats[12] -= 1000;
            dialogId = 42;
            questFlags[8] = 99;
          } else {
            dialogId = 41;
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * The world position is camera plus map offset, and cells are 16 px. The check only runs when
   * the position sits on a cell edge along the movement axis. It then tests moveStep() cells
   * across that axis. Off-map cells count as free. The first non-zero cell blocks the move and is
   * reported through pendingEncounter. grid only supplies the bounds; cells are read from
   * collisionMap, which is what the caller passes.
   */
  public boolean canMoveTo(int[][] grid) {
    int worldX = cameraX + mapOffsetX;
    int worldY = cameraY + mapOffsetY;
    int col = worldX / 16;
    int row = worldY / 16;
    switch (facing) {
      case 0:
        // Facing left from world (64, 160) gives column 4, row 10, and moveStep 1 because 160 is
        // on a cell edge, so only collisionMap[10][3] is tested.
        if (worldX % 16 == 0) {
          for (int i1 = 0; i1 < moveStep(); i1++) {
            if (row - i1 < 0 || col - 1 < 0 || collisionMap[row - i1][col - 1] == 0) {
              continue;
            }
            pendingEncounter = collisionMap[row - i1][col - 1];
            return false;
          }

        }
        break;

      case 1:
        if (worldX % 16 == 0) {
          for (int j1 = 0; j1 < moveStep(); j1++) {
            if (row - j1 < 0 || col + 1 >= grid[0].length || collisionMap[row - j1][col + 1] == 0) {
              continue;
            }
            pendingEncounter = collisionMap[row - j1][col + 1];
            return false;
          }

        }
        break;

      case 2:
        if (worldY % 16 == 0) {
          for (int k1 = 0; k1 < moveStep(); k1++) {
            if (row + 1 >= grid.length || col + k1 >= grid[0].length || collisionMap[row + 1][col + k1] == 0) {
              continue;
            }
            pendingEncounter = collisionMap[row + 1][col + k1];
            return false;
          }

        }
        break;

      case 3:
        if (worldY % 16 == 0) {
          for (int l1 = 0; l1 < moveStep(); l1++) {
            if (row - 1 < 0 || col + l1 >= grid[0].length || collisionMap[row - 1][col + l1] == 0) {
              continue;
            }
            pendingEncounter = collisionMap[row - 1][col + l1];
            return false;
          }

        }
        break;

      default:
        return true;
    }
    return true;
  }

  /**
   * Cells the player's 16 px body covers across the movement axis: 1 when that coordinate lies on
   * a cell edge, 2 when it straddles one; an unknown facing gives 0.
   */
  public int moveStep() {
    int worldX = cameraX + mapOffsetX;
    int worldY = cameraY + mapOffsetY;
    if (facing == 2 || facing == 3) {
      if (worldX % 16 == 0) {
        return 1;
      } else {
        return 2;
      }
    }
    if (facing == 0 || facing == 1) {
      if (worldY % 16 == 0) {
        return 1;
      } else {
        return 2;
      }
    } else {
      return 0;
    }
  }

  /**
   * Shows three splash images for one second each with a synchronous repaint, then opens the title
   * and its music, then runs frames until stopRequested.
   */
  public final void run() {
    try {
      splashImage = loadImage("/monternet.png");
      repaint();
      serviceRepaints();
      Thread.sleep(1000L);
      splashImage = null;
      System.gc();
      splashImage = loadImage("/sp.png");
      repaint();
      serviceRepaints();
      Thread.sleep(1000L);
      splashImage = null;
      System.gc();
      splashImage = loadImage("/cp.png");
      repaint();
      serviceRepaints();
      Thread.sleep(1000L);
      splashImage = null;
      System.gc();
      setState(2);
      playTrack(2);
    } catch (InterruptedException interruptedexception) {
      interruptedexception.printStackTrace();
    }
    while (!stopRequested) {
      long frameStart = System.currentTimeMillis();
      updateKeys();
      updateCurrentState();
      repaint();
      serviceRepaints();
      long elapsed = System.currentTimeMillis() - frameStart;
      // Frames are padded to 60 ms; a slower frame runs the next one at once.
      if (elapsed < 60L) {
        try {
          Thread.sleep(60L - elapsed);
        } catch (InterruptedException interruptedexception) {
          interruptedexception.printStackTrace();
        }
      }
    }

    midlet.exitGame();
  }

  /**
   * Clears every key mask, so no press, release or hold survives into the next frame.
   */
  public void resetKeys() {
    pressedKeys = 0;
    releasedKeys = 0;
    repeatKeys = 0;
    heldKeys = 0;
    pressedThisFrame = 0;
    releasedThisFrame = 0;
  }

  /**
   * A press made between frames stays visible for exactly one frame: this call keeps it, since
   * pressedThisFrame still holds it, and the next call clears it, since pressedThisFrame is then
   * 0. Releases work the same way.
   */
  private void updateKeys() {
    pressedKeys &= pressedThisFrame;
    pressedThisFrame = 0;
    releasedKeys &= releasedThisFrame;
    releasedThisFrame = 0;
    // repeatKeys copies heldKeys for the first three ticks of a hold and keeps that value until
    // every key is released, so isHeld stays true while a key is down.
    if (heldKeys > 0) {
      repeatTicks++;
      if (repeatTicks < 4) {
        repeatKeys = heldKeys;
      }
    } else {
      repeatTicks = 0;
      repeatKeys = 0;
    }
  }

  public boolean isPressed(int mask) {
    return (pressedKeys & mask) > 0;
  }

  public boolean isReleased(int mask) {
    return (releasedKeys & mask) > 0;
  }

  public boolean isHeld(int mask) {
    return (repeatKeys & mask) > 0;
  }

  private boolean anyPressed() {
    return pressedKeys != 0;
  }

  public void keyPressed(int keyCode) {
    // The mask replaces rather than adds, so only the latest key counts as pressed.
    pressedKeys = keyCodeToMask(keyCode);
    heldKeys = pressedKeys;
    pressedThisFrame = pressedKeys;
  }

  public void keyReleased(int keyCode) {
    releasedKeys = keyCodeToMask(keyCode);
    // Only the released key's bits leave heldKeys.
    heldKeys &= ~releasedKeys;
    releasedThisFrame = releasedKeys;
  }

  /**
   * Maps key codes to bits. Game actions UP, DOWN, LEFT, RIGHT and FIRE give 0x400, 0x800, 0x1000,
   * 0x2000 and 0x4000. The digit keys KEY_NUM0..KEY_NUM9 give bit 1 << n, and 2, 4, 5, 6 and 8 also
   * set the matching direction or fire bit. '*' gives 0x40000 and '#' 0x20000.
   * The handlers treat 0x8000 as back and 0x10000 as confirm, and -22 also sets the fire bit. The
   * rest of the class tests these values in decimal: 16384 fire, 8192 right, 4096 left, 2048 down,
   * 1024 up.
   */
  public int keyCodeToMask(int keyCode) {
    int mask = 0;
    switch (keyCode) {
      default:
        switch (getGameAction(keyCode)) {
          default:
            break;

          case FIRE:
            mask |= 0x4000;
            break;

          case UP:
            mask |= 0x400;
            break;

          case DOWN:
            mask |= 0x800;
            break;

          case LEFT:
            mask |= 0x1000;
            break;

          case RIGHT:
            mask |= 0x2000;
            break;
        }
        break;

      case KEY_NUM0:
        mask |= 1;
        break;

      case KEY_NUM1:
        mask |= 2;
        break;

      case KEY_NUM2:
        mask |= 4;
        mask |= 0x400;
        break;

      case KEY_NUM3:
        mask |= 8;
        break;

      case KEY_NUM4:
        mask |= 0x10;
        mask |= 0x1000;
        break;

      case KEY_NUM5:
        mask |= 0x20;
        mask |= 0x4000;
        break;

      case KEY_NUM6:
        mask |= 0x40;
        mask |= 0x2000;
        break;

      case KEY_NUM7:
        mask |= 0x80;
        break;

      case KEY_NUM8:
        mask |= 0x100;
        mask |= 0x800;
        break;

      case KEY_NUM9:
        mask |= 0x200;
        break;

      case KEY_STAR:
        mask |= 0x40000;
        break;

      case KEY_POUND:
        mask |= 0x20000;
        break;

      case -21:
        mask |= 0x8000;
        break;

      case -22:
        mask |= 0x10000;
        mask |= 0x4000;
        break;
    }
    return mask;
  }

  /**
   * A missing or bad image is logged and returned as null after setting imageError.
   */
  private Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception exception) {
      imageError = 1;
      System.out.println("Image null==" + path + "==" + exception);
      exception.printStackTrace();
      return null;
    }
  }

  /**
   * Format: an int count, then for each image a short length and that many bytes. index -1 loads
   * every image; otherwise only that image is created and the rest stay null. A signed short length
   * limits each image to 32767 bytes.
   */
  public Image[] loadImageSheet(String path, int index) {
    Image[] images;
    try {
      DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(path));
      int count = datainputstream.readInt();
      images = new Image[count];
      for (int i = 0; i < count; i++) {
        short length = datainputstream.readShort();
        if (index == -1) {
          byte[] data = new byte[length];
          datainputstream.readFully(data);
          images[i] = Image.createImage(data, 0, length);
        } else if (i != index) {
          datainputstream.skip(length);
        } else if (i == index) {
          byte[] data = new byte[length];
          datainputstream.readFully(data);
          images[i] = Image.createImage(data, 0, length);
        }
      }
      datainputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
    return images;
  }

  /**
   * Format: a short count, then that many modified-UTF-8 strings. A failure is printed and gives
   * null.
   */
  public String[] loadStringArray(String path) {
    try {
      // The path starts with '/', so the lookup is by absolute name and the class it is made on
      // does not change the result.
      DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream(path));
      short count = datainputstream.readShort();
      String[] strings = new String[count];
      for (int i = 0; i < count; i++) {
        strings[i] = datainputstream.readUTF();
      }

      datainputstream.close();
      return strings;
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
  }

  /**
   * Writes, in order, mapId as a byte, four ints of scroll and camera, 47 inventory ints, 13 stat
   * ints, then the equipment, quest, relic and flag arrays as bytes: 286 bytes. loadRecord must
   * read the same order.
   */
  private byte[] serializeGame() {
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    try {
      dataoutputstream.writeByte(mapId);
      dataoutputstream.writeInt(mapOffsetX);
      dataoutputstream.writeInt(mapOffsetY);
      dataoutputstream.writeInt(cameraX);
      dataoutputstream.writeInt(cameraY);
      for (int i = 0; i < inventoryCounts.length; i++) {
        dataoutputstream.writeInt(inventoryCounts[i]);
      }

      for (int j = 0; j < playerStats.length; j++) {
        dataoutputstream.writeInt(playerStats[j]);
      }

      for (int k = 0; k < equippedItems.length; k++) {
        dataoutputstream.writeByte(equippedItems[k]);
      }

      for (int l = 0; l < questProgress.length; l++) {
        dataoutputstream.writeByte(questProgress[l]);
      }

      for (int i1 = 0; i1 < equippedSlots.length; i1++) {
        dataoutputstream.writeByte(equippedSlots[i1]);
      }

      for (int j1 = 0; j1 < questFlags.length; j1++) {
        dataoutputstream.writeByte(questFlags[j1]);
      }

      byte[] data = bytearrayoutputstream.toByteArray();
      dataoutputstream.close();
      return data;
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
  }

  /**
   * Reads a record in exactly the order serializeGame writes it. Fields outside that record, such
   * as hasTool, keep their current values.
   */
  private void loadRecord(int recordId) {
    if (openStore("abcName") != null) {
      try {
        byte[] data = recordStore.getRecord(recordId);
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
        mapId = datainputstream.readByte();
        mapOffsetX = datainputstream.readInt();
        mapOffsetY = datainputstream.readInt();
        cameraX = datainputstream.readInt();
        cameraY = datainputstream.readInt();
        for (int j = 0; j < inventoryCounts.length; j++) {
          inventoryCounts[j] = datainputstream.readInt();
        }

        for (int k = 0; k < playerStats.length; k++) {
          playerStats[k] = datainputstream.readInt();
        }

        for (int l = 0; l < equippedItems.length; l++) {
          equippedItems[l] = datainputstream.readByte();
        }

        for (int i1 = 0; i1 < questProgress.length; i1++) {
          questProgress[i1] = datainputstream.readByte();
        }

        for (int j1 = 0; j1 < equippedSlots.length; j1++) {
          equippedSlots[j1] = datainputstream.readByte();
        }

        for (int k1 = 0; k1 < questFlags.length; k1++) {
          questFlags[k1] = datainputstream.readByte();
        }

        datainputstream.close();
        recordStore.closeRecordStore();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Each save adds a new record rather than replacing one, so the newest save has the highest id.
   */
  private boolean saveRecord() {
    if (openStore("abcName") != null) {
      try {
        byte[] data = serializeGame();
        recordStore.addRecord(data, 0, data.length);
        recordStore.closeRecordStore();
        return true;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Record store names are limited to 32 characters; the store is created when missing, and
   * failures give null.
   */
  public RecordStore openStore(String name) {
    if (name.length() > 32) {
      return null;
    }
    try {
      recordStore = RecordStore.openRecordStore(name, true);
      return recordStore;
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Reads the resource twice, first to count its bytes and then to fill a buffer of that size, and
   * decodes the buffer as UTF-8.
   */
  private String readTextFile(String path) {
    int lenCount = 0;
    InputStream is = getClass().getResourceAsStream(path);
    try {
      int fileSize = 0;
      while (is.read() != -1) {
        fileSize++;
      }
      byte allBuf[] = new byte[fileSize];
      is.close();
      InputStream is1 = getClass().getResourceAsStream(path);
      int c;
      while ((c = is1.read()) != -1) {
        if (lenCount < fileSize) {
          allBuf[lenCount++] = (byte) c;
          continue;
        }
        System.out.println("getTxtLine out of array erro=" + path);
      }
      is1.close();
      System.gc();
      return new String(allBuf, "UTF-8");
    } catch (IOException ioexception) {
      ioexception.printStackTrace();
      return null;
    }
  }

  // lines are separated by '|' and split into pieces of lineLength characters
  private String[] readLines(String path) {
    // Splits the text at each '|' and cuts segments of lineLength or more into pieces; with
    // lineLength 8 a 19-character segment gives 8, 8 and 3 characters. Text after the last '|' is
    // dropped, and the result is trimmed to the lines found.
    String[] lines = new String[9999];
    String text = readTextFile(path);
    int index = 0;
    int count = 0;
    int start = 0;
    int end;
    for (; ((end = text.indexOf("|", start)) != -1);) {
      int length = end - start;
      if (length >= lineLength) {
        int pieces = (length / lineLength) + (length % lineLength == 0 ? 0 : 1);
        count += pieces;
        for (; pieces > 0;) {
          if (pieces > 1) {
            lines[index] = text.substring(start, start + lineLength);
            index++;
          } else {
            lines[index] = text.substring(start, end);
            index++;
          }
          pieces--;
          start += lineLength;
        }

      } else {
        count++;
        lines[index] = text.substring(start, end);
        index++;
      }
      start = end + 1;
    }

    String[] result = new String[count];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  /**
   * Breaks text into lines of width / charsPerLine characters: width 128 gives 7 per line, so 20
   * characters become lines of 7, 7 and 6.
   */
  private void drawWrappedText(Graphics graphics, String text, int x, int y, int width) {
    int perLine = width / charsPerLine;
    int lineCount = text.length() / perLine;
    if (text.length() % perLine != 0) {
      lineCount++;
    }
    String[] lines = new String[lineCount];
    int start = 0;
    for (int line = 0; line < lines.length; line++) {
      if (line < lines.length - 1) {
        lines[line] = text.substring(start, start + perLine);
      } else {
        lines[line] = text.substring(start);
      }
      start += perLine;
      graphics.drawString(lines[line], x, y + lineHeight * line, 20);
    }

  }

  /**
   * Counts lines the same way drawWrappedText splits them. maxScroll is the number of lines beyond
   * what fits in the height. The arrows show which directions can still scroll.
   */
  private void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height) {
    maxScroll = 0;
    graphics.setClip(x, y, width, height);
    drawWrappedText(graphics, text, x, y - scrollOffset * lineHeight, width);
    graphics.setClip(0, 0, 128, 118);
    int perLine = width / charsPerLine;
    int lineCount = text.length() / perLine;
    if (text.length() % perLine != 0) {
      lineCount++;
    }
    maxScroll = lineCount - height / lineHeight;
    if (maxScroll <= 0) {
      maxScroll = 0;
      return;
    }
    if (maxScroll > 0 && scrollOffset != maxScroll) {
      drawDownArrow(graphics, y + height + 2, 59);
    }
    if (scrollOffset > 0) {
      drawUpArrow(graphics, y + height + 2, 69);
    }
  }

  /**
   * figureImages[style] is a strip of the digits 0..9 in cells sized by the style. x is the left
   * edge of the rightmost digit, and further digits go leftwards: 305 in style 0 at x 100 puts 5 at
   * 100, 0 at 94 and 3 at 88. Zero draws one digit; negative values draw nothing.
   */
  public void drawNumber(Graphics graphics, int value, int x, int y, int style) {
    int digitWidth = 0;
    int digitHeight = 0;
    switch (style) {
      case 0:
        digitWidth = 6;
        digitHeight = 7;
        break;

      case 1:
        digitWidth = 7;
        digitHeight = 8;
        break;

      case 2:
        digitWidth = 9;
        digitHeight = 7;
        break;

      default:
        break;
    }
    int rest = value;
    int place = 0;
    // Zero is handled alone because the loop below draws nothing for 0.
    if (rest == 0) {
      graphics.setClip(x, y, digitWidth, digitHeight);
      graphics.drawImage(figureImages[style], x, y, 20);
      graphics.setClip(0, 0, 128, 118);
      return;
    }
    // digits are drawn right to left from a strip image
    while (rest > 0) {
      graphics.setClip(x - place * digitWidth, y, digitWidth, digitHeight);
      graphics.drawImage(figureImages[style], x - (rest % 10) * digitWidth - place * digitWidth, y, 20);
      graphics.setClip(0, 0, 128, 118);
      rest /= 10;
      place++;
    }
  }

  /**
   * Takes y before x; draws a 6 px wide arrow pointing down in orange and restores the previous
   * colour.
   */
  private void drawDownArrow(Graphics graphics, int y, int x) {
    int oldColor = graphics.getColor();
    graphics.setColor(255, 168, 0);
    graphics.fillRect(x, y, 6, 3);
    graphics.fillRect(x + 1, y + 3, 4, 1);
    graphics.fillRect(x + 2, y + 4, 2, 1);
    graphics.setColor(oldColor);
  }

  /**
   * Takes y before x; its tip is at (x, y) and it widens to 6 px, restoring the previous colour.
   */
  private void drawUpArrow(Graphics graphics, int y, int x) {
    int oldColor = graphics.getColor();
    graphics.setColor(255, 168, 0);
    graphics.fillRect(x, y, 2, 1);
    graphics.fillRect(x - 1, y + 1, 4, 1);
    graphics.fillRect(x - 2, y + 2, 6, 3);
    graphics.setColor(oldColor);
  }

  private void fillScreen(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.fillRect(0, 0, 128, 118);
  }

  /**
   * Integer square root by the bitwise method, testing one result bit per pass from the top;
   * isqrt(300) gives 17.
   */
  public static long isqrt(long n) {
    long root = 0L;
    long bit = 0x4000000000000000L;
    do {
      if (bit <= 0L) {
        break;
      }
      if (n >= root + bit) {
        n -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
      bit >>= 2;
    } while (true);
    return root;
  }

  protected void showNotify() {
  }

  /**
   * When the canvas is hidden during the battle, field map or title, music stops and the suspended
   * screen 7 opens; setState stores the interrupted state as prevScreen, and fire there returns to
   * it and restarts its track.
   */
  protected void hideNotify() {
    if (screenState == 17 || screenState == 4 || screenState == 2) {
      resetKeys();
      stopMusic();
      setState(7);
      fillScreen(backGraphics, 0);
      System.gc();
    }
  }
}
