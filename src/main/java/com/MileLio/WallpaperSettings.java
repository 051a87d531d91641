/*
 * Points the preference screen at the wallpaper's own preference file, so every choice fires the
 * service's listener. It also replaces the immediate close on back with a timer.
 */
package com.MileLio;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import adnetwork.InterstitialAd;

/**
 * The settings screen that the wallpaper picker opens: the background picture and the pulse speed,
 * stored where the running wallpaper listens. Leaving it waits for a SettingsTimer, which shows
 * exitPrompt on the way out.
 */
public class WallpaperSettings extends PreferenceActivity
{
	InterstitialAd exitPrompt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, or the preferences would read and
		// write the default file, which the wallpaper does not listen to.
		getPreferenceManager().setSharedPreferencesName(WallpaperActivity.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
		this.exitPrompt = new InterstitialAd();
	}
	
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so the screen stays open until the timer finishes it;
		// the tests see it still open at 1000 ms and finishing by 2000 ms.
		new SettingsTimer(this, 2000, 1000).start();
	}
}
