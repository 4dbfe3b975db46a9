import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 12: exit from the main menu asks; no goes back, yes shows the purchase screen and the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitAsksThenShowsThePurchaseScreenAndEnds() throws Exception {
        Game.toMenu();
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.waitScreen(40);
        assertEquals(211, Game.i("dialogText"));
        assertFalse((Boolean) Game.get("yesSelected"));
        Game.press(Game.SELECT);
        Game.waitScreen(20);

        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.confirmExit();
    }
}
