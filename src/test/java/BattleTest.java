/*
 * Checks battles by driving the running game with real key codes through GameDriver and reading or
 * writing its fields by reflection. Most tests begin with startFight, which reaches screen state
 * 17, and then a FIRE press that leaves the start panel. The arrays returned by ints and bytes are
 * the game's own live arrays, so a write such as hp = 1 takes effect on the next frame and later
 * reads see the game's changes. Afterwards the tests check battleResult, the hero's stats, the
 * fighters and the screen state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles: the fight itself, its outcomes, fleeing, potions and ring skills. */
public class BattleTest extends GameDriver {

  @Test
  public void wonBattleShowsTheSummaryAndPaysItsGoldAndExperienceOnce() throws Exception {
    startFight();
    // battleResult 0 is the start panel, and 99 is a fight in progress.
    assertEquals("start panel", 0, num("battleResult"));
    press(FIRE);
    // Each Fighter sets its gold to 5 * (type + 1) + 2 * level and its exp to 6 * (type + 1) + 3 *
    // level, where level is playerStats[2]; at the new-game level of 1 a spider gives 7 gold and 9
    // exp.
    int gold = 0;
    int exp = 0;
    for (Object fighter : fighters()) {
      gold += num(fighter, "gold");
      exp += num(fighter, "exp");
    }
    assertEquals(gold, num("gainedGold"));
    Object hero = get("battleField");
    // The hero starts at posX 24, and scrollX stays 0 until posX passes half the view width, so
    // both assertions need a long hold.
    hold(RIGHT, 1200);
    assertTrue("the hero walks", num(hero, "posX") > 24);
    assertTrue("the view follows", num(hero, "scrollX") > 0);
    // fightToWin sets hp to 9999, so any monster hit leaves hp below that figure.
    fightToWin();
    int[] stats = ints("playerStats");
    assertTrue("the monsters struck", stats[0] < 9999);
    press(FIRE);
    assertEquals(3, num("battleResult"));
    press(FIRE);
    waitState(4);
    // A new game starts with 0 gold, so the expected total is exactly one payout; a second payout
    // would double it.
    assertEquals(gold, stats[12]);
    assertEquals(exp, stats[11]);
  }

  @Test
  public void lostBattleShowsGameOverThenTheTitle() throws Exception {
    startFight();
    press(FIRE);
    // A monster hit costs at least 1 hp unless it is blocked, so the first hit that lands ends the
    // fight with result 1.
    ints("playerStats")[0] = 1;
    until(() -> num("battleResult") == 1);
    press(FIRE);
    waitState(5);
    press(FIRE);
    waitState(2);
  }

  @Test
  public void fleeingCostsHalfTheGroupsGoldOrExperienceAndBackResumes() throws Exception {
    startFight();
    press(FIRE);
    int[] stats = ints("playerStats");
    // Large, distinct gold and exp values make either halved penalty visible. The branch accepts
    // whichever of the two the game took.
    stats[12] = 1000;
    stats[11] = 50;
    int gold = num("gainedGold");
    int exp = num("gainedExp");
    press(BACK);
    assertEquals(4, num("battleResult"));
    press(BACK);
    assertEquals(99, num("battleResult"));
    press(BACK, OK);
    waitState(4);
    if (stats[12] == 1000) {
      // Integer halving: with gainedExp 15, exp drops by 7 to 43.
      assertEquals(50 - exp / 2, stats[11]);
    } else {
      assertEquals(1000 - gold / 2, stats[12]);
      assertEquals(50, stats[11]);
    }
  }

  @Test
  public void potionsOneAndThreeRestoreUpToTheMaxima() throws Exception {
    startFight();
    press(FIRE);
    int[] stats = ints("playerStats");
    int[] inventory = ints("inventoryCounts");
    // Slots 37 and 38 hold potions one and three, and key codes 49 and 51 use them.
    inventory[37] = 2;
    inventory[38] = 1;
    stats[0] = 150;
    press(49);
    // 150 plus the potion is capped at 160, the new-game HP maximum, and one potion is still
    // spent.
    assertEquals(160, stats[0]);
    assertEquals(1, inventory[37]);
    stats[0] = 100;
    press(49);
    // Uncapped, the potion adds 20.
    assertEquals(120, stats[0]);
    press(49);
    assertEquals("none left", 120, stats[0]);
    stats[1] = 5;
    press(51);
    assertEquals(20, stats[1]);
    assertEquals(0, inventory[38]);
  }

  @Test
  public void flameRingTakesMpAndBurnsEveryFighterInPhaseFour() throws Exception {
    startFight();
    // castSkill takes the first equipped slot in 40..44, so slot 40 names flame: cost 5, 15 damage
    // to each living fighter.
    bytes("equippedSlots")[2] = 40;
    press(FIRE);
    Object[] fighters = fighters();
    int[] hp = new int[fighters.length];
    for (int i = 0; i < hp.length; i++) {
      hp[i] = num(fighters[i], "hp");
    }
    press(HASH);
    Object scene = get("battleField");
    assertEquals(4, num(scene, "phase"));
    // 20 MP at the start minus the cost of 5.
    assertEquals(15, ints("playerStats")[1]);
    for (int i = 0; i < hp.length; i++) {
      assertEquals(Math.max(0, hp[i] - 15), num(fighters[i], "hp"));
    }
    // The skill's actionTimer of 10 updates has to run out before phase returns to 0.
    until(() -> num(scene, "phase") == 0);
  }

  @Test
  public void stunNeedsItsMpAndThenHoldsTheFighters() throws Exception {
    startFight();
    // Slot 43 is the stun skill, skill 3, which costs 6 MP and sets phase 4 + 3 = 7.
    bytes("equippedSlots")[0] = 43;
    press(FIRE);
    int[] stats = ints("playerStats");
    stats[1] = 5;
    press(HASH);
    // 5 MP is below the cost of 6, so nothing is cast or spent.
    assertEquals(5, stats[1]);
    stats[1] = 20;
    press(HASH);
    assertEquals(7, num(get("battleField"), "phase"));
    assertEquals(14, stats[1]);
    Object fighter = fighters()[0];
    int x = num(fighter, "posX");
    Thread.sleep(500);
    // A stunned fighter returns from update before it moves. The check relies on its 50 stun
    // updates lasting longer than the sleep.
    assertEquals(x, num(fighter, "posX"));
  }

  @Test
  public void winningTheBattleOfDialog43ShowsTheVictoryThenTheTitle() throws Exception {
    newGame();
    toMap1();
    byte[] progress = bytes("questProgress");
    // These progress values and flags make NPC 13 in the town at 32, 256 on map 1 open dialog 43
    // and its battle.
    progress[2] = 2;
    progress[8] = 1;
    bytes("questFlags")[4] = 99;
    place(32, 256);
    press(LEFT);
    waitState(10);
    talkTo(13);
    assertEquals(43, num("dialogId"));
    press(FIRE);
    waitState(17);
    assertEquals(3, num("stageIndex"));
    press(FIRE);
    fightToWin();
    press(FIRE, FIRE);
    // State 6 is the victory screen, and FIRE leaves it for the title.
    waitState(6);
    press(FIRE);
    waitState(2);
  }
}
