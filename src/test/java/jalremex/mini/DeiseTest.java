/*
 * Each test runs a real battle and checks Deise, robot 0, using only the recorded snapshots and
 * results. The checks cover winning, movement, dodging, radar, aim and retargeting.
 */
package jalremex.mini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

import robocode.control.RobotSetup;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.util.Utils;

/** One real battle per job of Deise, judged from the engine's turn snapshots and results alone. */
class DeiseTest {
  private static final String MELEE = "sample.Walls,sample.SpinBot,sample.Crazy,sample.Tracker,sample.RamFire";

  @Test
  void winsAMeleeWithoutErrors() {
    var battle = Battle.run(3, MELEE);
    var output = new StringBuilder();
    for (var turn : battle.turns) output.append(turn.getRobots()[0].getOutputStreamSnapshot());
    // Deise's printed output from every turn is joined, and any text containing "Exception" fails
    // the test.
    assertFalse(output.toString().contains("Exception"), output::toString);
    assertEquals(1, battle.results[0].getRank());
    // `getFirsts` counts the rounds Deise finished first, so at least two of the three are needed.
    assertTrue(battle.results[0].getFirsts() >= 2, battle.results[0].getFirsts() + " rounds won of 3");
  }

  @Test
  void keepsMovingAndOffTheWalls() {
    int alive = 0, againstWall = 0;
    double speed = 0;
    for (var turn : Battle.run(2, MELEE).turns) {
      var deise = turn.getRobots()[0];
      // Turns after death are skipped, so speed and wall counts are averaged over live turns only.
      if (!deise.getState().isAlive()) continue;
      alive++;
      speed += Math.abs(deise.getVelocity());
      if (deise.getState().isHitWall()) againstWall++;
    }
    assertTrue(speed / alive > 3, "mean speed " + speed / alive);
    // Integer division keeps this under 5%. With 2000 live turns, at most 99 may touch a wall.
    assertTrue(againstWall < alive / 20, againstWall + " of " + alive + " turns against a wall");
  }

  @Test
  void dodgesTrackFireBullets() {
    // The shooter is TrackFire (1) and the victim is Deise (0). It needs at least 20 bullets and
    // fewer than a quarter hitting: 40 shots allow at most 9 hits.
    var shots = Battle.run(3, "sample.TrackFire").shots(1, 0);
    assertTrue(shots[0] >= 20 && shots[1] < shots[0] / 4, shots[1] + " of " + shots[0] + " TrackFire bullets hit");
  }

  @Test
  void radarSpinsAndSwingsOntoTheTarget() {
    int turns = 0, reversals = 0;
    double turned = 0, lastSweep = 0;
    IRobotSnapshot last = null;
    for (var turn : Battle.run(2, MELEE).turns) {
      var deise = turn.getRobots()[0];
      // Turn 1 is skipped because `last` then holds the previous round's final snapshot, which is
      // not a real sweep.
      if (last != null && deise.getState().isAlive() && turn.getTurn() > 1) {
        // Normalizing keeps a wrap past north as a small sweep rather than a near full turn.
        double sweep = Utils.normalRelativeAngle(deise.getRadarHeading() - last.getRadarHeading());
        // A sign change between consecutive sweeps counts as one reversal. A zero sweep leaves
        // nothing to compare, so the next change is not counted.
        if (sweep * lastSweep < 0) reversals++;
        lastSweep = sweep;
        turned += Math.abs(sweep);
        turns++;
      }
      last = deise;
    }
    assertTrue(turned / turns > Math.toRadians(25), "radar turned " + Math.toDegrees(turned / turns) + "° a turn");
    assertTrue(reversals >= 20, reversals + " radar reversals");
  }

  @Test
  void hitsSpinBot() {
    var shots = Battle.run(3, "sample.SpinBot").shots(0, 1);
    // More than 40% must hit: 50 shots need at least 21 hits.
    assertTrue(shots[0] >= 20 && shots[1] > shots[0] * 0.4, shots[1] + " of " + shots[0] + " bullets hit");
  }

  @Test
  void firesOnAtTheNextEnemyWhenTheTargetDies() {
    // Deise starts in the centre, with one duck 150 above it and the other 400 below.
    var battle = Battle.run(1, "sample.SittingDuck,sample.SittingDuck",
        new RobotSetup(500.0, 500.0, 0.0), new RobotSetup(500.0, 650.0, 0.0), new RobotSetup(500.0, 100.0, 0.0));
    var fired = new HashSet<Integer>();
    int death = 0;
    for (var turn : battle.turns) {
      // Records the first turn on which either duck is dead.
      if (death == 0 && (turn.getRobots()[1].getState().isDead() || turn.getRobots()[2].getState().isDead())) death = turn.getTurn();
      for (var bullet : turn.getBullets())
        if (bullet.getOwnerIndex() == 0 && fired.add(bullet.getBulletId()) && death > 0) {
          assertTrue(turn.getTurn() - death < 50, "next shot " + (turn.getTurn() - death) + " turns after the death");
          return;
        }
    }
    fail("no shot after the first death at turn " + death);
  }
}
