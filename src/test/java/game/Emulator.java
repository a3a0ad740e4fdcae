package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: MicroEmulator's default device in this JVM, no window (org.microemu.app.Headless,
 * with the system class loader so that tests and MIDlet share classes and statics).
 */
public class Emulator
{
  private static boolean booted;

  /** Boots the device once; after it Canvas subclasses and (mutable) Images can be made. */
  public static synchronized void boot()
  {
    // The flag stops a second emulator from being started when several test classes boot.
    if (!booted) Headless.main(new String[] {"--usesystemclassloader"});
    booted = true;
  }

  /**
   * Starts the MIDlet as the host does and returns it: startApp has run, and the Displayable it made
   * current (the host's setCurrent is queued) is shown, or 2 s have passed.
   */
  public static synchronized MIDlet start(String midletClass) throws InterruptedException
  {
    Headless.main(new String[] {"--usesystemclassloader", midletClass});
    // Set so that a later boot() does not start another emulator.
    booted = true;
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    // If the MIDlet did not start, getCurrentMIDlet can return null or a different MIDlet.
    if (m == null || !m.getClass().getName().equals(midletClass))
      throw new IllegalStateException(midletClass + " did not start (see the log above)");
    Display d = Display.getDisplay(m);
    // Waits at most 200 × 10 ms = 2 s.
    for (int i = 0; i < 200 && (d.getCurrent() == null || !d.getCurrent().isShown()); i++) Thread.sleep(10);
    return m;
  }
}
