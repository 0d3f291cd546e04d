package game;

import static org.junit.Assert.assertEquals;

import harness.Game;
import org.junit.Test;

public class FrontEndTest {

    @Test
    public void launchShowsSplashThenSoundPrompt() throws Exception {
        Game g = Game.start();
        assertEquals(0, g.num("screen"));
        g.waitScreen(7, 5000);
        g.key(Game.FIRE);
        g.frames(3);
        assertEquals("other keys are ignored on the sound prompt", 7, g.num("screen"));
        g.stop();
        Game g2 = Game.start();
        System.out.println("second start screen " + g2.num("screen") + " same canvas " + (g2.canvas == g.canvas));
    }
}
