/*
 * Stands in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics on MIDP 2.0.
 * Holds: FLIP_HORIZONTAL, FLIP_VERTICAL, setARGBColor,
 * drawPixels(short[] ...) and getPixels(short[] ...), both for format 4444 only.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;

  private Graphics g;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  public void setARGBColor(int argb)
  {
    // Alpha is dropped here; in the Nokia API setARGBColor keeps alpha for later drawing.
    g.setColor(argb & 0xFFFFFF);
  }

  // Draws the w x h block read from pixels at offset (scanlength a row), flipped as manipulation says.
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                         int x, int y, int w, int h, int manipulation, int format)
  {
    checkFormat(format);
    if (w <= 0 || h <= 0) return;
    int[] argb = new int[w * h];
    for (int j = 0; j < h; j++)
    {
      // Only the two flip bits are honoured; the Nokia API's rotation bits are ignored here.
      int dy = (manipulation & FLIP_VERTICAL) != 0 ? h - 1 - j : j;
      for (int i = 0; i < w; i++)
      {
        int dx = (manipulation & FLIP_HORIZONTAL) != 0 ? w - 1 - i : i;
        int p = pixels[offset + j * scanlength + i];
        int c = ((p >> 12) & 15) << 24 | ((p >> 8) & 15) << 16 | ((p >> 4) & 15) << 8 | (p & 15);
        c = c * 17;  // 0xN -> 0xNN in every channel
        if (!transparency) c = c | 0xFF000000;
        argb[dy * w + dx] = c;
      }
    }
    // The host's drawRGB ignores alpha and the clip, so the block goes through an RGB image.
    g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Reads the w x h block at (x, y) of the mutable image behind the Graphics into pixels as 4444.
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int w, int h, int format)
  {
    checkFormat(format);
    if (w <= 0 || h <= 0) return;
    int[] argb = new int[w * h];
    image().getRGB(argb, 0, w, x, y, w, h);
    for (int j = 0; j < h; j++)
    {
      for (int i = 0; i < w; i++)
      {
        int c = argb[j * w + i];
        pixels[offset + j * scanlength + i] = (short) ((c >>> 28) << 12 | ((c >> 20) & 15) << 8
            | ((c >> 12) & 15) << 4 | ((c >> 4) & 15));
      }
    }
  }

  // The host's org.microemu.device.DisplayGraphics.getImage(), called by reflection: the host's
  // MIDlet class loader hides org.microemu.* from MIDlet code.
  private Image image()
  {
    try
    {
      return (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("no mutable image behind this Graphics: " + e);
    }
  }

  private static void checkFormat(int format)
  {
    // Only TYPE_USHORT_4444_ARGB (4444) is accepted here; the Nokia API takes other formats too.
    if (format != 4444) throw new IllegalArgumentException("format " + format);
  }
}
