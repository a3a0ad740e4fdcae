/*
 * Stands in for the Nokia UI API's com.nokia.mid.ui.FullCanvas on MIDP 2.0.
 * Holds: the constructor only (a Canvas in full-screen mode).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
