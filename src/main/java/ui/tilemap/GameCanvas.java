package ui.tilemap;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 此画布显示当前游戏
 */
public class GameCanvas extends FullCanvas {

  public void paint(Graphics graphics) {
    // The current game's level value is used as the background colour, then the game is drawn,
    // then the overlay on top. Both are read once, as the game thread may change them meanwhile.
    Game game = Game.current, overlay = Game.overlay;
    if (game != null) {
      graphics.setFont(Game.font);
      graphics.setColor(game.level);
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      game.paint(graphics);
    }

    if (overlay != null)
      overlay.paint(graphics);
  }

  public int getGameAction(int key) {
    // Keypad digits map to fixed actions on every device; the listed other keys give no action
    // instead of the device's own mapping.
    switch (key) {
      // 这些键不对应游戏动作
      case Canvas.KEY_NUM0:
      case Canvas.KEY_POUND:
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM9:
        return 0;
      case Canvas.KEY_NUM4:
        return Canvas.LEFT;
      case Canvas.KEY_NUM2:
        return Canvas.UP;
      case Canvas.KEY_NUM6:
        return Canvas.RIGHT;
      case Canvas.KEY_NUM8:
        return Canvas.DOWN;
      case Canvas.KEY_NUM5:
        return Canvas.FIRE;
    }
    return super.getGameAction(key);
  }

  protected void keyPressed(int key) {
    Game game = Game.current;
    if (game != null)
      game.setKey(key, getGameAction(key));
  }

  protected void keyReleased(int key) {
    Game game = Game.current;
    if (game != null)
      game.keyReleased(key, getGameAction(key));
  }

  protected void hideNotify() {
    // Pauses only when this canvas is the game's displayable and another screen has replaced it
    // (a late hide after showing the canvas again is ignored), while showNotify always resumes.
    Game game = Game.current;
    if (game != null && game.getDisplayable() == this && Game.display.getCurrent() != this)
      Game.setState(Game.STATE_PAUSED);
  }

  protected void showNotify() {
    Game.setState(Game.STATE_RUNNING);
  }

}
