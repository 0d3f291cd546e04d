/*
 * Walks from the main menu into a new game and then through the difficulty rows (screen 13), the
 * stage grid (screen 14) and the grid's select modes, checking the cursor fields and Player2 stats
 * by index. Every test calls toMainMenu and then startGame. Tests that go on to the grid wait up
 * to 5 s for screen 14 before sending more keys. selectMode 1, 2 and 3 are the grid, the mission
 * screen and the loadout, and FIRE on the loadout moves to screen 6, where the stage loads.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Game;
import org.junit.After;
import org.junit.Test;

/** The mission-start jobs: 任务开始, difficulty, stage grid, mission screen, loadout, loading stage 1. */
public class MissionStartTest {
    private Game g;

    @After
    public void end() throws Exception {
        if (g != null) {
            g.stop();
        }
    }

    /**
     * Reads element i of the static array Player2.stats through the harness, as an int.
     */
    private int stat(int i) throws Exception {
        return g.stat("Player2", "stats", i);
    }

    @Test
    public void freshPlayerWithoutSaveAndDifficultySelectsOnlyUnlockedRows() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.startGame();
        // A fresh player has 50 health, stats[11] of 8 and stats[5] of 3. PlayTest's life pickup
        // and deaths change that count in stats[5].
        assertEquals(50, g.num("player.health"));
        assertEquals(8, stat(11));
        assertEquals(3, stat(5));
        // Three DOWN presses from row 0 stop at row 2, so the rows do not wrap. FIRE on row 2
        // keeps screen 13 because that row is locked.
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(2, g.num("cursorRow"));
        g.key(Game.FIRE);
        assertEquals("row 2 is locked", 13, g.num("screen"));
        g.keys(Game.UP, Game.UP, Game.UP);
        assertEquals(0, g.num("cursorRow"));
        // Left soft on row 0 confirms it and leads to the grid. stats[3] reads 50, and stats[11]
        // is still 8 after the choice.
        g.key(Game.SOFT1);
        g.waitScreen(14, 5000);
        assertEquals(50, stat(3));
        assertEquals(8, stat(11));
    }

    @Test
    public void stageGridOpensOnlyUnlockedStagesAndGoesBack() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.startGame();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        // RIGHT and then DOWN reach column 1, row 1. FIRE there leaves selectMode at 1 because
        // that stage is locked.
        g.keys(Game.RIGHT, Game.DOWN);
        assertEquals(1, g.num("cursorColumn"));
        assertEquals(1, g.num("cursorRow"));
        g.key(Game.FIRE);
        assertEquals("stage 5 is locked", 1, g.num("selectMode"));
        // Two LEFT presses from column 1 give column 2: the first goes to 0, the second wraps to
        // the last of the three columns.
        g.keys(Game.LEFT, Game.LEFT);
        assertEquals("columns wrap", 2, g.num("cursorColumn"));
        g.key(Game.SOFT2);
        assertEquals(1, g.num("screen"));
    }

    @Test
    public void missionScreenShowsStageTextsAndGoesBack() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.startGame();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        // FIRE on stage 0 opens the mission screen, which fills both infoLines and infoLinesB with
        // that stage's text.
        g.key(Game.FIRE);
        assertEquals(2, g.num("selectMode"));
        assertEquals(0, g.num("selectedStage"));
        assertTrue(((String[]) g.get("infoLines")).length > 0);
        assertTrue(((String[]) g.get("infoLinesB")).length > 0);
        g.key(Game.SOFT2);
        assertEquals(1, g.num("selectMode"));
    }

    @Test
    public void loadoutCyclesBothSlotsAndGoesBack() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.startGame();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        // Two FIRE presses from the grid pass the mission screen and reach the loadout.
        g.keys(Game.FIRE, Game.FIRE);
        assertEquals(3, g.num("selectMode"));
        // Slot A goes 0, 1, 2 on RIGHT and wraps to 0 on a third press. DOWN moves to slot B,
        // where LEFT wraps 0 back to 2.
        g.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(2, g.num("selectedSlotA"));
        g.key(Game.RIGHT);
        assertEquals(0, g.num("selectedSlotA"));
        g.keys(Game.DOWN, Game.LEFT);
        assertEquals(2, g.num("selectedSlotB"));
        g.key(Game.SOFT2);
        assertEquals(2, g.num("selectMode"));
    }

    @Test
    public void startLoadsStageOneAndASecondStartWorks() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.startGame();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        // The keys open the mission screen, open the loadout, move slot A to 1 and start.
        // selectedIndices[0] then holds that 1.
        g.keys(Game.FIRE, Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals(6, g.num("screen"));
        // subScreen 2 within 20 s means stage 1 (levelId 0) is loaded and running, with a back
        // buffer, map data and the player at x 48.
        g.waitSub(2, 20000);
        assertEquals(0, g.num("levelId"));
        assertEquals(1, g.stat("GameCanvas", "selectedIndices", 0));
        assertNotNull(g.get("backBuffer"));
        assertNotNull(g.get("mapData"));
        assertEquals(48, g.num("player.posX"));
        g.waitFor("the player to show", () -> g.num("player.visible") == 1, 5000);
        // Waits for subScreen 2 again after the player shows and for the wipe to reach 164, so no
        // key is sent during the opening transition.
        g.waitSub(2, 5000);
        g.waitFor("the opening wipe", () -> g.num("wipeHeight") == 164, 5000);
        // pause, quit to the menu, and start again
        g.key(Game.SOFT1);
        g.waitSub(7, 3000);
        // On the pause list (subScreen 7), three DOWN presses and FIRE open the quit prompt, and
        // left soft confirms the return to screen 1.
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT1);
        g.waitScreen(1, 3000);
        // A second start in the same run must load stage 1 again and build a back buffer again.
        g.startGame();
        g.playStageOne();
        assertNotNull(g.get("backBuffer"));
        assertEquals(0, g.num("levelId"));
    }
}
