/*
 * Checks the world maps by driving the running game with real keys through GameDriver and reading
 * or writing its fields by reflection. The hero's map position is cameraX + mapOffsetX and cameraY
 * + mapOffsetY, so each of the two can change while the sum stays put. The place helper sets the
 * camera and zeroes the offsets, and quest flags are written directly to open exits and towns.
 * Then each test checks mapId, screenState, stats, inventory and the saved record count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The world maps: walking, digging, exits, towns, the pause menu, saves, levels and hiding. */
public class MapTest extends GameDriver {

  @Test
  public void walkingScrollsStopsAtBlockingCellsAndMeetsMonsters() throws Exception {
    newGame();
    press(RIGHT);
    // One step is 8 pixels, and here the map scrolls while the camera stays put.
    assertEquals("the map scrolls", 8, num("mapOffsetX"));
    assertEquals(96, num("cameraX"));
    press(RIGHT, RIGHT);
    // 96 plus two more steps would be 120, so the sum of 112 shows the second step was refused.
    assertEquals("the object at row 5, column 8 blocks", 112, num("cameraX") + num("mapOffsetX"));
    hold(RIGHT, 2000);
    assertEquals("no encounter", 4, num("screenState"));
    set("noEncounter", false);
    for (int i = 0; i < 40 && num("screenState") == 4; i++) {
      hold(RIGHT, 1400);
    }
    assertEquals(17, num("screenState"));
  }

  @Test
  public void diggingCostsOneMpAndMayFindAMaterial() throws Exception {
    newGame();
    int[] stats = ints("playerStats");
    int[] inventory = ints("inventoryCounts");
    // With 100 MP the 40 digs cannot run out.
    stats[1] = 100;
    boolean found = false;
    for (int i = 0; i < 40 && !found; i++) {
      int mp = stats[1];
      int owned = 0;
      for (int slot = 22; slot < 37; slot++) {
        owned += inventory[slot];
      }
      press(FIRE);
      assertEquals(mp - 1, stats[1]);
      // rollFlashTimer above 0 marks a find, and rollResult is its offset into the material slots
      // 22..36.
      found = num("rollFlashTimer") > 0;
      if (found) {
        assertEquals(1, inventory[22 + num("rollResult")]);
        // No material was owned before this dig, so the found slot must hold exactly 1.
        assertEquals(0, owned);
      }
      // Waits for the dig to finish so the next FIRE starts a new one.
      until(() -> !(Boolean) get("attacking"));
    }
    assertTrue(found);
  }

  @Test
  public void mapZerosExitOpensAfterTheFirstQuestAndMapsOneAndTwoLeadToEachOther() throws Exception {
    newGame();
    place(352, 240);
    press(RIGHT);
    // Without questFlags[3] the exit at 352, 240 does not open.
    assertEquals("locked", 0, num("mapId"));
    toMap1();
    assertEquals(16, num("cameraX"));
    assertEquals(160, num("cameraY"));
    place(160, 32);
    press(UP);
    until(() -> num("mapId") == 2);
    place(176, 352);
    press(DOWN);
    until(() -> num("mapId") == 1);
  }

  @Test
  public void newGameAfterMapOneDrawsMapZeroWithItsOwnSheets() throws Exception {
    newGame();
    toMap1();
    press(OK);
    waitState(3);
    press(DOWN, DOWN, DOWN, DOWN, FIRE);
    waitState(2);
    press(FIRE);
    waitState(4);
    assertEquals(0, num("mapId"));
    assertNotNull(((Object[]) get("mapTilesC"))[0]);
    Thread.sleep(200);
    // Waits for frames to draw, then looks for a pixel of map 0's ground colour in the back
    // buffer.
    assertTrue("map 0's ground", shows(0x5aaa46));
  }

  @Test
  public void townCellsOpenTheirScenesAndSceneSevenWaitsForItsFlag() throws Exception {
    newGame();
    press(LEFT);
    waitState(10);
    assertEquals(-3, num("mapEvent"));
    leaveTown();
    toMap1();
    place(32, 256);
    press(LEFT);
    // Scene -7 stays closed until questFlags[4] is set.
    assertEquals("locked", 4, num("screenState"));
    bytes("questFlags")[4] = 99;
    press(LEFT);
    waitState(10);
    assertEquals(-7, num("mapEvent"));
    press(RIGHT);
    waitState(4);
    assertEquals("the right exit stays on map 1", 1, num("mapId"));
    press(LEFT);
    waitState(10);
    leaveTown();
    assertEquals("the left exit leads to map 0", 0, num("mapId"));
    assertEquals(96, num("cameraX"));
  }

  @Test
  public void pauseMenuResumesSavesShowsHelpAndReturnsToTheTitle() throws Exception {
    newGame();
    press(OK);
    waitState(3);
    press(DOWN, FIRE);
    assertTrue((Boolean) get("saveSuccess"));
    // The in-memory record store starts empty, so the single save makes the count 1.
    assertEquals(1, saves());
    press(FIRE);
    waitState(4);
    press(OK);
    waitState(3);
    press(DOWN, DOWN, DOWN, FIRE);
    assertEquals(9, num("screenState"));
    press(BACK);
    assertEquals(3, num("screenState"));
    // The cursor is still on the help entry, so one DOWN reaches the title entry that four DOWN
    // presses reach from the top.
    press(DOWN, FIRE);
    waitState(2);
  }

  @Test
  public void loadRestoresTheLastSave() throws Exception {
    newGame();
    toMap1();
    int[] stats = ints("playerStats");
    stats[12] = 500;
    stats[11] = 30;
    stats[7] = 2;
    set("hasTool", true);
    ints("inventoryCounts")[5] = 2;
    bytes("equippedItems")[0] = 5;
    bytes("equippedSlots")[1] = 40;
    bytes("questProgress")[0] = 1;
    // RIGHT moves the hero from map 1's arrival at 16 to 24, so the loaded position can be told
    // apart from the arrival.
    press(RIGHT, OK);
    waitState(3);
    press(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
    waitState(2);
    press(FIRE);
    waitState(4);
    // A new game started from the title clears everything set above.
    assertEquals("a new game starts afresh", "0 0 0 0 false",
        stats[12] + " " + stats[11] + " " + stats[7] + " " + bytes("questFlags")[3] + " " + get("hasTool"));
    press(OK);
    waitState(3);
    press(DOWN, DOWN, DOWN, DOWN, FIRE);
    waitState(2);
    press(RIGHT, FIRE);
    waitState(4);
    assertEquals(1, num("mapId"));
    assertEquals(24, num("cameraX") + num("mapOffsetX"));
    assertEquals(160, num("cameraY") + num("mapOffsetY"));
    assertEquals(500, ints("playerStats")[12]);
    assertEquals(30, ints("playerStats")[11]);
    assertEquals(2, ints("inventoryCounts")[5]);
    assertEquals(5, bytes("equippedItems")[0]);
    assertEquals(40, bytes("equippedSlots")[1]);
    assertEquals(1, bytes("questProgress")[0]);
    assertEquals(99, bytes("questFlags")[3]);
  }

  @Test
  public void experiencePastTheTableRaisesTheLevelAndRefills() throws Exception {
    newGame();
    int[] stats = ints("playerStats");
    stats[0] = 10;
    stats[11] = 100;
    Thread.sleep(200);
    assertEquals("100 is not past the figure", 1, stats[2]);
    stats[11] = 130;
    until(() -> stats[2] == 2);
    // 130 minus a level-1 figure of 100 leaves 30, and HP and MP refill to maxima 10 above the
    // new-game values of 160 and 20.
    assertEquals(30, stats[11]);
    assertEquals(170, stats[0]);
    assertEquals(30, stats[1]);
  }

  @Test
  public void hidingPausesTitleMapAndBattleAndFireResumes() throws Exception {
    // Title, map and battle in turn, each one hidden by calling hideNotify directly.
    int[] states = {2, 4, 17};
    for (int state : states) {
      if (state == 4) {
        newGame();
      } else if (state == 17) {
        startFight();
      }
      Method hide = game.getClass().getDeclaredMethod("hideNotify");
      hide.setAccessible(true);
      hide.invoke(game);
      // State 7 is the pause screen, and FIRE restores the state that was hidden.
      assertEquals(7, num("screenState"));
      press(FIRE);
      assertEquals(state, num("screenState"));
    }
  }
}
