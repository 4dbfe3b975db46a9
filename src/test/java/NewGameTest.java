import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 3: a new game erases the save, shows the world card, and loads level 0 into play. */
public class NewGameTest {

    @Test
    public void erasesTheSaveShowsTheWorldCardAndLoadsLevelZero() throws Exception {
        Game.toMenu();
        Game.set("level", 2);
        Game.set("score", 5000L);
        Game.call("save");
        Game.press(Game.SELECT);
        Game.waitScreen(51);
        assertEquals(100L, Game.l("score"));
        assertEquals(0, Game.i("level"));
        assertFalse((Boolean) Game.get("gameSaved"));
        assertNotNull(Game.get("portraitSheet"));
        // nothing of the old save is left to load
        Game.set("score", 7L);
        Game.call("loadSave");
        assertEquals(7L, Game.l("score"));
        assertEquals(0, Game.i("level"));
        Game.press(Game.SELECT);
        Game.waitScreen(13);
        // level 0 opens with its tips, then play
        Game.waitScreen(33);
        assertEquals(0, Game.i("levelToLoad"));
        assertEquals(11, Game.i("gridW"));
        assertEquals(5, Game.i("gridH"));
        Game.until(() -> Game.i("frameCount") >= 10, "tips ready");
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(5);
    }
}
