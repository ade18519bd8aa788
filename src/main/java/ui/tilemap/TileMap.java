/*
 * Loads a grid of tile indices from a resource and draws the part of it that the origin and
 * maximum size expose. Each byte in cells picks an entry of tiles, and each Cell draws a region of
 * the shared image. readHeader sets the grid and pixel sizes for both loaders; loadShared reuses
 * another map's tiles and image.
 */
package ui.tilemap;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import io.RecordManager;

public class TileMap extends Container {

	private int columns;
	private int rows;
	private byte[] cells;

	private Cell[] tiles;
	private int cellWidth;
	private int cellHeight;

	Image image;

	/**
	 * Draws the tiles that cover the visible area, offset by the origin.
	 */
	public void paint(Graphics g) {
		// With originX -20 and cellWidth 16, firstX is -1 and offsetX is 4, as Java division and
		// remainder truncate toward zero.
		int firstX = originX / cellWidth;
		int firstY = originY / cellHeight;
		int offsetX = -(originX % cellWidth);
		int offsetY = -(originY % cellHeight);
		int maxX = maxWidth;
		int maxY = maxHeight;

		// For that example, offsetX becomes 20 and firstX 0, so column 0 is drawn 20 pixels in.
		if (firstX < 0) {
			offsetX -= firstX * cellWidth;
			firstX = 0;
		}
		if (firstY < 0) {
			offsetY -= firstY * cellHeight;
			firstY = 0;
		}
		for (int row = firstY, y = offsetY; (y < maxY) && (rows > row); row++, y += cellHeight) {
			for (int column = firstX, i = columns * row + column, x = offsetX; (x < maxX) && (columns > column); column++, i++, x += cellWidth) {
				// The mask turns the signed byte into 0 to 255.
				int index = cells[i] & 0xff;

				// 0xff marks an empty cell
				if (index == 0xff) {
					continue;
				}

				tiles[index].draw(g, x, y, cellWidth, cellHeight);
			}
		}
	}

	static private TileMap readHeader(DataInputStream in) throws IOException {
		final TileMap mp = new TileMap();

		mp.cellWidth = in.readByte();
		mp.cellHeight = in.readByte();
		mp.columns = in.readShort();
		mp.rows = in.readShort();
		// Pixel size is cell size times cell count.
		mp.width = mp.cellWidth * mp.columns;
		mp.height = mp.cellHeight * mp.rows;

		return mp;
	}

	public static TileMap load(String path, ProgressBar progress) throws IOException {
		final DataInputStream in = RecordManager.openResource(path);

		TileMap mp;

		try {
			mp = readHeader(in);
			// The string is read and dropped so the stream reaches the boolean flag.
			in.readUTF();
			mp.image = RecordManager.loadImage(path);

			final int count = mp.columns * mp.rows;
			int x = 0;
			int y = 0;

			if (in.readBoolean()) {
				mp.tiles = new Cell[count];
				mp.cells = new byte[count];

				for (int i = 0; i < count; i++) {
					final Cell cell = mp.tiles[i] = new Cell();

					mp.cells[i] = in.readByte();
					cell.offsetX = x;
					cell.offsetY = y;

					// With cellWidth 16 and 4 columns, offsets run 0, 16, 32, 48, then wrap to the
					// next row.
					if ((x += mp.cellWidth) >= mp.width) {
						x = 0;
						y += mp.cellHeight;
					}
					cell.image = mp.image;

					if (progress != null) {
						progress.increment(mp);
					}
				}
			}
		} finally {
			in.close();
		}
		return mp;
	}

	/**
	 * Creates a tile map which shares tiles with an existing map.
	 */
	public static TileMap loadShared(TileMap parent, String path, ProgressBar progress) throws IOException {
		final DataInputStream in = RecordManager.openResource(path);

		TileMap mp;

		try {
			mp = readHeader(in);
			// Both maps now hold the same tiles array.
			mp.tiles = parent.tiles;
			mp.image = parent.image;
			mp.cells = new byte[mp.columns * mp.rows];
			// readFully needs exactly columns times rows bytes, or it throws EOFException.
			in.readFully(mp.cells);

			if (progress != null) {
				progress.increment(mp);
			}
		} finally {
			in.close();
		}
		return mp;
	}


}
