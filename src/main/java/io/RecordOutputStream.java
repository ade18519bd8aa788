/*
 * Buffers writes in memory. close copies them into a cached record array at the given offset and
 * rewrites that whole record in the "jms" store, so nothing reaches the store until close.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class RecordOutputStream extends DataOutputStream {
	ByteArrayOutputStream buffer;
	int recordId;
	byte[] recordBytes;
	int offset;

	protected static DataOutputStream open(int recordId, byte[] recordBytes, int offset) {
		return new RecordOutputStream(new ByteArrayOutputStream(), recordId, recordBytes, offset);
	}

	public void close() throws IOException {
		try {
			byte[] bytes = buffer.toByteArray();
			// Bytes that run past the end of recordBytes make arraycopy throw
			// IndexOutOfBoundsException.
			System.arraycopy(bytes, 0, recordBytes, offset, bytes.length);
			RecordStore store = RecordStore.openRecordStore("jms", false);
			try {
				store.setRecord(recordId, recordBytes, 0, recordBytes.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}

	private RecordOutputStream(ByteArrayOutputStream buffer, int recordId, byte[] recordBytes, int offset) {
		super(buffer);
		this.buffer = buffer;
		this.recordId = recordId;
		this.recordBytes = recordBytes;
		this.offset = offset;
	}
}
