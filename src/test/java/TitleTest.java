/*
 * Checks the splash screens, the title menu and the pages it opens, all on a game that GameDriver
 * has already brought to title state 2. Title entries run from 0 to 5: new game, load, sound,
 * help, about and exit. LEFT and RIGHT move the cursor, and FIRE opens the entry. The tests read
 * screenState, menuCursor and drawn pixels by reflection, and they use a record store that starts
 * empty for each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the title menu and the pages it leads to. */
public class TitleTest extends GameDriver {

  @Test
  public void splashScreensGiveWayToTheTitle() throws Exception {
    // start sets sawSplash when it sees state 0 with a splash image loaded.
    assertTrue(sawSplash);
    assertEquals(2, num("screenState"));
  }

  @Test
  public void leftAndRightMoveThroughSixEntriesAndLoadIsGreyWithoutSave() throws Exception {
    // The yellow appears while entry 0 is chosen. With no save in the store, choosing load shows
    // no yellow, and FIRE on it stays on the title.
    assertTrue(shows(0xffff50));
    press(RIGHT);
    assertEquals(1, num("menuCursor"));
    assertEquals(0, saves());
    assertFalse("load is drawn grey", shows(0xffff50));
    press(FIRE);
    assertEquals("no save to load", 2, num("screenState"));
    // Five presses from entry 1 stop at 5, the last of the six entries.
    press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(5, num("menuCursor"));
    press(LEFT);
    assertEquals(4, num("menuCursor"));
  }

  @Test
  public void newGameStartsOnMapZeroAtItsSpawn() throws Exception {
    press(FIRE);
    waitState(4);
    int[] stats = ints("playerStats");
    assertEquals(1, stats[2]);
    // A new game starts at level 1 with 160 HP, 20 MP and no gold.
    assertEquals(160, stats[0]);
    assertEquals(20, stats[1]);
    assertEquals(0, stats[12]);
    assertEquals(0, num("mapId"));
    assertEquals(96, num("cameraX") + num("mapOffsetX"));
    assertEquals(80, num("cameraY") + num("mapOffsetY"));
  }

  @Test
  public void soundSettingsFromTitleAndPauseMenu() throws Exception {
    press(RIGHT, RIGHT, FIRE);
    assertEquals(-1, num("screenState"));
    press(UP);
    assertFalse((Boolean) get("soundOn"));
    press(DOWN);
    assertTrue((Boolean) get("soundOn"));
    press(BACK);
    // BACK returns to the screen that opened the sound page: 2 from the title, and 3 from the
    // pause menu below.
    assertEquals(2, num("screenState"));
    press(LEFT, LEFT, FIRE);
    waitState(4);
    press(OK);
    waitState(3);
    press(DOWN, DOWN, FIRE);
    assertEquals(-1, num("screenState"));
    press(DOWN);
    assertFalse((Boolean) get("soundOn"));
    press(BACK);
    assertEquals(3, num("screenState"));
  }

  @Test
  public void helpPageScrollsAndReturns() throws Exception {
    pageScrollsAndReturns(3, 9, "helpLines");
  }

  @Test
  public void aboutPageScrollsAndReturns() throws Exception {
    pageScrollsAndReturns(4, 8, "aboutLines");
  }

  /**
   * entry is the title entry to open, state is the screen it should show, and lines names its
   * text, which must have more than 6 lines so DOWN has room to scroll.
   */
  private void pageScrollsAndReturns(int entry, int state, String lines) throws Exception {
    for (int i = 0; i < entry; i++) {
      press(RIGHT);
    }
    press(FIRE);
    assertEquals(state, num("screenState"));
    assertTrue(((String[]) get(lines)).length > 6);
    press(DOWN);
    assertEquals(1, num("scrollOffset"));
    press(BACK);
    assertEquals(2, num("screenState"));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    // Raw key events stand in for press, whose frame waits would time out once the game's loop
    // stops.
    key("keyPressed", FIRE);
    key("keyReleased", FIRE);
    // destroyed is a field of the MIDlet, which get finds by walking up its superclasses.
    until(() -> (Boolean) get(midlet, "destroyed"));
    // The host shows its launcher once the game is gone; the next test must not start before.
    until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertTrue((Boolean) get("stopRequested"));
  }
}
