/*
 * Node of a scene tree with ordered children, a position, a size, a visibility flag and an origin
 * that scrolls its children. paintChildren draws children from last to first, so index 0 ends on
 * top. Each visible child paints itself and then its own children, with the graphics translated by
 * the child's position minus the parent's origin. The translation and clip are restored
 * afterwards.
 */
package ui.tilemap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 基本对象，表示场景树中的节点。
 * 
 */
public class Container {
  private Vector children = new Vector();

  protected int originX;

  protected int originY;

  protected int maxWidth;

  protected int maxHeight;

  protected int x;

  protected int y;

  protected int width;

  protected int height;

  protected boolean visible = true;

  /** 背景地图 */
  private TileMap map;

  public Container() {
    // Origin (0, 0) and bounds of Integer.MAX_VALUE leave children unscrolled and unbounded.
    setBounds(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * 以给定的宽、高创建容器
  */
  Container(int width, int height) {
    this();
    this.width = width;
    this.height = height;
  }

  ///
  /// 场景树管理
  ///
  /// ///////////////////////////////////////////////////////////////////////////

  public void addChild(Container child) {
    children.addElement(child);
  }

  /**
   * Any earlier copy is removed first so the child appears once, and the index counts positions
   * after that removal.
   */
  public void insertChild(Container child, int index) {
    // 先移除已有的同一子节点
    removeChild(child);
    // 插入到指定位置
    children.insertElementAt(child, index);
  }

  public void removeChild(Container child) {
    children.removeElement(child);
  }

  /**
   * 设置背景地图：它作为最后一个子节点绘制在其他子节点之下，再次设置时替换原来的地图。
   */
  public void setMap(TileMap map) {
    removeChild(this.map);
    addChild(this.map = map);
  }

  public Container getChild(int index) {
    return (Container) children.elementAt(index);
  }

  public int getChildCount() {
    return children.size();
  }

  ///
  /// RENDERING
  ///
  ///////////////////////////////////////////////////////////////////////////

  public final void paintChildren(Graphics graphics, int x, int y) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    // Called with position (20, 5) on a node whose origin is (10, 0), this translates by (10, 5).
    x -= originX;
    y -= originY;
    graphics.translate(x, y);
    for (int i = children.size(); --i >= 0;) {
      Container child = (Container) children.elementAt(i);
      if (child.visible) {
        child.paint(graphics);
        child.paintChildren(graphics, child.x, child.y);
      }
    }
    // Undoing the translation and resetting the saved clip is needed because a child's paint, such
    // as Cell.draw, narrows the clip.
    graphics.translate(-x, -y);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public void paint(Graphics graphics) {
  }

  ///
  /// 几何管理
  ///////////////////////////////////////////////////////////////////////////

  public void setBounds(int originX, int originY, int maxWidth, int maxHeight) {
    this.originX = originX;
    this.originY = originY;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void moveBy(int deltaX, int deltaY) {
    this.x += deltaX;
    this.y += deltaY;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final boolean isVisible() {
    return visible;
  }

}
