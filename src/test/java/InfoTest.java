import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the info screen shows the score. */
public class InfoTest {

    @Test
    public void showsTheScoreAndGoesBack() throws Exception {
        Game.toMenu();
        Game.set("score", 4321L);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.SELECT);
        Game.waitScreen(43);
        Thread.sleep(200);
        // the last line drawn is the score and " $"
        byte[] drawn = (byte[]) Game.get("textBuf");
        assertEquals(6, Game.i("textLen"));
        for (int i = 0; i < 4; i++) {
            assertEquals(Game.call("charIndex", "4321".charAt(i)), drawn[i]);
        }
        Game.press(Game.SELECT);
        Game.waitScreen(20);
    }
}
