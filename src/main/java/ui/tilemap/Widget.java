/*
 * Builds a tree of UI widgets from a binary resource and draws them. load reads a root record, a
 * one-byte child count and that many child records, and each record's flag bits decide which
 * optional fields follow. initControl then turns each widget's animation names into Animation
 * objects shared through Game.cache, or, with flag 0x8000, into form items. activate swaps widgets
 * between normal and selected animation, frame and colours; animate steps frames marked 0x400;
 * paint draws background, frame or nine-patch, and text as the flags ask.
 */
package ui.tilemap;

import io.RecordManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Widget extends Sprite {
  /** x偏移 */
  int offsetX;

  /** y偏移 */
  int offsetY;

  /** 正常状态动画 */
  Object normalAnimation;

  /** 正常状态帧 */
  int normalFrame;

  /** 选择状态动画 */
  Object selectedAnimation;

  /** 选择状态帧 */
  int selectedFrame;

  /** 文本列表 */
  String[] texts;

  /** 对齐方式 */
  int alignment;

  /** x填充 */
  int paddingX;

  /** y填充 */
  int paddingY;

  /** 背景颜色 */
  int backgroundColor;

  /** 正常状态背景颜色 */
  int normalBackgroundColor;

  /** 选择状态背景颜色 */
  int selectedBackgroundColor;

  /** 前景颜色 */
  int foregroundColor;

  /** 正常状态前景颜色 */
  int normalForegroundColor;

  /** 选择状态前景颜色 */
  int selectedForegroundColor;

  /** 类型 */
  int type;

  /** 标记 */
  int flags;

  /** 对应的FORM的item */
  Object item;

  /** 选项索引 */
  int optionIndex;

  /** 选项列表 */
  String[] options;

  /** 小部件注册表 */
  Vector registry;

  /** 当前活动的小部件 */
  Widget activeWidget;

  /** 选择器的目标部件 */
  Widget targetWidget;

  String title;

  /** FORM的底部说明 */
  String footer;

  /**
   * 设置当前小部件的文本。如果<code>string</code>是<code>null</code>，只读取文本。
   * 没有表单项时返回第一行文本(若有)；设置表单项的文本后返回空字符串。
   * 
   * @param string 新文本，或<code>null</code>
   * @return 当前对应的文本
   */
  public String text(String string) {
    // Without a form item, a non-null string replaces all lines with one, and the first line is
    // returned, or "" when there are no lines.
    if (item == null) {
      if (string != null)
        texts = new String[] { string };
      if (texts != null)
        return texts[0];
    } else {
      // Reading gives a string item's label or a text field's string; writing handles only types 4
      // and 2, and other types ignore the string.
      if (string == null)
        return (item instanceof StringItem) ? ((StringItem) item).getLabel() : ((TextField) item).getString();
      if (type == 4) // 文本框
        ((TextField) item).setString(string);
      else if (type == 2) // 字符串项
        ((StringItem) item).setText(string);
    }
    return "";
  }

  /**
   * 设置选择小部件将填充目标小部件的新文本选项。
   */
  public void setOptions(String[] options) {
    this.options = options;
  }

  /**
   * 切换当前活动的小部件。原来的活动部件恢复正常状态的动画、帧和颜色，新的活动部件使用选择状态的动画、帧和颜色。
   * 如果新的活动部件是选择器，它的选项会填入目标部件。
   * 
   * @param active 新的活动部件(null表示重置)
  */
  void activate(Widget active) {
    if (activeWidget != active) {
      // 重置当前的活跃的对象
      if (activeWidget != null) {
        // The casts rely on load having replaced the animation names read from the stream with
        // Animation objects.
        activeWidget.animation = (Animation) activeWidget.normalAnimation;
        activeWidget.frame = activeWidget.normalFrame;
        activeWidget.foregroundColor = activeWidget.normalForegroundColor;
        activeWidget.backgroundColor = activeWidget.normalBackgroundColor;
      }
      activeWidget = active;
      if (active != null) {
        active.animation = (Animation) active.selectedAnimation;
        active.frame = active.selectedFrame;
        active.foregroundColor = active.selectedForegroundColor;
        activeWidget.backgroundColor = activeWidget.selectedBackgroundColor;
        // Flag 4 marks a selector; its options become the lines of the target text box registered
        // through flag 0x200.
        if ((active.flags & 4) != 0) {
          if (targetWidget != null)
            targetWidget.texts = active.options;
        }
      }
    }
  }

  /**
   * 推进带动画标记(0x400)的小部件及其所有子部件的帧。
   * 
   * @return 是否有小部件推进了帧
   */
  boolean animate() {
    boolean animated = false;
    if ((flags & 0x400) != 0) {
      nextFrame();
      animated = true;
    }
    // The |= operator is not short-circuit, so every child is advanced even when an earlier one
    // already was; each child must be a Widget.
    int i = getChildCount();
    while (--i >= 0)
      animated |= ((Widget) getChild(i)).animate();
    return animated;
  }

  public void paint(Graphics g) {
    if ((flags & 8) != 0) {
      g.setColor(backgroundColor);
      g.fillRect(x, y, width, height);
    }
    // 0x1000: 用动画的九个帧平铺整个区域
    if ((flags & 0x1000) != 0)
      Game.drawNinePatch(g, animation, x + offsetX, y + offsetY, width, height);
    else if (animation != null)
      animation.paint(g, frame, x + offsetX, y + offsetY);
    // Cell.draw narrowed the clip to the frame, so the clip is widened to the screen before the
    // text is drawn.
    Game.clipToScreen(g);
    if ((flags & 1) != 0) {
      g.setColor(foregroundColor);
      // The text box is inset by padding on both sides: width 80 with paddingX 4 leaves 72.
      Game.drawText(g, texts, x + paddingX, y + paddingY, width - 2 * paddingX, height - 2 * paddingY, alignment);
    }
  }

  /**
   * 从流中读取一个小部件。目标文本框注册到父部件，带0x800标记的小部件加入父部件的注册表。
   */
  private static Widget readWidget(Widget parent, DataInputStream stream) throws IOException {
    Widget widget = new Widget();
    // Record layout: a type byte, x, y, width and height shorts, a flags short, then optional
    // blocks in a fixed order (flags 8, 0x10, 1, 2, 4, then type 0); reading them in another order
    // would misalign every later field.
    widget.type = stream.readByte();
    widget.x = stream.readShort();
    widget.y = stream.readShort();
    widget.width = stream.readShort();
    widget.height = stream.readShort();
    // readShort sign-extends, so a record with bit 0x8000 gives a negative flags int, and the bit
    // tests still work.
    short flags = (short) (widget.flags = stream.readShort());
    if ((flags & 8) != 0) {
      widget.normalBackgroundColor = widget.backgroundColor = stream.readInt();
      widget.selectedBackgroundColor = stream.readInt();
    }
    if ((flags & 0x10) != 0) // 未使用
      stream.readUTF();
    if ((flags & 1) != 0) {
      widget.texts = new String[stream.readByte()];
      for (int i = 0; i < widget.texts.length; i++)
        widget.texts[i] = stream.readUTF();
      widget.normalForegroundColor = widget.foregroundColor = stream.readInt();
      widget.selectedForegroundColor = stream.readInt();
      stream.readInt();
      widget.alignment = stream.readByte();
      widget.paddingX = stream.readByte();
      widget.paddingY = stream.readByte();
    }
    if ((flags & 2) != 0) {
      // Animation names are held as strings here until initControl replaces them.
      widget.normalAnimation = stream.readUTF();
      widget.normalFrame = widget.frame = stream.readByte();
      widget.selectedAnimation = stream.readUTF();
      widget.selectedFrame = stream.readByte();
      stream.readUTF(); // 未使用
      stream.readByte(); // 未使用
      widget.offsetX = stream.readByte();
      widget.offsetY = stream.readByte();
    }
    // 选择器：选项索引和选项列表
    if ((flags & 4) != 0) {
      widget.optionIndex = stream.readByte();
      widget.options = new String[stream.readByte()];
      for (int i = 0; i < widget.options.length; i++)
        widget.options[i] = stream.readUTF();
    }
    // form的header和footer
    if (widget.type == 0) {
      widget.title = stream.readUTF();
      widget.footer = stream.readUTF();
    }
    // The root is read with a null parent, so only child records may carry flags 0x200 or 0x800.
    if ((flags & 0x200) != 0) { // 这是一个目标文本框部件
      parent.targetWidget = widget; // 注册目标文本框到parent
    }
    if ((flags & 0x800) != 0) {
      parent.registry.addElement(widget); // 注册到parent的小部件注册表
    }
    return widget;
  }

  /**
   * 从资源文件读取小部件树：先读取根部件和它的子部件，然后初始化它们的动画或表单项。
   * 
   * @param map 提供动画图像的地图
   * @param file 资源文件名
   * @param progress 进度条，可以为null
   * @return 根部件
   */
  public static Widget load(TileMap map, String file, ProgressBar progress) throws IOException {
    Widget widget = null;
    DataInputStream stream = RecordManager.openResource(file);
    try {
      widget = readWidget(null, stream);
      int i = stream.readByte();
      // The registry must exist before the children are read, since readWidget adds flagged ones
      // to it; children's own children are not read, so the tree has two levels.
      widget.registry = new Vector(i);
      // 读取子部件
      while (--i >= 0) {
        Widget target = readWidget(widget, stream);
        widget.addChild(target);
        if (progress != null)
          progress.increment(target);
      }
    } finally {
      stream.close();
      stream = null;
      System.gc();
    }
    // Init top first, then widgets
    initControl(null, widget, map, progress);
    for (int i = 0; i < widget.getChildCount(); i++)
      initControl(widget, (Widget) widget.getChild(i), map, progress);
    return widget;
  }

  private static Object loadResource(TileMap map, Object obj, int type, ProgressBar progress) throws IOException {
    Object loaded;
    if (obj == null)
      return null;
    // Keyed by resource name, so widgets that share an animation file load it once until
    // Game.clearCache.
    if ((loaded = Game.cache.get(obj)) == null) {
      if (type == 1) // 动画
        loaded = Animation.load(map, (String) obj, progress);
      Game.cache.put(obj, loaded);
    }
    return loaded;
  }

  /**
   * Initialize a Widget. 普通小部件加载动画；表单项小部件创建对应的FORM item并加入父部件的Form。
   */
  private static void initControl(Widget parent, Widget widget, TileMap map, ProgressBar progress) throws IOException {
    if ((widget.flags & 0x8000) == 0) {
      // The normal animation also becomes the current one, matching the frame set when reading.
      widget.normalAnimation = widget.animation = (Animation) loadResource(map, widget.normalAnimation, 1, progress);
      widget.selectedAnimation = loadResource(map, widget.selectedAnimation, 1, progress);
    } else {
      // The first text line, or "" when there is none, becomes a string item's label.
      String text = (widget.texts == null || widget.texts.length == 0) ? "" : widget.texts[0];
      Form form = (parent == null) ? null : (Form) parent.item;
      switch (widget.type) {
        // A type-0 widget gets its own Form and is not appended anywhere.
        case 0:
          widget.item = new Form(null);
          return;
        case 1:
        case 2:
          widget.item = new StringItem(text, null);
          break;
        // Types 3 and 5 get no item and are not appended.
        case 3:
        case 5:
          return;
        case 4:
          widget.item = new TextField(null, null, 5, TextField.ANY);
          break;
        default:
          break;
      }
      form.append((Item) widget.item);
    }
  }

  protected Widget() {
    super(null);
  }

}
