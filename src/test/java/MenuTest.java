/*
 * Checks the character menu that STAR opens on the map, by driving its tabs with real keys and
 * reading the game's fields by reflection. LEFT and RIGHT change the tab, UP and DOWN move through
 * a tab's list, FIRE acts on the row and BACK closes the menu. The tests plant inventory counts
 * first so the lists have rows, then check the equipped slots and the stat changes that equipping
 * makes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The character menu that * opens on the map, with its five tabs. */
public class MenuTest extends GameDriver {

  @Test
  public void statusTabAnimatesTheHeroUntilBackCloses() throws Exception {
    newGame();
    press(STAR);
    assertTrue((Boolean) get("menuOpen"));
    assertEquals(0, num("tabIndex"));
    int frame = num("armorFrame");
    // The status tab's hero frame changes over time without any key press.
    until(() -> num("armorFrame") != frame);
    press(BACK);
    assertFalse((Boolean) get("menuOpen"));
  }

  @Test
  public void materialsTabScrollsToItsSeventeenthRow() throws Exception {
    newGame();
    press(STAR, RIGHT);
    assertEquals(17, num("listCount"));
    for (int i = 0; i < 18; i++) {
      press(DOWN);
    }
    // The row is listScroll + listIndex: 14 + 2 = 16, the seventeenth, where the extra presses
    // stop.
    assertEquals(2, num("listIndex"));
    assertEquals(14, num("listScroll"));
    press(UP);
    assertEquals(1, num("listIndex"));
  }

  @Test
  public void equippingArmourSwapsTheBonusesOfItsSlot() throws Exception {
    newGame();
    int[] inventory = ints("inventoryCounts");
    int[] stats = ints("playerStats");
    inventory[0] = 1;
    inventory[3] = 1;
    inventory[7] = 1;
    press(STAR, RIGHT, RIGHT);
    // The armour tab lists only the owned items 0, 3 and 7.
    assertEquals(3, num("listCount"));
    press(FIRE);
    assertEquals(7, stats[4]);
    press(DOWN, FIRE);
    assertEquals(3, bytes("equippedItems")[0]);
    // Defence 7 less the robe's 3 leaves a base of 4, so item 3 adds 15.
    assertEquals("the robe's 3 taken off", 19, stats[4]);
    // Item 3 lowers speed by 1, which makes the hero's battle step 3 + (-1) = 2.
    assertEquals(-1, stats[7]);
  }

  @Test
  public void itemsListOfTwoStopsAtItsLastRow() throws Exception {
    newGame();
    int[] inventory = ints("inventoryCounts");
    inventory[7] = 1;
    inventory[12] = 1;
    press(STAR, RIGHT, RIGHT, DOWN, DOWN);
    assertEquals(1, num("listIndex"));
    press(FIRE);
    assertEquals(12, bytes("equippedItems")[2]);
    // Item 12 gives block 1, which in battle is a 4% chance to stop a monster's hit.
    assertEquals(1, ints("playerStats")[8]);
  }

  @Test
  public void placingARingAddsItsBonusesAndReturnsTheRingItReplaces() throws Exception {
    newGame();
    int[] inventory = ints("inventoryCounts");
    int[] stats = ints("playerStats");
    byte[] slots = bytes("equippedSlots");
    inventory[39] = 1;
    inventory[40] = 1;
    // LEFT from tab 0 wraps to tab 4, and a second LEFT reaches the rings tab 3.
    press(STAR, LEFT, LEFT);
    assertEquals(3, num("tabIndex"));
    press(FIRE, RIGHT, FIRE);
    assertEquals(39, slots[1]);
    assertEquals(11, stats[3]);
    assertEquals(0, inventory[39]);
    press(DOWN, FIRE, RIGHT, FIRE);
    assertEquals(40, slots[1]);
    assertEquals(9, stats[3]);
    assertEquals(2, stats[9]);
    // Placing ring 40 in slot 1 sends ring 39 back to the inventory and swaps its bonuses for ring
    // 40's.
    assertEquals(1, inventory[39]);
    press(FIRE);
    assertFalse("no ring 1 left to place", (Boolean) get("relicSlotOpen"));
  }

  @Test
  public void questTabOpensAScrollingDetailThatHoldsTheTab() throws Exception {
    newGame();
    press(STAR, LEFT);
    assertEquals(4, num("tabIndex"));
    assertEquals(9, num("listCount"));
    press(FIRE);
    assertTrue((Boolean) get("taskDetailOpen"));
    press(DOWN, LEFT);
    // While the detail is open, LEFT scrolls it and the tab stays at 4.
    assertEquals(1, num("scrollOffset"));
    assertEquals(4, num("tabIndex"));
    press(FIRE);
    assertFalse((Boolean) get("taskDetailOpen"));
    // Closing the detail resets its scroll.
    assertEquals(0, num("scrollOffset"));
  }
}
