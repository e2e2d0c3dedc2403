package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI interface DirectGraphics: draws an image with a manipulation
 * applied to it first.
 */
public interface DirectGraphics
{
   /**
    * The manipulation for a horizontal flip, the only one the game passes; any other value draws
    * the image as it is.
    */
   int FLIP_HORIZONTAL = 8192;

   void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
