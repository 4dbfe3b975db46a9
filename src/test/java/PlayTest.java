import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: play a level: the paddle moves, items and the gift are caught, the ball serves, bounces and breaks tiles. */
public class PlayTest {

    @Test
    public void paddleMovesItemsAreCaughtAndTheBallBreaksTiles() throws Exception {
        Game.newGame();
        Game.press(Game.LEFT_SOFT);
        Game.toPress5();
        Object paddle = Game.get("paddle");
        int x = (Integer) Game.get(paddle, "posX");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.RIGHT);
        Thread.sleep(400);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.RIGHT);
        Thread.sleep(200);
        assertTrue((Integer) Game.get(paddle, "posX") > x);

        // an extra life and the level's gift fall onto the paddle while the ball waits
        Game.freeze();
        int y = (Integer) Game.get(paddle, "posY");
        x = (Integer) Game.get(paddle, "posX");
        Game.call("spawnItem", 1, x - 1024, y - 768);
        Game.call("spawnItem", 29, x - 1024, y - 2048);
        Game.thaw();
        Game.waitFor("itemCount", 0);
        Game.waitFor("bonusY", -1);
        assertEquals(11, Game.i("lives"));
        assertTrue(((boolean[]) Game.get("giftCollected"))[0]);
        assertEquals(100L + 300 + 1500, Game.l("score"));

        // serve: the ball leaves the paddle upward and breaks a tile, and the clock runs
        Game.press(Game.SELECT);
        assertEquals(-1, Game.get(paddle, "heldBall"));
        assertTrue(((int[]) Game.get("ballVelY"))[0] < 0);
        Game.until(() -> Game.l("score") > 1900, "a tile broken");
        assertTrue(Game.l("timeLeft") < 180000);

        // a falling ball that meets the paddle goes back up
        Game.freeze();
        ((int[]) Game.get("ballX"))[0] = (Integer) Game.get(paddle, "posX");
        ((int[]) Game.get("ballY"))[0] = (Integer) Game.get(paddle, "posY") - 1536;
        ((int[]) Game.get("ballVelY"))[0] = 600;
        Game.thaw();
        Game.until(() -> ((int[]) Game.get("ballVelY"))[0] < 0, "a bounce off the paddle");
    }
}
