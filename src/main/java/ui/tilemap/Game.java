package ui.tilemap;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏是运行特定的功能代码实体并管理游戏在屏幕上的输入和输出。
 * 
 */
public class Game implements Runnable, CommandListener {
  protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /** 当前使用的字体 */
  protected static Font font = defaultFont;

  private static volatile long lastTime;

  public static Display display;

  private static MIDlet midlet;

  public static Canvas canvas;

  /** 画布宽度 */
  protected static int screenWidth;

  /** 画布高度 */
  protected static int screenHeight;

  /** 当前游戏状态 */
  protected static Game current;

  /** 覆盖在画布上的游戏对象。它在当前游戏之后绘制 */
  protected static Game overlay;

  /** Game.run()的状态枚举 */
  protected static final int STATE_STOPPED = 0;

  protected static final int STATE_RUNNING = 1;

  protected static final int STATE_PAUSED = 2;

  protected static volatile int runState;

  /** ok 命令 */
  protected static Command okCommand;

  /** cancel 命令 */
  protected static Command cancelCommand;

  protected String name;

  protected String subtitle;

  protected int level;

  protected volatile int keyCode = 0;

  protected volatile int gameAction = 0;

  private static Random random = new Random(System.currentTimeMillis());

  static Hashtable cache = new Hashtable();

  /**
   * 按键按下时记录按键。此方法由GameCanvas调用
  */
  protected void setKey(int code, int action) {
    keyCode = code;
    gameAction = action;
  }

  protected void keyReleased(int code, int action) {
  }

  protected void resetKeys() {
    keyCode = 0;
    gameAction = 0;
  }

  protected void onStateChanged() {
  }

  protected void paint(Graphics g) {

  }

  /**
   * 子类重写此方法来执行游戏逻辑。
   * 
   * @return 下一个要执行的游戏状态，或null终止执行
  */
  protected Game nextState() throws Exception {
    return null;
  }

  /**
   * 显示一个包含消息参数的警报
   * @param message 提示信息
   * 
   */
  public static void showAlert(String message) {
    Alert alert = new Alert("讯息", message, null, AlertType.INFO);
    display.setCurrent(alert);
    // Blocks the caller for six seconds so the alert stays up; run() relies on this before it
    // exits.
    sleep(6000);
  }

  ///////////////////////////////////////////////////////////////////////////
  /// STATIC MANAGEMENT
  ///

  /**
   * Initializes the framework: the Display instance, the MIDlet, the canvas and the screen size.
   * 初始化框架，即显示实例、MIDlet、画布和屏幕尺寸
   * 
   * @param m the MIDlet instance that runs the framework
   */
  public static void init(MIDlet m) {
    display = Display.getDisplay(m);
    midlet = m;
    canvas = new GameCanvas();
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
  }

  public static int getRunState() {
    return runState;
  }

  public static void setState(int state) {
    // onStateChanged runs even when the state does not actually change.
    runState = state;
    Game game = current;
    if (game != null)
      game.onStateChanged();
  }

  public static void sleep(long delay) {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException e) {
    }
  }

  /**
   * This method should be called once per frame passing the duration in ms of the frame. The duration of each frame
   * is fixed and the method sleeps enough to get the fixed framerate. If the last frame took more than the fixed
   * duration, the method only sleeps 10 ms. While paused, the method waits until the state changes.
   * 
   * @param duration 帧时长(毫秒)
   * @return true if the calling thread is runing, false if the application should exit
   */
  public static boolean tick(long duration) {
    // Time spent since the previous tick is subtracted; e.g. duration 50 with 30 ms elapsed sleeps
    // 20. While paused it polls every 100 ms and never returns until running or stopped.
    while (true)
      switch (runState) {
        case STATE_STOPPED:
          return false;

        case STATE_RUNNING:
          repaint();
          duration -= System.currentTimeMillis() - lastTime;
          if (duration > 0)
            sleep(duration);
          else
            sleep(10);
          lastTime = System.currentTimeMillis();
          return true;

        case STATE_PAUSED:
          sleep(100);
      }
  }

  public static void clipToScreen(Graphics g) {
    // The clip is in translated coordinates, so subtracting the translation covers the whole
    // screen wherever the origin is.
    g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
  }

  public static void repaint() {
    canvas.repaint();
    // serviceRepaints blocks until the pending paint is done, so the frame is drawn when this
    // returns.
    canvas.serviceRepaints();
  }

  ///
  /// INSTANCE MANAGEMENT
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Get the displayable component for which the framework was initialized.
   */
  public Displayable getDisplayable() {
    return canvas;
  }

  /**
   * Modify the title and subtitle of the calling game. A null argument is ignored, an empty one clears the value.
   * 
   * @param name
   * @param subtitle
   */
  public void setTitle(String name, String subtitle) {
    // A null argument keeps the value, and an empty one clears it.
    if (name != null)
      this.name = (name.length() == 0) ? null : name;
    if (subtitle != null)
      this.subtitle = (subtitle.length() == 0) ? null : subtitle;
    if (current == this)
      show();
  }

  /**
   * Run the calling game in the foreground.
   * 
   */
  protected void show() {
    resetKeys();
    display.setCurrent(canvas);
  }

  ///////////////////////////////////////////////////////////////////////////
  /// 游戏流程

  public static void setOverlay(Game overlay) {
    Game.overlay = overlay;
    repaint();
  }

  /**
   * 运行新游戏。如果还没有当前游戏，新游戏成为当前游戏并启动游戏线程；否则在调用者的线程中调用新游戏的nextState()一次，然后恢复原来的游戏。
   * 
   * @param game 新的游戏
   */
  public static void push(Game game) throws Exception {
    // The first push starts a thread running run(); later pushes run the pushed game's nextState
    // once on the caller's thread, then restore the parent.
    if (current == null) {
      // 启动之初
      game.show();
      current = game;
      new Thread(new Game()).start();
    } else {
      // Push
      Game parent = current;
      game.show();
      current = game;
      game.nextState();
      // 恢复原来的游戏
      parent.show();
      current = parent;
    }
    display.setCurrent(current.getDisplayable());
  }

  /**
   * 按nextState()返回的顺序依次运行游戏状态，直到停止或返回null，然后退出应用。
   * 
   */
  public void run() {
    runState = STATE_RUNNING;
    try {
      // Each step replaces current with the state it returns; any Throwable is shown as an alert
      // before exit.
      while (runState != STATE_STOPPED && (current = current.nextState()) != null)
        ;
    } catch (Throwable t) {
      showAlert(t.toString());
    }
    exit();
  }

  public static void clearCache() {
    cache.clear();
    // A fresh table drops the old table's grown capacity.
    cache = new Hashtable();
    System.gc();
  }

  public void commandAction(Command c, Displayable d) {
    // Commands only set keyCode; gameAction is left unchanged.
    if (c == okCommand)
      keyCode = GameCanvas.KEY_SOFTKEY1;
    else if (c == cancelCommand)
      keyCode = GameCanvas.KEY_SOFTKEY2;
  }

  ///
  /// GAME LEVEL
  ///////////////////////////////////////////////////////////////////////////

  public void setLevel(int level) {
    this.level = level;
  }

  ///
  /// GENERAL
  ///////////////////////////////////////////////////////////////////////////

  public static Font getFont() {
    return font;
  }

  public static Font getDefaultFont() {
    return defaultFont;
  }

  public static void exit() {
    runState = STATE_STOPPED;
    SoundPlayer.stop();
    midlet.notifyDestroyed();
  }

  ///
  /// TEXT RENDERING
  ///
  ///////////////////////////////////////////////////////////////////////////

  public static void drawText(Graphics g, String[] lines, int x, int y, int w, int h, int alignment) {
    g.setFont(font);

    // Each line adds 2 pixels of spacing. The first baseline is one line height below y, and lines
    // starting at or past y + h are skipped.
    int fontHeight = font.getHeight() + 2;
    int lineY = y;
    for (int i = 0; i < lines.length && lineY < y + h; i++) {
      int aw = w - font.stringWidth(lines[i]);
      // alignment: Graphics.HCENTER 居中，0 左对齐，其余右对齐
      int ax = (alignment == Graphics.HCENTER) ? aw >> 1 : (alignment == 0 ? 0 : aw);
      lineY += fontHeight;
      g.drawString(lines[i], x + ax, lineY, Graphics.BASELINE | Graphics.LEFT);
    }
  }

  /**
   * 用动画的前九个帧平铺矩形：帧0-2为首行，3-5为中间行，6-8为末行，每行依次为左、中、右。
   */
  public static void drawNinePatch(Graphics g, Animation animation, int x, int y, int w, int h) {
    // All tiles use frame 0's size, and leftover pixels stay unpainted; e.g. w 50 with 16-pixel
    // tiles gives 3 columns. A single row or column uses only the top or left pieces.
    int tileWidth = animation.frameWidths[0];
    int tileHeight = animation.frameHeights[0];
    int columns = w / tileWidth;
    int rows = h / tileHeight;
    for (int row = 0; row < rows; row++) {
      int rowFrame;
      if (row == 0)
        rowFrame = 0;
      else if (row == rows - 1)
        rowFrame = 6;
      else
        rowFrame = 3;
      for (int column = 0; column < columns; column++) {
        int columnFrame;
        if (column == 0)
          columnFrame = 0;
        else if (column == columns - 1)
          columnFrame = 2;
        else
          columnFrame = 1;
        animation.paint(g, columnFrame + rowFrame, x + column * tileWidth, y + row * tileHeight);
      }
    }
  }

  public static String zeroPad(int input, int maxLength) {
    // Pads on the left to maxLength, and longer values are unchanged; e.g. (7, 3) gives "007".
    String str = Integer.toString(input);
    while (str.length() < maxLength)
      str = '0' + str;
    return str;
  }

  public static int randomInt(int min, int max) {
    // The result lies in [min, max) when max > min; e.g. min 1, max 4 gives 1 to 3.
    int r = random.nextInt();
    if (r < 0)
      r = -r;
    return min + r % (max - min);
  }

  public static int wrapIndex(int index, int increment, int limit) {
    // Wraps only once, so index + increment must lie in [-limit, 2 * limit); e.g. 0 and -1 with
    // limit 5 give 4.
    int value = index + increment;

    if (value < 0)
      value += limit;
    else if (value >= limit)
      value -= limit;
    return value;
  }

  public static void shuffle(int[] array) {
    // Swaps element 0 with a random other element a random number of times below 7 times the
    // length; an array of one element or none has nothing to swap.
    int n = array.length > 1 ? randomInt(0, array.length * 7) : 0;
    while (n-- > 0) {
      int i = randomInt(1, array.length);
      int tmp = array[i];
      array[i] = array[0];
      array[0] = tmp;
    }
  }

}
