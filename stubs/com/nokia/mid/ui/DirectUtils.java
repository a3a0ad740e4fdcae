/*
 * Stands in for the Nokia UI API's com.nokia.mid.ui.DirectUtils on MIDP 2.0.
 * Holds: getDirectGraphics(Graphics), createImage(int w, int h, int argb).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new DirectGraphics(g);
  }

  // A mutable image filled with the colour. MIDP mutable images are opaque, so the alpha byte is lost.
  public static Image createImage(int w, int h, int argb)
  {
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();
    g.setColor(argb & 0xFFFFFF);
    g.fillRect(0, 0, w, h);
    return img;
  }
}
