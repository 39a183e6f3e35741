package com.sp.fishbowl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

/**
 * A sprite that drifts upward while fading out. It deactivates itself once fully transparent.
 */
public class anim {
	
	public double 	dx = 0.0;		// dx per second
	public double 	dy = -5.0;		// dy per second
	public boolean	bActive = false;	// flag indicating this animation is active or not
	public double	angle = 0.0;	// starting angle for the animation
	public double	angle_change= 5.0;	// angle change per second
	public Bitmap   bmpImage = null;	// bitmap to display
	public double 	scaleFactor=1;	// used to scale the image
	public double 	alpha = 255;		// alpha setting
	public Random r = null;
	public Paint	rPaint = new Paint();
	public Rect 	jDest = new Rect(0,0,0,0);

	public double	x = 0.0;
	public double	y = 0.0;
	public double	width = 0;
	public double   height = 0;
	public double	halfwidth = 0;
	public double   halfheight = 0;
	
	public anim() {
		scaleFactor=1.0;
		bActive=false;
		bmpImage=null;
		// The spawn methods need r, so ImageManager must exist before this is constructed.
		ImageManager im = ImageManager.getInstance();
		if(im!= null) {
			r = im.getRandom();
		}
		rPaint.setFilterBitmap(true);
	}

	// spawns this animation at a specific location
	public void spawnhere(double px, double py) {
		x = px;
		y = py;
		// Rises at 10 to 60 pixels per second; negative dy is upward.
		dy = -(r.nextDouble()*50+10);
		angle = 0;
		angle_change=0;
		bActive = true;
		width = 0.0;
		height = 0.0;
		scaleFactor = 0.5;
		alpha = 255;
		rPaint.setAlpha((int)alpha);
	}

	// kills off the animation
	public void die() {
		bActive = false;
	}

	// run the animation
	public void doMove(long lMSPerFrame, int jwidth, int jheight) {
		y = y + ((dy * lMSPerFrame)/1000.0); 

		angle += (angle_change * lMSPerFrame)/1000.0;
		
		// Fades 128 alpha per second, so a spawn at 255 dies after about 2 seconds.
		alpha -= ((128 * lMSPerFrame)/1000.0);
		if(alpha <= 0) {
			die();
		}
	}
	
	public void doDraw(Canvas canvas) {
		if(bmpImage != null) {
			// Size is worked out on the first draw because spawnhere zeroes width and height.
			if ( (width==0) || (height==0) ) {
				width = bmpImage.getWidth() * scaleFactor;
				height = bmpImage.getHeight() * scaleFactor;
				halfwidth = width/2;
				halfheight = height/2;
			}
			rPaint.setAlpha((int)alpha);
			canvas.save();
			
			canvas.translate((float)x,(float)y);
			// Rotates about the scaled image's centre, since translate put the origin at its
			// top-left corner.
			canvas.rotate((float)angle, (float)halfwidth, (float)halfheight);
			jDest.set(0, 0, (int)width, (int)height);
			canvas.drawBitmap(bmpImage,null,jDest,rPaint);
			canvas.restore();
		}
	}	
}
