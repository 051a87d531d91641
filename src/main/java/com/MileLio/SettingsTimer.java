/*
 * Counts down once and, at the end, shows the settings object's exit prompt if it exists and is
 * ready, then calls finish on the settings.
 */
package com.MileLio;

import android.os.CountDownTimer;

class SettingsTimer extends CountDownTimer 
{
    final WallpaperSettings settings;
	
	SettingsTimer(final WallpaperSettings settings, long millisInFuture, long countDownInterval) 
    {
        super(millisInFuture, countDownInterval);
        this.settings = settings;
    }

    @Override
    public void onFinish() 
    {
    	if(this.settings.exitPrompt != null && this.settings.exitPrompt.isReady())
        {
    		this.settings.exitPrompt.show();
        }
    	
    	this.settings.finish();
    }

    /**
     * Does nothing per tick, so only the end of the countdown matters.
     */
    @Override
    public void onTick(long millisUntilFinished) 
    {
    	
    }
}
