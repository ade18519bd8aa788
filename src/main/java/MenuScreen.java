/*
 * Runs start-up and the main menu as a Game state. nextState first shows two splash images. It
 * then loads strings, tile maps, sounds, sprite animations and the level tables into a Stage while
 * a progress bar paints over the logo. Finally it loops on the main menu, pushing GameScreens,
 * showing help, score or info widgets and toggling sound, until quit returns. The loaded strings
 * and sounds are kept in static fields.
 */
import io.RecordManager;
import ui.tilemap.Animation;
import ui.tilemap.Game;
import ui.tilemap.ProgressBar;
import ui.tilemap.SoundPlayer;
import ui.tilemap.TileMap;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Game {
	private Image background;
	private int textX, textY;
	private int frameCounter;
	private String text;
	private ui.tilemap.MenuScreen currentWidget;
	private ProgressBar progressBar;

	static String[] strings;
	static Animation[] sprites;
	static SoundPlayer[] sounds;

	protected void paint(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (text != null && frameCounter % 3 == 0) {
				g.setColor(0xff, 0xff, 0xff);
				// Right-aligns the text so it ends two pixels left of x 124; a 40-pixel string
				// starts at 82.
				textX = 124 - g.getFont().stringWidth(text);
				textX -= 2;
				g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The bar is painted last so it lies over the background; it is null before loading starts
		// and after loading ends.
		if (progressBar != null)
			progressBar.paint(g);
	}

	protected Game nextState() throws Exception {
		// Must come before any other store access: it reserves a 200-byte data block, which
		// ScoreEntry uses at offsets 0 and 30.
		RecordManager.open(200, null, null);
		background = RecordManager.loadImage("pre0");
		repaint();
		// Five 200 ms sleeps keep each splash image up for about one second.
		for (int i = 0; i < 5; i += 1) sleep(200);
		background = RecordManager.loadImage("pre1");
		repaint();
		for (int i = 0; i < 5; i += 1) sleep(200);
		progressBar = new ProgressBar(this, 100);
		strings = RecordManager.readStrings("str");
		background = RecordManager.loadImage("lg");
		// strings[21] is the loading message shown with the logo, so the string table needs at
		// least 22 entries.
		progressBar.setMessage(background, strings[21]);
		progressBar.setVisible(true);
		TileMap mGp, mTsb;
		Stage stage = new Stage();
		mGp = TileMap.load("gp", progressBar);
		// mTsb is the shared "MenuBG" part of "tsb"; it is the layer given to the main menu and to
		// every GameScreen.
		mTsb = TileMap.loadShared(TileMap.load("tsb", progressBar), "MenuBG", progressBar);
		stage.boardBackgrounds = new TileMap[] {
			TileMap.loadShared(mGp, "m1b", progressBar),
			TileMap.loadShared(mGp, "m2b", progressBar),
			TileMap.loadShared(mGp, "m3b", progressBar),
		};
		sounds = RecordManager.loadSounds("mid", progressBar);
		TileMap spriteMap = TileMap.load("tago", progressBar);
		stage.sprite1 = Animation.load(spriteMap, "afw1", progressBar);
		stage.spriteG = Animation.load(spriteMap, "afg", progressBar);
		stage.spriteSp = Animation.load(spriteMap, "afsp", progressBar);
		stage.spriteR = Animation.load(spriteMap, "afr", progressBar);
		stage.spriteCl = Animation.load(spriteMap, "afcl", progressBar);
		stage.spriteO = Animation.load(spriteMap, "afo", progressBar);
		stage.spriteMl = Animation.load(spriteMap, "afml", progressBar);
		stage.spriteMr = Animation.load(spriteMap, "afmr", progressBar);
		stage.spriteMo = Animation.load(spriteMap, "afmo", progressBar);
		stage.spriteN = Animation.load(spriteMap, "afn", progressBar);
		stage.spriteH = Animation.load(spriteMap, "afh", progressBar);
		stage.spriteSh = Animation.load(spriteMap, "afsh", progressBar);
		stage.spriteBu = Animation.load(spriteMap, "afbu", progressBar);
		stage.spriteGp = Animation.load(TileMap.load("tao", progressBar), "afgp", progressBar);
		TileMap mTamo = TileMap.load("tamo", progressBar);
		// The "lev" resource is 24 rows of 16 shorts followed by 12 rows of 10 shorts, read in
		// that order with no header; a shorter resource makes readShort throw EOFException.
		stage.levelCells = new int[24][16];
		stage.levelSettings = new int[12][10];
		DataInputStream in = RecordManager.openResource("lev");
		for (int i = 0; i < 24; i += 1) {
			int[] row = stage.levelCells[i];
			for (int j = 0; j < 16; j += 1) row[j] = in.readShort();
		}
		for (int i = 0; i < 12; i += 1) {
			int[] row = stage.levelSettings[i];
			for (int j = 0; j < 10; j += 1) row[j] = in.readShort();
		}
		in.close();

		// Clearing these stops paint from drawing the loading screen under the menu.
		progressBar = null;
		background = null;
		// the main menu loop
		for (;;) {
			// Played on every pass, so sound 1 starts again after each game or sub-screen.
			sounds[1].play(0);
			// The menu widget is rebuilt whenever it was cleared, and its item 4 label is set from
			// string 7 when muted or string 8 when not.
			if (currentWidget == null) {
				currentWidget = Screens.createWidget(Screens.MenuIds.MENU, null, null);
				currentWidget.setLayer(mTsb);
				currentWidget.itemText(4, strings[SoundPlayer.isMuted() ?
						7 : 8]);
			}
			int action = currentWidget.select();
			// Only the sound toggle keeps the widget, so its label can change in place and the
			// same menu is shown again.
			if (action != 4)
				currentWidget = null;
			switch (action) {
			case 0: // RoleScreen
				{
					// Role choice 1 makes resetCurrent start at level 0; any other choice starts
					// at level 12, both with score 0.
					boolean first = false;
					currentWidget = Screens.createWidget(Screens.MenuIds.ROLE, mTamo, null);
					switch (currentWidget.select()) {
					case 1:
						first = true;
						break;
					}
					ScoreEntry.resetCurrent(first);
					currentWidget = null;
					push(new GameScreen(stage, mTsb, ScoreEntry.getCurrentLevel(), ScoreEntry.getCurrentScore()));
				}
				break;
			case 1: // continue game
				{
					ScoreEntry.loadCurrent();
					// The saved level is wrapped into the 24 rows of levelCells; a stored 25
					// resumes at level 1.
					int level = ScoreEntry.getCurrentLevel() % 24;
					push(new GameScreen(stage, mTsb, level, ScoreEntry.getCurrentScore()));
				}
				break;
			case 3: // show help
				sounds[0].play(0);
				currentWidget = Screens.createWidget(Screens.MenuIds.HELP, null, null);
				currentWidget.showAndWait();
				currentWidget = null;
				break;
			case 2: // show top scores
				sounds[0].play(0);
				// A zero score skips insertion, so this only loads and shows the ranking.
				ScoreEntry.recordScore(0, 0, true);
				break;
			case 4: // toggle sound
				SoundPlayer.setMuted(!SoundPlayer.isMuted());
				currentWidget.itemText(4, strings[SoundPlayer.isMuted() ?
						7 : 8]);
				break;
			case 5:
				currentWidget = Screens.createWidget(Screens.MenuIds.WEA, null, null);
				currentWidget.showAndWait();
				currentWidget = null;
				break;
			case 6: // quit
				currentWidget = Screens.createWidget(Screens.MenuIds.WEEPAGE, null, null);
				// The closing widget stays on screen for about one second before null is returned
				// as the next state.
				setOverlay(currentWidget);
				for (int i = 0; i < 5; i += 1)
					sleep(200);
				return null;
			}
		}
	}
}
