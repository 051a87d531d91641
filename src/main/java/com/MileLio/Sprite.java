/*
 * Plain mutable state with no logic of its own; the engine changes these fields in place each
 * frame, and both direction flags start false.
 */
package com.MileLio;

import android.graphics.Bitmap;

/**
 * One pulsing, fading picture of the wallpaper: (x, y) is where its bitmap's top-left corner lands.
 */
class Sprite
{
	Bitmap bitmap;
	int x;
	int y;
	float scale;
	int rotation;
	int alpha;
	boolean shrinking = false;
	boolean fadingOut = false;
	
	Sprite(Bitmap bitmap, int x, int y, float scale, int rotation, int alpha)
	{
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.rotation = rotation;
		this.alpha = alpha;
	}
}
