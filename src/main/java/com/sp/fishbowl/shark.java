/*
 * A sprite swims across the screen from one side to the other, toward a random point. Its velocity
 * eases toward a desired value, it slows near the target, and it cycles through three pairs of
 * left- and right-facing frames. The constructor takes the shared paint and Random from
 * ImageManager. Then initImages loads the frames and spawn places the sprite off screen and sets
 * bActive. After that, doMove advances it each tick and doDraw paints it; doMove clears bActive
 * within 5 units of the target.
 */
package com.sp.fishbowl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class shark {

	
	// moving
	public double targetX = 0.0;
	public double targetY = 0.0;
	public double dx = 0.0;
	public double dy = -5.0;
	public double realdx = 0.0;
	public double realdy = 0.0;
	
	public boolean bActive = false;
	public int curDirection = 0;
	
	public double width = 0.0;
	public double height = 0.0;
	public double speed = 60;
	public double accel = 60;
	public double maxSpeed = 60;
	public double defaultMaxSpeed = 60;
	
	// graphics
	public Paint rPaint = null; // Cached from ImageManager
	public double xoff = 0.0;
	public double yoff = 0.0;
	public int animFlag = 0;
	public long animLastTime = 0;
	public long animTime = 0;
	
	public Rect fDest = new Rect(0,0,0,0);
	public double fScale = 0.9;
	public double defaultScale = 0.9;
	public Bitmap[] fishImagesList = new Bitmap[20];
	public int numFishImages = 0;
	public Bitmap fishImageLeft = null, fishImageRight = null, fishImage = null;
	
	private Random r = null;
	
	// location
	public double x = 0;
	public double y = 0;

	public shark() {

		// basic init
		realdx = 0;
		realdy = 0;
		bActive = false;
		ImageManager im = ImageManager.getInstance();
		if (im != null) {
			rPaint = im.getPaint();
			r = im.getRandom();
		}
		width = 200.0;
		height = width * 0.7;
		animTime = 80;
		
	}
	
	/**
	 * Stores the bitmap in the next free slot and returns the index it had before the call; with
	 * 20 slots filled or no ImageManager, nothing is stored.
	 */
	public int addFishImage(Resources res, int resID) {
		int id = numFishImages;
		if (id < 20) {
			ImageManager im = ImageManager.getInstance();
			if (im != null) {
				fishImagesList[numFishImages] = im.getBMP(res, resID);
				numFishImages++;
			}
		}
		return(id);
	} // addFishImage
	
	/**
	 * Even indices are left-facing and odd ones right-facing; doMove reads indices 0 to 5 in these
	 * pairs.
	 */
	public void initImages(Resources res) {
		numFishImages = 0;
		addFishImage(res, R.drawable.shark_left1);
		addFishImage(res, R.drawable.shark_right1);
		addFishImage(res, R.drawable.shark_left2);
		addFishImage(res, R.drawable.shark_right2);
		addFishImage(res, R.drawable.shark_left3);
		addFishImage(res, R.drawable.shark_right3);
		
		fishImageLeft = fishImagesList[0];
		fishImageRight = fishImagesList[1];
	}
	
	public void spawn(int screenwidth, int screenheight) {
		r.setSeed(System.currentTimeMillis());
		if (screenwidth == 0)
			screenwidth = 800;
		if (screenheight == 0)
			screenheight = 400;
		// start off screen left/right
		if (r.nextInt(10) > 5) {
			x = getWidth() + screenwidth;
			targetX = -getWidth();
		} else {
			x = -getWidth();
			targetX = getWidth() + screenwidth;
		}
		y = r.nextInt(screenheight);
		targetY = r.nextInt(screenheight);
		
		bActive = true;
		realdx = 0;
		realdy = 0;
		dx = 0;
		dy = 0;
		defaultScale = 0.9;
		fScale = defaultScale;
		// Each value is uniform in [30, 50): nextDouble in [0, 1) times 20, minus 10, plus 40.
		speed = r.nextDouble() * 20 - 10 + 40;
		accel = r.nextDouble() * 20 - 10 + 40;
		maxSpeed = r.nextDouble() * 20 - 10 + 40;
		defaultMaxSpeed = maxSpeed;
	}

	public int getWidth() {
		return (int) (width * fScale);
	}

	public int getHeight() {
		return (int) (height * fScale);
	}

	public void doMove(long elapsed, int maxwidth, int maxheight) {

		// The desired velocity on each axis is plus or minus speed toward the target; an axis
		// already exactly on target keeps its previous value.
		if (targetX < x) {
			dx = -speed;
		} else if (targetX > x) {
			dx = speed;
		}
		if (targetY < y) {
			dy = -speed;
		} else if (targetY > y) {
			dy = speed;
		}
		// realdx steps toward dx by accel * elapsed / 1000 and is clamped so it never overshoots;
		// with accel 40 and 50 ms the step is 2.
		if (realdx < dx) {
			realdx += accel * elapsed / 1000.0;
			if (realdx > dx)
				realdx = dx;
		} else if (realdx > dx) {
			realdx -= accel * elapsed / 1000.0;
			if (realdx < dx)
				realdx = dx;
		}
		if (realdy < dy) {
			realdy += accel * elapsed / 1000.0;
			if (realdy > dy)
				realdy = dy;
		} else if (realdy > dy) {
			realdy -= accel * elapsed / 1000.0;
			if (realdy < dy)
				realdy = dy;
		}
		x += realdx * elapsed / 1000.0;
		y += realdy * elapsed / 1000.0;

		double distX = x - targetX;
		double distY = y - targetY;
		double dist = Math.sqrt((distX * distX) + (distY * distY));
		if (dist < 5.0) {
			bActive = false;
		} else if (dist < 50.0) {
			speed = maxSpeed * (dist / 50.0);
			if (speed < 10.0)
				speed = 10.0;
		} else {
			speed = maxSpeed;
		}
		long curTime = System.currentTimeMillis();
		// Frames step through pairs 0/1, 2/3, 4/5, 2/3 and repeat, a back-and-forth tail beat
		// timed by the wall clock rather than elapsed.
		if (curTime - animLastTime > animTime) {
			if (animFlag == 0) {
				fishImageLeft = fishImagesList[0];
				fishImageRight = fishImagesList[1];
				animFlag++;
			} else if (animFlag == 1) {
				fishImageLeft = fishImagesList[2];
				fishImageRight = fishImagesList[3];
				animFlag++;
			} else if (animFlag == 2) {
				fishImageLeft = fishImagesList[4];
				fishImageRight = fishImagesList[5];
				animFlag++;
			} else {
				fishImageLeft = fishImagesList[2];
				fishImageRight = fishImagesList[3];
				animFlag = 0;
			}
			animLastTime = curTime;
		}
	} // doMove

	public void doDraw(Canvas c) {
		if (fishImage == null) {
			fishImage = fishImageLeft;
			xoff = 0.0;
			yoff = -getHeight() / 2;
			curDirection = 0;
		}
		// Between -3 and 3 the last facing and offsets are kept; facing right puts x two thirds
		// across the bitmap, facing left one third, and y always at its vertical centre.
		if (realdx > 3.0) {
			fishImage = fishImageRight;
			xoff = -(getWidth() * 2) / 3;
			yoff = -getHeight() / 2;
			curDirection = 1;
		} else if (realdx < -3.0) {
			fishImage = fishImageLeft;
			xoff = -getWidth() / 3;
			yoff = -getHeight() / 2;
			curDirection = 0;
		}
		if (fishImage != null) {
			fDest.set((int) (x + xoff), (int) (y + yoff), (int) (x + xoff + getWidth()), (int) (y + yoff + getHeight()));
			c.drawBitmap(fishImage, null, fDest, rPaint);
		}
	}

} // class shark
