/*
 * Holds frames cut from one shared tile-sheet image, each with its own width, height and anchor,
 * in parallel arrays indexed by frame. load reads a four-byte header and one six-byte record per
 * frame, scaling positions and sizes by the tile size. paint then places a frame so that its
 * anchor lands on the given point, and the Cell clips the drawing to the frame's size.
 */
package ui.tilemap;

import io.RecordManager;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Animation {
  int[] frameWidths;
  int[] frameHeights;
  int[] anchorX;
  int[] anchorY;
  Cell[] cells;

  public int getFrameWidth(int frame) {
    return frameWidths[frame];
  }

  public int getFrameHeight(int frame) {
    return frameHeights[frame];
  }

  public int getFrameCount() {
    return cells.length;
  }

  public int advanceIndex(int index, int increment) {
    return Game.wrapIndex(index, increment, cells.length);
  }

  public void paint(Graphics g, int frame, int x, int y) {
    // The anchor is subtracted: painting a frame anchored at (4, 8) at (100, 50) puts its top-left
    // corner at (96, 42).
    cells[frame].draw(g, x - anchorX[frame], y - anchorY[frame], frameWidths[frame], frameHeights[frame]);
  }

  public static Animation load(TileMap map, String file, ProgressBar progress) throws IOException {
    Animation animation = new Animation();
    DataInputStream stream = RecordManager.openResource(file);
    try {
      byte tileWidth = stream.readByte();
      byte tileHeight = stream.readByte();
      stream.readByte(); // 未使用
      byte frames = stream.readByte();
      animation.frameWidths = new int[frames];
      animation.frameHeights = new int[frames];
      animation.anchorX = new int[frames];
      animation.anchorY = new int[frames];
      animation.cells = new Cell[frames];
      for (int i = 0; i < frames; i++) {
        Cell cell = animation.cells[i] = new Cell();
        // Offsets are read unsigned (0 to 255 tiles), while sizes and anchors are signed; with
        // 8-pixel tiles, an offset byte of 3 gives 24 pixels.
        cell.offsetX = tileWidth * (stream.readByte() & 0xff);
        cell.offsetY = tileHeight * (stream.readByte() & 0xff);
        animation.frameWidths[i] = tileWidth * stream.readByte();
        animation.frameHeights[i] = tileHeight * stream.readByte();
        animation.anchorX[i] = stream.readByte();
        animation.anchorY[i] = stream.readByte();
        animation.cells[i].image = map.image;
        if (progress != null)
          progress.increment(animation);
      }
    } finally {
      stream.close();
    }
    return animation;
  }

  private Animation() {
  }

}
