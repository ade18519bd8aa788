/*
 * Base for fixed-shape records that can be ranked in a sorted array, saved to and restored from
 * the persistent data block, or exchanged with a web server as query strings. Subclasses supply
 * field access, ordering and the binary format, while the static helpers work on whole arrays.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Record {
	public abstract String getField(int id);
	public abstract String toQueryString();

	protected abstract int compareTo(Object obj);
	protected abstract void readFrom(DataInputStream in) throws IOException;
	protected abstract void writeTo(DataOutputStream out) throws IOException;

	public static int insertSorted(Record[] records, Record record) {
		// The array keeps its length: the tail shifts right one slot and the last element falls
		// off, so inserting at 2 of five moves slots 2 and 3 to 3 and 4.
		for (int i = 0; i < records.length; i += 1) {
			// Strictly less, so a record that ranks equal goes after the existing one.
			if (record.compareTo(records[i]) < 0) {
				System.arraycopy(records, i, records, i + 1, records.length - i - 1);
				records[i] = record;
				return i;
			}
		}
		return -1;
	}

	public static void readRecords(String url, Record[] records) throws IOException {
		DataInputStream in = UrlReader.openUrl(url);
		try {
			for (int i = 0; i < records.length; i += 1)
				records[i].readFrom(in);
		} finally {
			in.close();
		}
	}

	public static void writeRecord(String url, Record record) throws IOException {
		// The record travels as the query appended to url, and the response is closed unread.
		DataInputStream in = UrlReader.openUrl(new StringBuffer().append(url).append(record.toQueryString()).toString());
		in.close();
	}

	public static void readFromStore(int offset, Record[] records) throws IOException {
		DataInputStream in = RecordManager.openReader(offset);
		try {
			// A leading true flag marks a written block; a fresh all-zero block reads false and
			// leaves the records as they were.
			if (in.readBoolean())
				for (int i = 0; i < records.length; i += 1)
					records[i].readFrom(in);
		} finally {
			in.close();
		}
	}

	public static void writeToStore(int offset, Record[] records) throws IOException {
		DataOutputStream out = RecordManager.openWriter(offset);
		try {
			out.writeBoolean(true);
			for (int i = 0; i < records.length; i += 1)
				records[i].writeTo(out);
			out.flush();
		} finally {
			out.close();
		}
	}

	public static String urlEncode(String text) {
		StringBuffer encoded = new StringBuffer();
		ByteArrayOutputStream rawByte = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawByte);
		try {
			out.writeUTF(text);
		} catch (Exception e) { }
		byte[] byteStream = rawByte.toByteArray();
		// Skips the two-byte length that writeUTF puts first and turns every remaining byte into
		// %XX, so "Al" becomes "%41%6C".
		for (int i = 2; i < byteStream.length; i += 1) {
			encoded.append('%');
			{
				int c, hex;
				hex = ((byteStream[i] >> 4) & 0xf);
				if (hex < 10)
					c = '0' + hex;
				else
					c = 'A' + hex - 10;
				encoded.append((char)c);
			}
			{
				int c, hex;
				hex = (byteStream[i] & 0xf);
				if (hex < 10)
					c = '0' + hex;
				else
					c = 'A' + hex - 10;
				encoded.append((char)c);
			}
		}
		rawByte.reset();
		return encoded.toString();
	}
}
