import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit ends the MIDlet, so it has an emulator of its own. */
public class QuitTest extends Emulator {
	@Test
	public void quitShowsTheGoodbyePageThenDestroysTheMidlet() throws Exception {
		start();
		menu(6);
		Class<?> game = type("ui.tilemap.Game");
		waitFor(() -> get(game, "overlay") != null);
		assertEquals("Goodbye!", ((String[]) get(child(get(get(game, "overlay"), "view"), 0), "texts"))[0]);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals(0, num(game, "runState"));
	}
}
