/*
 * Drives the running MIDlet end to end: each test presses keys through the emulator, then checks
 * private fields read by reflection, the store "jms" and the strings of MenuScreen. All tests
 * share one MIDlet started once per JVM, so each must end at the main menu, which the @Before step
 * waits for. Rounds are entered through newGame, played with act, moveTo, hit, reveal and
 * getCaught, and left through quit or the name form. act presses only while mode is 3, the state
 * in which the round takes keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs of the MIDlet, driven through its keys in the headless emulator. */
public class GameTest extends Emulator {
	/**
	 * start returns at once when midlet is already set, so the MIDlet and its store carry over
	 * from test to test.
	 */
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Before
	public void atMainMenu() throws Exception {
		// A test that leaves another screen showing makes this wait fail after 20 seconds, naming
		// that screen.
		waitFor(() -> "New game".equals(screen()));
	}

	@Test
	public void startUpCreatesTheStoreLoadsAssetsAndShowsTheMenu() throws Exception {
		// Opening with false does not create the store, so this checks that start-up made it, with
		// exactly two records.
		RecordStore store = RecordStore.openRecordStore("jms", false);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
		assertEquals(200, record(1).readLong());
		// available on a byte array stream is the whole record, so record 2 is exactly 200 bytes
		// long.
		assertEquals(200, record(2).available());
		assertEquals(29, ((String[]) get(type("MenuScreen"), "strings")).length);
		assertEquals(6, ((Object[]) get(type("MenuScreen"), "sounds")).length);
		assertEquals(7, ((Vector<?>) get(view(), "registry")).size());
		// A tile map read with load draws its cells from its own tiles.
		Object map = type("ui.tilemap.TileMap").getMethod("load", String.class, type("ui.tilemap.ProgressBar"))
				.invoke(null, "gp", null);
		// Only the top-left pixel is compared, so a small image is enough.
		Image screen = Image.createImage(6, 6);
		map.getClass().getMethod("paint", Graphics.class).invoke(map, screen.getGraphics());
		int[] drawn = new int[1], tile = new int[1];
		screen.getRGB(drawn, 0, 1, 0, 0, 1, 1);
		((Image) type("io.RecordManager").getMethod("loadImage", String.class).invoke(null, "gp")).getRGB(tile, 0, 1, 0,
				0, 1, 1);
		assertEquals(tile[0], drawn[0]);
	}

	@Test
	public void menuSelectionWrapsAndFireChooses() throws Exception {
		Object menu = current();
		// select only presses DOWN, wrapping as needed, to reach the first entry.
		select(0);
		press(UP);
		// UP from the first entry wraps to the last, index 6.
		assertEquals(6, num(menu, "selected"));
		press(DOWN);
		assertEquals(0, num(menu, "selected"));
		menu(3);
		waitFor(() -> "How to play".equals(screen()));
		// FIRE closes the help page, so the next test starts at the menu.
		press(FIRE);
	}

	@Test
	public void roleOneStartsAtLevelZeroAndRoleZeroAtLevelTwelve() throws Exception {
		// newGame(0) keeps the default role and newGame(1) presses RIGHT once, and each round is
		// left through quit.
		assertEquals(12, num(newGame(0), "currentLevel"));
		quit();
		assertEquals(0, num(newGame(1), "currentLevel"));
		quit();
	}

	@Test
	public void roundScoresHitsAndItemsWinsToTheNextLevelAndIsLostWhenCaught() throws Exception {
		// A Random seeded with 7 replaces the shared one, so whatever the round draws from it
		// repeats on every run.
		seed(7);
		Object game = newGame(1);
		hit(game);
		assertEquals(10, num(game, "score"));

		// The item types are copied column by column, so the expected values survive whatever the
		// round does to cellTypes.
		int[][] cells = (int[][]) get(game, "cellTypes"), types = new int[4][];
		for (int column = 0; column < 4; column++)
			types[column] = cells[column].clone();
		// Level 0 has pieces in rows 0 and 1 only, so rows 2 and 3 are safe to look under.
		int bonus = find(types, 2, 3);
		// Cells are encoded as column * 4 + row; for example, 6 is column 1, row 2.
		reveal(game, bonus / 4, bonus % 4);
		// A type 2 item adds 100 and a type 3 item adds 200 to the 10 from the hit.
		assertEquals(10 + (types[bonus / 4][bonus % 4] == 2 ? 100 : 200), num(game, "score"));
		// A bonus item does not count as collected.
		assertEquals(0, num(game, "collectedCount"));
		int slots = num(game, "totalSlots");
		int score = num(game, "score");
		for (int filled = 0; filled < slots; filled++) {
			int cell = find(types, 0, 1);
			// A type 0 item adds 500 and a type 1 item adds 1000, and the running total is checked
			// after each one.
			score += types[cell / 4][cell % 4] == 0 ? 500 : 1000;
			reveal(game, cell / 4, cell % 4);
			// Marking the taken cell -1 makes the next find skip it.
			types[cell / 4][cell % 4] = -1;
			assertEquals(filled + 1, num(game, "collectedCount"));
			assertEquals(score, num(game, "score"));
		}
		// Filling the last slot ends the level in mode 7, with message 25.
		waitFor(() -> num(game, "mode") == 7);
		assertEquals(strings()[25], get(game, "message"));
		// The level bonus of level 0 is 20, added on each of six frames.
		assertEquals(score + 120, num(game, "score"));
		// FIRE starts level 1 with the score unchanged, so the bonus is added only once.
		press(FIRE);
		waitFor(() -> num(game, "currentLevel") == 1 && num(game, "mode") == 3);
		assertEquals(score + 120, num(game, "score"));

		// Being caught ends the round with message 27, and the score is kept to find the stored
		// entry.
		getCaught(game);
		assertEquals(strings()[27], get(game, "message"));
		int lost = num(game, "score");
		press(FIRE);
		// An empty name is stored as one space.
		enterName("");
		press(FIRE);
		// The stored line is name, score and level joined by spaces, so the one-space name gives
		// two leading spaces.
		assertTrue(Arrays.asList(stored()).contains("  " + lost + " 2"));
	}

	@Test
	public void quitDialogNoResumesAndYesLeavesWithoutAScoreSavingTheLevel() throws Exception {
		// The top scores are read first, to show that leaving by Yes adds none.
		String[] before = stored();
		Object game = newGame(1);
		hit(game);
		act(game, SOFT1);
		waitFor(() -> "No".equals(screen()));
		// The live children Vector of the dialog's layer is kept, so its size can be compared
		// after the dialog opens again.
		Vector<?> layer = (Vector<?>) get(get(current(), "layer"), "children");
		int parts = layer.size();
		// FIRE on No goes back to the same round with its score of 10 kept.
		press(FIRE);
		waitFor(() -> current() == game && num(game, "mode") == 3);
		assertEquals(10, num(game, "score"));
		quit();
		// Opened again, the dialog keeps one background map.
		assertEquals(parts, layer.size());
		assertArrayEquals(before, stored());
		// Record 2 starts with a flag, a string and two ints, and both ints read 0 after a role 1
		// round at level 0.
		DataInputStream saved = record(2);
		assertTrue(saved.readBoolean());
		saved.readUTF();
		assertEquals(0, saved.readInt());
		assertEquals(0, saved.readInt());
	}

	@Test
	public void topFiveScoreTakesANameIntoTheRankTableAndTheStore() throws Exception {
		Object game = newGame(1);
		hit(game);
		getCaught(game);
		String score = Integer.toString(num(game, "score"));
		press(FIRE);
		enterName("Ann");
		Object rank = view();
		boolean shown = false;
		// Each rank row takes three children from index 6: name, score and level.
		for (int place = 0; place < 5; place++) {
			Object name = child(rank, 6 + 3 * place);
			if ("Ann".equals(text(name)) && score.equals(text(child(rank, 7 + 3 * place)))) {
				// The row of the new entry is drawn in its selected colour.
				assertEquals(num(name, "selectedForegroundColor"), num(name, "foregroundColor"));
				shown = true;
			}
		}
		assertTrue(shown);
		press(FIRE);
		assertTrue(Arrays.asList(stored()).contains("Ann " + score + " 1"));
	}

	@Test
	public void aFormMenuStaysShownWhenAScreenPushedOnItReturns() throws Exception {
		Class<?> game = type("ui.tilemap.Game");
		// Widget 6 is made with no map and no progress bar, and it stands as the Form screen under
		// test.
		Object menu = current(), entry = type("Screens").getMethod("createWidget", int.class,
				type("ui.tilemap.TileMap"), type("ui.tilemap.ProgressBar")).invoke(null, 6, null, null);
		Display display = (Display) get(game, "display");
		set(game, "current", entry);
		try {
			// The form entry is made current only through the field, and then a blank Game is
			// pushed on it.
			game.getMethod("push", game).invoke(null, game.getConstructor().newInstance());
			// The host shows a screen in its event queue, after the calls before it.
			CountDownLatch shown = new CountDownLatch(1);
			// The latch is released from the event queue, so once await returns every earlier
			// setCurrent has taken effect.
			display.callSerially(shown::countDown);
			shown.await();
			assertSame(get(get(entry, "view"), "item"), display.getCurrent());
		} finally {
			set(game, "current", menu);
			// Both the static current screen and the host's Displayable are put back, so later
			// tests find the main menu even after a failed assertion.
			display.setCurrent((Displayable) get(game, "canvas"));
		}
	}

	@Test
	public void continueStartsAtTheSavedLevel() throws Exception {
		// Role 0 starts at level 12, and quitting saves that level for Continue, which is entry 1.
		newGame(0);
		quit();
		menu(1);
		assertEquals(12, num(playing(), "currentLevel"));
		quit();
	}

	@Test
	public void topScoresShowsTheFiveStoredEntries() throws Exception {
		String[] stored = stored();
		menu(2);
		waitFor(() -> "Top scores".equals(screen()));
		Object rank = view();
		// A row joined as name, score and level matches the text stored() builds, "  0 0" included
		// for an unwritten table.
		for (int place = 0; place < 5; place++)
			assertEquals(stored[place], text(child(rank, 6 + 3 * place)) + " "
					+ text(child(rank, 7 + 3 * place)) + " " + text(child(rank, 8 + 3 * place)));
		press(FIRE);
	}

	@Test
	public void helpScrollsAndHidesEachArrowAtItsEnd() throws Exception {
		menu(3);
		waitFor(() -> "How to play".equals(screen()));
		Object help = current();
		assertArrows(help, false, true);
		press(DOWN);
		// One DOWN scrolls straight to the end at 132, and a second press stays there.
		assertEquals(132, num(help, "scrollY"));
		press(DOWN);
		assertEquals(132, num(help, "scrollY"));
		assertArrows(help, true, false);
		press(UP);
		// One UP scrolls all the way back to 0.
		assertEquals(0, num(help, "scrollY"));
		press(FIRE);
	}

	@Test
	public void soundEntrySwitchesItsLabelAndTheMute() throws Exception {
		Class<?> sound = type("ui.tilemap.SoundPlayer");
		// The mute state is read first, so the test works from either state and its second FIRE
		// restores it.
		boolean muted = (Boolean) get(sound, "muted");
		menu(4);
		waitFor(() -> (Boolean) get(sound, "muted") != muted && "New game".equals(screen()));
		// After the first toggle the label is string 8 if sound was muted before, else string 7;
		// for example, starting unmuted, muted becomes true and the label reads string 7.
		assertEquals(strings()[muted ? 8 : 7], text(child(view(), 4)));
		press(FIRE);
		waitFor(() -> (Boolean) get(sound, "muted") == muted && "New game".equals(screen()));
		assertEquals(strings()[muted ? 7 : 8], text(child(view(), 4)));
	}

	@Test
	public void aboutPageOpensAndClosesWithFire() throws Exception {
		menu(5);
		waitFor(() -> "Joymaster".equals(screen()));
		press(FIRE);
		waitFor(() -> "New game".equals(screen()));
	}

	@Test
	public void hostPauseHoldsTheRoundUntilResumed() throws Exception {
		Object game = newGame(1);
		MIDletAccess host = pause();
		int frames = num(game, "waitFrames");
		Thread.sleep(1000);
		// While paused, the wait counter must not move for a whole second.
		assertEquals(frames, num(game, "waitFrames"));
		host.startApp();
		waitFor(() -> num(game, "waitFrames") < frames);
		quit();
	}

	@Test
	public void lossCheckNeedsAPieceOnTheWorkedCellOrAFinishedRound() throws Exception {
		Object game = newGame(1);
		// The round is paused so the game loop leaves the fields alone while they are changed and
		// canAct is called directly.
		MIDletAccess host = pause();
		try {
			int column = num(game, "selectedColumn"), row = num(game, "selectedRow");
			Object cell = ((Object[][]) get(game, "cellSprites"))[column][row];
			boolean[] occupied = ((boolean[][]) get(game, "occupied"))[column];
			boolean wasOccupied = occupied[row];
			int frame = num(cell, "frame");
			set(cell, "frame", 1);
			occupied[row] = false;
			// With the cursor cell's sprite on frame 1, canAct is true while the cell is free and
			// false once it is occupied.
			assertTrue((Boolean) call(game, "canAct"));
			occupied[row] = true;
			assertFalse((Boolean) call(game, "canAct"));
			set(cell, "frame", 0);
			// Frame 0 makes canAct true even with the cell occupied.
			assertTrue((Boolean) call(game, "canAct"));
			set(cell, "frame", frame);
			// The original frame and occupancy are restored before the wait is changed.
			occupied[row] = wasOccupied;
			// When the wait runs out, pieces step on every frame.
			set(game, "waitFrames", 0);
			call(game, "canAct");
			assertEquals(0, num(game, "frameDelay"));
			assertEquals(-1, num(game, "waitFrames"));
			set(game, "finished", true);
			// A finished round makes canAct false.
			assertFalse((Boolean) call(game, "canAct"));
			set(game, "finished", false);
		} finally {
			// Resuming in finally keeps a failed check from leaving the MIDlet paused for later
			// tests.
			host.startApp();
		}
		quit();
	}

	// ------------------------------------------------------------------ helpers

	private static Object view() throws Exception {
		return get(current(), "view");
	}

	private static String text(Object widget) throws Exception {
		// Unlike screen, this expects texts to be set.
		return ((String[]) get(widget, "texts"))[0];
	}

	private static String[] strings() throws Exception {
		return (String[]) get(type("MenuScreen"), "strings");
	}

	/** The five stored top scores, each as "name score level". */
	private static String[] stored() throws Exception {
		DataInputStream in = record(2);
		// The first 30 bytes hold the saved round read in the quit test, and the flag after them
		// tells whether the table was ever written.
		in.skipBytes(30);
		String[] entries = new String[5];
		boolean written = in.readBoolean();
		for (int i = 0; i < 5; i++)
			entries[i] = written ? in.readUTF() + " " + in.readInt() + " " + in.readInt() : "  0 0";
		return entries;
	}

	/** Chooses New game and a role, and waits for the round to take keys. */
	private static Object newGame(int role) throws Exception {
		menu(0);
		waitFor(() -> "Choose a role".equals(screen()));
		if (role == 1)
			press(RIGHT);
		press(FIRE);
		return playing();
	}

	/** Waits for the round to take keys. */
	private static Object playing() throws Exception {
		waitFor(() -> "game".equals(screen()) && num(current(), "mode") == 3);
		return current();
	}

	/** Pauses the MIDlet as the host does; the frame under way ends before the game waits. */
	private static MIDletAccess pause() throws Exception {
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp();
		Thread.sleep(400);
		return host;
	}

	/** Leaves the round by the quit dialog's Yes. */
	private static void quit() throws Exception {
		act(current(), SOFT1);
		waitFor(() -> "No".equals(screen()));
		// The dialog opens on No, and RIGHT moves to Yes.
		press(RIGHT);
		press(FIRE);
		waitFor(() -> "New game".equals(screen()));
	}

	/** Waits until the round takes keys, then presses one; does nothing once the round is over. */
	private static void act(Object game, int key) throws Exception {
		waitFor(() -> num(game, "mode") != 3
				|| (Boolean) get(game, "running") && num(game, "inputMode") == 0);
		// The key is dropped once the round is over, so it cannot reach the next screen.
		if (num(game, "mode") == 3)
			press(key);
	}

	private static void moveTo(Object game, int column, int row) throws Exception {
		for (;;) {
			int c = num(game, "selectedColumn"), r = num(game, "selectedRow");
			// Returns early when the round leaves mode 3, so callers cannot assume the cursor
			// arrived.
			if (c == column && r == row || num(game, "mode") != 3)
				return;
			// One step per call, columns before rows; for example, going from column 2, row 0 to
			// column 0, row 3 presses LEFT twice, then DOWN three times.
			act(game, c < column ? RIGHT : c > column ? LEFT : r < row ? DOWN : UP);
		}
	}

	/** Hits the cell in the first column of row 3, which no piece reaches on levels 0 and 12. */
	private static void hit(Object game) throws Exception {
		moveTo(game, 0, 3);
		int score = num(game, "score");
		act(game, FIRE);
		// Waiting for the 10 points shows that the FIRE was handled.
		waitFor(() -> num(game, "score") == score + 10);
	}

	private static void reveal(Object game, int column, int row) throws Exception {
		moveTo(game, column, row);
		act(game, STAR);
		waitFor(() -> num(game, "mode") != 3
				|| (Boolean) get(game, "running") && num(game, "inputMode") == 0);
	}

	/** The first cell in rows 2 and 3 whose item is of one of the two types, as column * 4 + row. */
	private static int find(int[][] types, int a, int b) {
		for (int cell = 0; cell < 16; cell++)
			if (cell % 4 >= 2 && (types[cell / 4][cell % 4] == a || types[cell / 4][cell % 4] == b))
				return cell;
		throw new AssertionError("no such item");
	}

	/**
	 * Moves to a cell that a piece has stopped on, until the piece works on it there; looks under it
	 * at once where that only gives a bonus.
	 */
	private static void getCaught(Object game) throws Exception {
		waitFor(() -> {
			int mode = num(game, "mode");
			// A mode of 5 or more ends the search, and the wait below then expects mode 7.
			if (mode >= 5)
				return true;
			int[] states = (int[]) get(game, "pieceStates"), columns = (int[]) get(game, "pieceTypes");
			for (int i = 0; i < states.length; i++)
				if (states[i] == 8 || states[i] == 9) {
					// The piece's column is its pieceTypes value less one, and its row is its
					// index divided by cellsPerColumn.
					int column = columns[i] - 1, row = i / num(game, "cellsPerColumn");
					int type = ((int[][]) get(game, "cellTypes"))[column][row];
					// The first poll moves the cursor there, and a later poll on the cell reveals
					// only a type 2 or 3 item, leaving others for the piece.
					if (num(game, "selectedColumn") != column || num(game, "selectedRow") != row)
						moveTo(game, column, row);
					else if (type == 2 || type == 3)
						act(game, STAR);
					// One piece is handled per poll, and the wait polls again every 5 ms for up to
					// 60 seconds.
					break;
				}
			return false;
		}, 60000);
		waitFor(() -> num(game, "mode") == 7);
	}

	/** Types a name into the name Form and chooses its OK command; the rank table follows. */
	private static void enterName(String name) throws Exception {
		waitFor(() -> "form".equals(screen()));
		Object entry = current(), view = get(entry, "view");
		// The view's item is the LCDUI Form that receives the command.
		Object form = get(view, "item");
		((TextField) get(child(view, 4), "item")).setString(name);
		// A string item reads as its label.
		assertEquals(text(child(view, 2)),
				entry.getClass().getMethod("itemText", int.class, String.class).invoke(entry, 2, null));
		Command ok = (Command) get(entry, "selectCommand");
		assertNotNull(ok);
		// The OK command goes through the host's display as if the user chose it on the Form.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(ok, (Displayable) form);
		waitFor(() -> "Top scores".equals(screen()));
	}

	/** Samples the help arrows over a whole blink cycle. */
	private static void assertArrows(Object help, boolean up, boolean down) throws Exception {
		boolean upSeen = false, downSeen = false;
		// 800 ms covers a whole blink, so a shown arrow is seen in at least one sample and a
		// hidden one in none.
		long end = System.currentTimeMillis() + 800;
		while (System.currentTimeMillis() < end) {
			upSeen |= (Boolean) get(get(help, "upArrow"), "visible");
			downSeen |= (Boolean) get(get(help, "downArrow"), "visible");
			Thread.sleep(10);
		}
		assertEquals(up, upSeen);
		assertEquals(down, downSeen);
	}
}
