/*
 * Runs a live wallpaper that stretches a chosen background picture over the surface and draws
 * fifteen bitmap sprites over it, each pulsing in size and opacity. The constructor reads
 * preferences, loads the background and the sprites, stores shared values on the enclosing
 * service, and draws once. drawFrame locks the canvas, draws the scene, moves a random sprite to a
 * pending touch point and posts the canvas. Only while visible does it then advance every sprite
 * and repost itself through DrawLoop 40 ms later. Visibility, touch-down and offset callbacks set
 * visible and start the loop; hiding, surface destruction and onDestroy remove the pending
 * callback.
 */
package com.MileLio;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

class WallpaperEngine extends WallpaperService.Engine
{
	/**
	 * Enclosing service instance; it holds the handler, random source, preferences, background,
	 * scale speed and surface size that this engine reads and writes.
	 */
	final WallpaperActivity activity;
    
    private final Paint spritePaint;
    private final Paint backgroundPaint;
   
    /**
     * Last touch-down point in surface pixels; -1 means no pending touch, and spawnAtTouch needs
     * both coordinates to be at least 0.
     */
    private float touchX = -1;
    private float touchY = -1;
    boolean touchHandled = false;
    // Each engine keeps its own flag, so a preview engine that hides stops only its own loop.
    private boolean visible = false;
    
    private float offsetX;
    private float offsetY;
 
    ArrayList<Sprite> sprites;  
   
    /**
     * One fixed runnable instance, so removeCallbacks cancels exactly the frame that drawFrame
     * posted.
     */
    private final Runnable drawRunnable = new DrawLoop(this);
    
    SurfaceHolder surfaceHolder;
    Canvas currentCanvas;
    Matrix transform;
    
	WallpaperEngine(WallpaperActivity activity)
	{
		// Engine is an inner class of WallpaperService, so its superclass constructor needs the
		// enclosing instance, supplied here as activity.
		activity.super();
		this.spritePaint = new Paint();
        this.backgroundPaint = new Paint();
        this.sprites = new ArrayList<Sprite>();
        this.transform = new Matrix();
        this.activity = activity;
        
		this.spritePaint.setTextSize(72);
        this.spritePaint.setAntiAlias(true);
        this.spritePaint.setFilterBitmap(true);
        this.spritePaint.setDither(true); 

        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setFilterBitmap(true);
        this.backgroundPaint.setDither(true);
        
        this.activity.prefs = this.activity.getSharedPreferences(WallpaperActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE); 
        // The listener is registered first so later edits also reach it; the call with a null key
        // runs it once up front, before any change has happened.
        this.activity.prefs.registerOnSharedPreferenceChangeListener(this.activity);
        this.activity.onSharedPreferenceChanged(this.activity.prefs, null);
        
        String pictureName = this.activity.prefs.getString("optionOne", this.activity.getString(R.string.firstPicture));
        // The speed is stored as a string; a value that is not a number makes Float.valueOf throw
        // NumberFormatException here.
        this.activity.scaleSpeed = Float.valueOf(this.activity.prefs.getString("optionTwo", "0.02"));
   
        // The preference holds a drawable's resource name, which is resolved to its id by name
        // lookup.
        int pictureId = this.activity.getResources().getIdentifier(pictureName, "drawable", this.activity.getPackageName());
        
        this.activity.background = BitmapFactory.decodeResource
    	(
			this.activity.getResources(),
			pictureId        
        );
        
        // Positions are given in dp and converted to pixels; adding 0.5 before the int cast rounds
        // to nearest, e.g. 20.3333 at density 1.5 gives 30.5 + 0.5 = 31.
        Sprite s1 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e1, this.activity.bitmapOptions
			), 
			(int)((20.3333 * this.activity.density) + 0.5), 
			(int)((533.3333 * this.activity.density) + 0.5), 
			0.8f, 
			1,
			50
    	);
        
        Sprite s2 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e2, this.activity.bitmapOptions
			), 
			(int)((100.0f * this.activity.density) + 0.5f), 
			(int)((450.3333 * this.activity.density) + 0.5), 
			0.9f, 
			57,
			120
    	);
        
        Sprite s3 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e3, this.activity.bitmapOptions
			), 
			(int)((120.0f * this.activity.density) + 0.5f), 
			(int)((500.3333 * this.activity.density) + 0.5), 
			0.5f, 
			27,
			180
    	);
        
        Sprite s4 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e4, this.activity.bitmapOptions
			), 
			(int)((200.0f * this.activity.density) + 0.5f), 
			(int)((255.3333 * this.activity.density) + 0.5), 
			0.7f, 
			95,
			220
    	);
        
        Sprite s5 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e5, this.activity.bitmapOptions
			), 
			(int)((240.0f * this.activity.density) + 0.5f), 
			(int)((150.3333 * this.activity.density) + 0.5), 
			0.4f, 
			25,
			20
    	);
        
        Sprite s6 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e6, this.activity.bitmapOptions
			), 
			(int)((280.0f * this.activity.density) + 0.5f), 
			(int)((350.3333 * this.activity.density) + 0.5), 
			0.2f, 
			95,
			255
    	);
        
        Sprite s7 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e7, this.activity.bitmapOptions
			), 
			(int)((35.0f * this.activity.density) + 0.5f), 
			(int)((400.3333 * this.activity.density) + 0.5), 
			0.5f, 
			120,
			25
    	);
        
        Sprite s8 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e8, this.activity.bitmapOptions
			), 
			(int)((175.0f * this.activity.density) + 0.5f), 
			(int)((100.3333 * this.activity.density) + 0.5), 
			0.9f, 
			2,
			200
    	);
        
        Sprite s9 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e9, this.activity.bitmapOptions
			), 
			(int)((280.0f * this.activity.density) + 0.5f), 
			(int)((300.3333 * this.activity.density) + 0.5), 
			0.7f, 
			25,
			200
    	);
        
        Sprite s10 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e1, this.activity.bitmapOptions
			), 
			(int)((50.3333 * this.activity.density) + 0.5), 
			(int)((533.3333 * this.activity.density) + 0.5), 
			0.5f, 
			250,
			155
    	);
        
        Sprite s11 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e2, this.activity.bitmapOptions
			), 
			(int)((150.3333 * this.activity.density) + 0.5), 
			(int)((500.3333 * this.activity.density) + 0.5), 
			0.72f, 
			200,
			24
    	);
        
        Sprite s12 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e8, this.activity.bitmapOptions
			), 
			(int)((300.0f * this.activity.density) + 0.5f), 
			(int)((533.3333 * this.activity.density) + 0.5), 
			0.3f, 
			2,
			255
    	);
        
        Sprite s13 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e9, this.activity.bitmapOptions
			), 
			(int)((20.0f * this.activity.density) + 0.5f), 
			(int)((250.3333 * this.activity.density) + 0.5), 
			0.1f, 
			25,
			200
    	);
        
        Sprite s14 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e3, this.activity.bitmapOptions
			), 
			(int)((180.0f * this.activity.density) + 0.5f), 
			(int)((124.3333 * this.activity.density) + 0.5), 
			0.4f, 
			85,
			200
    	);
        
        Sprite s15 = new Sprite
    	(
			BitmapFactory.decodeResource
			(
				this.activity.getResources(), R.drawable.e4, this.activity.bitmapOptions
			), 
			(int)((280.0f * this.activity.density) + 0.5f), 
			(int)((200.3333 * this.activity.density) + 0.5), 
			0.9f, 
			35,
			200
    	);
        
        // List order is draw order, so later sprites are painted over earlier ones.
        this.sprites.add(s1);
    	this.sprites.add(s2);
    	this.sprites.add(s3);
    	this.sprites.add(s4);
    	this.sprites.add(s5);
    	this.sprites.add(s6);
    	this.sprites.add(s7);
    	this.sprites.add(s8);
    	this.sprites.add(s9);
    	this.sprites.add(s10);
    	this.sprites.add(s11);
    	this.sprites.add(s12);
    	this.sprites.add(s13);
    	this.sprites.add(s14);
    	this.sprites.add(s15);
           
        // visible is still false here, so this draws at most one frame and schedules no follow-up.
        drawFrame();
	}
	
	void drawFrame()
    {    	
        surfaceHolder = getSurfaceHolder();
        currentCanvas = null;

        try 
        {
            // lockCanvas can return null when no surface is available; then nothing is drawn or
            // posted, but the rescheduling below still runs.
            currentCanvas = surfaceHolder.lockCanvas();
            if (currentCanvas != null) 
            {  
            	drawScene(currentCanvas);
            	// Touch handling runs after the scene is drawn, so the moved sprite shows at the
            	// touch point from the next frame on.
            	spawnAtTouch(currentCanvas);            	
            }
        }
        finally 
        {
        	try
        	{
        		// Only a canvas that was actually locked is posted back, and the catch keeps an
        		// IllegalArgumentException from posting from skipping the rescheduling below.
        		if (currentCanvas != null) 
                {
                	surfaceHolder.unlockCanvasAndPost(currentCanvas);
                }
        	}
        	catch(IllegalArgumentException e)
        	{
        		e.printStackTrace();
        	}
        }
        
        // Cancelling first means calls from the touch, visibility and offset callbacks never leave
        // two frames queued on the handler.
        this.activity.handler.removeCallbacks(drawRunnable);
        if (this.visible) 
        {
        	// Sprites advance after the frame is drawn, so each frame shows the state from the
        	// previous tick; the 40 ms delay gives at most about 25 frames per second.
        	updateSprites(currentCanvas);
        	this.activity.handler.postDelayed(drawRunnable, 40);
        }
    }
	
	void drawScene(Canvas c)
	{
		// save and restore bracket the translation so it is undone before the canvas is posted.
		c.save();
		c.translate(this.offsetX, this.offsetY);
		// This fill shows only where the background bitmap has transparent pixels.
		c.drawColor(Color.parseColor("#F772A7"));
		
		// Source is the whole bitmap and destination the whole canvas, so the picture is stretched
		// without keeping its aspect ratio: a 1080x1920 bitmap on a 720x1280 canvas is scaled by
		// 2/3 on both axes, on 720x1440 by 2/3 and 3/4.
		c.drawBitmap
		(
			this.activity.background, 
			new Rect
			(
				0, 
				0, 
				this.activity.background.getWidth(), 
				this.activity.background.getHeight()
			),
			new Rect
			(
	    		0, 
	    		0, 
	    		c.getWidth(),
	    		c.getHeight()
	    	),
		    this.backgroundPaint
        );
		
		for(int i = 0; i < this.sprites.size(); i++)
		{
			// Transforms apply in order scale, rotate, translate, all about the bitmap's top-left
			// corner, so x and y place that corner and the rotation pivots around it.
			Matrix mtx = new Matrix();
			mtx.postScale(this.sprites.get(i).scale, this.sprites.get(i).scale);
			mtx.postRotate(this.sprites.get(i).rotation);
	        mtx.postTranslate(this.sprites.get(i).x, this.sprites.get(i).y);
	        // One paint is shared by all sprites, so alpha has to be set again before each draw.
	        this.spritePaint.setAlpha(this.sprites.get(i).alpha);
	        c.drawBitmap(this.sprites.get(i).bitmap, mtx, this.spritePaint);
		}
        
        c.restore();	
	}
	
	/**
	 * Advances each sprite by one tick: scale bounces between about 0.96 and 0.01 in steps of
	 * scaleSpeed, alpha between 250 and 50 in steps of 1.
	 */
	public void updateSprites(Canvas c)
    {
    	for(int i = 0; i < this.sprites.size(); i++)
		{
			if(!this.sprites.get(i).shrinking)
			{
				this.sprites.get(i).scale += this.activity.scaleSpeed;
			}
			else
			{
				this.sprites.get(i).scale -= this.activity.scaleSpeed;
			}
    		
    		// With scaleSpeed 0.02, a sprite starting at 0.8 reaches 0.96 in about 8 ticks, then
    		// takes about 48 ticks to fall to 0.01 or below, where it respawns and grows again.
    		if(this.sprites.get(i).scale >= 0.96)
    		{
    			this.sprites.get(i).shrinking = true;
    		}
    		else if(this.sprites.get(i).scale <= 0.01)
    		{
    			// sprite has shrunk away: respawn it at a random place and angle
    			this.sprites.get(i).rotation = this.activity.random.nextInt(350);
    			this.sprites.get(i).shrinking = false;
        		// nextInt needs a positive bound, so onSurfaceChanged must have stored a nonzero
        		// width and height before any sprite shrinks this far.
        		this.sprites.get(i).x = this.activity.random.nextInt(this.activity.surfaceWidth);
            	this.sprites.get(i).y = this.activity.random.nextInt(this.activity.surfaceHeight);
    		}
    		
    		if(!this.sprites.get(i).fadingOut)
    		{
    			this.sprites.get(i).alpha++;
    		}
    		else
    		{
    			this.sprites.get(i).alpha--;
    		}
    		
    		// Alpha takes 200 ticks each way between 50 and 250, about 8 s per half cycle at the
    		// 40 ms frame delay.
    		if(this.sprites.get(i).alpha >= 250)
    		{
    			this.sprites.get(i).fadingOut = true;
    		}
    		else if(this.sprites.get(i).alpha <= 50)
    		{
    			this.sprites.get(i).fadingOut = false;
    		}
		}
    }

	// moves a random sprite to the touch point, once per touch
	void spawnAtTouch(Canvas c)
	{
		if(this.touchX >= 0 && this.touchY >= 0 && !this.touchHandled) 
        {
			this.touchHandled = true;
			// Picks an index from 0 to size-1; with no sprites nextInt would throw.
			int rnd = this.activity.random.nextInt(this.sprites.size());
	        if(rnd < this.sprites.size())
	        {	
	        	this.sprites.get(rnd).x = (int)this.touchX;
	        	this.sprites.get(rnd).y = (int)this.touchY;
	        	// The next update sees scale 1 at or above 0.96 and alpha 255 at or above 250, so
	        	// the sprite then starts shrinking and fading out from full size.
	        	this.sprites.get(rnd).alpha = 255;
	        	this.sprites.get(rnd).scale = 1;
	        	this.sprites.get(rnd).rotation = 0;
	        	this.sprites.get(rnd).fadingOut = false;
	        	this.sprites.get(rnd).shrinking = false;
	        }
        }
	}	
	 
	@Override
    public void onCreate(SurfaceHolder surfaceHolder)
    {
		 super.onCreate(surfaceHolder);
		 // Without this the engine receives no onTouchEvent calls.
		 setTouchEventsEnabled(true);
    }    
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        // The pending frame is cancelled before the bitmaps are recycled, so DrawLoop does not
        // draw after they are released.
        this.activity.handler.removeCallbacks(drawRunnable);
        for(int i = 0; i < this.sprites.size(); i++)
		{
        	if(this.sprites.get(i).bitmap != null)
        	{
        		this.sprites.get(i).bitmap.recycle();
        		// Nulling marks the bitmap as released, and the null check above stops a second
        		// pass from recycling it again.
        		this.sprites.get(i).bitmap = null;
        	}
		}
    }
    
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) 
    {
    	// Any offset change while hidden marks the engine visible and restarts the loop; the
    	// offset values themselves are not read.
    	if(!this.visible)
    	{
    		this.visible = true;
    		drawFrame();
    	}
    }
    
    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h)
    {
    	super.onSurfaceChanged(surfaceHolder, format, w, h);
 
    	// Resets the translation that drawScene applies.
    	this.offsetX = 0;    	
    	this.offsetY = 0; 

        // The surface size is kept on the activity as the respawn bounds used by updateSprites.
        this.activity.surfaceHeight = h;      
        this.activity.surfaceWidth = w;
        
        surfaceHolder = getSurfaceHolder();
        currentCanvas = null;        
    }    
    
    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder)
    {
    	super.onSurfaceCreated(surfaceHolder);
    }   
    
    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder)
    {
    	super.onSurfaceDestroyed(surfaceHolder);
 
        // Clearing visible as well keeps any later drawFrame from rescheduling until a callback
        // marks the engine visible again.
        this.visible = false;
        this.activity.handler.removeCallbacks(drawRunnable);
    }   
    
    @Override
    public void onTouchEvent(MotionEvent event)
    {           	
        // A press records the point for the next drawFrame; once a frame has handled it, any
        // other action clears it, so a move or release before that frame keeps the point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) 
        {
        	this.touchHandled = false;
        	this.touchX = event.getX();
        	this.touchY = event.getY();
        	
        	// A press also wakes a hidden engine and draws at once, so the touch is handled in
        	// that frame.
        	if(!this.visible)
        	{
        		this.visible = true;
        		drawFrame();   
        	}
        }
        else if (this.touchHandled) 
        {    
        	this.touchHandled = false;
        	this.touchX = -1;
        	this.touchY = -1;
        }
        
        super.onTouchEvent(event);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {     
    	// drawFrame reads this flag to decide whether to reschedule, so it is set before drawing.
    	this.visible = visible;
        if (visible) 
        {          	
            drawFrame();
        } 
        else 
        {
        	this.activity.handler.removeCallbacks(drawRunnable);
        }
    }
}
