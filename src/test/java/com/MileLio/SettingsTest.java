/*
 * Drives the real settings screen under Robolectric. Picking list entries must reach a running
 * wallpaper through the shared preference file, and back must close the screen only after its
 * countdown, showing the exit prompt once when there is one.
 */
package com.MileLio;

import static com.MileLio.WallpaperPreview.choose;
import static com.MileLio.WallpaperPreview.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest
{
	final WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	
	@Test
	public void choicesAreStoredAndReachTheRunningWallpaper()
	{
		WallpaperActivity service = Robolectric.setupService(WallpaperActivity.class);
		WallpaperPreview.startEngine(service);
		assertEquals(2, this.settings.getPreferenceScreen().getPreferenceCount());
		// Row 0 is the picture list and row 1 the speed list; as the asserts below show, picture
		// entry 2 is background3 and speed entry 0 is 0.01.
		choose(this.settings, 0, 2);
		choose(this.settings, 1, 0);
		assertEquals("background3", service.prefs.getString("optionOne", null));
		// The first pixel shows which drawable was actually decoded, not just which name was
		// stored.
		assertEquals(0xff641e8c, service.background.getPixel(0, 0));
		assertEquals(0.01f, service.scaleSpeed, 0);
	}
	
	@Test
	public void backShowsTheReadyPromptAfterTheCountdownThenCloses()
	{
		this.settings.onBackPressed();
		// After 1000 ms the countdown is still running, so the screen must not be finishing yet.
		runFor(1000);
		assertFalse(this.settings.isFinishing());
		runFor(1000);
		assertTrue(this.settings.isFinishing());
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}
	
	@Test
	public void backWithoutAPromptStillCloses()
	{
		// A null prompt must not stop the timer from closing the screen, and nothing is logged for
		// it.
		this.settings.exitPrompt = null;
		this.settings.onBackPressed();
		runFor(2000);
		assertTrue(this.settings.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
	}
}
