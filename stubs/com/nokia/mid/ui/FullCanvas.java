// Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves:
// a full-screen Canvas, with only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
