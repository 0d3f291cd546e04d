/*
 * Checks single rules (tile support, damage against defense, the mana check, goal rewards, script
 * steps, trap movement) by setting fields and calling the game's methods by reflection on the
 * objects of a running stage 1. Each test gets stage 1 in play and its player object in @Before,
 * and @After stops the game. Rules that run in the game loop are read after a few frames or a
 * timed wait. Rules with a method are read right after the call.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Game;
import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the play jobs rest on, run on the game's own classes in a live stage 1. */
public class RulesTest {
    private Game g;
    private Object player;

    @Before
    public void play() throws Exception {
        g = Game.inStageOne();
        player = g.get("player");
    }

    @After
    public void end() throws Exception {
        g.stop();
    }

    /**
     * Calls a static Creature method by name, with a tile flag and a vertical speed, and returns
     * its boolean answer.
     */
    private boolean rule(String name, int flag, int velY) throws Exception {
        return (Boolean) g.gameClass("Creature").getMethod(name, int.class, int.class).invoke(null, flag, velY);
    }

    @Test
    public void solidTilesBlockAndSupportOneWayTilesOnlyWhenFalling() throws Exception {
        // the crate at x 1296 made 26 px wide, as a walker of anim 3 is, with a wall cell under
        // its left edge (column 80) and its right edge in column 81
        Object crate = Array.get(g.get("decorations"), 0);
        Game.set(crate, "width", (short) 26);
        byte[] map = (byte[]) g.get("mapData");
        // Writes tile 2 at row 17, column 80. posX is the crate's centre: its left edge moves to
        // 81 × 16 = 1296, and half its 26 px width, 13, gives 1309.
        map[17 * g.num("mapWidth") + 80] = 2;
        g.frames(3);
        assertEquals("a crate whose left edge is in a wall cell stands right of it", 1309, ((Number) Game.get(crate, "posX")).intValue());
        // Flag -2 supports at velY 1. Flag 5 supports at velY 0 but not at -3, while rising. Flag
        // 1 gives no support at velY 1.
        assertTrue(rule("isSupportTile", -2, 1));
        assertTrue(rule("isSupportTile", 5, 0));
        assertFalse("a rising jump passes a one-way tile", rule("isSupportTile", 5, -3));
        assertFalse(rule("isSupportTile", 1, 1));
        assertEquals("off the map reads 0", 0, ((Number) Game.call(g.canvas, "getTileFlags", -1, -1)).intValue());
        // Closes the quest dialog on the way left, so the hold reaches the map's left edge, where
        // the player must stay on the floor at y 288 with x at least 16.
        g.holdUntil(Game.LEFT, "the quest NPC's dialog", () -> g.num("subScreen") == 3, 3000);
        g.keys(Game.FIRE, Game.FIRE);
        g.waitSub(2, 2000);
        g.hold(Game.LEFT, 1500);
        assertEquals(288, g.num("player.posY"));
        assertTrue("the wall column stops the player", g.num("player.posX") >= 16);
    }

    @Test
    public void damageLessDefenseCostsAtLeastOne() throws Exception {
        Object stats = g.stat("Player2", "stats");
        // Damage taken is the hit less defense (stats[12]), at least 1: 10 - 3 = 7 (40 to 33), 5 -
        // 5 gives 1, and 2 - 5 also gives 1.
        Array.setByte(stats, 12, (byte) 3);
        Game.set(player, "health", (short) 40);
        Game.call(player, "takeDamage", 10);
        assertEquals(33, g.num("player.health"));
        Array.setByte(stats, 12, (byte) 5);
        Game.call(player, "takeDamage", 5);
        assertEquals("defense equal to the damage still costs 1", 32, g.num("player.health"));
        Game.call(player, "takeDamage", 2);
        assertEquals(31, g.num("player.health"));
        Object boss = Array.get(g.get("actors"), 0);
        // damageBoss applies the boss's own defense field with the same floor of 1: 8 - 8 takes 40
        // to 39.
        Game.set(boss, "health", (short) 40);
        Game.set(boss, "defense", (short) 8);
        Game.call(boss, "damageBoss", 8, 0, 0);
        assertEquals("a boss's defense equal to the damage still costs 1", 39, ((Number) Game.get(boss, "health")).intValue());
    }

    @Test
    public void ninjutsuIsRefusedWhenManaIsShort() throws Exception {
        Object stats = g.stat("Player2", "stats");
        // With 9 mana tryChargeAttack does not start anim 13. With 10 it does.
        Array.setByte(stats, 9, (byte) 9);
        Game.call(player, "tryChargeAttack");
        assertTrue(g.num("player.animId") != 13);
        Array.setByte(stats, 9, (byte) 10);
        Game.call(player, "tryChargeAttack");
        assertEquals(13, g.num("player.animId"));
    }

    @Test
    public void goalRewardFollowsTheChallengeTable() throws Exception {
        Object gates = g.stat("ResourceLoader", "questFlags");
        Object counters = g.stat("ResourceLoader", "goalCounters");
        int[][] bonuses = (int[][]) Game.get(player, "bonuses");
        int before = bonuses[1][0];
        // Opening gate 0 lets checkAchievement(0) return true. With goalCounters[0] at 5 it pays
        // nothing, and at 6 it adds 10 to bonuses[1][0] and closes the gate, so a third call
        // returns false.
        Array.setByte(gates, 0, (byte) 1);
        Array.setInt(counters, 0, 5);
        assertEquals(true, Game.call(player, "checkAchievement", 0));
        assertEquals("5 kills are short of the goal of 6", before, bonuses[1][0]);
        Array.setByte(gates, 0, (byte) 1);
        Array.setInt(counters, 0, 6);
        assertEquals(true, Game.call(player, "checkAchievement", 0));
        assertEquals(before + 10, bonuses[1][0]);
        assertEquals(false, Game.call(player, "checkAchievement", 0));
        // Goal 7 is opened through gate 8 and reaches its target when counter 7 equals
        // goalTable[7][0]. gates[7] is set to 3 beforehand so the check after the call can show it
        // unchanged.
        Array.setByte(gates, 8, (byte) 1);
        Array.setByte(gates, 7, (byte) 3);
        Array.setInt(counters, 7, ((short[][]) g.stat("ResourceLoader", "goalTable"))[7][0]);
        assertEquals(true, Game.call(player, "checkAchievement", 7));
        assertEquals("goal 7 closes its own gate", false, Game.call(player, "checkAchievement", 7));
        assertEquals("and keeps the treasures counted for goal 6", 3, Array.getByte(gates, 7));
    }

    @Test
    public void scriptStepsWaitForTheirTargetAndEndOnEveryLevel() throws Exception {
        // frames stop, and stage 1's first actor runs tick 1 of a person boss's step 55
        Game.set(g.canvas, "alwaysRender", false);
        g.frame();
        Object boss = Array.get(g.get("actors"), 0);
        // creatureType 1, stepData {55} and timer 1 put the boss on tick 1 of step 55. A single
        // stepScript call must leave posX where it was.
        Game.set(boss, "creatureType", (byte) 1);
        Game.set(boss, "stepData", new short[] {55});
        Game.set(boss, "timer", (short) 1);
        Game.set(boss, "timerLimit", (short) 100);
        Game.set(boss, "targetX", 0);
        Game.call(boss, "setFacingBits", (byte) 0, (byte) 1);
        int x = ((Number) Game.get(boss, "posX")).intValue();
        Game.call(boss, "stepScript");
        assertEquals("the dash waits for tick 5 to lock its target", x, ((Number) Game.get(boss, "posX")).intValue());
        Game.set(g.canvas, "levelId", (byte) 18);
        // fadeComplete is cleared first, so the 1 read after advanceScript comes from this call,
        // with scriptStep 100 set past the end of sequence 20.
        Game.set(g.canvas, "fadeComplete", false);
        Game.set(player, "sequence", (short) 20);
        Game.set(player, "scriptStep", (short) 100);
        Game.call(player, "advanceScript");
        assertEquals("a level 18 script past its last step ends", 1, g.num("fadeComplete"));
    }

    @Test
    public void trapsPatrolBetweenTheirLimitsAndTheCrusherScansEveryTrap() throws Exception {
        // the blade made a patrolling trap between x 180 and 220
        Object blade = Array.get(g.get("trapBoxes"), 1);
        // From x 200 moving right at 4 px (speedCode 1), the blade reaches the 220 limit after 5
        // steps, speedCode turns 0 there, and x then drops below 200.
        Game.set(blade, "posX", 200);
        Game.set(blade, "patrolMin", (short) 180);
        Game.set(blade, "patrolMax", (short) 220);
        Game.set(blade, "speed", (byte) 4);
        Game.set(blade, "speedCode", (byte) 1);
        Game.set(blade, "targetIndex", (byte) 1);
        Game.set(blade, "subType", (byte) 4);
        g.waitFor("the turn at the right limit", () -> ((Number) Game.get(blade, "speedCode")).intValue() == 0, 3000);
        g.waitFor("the way back left", () -> ((Number) Game.get(blade, "posX")).intValue() < 200, 3000);
        // trap 2, the turret, given a box the crusher's scan reaches at floor level
        Object turret = Array.get(g.get("trapBoxes"), 2);
        // The turret's box is widened to 32 px and stretched to 300 px tall. With the player at x
        // 1990, the crusher must carry the turret below y 240.
        Game.set(turret, "width", (short) 32);
        Game.set(turret, "height", (short) 300);
        g.teleport(1990);
        g.waitFor("the crusher to carry the turret down", () -> ((Number) Game.get(turret, "posY")).intValue() > 240, 3000);
    }
}
