/*
 * Checks the engine through its fields: the frame cadence and the drawn scene, the pulse and
 * respawn rules of updateSprites, how a press moves one sprite, when the frame loop stops and
 * restarts with several engines on one service, and how preferences reach the service.
 * WallpaperPreview supplies the surface, the touches and the fake time.
 */
package com.MileLio;

import static com.MileLio.WallpaperPreview.runFor;
import static com.MileLio.WallpaperPreview.startEngine;
import static com.MileLio.WallpaperPreview.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	/**
	 * The colour expected at both corners of the scene when the default background is drawn.
	 */
	static final int BLUE = 0xff1e3cc8;
	
	final WallpaperActivity service = Robolectric.setupService(WallpaperActivity.class);
	
	/**
	 * A change in sprite 0's alpha over 400 ms is how these tests tell a running frame loop from a
	 * stopped one.
	 */
	static boolean advances(WallpaperEngine engine)
	{
		int alpha = engine.sprites.get(0).alpha;
		runFor(400);
		return engine.sprites.get(0).alpha != alpha;
	}
	
	static long spritesAt(WallpaperEngine engine, int x, int y)
	{
		// This counts exact matches of the top-left corner, which is where a press places a
		// sprite.
		return engine.sprites.stream().filter(s -> s.x == x && s.y == y).count();
	}
	
	@Test
	public void engineDrawsBackgroundAndFifteenSpritesEveryFortyMilliseconds()
	{
		WallpaperEngine engine = startEngine(this.service);
		engine.onVisibilityChanged(true);
		// 400 ms covers ten 40 ms intervals; with the frame at once that makes eleven updates,
		// which the assert reads as alpha 50 plus one per update, giving 61.
		runFor(400);
		// one frame at once, then one every 40 ms
		assertEquals(50 + 11, engine.sprites.get(0).alpha);
		assertEquals(15, engine.sprites.size());
		
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		engine.drawScene(new Canvas(picture));
		assertEquals(BLUE, picture.getPixel(0, 0));
		assertEquals(BLUE, picture.getPixel(479, 799));
		Sprite sprite = engine.sprites.get(7);
		// The test expects the point 25 px right and 25 px down from sprite 7's corner to be
		// covered by its bitmap.
		assertNotEquals(BLUE, picture.getPixel(sprite.x + 25, sprite.y + 25));
	}
	
	@Test
	public void spritesPulseBySpeedTurnAtBoundsAndRespawnOnTheSurface()
	{
		WallpaperEngine engine = startEngine(this.service);
		Sprite sprite = engine.sprites.get(0);
		// One update adds the default speed: 0.95 + 0.02 = 0.97. At that scale, with alpha 249,
		// both flags turn, so the sprite now shrinks and fades.
		sprite.scale = 0.95f;
		sprite.alpha = 249;
		// The argument is null here, and only sprite state is checked afterwards.
		engine.updateSprites(null);
		assertEquals(0.97f, sprite.scale, 1e-6);
		assertTrue(sprite.shrinking);
		assertTrue(sprite.fadingOut);
		
		// Near the low bounds, at scale 0.02 and alpha 51, both flags turn back and the sprite
		// respawns: a new corner inside the 480x800 surface and a rotation from 0 to 349.
		sprite.scale = 0.02f;
		sprite.alpha = 51;
		engine.updateSprites(null);
		assertFalse(sprite.shrinking);
		assertFalse(sprite.fadingOut);
		assertTrue(sprite.x >= 0 && sprite.x < 480 && sprite.y >= 0 && sprite.y < 800);
		assertTrue(sprite.rotation >= 0 && sprite.rotation < 350);
	}
	
	@Test
	public void pressMovesOneSpriteOncePerPress()
	{
		WallpaperEngine engine = startEngine(this.service);
		engine.onVisibilityChanged(true);
		// A press takes effect on the next 40 ms frame: exactly one sprite moves to the point,
		// with alpha 256 and shrinking set.
		touch(engine, MotionEvent.ACTION_DOWN, 100, 200);
		runFor(40);
		assertEquals(1, spritesAt(engine, 100, 200));
		Sprite moved = engine.sprites.stream().filter(s -> s.x == 100 && s.y == 200).findFirst().get();
		assertEquals(256, moved.alpha);
		assertTrue(moved.shrinking);
		
		// Moving that sprite away and running five more frames shows that a press still held is
		// not applied again.
		moved.x = 0;
		runFor(200);
		assertEquals(0, spritesAt(engine, 100, 200));
		
		// After a release, a new press moves a sprite again.
		touch(engine, MotionEvent.ACTION_UP, 100, 200);
		touch(engine, MotionEvent.ACTION_DOWN, 100, 200);
		runFor(40);
		assertEquals(1, spritesAt(engine, 100, 200));
		
		// a finger that jitters before the next frame still moves a sprite to where it pressed
		touch(engine, MotionEvent.ACTION_UP, 100, 200);
		touch(engine, MotionEvent.ACTION_DOWN, 300, 500);
		touch(engine, MotionEvent.ACTION_MOVE, 301, 501);
		runFor(40);
		assertEquals(1, spritesAt(engine, 300, 500));
	}
	
	@Test
	public void loopStopsWhenHiddenOrGoneAndRestartsOnTouchOrOffset()
	{
		WallpaperEngine engine = startEngine(this.service);
		engine.onVisibilityChanged(true);
		// a preview engine that is hidden or loses its surface leaves the home-screen one running
		WallpaperEngine preview = startEngine(this.service);
		preview.onVisibilityChanged(true);
		// Hiding the second engine must not cancel the first engine's frames, even though both
		// post to the service's single handler.
		preview.onVisibilityChanged(false);
		assertTrue(advances(engine));
		preview.onVisibilityChanged(true);
		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		assertTrue(advances(engine));
		
		engine.onVisibilityChanged(false);
		// With the only visible engine hidden, nothing is left on the main looper, which
		// Robolectric reports as a zero next-task time.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		assertFalse(advances(engine));
		// An offset change restarts the loop even while the engine is hidden.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		assertTrue(advances(engine));
		
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertFalse(advances(engine));
		// After the surface is destroyed, a touch still restarts the loop.
		touch(engine, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(advances(engine));
		
		// onDestroy stops the loop for good and clears every sprite's bitmap.
		engine.onDestroy();
		assertFalse(advances(engine));
		for (Sprite sprite : engine.sprites)
		{
			assertNull(sprite.bitmap);
		}
	}
	
	@Test
	public void preferencesApplyAtStartAndOnChange()
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(WallpaperActivity.SHARED_PREFS_NAME, 0);
		// commit writes synchronously, so both values are stored before the engine starts.
		prefs.edit().putString("optionOne", "background3").putString("optionTwo", "0.04").commit();
		startEngine(this.service);
		// Values stored before startEngine are applied at start, not only when a preference
		// changes.
		assertEquals(0xff641e8c, this.service.background.getPixel(0, 0));
		assertEquals(0.04f, this.service.scaleSpeed, 0);
		
		// This later commit reaches the service through its listener, with no call from the test.
		prefs.edit().putString("optionOne", "background2").putString("optionTwo", "0.01").commit();
		assertEquals(0xff147828, this.service.background.getPixel(0, 0));
		assertEquals(0.01f, this.service.scaleSpeed, 0);
	}
}
