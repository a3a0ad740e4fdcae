/*
 * Stands in for the Nokia UI API's com.nokia.mid.sound.Sound on MIDP 2.0.
 * Holds: Sound(byte[] data, int type) and init(byte[] data, int type), which only keep the
 * tone data; nothing plays it.
 */
package com.nokia.mid.sound;

public class Sound
{
  private byte[] data;
  private int type;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  public void init(byte[] data, int type)
  {
    this.data = data;
    this.type = type;
  }
}
