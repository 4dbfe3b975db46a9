import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the main menu's sound entry turns the sound off and on and saves it. */
public class SoundMenuTest {

    @Test
    public void theSoundEntryTogglesAndSaves() throws Exception {
        Game.toMenu();
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor("soundOn", false);
        assertEquals(20, Game.i("screen"));
        assertEquals(2, Game.i("menuIndex"));
        Game.set("soundOn", true);
        Game.call("loadSave");
        assertFalse((Boolean) Game.get("soundOn"));
        Game.press(Game.SELECT);
        Game.waitFor("soundOn", true);
    }
}
