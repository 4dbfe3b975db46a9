import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a lost ball costs a life; at 0 lives the game-over dialog retries for score or returns to the menu. */
public class LosingTest {

    static void loseTheBall() throws Exception {
        Game.freeze();
        ((int[]) Game.get("ballY"))[0] = 40000;
        Game.thaw();
    }

    @Test
    public void aLostBallCostsALifeAndGameOverOffersRetryOrMenu() throws Exception {
        Game.play();
        loseTheBall();
        Game.waitScreen(52);
        assertEquals(9, Game.i("lives"));
        Game.waitScreen(5);
        assertEquals(1, Game.i("introStep"));
        Game.until(() -> (Integer) Game.get(Game.get("paddle"), "heldBall") == 0, "a new ball on the paddle");

        Game.set("lives", 1);
        Game.set("score", 1234L);
        Game.press(Game.SELECT);
        loseTheBall();
        Game.waitScreen(40);
        assertEquals(8, Game.i("dialogReturn"));
        assertTrue((Boolean) Game.get("yesSelected"));
        // yes retries the level with 10 lives for the whole score, as it is below 200000
        Game.press(Game.SELECT);
        Game.waitScreen(13);
        assertEquals(10, Game.i("lives"));
        assertEquals(0L, Game.l("score"));

        Game.waitScreen(33);
        Game.until(() -> Game.i("frameCount") >= 10, "tips ready");
        Game.press(Game.LEFT_SOFT);
        Game.serve();
        // the retry is paid once: quitting from the pause menu, answered no, takes nothing more
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(7);
        Game.set("score", 500L);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
        Game.waitScreen(40);
        Game.press(Game.SELECT);
        Game.waitScreen(7);
        assertEquals(500L, Game.l("score"));
        for (int i = 0; i < 3; i++) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.SELECT);
        Game.waitScreen(5);
        Game.set("lives", 1);
        loseTheBall();
        Game.waitScreen(40);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.waitScreen(20);
        assertEquals(10, Game.i("lives"));
    }
}
