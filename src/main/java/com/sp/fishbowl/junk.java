package com.sp.fishbowl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class junk {

	public double 	dx = 0;		// dx per second
	public double 	dy = -5;	// dy per second
	public boolean	bActive = false;
	public double	angle = 0;	// starting angle for the animation
	public double	angle_change= 5;	// angle change per second
	public Bitmap   bmpImage = null;	// bitmap to display
	public double 	scaleFactor=1;	// used to scale the image
	public Random r = null;
	public Paint	rPaint = new Paint();
	public Rect 	jDest = new Rect(0,0,0,0);

	public double	x = 0.0;
	public double	y = 0.0;
	public double	width = 0;
	public double   height = 0;
	public double	halfwidth = 0;
	public double   halfheight = 0;
	
	public junk() {
		scaleFactor=1.0;
		bActive=false;
		bmpImage=null;
		ImageManager im = ImageManager.getInstance();
		if(im!= null) {
			r = im.getRandom();
		}
		rPaint.setFilterBitmap(true);
	}

	// spawns the trash at a random place on the bottom of the display, at a random angle.
	public void spawn(int jwidth, int jheight) {
		x = (r.nextDouble()*jwidth);
		// Starts just below the bottom edge and floats up.
		y = jheight+1;
		dy = -(r.nextDouble()*50+10);
		angle = r.nextDouble()*360;
		// Spins between -45 and +45 degrees per second.
		angle_change= r.nextDouble()*90-45;
		bActive = true;
		width = 0.0;
		height = 0.0;
		// Scale 0.2 to 1.0 of the bitmap size.
		scaleFactor = r.nextDouble()*0.8+0.2;
		// Alpha 128 to 255, so junk is never fainter than half opacity.
		rPaint.setAlpha(r.nextInt(128)+128);
	}

	// kills off the trash
	public void die() {
		bActive = false;
	}

	// run the trash
	public void doMove(long lMSPerFrame, int jwidth, int jheight) {
		y = y + ((dy * lMSPerFrame)/1000.0); 

		angle += (angle_change * lMSPerFrame)/1000.0; 

		// height stays 0 until the first draw, so junk is never culled before it has been drawn;
		// it then dies once fully above the top.
		if ( (height!=0)&&(y < -height)) {
			die();
		}
	}
	
	public void doDraw(Canvas canvas) {
		if(bmpImage != null) {
			// Scaled size is computed once, here, since spawn zeroes it.
			if ( (width==0) || (height==0) ) {
				width = bmpImage.getWidth() * scaleFactor;
				height = bmpImage.getHeight() * scaleFactor;
				halfwidth = width/2;
				halfheight = height/2;
			}
			
			canvas.save();
			
			canvas.translate((float)x,(float)y);
			canvas.rotate((float)angle, (float)halfwidth, (float)halfheight);
			jDest.set(0, 0, (int)width, (int)height);
			canvas.drawBitmap(bmpImage,null,jDest,rPaint);
			canvas.restore();
		}
	}	
}
