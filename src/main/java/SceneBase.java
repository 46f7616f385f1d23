import java.util.Random;

/**
 * Base of the battle scene: the phase it is in, and the random rolls and small rules that the
 * whole game shares over one Random.
 */
public class SceneBase {

  private static final Random rand = new Random();
  /**
   * What the hero is doing: 0 standing, 1 walking, 2 striking, then the ring skills 4 flame, 5
   * frost, 6 thunder, 7 stun and 8 poison. GameCanvas darkens the field during 4, 5 and 6.
   */
  public int phase;

  /**
   * A number from 0 to n - 1.
   */
  public static int random(int n) {
    return rand.nextInt(n);
  }

  /**
   * A number from min up to max - 1.
   */
  public static int randomRange(int min, int max) {
    return min + random(max - min);
  }

  /**
   * A number from 0 to 201, so a value above 100 is an even chance.
   */
  public static int randomValue() {
    return random(202);
  }

  /**
   * value less amount, but not below 0.
   */
  public static int reduce(int value, int amount) {
    return value > amount ? value - amount : 0;
  }

  /**
   * True when the spans x1 .. x1 + w1 and x2 .. x2 + w2 overlap.
   */
  public static boolean isNear(int x1, int w1, int x2, int w2) {
    return x1 < x2 + w2 && x2 < x1 + w1;
  }
}
