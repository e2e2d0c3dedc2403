package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI interface DirectGraphics: draws an image with a manipulation
 * applied to it first.
 */
public interface DirectGraphics
{
   void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
