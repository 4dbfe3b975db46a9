/*
 * Chooses the main menu's last entry and checks that the MIDlet ends and that MicroEmulator shows
 * a message containing an http URL. The listener is registered before start, so the request is
 * caught.
 */
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 12: the main menu's last entry opens the Demo-URL and ends. */
public class DemoUrlTest {

    @Test
    public void theLastEntryOpensTheDemoUrlAndEnds() throws Exception {
        List<String> requests = Game.messages();
        Game.toMenu();
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.waitScreen(-1);
        Game.until(Game::ended, "the MIDlet's end");
        Game.until(() -> !requests.isEmpty(), "a URL request");
        assertTrue(requests.get(0), requests.get(0).contains("http://"));
    }
}
