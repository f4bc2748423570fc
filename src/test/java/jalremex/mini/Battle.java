/*
 * Runs one Robocode battle on a shared engine and records each turn snapshot and the final indexed
 * results through listener callbacks. `run` attaches a fresh `Battle`, runs the battle to the end,
 * then detaches it. After that, `shots` and the tests read only what was stored.
 */
package jalremex.mini;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.ITurnSnapshot;

/** A real battle on the 1000×1000 field with Deise as robot 0; keeps the engine's turn snapshots and results. */
class Battle extends BattleAdaptor {
  private static final RobocodeEngine engine = new RobocodeEngine(new File("."));
  final List<ITurnSnapshot> turns = new ArrayList<>();
  BattleResults[] results;

  static Battle run(int rounds, String enemies, RobotSetup... setups) {
    var battle = new Battle();
    engine.addBattleListener(battle);
    // Deise is listed first, so it gets index 0. With no setups, null lets the engine place the
    // robots itself. The true flag makes `runBattle` wait for the battle to end, so `turns` and
    // `results` are filled when `run` returns.
    engine.runBattle(new BattleSpecification(new BattlefieldSpecification(1000, 1000), rounds, 450, 0.1, 100, false,
        engine.getLocalRepository("jalremex.mini.Deise*," + enemies), setups.length == 0 ? null : setups), true);
    // Detaching keeps a later battle on the same static engine from adding its snapshots here.
    engine.removeBattleListener(battle);
    return battle;
  }

  /** Bullets fired by robot owner, and how many of them hit robot victim. */
  int[] shots(int owner, int victim) {
    // A bullet shows up in many turn snapshots, so sets remove the repeats and each bullet counts
    // once.
    var fired = new HashSet<Long>();
    var hit = new HashSet<Long>();
    for (var turn : turns)
      for (var bullet : turn.getBullets())
        if (bullet.getOwnerIndex() == owner) {
          // Bullet ids are only kept apart within a round, so the round is folded into the key:
          // round 2, bullet 7 gives 200007.
          long id = turn.getRound() * 100000L + bullet.getBulletId();
          fired.add(id);
          if (bullet.getState() == BulletState.HIT_VICTIM && bullet.getVictimIndex() == victim) hit.add(id);
        }
    return new int[] { fired.size(), hit.size() };
  }

  @Override
  public void onTurnEnded(TurnEndedEvent e) {
    turns.add(e.getTurnSnapshot());
  }

  @Override
  public void onBattleCompleted(BattleCompletedEvent e) {
    results = e.getIndexedResults();
  }
}
