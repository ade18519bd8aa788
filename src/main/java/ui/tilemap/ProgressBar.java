/*
 * Loading screen. increment counts loaded items and repaints only when completion crosses another
 * ten percent. paint fills the background, shows an optional image and message lines, then draws
 * an outlined bar filled by done over total.
 */
package ui.tilemap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar {

  int barWidth;

  int barHeight;

  int barX;

  int backgroundColor = 0xffffff;

  Game game;

  int total;

  int done;

  int nextMilestone;

  boolean visible = true;

  volatile Image image;

  volatile String[] messages;

  public void repaint() {
    Game.repaint();
  }

  public void paint(Graphics g) {
    g.setColor(backgroundColor);
    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    if (visible) {
      if (image != null)
        g.drawImage(image, (Game.screenWidth - image.getWidth()) / 2, (Game.screenHeight - image.getHeight()) / 4,
            Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
      int y = Game.screenHeight / 2;
      if (messages != null) {
        Font font = Game.font;
        for (int i = 0; i < messages.length; i++) {
          g.drawString(messages[i], Game.screenWidth / 2, y, Graphics.BASELINE | Graphics.HCENTER);
          y += font.getHeight();
        }
      }
      g.drawRect(barX - 1, y - 1, barWidth + 1, barHeight + 1);
      g.setColor(0xff);
      // A zero total makes this division throw; with a 96-pixel bar, 5 of 20 done fills 24 pixels.
      g.fillRect(barX, y, barWidth * done / total, barHeight);
    }
  }

  public void increment(Object object) {
    if (++done > total)
      done = total;
    // nextMilestone starts at 0, so the first increment repaints; with the milestone at 10, done 4
    // of 30 gives 13 percent, which repaints and raises it to 20.
    if (done * 100 / total >= nextMilestone) {
      nextMilestone += 10;
      repaint();
    }
  }

  public void setContent(Image img, String[] messages) {
    this.image = img;
    this.messages = messages;
    repaint();
  }

  public void setMessage(Image img, String message) {
    this.setContent(img, new String[] { message });
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public ProgressBar(Game game, int total) {
    this.game = game;
    this.total = total;
    // Three quarters of the screen, centered: a 128-pixel screen gives a 96-pixel bar at x 16.
    barWidth = Game.screenWidth * 3 / 4;
    barHeight = 10;
    barX = (Game.screenWidth - barWidth) / 2;
  }

}
