/*
 * Calls pauseApp, startApp and destroyApp through MIDletBridge on a game in play. It watches
 * hidden and animTick to see frames stop and restart, then checks that destroyApp saved the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: pauseApp hides the canvas, startApp shows it in the pause menu, destroyApp saves and ends. */
public class LifeCycleTest {

    @Test
    public void pauseStopsFramesResumeShowsThePauseMenuDestroySaves() throws Exception {
        Game.play();
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitFor("hidden", true);
        // An animTick unchanged over 300 ms shows that no frames ran while the game was hidden.
        int frame = Game.i("animTick");
        Thread.sleep(300);
        assertEquals(frame, Game.i("animTick"));

        MIDletBridge.getMIDletAccess().startApp();
        Game.waitScreen(7);
        Game.waitFor("hidden", false);
        Game.until(() -> Game.i("animTick") != frame, "frames again");
        Game.press(Game.SELECT);
        Game.waitScreen(5);

        // Score 777 is set just before destroyApp, then zeroed and reloaded, so only a save made
        // during destroyApp can bring it back.
        Game.set("score", 777L);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertTrue(Game.ended());
        Game.set("score", 0L);
        Game.call("loadSave");
        assertEquals(777L, Game.l("score"));
    }
}
