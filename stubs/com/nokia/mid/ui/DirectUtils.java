// Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves:
// hands out a DirectGraphics that draws through the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new DirectGraphics(graphics);
	}
}
