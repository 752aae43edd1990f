/*
 * Stand-in for the Nokia UI API's DirectUtils, which the phone provides.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		// Getting a DirectGraphics for the Graphics matches Nokia's, though the alpha of each
		// pixel is dropped here, unlike on the phone.
		return new DirectGraphics(g);
	}

	// a mutable image of that size filled with that colour
	public static Image createImage(int width, int height, int argb)
	{
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return img;
	}
}
