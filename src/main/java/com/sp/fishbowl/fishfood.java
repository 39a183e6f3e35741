package com.sp.fishbowl;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * A food particle that sinks from where it was spawned until it reaches the bottom.
 */
public class fishfood {

	public double 	dx = 0;		// dx per second
	public double 	dy = 5;	// dy per second - we default food to drop continuously, it just sinks slowly.
	public boolean	bActive = false;
	public int 		rRadius = 2;
	public Paint	rPaint = null;
	public Random r = null;

	public double	x = 0.0;
	public double	y = 0.0;

	public fishfood() {
		bActive = false;
		ImageManager im = ImageManager.getInstance();
		if(im!= null) {
			rPaint = im.getFoodPaint();
			r = im.getRandom();
		}
	}

	// spawns the food piece at a random place along the X axis, near the top of the display. 
	public void spawn(int jwidth, int jheight) {
		rRadius = 2;
		// Sinks at 5 to 35 pixels per second; positive dy is downward.
		dy = (r.nextDouble()*30+5);
		x = (r.nextDouble()*jwidth);
		y = 10;
		bActive = true;
	}

	// spawns this food piece at a specific location (when the user touches)
	public void spawnhere(float px, float py) {
		rRadius = 2;
		dy = (r.nextDouble()*30+5);
		x = px;
		y = py;
		bActive = true;
	}

	// kills off the food piece
	public void die() {
		bActive = false;
	}

	// run the food piece
	public void doMove(long lMSPerFrame, int jwidth, int jheight) {
		y = y + ((dy * lMSPerFrame)/1000.0); 

		if( y < -(rRadius*2)) {
			die();
		} else if ( y > (jheight-rRadius) ) {
			die();
		}
	}

	public void doDraw(Canvas canvas) {
		canvas.drawCircle((float)x, (float)y, rRadius, rPaint);
	}	
}
