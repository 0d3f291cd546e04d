/*
 * Plays stage 1 with keys from the start position given by Game.inStageOne, and checks the player
 * and level objects by reading their fields. Positions are world pixels. The player starts at x 48
 * on the floor at y 288, and a map tile is 16 px. The helpers hold a key or wait until a position
 * or anim is reached, and each wait fails the test after its time limit. Some tests write fields
 * first (health, mana in stats[9], map tiles, teleports) to reach a case directly. animId values
 * used: 0 standing, 1 walking, 2 crouching, 4 and 5 jumps, 8 to 10 attacks, 11 hurt, 14 dying.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Game;
import java.lang.reflect.Array;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

/** The play jobs (moving, fighting, ninjutsu, pickups, level objects, death, bosses) on the level content of
 * tools/make_res.py, from the start of stage 1 (scene 0). */
public class PlayTest {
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

    /**
     * Reads one of the player's fields as an int, using the harness's dotted path.
     */
    private int p(String field) throws Exception {
        return g.num("player." + field);
    }

    /**
     * Returns element i of an array field by reflection, so it works for arrays of any element
     * type.
     */
    private Object at(String array, int i) throws Exception {
        return Array.get(g.get(array), i);
    }

    /**
     * Reads a field of any object as an int, with a boolean turned into 1 or 0, so waits can
     * compare flags like numbers.
     */
    private int num(Object obj, String field) throws Exception {
        Object v = Game.get(obj, field);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    private int stat(int i) throws Exception {
        return g.stat("Player2", "stats", i);
    }

    /**
     * Calls player.getFacing(0). In these tests 1 means facing right and 0 facing left.
     */
    private int facing() throws Exception {
        return ((Number) Game.call(g.get("player"), "getFacing", (byte) 0)).intValue();
    }

    /** Over the one-way deck past the trigger zone, down into the content area at x 600. */
    private void toContent() throws Exception {
        // Jumps from x 264 onto the deck top at y 224, which is where holding RIGHT must start to
        // reach the floor at y 288 past x 600.
        walkTo(264);
        g.key(Game.UP);
        g.waitFor("landing on the deck", () -> p("posY") == 224 && p("animId") == 0, 3000);
        g.holdUntil(Game.RIGHT, "the content area", () -> p("posX") >= 600 && p("posY") == 288, 5000);
        g.waitFor("standing", () -> p("animId") == 0, 2000);
    }

    private void walkTo(int x) throws Exception {
        // The direction is chosen once from the start position, and the hold stops within 8 px of
        // x on either side, so the player ends near x rather than exactly on it.
        g.holdUntil(x > p("posX") ? Game.RIGHT : Game.LEFT, "x " + x, () -> Math.abs(p("posX") - x) < 8, 10000);
        g.waitFor("standing", () -> p("animId") == 0, 2000);
    }

    @Test
    public void walkTurnAndCameraFollows() throws Exception {
        play();
        // The camera x is read before moving, so the follow check compares against the start.
        int camera = g.num("cameraX");
        g.holdUntil(Game.RIGHT, "x 264", () -> p("posX") >= 264, 5000);
        assertEquals(1, facing());
        assertTrue("the camera follows", g.num("cameraX") > camera);
        g.key(Game.LEFT);
        assertEquals(0, facing());
    }

    @Test
    public void crouchCrawlAndDropThroughTheDeck() throws Exception {
        play();
        // DOWN crouches (anim 2). Holding RIGHT crawls (anim 7), and two frames after the key is
        // released the player is crouching again.
        g.key(Game.DOWN);
        assertEquals(2, p("animId"));
        int x = p("posX");
        g.holdUntil(Game.RIGHT, "a crawl", () -> p("animId") == 7 && p("posX") > x, 2000);
        g.frames(2);
        assertEquals(2, p("animId"));
        g.key(Game.UP);
        g.waitFor("standing up", () -> p("animId") == 0, 2000);
        walkTo(264);
        g.key(Game.UP);
        g.waitFor("landing on the deck", () -> p("posY") == 224 && p("animId") == 0, 3000);
        // Holding DOWN on the deck drops the player through it below y 224, and the fall ends on
        // the floor at 288.
        g.holdUntil(Game.DOWN, "dropping through", () -> p("posY") > 224, 3000);
        g.waitFor("the floor", () -> p("posY") == 288, 3000);
    }

    @Test
    public void straightForwardDoubleAndDiagonalJumpsAndALowCeiling() throws Exception {
        play();
        g.key(Game.UP);
        assertEquals("straight jump", 5, p("animId"));
        g.waitFor("a rise", () -> p("posY") < 260, 2000);
        int y = p("posY");
        g.key(Game.UP);
        // A second UP while rising must lift the player more than 30 px above the height where it
        // was pressed.
        g.waitFor("the second jump", () -> p("posY") < y - 30, 2000);
        g.waitFor("landing", () -> p("posY") == 288 && p("animId") == 0, 4000);
        // press and release keep RIGHT held while walking, so UP gives the forward jump (anim 4)
        // instead of the straight jump (anim 5).
        g.press(Game.RIGHT);
        g.waitFor("walking", () -> p("animId") == 1, 2000);
        g.press(Game.UP);
        g.waitFor("forward jump", () -> p("animId") == 4, 2000);
        g.release(Game.UP);
        g.release(Game.RIGHT);
        g.waitFor("landing", () -> p("posY") == 288 && p("animId") == 0, 4000);
        int x = p("posX");
        // Key '1' jumps diagonally left: it turns the player to face 0 and lands left of the start
        // x. Key '3' turns the player right.
        g.key('1');
        assertEquals(4, p("animId"));
        assertEquals(0, facing());
        g.waitFor("landing", () -> p("posY") == 288 && p("animId") == 0, 4000);
        assertTrue(p("posX") < x);
        g.key('3');
        assertEquals(1, facing());
        g.waitFor("landing", () -> p("posY") == 288 && p("animId") == 0, 4000);
        // a solid tile just above the head
        byte[] map = (byte[]) g.get("mapData");
        // Row of the tile above the head: (288 - 32 - 16) / 16 = 15 at floor level. mapData is
        // row-major, mapWidth tiles per row, and the column is posX / 16.
        int row = (p("posY") - 32 - 16) / 16;
        map[row * g.num("mapWidth") + p("posX") / 16] = 3;
        g.key(Game.UP);
        assertEquals("the ceiling refuses the jump", 0, p("animId"));
        assertEquals(288, p("posY"));
    }

    @Test
    public void meleeComboAndCrouchAndAirAttacks() throws Exception {
        play();
        // FIRE starts attack 8. A frame later another FIRE chains into 9, and one more into 10,
        // each pressed while the previous attack is running.
        g.key(Game.FIRE);
        assertEquals(8, p("animId"));
        g.frame();
        g.key(Game.FIRE);
        g.waitFor("attack 9", () -> p("animId") == 9, 1000);
        g.frame();
        g.key(Game.FIRE);
        g.waitFor("attack 10", () -> p("animId") == 10, 1000);
        g.waitFor("standing", () -> p("animId") == 0, 2000);
        // DOWN and then FIRE give the crouch attack (16), which ends back in a crouch (2).
        g.keys(Game.DOWN, Game.FIRE);
        g.waitFor("crouch attack", () -> p("animId") == 16, 1000);
        g.waitFor("crouching", () -> p("animId") == 2, 2000);
        g.key(Game.UP);
        g.waitFor("standing", () -> p("animId") == 0, 2000);
        // Three frames after standing up, UP and then FIRE while airborne give attack 10.
        g.frames(3);
        g.key(Game.UP);
        g.key(Game.FIRE);
        assertEquals("air attack", 10, p("animId"));
    }

    @Test
    public void ninjutsuWithEachWeaponSpendsMana() throws Exception {
        play();
        // Mana cost of each weapon. Each round sets mana (stats[9]) to 100, so the expected rest
        // is 100 minus the cost: 90, 80, 65.
        int[] cost = {10, 20, 35};
        for (int k = 0; k < 3; k++) {
            // The weapon is written both to selectedIndices[1] and to the canvas's selectedSlotB
            // before '0' casts.
            Array.setByte(g.stat("GameCanvas", "selectedIndices"), 1, (byte) k);
            Game.set(g.canvas, "selectedSlotB", k);
            Array.setByte(g.stat("Player2", "stats"), 9, (byte) 100);
            // the slot's last shot fell out of view
            Game.set(at("playerShots", 0), "velY", 8);
            g.key('0');
            g.waitFor("shot " + k, () -> num(at("playerShots", 0), "active") == 1, 3000);
            if (k == 1) {
                assertEquals("a runner keeps to its row", 0, num(at("playerShots", 0), "velY"));
            }
            // Weapons 0 and 2 fire with a moveType equal to their index, and weapon 1 with
            // moveType 4.
            assertEquals(k == 1 ? 4 : k, num(at("playerShots", 0), "moveType"));
            assertEquals(100 - cost[k], stat(9));
            // Waits for the shot to end and the player to stand, so the next round starts with the
            // shot slot free.
            g.waitFor("the shot to end", () -> num(at("playerShots", 0), "active") == 0 && p("animId") == 0, 8000);
        }
    }

    @Test
    public void manaAndHealthRegenerate() throws Exception {
        play();
        // Mana 50 and health 40 leave room for both to rise: mana must reach 54 within 3 s, and
        // health must gain 1 within 12 s.
        Array.setByte(g.stat("Player2", "stats"), 9, (byte) 50);
        Game.set(g.get("player"), "health", (short) 40);
        g.waitFor("mana +4", () -> stat(9) == 54, 3000);
        g.waitFor("health +1", () -> p("health") == 41, 12000);
    }

    @Test
    public void pickupsZoneLabelQuestZoneAndObjective() throws Exception {
        play();
        // questStates[0] on the world is 1 on arrival and 2 once completeStageOne has run.
        assertEquals("the quest zone ran its script", 1, ((short[]) Game.get(g.get("world"), "questStates"))[0]);
        // Holding RIGHT from the start meets four things in turn: a life (stats[5] from 3 to 4), a
        // soul (stats[0]), a disc (questFlags[2]), and a zone whose label sets stageRect[4] to 0
        // and starts floatTextTimer.
        g.holdUntil(Game.RIGHT, "the life", () -> stat(5) == 4, 3000);
        g.holdUntil(Game.RIGHT, "the soul", () -> stat(0) == 1, 3000);
        g.holdUntil(Game.RIGHT, "the disc", () -> g.stat("ResourceLoader", "questFlags", 2) == 1, 3000);
        g.holdUntil(Game.RIGHT, "the zone label", () -> ((int[]) g.get("stageRect"))[4] == 0 && g.num("floatTextTimer") > 0, 3000);
        g.completeStageOne();
        assertEquals(2, ((short[]) Game.get(g.get("world"), "questStates"))[0]);
    }

    @Test
    public void questNpcDialogOpensAndClosesBackToPlay() throws Exception {
        play();
        // Walking left from the start opens dialog 4 as subScreen 3. Two FIRE presses close it,
        // and play resumes.
        g.holdUntil(Game.LEFT, "the quest NPC", () -> g.num("subScreen") == 3, 3000);
        assertEquals(4, g.num("dialogIndex"));
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.waitSub(2, 2000);
    }

    @Test
    public void leverTogglesTheBeltAndPansTheCameraOnce() throws Exception {
        play();
        // fallingBlocks[0] is the belt, worked by the lever near x 1196. FIRE switches its
        // moveType from 0 to 1 and pans the camera through subScreen 8, then 9, then back to play.
        toContent();
        walkTo(1196);
        Object belt = at("fallingBlocks", 0);
        assertEquals(0, num(belt, "moveType"));
        g.key(Game.FIRE);
        assertEquals(8, g.num("subScreen"));
        assertEquals(1, num(belt, "moveType"));
        g.waitSub(9, 4000);
        g.waitSub(2, 4000);
        // After that pan pathsPlayed[0] reads -1, and the next FIRE switches the belt back to 0
        // while subScreen stays 2.
        assertEquals(-1, g.stat("ResourceLoader", "pathsPlayed", 0));
        g.waitFor("standing", () -> p("animId") == 0, 2000);
        g.frames(3);
        g.key(Game.FIRE);
        g.frames(2);
        assertEquals("no second pan", 2, g.num("subScreen"));
        assertEquals(0, num(belt, "moveType"));
    }

    @Test
    public void plateOpensTheDoorWhileHeldByPlayerOrCrate() throws Exception {
        play();
        // platforms[0] is the door, potions[0] the plate and decorations[0] the crate, as the
        // checks below use them.
        Object door = at("platforms", 0);
        Object plate = at("potions", 0);
        toContent();
        g.holdUntil(Game.RIGHT, "the crate", () -> p("posX") >= 1266, 5000);
        g.waitFor("standing", () -> p("animId") == 0, 2000);
        // From x 1270, UP lands on the crate (walkerBelow). Walking right then steps onto the
        // plate, which becomes player.carried and opens the door.
        g.teleport(1270);
        g.key(Game.UP);
        g.waitFor("on the crate", () -> g.get("player.walkerBelow") == at("decorations", 0), 3000);
        g.holdUntil(Game.RIGHT, "the plate", () -> g.get("player.carried") == plate, 3000);
        g.waitFor("the door to open", () -> num(door, "active") == 0, 1000);
        // Stepping off clears carried, and the door turns active again within a second.
        g.holdUntil(Game.RIGHT, "off the plate", () -> g.get("player.carried") == null, 3000);
        g.waitFor("the door to close", () -> num(door, "active") == 1, 1000);
        // the crate pushed onto the plate holds it, with a camera pan
        g.teleport(1250);
        // The hold pushes the crate until the plate's owner is the crate. A pan follows, and the
        // door stays open once play resumes.
        g.holdUntil(Game.RIGHT, "the crate on the plate", () -> Game.get(plate, "owner") == at("decorations", 0), 8000);
        g.waitSub(9, 4000);
        g.waitSub(2, 4000);
        assertEquals(0, num(door, "active"));
    }

    @Test
    public void riddenMoversAndTheBelt() throws Exception {
        play();
        // Movers 0, 2 and 3 stand at x 640, 864 and 1008. Each is reached by a teleport 16 px
        // short, a walk in and a jump on.
        int[] xs = {640, 864, 1008};
        int[] ids = {0, 2, 3};
        for (int i = 0; i < xs.length; i++) {
            final Object mover = at("movingBlocks", ids[i]);
            g.teleport(xs[i] - 16);
            walkTo(xs[i]);
            g.key(Game.UP);
            g.waitFor("riding mover " + ids[i], () -> g.get("player.mover") == mover, 3000);
            int mx = num(mover, "posX");
            // Mover 0 is only checked for being ridden. Movers 2 and 3 must change x while the
            // player is still on them.
            if (ids[i] != 0) {
                g.waitFor("the mover to carry the rider", () -> num(mover, "posX") != mx && g.get("player.mover") == mover, 2000);
            }
        }
        // Mover 1, reached at x 736, switches off (blinkOn 0) and drops its rider.
        final Object blink = at("movingBlocks", 1);
        g.teleport(720);
        walkTo(736);
        g.key(Game.UP);
        g.waitFor("riding the blinking mover", () -> g.get("player.mover") == blink, 3000);
        g.waitFor("the blink to drop the rider", () -> num(blink, "blinkOn") == 0 && g.get("player.mover") == null, 3000);
        g.teleport(1104);
        walkTo(1120);
        // At x 1120 the player ends up hanging on the belt, which must carry them at least 10 px
        // to the left.
        assertTrue(g.get("player.hangingOn") == at("fallingBlocks", 0));
        int x = p("posX");
        g.waitFor("the belt to carry the player", () -> p("posX") <= x - 10, 2000);
    }

    @Test
    public void trapsAndShotsHurtWithKnockbackAndImmunity() throws Exception {
        play();
        // Hiding actors[0] keeps the enemy out of the fight, so each health drop comes from the
        // trap under test.
        Game.set(at("actors", 0), "shown", false);
        g.teleport(1720);
        // The crystal costs 7 (50 to 43), plays anim 11 and knocks the player left, and then
        // stateTimer runs down to 0.
        g.holdUntil(Game.RIGHT, "the crystal", () -> p("health") == 43, 3000);
        assertEquals(11, p("animId"));
        int x = p("posX");
        g.waitFor("knockback", () -> p("posX") < x, 1000);
        g.waitFor("immunity to end", () -> p("stateTimer") == 0, 3000);
        // Health is reset to 50 before each trap, so each trap's damage reads directly: blade 7,
        // crusher at least 7, turret shot 5.
        Game.set(g.get("player"), "health", (short) 50);
        g.teleport(1840);
        g.waitFor("the blade", () -> p("health") == 43, 5000);
        Game.set(g.get("player"), "health", (short) 50);
        g.teleport(1900);
        g.waitFor("the crusher", () -> p("health") <= 43, 5000);
        // Sprite.triggered[0] is set once the crusher hits. The wait for trapBoxes[0] to turn
        // inactive comes before the turret check.
        assertEquals(true, Array.get(g.stat("Sprite", "triggered"), 0));
        g.waitFor("the crusher to leave", () -> num(at("trapBoxes", 0), "active") == 0, 8000);
        Game.set(g.get("player"), "health", (short) 50);
        g.waitFor("a turret shot", () -> p("health") == 45, 8000);
    }

    @Test
    public void deathWithALifeLeftRespawnsAndWithoutIsGameOver() throws Exception {
        play();
        Game.set(at("actors", 0), "shown", false);
        g.teleport(1730);
        // At 5 health the crystal's 7 damage kills. With 3 lives one is lost, and the player
        // respawns at x 48 with 50 health.
        Game.set(g.get("player"), "health", (short) 5);
        g.holdUntil(Game.RIGHT, "death", () -> p("animId") == 14, 3000);
        g.waitFor("a life lost", () -> stat(5) == 2, 2000);
        g.waitFor("respawn", () -> p("visible") == 1 && p("health") == 50, 5000);
        assertEquals(48, p("posX"));
        // With one life left, the same death leads to game over (subScreen 1). After the banners,
        // FIRE returns to the grid with lives back at 3 and health at 50.
        Array.setByte(g.stat("Player2", "stats"), 5, (byte) 1);
        g.teleport(1730);
        Game.set(g.get("player"), "health", (short) 5);
        g.holdUntil(Game.RIGHT, "game over", () -> g.num("subScreen") == 1, 5000);
        g.waitFor("the banners", () -> g.num("slideIn") == 0, 8000);
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        assertEquals(3, stat(5));
        assertEquals(50, p("health"));
    }

    @Test
    public void regularEnemyFightsAndDiesAndDropsHealth() throws Exception {
        play();
        Object enemy = at("actors", 0);
        // From x 1538 the enemy can reach the player. The first wait needs only one hit on the
        // player.
        g.teleport(1538);
        g.waitFor("the enemy to hurt the player", () -> p("health") < 50, 10000);
        g.waitFor("standing", () -> p("animId") == 0, 3000);
        Game.set(g.get("player"), "health", (short) 30);
        g.teleport(1538);
        // Turns the player right, and the wait below also checks that facing() is 1.
        Game.call(g.get("player"), "setFacingBits", (byte) 0, (byte) 1, 0);
        // Replacing ResourceLoader.random with a Random seeded with 1 makes the random draws the
        // same on every run.
        Game.field(g.gameClass("ResourceLoader"), "random").set(null, new Random(1));
        int before = num(enemy, "health");
        // The melee strike is sent only while the enemy is 24 to 36 px ahead and the player stands
        // facing right.
        g.waitFor("the enemy in reach", () -> {
            int d = num(enemy, "posX") - p("posX");
            return d > 23 && d < 37 && p("animId") == 0 && facing() == 1;
        }, 15000);
        g.key(Game.FIRE);
        g.waitFor("a melee hit", () -> num(enemy, "health") < before, 2000);
        // Then '0' is cast toward the enemy whenever it is within 200 px and the player stands,
        // with 20 frames between casts, until the enemy is hidden.
        while (num(enemy, "shown") == 1) {
            g.waitFor("the enemy in reach", () -> num(enemy, "shown") == 0 || (Math.abs(num(enemy, "posX") - p("posX")) < 200 && p("animId") == 0), 15000);
            if (num(enemy, "shown") == 1) {
                Game.call(g.get("player"), "setFacingBits", (byte) 0, (byte) (num(enemy, "posX") > p("posX") ? 1 : 0), 0);
                g.key('0');
                g.frames(20);
            }
        }
        // The kill sets questFlags[1] to 1 and drops particles[0]. Once it lands (fallSpeed 0),
        // walking onto it heals 10, from 30 to 40.
        assertEquals(1, g.stat("ResourceLoader", "questFlags", 1));
        Object drop = at("particles", 0);
        g.waitFor("the drop to land", () -> num(drop, "active") == 1 && num(drop, "fallSpeed") == 0, 3000);
        Game.set(g.get("player"), "health", (short) 30);
        walkTo(num(drop, "posX"));
        g.waitFor("the drop to heal", () -> p("health") == 40 && num(drop, "active") == 0, 3000);
    }

    @Test
    public void exitBossEventsAndShakeBeyondStageTwo() throws Exception {
        play();
        // Unlocking saveProgress[0][1] and then quitting and starting again lets RIGHT on the grid
        // pick the next stage, which loads as levelId 4.
        Array.setByte(Array.get(g.stat("GameCanvas", "saveProgress"), 0), 1, (byte) 0);
        g.key(Game.SOFT1);
        g.waitSub(7, 3000);
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT1);
        g.waitScreen(1, 3000);
        g.startGame();
        g.key(Game.FIRE);
        g.waitScreen(14, 5000);
        g.keys(Game.RIGHT, Game.FIRE, Game.FIRE, Game.FIRE);
        g.waitSub(2, 20000);
        assertEquals(4, g.num("levelId"));
        g.waitFor("the opening wipe", () -> g.num("wipeHeight") == 164, 5000);
        // UP sets off the quest script. Play has resumed once the player is shown at subScreen 2.
        g.key(Game.UP);
        g.waitFor("the quest script", () -> p("visible") == 1 && g.num("subScreen") == 2, 5000);
        // The right exit shows screen 6 and loads scene 16, where stageFlag is 0 and dialog 7
        // opens as subScreen 5.
        g.holdUntil(Game.RIGHT, "the exit", () -> g.num("screen") == 6, 5000);
        g.waitFor("scene 16", () -> g.num("levelId") == 16, 20000);
        assertEquals(0, g.num("stageFlag"));
        g.waitSub(5, 5000);
        assertEquals(7, g.num("dialogIndex"));
        g.waitFor("typing", () -> g.num("typewriterWait") == 1, 5000);
        // Once typewriterWait is 1, DOWN moves textLineStart to 1. Two FIRE presses close the
        // dialog.
        g.key(Game.DOWN);
        assertEquals("a scrolled line", 1, g.num("textLineStart"));
        g.waitFor("typing", () -> g.num("typewriterWait") == 1, 5000);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.waitSub(2, 5000);
        Object boss = at("actors", 0);
        // With the boss on sequence 2, a strike from x 376 leaves it at 14 health and blinking. A
        // second strike after the blink sets stageFlag 1 and hides it.
        g.waitFor("the boss's sequence", () -> num(boss, "sequence") == 2, 8000);
        g.waitFor("standing", () -> p("animId") == 0, 3000);
        walkTo(376);
        g.key(Game.FIRE);
        g.waitFor("the boss hit", () -> num(boss, "health") == 14 && num(boss, "flashTimer") > 0, 2000);
        g.waitFor("standing", () -> p("animId") == 0 && num(boss, "flashTimer") == 0, 5000);
        walkTo(376);
        g.key(Game.FIRE);
        g.waitFor("the boss's death", () -> g.num("stageFlag") == 1, 3000);
        assertEquals(0, num(boss, "shown"));
        g.waitSub(5, 5000);
        assertEquals(8, g.num("dialogIndex"));
        g.waitFor("typing", () -> g.num("typewriterWait") == 1, 5000);
        g.key(Game.FIRE);
        g.waitSub(2, 5000);
        // After dialog 8, the right exit leads to scene 13, where shakeStepsX must be above 0.
        g.holdUntil(Game.RIGHT, "the exit to scene 13", () -> g.num("screen") == 6, 8000);
        g.waitFor("scene 13", () -> g.num("levelId") == 13 && g.num("subScreen") == 2, 20000);
        assertTrue(g.num("shakeStepsX") > 0);
    }
}
