/*
 * Draws one frame by clipping to the frame's rectangle and shifting the whole image by the offset,
 * so only that region shows.
 */
package ui.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 单元格表示图像中的一个矩形区域。
 * 
 */
public final class Cell {
  /**
   * 对象所属的图像。
   */
  Image image;

  /**
   * 帧图像的左上角的x坐标。帧宽度是存储在动画类中一个共同的数组。
   */
  int offsetX;

  /**
   * 帧图像的左上角的y坐标。帧高度是存储在动画类中一个共同的数组
   */
  int offsetY;

  /**
   * 将此单元格绘制在给定的Graphics上的(x, y)处，并裁剪为给定的宽、高。
   */
  public void draw(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
    // With offset (24, 16), drawing at (50, 50) places the image corner at (26, 34).
    graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
  }

}
