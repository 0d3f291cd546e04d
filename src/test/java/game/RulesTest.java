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

    private boolean rule(String name, int flag, int velY) throws Exception {
        return (Boolean) g.gameClass("Creature").getMethod(name, int.class, int.class).invoke(null, flag, velY);
    }

    @Test
    public void solidTilesBlockAndSupportOneWayTilesOnlyWhenFalling() throws Exception {
        assertTrue(rule("isSupportTile", -2, 1));
        assertTrue(rule("isSupportTile", 5, 0));
        assertFalse("a rising jump passes a one-way tile", rule("isSupportTile", 5, -3));
        assertFalse(rule("isSupportTile", 1, 1));
        assertEquals("off the map reads 0", 0, ((Number) Game.call(g.canvas, "getTileFlags", -1, -1)).intValue());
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
        Game.set(boss, "health", (short) 40);
        Game.set(boss, "defense", (short) 8);
        Game.call(boss, "damageBoss", 8, 0, 0);
        assertEquals("a boss's defense equal to the damage still costs 1", 39, ((Number) Game.get(boss, "health")).intValue());
    }

    @Test
    public void ninjutsuIsRefusedWhenManaIsShort() throws Exception {
        Object stats = g.stat("Player2", "stats");
        Array.setByte(stats, 9, (byte) 9);
        Game.call(player, "tryChargeAttack");
        assertTrue(g.num("player.animId") != 13);
        Array.setByte(stats, 9, (byte) 10);
        Game.call(player, "tryChargeAttack");
        assertEquals(13, g.num("player.animId"));
    }

    @Test
    public void goalRewardFollowsTheChallengeTable() throws Exception {
        Object gates = g.stat("ResourceLoader", "unusedBytes11");
        Object counters = g.stat("ResourceLoader", "unusedInts12");
        int[][] bonuses = (int[][]) Game.get(player, "bonuses");
        int before = bonuses[1][0];
        Array.setByte(gates, 0, (byte) 1);
        Array.setInt(counters, 0, 5);
        assertEquals(true, Game.call(player, "checkAchievement", 0));
        assertEquals("5 kills are short of the goal of 6", before, bonuses[1][0]);
        Array.setByte(gates, 0, (byte) 1);
        Array.setInt(counters, 0, 6);
        assertEquals(true, Game.call(player, "checkAchievement", 0));
        assertEquals(before + 10, bonuses[1][0]);
        assertEquals(false, Game.call(player, "checkAchievement", 0));
    }
}
