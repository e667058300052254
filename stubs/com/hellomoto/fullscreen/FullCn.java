/*
 * Stand-in for the handset maker's canvas class, which is not available here. SplashCanvas and
 * GameCanvas extend it. It stays a plain Canvas: in MicroEmulator a full-screen canvas gets no
 * soft-key commands, and the game's pause, continue and exit commands must stay reachable.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
