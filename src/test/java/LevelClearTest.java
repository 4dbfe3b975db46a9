import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 7: a cleared level goes through the sweep, the summary and on; after level 2 the purchase panel. */
public class LevelClearTest {

    @Test
    public void clearedLevelsLeadToTheNextAndThenToThePurchasePanel() throws Exception {
        List<String> messages = Game.messages();
        Game.play();
        Game.clearField();
        // level 0's closing tips, then the sweep and the paddle's exit, the summary
        Game.toSummary();
        Game.press(Game.SELECT);
        Game.waitScreen(5);
        assertEquals(1, Game.i("level"));
        assertEquals(4, Game.i("gridH"));

        // the summary after level 2 leads to the purchase panel; confirm saves and goes to the menu
        Game.serve();
        Game.set("level", 2);
        Game.clearField();
        Game.toSummary();
        Game.press(Game.SELECT);
        Game.waitFor("level", 3);
        Game.press(Game.SELECT);
        Game.waitScreen(20);
        Game.set("level", 0);
        Game.call("loadSave");
        assertEquals(2, Game.i("level"));

        // continue plays level 2 again; this time the panel's left soft key opens the Demo-URL
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitScreen(5);
        assertEquals(2, Game.i("levelToLoad"));
        Game.serve();
        Game.clearField();
        Game.toSummary();
        Game.press(Game.SELECT);
        Game.waitFor("level", 3);
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(-1);
        Game.until(() -> !messages.isEmpty(), "URL request");
        assertTrue(messages.get(0), messages.get(0).contains("http"));
    }
}
