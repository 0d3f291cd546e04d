/*
 * Drives the running game through its front-end screens with key presses and, after each step,
 * checks the game's own fields, which the harness reads by name (screen, selectedOption, isPaused,
 * cursorRow). Each test starts a fresh game. When the game ends by itself, the test waits for that
 * and sets g to null; otherwise the @After method stops it. The screen codes expected are 0 at
 * launch, 7 for the sound prompt, 1 for the main menu, 9 settings, 2 help, 3 about, 18 the exit
 * prompt and 8 the interrupt.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Game;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** The front-end jobs: launch, sound prompt, logo, main menu, settings, help, about, more games, exit, an interrupt. */
public class FrontEndTest {
    private Game g;

    /**
     * Stops the game only when g is still set, because tests in which the game ended on its own
     * have already cleared g.
     */
    @After
    public void end() throws Exception {
        if (g != null) {
            g.stop();
        }
    }

    @Test
    public void launchShowsSplashThenSoundPromptAndMusicOnPlaysLogoMusic() throws Exception {
        g = Game.start();
        // Screen 0 is read at once after start, before the wait of up to 8 s for the sound prompt
        // (screen 7).
        assertEquals(0, g.num("screen"));
        g.waitScreen(7, 8000);
        // FIRE followed by two frames must leave screen 7 in place, so only a soft key can answer
        // the prompt.
        g.key(Game.FIRE);
        g.frames(2);
        assertEquals("FIRE is ignored on the sound prompt", 7, g.num("screen"));
        // Left soft chooses music on: the screen goes straight to 16, isPaused reads 1 and the
        // world holds a logo music player.
        g.key(Game.SOFT1);
        assertEquals(16, g.num("screen"));
        assertTrue(g.num("isPaused") == 1);
        assertNotNull(g.get("world.logoMusicPlayer"));
        // Waits up to 10 s for the main menu. isPaused stays 1, and the world now holds
        // musicPlayer.
        g.waitScreen(1, 10000);
        assertEquals("the rolling logo switches to the game music", 1, g.num("isPaused"));
        assertNotNull(g.get("world.musicPlayer"));
    }

    @Test
    public void mainMenuCyclesSixEntries() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        // Six LEFT presses from entry 0 give 1, 2, 3, 4, 5 and then 0, so the expected index is i
        // % 6. RIGHT from 0 then wraps to 5.
        for (int i = 1; i <= 6; i++) {
            g.key(Game.LEFT);
            assertEquals(i % 6, g.num("selectedOption"));
        }
        g.key(Game.RIGHT);
        assertEquals(5, g.num("selectedOption"));
    }

    @Test
    public void settingsToggleMusicAndGoBack() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        // With toMainMenu(false) the prompt was answered with music off, so isPaused is 0 and no
        // music player exists yet.
        assertEquals(0, g.num("isPaused"));
        assertEquals(null, g.get("world.musicPlayer"));
        g.menu(2);
        assertEquals(9, g.num("screen"));
        // FIRE on settings sets isPaused to 1 and left soft sets it back to 0. Right soft returns
        // to the menu.
        g.key(Game.FIRE);
        assertEquals(1, g.num("isPaused"));
        g.key(Game.SOFT1);
        assertEquals(0, g.num("isPaused"));
        g.key(Game.SOFT2);
        assertEquals(1, g.num("screen"));
    }

    @Test
    public void helpHasTwoPages() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.menu(3);
        assertEquals(2, g.num("screen"));
        // The help text is a static String array on ResourceLoader and must hold more than 17
        // lines.
        assertTrue(((String[]) g.stat("ResourceLoader", "helpText")).length > 17);
        // Each DOWN turns one page. A second DOWN stays on page 1 because cursorRow stops at the
        // last page and does not wrap.
        g.key(Game.DOWN);
        assertEquals(1, g.num("cursorRow"));
        g.key(Game.DOWN);
        assertEquals("there are only two pages", 1, g.num("cursorRow"));
        g.key(Game.UP);
        assertEquals(0, g.num("cursorRow"));
        g.key(Game.SOFT2);
        assertEquals(1, g.num("screen"));
    }

    @Test
    public void aboutAndBack() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.menu(4);
        assertEquals(3, g.num("screen"));
        g.key(Game.SOFT2);
        assertEquals(1, g.num("screen"));
        // Back from about, selectedOption reads 0 rather than the about entry 4, and LEFT steps
        // from that 0 to 1.
        assertEquals(0, g.num("selectedOption"));
        g.key(Game.LEFT);
        assertEquals("the menu steps from the entry it shows", 1, g.num("selectedOption"));
    }

    @Test
    public void moreGamesRequestsThePortalAndExits() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        // Gathers every log message from the emulator into log, one per line. The URL the game
        // asks the device to open appears there.
        StringBuffer log = new StringBuffer();
        LoggerAppender device = event -> log.append(event.getMessage()).append('\n');
        Logger.addAppender(device);
        try {
            g.menu(1);
            g.waitFor("the device to get the portal URL",
                    () -> log.indexOf("handle the following URL: http://wap.portal.example/") >= 0, 3000);
            g.waitEnded();
        } finally {
            // Removing the appender in finally keeps a failed wait from leaving it attached to the
            // shared Logger.
            Logger.removeAppender(device);
        }
        assertEquals(1, g.num("stopRequested"));
        // The game has ended by itself, so g is cleared and end() does not stop it a second time.
        g = null;
    }

    @Test
    public void exitPromptNoReturnsYesEnds() throws Exception {
        g = Game.start();
        g.toMainMenu(false);
        g.menu(5);
        assertEquals(18, g.num("screen"));
        g.key(Game.FIRE);
        assertEquals("FIRE is ignored on the exit prompt", 18, g.num("screen"));
        g.key(Game.SOFT2);
        assertEquals(1, g.num("screen"));
        // RIGHT from entry 0 wraps to entry 5, which is the exit entry, and FIRE opens the prompt
        // again.
        g.keys(Game.RIGHT, Game.FIRE);
        assertEquals(18, g.num("screen"));
        // Left soft answers yes, so the game ends. g is cleared for the same reason as in the
        // more-games test.
        g.key(Game.SOFT1);
        g.waitEnded();
        g = null;
    }

    @Test
    public void hidingTheCanvasInterruptsAndLeftSoftResumes() throws Exception {
        g = Game.start();
        g.toMainMenu(true);
        // LEFT moves the menu to entry 1, so the resume below can show that the entry is kept.
        g.key(Game.LEFT);
        Displayable canvas = (Displayable) g.canvas;
        // Showing a Form through the emulator's display access hides the canvas. The game moves to
        // screen 8 and records screen 1 in prevScreen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        g.waitScreen(8, 2000);
        assertEquals(1, g.num("prevScreen"));
        // Putting the canvas back does not leave screen 8 by itself. The screen is still 8 two
        // frames later, until left soft resumes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(canvas);
        g.frames(2);
        assertEquals(8, g.num("screen"));
        g.key(Game.SOFT1);
        assertEquals(1, g.num("screen"));
        assertEquals("the menu stays where it was", 1, g.num("selectedOption"));
        // toMainMenu(true) chose music on, and the resume keeps isPaused at 1.
        assertTrue(g.num("isPaused") == 1);
    }
}
