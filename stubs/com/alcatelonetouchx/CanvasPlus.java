/*
 * Stand-in for the phone maker's Canvas extension, a device API that is not to be had here. The
 * game only calls plain Canvas members through it, so it adds nothing to Canvas.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
