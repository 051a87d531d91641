/*
 * Provides the helpers the other tests share: starting an engine on an offscreen surface,
 * synthetic touches, advancing the main looper's fake clock, PNG output and list choices. The
 * start test then runs them in order: it animates, presses, renders the scene to
 * target/wallpaper.png, renders the settings screen, makes two choices and presses back.
 */
package com.MileLio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: does the host's part (binds the service, gives its engine a 480x800 surface,
 * visibility and a press, opens the settings screen) and prints what the wallpaper does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreview
{
	static WallpaperEngine startEngine(WallpaperActivity service)
	{
		WallpaperEngine engine = (WallpaperEngine) service.onCreateEngine();
		// No host grants drawing here, so the engine's private flag is set directly.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
		// An ImageReader gives the surface a real 480x800 RGBA buffer, holding up to two images,
		// so the engine's canvas draws into memory.
		engine.getSurfaceHolder().getSurface().transferFrom(ImageReader.newInstance(480, 800, PixelFormat.RGBA_8888, 2).getSurface());
		// The calls follow the host's order: create, surface created, then surface changed with
		// the size that later bounds where sprites respawn.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		return engine;
	}
	
	static void touch(WallpaperEngine engine, int action, float x, float y)
	{
		// Down time and event time are both the current time; the final 0 is the meta state.
		engine.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}
	
	static void runFor(long millis)
	{
		// This runs every main-looper task that falls due within this span of fake time, so frames
		// posted through the handler advance without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	static void write(Bitmap bitmap, String path) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(path))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	
	// Opens the preference at this row and picks the given entry in its dialog, as a user's taps do.
	static void choose(WallpaperSettings settings, int row, int entry)
	{
		// The item click opens the dialog for that row; each 100 ms idle lets the dialog appear
		// and then lets the chosen value reach the listener.
		settings.getListView().performItemClick(null, row, row);
		runFor(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		runFor(100);
	}
	
	@Test
	public void start() throws Exception
	{
		WallpaperActivity service = Robolectric.setupService(WallpaperActivity.class);
		WallpaperEngine engine = startEngine(service);
		engine.onVisibilityChanged(true);
		// 2000 ms of fake time gives the loop about fifty 40 ms frames before the state is
		// printed.
		runFor(2000);
		System.out.println("background " + service.prefs.getString("optionOne", service.getString(R.string.firstPicture)) + ", pixel #" + Integer.toHexString(service.background.getPixel(0, 0)) + "; speed " + service.scaleSpeed + "; " + engine.sprites.size() + " sprites");
		touch(engine, MotionEvent.ACTION_DOWN, 240, 400);
		// One 40 ms frame lets the engine apply the press; the loop below then finds the sprite
		// placed at the touch point.
		runFor(40);
		for (Sprite s : engine.sprites)
		{
			if (s.x == 240 && s.y == 400)
			{
				System.out.println("press at (240, 400) moved sprite " + (engine.sprites.indexOf(s) + 1) + " there, scale " + s.scale + ", alpha " + s.alpha);
			}
		}
		touch(engine, MotionEvent.ACTION_UP, 240, 400);
		// A second of frames after release lets the moved sprite pulse before the scene is
		// captured.
		runFor(1000);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// drawScene accepts any canvas, so here it draws into an offscreen bitmap rather than the
		// surface.
		engine.drawScene(new Canvas(picture));
		write(picture, "target/wallpaper.png");
		System.out.println("wrote target/wallpaper.png");
		
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		View decor = settings.getWindow().getDecorView();
		// setup has already laid out the decor view, so its size gives the size of the screen
		// capture.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		write(screen, "target/settings.png");
		System.out.println("wrote target/settings.png");
		// This picks picture entry 1 and speed entry 2; the print below shows whether the service
		// updated at once.
		choose(settings, 0, 1);
		choose(settings, 1, 2);
		System.out.println("chose " + settings.getPreferenceManager().getSharedPreferences().getAll() + " in settings; wallpaper now has background pixel #" + Integer.toHexString(service.background.getPixel(0, 0)) + ", speed " + service.scaleSpeed);
		settings.onBackPressed();
		// 3000 ms outlasts the exit countdown, so the screen should be finishing when the result
		// is printed.
		runFor(3000);
		System.out.println("after back: exit prompt shown " + !ShadowLog.getLogsForTag("InterstitialAd").isEmpty() + ", settings finished " + settings.isFinishing());
	}
}
