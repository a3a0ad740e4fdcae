/*
 * Drives the game from a single background thread: run() repaints at most about every 100 ms while
 * the canvas is shown and hands drawing to the static Game engine through paint(). The loop also
 * snapshots key states, keeps an fps estimate and applies queued music start and stop requests.
 * The static drawing helpers draw into the Graphics saved by the latest paint() call, and all of
 * them treat the screen as 128 by 128 pixels. Sprites hold ARGB 4444 pixels in a row-major short
 * array, read out of PNG resources through the DirectGraphics API.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Created when the class is first used, so the constructor sets up sound and creates the Game
   * before startLoop can run.
   */
  static GameCanvas instance = new GameCanvas();

  private volatile Thread loopThread=null; 

  static Game engine;

  /**
   * Any nonzero value ends the outer loop of run(), which then exits the application.
   */
  static int exitRequested=0;

  /**
   * The inner loop of run() keeps drawing frames until this becomes nonzero; then the engine gets
   * one tick and the value is reset.
   */
  static int frameDone=0;

  /**
   * Estimated frames per second, from the gap between the latest check and the last drawn frame.
   */
  static long fps=0; 

  static int frameCounter;

  int soundEnabled=1;

  static Graphics graphics;      // Canvas

  static Image sourceImage;      // Image
  static Image bufferImage;      // Buffer

  static int maxX=0, minX=0;
  static int maxY=0, minY=0;
  static int cameraX=0;
  static int cameraY=0;

  private Sound sound =null;
  int active=1;
  byte [] soundData={0x02,0x4A,0x3A,0x69,(byte)0x8C,(byte)0xE9,0x71,(byte)0x99,(byte)0xBD,(byte)0xC9,(byte)0xD5,(byte)0xB5,(byte)0xB9,(byte)0xBC,0x04,0x00,0x10,(byte)0xD9,0x65,0x13,(byte)0x82,0x4C,0x40,(byte)0x8C,0x09,(byte)0xC4,0x00};

  MusicTrack music;      // Music

  /**
   * Set from any thread and acted on only by the loop thread, right after a frame is drawn.
   */
  int playPending=0;
  int stopPending=0;

  /**
   * Raw flags written by the key event handlers; updateKeys copies them into currKeyStates once
   * per frame, so one frame sees a steady set of states.
   */
  static int [] keyStates=new int [29];
  static int [] prevKeyStates=new int [29];
  static int [] currKeyStates=new int [29];
  /**
   * 1 only on the first frame a slot goes from up to down.
   */
  static int [] newlyPressed=new int [29];


  public GameCanvas()
  {   
    initSound();
    engine=new Game();
  }

  public void startLoop()
  {   
    loopThread=new Thread(this);
    loopThread.start(); 
  }

  public void yieldThread()
  {
    Thread.yield();
  }

  public void showNotify()
  {
  }
  /**
   * When the scene value is 2, it is redirected to 5 with resume value 3 and step 0. Keys are
   * cleared so that keys held while the canvas was hidden do not stay down.
   */
  public void hideNotify()
  {
    if(Game.nextScene==2)
    {
      Game.nextScene=5;
      Game.resumeScene=3;
      Game.sceneStep=0;
      clearKeys();
    }
  }

  public void run ()       
  {
    long dt=0, t=0; 
    int skipFrame=1;

    while(exitRequested==0)
    {
      engine.attachCanvas(this);
      frameDone=0;

      while(frameDone==0)
      {
        t=System.currentTimeMillis();

        if(isShown())
        {
          // Frames are drawn only when more than 100 ms have passed since the last one; other
          // passes just yield.
          if((t-dt)>100)  // 10 FPS
          {
            if(skipFrame==1)
            {
              if ((t-dt)!=0)
              {
                // A gap of 125 ms gives 1000/125 = 8. The check avoids dividing by zero when two
                // reads of the clock match.
                fps=1000/(t-dt);
              }
              skipFrame=0;
            }

            updateKeys();
            dt=t;          
            repaint();
            serviceRepaints();
            Thread.yield();

            // Stop runs before play, so a stop and a play requested in the same frame leave the
            // music playing from the start.
            if(stopPending!=0)
            {    
              stopMusic();
              stopPending=0;
            }
            if(playPending!=0)
            {    
              playMusic();
              playPending=0;
            }
            frameCounter++;          
            skipFrame=1;
          }
          else
          {
            if(skipFrame==1)
            {
              if ((t-dt)!=0)
              {
                fps=1000/(t-dt);                
              }
              skipFrame=0;
            }
          }
        }
        Thread.yield();
      }
      // Runs only after frameDone has ended the inner loop, and before attachCanvas is called
      // again.
      engine.tick(this);
    }
    MILEENTRY.exitApp();
  }

  protected void paint(Graphics g)
  {
    graphics=g;
    engine.paint(this);
  }

  static void doNothing()
  {
  }

  static void setBounds(int _minX, int _minY, int _maxX, int _maxY)
  {
    minX=_minX;
    minY=_minY;
    maxX=_maxX;
    maxY=_maxY;
  }

  /**
   * Centres the 128-pixel view on X,Y, then clamps it to the bounds. The minimum is applied last,
   * so it wins when the bounds are narrower than the view. With X=20 and minX=0, 20-64=-44 becomes
   * 0.
   */
  static void followCamera(int X, int Y, int Z)
  {
    cameraX=X-(128/2);
    if (cameraX > maxX-128) cameraX = maxX-128;
    if (cameraX < minX) cameraX = minX;
    cameraY=Y-(128/2);
    if (cameraY > maxY-128) cameraY = maxY-128;
    if (cameraY < minY) cameraY = minY;

  }

  // Returns the pixels in specified bounds.

  private static short[] readPixels(int width, int height, short[] buffer)
  { 
    // Reads from bufferImage, so it must be called while that image holds the picture. If
    // getPixels rejects its arguments, the new array stays all zero.
    DirectGraphics dg=DirectUtils.getDirectGraphics(bufferImage.getGraphics());

    try 
    { 
      buffer=new short[width*height];
      dg.getPixels(buffer, 0, width, 0, 0, width, height, 4444);
    } 
    catch(IllegalArgumentException e) 
    { 

    } 

    return buffer;
  } 

  /**
   * Returns a new Sprite. If the PNG cannot be loaded, the exception is swallowed, and the sprite
   * may keep its size while pixels stays null; the draw methods then skip it.
   */
  public static Sprite loadSprite(Sprite _sprite, String name)
  {
    try // to create and fill the sprite with pixel data!
    {
      _sprite=new Sprite();

      sourceImage=(Image.createImage(name+".png"));
      _sprite.width=sourceImage.getWidth();
      _sprite.height=sourceImage.getHeight();

      bufferImage=DirectUtils.createImage(_sprite.width, _sprite.height, 0xffff);
      bufferImage.getGraphics().drawImage(sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      sourceImage=null;     // no longer needed.
      Thread.yield();

      _sprite.pixels=readPixels(_sprite.width, _sprite.height, _sprite.pixels);
      bufferImage=null; // no longer needed
    }
    catch(Exception e) {}

    System.gc();

    return _sprite;
  }

  /**
   * Returns null when allocation throws an Exception, for example for a negative size. Otherwise
   * the pixels start as all zero.
   */
  public static Sprite createSprite (Sprite _sprite,int width, int height) 
  {
    try 
    {
      _sprite=new Sprite();
      _sprite.pixels=new short[width*height];
    } 
    catch (Exception exception) 
    {
      exception.printStackTrace ();
      return null;
    }

    _sprite.width=width;
    _sprite.height=height;

    System.gc();
    return _sprite;
  }

  /**
   * Always returns null, so callers assign the result back to drop their own reference.
   */
  public static Sprite freeSprite (Sprite _sprite)
  {
    if (_sprite!=null)
    {
      _sprite.pixels=null;
    }

    _sprite=null;

    System.gc();
    return _sprite;
  }

  /**
   * Copies a w-by-h block from (x1,y1) in S to (x2,y2) in buffer, using the row*width+column
   * index. There are no bounds checks: both blocks must fit inside their sprites, or the copy
   * throws.
   */
  static void copySprite(Sprite S, Sprite buffer, int x1, int y1, int w, int h, int x2, int y2)
  {
    int i,j;

    for (j=0; j<h; j++)
    {
      for (i=0; i<w; i++)
      {
        buffer.pixels[((j+y2)*buffer.width)+i+x2]=S.pixels[((j+y1)*S.width)+i+x1];
      }
    }
  }  

  void drawSpriteCamera(Sprite S, int sx, int sy, int sw, int sh, int x, int y, int mirroring)
  {
    drawSpriteClipped(S,(sx-cameraX),(sy-cameraY),sw,sh,x,y,mirroring);
  }

  /**
   * sx,sy is the screen position and x,y the top-left corner of the source block inside S.
   */
  public static void drawSpriteClipped(Sprite S, int sx, int sy, int sw, int sh, int x, int y, int mirroring)
  {

    DirectGraphics dg=DirectUtils.getDirectGraphics(graphics);
    int tx, ty;

    int transform=0;
    tx=x;
    ty=y;
    int clip=1;

    if (S==null) return;
    if (S.pixels==null) return;

    // Bit 1 of mirroring flips the block horizontally and bit 2 flips it vertically.
    if ((mirroring&1)==1)
    { 
      transform=transform|dg.FLIP_HORIZONTAL;
      tx=S.width-x-sw;
    }
    if ((mirroring&2)==2)
    { 
      transform=transform|dg.FLIP_VERTICAL;
      ty=S.height-y-sh;
    }

    // The block is drawn only when at least one of its four corners lands inside 0..127 on both
    // axes.
    if (sx>=0 && sx<128 && sy>=0 && sy<128) clip=0;
    if (sx+sw>=0 && sx+sw<128 && sy+sh>=0 && sy+sh<128) clip=0;
    if (sx>=0 && sx<128 && sy+sh>=0 && sy+sh<128) clip=0;
    if (sx+sw>=0 && sx+sw<128 && sy>=0 && sy<128) clip=0;

    if(clip==1) return; 

    // The offset y*S.width+x makes drawPixels start at the block's top-left pixel, with a scan
    // length of the full sprite width.
    dg.drawPixels(S.pixels, true, y*S.width+x, S.width, sx, sy, sw, sh, transform, 4444);

  }

  /**
   * Draws the whole sprite unflipped at sx,sy, using the same corner-visibility test as
   * drawSpriteClipped.
   */
  public static void drawSprite(Sprite S, int sx, int sy)
  {

    DirectGraphics dg=DirectUtils.getDirectGraphics(graphics);

    int clip=1;

    if (S==null) return;
    if (S.pixels==null) return;

    if (sx>=0 && sx<128 && sy>=0 && sy<128) clip=0;
    if (sx+S.width>=0 && sx+S.width<128 && sy+S.height>=0 && sy+S.height<128) clip=0;
    if (sx>=0 && sx<128 && sy+S.height>=0 && sy+S.height<128) clip=0;
    if (sx+S.width>=0 && sx+S.width<128 && sy>=0 && sy<128) clip=0;

    if (clip==1) return;


    dg.drawPixels(S.pixels, true, 0, S.width, sx, sy, S.width, S.height, 0, 4444);

  }

  /**
   * Uses setARGBColor, so the top byte of color acts as alpha; drawRect and drawLine use setColor
   * instead.
   */
  public static void fillRect(int x, int y, int w, int h, int color)
  {

    DirectGraphics dg=DirectUtils.getDirectGraphics(graphics);

    graphics.setClip(0,0,128,128);
    dg.setARGBColor(color);
    graphics.fillRect(x,y,w,h);

  }

  /**
   * Resets the clip to the full screen first, so an earlier clip cannot hide the rectangle.
   */
  public static void drawRect(int x, int y, int w, int h, int color)
  {
    if(graphics==null) return;

    graphics.setClip(0,0,128,128);
    graphics.setColor(color);
    graphics.drawRect(x,y,w,h);
  }

  public static void drawLine(int x1, int y1, int x2, int y2, int color)
  {

    if(graphics==null) return;

    graphics.setClip(0,0,128,128);
    graphics.setColor(color);
    graphics.drawLine(x1,y1,x2,y2);
  }

  public void flushFrame()
  {
    repaint();
    serviceRepaints();
    Thread.yield();
  }

  void initSound() 
  {
    sound =new Sound(soundData,1);       
    sound.init(soundData,1);
  }

  /**
   * Replaces any current track. If the resource is missing or the player fails, music.player stays
   * null, and playMusic and stopMusic do nothing.
   */
  void loadMusic(String songName)
  {
    
    System.out.println("LoadTune '"+songName+".mid'");
    
    
    if (soundEnabled==0) return;

      
    // The old player is stopped and closed before a new one is made, so two tracks never play
    // together.
    if (music!=null && music.player!=null)
    {
      try
      {
        music.player.stop();
        music.player.close();
      }
      catch (Exception e) {}
      music.player=null;
    }
    music=new MusicTrack(); 

    InputStream s=null;
    try
    {
      s=getClass().getResourceAsStream(songName+".mid");

      music.player=Manager.createPlayer(s, "audio/midi");
      music.player.prefetch();
      // Prefetching and rewinding here lets playMusic start at once from the beginning.
      music.player.setMediaTime(0);
    }
    catch (Exception e) {} 
    finally
    {
      // The stream is closed also when the player could not be made or readied.
      try
      {
        if (s!=null) s.close();
      }
      catch (Exception e) {}
    }
  }

  void requestPlay()
  {
    playPending=1;
  }

  /**
   * Called only from the loop thread; other code queues playback with requestPlay.
   */
  void playMusic()
  {    
    if (soundEnabled==0) return;
    if (music!=null && music.player!=null)
    {
      try
      {         
        // A loop count of -1 makes the player repeat the track until it is stopped.
        music.player.setLoopCount(-1);
        music.player.start();

      }
      catch (Exception e) {}
    }
  }

  void requestStop()
  {
    stopPending=1;
  }

  /**
   * Rewinds after stopping, so the next play starts from the beginning of the track.
   */
  void stopMusic()
  {
    if (soundEnabled==0) return;
    if (music!=null && music.player!=null)
    {
      try
      {
        music.player.stop();
        music.player.setMediaTime(0);
      }
      catch (Exception e) {}
    }
  }


  /**
   * Slots 18 to 28 are combined keys, for example 19 is slot 0 (up arrow) or slot 5 (the '2' key).
   * If up is held for two frames, newlyPressed[19] is 1 on the first frame and 0 on the second.
   */
  static void updateKeys()
  {

    for (int i=0; i<29; i++)
      prevKeyStates[i]=currKeyStates[i];

    // The previous combined slots are rebuilt from the old current raw slots, so both snapshots
    // are derived the same way.
    prevKeyStates[19]=currKeyStates[0] | currKeyStates[5];
    prevKeyStates[20]=currKeyStates[1] | currKeyStates[11];
    prevKeyStates[21]=currKeyStates[2] | currKeyStates[7];
    prevKeyStates[22]=currKeyStates[3] | currKeyStates[9];
    prevKeyStates[23]=currKeyStates[8] | currKeyStates[18]|currKeyStates[16];
    prevKeyStates[18]=currKeyStates[8] | currKeyStates[18];

    prevKeyStates[25]=currKeyStates[11];
    prevKeyStates[26]=currKeyStates[14];
    prevKeyStates[24]=currKeyStates[13];
    prevKeyStates[27]=currKeyStates[4];
    prevKeyStates[28]=currKeyStates[6];

    for (int i=0; i<29; i++)
      currKeyStates[i]=keyStates[i];

    currKeyStates[19]=keyStates[0] | keyStates[5];
    currKeyStates[20]=keyStates[1] | keyStates[11];
    currKeyStates[21]=keyStates[2] | keyStates[7];
    currKeyStates[22]=keyStates[3] | keyStates[9];
    currKeyStates[23]=keyStates[8] | keyStates[18] | keyStates[16];
    currKeyStates[18]=keyStates[8] | keyStates[18];

    currKeyStates[25]=keyStates[11];
    currKeyStates[26]=keyStates[14];
    currKeyStates[24]=keyStates[13];
    currKeyStates[27]=keyStates[4];
    currKeyStates[28]=keyStates[6];

    for (int i=0; i<29; i++)
      if ((currKeyStates[i]!=0) && (prevKeyStates[i]==0))
        newlyPressed[i]=1; 
      else newlyPressed[i]=0;


  }

  /**
   * Zeroes the raw flags so held keys read as released; the next updateKeys also clears the
   * combined slots built from them.
   */
  public static void clearKeys()
  {
    keyStates[0]=0;
    keyStates[1]=0;
    keyStates[2]=0;
    keyStates[3]=0;
    keyStates[18]=0;
    keyStates[16]=0;
    keyStates[17]=0;
    keyStates[4]=0;
    keyStates[5]=0;
    keyStates[6]=0;
    keyStates[7]=0;
    keyStates[8]=0;
    keyStates[9]=0;
    keyStates[10]=0;
    keyStates[11]=0;
    keyStates[12]=0;
    keyStates[13]=0;
    keyStates[14]=0;
    keyStates[15]=0;
    keyStates[19]=0;
    keyStates[20]=0;
    keyStates[21]=0;
    keyStates[22]=0;
    keyStates[23]=0;
  }

  /**
   * Maps arrow and soft key codes and the character codes of '#', '*' and '0' to '9' to fixed
   * slots. Unknown codes are ignored.
   */
  protected void keyPressed(int keyCode)
  {

    switch (keyCode)
    {
    case -7: 
      keyStates[17]=1; 
      break; 
    case -6: 
      keyStates[16]=1; 
      break; 
    case -5: 
      keyStates[18]=1; 
      break;
    case -4: 
      keyStates[3]=1; 
      break; 
    case -3: 
      keyStates[2]=1; 
      break; 
    case -2: 
      keyStates[1]=1; 
      break;   
    case -1: 
      keyStates[0]=1; 
      break;  
    case 35: 
      keyStates[15]=1; 
      break;  
    case 42: 
      keyStates[14]=1; 
      break;  
    case 48:  
      keyStates[13]=1; 
      break;    
    case 49:  
      keyStates[4]=1; 
      break;   
    case 50:  
      keyStates[5]=1; 
      break;
    case 51:  
      keyStates[6]=1; 
      break;   
    case 52:  
      keyStates[7]=1; 
      break;
    case 53:  
      keyStates[8]=1; 
      break;    
    case 54:  
      keyStates[9]=1; 
      break;   
    case 55:  
      keyStates[10]=1; 
      break;
    case 56:  
      keyStates[11]=1; 
      break;   
    case 57:  
      keyStates[12]=1; 
      break;
    default: break;
    }
  }

  /**
   * Clears exactly the slots that keyPressed sets.
   */
  protected void keyReleased(int keyCode)
  {
    switch (keyCode)
    {

    case -7: 
      keyStates[17]=0; 
      break; 
    case -6: 
      keyStates[16]=0; 
      break; 
    case -5: 
      keyStates[18]=0; 
      break;
    case -4: 
      keyStates[3]=0; 
      break; 
    case -3: 
      keyStates[2]=0; 
      break; 
    case -2: 
      keyStates[1]=0; 
      break;   
    case -1: 
      keyStates[0]=0; 
      break;  
    case 35: 
      keyStates[15]=0; 
      break;  
    case 42: 
      keyStates[14]=0; 
      break;  
    case 48:  
      keyStates[13]=0; 
      break;    
    case 49:  
      keyStates[4]=0; 
      break;   
    case 50:  
      keyStates[5]=0; 
      break;
    case 51:  
      keyStates[6]=0; 
      break;   
    case 52:  
      keyStates[7]=0; 
      break;
    case 53:  
      keyStates[8]=0; 
      break;    
    case 54:  
      keyStates[9]=0; 
      break;   
    case 55:  
      keyStates[10]=0; 
      break;
    case 56:  
      keyStates[11]=0; 
      break;   
    case 57:  
      keyStates[12]=0; 
      break;
    default: break;
    }


  }

  /**
   * Returns the number of bytes read, which is at most buffer.length.
   */
  public int  readResource(String name, byte[] buffer)
  { 
    int count=0;
    try
    { 
      InputStream is = getClass().getResourceAsStream(name);      
      // A single read may fill only part of the buffer, so reads go on until it is full or the
      // stream ends; the return value is the number of bytes read.
      int r;
      while (count<buffer.length && (r=is.read(buffer,count,buffer.length-count))>0) count+=r;
      is.close();  
    }
    catch(Exception e) 
    { 
      // A missing resource gives a null stream, and the exception this raises also ends up here,
      // so the result is 0.
      return 0;
    } 
    return count;
  }
}
