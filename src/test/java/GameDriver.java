import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does and drives its canvas with real key codes. MicroEmulator loads
 * the game's classes through its own class loader, so their fields are read by reflection.
 */
public abstract class GameDriver {
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = -21, OK = -22,
      STAR = 42, HASH = 35;

  interface Check {
    boolean ok() throws Exception;
  }

  MIDlet midlet;
  Object game;
  boolean sawSplash;

  @Before
  public void start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "GameMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    until(() -> (game = Display.getDisplay(midlet).getCurrent()) != null);
    for (int t = 0; t < 500 && num("screenState") != 2; t++) {
      sawSplash |= num("screenState") == 0 && get("splashImage") != null;
      Thread.sleep(20);
    }
    assertEquals(2, num("screenState"));
    frame();
  }

  @After
  public void stop() throws Exception {
    midlet.getClass().getMethod("exitGame").invoke(midlet);
  }

  static Object get(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }

  static int num(Object o, String name) throws Exception {
    return ((Number) get(o, name)).intValue();
  }

  Object get(String name) throws Exception {
    return get(game, name);
  }

  int num(String name) throws Exception {
    return num(game, name);
  }

  int[] ints(String name) throws Exception {
    return (int[]) get(name);
  }

  byte[] bytes(String name) throws Exception {
    return (byte[]) get(name);
  }

  /** The records in the game's store, which the game's loop may close again at any moment. */
  int saves() throws Exception {
    for (;;) {
      try {
        return RecordStore.openRecordStore("abcName", true).getNumRecords();
      } catch (RecordStoreNotOpenException e) {
        Thread.sleep(5);
      }
    }
  }

  void set(String name, Object value) throws Exception {
    Field f = game.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(game, value);
  }

  void until(Check check) throws Exception {
    for (long end = System.currentTimeMillis() + 60000; !check.ok(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  void key(String method, int code) throws Exception {
    game.getClass().getMethod(method, int.class).invoke(game, code);
  }

  /**
   * Waits until the frame running now has ended: with no key held, only the start of a frame sets
   * repeatTicks back to 0, and the second such start is surely a later frame's.
   */
  void frame() throws Exception {
    for (int start = 0; start < 2; start++) {
      set("repeatTicks", -100);
      until(() -> num("repeatTicks") != -100);
    }
  }

  /** Each key is pressed and released, seen by one frame of the loop, and handled. */
  void press(int... codes) throws Exception {
    for (int code : codes) {
      key("keyPressed", code);
      key("keyReleased", code);
      until(() -> num("pressedThisFrame") == 0);
      frame();
    }
  }

  void hold(int code, long millis) throws Exception {
    key("keyPressed", code);
    Thread.sleep(millis);
    key("keyReleased", code);
    frame();
  }

  void pressUntil(int code, Check check) throws Exception {
    for (int i = 0; i < 60 && !check.ok(); i++) {
      press(code);
    }
    assertTrue(check.ok());
  }

  void waitState(int state) throws Exception {
    until(() -> num("screenState") == state);
    frame();
  }

  void newGame() throws Exception {
    press(FIRE);
    waitState(4);
    set("noEncounter", true);
  }

  /** Puts the hero's feet at this map position, the map unscrolled. */
  void place(int x, int y) throws Exception {
    set("mapOffsetX", 0);
    set("mapOffsetY", 0);
    set("cameraX", x);
    set("cameraY", y);
  }

  /** Walks right through map 0's exit, at row 15, column 23, once the first quest opened it. */
  void toMap1() throws Exception {
    bytes("questFlags")[3] = 99;
    place(352, 240);
    press(RIGHT);
    until(() -> num("mapId") == 1);
  }

  /** Steps down onto the town cell at this row and column. */
  void enterTown(int row, int col) throws Exception {
    place(col * 16, (row - 1) * 16);
    press(DOWN);
    waitState(10);
  }

  void talkTo(int npc) throws Exception {
    pressUntil(LEFT, () -> num("hoverIndex") == npc);
    press(FIRE);
  }

  void leaveTown() throws Exception {
    key("keyPressed", LEFT);
    waitState(4);
    key("keyReleased", LEFT);
  }

  /** NPC 6's second talk in scene -3, beside map 0's spawn, starts a fight with group 0. */
  void startFight() throws Exception {
    newGame();
    bytes("questProgress")[3] = 1;
    bytes("questFlags")[9] = 99;
    press(LEFT);
    waitState(10);
    talkTo(6);
    waitState(17);
  }

  void fightToWin() throws Exception {
    ints("playerStats")[0] = 9999;
    for (int i = 0; i < 300 && num("battleResult") == 99; i++) {
      press(FIRE);
    }
    assertEquals(2, num("battleResult"));
  }

  Object[] fighters() throws Exception {
    return (Object[]) get("fighters");
  }

  /** True when the last frame drawn holds a pixel of this colour. */
  boolean shows(int rgb) throws Exception {
    int[] pixels = new int[128 * 118];
    ((Image) get("backBuffer")).getRGB(pixels, 0, 128, 0, 0, 128, 118);
    for (int p : pixels) {
      if ((p & 0xffffff) == rgb) {
        return true;
      }
    }
    return false;
  }
}
