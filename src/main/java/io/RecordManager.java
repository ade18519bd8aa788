/*
 * Keeps the game's persistent state in the "jms" record store as two records: record 1 is a
 * 32-byte header holding install and last-played times, and record 2 is a data block of dataSize
 * bytes. open creates or loads both into static arrays, which openReader, openWriter and touch
 * then use, so open must run first. It also reads classpath resources as raw bytes, string tables,
 * images and sounds.
 */
package io;

import ui.tilemap.ProgressBar;
import ui.tilemap.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordManager {
	static byte[] headerBytes, dataBytes;
	static int dataSize;
	static long startTime;
	static long lastTime;

	public static void open(int dataSize, String warnMessage, ProgressBar pb) throws IOException {
		try {
			RecordStore s = RecordStore.openRecordStore("jms", true);
			try {
				// Fewer than two records means a new store, so both records are created and the
				// data block starts as zero bytes.
				if (s.getNumRecords() < 2) {
					// header record, with timestamp for validation
					ByteArrayOutputStream header = new ByteArrayOutputStream(32);
					startTime = lastTime = System.currentTimeMillis();
					// The header is four longs at 0, 8, 16 and 24: data size, zero, install time
					// and last played time. It is written here, as the store is already open.
					DataOutputStream out = new DataOutputStream(header);
					try {
						out.writeLong(dataSize);
						out.writeLong(0);
						// date of installation
						out.writeLong(startTime);
						// last time played, to prevent clock rollback
						out.writeLong(lastTime);
						out.flush();
					} finally {
						out.close();
					}
					headerBytes = header.toByteArray();
					s.addRecord(headerBytes, 0, 32);
					// game state data
					RecordManager.dataSize = dataSize;
					dataBytes = new byte[RecordManager.dataSize];
					s.addRecord(dataBytes, 0, RecordManager.dataSize);
				} else {
					headerBytes = s.getRecord(1);
					dataBytes = s.getRecord(2);
					RecordManager.dataSize = dataSize;
					// Only the two times at header offsets 16 and 24 are read back; the size
					// passed to open is kept instead of the stored one.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(headerBytes, 16, 16));
					try {
						startTime = in.readLong();
						lastTime = in.readLong();
					} finally {
						in.close();
					}
				}
			} finally {
				s.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}

	public static void touch(boolean installing) throws IOException {
		lastTime = System.currentTimeMillis();
		if (installing) {
			// installing resets startTime in memory only; just lastTime is written, at header
			// offset 24.
			startTime = lastTime;
		}
		DataOutputStream out = RecordOutputStream.open(1, headerBytes, 24);
		try {
			out.writeLong(lastTime);
			out.flush();
		} finally {
			out.close();
		}
	}

	public static boolean isExpired(long period) {
		long now = System.currentTimeMillis();
		// Expired when the clock is earlier than lastTime, or more than period days have passed
		// since install; a period of 30 gives 2,592,000,000 ms.
		return now < lastTime || now - startTime > period * 1000L * 60L * 60L * 24L;
	}

	public static DataOutputStream openWriter(int offset) throws IOException {
		return RecordOutputStream.open(2, dataBytes, offset);
	}

	public static DataInputStream openReader(int offset) throws IOException {
		// Reads from offset to the end of the block; offset 30 in a 200-byte block leaves 170
		// bytes.
		return new DataInputStream(new ByteArrayInputStream(dataBytes, offset, dataSize - offset));
	}

	public static DataInputStream openResource(String name) throws IOException {
		return new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
	}

	public static byte[] readResource(String name) throws IOException {
		InputStream in = openResource(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) != -1)
				out.write(b);
			out.flush();
			return out.toByteArray();
		} finally {
			in.close();
			out.close();
		}
	}

	public static String[] readStrings(String name) throws IOException {
		DataInputStream in = openResource(name);
		String[] strings;
		try {
			// A string table is a short count followed by that many writeUTF strings.
			int n = in.readShort();
			strings = new String[n];
			for (int i = 0; i < n; i += 1)
				strings[i] = in.readUTF();
		} finally {
			in.close();
		}
		return strings;
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
	}

	public static SoundPlayer[] loadSounds(String name, ProgressBar pb) throws IOException {
		String[] soundNames = readStrings(name);
		SoundPlayer[] sounds =  new SoundPlayer[soundNames.length];
		for(int i=0;i<soundNames.length;i++){
			sounds[i] = SoundPlayer.load(soundNames[i]);
			// Each sound is reported to the progress bar as it loads.
			if (pb != null)
					pb.increment(sounds[i]);
		}
		return sounds;
	}

}
