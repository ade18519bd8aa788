package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound player, which no registry serves. It stands in for the
 * phone's speaker: it takes the tone data and makes no sound.
 */
public class Sound {
  public static final int FORMAT_TONE = 1;

  public Sound(byte[] data, int type) {
  }

  /** Plays the tone data; loop 0 repeats it until stopped. */
  public void play(int loop) {
  }

  public void stop() {
  }

  public void resume() {
  }
}
