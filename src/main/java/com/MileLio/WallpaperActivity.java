/*
 * Holds the state that every engine reads: the decoded background, the pulse speed, the screen
 * density, one main-thread handler and one random source. onCreateEngine records the density
 * before it builds each engine. onSharedPreferenceChanged decodes the background again and parses
 * the speed again on every change, so engines pick up new values on their next frame without being
 * rebuilt.
 */
package com.MileLio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.util.Random;

/**
 * The live wallpaper service: it hands out WallpaperEngine and holds what the engine shares with
 * it, applying the settings screen's preferences whenever they change.
 */
public class WallpaperActivity extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener
{
	static final String SHARED_PREFS_NAME = "wallpaperSettings";
	
	SharedPreferences prefs;
	float scaleSpeed;
	Bitmap background;
	final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	float density;
	/**
	 * All engines post to this one handler, so their frame tasks share a single queue on the main
	 * looper.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Random random = new Random();
	int surfaceWidth;
	int surfaceHeight;
	
	@Override
	public Engine onCreateEngine()
	{
		// This is set before the engine is built, so the engine can read it from construction on.
		this.density = getResources().getDisplayMetrics().density;
		return new WallpaperEngine(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Every preference is applied whatever the key, so a null key applies them all.
		String pictureName = prefs.getString("optionOne", getString(R.string.firstPicture));
		// The stored name is looked up as a drawable at run time, so each list entry must match a
		// drawable file name, such as background3 in the tests.
		this.background = BitmapFactory.decodeResource
		(
			getResources(),
			getResources().getIdentifier(pictureName, "drawable", getPackageName())
		);
		// List preferences store text, so the speed is parsed here, and "0.02" is used when
		// nothing is stored; text that is not a number makes Float.valueOf throw
		// NumberFormatException.
		this.scaleSpeed = Float.valueOf(prefs.getString("optionTwo", "0.02"));
	}
}
