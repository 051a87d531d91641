/*
 * Runnable that draws one engine frame each time the handler runs it.
 */
package com.MileLio;

class DrawLoop implements Runnable 
{
	final WallpaperEngine engine;
	
	DrawLoop(final WallpaperEngine engine)
	{
		this.engine = engine;
	}
	
	@Override
	public void run() 
    {
        engine.drawFrame();           
    }
}
