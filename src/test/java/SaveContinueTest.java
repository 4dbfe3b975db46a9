import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: the game saves when hidden, and "continue" resumes the saved level. */
public class SaveContinueTest {

    @Test
    public void savesWhenHiddenAndContinueResumesTheSavedLevel() throws Exception {
        Game.play();
        Game.set("level", 1);
        Game.set("score", 4321L);
        Display display = Display.getDisplay(Game.midlet);
        display.setCurrent(new Form("call"));
        Game.waitFor("hidden", true);
        Game.set("level", 0);
        Game.set("score", 0L);
        Game.call("loadSave");
        assertEquals(1, Game.i("level"));
        assertEquals(4321L, Game.l("score"));

        // shown again, play waits in the pause menu; from there to the main menu and continue
        display.setCurrent((Displayable) Game.canvas);
        Game.waitFor("hidden", false);
        Game.waitScreen(7);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.waitScreen(20);
        Game.press(Game.DOWN);
        assertEquals(1, Game.i("menuIndex"));
        Game.press(Game.SELECT);
        Game.waitScreen(5);
        assertEquals(1, Game.i("levelToLoad"));
        assertEquals(4, Game.i("gridH"));
        assertEquals(4321L, Game.l("score"));
    }
}
