/*
 * Stand-in for the ad network's full-screen ad, which is not rebuilt here. There is no network to
 * load from, so the ad is ready as soon as it is made, and showing it writes one log line.
 */
package adnetwork;

import android.util.Log;

public class InterstitialAd
{
	public boolean isReady()
	{
		return true;
	}
	
	public void show()
	{
		Log.i("InterstitialAd", "exit prompt shown");
	}
}
