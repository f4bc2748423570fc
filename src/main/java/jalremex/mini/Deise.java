/*
 * A Robocode robot that moves to the least risky nearby point and aims by simulating each enemy's
 * movement from a per-enemy Markov table of movement states. onScannedRobot turns each enemy name
 * into a small id and updates that enemy's position, suspected shot waves and state transitions in
 * static arrays. run reads bots and waves every tick to choose where to drive. onRobotDeath
 * empties the enemy's slot and frees the target. markov, last and ids are static and outlast a
 * round, while run recreates bots and waves.
 */
package jalremex.mini;

import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Deise extends AdvancedRobot {
  /**
   * Indexed [id][state]: slots 0..125 hold observed next states and slot 126 their count. The
   * largest state is 2 + 4*16 + 4*128 = 578, hence 579 rows.
   */
  private static char markov[][][] = new char[17][579][127];
  /**
   * Per id: time, heading, velocity and state of the previous scan.
   */
  private static double last[][] = new double[17][4];
  private static int ids[] = new int[1 << 18];
  private static int seen;
  /**
   * Per id: x, y, energy and a danger weight of 1 or 0.25.
   */
  private static double bots[][];
  /**
   * Ring of 64 waves: origin x, y, fire time, speed, two aim angles, danger weight.
   */
  private static double waves[][];
  private static int wave;
  private static int target;
  private static double targetDistance;

  public void run() {
    double x, y, ax, ay, bx, by, d, t, a, h, m, best;

    setAdjustGunForRobotTurn(true);
    setAdjustRadarForGunTurn(true);
    bots = new double[17][];
    waves = new double[64][];
    targetDistance = Double.POSITIVE_INFINITY;
    setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
    for (;; execute()) {
      ax = getX();
      ay = getY();
      // Step length is 45% of target distance, clamped to 36..160; a distance of 200 gives 90.
      d = Math.max(36, Math.min(160, 0.45 * targetDistance));
      best = Double.POSITIVE_INFINITY;
      bx = ax;
      by = ay;
      t = getTime();
      // Pick the least risky of 36 points around us, judged by enemy proximity and incoming waves
      for (int k = 0; k < 36; ++k) {
        a = Math.PI / 18 * k;
        if (out(x = ax + d * Math.sin(a), y = ay + d * Math.cos(a))) continue;
        m = 0;
        for (var b : bots)
          if (b != null)
            m += (106667 + 213333 * b[3]) / Point2D.distanceSq(x, y, b[0], b[1]);
        for (var w : waves) {
          if (w == null) continue;
          h = Point2D.distance(x, y, w[0], w[1]);
          // Only waves still short of this point, or at most 30 past it, count.
          if ((t - w[2]) * w[3] < h + 30)
            for (int j = 4; j < 6; ++j) {
              a = w[j];
              // Penalises nearness to where the wave reaches distance h along each aim angle; the
              // 800 keeps the term finite.
              m += w[6] * 4000 / (800 + Point2D.distanceSq(x, y, w[0] + h * Math.sin(a), w[1] + h * Math.cos(a)));
            }
        }
        if (m < best) {
          best = m;
          bx = x;
          by = y;
        }
      }
      // tan(a) turns whichever end is nearer toward the point, and cos(a) makes the move negative
      // when the point lies behind.
      setTurnRightRadians(Math.tan(a = Math.atan2(bx - ax, by - ay) - getHeadingRadians()));
      setAhead(Math.cos(a) * d);
    }
  }

  public void onScannedRobot(ScannedRobotEvent e) {
    double dt, x, y, m, v, a, b, c = 0, d, t, h, bearing, old[], bot[], lastScan[], ax, ay, bx, by, power;
    int s, id, hash;
    char table[][], r[];

    m = e.getEnergy();
    t = getTime();
    if (ids[hash = e.getName().hashCode() & 0x3ffff] == 0) ids[hash] = ++seen;
    id = ids[hash];
    table = markov[id];
    lastScan = last[id];
    old = bots[id];
    // On an enemy's first scan the stored time is 0, so dt equals the current time.
    dt = t - lastScan[0];
    ax = getX();
    ay = getY();
    bearing = getHeadingRadians() + e.getBearingRadians();
    d = e.getDistance();
    bots[id] = bot = new double[] { x = ax + Math.sin(bearing) * d, y = ay + Math.cos(bearing) * d, m, 1 };
    // Enemies with another bot closer to them than we are are considered less dangerous
    for (var other : bots)
      if (other != null && Point2D.distanceSq(x, y, other[0], other[1]) < 0.81 * d * d && other != bot) bot[3] = 0.25;
    // An energy drop in bullet power range is taken as a shot: record a wave
    if (old != null && (power = old[2] - m) > 0.09 && power < 3.01)
      waves[wave++ & 63] = new double[] { x, y, t - Math.min(dt, 8) / 2, v = 20 - 3 * power, b = bearing + Math.PI, b + Math.asin(getVelocity() * Math.sin(e.getBearingRadians()) / v), bot[3] };
    m = e.getVelocity();
    a = m;
    b = e.getHeadingRadians();
    s = 0;
    r = null;
    // Only gaps of 1 to 8 ticks yield a transition; otherwise c stays 0 and a equals m.
    if (dt >= 1 && dt <= 8) {
      a = lastScan[2];
      c = Utils.normalRelativeAngle(b - lastScan[1]) / dt;
      r = table[(int) lastScan[3]];
    }
    // Markov state: acceleration sign, velocity and turn rate
    s += (int) Math.signum(m - a) + 1;
    s += 4 * (int) (m + 8.5);
    // The turn per tick is scaled by half the maximum turn rate into buckets 0..4, where 2 is
    // straight.
    s += Math.max(0, Math.min(4, (int) (c * 2 / Rules.getTurnRateRadians(a) + 2.5))) << 7;
    // Rows fill to 126 entries, then a random slot is overwritten.
    if (r != null) r[r[126] < 126 ? r[126]++ : (int) (126 * Math.random())] = (char) s;
    lastScan[0] = t;
    lastScan[1] = b;
    lastScan[2] = m;
    lastScan[3] = s;
    if (d < targetDistance || id == target) {
      target = id;
      targetDistance = d;
      // Once the gun is nearly cool, the radar overshoots toward the target to stay locked.
      if (getGunHeat() < 1) setTurnRadarRightRadians(Double.POSITIVE_INFINITY * Math.sin(bearing - getRadarHeadingRadians()));
      // Energy 100 at distance 325 gives power 2.
      power = Math.max(Rules.MIN_BULLET_POWER, Math.min(Rules.MAX_BULLET_POWER, Math.log10(getEnergy()) * 325 / d));
      if (getGunTurnRemaining() == 0 && getEnergy() > power) setFire(power);
      int bins[] = new int[1 << 10];
      int best = 0;
      // 512/π bins per radian, so there are 1024 angle bins; at d=300, size is 9.
      var size = (int) (512 / Math.PI * Math.atan(18 / d));
      // Simulate enemy paths from the Markov table and aim at the most hit angle
      for (int path = 0; path < 200; ++path) {
        // Sparse rows cut the weight, so a count of 3 gives 41; paths leaving the field get 1.
        int weight = 100;
        int ticks = 0;
        int next = s;
        bx = x;
        by = y;
        h = b;
        v = m;
        while (++ticks * (20 - 3 * power) < Point2D.distance(bx, by, ax, ay)) {
          // An empty row keeps the current state.
          if ((r = table[next])[126] > 0) next = r[(int) (r[126] * Math.random())];
          if (r[126] < 8) weight = Math.min(weight, 12 * r[126] + 5);
          h += (((next >> 7) - 2) * Rules.getTurnRateRadians(v)) / 2;
          v = (next >> 2 & 31) - 8;
          bx += Math.sin(h) * v;
          by += Math.cos(h) * v;
          if (out(bx, by)) weight = 1;
        }
        var g = (int) (512 / Math.PI * Math.atan2(bx - ax, by - ay));
        for (int k = -size; k <= size; ++k) {
          var i = (g + k) & 0x3ff;
          // Integer division makes 1/(k*k+1) nonzero only at k=0, so the centre bin gets one
          // extra.
          if ((bins[i] += weight + 1 / (k * k + 1)) > bins[best]) best = i;
        }
      }
      setTurnGunRightRadians(Utils.normalRelativeAngle(Math.PI / 512 * best - getGunHeadingRadians()));
    }
  }

  private static boolean out(double x, double y) {
    // Treats the field as 1000 by 1000 with an 18-unit margin.
    return Math.min(Math.min(x, y), 1000 - Math.max(x, y)) < 18;
  }

  public void onRobotDeath(RobotDeathEvent e) {
    var id = ids[e.getName().hashCode() & 0x3ffff];
    bots[id] = null;
    if (id == target) targetDistance = Double.POSITIVE_INFINITY;
  }
}
