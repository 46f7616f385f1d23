/*
 * Checks town scenes through the inherited game driver, which starts a game, presses keys, walks
 * into towns, talks to NPCs by index and reads game fields by name. Each test fixes money, items
 * or stats, makes an NPC's offer, and then asserts on the state codes and on the counts left
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Town scenes: talking, the inn, the shop, the exchange and the quest talks. */
public class TownTest extends GameDriver {

  @Test
  public void nearNpcsNameShowsAndFireOpensScrollsAndClosesItsDialog() throws Exception {
    newGame();
    press(LEFT);
    waitState(10);
    // Before any talk, -1 stands for no NPC under the cursor.
    assertEquals(-1, num("hoverIndex"));
    talkTo(7);
    assertEquals(14, num("dialogId"));
    press(DOWN);
    assertEquals(1, num("scrollOffset"));
    press(FIRE);
    // This test expects dialog id 999 once FIRE closes the dialog.
    assertEquals(999, num("dialogId"));
  }

  @Test
  public void innRefillsForTwentyAndRefusesWithLess() throws Exception {
    newGame();
    int[] stats = ints("playerStats");
    pressUntil(RIGHT, () -> num("mapOffsetX") == 16);
    pressUntil(DOWN, () -> num("screenState") == 10);
    assertEquals("walked onto town -1", -1, num("mapEvent"));
    stats[0] = 10;
    stats[1] = 1;
    // Index 12 holds money: 19 is one short of the twenty the inn charges, and stats 0 and 1 are
    // set low so a refill shows.
    stats[12] = 19;
    talkTo(0);
    assertEquals(4, num("dialogId"));
    press(FIRE, OK);
    // State 3 is the refusal: money and stat 0 stay unchanged.
    assertEquals(3, num("healState"));
    assertEquals(19, stats[12]);
    assertEquals(10, stats[0]);
    stats[12] = 25;
    press(FIRE, FIRE, FIRE, OK);
    assertEquals(2, num("healState"));
    // With 25, paying twenty leaves 5, and stats 0 and 1 refill to 160 and 20.
    assertEquals(5, stats[12]);
    assertEquals(160, stats[0]);
    assertEquals(20, stats[1]);
  }

  @Test
  public void shopSellsAtItsPriceRefusesTooLittleMoneyAndBuysBackAtHalf() throws Exception {
    newGame();
    enterTown(8, 8);
    talkTo(2);
    press(FIRE);
    assertTrue((Boolean) get("shopOpen"));
    int[] stats = ints("playerStats");
    int[] inventory = ints("inventoryCounts");
    // 39 is one short of the first item's price.
    stats[12] = 39;
    press(FIRE, OK);
    assertEquals(3, num("shopState"));
    assertEquals(39, stats[12]);
    assertEquals(0, inventory[0]);
    press(BACK);
    stats[12] = 100;
    press(FIRE, OK);
    assertEquals(2, num("shopState"));
    // 100 minus a price of 40 leaves 60.
    assertEquals(60, stats[12]);
    assertEquals(1, inventory[0]);
    press(OK, RIGHT, FIRE, OK);
    // Selling back adds 20, half of 40, so money goes from 60 to 80.
    assertEquals(80, stats[12]);
    assertEquals(0, inventory[0]);
    press(BACK, BACK);
    assertEquals(false, get("shopOpen"));
  }

  @Test
  public void exchangeTakesAllMaterialsForTheItemOrNoneOnAFailedTrade() throws Exception {
    newGame();
    enterTown(8, 8);
    talkTo(3);
    press(FIRE);
    int[] inventory = ints("inventoryCounts");
    int[] slots = {24, 25, 26, 27, 36};
    int[] needs = {4, 4, 10, 8, 1};
    // Only the first four materials are supplied, so slot 36 stays empty and the trade fails with
    // state 3, taking none of them.
    for (int i = 0; i < 4; i++) {
      inventory[slots[i]] = needs[i];
    }
    press(FIRE, OK);
    assertEquals(3, num("exchangeState"));
    for (int i = 0; i < 4; i++) {
      assertEquals(needs[i], inventory[slots[i]]);
    }
    // With the last material present, all five slots drop to zero and item slot 4 gains one.
    inventory[36] = 1;
    press(FIRE, FIRE, OK);
    assertEquals(2, num("exchangeState"));
    assertEquals(1, inventory[4]);
    for (int slot : slots) {
      assertEquals(0, inventory[slot]);
    }
  }

  @Test
  public void talksAdvanceTheFirstQuestAndTheLetterNeedsAThousand() throws Exception {
    newGame();
    byte[] progress = bytes("questProgress");
    byte[] flags = bytes("questFlags");
    enterTown(8, 8);
    talkTo(1);
    assertEquals(1, num("dialogId"));
    assertEquals(1, progress[0]);
    press(FIRE, FIRE);
    assertEquals("no flower yet", 2, num("dialogId"));
    press(FIRE);
    leaveTown();
    enterTown(20, 9);
    talkTo(4);
    assertEquals(8, num("dialogId"));
    assertEquals(99, flags[2]);
    press(FIRE);
    leaveTown();
    enterTown(8, 8);
    talkTo(1);
    assertEquals(3, num("dialogId"));
    assertEquals(2, progress[0]);
    assertEquals("map 0's exit opens", 99, flags[3]);
    press(FIRE);
    leaveTown();
    toMap1();
    enterTown(16, 10);
    talkTo(10);
    assertEquals(38, num("dialogId"));
    assertEquals(0, progress[1]);
    press(FIRE);
    // Exactly 1000 is enough, and paying it leaves 0.
    ints("playerStats")[12] = 1000;
    press(FIRE);
    assertEquals(19, num("dialogId"));
    assertEquals(2, progress[1]);
    assertEquals("scene -7 opens", 99, flags[4]);
    assertEquals(0, ints("playerStats")[12]);
  }
}
