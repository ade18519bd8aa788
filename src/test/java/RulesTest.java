/*
 * Calls the io classes and Game's static helpers directly, with the emulator started so
 * RecordStore has a host and the store "jms" is open. The tests cover score entries sent to and
 * read from a local HTTP server, the trial clock kept in record 1, the sorted top-score insert,
 * URL encoding, store slots, and index wrapping and shuffling. header rewrites record 1 and opens
 * the store again, so RecordManager reads the new times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import io.Record;
import io.RecordManager;
import ui.tilemap.Game;

/** The public calls of io and the rules the jobs rest on, with the emulator as the host. */
public class RulesTest extends Emulator {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void startHost() throws Exception {
		start();
		RecordManager.open(200, null, null);
	}

	@Test
	public void scoresGoToAUrlAndComeBackFromOne() throws Exception {
		String[] query = new String[1];
		// Port 0 lets the system pick a free loopback port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			// The body holds two entries in writeTo's form, which readRecords parses.
			new ScoreEntry("Bo", 300, 4).writeTo(out);
			new ScoreEntry("Cy", 200, 2).writeTo(out);
			exchange.sendResponseHeaders(200, body.size());
			try (OutputStream response = exchange.getResponseBody()) {
				body.writeTo(response);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score?g=1";
			Record.writeRecord(url, new ScoreEntry("Ann", 10, 1));
			// Name, score and level are added to the URL's own query as u, s and l, with every
			// byte of the name escaped: A is %41, n is %6E.
			assertEquals("g=1&u=%41%6E%6E&s=10&l=1", query[0]);
			ScoreEntry[] read = { new ScoreEntry(" ", 0, 0), new ScoreEntry(" ", 0, 0) };
			Record.readRecords(url, read);
			assertEquals("Bo 300 4 Cy 200 2", text(read));
		} finally {
			// stop(0) closes the server at once, even after a failed assertion.
			server.stop(0);
		}
	}

	@Test
	public void trialClockExpiresPastItsPeriodOrWhenTheClockWentBack() throws Exception {
		long now = System.currentTimeMillis();
		header(now - DAY, now - DAY);
		assertFalse(RecordManager.isExpired(30));
		header(now - 31 * DAY, now - DAY);
		// An install 31 days ago is past the 30-day period.
		assertTrue(RecordManager.isExpired(30));
		header(now - DAY, now + DAY);
		// A last-played time a day ahead means the clock went back.
		assertTrue(RecordManager.isExpired(30));
		// Playing again saves the present as the last-played time.
		RecordManager.touch(false);
		assertFalse(RecordManager.isExpired(30));
		DataInputStream in = record(1);
		// The last-played time is the fourth long, at byte 24.
		in.skipBytes(24);
		assertTrue(in.readLong() >= now);
	}

	@Test
	public void insertKeepsScoreThenLevelOrderAndTiesInPlace() {
		ScoreEntry[] top = { new ScoreEntry("a", 50, 1), new ScoreEntry("b", 30, 1), new ScoreEntry("c", 10, 1),
				new ScoreEntry(" ", 0, 0), new ScoreEntry(" ", 0, 0) };
		// A tie in both score and level goes after the equal entry, so d follows b at index 2.
		assertEquals(2, Record.insertSorted(top, new ScoreEntry("d", 30, 1)));
		// A higher level wins a score tie, so e goes before b at index 1.
		assertEquals(1, Record.insertSorted(top, new ScoreEntry("e", 30, 2)));
		// f ties c, the fifth entry, so it would land sixth and -1 is returned.
		assertEquals(-1, Record.insertSorted(top, new ScoreEntry("f", 10, 1)));
		assertEquals("a 50 1 e 30 2 b 30 1 d 30 1 c 10 1", text(top));
	}

	@Test
	public void urlEncodeEscapesEveryByteOfTheUtf8Form() {
		assertEquals("", Record.urlEncode(""));
		// Every byte is escaped, letters included, in uppercase hex.
		assertEquals("%61%20%2F", Record.urlEncode("a /"));
		// é is two UTF-8 bytes, so it gets two escapes.
		assertEquals("%C3%A9", Record.urlEncode("\u00e9"));
	}

	@Test
	public void storeSlotKeepsDefaultsUntilWritten() throws Exception {
		ScoreEntry[] slot = { new ScoreEntry("x", 5, 1) };
		Record.readFromStore(0, slot);
		assertEquals("x 5 1", text(slot));
		Record.writeToStore(0, new ScoreEntry[] { new ScoreEntry("Dee", 70, 3) });
		// The store is opened again before reading, so the written slot is read back after a fresh
		// open.
		RecordManager.open(200, null, null);
		Record.readFromStore(0, slot);
		assertEquals("Dee 70 3", text(slot));
	}

	@Test
	public void wrapIndexWrapsOnceEachWay() {
		// Stepping below 0 wraps to count - 1, here 4, and stepping past 4 wraps to 0.
		assertEquals(4, Game.wrapIndex(0, -1, 5));
		assertEquals(0, Game.wrapIndex(4, 1, 5));
		assertEquals(3, Game.wrapIndex(2, 1, 5));
	}

	@Test
	public void shuffleKeepsAnArrayOfOneOrNone() {
		int[] one = { 7 };
		// Repeated shuffles of one element keep it, and an empty array must not throw.
		for (int i = 0; i < 5; i++)
			Game.shuffle(one);
		assertEquals(7, one[0]);
		Game.shuffle(new int[0]);
	}

	/** Stores a header with the given install and last-played times and opens the store again. */
	private static void header(long installed, long played) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Four longs make the 32-byte header: 200, 0, and then the install and last-played times
		// at bytes 16 and 24.
		out.writeLong(200);
		out.writeLong(0);
		out.writeLong(installed);
		out.writeLong(played);
		RecordStore store = RecordStore.openRecordStore("jms", false);
		store.setRecord(1, bytes.toByteArray(), 0, 32);
		store.closeRecordStore();
		// Opening again makes RecordManager read the rewritten header.
		RecordManager.open(200, null, null);
	}

	private static String text(Record[] records) {
		StringBuffer text = new StringBuffer();
		// Fields 0, 1 and 2 of each record are joined with spaces, for example "Bo 300 4".
		for (int i = 0; i < records.length; i++)
			text.append(i == 0 ? "" : " ").append(records[i].getField(0)).append(' ').append(records[i].getField(1))
					.append(' ').append(records[i].getField(2));
		return text.toString();
	}
}
