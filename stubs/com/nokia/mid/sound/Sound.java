package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound player, which no registry serves. It stands in for the
 * phone's speaker: it keeps the tone data and whether it is playing, and makes no sound.
 */
public class Sound {
  public static final int FORMAT_TONE = 1;

  private final byte[] data;

  private boolean playing;

  public Sound(byte[] data, int type) {
    this.data = data;
  }

  /** Plays the tone data; loop 0 repeats it until stopped. */
  public void play(int loop) {
    playing = true;
  }

  public void stop() {
    playing = false;
  }

  public void resume() {
    playing = true;
  }
}
