package ui.tilemap;

import com.nokia.mid.sound.Sound;

import io.RecordManager;

import java.io.IOException;

public class SoundPlayer {
  Sound sound;

  static SoundPlayer current;

  static int currentLoop;

  static boolean muted;

  public static SoundPlayer load(String file) throws IOException {
    SoundPlayer player = new SoundPlayer();
    RecordManager.readResource(file); // 第一次读取的结果未使用
    player.sound = new Sound(RecordManager.readResource(file), Sound.FORMAT_TONE);
    return player;
  }

  public static boolean isMuted() {
    return muted;
  }

  public static void setMuted(boolean m) {
    if (muted != m) {
      muted = m;
      if (current != null) {
        // Unmuting restarts only a sound played with loop 0, which repeats; a finished one-shot
        // sound stays silent.
        if (muted)
          current.sound.stop();
        else if (currentLoop == 0) // 0: 无限循环播放
          current.play(currentLoop);
      }
    }
  }

  public static void pause() {
    if (current != null)
      current.sound.stop();
  }

  public static void resume() {
    if (current != null && currentLoop != 1) // 1: 只播放一次
      current.sound.resume();
  }

  public void play(int loop) {
    // current and currentLoop are set even when muted, so unmuting or resume can act on this player.
    stop();
    if (!muted)
      sound.play(loop);
    current = this;
    currentLoop = loop;
  }

  public static void stop() {
    if (current != null) {
      current.sound.stop();
      current = null;
    }
  }

  private SoundPlayer() {
  }

}
