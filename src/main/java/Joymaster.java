/*
 * Lifecycle callbacks forward to Game: when the run state is 0, start pushes the menu screen, and
 * each callback sets a run state.
 */
import ui.tilemap.Game;

import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet {
	protected void startApp() {
		if (Game.getRunState() == 0)
			try {
				Game.push(new MenuScreen());
			} catch (Exception e) { }
		Game.setState(1);
	}

	protected void pauseApp() {
		Game.setState(2);
	}

	protected void destroyApp(boolean unconditional) {
		Game.setState(0);
	}

	public Joymaster() {
		Game.init(this);
	}
}
