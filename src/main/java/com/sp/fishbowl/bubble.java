package com.sp.fishbowl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class bubble {

	public double 	dx = 0;		// dx per second
	public double 	dy = -5;	// dy per second
	public boolean	bActive = false;
	public int 		rRadius = 5;
	public Paint	rPaint = null;
	public Rect 	jDest = new Rect(0,0,0,0);
	public Random r = null;

	public double	x = 0.0;
	public double	y = 0.0;

	public bubble() {
		bActive = false;
		ImageManager im = ImageManager.getInstance();
		if(im!= null) {
			rPaint = im.getPaint();
			r = im.getRandom();
		}
	}

	// spawns the bubble at a random place along the X axis, just below the main display. 
	public void spawn(int jwidth, int jheight) {
		// Radius is 3 to 17 pixels.
		rRadius = r.nextInt(15)+3;
		x = (r.nextDouble()*jwidth);
		// x,y is the centre, so this starts the bubble a full diameter below the bottom edge.
		y = rRadius*2+jheight;
		dy = -(r.nextDouble()*50+20);
		bActive = true;
	}

	// spawns this bubble at a specific location
	public void spawnhere(float px, float py, int max_bubblesize) {
		// max_bubblesize must be positive for nextInt; radius is 3 to max_bubblesize+2.
		rRadius = r.nextInt(max_bubblesize)+3;
		dy = -(r.nextDouble()*50+20);
		x = px;
		y = py;
		bActive = true;
	}

	// kills off the bubble
	public void die() {
		bActive = false;
	}

	// run the bubble
	public void doMove(long lMSPerFrame, int jwidth, int jheight) {
		y = y + ((dy * lMSPerFrame)/1000.0); 

		// Dies only once the bubble is a full diameter above the top edge.
		if( y < -(rRadius*2)) {
			die();
		}
	}

	public void doDraw(Canvas canvas, Bitmap rBmp) {
		if(rBmp != null) {
			jDest.set((int)(x-rRadius),(int)(y-rRadius),(int)(x+rRadius),(int)(y+rRadius));
			canvas.drawBitmap(rBmp,null,jDest,rPaint);
		}
	}

}
