/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone provides:
 * draws through the Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	// BlokDown only draws unflipped, unturned images (manipulation 0)
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		g.drawImage(img, x, y, anchor);
	}
}
