package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI class FullCanvas: a Canvas that takes the whole screen, here
 * through MIDP 2.0's full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
