/*
 * Opens a URL through Connector and returns its data stream; the private constructor stops outside
 * code from creating instances.
 */
package io;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

public class UrlReader extends DataInputStream {
	public static DataInputStream openUrl(String url) throws IOException {
		return Connector.openDataInputStream(url);
	}

	private UrlReader() throws IOException {
		super(null);
	}
}
