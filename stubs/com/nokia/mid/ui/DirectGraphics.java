// Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves:
// drawImage with a manipulation, done with MIDP 2.0 Graphics.drawRegion. Only the horizontal
// flip that this game uses is known; any other manipulation draws the image as it is.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
