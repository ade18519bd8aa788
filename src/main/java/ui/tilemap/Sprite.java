/*
 * Container that shows one Animation frame at its position and takes the frame's width and height
 * whenever the frame changes; nextFrame wraps from the last frame back to frame 0.
 */
package ui.tilemap;

import javax.microedition.lcdui.Graphics;

public class Sprite extends Container {
  protected Animation animation;
  int frame;

  public final Animation getAnimation() {
    return animation;
  }

  public void setAnimation(Animation animation) {
    if ((this.animation = animation) != null)
      setFrame(0);
  }

  public final int getFrame() {
    return frame;
  }

  /**
   * Needs a non-null animation and an index within its frames.
   */
  public void setFrame(int index) {
    frame = index;
    width = animation.getFrameWidth(frame);
    height = animation.getFrameHeight(frame);
  }

  public void nextFrame() {
    setFrame(animation.advanceIndex(frame, 1));
  }

  public void paint(Graphics g) {
    if (animation != null)
      animation.paint(g, frame, x, y);
  }

  public Sprite(Animation animation) {
    setAnimation(animation);
  }

}
