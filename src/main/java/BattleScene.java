import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's side of a battle on a field 192 px wide, seen through the view. posX and posY are the
 * hero's feet on the field, on the band of rows 69..99 that the fighters stand on.
 */
public class BattleScene extends SceneBase {

  /**
   * MP cost of the skills of rings 1..5 (inventory slots 40..44): flame, frost, thunder, stun,
   * poison.
   */
  private static final int[] skillCosts = {5, 8, 10, 6, 6};
  /**
   * Damage that flame, frost and thunder deal to every living fighter.
   */
  private static final int[] skillDamage = {15, 20, 25};
  private static final int FIELD_WIDTH = 192;
  /**
   * How far in front of the hero a strike lands.
   */
  private static final int REACH = 30;

  public int scrollX;
  public int posX = 24;
  public int posY = 84;
  /**
   * 1 faces right, -1 left.
   */
  private int facing = 1;
  private GameCanvas canvas;
  private Image heroImage;
  private int viewWidth;
  /**
   * Updates left in the current strike or skill; the phase returns to 0 when it runs out.
   */
  private int actionTimer;
  private Fighter[] targets;
  private Fighter struck;
  private int hitTimer;

  public BattleScene(GameCanvas canvas, Image[] images, int width, int height) {
    this.canvas = canvas;
    heroImage = images[0];
    viewWidth = width;
  }

  /**
   * Left, right, up and down move the hero by a step that grows with speed (playerStats[7]); fire
   * strikes and # casts the first equipped ring skill. No new action starts while one runs.
   */
  public void update(Fighter[] fighters) {
    targets = fighters;
    if (hitTimer > 0) {
      hitTimer--;
    }
    if (actionTimer > 0) {
      if (--actionTimer == 0) {
        phase = 0;
      }
      return;
    }
    phase = 0;
    int step = 3 + canvas.playerStats[7];
    if (step < 1) {
      step = 1;
    }
    if (canvas.isPressed(4096) || canvas.isHeld(4096)) {
      facing = -1;
      posX = Math.max(12, posX - step);
      phase = 1;
    } else if (canvas.isPressed(8192) || canvas.isHeld(8192)) {
      facing = 1;
      posX = Math.min(FIELD_WIDTH - 12, posX + step);
      phase = 1;
    } else if (canvas.isPressed(1024) || canvas.isHeld(1024)) {
      posY = Math.max(69, posY - step);
      phase = 1;
    } else if (canvas.isPressed(2048) || canvas.isHeld(2048)) {
      posY = Math.min(99, posY + step);
      phase = 1;
    } else if (canvas.isPressed(16384)) {
      strike(fighters);
    } else if (canvas.isPressed(0x20000)) {
      castSkill(fighters);
    }
    scrollX = Math.min(FIELD_WIDTH - viewWidth, Math.max(0, posX - viewWidth / 2));
  }

  /**
   * Each living fighter within reach in front is hit with a chance of 70% plus 3% per point of
   * hit (playerStats[9]) and loses the attack value (playerStats[3]).
   */
  private void strike(Fighter[] fighters) {
    phase = 2;
    actionTimer = 6;
    for (int i = 0; i < fighters.length; i++) {
      Fighter f = fighters[i];
      if (f == null || f.hp <= 0) {
        continue;
      }
      int ahead = (f.posX - posX) * facing;
      if (ahead >= -8 && ahead <= REACH && Math.abs(f.posY - posY) <= 12
          && random(100) < 70 + 3 * canvas.playerStats[9]) {
        f.hp = reduce(f.hp, canvas.playerStats[3]);
        struck = f;
        hitTimer = 4;
      }
    }
  }

  /**
   * equippedSlots holds inventory slots; the first ring among slots 40..44 names the skill. It is
   * cast only when MP (playerStats[1]) covers its cost.
   */
  private void castSkill(Fighter[] fighters) {
    int skill = -1;
    for (int i = 0; i < canvas.equippedSlots.length && skill == -1; i++) {
      if (canvas.equippedSlots[i] >= 40 && canvas.equippedSlots[i] <= 44) {
        skill = canvas.equippedSlots[i] - 40;
      }
    }
    if (skill == -1 || canvas.playerStats[1] < skillCosts[skill]) {
      return;
    }
    canvas.playerStats[1] -= skillCosts[skill];
    phase = 4 + skill;
    actionTimer = 10;
    for (int i = 0; i < fighters.length; i++) {
      Fighter f = fighters[i];
      if (f == null || f.hp <= 0) {
        continue;
      }
      if (skill < 3) {
        f.hp = reduce(f.hp, skillDamage[skill]);
      } else if (skill == 3) {
        f.stunTimer = 50;
      } else {
        f.poisonTimer = 60;
      }
    }
  }

  /**
   * The hero is a 24 x 32 cell of /1.png: 0 standing, 1 walking, 2 striking, 3 casting.
   */
  public void draw(Graphics g) {
    int x = posX - scrollX;
    g.drawImage(canvas.shadowImage, x, posY, Graphics.HCENTER | Graphics.VCENTER);
    int frame = phase < 3 ? phase : 3;
    g.setClip(x - 12, posY - 32, 24, 32);
    g.drawImage(heroImage, x - 12 - frame * 24, posY - 32, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 128, 118);
    if (targets == null) {
      return;
    }
    for (int i = 0; i < targets.length; i++) {
      if (phase >= 4 && phase <= 6 && targets[i] != null && targets[i].hp > 0) {
        g.drawImage(canvas.effectImages[0], targets[i].posX - scrollX, targets[i].posY,
            Graphics.HCENTER | Graphics.BOTTOM);
      }
    }
    if (hitTimer > 0 && struck != null) {
      g.drawImage(canvas.effectImages[1], struck.posX - scrollX, struck.posY - 8,
          Graphics.HCENTER | Graphics.BOTTOM);
    }
  }
}
