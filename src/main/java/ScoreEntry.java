/*
 * One score row (name, score, level) kept in the RecordManager data block, as the five-row ranking
 * at offset 30 and the saved progress at offset 0. recordScore loads the ranking, inserts a new
 * score if it ranks, asks for a name, saves, and can then show the ranking. lastName carries the
 * last entered name into saved progress.
 */
import io.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ScoreEntry extends Record {
	private static String lastName = "";
	static ScoreEntry[] topScores = {
		new ScoreEntry(" ", 0, 0),
		new ScoreEntry(" ", 0, 0),
		new ScoreEntry(" ", 0, 0),
		new ScoreEntry(" ", 0, 0),
		new ScoreEntry(" ", 0, 0)
	};
	static ScoreEntry[] current = {
		new ScoreEntry(" ", 0, 0)
	};

	String name;
	int score;
	int level;

	public static void recordScore(int score, int level, boolean showTopScores) throws Exception {
		ScoreEntry newestEntry = null;
		readFromStore(30, topScores);
		// Writing back at once stores the flag, so from then on a fresh block holds the five blank
		// rows.
		writeToStore(30, topScores);

		if (score != 0) {
			newestEntry = new ScoreEntry("", score, level);
			// -1 means the score ranks below all five rows and nothing was inserted.
			if (insertSorted(topScores, newestEntry) == -1)
				newestEntry = null;
			else {
				ui.tilemap.MenuScreen screen = Screens.createWidget(Screens.MenuIds.ENTER, null, null);
				screen.itemText(2, Integer.toString(score));
				screen.itemText(4, lastName);
				screen.showAndWait();
				newestEntry.name = screen.itemText(4, null);
				// Empty names become a single space and longer ones are cut to 10 characters.
				if (newestEntry.name.length() == 0)
					newestEntry.name = " ";
				else if (newestEntry.name.length() > 10)
					newestEntry.name = newestEntry.name.substring(0, 10);
				lastName = newestEntry.name;
				writeToStore(30, topScores);
			}
		}

		if (showTopScores) {
			ui.tilemap.MenuScreen screen = Screens.createWidget(Screens.MenuIds.RANK, null, null);
			screen.bindLabels(6, topScores, newestEntry);
			screen.showAndWait();
			if (newestEntry == null)
				return;
		}
	}

	public ScoreEntry(String name, int score, int level) {
		this.name = name;
		this.score = score;
		this.level = level;
	}

	public String getField(int id) {
		switch (id) {
		case 0:
			return name;
		case 1:
			return Integer.toString(score);
		case 2:
			return Integer.toString(level);
		default:
			return null;
		}
	}

	public String toQueryString() {
		StringBuffer out = new StringBuffer();
		// For name "Al", score 50 and level 3 this gives "&u=%41%6C&s=50&l=3".
		out.append("&u=").append(urlEncode(name)).append("&s=").append(score).append("&l=").append(level);
		return out.toString();
	}

	protected int compareTo(Object obj) {
		// Negative means this entry ranks first: the higher score wins and a tie goes to the
		// higher level; 500 against 300 gives -200.
		ScoreEntry other = (ScoreEntry)obj;
		if (score == other.score)
			return other.level - level;
		else
			return other.score - score;
	}

	protected void readFrom(DataInputStream in) throws IOException {
		name = in.readUTF();
		score = in.readInt();
		level = in.readInt();
	}

	protected void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeInt(score);
		out.writeInt(level);
	}

	public static int getCurrentScore() {
		return current[0].score;
	}

	public static int getCurrentLevel() {
		return current[0].level;
	}

	public static void loadCurrent() throws Exception {
		readFromStore(0, current);
		lastName = current[0].name;
	}

	public static void setCurrent(int level, int score) throws Exception {
		if (lastName.length() > 0)
			current[0].name = lastName;
		else
			current[0].name = " ";
		current[0].level = level;
		current[0].score = score;
		// This saved row is what loadCurrent, and so the continue menu item, reads back.
		writeToStore(0, current);
	}

	public static void resetCurrent(boolean first) throws Exception {
		// Unlike setCurrent, this changes memory only; nothing reaches the store until setCurrent
		// runs.
		current[0].name = lastName;
		current[0].score = 0;
		if (first)
			current[0].level = 0;
		else
			current[0].level = 12;
	}
}
