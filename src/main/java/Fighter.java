import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One monster of a battle: type 0 spider, 1 boar, 2 boss. posX and posY are its feet on the
 * field; GameCanvas sets posY.
 */
public class Fighter {

  /**
   * Per type: hp at level 0 (drawFighters shows the same maximum), strike, and steps per update.
   */
  private static final int[] baseHp = {24, 10, 56};
  private static final int[] baseStrike = {6, 5, 12};
  private static final int[] speeds = {2, 2, 1};
  /**
   * How close to the hero it comes before it strikes.
   */
  private static final int REACH = 20;

  public int type;
  public int level;
  public int hp;
  public int gold;
  public int exp;
  /**
   * Above 0 while the fighter is in the battle; from hp 0 it counts down through a short blink.
   */
  public int life = 6;
  public int posX;
  public int posY;
  public int stunTimer;
  public int poisonTimer;
  private int cooldown = 20;
  private GameCanvas canvas;
  private Image image;
  private BattleScene scene;

  public Fighter(GameCanvas canvas, Image image, BattleScene scene, int type) {
    this.canvas = canvas;
    this.image = image;
    this.scene = scene;
    this.type = type;
    level = canvas.playerStats[2];
    hp = baseHp[type] + 4 * level;
    gold = 5 * (type + 1) + 2 * level;
    exp = 6 * (type + 1) + 3 * level;
    posX = 150 + SceneBase.random(30);
  }

  /**
   * Closes in on the hero and, within reach, strikes every 15 updates: the hero loses the strike
   * less defence (playerStats[4]), at least 1, unless a block roll of 4% per point of block
   * (playerStats[8]) succeeds. Poison takes 2 hp every 10 updates; stun stops it acting.
   */
  public void update() {
    if (hp <= 0) {
      life--;
      return;
    }
    if (poisonTimer > 0 && --poisonTimer % 10 == 0) {
      hp = SceneBase.reduce(hp, 2);
    }
    if (stunTimer > 0) {
      stunTimer--;
      return;
    }
    if (cooldown > 0) {
      cooldown--;
    }
    int dx = scene.posX - posX;
    if (dx > REACH) {
      posX += speeds[type];
    } else if (dx < -REACH) {
      posX -= speeds[type];
    }
    if (scene.posY > posY) {
      posY++;
    } else if (scene.posY < posY) {
      posY--;
    }
    if (cooldown == 0 && Math.abs(dx) <= REACH + 2 && Math.abs(scene.posY - posY) <= 12) {
      cooldown = 15;
      if (SceneBase.random(100) >= 4 * canvas.playerStats[8]) {
        int damage = baseStrike[type] + level - canvas.playerStats[4];
        canvas.playerStats[0] -= damage < 1 ? 1 : damage;
      }
    }
  }

  public void draw(Graphics g) {
    if (hp <= 0 && life % 2 == 1) {
      return;
    }
    int x = posX - scene.scrollX;
    g.drawImage(canvas.shadowImage, x, posY, Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(image, x, posY, Graphics.HCENTER | Graphics.BOTTOM);
  }
}
