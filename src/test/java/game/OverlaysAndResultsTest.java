/*
 * Checks the overlays shown during a stage (pause list, attribute screen), the stage-complete and
 * ending flows, and saving. Most tests begin in stage 1 through Game.inStageOne. To reach a case
 * quickly, tests write game state directly by reflection (player health, saveProgress,
 * unlockFlags) and then check what the game writes back. subScreen 2 is play, the state the
 * overlays return to. The restart test runs two games against a file record store under a fresh
 * user.home, so the second game reads what the first saved.
 */
package game;

import static org.junit.Assert.assertEquals;

import harness.Game;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/** The overlay and result jobs: pause menu, attribute screen, stage complete, ending, saving across a restart. */
public class OverlaysAndResultsTest {
    private Game g;

    @After
    public void end() throws Exception {
        if (g != null) {
            g.stop();
        }
    }

    private void play() throws Exception {
        g = Game.inStageOne();
    }

    @Test
    public void pauseResumeSoundHelpAndQuitToMenu() throws Exception {
        // Left soft during play opens the pause list (subScreen 7). Right soft does nothing there,
        // and FIRE on entry 0 resumes play.
        play();
        g.key(Game.SOFT1);
        g.waitSub(7, 3000);
        g.key(Game.SOFT2);
        assertEquals("right soft does nothing on the list", 7, g.num("subScreen"));
        g.key(Game.FIRE);
        assertEquals(2, g.num("subScreen"));
        g.key(Game.SOFT1);
        g.waitSub(7, 3000);
        // menuState is the list entry plus one: DOWN then FIRE picks entry 1 and gives 2. FIRE
        // inside that screen flips isPaused to 1 and back to 0.
        g.keys(Game.DOWN, Game.FIRE);
        assertEquals(2, g.num("menuState"));
        g.key(Game.FIRE);
        assertEquals(1, g.num("isPaused"));
        g.key(Game.FIRE);
        assertEquals(0, g.num("isPaused"));
        // Right soft returns to the list with the cursor at entry 0 again, so two DOWN presses
        // pick entry 2 (menuState 3) and three pick entry 3 (menuState 4).
        g.keys(Game.SOFT2, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(3, g.num("menuState"));
        // DOWN on the help screen moves cursorRow to 1.
        g.key(Game.DOWN);
        assertEquals(1, g.num("cursorRow"));
        g.keys(Game.SOFT2, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(4, g.num("menuState"));
        // Right soft on the quit prompt (menuState 4) cancels back to the list at menuState 1.
        g.key(Game.SOFT2);
        assertEquals(1, g.num("menuState"));
        // Health is lowered to 20 first, so the 50 read after quitting shows the refill.
        Game.set(g.get("player"), "health", (short) 20);
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT1);
        g.waitScreen(1, 3000);
        assertEquals("quitting heals before the save", 50, g.num("player.health"));
    }

    @Test
    public void attributeScreenTabsAndScrolls() throws Exception {
        play();
        // Right soft during play opens the attribute screen, subScreen 15. After a single press
        // and three frames it is still open, on tab 1.
        g.key(Game.SOFT2);
        g.waitSub(15, 3000);
        g.frames(3);
        assertEquals("a tap keeps the screen open", 15, g.num("subScreen"));
        assertEquals(1, g.num("subMenuMode"));
        g.key(Game.RIGHT);
        assertEquals(2, g.num("subMenuMode"));
        // Twelve DOWN presses from row 0 end on row 11, so the list stops at its last row and does
        // not wrap.
        for (int i = 0; i < 12; i++) {
            g.key(Game.DOWN);
        }
        assertEquals(11, g.num("cursorRow"));
        g.key(Game.LEFT);
        assertEquals(1, g.num("subMenuMode"));
        // LEFT goes back to tab 1, and right soft closes the screen back to play.
        g.key(Game.SOFT2);
        assertEquals(2, g.num("subScreen"));
    }

    @Test
    public void stageCompleteOpensTheNextStage() throws Exception {
        play();
        // saveProgress[0][1] is -1 while the next stage is locked. It becomes 0 once stage 1 is
        // completed and the grid comes back.
        assertEquals(-1, java.lang.reflect.Array.getInt(java.lang.reflect.Array.get(g.stat("GameCanvas", "saveProgress"), 0), 1));
        g.completeStageOne();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        assertEquals(0, java.lang.reflect.Array.getInt(java.lang.reflect.Array.get(g.stat("GameCanvas", "saveProgress"), 0), 1));
        // The three FIRE presses pass the mission screen and the loadout and start the stage the
        // grid cursor is on.
        g.keys(Game.FIRE, Game.FIRE, Game.FIRE);
        g.waitSub(2, 20000);
        // Calls loadGameData(player) on the world by reflection and expects it to return true.
        assertEquals("the stage's respawn point leaves the saved game", true, Game.call(g.get("world"), "loadGameData", g.get("player")));
    }

    @Test
    public void finalStageLeadsToTheEndingAndUnlocksTheNextDifficulty() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.startGame();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        // Sets saveProgress[0][11] to 0 to unlock the cell the keys below reach. Two RIGHT and
        // three DOWN presses give column 2, row 3, and with three columns that is 3 × 3 + 2 = 11.
        // That stage loads as levelId 3.
        java.lang.reflect.Array.setByte(java.lang.reflect.Array.get(g.stat("GameCanvas", "saveProgress"), 0), 11, (byte) 0);
        g.keys(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        g.waitSub(2, 20000);
        assertEquals(3, g.num("levelId"));
        g.waitFor("the opening wipe", () -> g.num("wipeHeight") == 164, 5000);
        // actors[0] is the boss. Each round walks right to x 216, waits to stand in play and
        // strikes. Between the two strikes it waits for the boss's flashTimer to reach 0.
        Object boss = java.lang.reflect.Array.get(g.get("actors"), 0);
        for (int hit = 0; hit < 2; hit++) {
            g.holdUntil(Game.RIGHT, "the boss", () -> g.num("player.posX") >= 216, 5000);
            g.waitFor("standing", () -> g.num("player.animId") == 0 && g.num("subScreen") == 2, 5000);
            g.key(Game.FIRE);
            if (hit == 0) {
                g.waitFor("the boss's blink to end", () -> g.num("player.animId") == 0 && ((Number) Game.get(boss, "flashTimer")).intValue() == 0, 5000);
            }
        }
        // Ending screen: once fadeOffset reaches 30, unlockFlags[1] is still -1. The first FIRE
        // sets it to 0 and moves to subScreen 0, and a second FIRE returns to the menu.
        g.waitSub(12, 5000);
        g.waitFor("the banners", () -> g.num("fadeOffset") >= 30, 5000);
        assertEquals(-1, g.stat("GameCanvas", "unlockFlags", 1));
        g.key(Game.FIRE);
        g.waitSub(0, 3000);
        assertEquals(0, g.stat("GameCanvas", "unlockFlags", 1));
        g.key(Game.FIRE);
        g.waitScreen(1, 5000);
    }

    @Test
    public void progressAndStatsSurviveARestart() throws Exception {
        // Points user.home at a new temporary directory before starting with the file record
        // store, so only what the first game saves can be read back.
        File home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        g = Game.start("--rms", "file");
        g.toMainMenu(false);
        g.startGame();
        g.playStageOne();
        // maxHealth 66 is not the value a fresh player starts with, so reading 66 after the
        // restart shows it was saved.
        Game.set(g.get("player"), "maxHealth", (short) 66);
        g.completeStageOne();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        // Right soft goes to the menu, RIGHT wraps to the exit entry 5, FIRE opens the prompt and
        // left soft ends the game before the second start.
        g.key(Game.SOFT2);
        g.keys(Game.RIGHT, Game.FIRE, Game.SOFT1);
        g.waitEnded();
        g = Game.start("--rms", "file");
        g.toMainMenu(false);
        g.startGame();
        assertEquals(66, g.num("player.maxHealth"));
        assertEquals(0, java.lang.reflect.Array.getInt(java.lang.reflect.Array.get(g.stat("GameCanvas", "saveProgress"), 0), 1));
    }
}
