import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 6: the first level shows two tip pages with a portrait; keys page on, the left soft key skips. */
public class TipsTest {

    @Test
    public void tipPagesTurnWithKeysAndTheLeftSoftKeySkips() throws Exception {
        Game.newGame();
        assertEquals(2, Game.i("tipPageCount"));
        assertNotNull(Game.get("portraitSheet"));
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(5);
        assertFalse((Boolean) Game.get("tipActive"));

        // shown again, they page on with select
        Game.set("tipsShown", 0);
        Game.waitScreen(33);
        Game.until(() -> Game.i("frameCount") >= 10, "tips ready");
        Game.press(Game.SELECT);
        assertEquals(1, Game.i("tipPage"));
        assertEquals(33, Game.i("screen"));
        Game.press(Game.SELECT);
        Game.waitScreen(5);
    }
}
