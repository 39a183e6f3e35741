package com.sp.fishbowl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class fish {
	// dx & dy = desired direction of the fish (-ve for left/up +ve for right/down)
	public double dx = 0;
	public double dy = -5;
	public double realdx = 0;
	public double realdy = 0;
	
	public double targetX, targetY; // x,y of our target
	
	public boolean bActive = false;
	
	// sharkX, sharkY = location of nearby shark if bNearbyShark = true
	public double sharkX,sharkY;
	public boolean bNearbyShark;
	
	public int curDirection = 0; // 0 left, 1 right
		
	public double width = 0; // default width/height, based on original image size.
	public double height = 0;
		
	public int fishType = 0; // selects the image set, see initImages()
		
	public Paint rPaint = null; // paint object to draw with
	
	// x,y = fish location.
	// the offsets stores the x,y offset for the fish bitmap drawing
	// so that the center of the fish is the actual fish x,y location, 
	// instead of the top-left corner of the fish.
	public double x,y,xoff,yoff;
	
	// is the fish following a target ?
	public boolean bHasTarget = false;
	
	// if true then the target is food
	public boolean bTargetIsFood = false;
	
	// handle to a food target, or null if bHasTarget == false
	public fishfood foodTarget = null;
	
	// if the fish choose its own target, this is set to true.
	public boolean bOwnTarget = false;
	
	// fish images for drawing
	public Bitmap fishImageLeft = null; // [0]
	public Bitmap fishImageRight = null; // [1]
	public Bitmap fishImage = null; // current image for drawing
	
	// list of animation image files.
	public Bitmap fishImagesList[] = new Bitmap[20];
	public int	numFishImages = 0;
	
	// this is used to limit the rate of increase in speed
	// and also the rate of slowing down when nearing target
	public double speed = 60;
	// accel is the max rate of acceleration
	public double accel = 60;
	// maxSpeed = max speed fish can reach
	public double maxSpeed = 60;
	// defaultMaxSpeed = default max speed fish should be at
	public double defaultMaxSpeed = 60;
	
	private Random r = null;
	
	// animation variables
	public int animMode = 0;
	public long animLastTime = 0;
	public long animTime[] = new long[20]; // time between frame switches per anim mode
	public int animFlag = 0;
	public int animCounter = 9999; // used for animations to stop after a period of time
	
	// destination rect
	public Rect fDest = new Rect(0,0,0,0);
	
	// scaling factor;
	public double fScale = 0.9; // default = 0.9
	
	// default scale and max scale
	public double defaultScale = 0.9;
	public double maxScale = 0.9; // current max scale = default + this
	
	// rate of growth
	public double growRate = 0.2;
	
	// rate at which a grown fish shrinks back to its default size.
	public double shrinkRate = 0.01;
	
	// growCounter = when growCounter is > 0 it will cause the fish to grow
	// at the growRate amount until the growCounter becomes 0.
	// shrinkCounter = while > 0 the fish additionally shrinks at growRate
	// until it reaches its default size.
	public long growCounter = 0;
	public long shrinkCounter = 0;
	
	// baby support
	public boolean bIsBaby = false;
	public long babyCounter = 3; // baby countdown before it despawns
	public long babyCounterLastTime = 0; // time when babyCounter was last decremented
	
	// baby gradually grows
	public boolean bBabyGrow = false;
	public double babyGrowRate = 0.001;
	
	// reference to array of bubbles in game, and its size
	private bubble bubbles[] = null;
	private int maxParticles = 0;
	
	// fish action - see action entries below
	public long actionType = 0;
	// action action utility variables
	public long actionFlag1 = 0;
	public long actionFlag2 = 0;
	public long actionFlag3 = 0;
	// max timeout time for actions
	public long actionTimeout = 120000; // 120 seconds
	// time the action has been running
	public long actionRunningTime = 0; // when it exceeds actionTimeout, it will stop
	// utility objective flags
	public boolean actionObjective1 = false;
	public boolean actionObjective2 = false;
	// where action originally started
	public double actionStartX = 0;
	public double actionStartY = 0;
	// if handleMove is true, the action moves the fish by itself,
	// otherwise the standard move in doMove takes care of moving.
	public boolean actionHandleMove = true; 
	
	// constructor
	public fish() {
		realdx = 0;
		realdy = 0;
		bActive = false;
		fishType = 0;
		bMale = true;
		
		// we just reference the image manager's paint object and rand object
		// so no need to create new instances for each fish.
		ImageManager im = ImageManager.getInstance();
		// Without an image manager, r and rPaint stay null, and spawn, chooseNextTarget and the
		// animation code would then dereference a null r.
		if (im!=null) {
			rPaint = im.getPaint();
			r = im.getRandom();
		}
		
		// default scale
		defaultScale = 0.9; 
		fScale = defaultScale;
				
		// default width/height follow the image ratio
		width = 120; 
		// The fish is 120 by 84 before scaling; at the default 0.9 scale it draws as 108 by 75.
		height = width * 0.7;
		
		for (int i=0;i<20;i++) {
			// Every animation mode steps every 100 ms until changed.
			animTime[i]=100;
		}
		
		// start action type
		actionType = 0;
	}
	
	public boolean bMale;
	
	// set the bubble list and the max limit of bubbles
	public void setBubblesRef(bubble bubblesRef[],int max) {
		bubbles = bubblesRef;
		maxParticles = max;
	}
	
	// initialize and load all frames/resources of the fish.
	public int addFishImage(Resources res, int resid) {
		int index = numFishImages;
		// At most 20 frames are stored. When the list is full, or there is no image manager,
		// nothing is stored and the returned index is not a filled slot.
		if (numFishImages < 20) {
			ImageManager im = ImageManager.getInstance();
			if (im!=null) {
				fishImagesList[numFishImages] = im.getBMP(res, resid);
				numFishImages++;
			}
		}
		return index;
	}
	
	// initImages(Resources res)
	//
	// loads the fish images for the desired type of fish
	//
	public void initImages(Resources res) {
		// Only the count is reset. Slots keep earlier bitmaps, so a fishType outside 0 to 7 leaves
		// whatever a previous call loaded, or null on a new fish.
		numFishImages = 0;
		bMale = true;
		// Every type loads the same twelve-slot layout, left then right in each pair: 0/1 swim,
		// 2/3 mouth open, 4/5 grin, 6/7 bubbles, and 8 to 11 two more swim frames. doAnim and
		// startAnimMode index these slots directly.
		if (fishType==0) {
			bMale = true;
			addFishImage(res,R.drawable.fishy1_small_left);
			addFishImage(res,R.drawable.fishy1_small_right);
			addFishImage(res,R.drawable.fishy_mouthopen_left);
			addFishImage(res,R.drawable.fishy_mouthopen_right);
			addFishImage(res,R.drawable.fish_grin_left);
			addFishImage(res,R.drawable.fish_grin_right);
			addFishImage(res,R.drawable.fish_bubbles_left);
			addFishImage(res,R.drawable.fish_bubbles_right);
			addFishImage(res,R.drawable.fishy1_small_left_2);
			addFishImage(res,R.drawable.fishy1_small_right_2);
			addFishImage(res,R.drawable.fishy1_small_left_3);
			addFishImage(res,R.drawable.fishy1_small_right_3);
		} else if (fishType==1) {
			// fish girl
			bMale = false;
			addFishImage(res,R.drawable.fishgirl_left);
			addFishImage(res,R.drawable.fishgirl_right);
			addFishImage(res,R.drawable.fishgirl_mouthopen_left);
			addFishImage(res,R.drawable.fishgirl_mouthopen_right);
			addFishImage(res,R.drawable.fishgirl_grin_left);
			addFishImage(res,R.drawable.fishgirl_grin_right);
			addFishImage(res,R.drawable.fishgirl_bubbles_left);
			addFishImage(res,R.drawable.fishgirl_bubbles_right);
			addFishImage(res,R.drawable.fishgirl_left_2);
			addFishImage(res,R.drawable.fishgirl_right_2);
			addFishImage(res,R.drawable.fishgirl_left_3);
			addFishImage(res,R.drawable.fishgirl_right_3);
		} else if (fishType==2) {
			// normal fish
			bMale = true;
			addFishImage(res,R.drawable.fishgreen_left);
			addFishImage(res,R.drawable.fishgreen_right);
			addFishImage(res,R.drawable.fishgreen_mouthopen_left);
			addFishImage(res,R.drawable.fishgreen_mouthopen_right);
			addFishImage(res,R.drawable.fishgreen_grin_left);
			addFishImage(res,R.drawable.fishgreen_grin_right);
			addFishImage(res,R.drawable.fishgreen_bubbles_left);
			addFishImage(res,R.drawable.fishgreen_bubbles_right);
			addFishImage(res,R.drawable.fishgreen_left_2);
			addFishImage(res,R.drawable.fishgreen_right_2);
			addFishImage(res,R.drawable.fishgreen_left_3);
			addFishImage(res,R.drawable.fishgreen_right_3);
		} else if (fishType==3) {
			// normal girl fish
			bMale = false;
			addFishImage(res,R.drawable.fishpurple_left);
			addFishImage(res,R.drawable.fishpurple_right);
			addFishImage(res,R.drawable.fishpurple_mouthopen_left);
			addFishImage(res,R.drawable.fishpurple_mouthopen_right);
			addFishImage(res,R.drawable.fishpurple_grin_left);
			addFishImage(res,R.drawable.fishpurple_grin_right);
			addFishImage(res,R.drawable.fishpurple_bubbles_left);
			addFishImage(res,R.drawable.fishpurple_bubbles_right);
			addFishImage(res,R.drawable.fishpurple_left_2);
			addFishImage(res,R.drawable.fishpurple_right_2);
			addFishImage(res,R.drawable.fishpurple_left_3);
			addFishImage(res,R.drawable.fishpurple_right_3);
		} else if (fishType==4) {
			// blue fish
			bMale = true;
			addFishImage(res,R.drawable.fishblue_left1);
			addFishImage(res,R.drawable.fishblue_right1);
			addFishImage(res,R.drawable.fishblue_eat_left);
			addFishImage(res,R.drawable.fishblue_eat_right);
			addFishImage(res,R.drawable.fishblue_grin_left);
			addFishImage(res,R.drawable.fishblue_grin_right);
			addFishImage(res,R.drawable.fishblue_bubble_left);
			addFishImage(res,R.drawable.fishblue_bubble_right);
			addFishImage(res,R.drawable.fishblue_left2);
			addFishImage(res,R.drawable.fishblue_right2);
			addFishImage(res,R.drawable.fishblue_left3);
			addFishImage(res,R.drawable.fishblue_right3);
		} else if (fishType==5) {
			// blue girl fish
			bMale = false;
			addFishImage(res,R.drawable.fishaqua_left1);
			addFishImage(res,R.drawable.fishaqua_right1);
			addFishImage(res,R.drawable.fishaqua_eat_left);
			addFishImage(res,R.drawable.fishaqua_eat_right);
			addFishImage(res,R.drawable.fishaqua_grin_left);
			addFishImage(res,R.drawable.fishaqua_grin_right);
			addFishImage(res,R.drawable.fishaqua_bubble_left);
			addFishImage(res,R.drawable.fishaqua_bubble_right);
			addFishImage(res,R.drawable.fishaqua_left2);
			addFishImage(res,R.drawable.fishaqua_right2);
			addFishImage(res,R.drawable.fishaqua_left3);
			addFishImage(res,R.drawable.fishaqua_right3);
		} else if (fishType==6) {
			// orange fish
			bMale = true;
			addFishImage(res,R.drawable.fishorange_left1);
			addFishImage(res,R.drawable.fishorange_right1);
			addFishImage(res,R.drawable.fishorange_eat_left);
			addFishImage(res,R.drawable.fishorange_eat_right);
			addFishImage(res,R.drawable.fishorange_grin_left);
			addFishImage(res,R.drawable.fishorange_grin_right);
			addFishImage(res,R.drawable.fishorange_bubble_left);
			addFishImage(res,R.drawable.fishorange_bubble_right);
			addFishImage(res,R.drawable.fishorange_left2);
			addFishImage(res,R.drawable.fishorange_right2);
			addFishImage(res,R.drawable.fishorange_left3);
			addFishImage(res,R.drawable.fishorange_right3);
		} else if (fishType==7) {
			// cherry girl fish
			bMale = false;
			addFishImage(res,R.drawable.fishcherry_left1);
			addFishImage(res,R.drawable.fishcherry_right1);
			addFishImage(res,R.drawable.fishcherry_eat_left);
			addFishImage(res,R.drawable.fishcherry_eat_right);
			addFishImage(res,R.drawable.fishcherry_grin_left);
			addFishImage(res,R.drawable.fishcherry_grin_right);
			addFishImage(res,R.drawable.fishcherry_bubble_left);
			addFishImage(res,R.drawable.fishcherry_bubble_right);
			addFishImage(res,R.drawable.fishcherry_left2);
			addFishImage(res,R.drawable.fishcherry_right2);
			addFishImage(res,R.drawable.fishcherry_left3);
			addFishImage(res,R.drawable.fishcherry_right3);
		}
		fishImageLeft = fishImagesList[0];
		fishImageRight = fishImagesList[1];
	}
	
	public void spawn(int screenwidth,int screenheight) {
		// spawns the fish, by randomly setting a location on screen.
		r.setSeed(System.currentTimeMillis());
		// Random.nextInt throws for a bound of 0, so a zero size falls back to 800 by 400. Only
		// zero is replaced.
		if (screenwidth==0) screenwidth = 800;
		if (screenheight==0) screenheight = 400;
		
		x = r.nextInt(screenwidth);
		y = r.nextInt(screenheight);
		bActive = true;
		targetX = 0;
		targetY = 0;
		realdx = 0;
		realdy = 0;
		dx = 0;
		dy = 0;
		bOwnTarget = false;
		bHasTarget = false;
		
		// default scale
		defaultScale = 0.9; 
		fScale = defaultScale;
						
		bIsBaby = false;
		
		// stop all actions
		stopAction();
		// start with normal swimming
		actionType = 0;
		
		// set some random speed
		speed = (r.nextDouble() * 20.0f - 10.0f) + 40.0f;
		// speed, accel and maxSpeed are each uniform in [30, 50): a draw of 0.25 gives 5 - 10 + 40
		// = 35.
		accel = (r.nextDouble() * 20.0f - 10.0f) + 40.0f;
		maxSpeed = (r.nextDouble() * 20.0f - 10.0f) + 40.0f;
		// chooseNextTarget restores maxSpeed to this value, and setTarget, setFoodTarget and
		// action 3 add to it.
		defaultMaxSpeed = maxSpeed;	// constant val of max speed
	}
	
	public void spawnbaby(double newx, double newy) {
		// spawns the baby at the given location.
		r.setSeed(System.currentTimeMillis());
		x = newx;
		y = newy;
		realdx = 0;
		realdy = 0;
		dx = 0;
		dy = 0;
		bActive = true;
		targetX = 0;
		targetY = 0;
		bOwnTarget = false;
		bHasTarget = false;
		
		// baby scale
		defaultScale = 0.4; 
		fScale = defaultScale;
		
		bIsBaby = true;
		
		// stop all actions
		stopAction();
		// start with normal swimming
		actionType = 0; 
		
		speed = 40 + (r.nextDouble() * 20.0f - 10.0f);
		accel = 40 + (r.nextDouble() * 20.0f - 10.0f);
		maxSpeed = 40 + (r.nextDouble() * 20.0f - 10.0f);	
		defaultMaxSpeed = maxSpeed;
		// babyCounter counts screen wraps and finished vertical moves. When it reaches 0 the baby
		// despawns.
		babyCounter = 3;
	}
	
	public int getWidth() {
		return (int)(width*fScale);
	}
	
	public int getHeight() {
		return (int)(height*fScale);
	}
	
	// grows the fish
	public void grow() {
		// grow it a short distance
		growCounter += 200;
		// if we are still shrinking then stop it
		shrinkCounter = 0;
	}
	
	// causes the fish to shrink back to it normal size
	public void shrink() {
		// This gives one second of extra shrinking at growRate plus shrinkRate, 0.21 per second.
		// From the 1.8 cap that reaches about 1.59, after which only 0.01 per second applies.
		shrinkCounter += 1000;
		// if we are still growing, then stop it
		growCounter = 0;
	}
	
	public void growBaby(long elapsed) {
		// gradually increase default scale of babies
		if (bIsBaby && bBabyGrow) {
			// At 0.001 per second, a baby takes 500 s to grow from 0.4 to the 0.9 cap. Assigning
			// fScale here overrides any grow or shrink scale.
			defaultScale += babyGrowRate * elapsed / 1000.0f;
			if (defaultScale > 0.9) defaultScale = 0.9;
			fScale = defaultScale; // sync the scales.
		}
	}
	
	public void chooseNextTarget(int maxwidth,int maxheight) {
		// if all actions are inactive choose the next target
		if (actionType == 0) {
			targetX = r.nextDouble() * maxwidth;
			// targetY lies in [100, maxheight), keeping self-chosen targets below the top band
			// that doMove checks.
			targetY = (r.nextDouble() * (maxheight-100)) + 100;
			bHasTarget = true;
			bTargetIsFood = false;
			bOwnTarget = true;
			// reset the max speed back to its default.
			maxSpeed = defaultMaxSpeed;
		}
	}
	
	public void setTarget(float x,float y) {
		// only set a new target if all actions are inactive
		if (actionType == 0) {
			targetX = x;
			targetY = y;
			bHasTarget = true;
			bTargetIsFood = false;
			bOwnTarget = false;
			// set max speed higher so we can have fast chasing action.
			maxSpeed = defaultMaxSpeed + 20.0;
		}
	}
	
	public void setFoodTarget(fishfood f) {
		// only set a new target if all actions are inactive
		if (actionType == 0) {
			bHasTarget = true;
			bTargetIsFood = true;
			// targetX and targetY are taken from the food on the next doMove, not here.
			foodTarget = f;
			bOwnTarget = false;
			// set max speed higher so we can have fast chasing action.
			maxSpeed = defaultMaxSpeed + 40.0;
		}
	}
	
	public void sharkNearby(double shx, double shy) {
		bNearbyShark = true;
		sharkX = shx;
		sharkY = shy;
	}
	
	public void sharkNotNearby() {
		bNearbyShark = false;
	}
	
	public void doMove(long elapsed,int maxwidth,int maxheight) {
		// if grow counter is active
		if (growCounter>0) {
			// increase the scale of the fish until max size reached
			fScale += growRate * (elapsed/1000.0);
			// growCounter is milliseconds of growth at growRate. One grow() from 0.9 adds 200 ms,
			// about 0.04 of scale. The cap is defaultScale + maxScale, 1.8 by default.
			if (fScale > defaultScale + maxScale) {
				fScale = defaultScale + maxScale;
				// stop growing
				growCounter=0;
			}
			growCounter -= elapsed;
			if (growCounter<0) growCounter=0;
		} else {
			if (fScale > defaultScale) {
				// decrease scale until back to normal.
				fScale -= shrinkRate * (elapsed/1000.0);
				
				// if shrink counter is active
				if (shrinkCounter > 0) {
					// while we are also shrinking, also decrease 
					// the shrink counter
					fScale -= growRate * (elapsed/1000.0);
					shrinkCounter -= elapsed; // decrease it by same amount
					if (shrinkCounter<0) shrinkCounter=0;
				}
				
				if (fScale < defaultScale) {
					fScale = defaultScale;
					
					// set the shrink counter to zero, in case we overshoot,
					// and also when next time we shrink, it starts at zero
					shrinkCounter = 0;
				}
			}
		}
	
		// if fish is baby and is allowed to grow
		if (bIsBaby && bBabyGrow) {
			// growBaby runs after the grow and shrink step, so for a growing baby fScale ends each
			// frame at defaultScale.
			growBaby(elapsed);
			
			if (defaultScale >= 0.9) {
				// start continuous move action and increase its speed
				// do like fleeing motion
				// start move to left or right side
				double newx = -width * 1.5;
				// The exit point is 1.5 widths past whichever edge is nearer.
				if (x > maxwidth/2) newx = maxwidth + (width * 1.5);
				double newy = y;
				setTarget((float)newx,(float)newy);
				startAction(3);
			}
		}
		
		// fish is in an action ?
		if (actionType > 0)
			doActionMove(elapsed,maxwidth,maxheight);
		
		// if we are not currently in an action, or the action is not allowed 
		// to do the move by itself (actionHandleMove == false) 
		if ((actionType==0) || (actionHandleMove == false)) {
			// if not actively following a target, choose next one
			if (bHasTarget==false) chooseNextTarget(maxwidth,maxheight);
			
			// change target x,y to current food location.
			if (bHasTarget) {
				if (bTargetIsFood) {
					if (foodTarget!=null) {
						targetX = foodTarget.x;
						targetY = foodTarget.y;
						if (foodTarget.bActive==false) bHasTarget = false;
					} else bHasTarget = false;
				}
			}
			
			// if all this failed, then we do not move.
			if (bHasTarget==false) {
				targetX=x;
				targetY=y;
			}
			
			// calculate direction based on where we are and where our target is
			
			// speedfactor is a sort of speed adjustment factor.
			// basically if the fish is larger, it will move slightly slower
			// but it still should be able to catch the food and not get stuck
			// just depending on the size.
			double speedfactor = 1.00 - ((fScale-defaultScale)/maxScale);
			
			// if speedfactor is lower than a certain threshold
			// then trim it to the threshold lowest.
			if (speedfactor < 0.7) speedfactor = 0.7;
			
			// if near stalking shark, then we swim in the direction AWAY from it
			if (bNearbyShark) {
				// swim in direction away from shark
				if (sharkX < x) dx = (speed*speedfactor) * 2.0f;
				else if (sharkX > x) dx = -(speed*speedfactor) * 2.0f;
				// Equal coordinates leave dx or dy at last frame's value. speedfactor slows a
				// grown fish and is floored at 0.7. With default and max scale both 0.9, fScale
				// 1.35 gives 1 - 0.45/0.9 = 0.5, which is raised to 0.7, so fleeing runs at 1.4
				// times speed.
				if (sharkY < y) dy = (speed*speedfactor) * 2.0f;
				else if (sharkY > y) dy = -(speed*speedfactor) * 2.0f;
			} else {
				// not near shark, so we chase food or chase player
				if (targetX < x) dx = -(speed*speedfactor);
				else if (targetX > x) dx = (speed*speedfactor);
				// As in the shark branch, an axis whose target equals the position keeps the
				// previous dx or dy, so realdx and realdy keep easing toward that old value.
				if (targetY < y) dy = -(speed*speedfactor);
				else if (targetY > y) dy = (speed*speedfactor);
			}
			// the speed is gradually increased, by factor of accel.
			if (realdx < dx) {
				// realdx and realdy move toward dx and dy by at most accel per second and are
				// clamped so they never overshoot. With accel 40 and a 50 ms frame the step is 2.
				realdx+= accel *((double)elapsed/1000.0f);
				if (realdx > dx) realdx = dx;
			}
			else if (realdx > dx) {
				realdx-= accel *((double)elapsed/1000.0f);
				if (realdx < dx) realdx = dx;
			}
			if (realdy < dy) {
				realdy+= accel *((double)elapsed/1000.0f);
				if (realdy > dy) realdy  = dy;
			}
			else if (realdy > dy) {						
				realdy-= accel *((double)elapsed/1000.0f);
				if (realdy < dy) realdy  = dy;
			}
			
			// apply the speed to position
			x+= realdx * ((double)elapsed/1000.0f);
			y+= realdy * ((double)elapsed/1000.0f);
			
			// if we reach close to our target, we reset the target.
			
			// calculate distance to destination
			double distX = x - targetX;
			double distY = y - targetY;
			double dist = Math.sqrt((distX*distX) + (distY*distY));
			// we reach our target
			if (dist < 5) {
				bHasTarget = false;
				foodTarget = null;
			} else {
				// as we approach our target we slow down gradually
				// so it looks more like "realistic".
				if (dist < 50) {
					// if we are chasing food, then we use a specific speed only
					// for chasing food.
					if (bTargetIsFood) {
						// Food chasing is capped at 40 near the food. Speed returns to maxSpeed
						// only once the fish is 50 or more away again.
						if (speed > 40) speed = 40;
					} else {						
						// speed scales with the distance, with a minimum of 10
						speed = (dist / 50.0f) * maxSpeed;	
						// Inside 50 pixels, non-food speed falls linearly with distance: at 25
						// pixels and maxSpeed 40 it is 20. The floor of 10 keeps the fish moving
						// until it gets within 5.
						if (speed < 10) speed = 10;
					}
				} else speed = maxSpeed;
			}
			
			// if we reach top and stil have a target... then we reset it too.
			if (y < 100) {
				// chooseNextTarget keeps targetY at 100 or more, so a fish above that band drops
				// whatever target it has, but only when no action is running.
				if (actionType == 0) {
					bHasTarget = false;
					foodTarget = null;
				}
			}
			
			// if we have our own choosen target and we reach a specific
			// range near the target x location, it means we have reached the 
			// "random selected x location" so to prompt the selection of a new one
			// we lower the target flag.
			if (bOwnTarget) {
				// choose a range +-5.
				if ((distX > -5) && (distX < 5)) {
					// Only the horizontal distance is tested for self-chosen targets, so the
					// target is dropped once x is within 5, whatever y is.
					if (actionType==0) {
						bHasTarget = false;
						foodTarget = null;
						bOwnTarget = false;
					}
				}
			}
		}
		
		// perform animation moves
		doAnim();
		
		// restore the baby counter after 30 seconds without decrements
		if (bIsBaby && (babyCounter < 3)) {
			long curtime = System.currentTimeMillis();
			// Restores a baby's counter to 3 once 30 seconds pass with no decrement.
			if ((curtime - babyCounterLastTime) > 30000) {
				babyCounter = 3;
			}
		}
	}
	
	public void doDraw(Canvas c) {
		// default to the left image before the first move.
		if (fishImage == null) {
			fishImage = fishImageLeft;
			xoff = 0;
			yoff = -getHeight()/2;
			curDirection = 0;
		}
		
		// Between -3 and 3 the image keeps its current facing, so a fish easing through zero speed
		// does not flicker between left and right.
		if (realdx > 3) {
			fishImage = fishImageRight;
			// x sits one third of the width back from the nose. With a width of 108, the right
			// image spans x-72 to x+36 and the left image x-36 to x+72. Integer division also
			// truncates, so a height of 75 gives a yoff of -37.
			xoff = -(getWidth()*2)/3;
			yoff = -getHeight()/2;
			curDirection = 1;
		} else if (realdx < -3) {
			fishImage = fishImageLeft;
			xoff = -getWidth()/3;
			yoff = -getHeight()/2;
			curDirection = 0;
		}
		
		// draw the fish image.
		if (fishImage!=null) {
			fDest.set((int)(x+xoff),(int)(y+yoff),
					(int)(x+xoff+getWidth()),
					(int)(y+yoff+getHeight()));
			// A null source rect draws the whole bitmap scaled into fDest.
			c.drawBitmap(fishImage, null, fDest, rPaint);
		}
	}
	
	// startAnimMode(int mode)
	//
	// starts an animation on the sprite. The animations are defined within
	// the fish image/frames.
	//
	// mode values:
	//   0 - stop all animations. no blinking.
	//   1 - eat mode. just mouth open and shut
	//   2 - blink
	//   3 - bubbles
	//
	public void startAnimMode(int mode) {
		// if different anim, then reset the current anim, and switch mode
		if (mode!=animMode) {
			resetAnim();
			animCounter = 10; // reset animation counter so that it works for
							// several cycles before we reset.
			if (mode==0) {
				fishImageLeft = fishImagesList[0];
				fishImageRight = fishImagesList[1];
			} else if (mode==1) {
				// eat anim
				fishImageLeft = fishImagesList[2];
				fishImageRight = fishImagesList[3];
				animCounter = 6;
			} else if (mode==2) {
				// blink anim
				fishImageLeft = fishImagesList[4];
				fishImageRight = fishImagesList[5];
				animCounter = 8;
			} else if (mode==3) {
				// air bubble
				fishImageLeft  = fishImagesList[6];
				fishImageRight = fishImagesList[7];
				animCounter = 3;
			}
			animMode = mode;
		}
		// if same anim then no need to switch
	}
	
	public void stopAnimMode() {
		startAnimMode(0);
	}
	
	public void resetAnim() {
		// reset the flags
		animFlag=-1;
	}
	
	public void doAnim() {
		// get current time
		long curTime = System.currentTimeMillis();
		
		// once the frame time of the current mode has passed, update frame
		if ((curTime - animLastTime)>animTime[animMode]) {
			// resetAnim sets animFlag to -1, so this increment restarts a cycle at 0. Each step
			// waits the animTime of the current mode, 100 ms unless changed.
			animFlag++;
			// handle the basic swim - blink animation.
			if (animMode==0) {
				// In the idle cycle, flags 0, 1 and 2 show frames 0/1, 8/9 and 10/11; flag 3 shows
				// 8/9 and resets, so one cycle takes four ticks.
				if (animFlag==0) {
					fishImageLeft = fishImagesList[0];
					fishImageRight = fishImagesList[1];
				} else if (animFlag==1) {
					fishImageLeft = fishImagesList[8];
					fishImageRight = fishImagesList[9];
				} else if (animFlag==2) {
					fishImageLeft = fishImagesList[10];
					fishImageRight = fishImagesList[11];
				} else {
					// reset back to beginning.
					fishImageLeft = fishImagesList[8];
					fishImageRight = fishImagesList[9];
					resetAnim();
				}
				// animFlag is -1 only on the tick that ended a cycle, so the blink roll happens
				// once per cycle. nextInt(100) > 98 is true only for 99, one chance in 100.
				if (animFlag==-1) {
					// occasionally, about 1% of chance, start blink animation
					if (r.nextInt(100)>98) {
						startAnimMode(2);
					}
				}
			} else if (animMode==1) {
				// eat animation
				if (animFlag==0) {
					// Eat alternates open (2/3) and closed (0/1) frames each tick. Its counter of
					// 6 gives three open-shut pairs before mode 0 returns.
					fishImageLeft = fishImagesList[2];
					fishImageRight = fishImagesList[3];
				} else {
					
					fishImageLeft = fishImagesList[0];
					fishImageRight = fishImagesList[1];
					resetAnim();
				}
			} else if (animMode==2) {
				// fish blinking animation
			}
			animLastTime = curTime;
			
			// Modes 2 and 3 have no frame switching above, so they hold frames 4/5 or 6/7 until
			// their counter runs out. A blink started by the roll above is counted down on this
			// same tick, leaving 7 ticks of its 8.
			if (animMode!=0) {
				// decrement the animation cycle.
				// this is used for non-idle anims such as eat, blink, etc.
				animCounter--;
				if (animCounter<=0) stopAnimMode(); // switch back to normal mode
			}
		}
	}
	
	// In order for effect of bubbles to be more dramatic and interesting,
	// we must have the "bubble burst" effect.
	public void createBubbleBurst(double x,double y) {
		// Makes ten bubbles within 20 pixels of a point a third of the height below the given y.
		for (int i=0;i < 10;i++) {
			// create the bubble at offset up where the fish nose is, and add some randomness
			double xofs = r.nextDouble() * 40.0-20.0;
			double yofs = r.nextDouble() * 40.0-20.0;
			createBubble((float)(x + xofs),(float)(y + yofs + (getHeight()/3)));
		}
	}
	
	public void startTouchAction() {
		// choose random action - between left/right and up/down move
		int act = 1;
		// nextInt(10) is 5 to 9 half the time, so actions 1 and 4 are equally likely.
		if (r.nextInt(10) >= 5) act = 4;
		startAction(act);
	}
	
	public void startAction(int actiontype) {
		// if no other running action, then it will setup and start the action
		if (actionType==0) {
			// set which action to perform
			actionType = actiontype;
			actionStartX = x;
			actionStartY = y;
			actionFlag1 = 0;
			actionFlag2 = 0;
			actionFlag3 = 0;
			actionObjective1 =false;
			actionObjective2= false;
			actionHandleMove = true;
			actionRunningTime = 0;
			
			if (actionType == 1) {
				// Action 1 keeps the fish's current facing: curDirection 0 swims left, 1 swims
				// right.
				actionFlag1 = curDirection; // use same direction of start as current
				actionFlag2 = 3; // initial burst speed
				createBubbleBurst(x,y); // start with buble burst
			} else if (actionType == 2) {
				// spin
				actionHandleMove = false; // movement using standard move rules
			} else if (actionType == 3) {
				// continuous move to the target, using standard move rules
				actionHandleMove = false;
				// increase max speed for this action
				maxSpeed = defaultMaxSpeed + 100;
			} else if (actionType == 4) {
				// actionFlag1 = -1 (up) or 1 (down), random direction
				actionFlag1 = -1;
				if (r.nextInt(10) >= 5) actionFlag1 = 1;
				actionFlag2 = 5; // initial burst speed for starting up
				actionFlag3 = 300; // time before the move times out and slows down
				createBubbleBurst(x,y);
			} else {
				// don't do anything at all as there is no such action
				actionType = 0;
				// An unknown type leaves no action running and drops the target, so the next
				// doMove picks a new one.
				bOwnTarget = false;
				bHasTarget = false;
			}
		}
	}
	
	public void stopAction() {
		// stops any running action and resets all action state.
		// forces back to background mode.
		actionType = 0;
		actionStartX = 0;
		actionStartY = 0;
		actionFlag1 = 0;
		actionFlag2 = 0;
		actionFlag3 = 0;
		actionObjective1 =false;
		actionObjective2= false;
		actionHandleMove = false;
		actionRunningTime = 0;
	}
	
	public void doActionMove(long elapsed,int maxwidth,int maxheight) {
		// if there is indeed an action
		// check for time, and update time..
		if (actionType != 0) {
			actionRunningTime += elapsed;
			// After a timeout actionType is 0, so none of the branches below run this frame.
			if (actionRunningTime > actionTimeout) stopAction();
		}
		
		// action 1: continuous left/right move
		if (actionType == 1) {
			// swims to left/right, with ever increasing speed (up to a limit)
			// then swims back to start position, then slows down until
			// it comes to stop.
			if (actionObjective2== false) {
				// actionFlag2 is a speed in pixels per second held in a long, so this math
				// truncates. With 16 ms frames it rises by 1200*16/1000 = 19 per frame, taking
				// about 0.66 s to climb from the starting 3 to the 800 cap.
				actionFlag2 += 1200 * elapsed / 1000;
				if (actionFlag2 > 800) actionFlag2 = 800;
			} else {
				actionFlag2 -= 2000 * elapsed / 1000;
				if (actionFlag2 < 100) {
					actionFlag2 = 100;
					
					// slowdown means end of the entire action
					stopAction();
				}
				
				// bubble burst
				for (int i=0;i<5;i++) {
					double xofs = r.nextDouble() * 20.0 - 10.0;
					double yofs = r.nextDouble() * 20.0 - 10.0;
					createBubble((float)(x + xofs),(float)(y + yofs + (getHeight()/3)));
				}				
			}
			
			// left
			if (actionFlag1 == 0) {
				// realdx mirrors the action speed, so doDraw faces the right way and doMove's
				// easing resumes from it afterwards.
				realdx = -actionFlag2;
				// Integer division truncates each step to whole pixels: at the floor speed of 100,
				// any frame shorter than 10 ms moves 0 pixels.
				x-=(actionFlag2 * elapsed / 1000);
				if (x < -getWidth()) {
					actionObjective1 = true;
					// Leaving more than one width past the left edge re-enters just past the right
					// edge. This sets actionObjective1, after which actionObjective2 waits for the
					// fish to come back within one width of where it started.
					x = getWidth() + maxwidth;
					
					// decrement the number of actions
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			} else {
				// right
				realdx = actionFlag2;
				x+=(actionFlag2 * elapsed / 1000);
				if (x > (getWidth()+maxwidth)) {
					actionObjective1 = true;
					x = -getWidth();
					
					// decrement the number of actions
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			}
			
			if (actionObjective1) {
				// check if we want to despawn the baby
				if (bIsBaby==true) {
					if (babyCounter<=0) {
						stopAction();
						// A baby that has used up its counter disappears on the wrap.
						bActive=false;
					}
				}
				
				// wrapped around the screen, check if we are back near the start
				if (actionFlag1 == 0) {
					if (x < actionStartX + getWidth()) {
						actionObjective2 = true;
					}
				} else {
					if (x > actionStartX - getWidth()) {
						actionObjective2 = true;
					}
				}
			}
		} else if (actionType == 2) {
			// spin
			if (actionObjective1 == false) {
				if ((x < -getWidth()) || (x > getWidth()+maxwidth)) {
					actionObjective1 = true;
				}
			}
			
			if (actionObjective2 == true) {
				// stop at the end of 1 spin
				stopAction();
			}
		} else if (actionType == 3) {
			// simple move in direction.
			// test if it exits the screen.
			// when it exits the screen it makes the fish inactive.
			if (actionObjective1 == false) {
				if ((x < -getWidth()) || (x > getWidth()+maxwidth)) {
					actionObjective1 = true;
				}
			}
			
			if (actionObjective1 == true) {
				// Action 3 ends by deactivating the fish once it is a full width beyond either
				// edge.
				bActive = false;
			}
		} else if (actionType == 4) {
			// ACTION # 4 The Move
			// swims up or down in direction, acceleration gradually increases
			// up to a target speed limit
			// next it will swim to reach the end of screen (or time out), 
			// then slows down until it comes to stop.
			if (actionObjective1== false) {
				actionFlag2 += 1200 * elapsed / 1000;
				if (actionFlag2 > 800) actionFlag2 = 800;
			} else {
				actionFlag2 -= 2000 * elapsed / 1000;
				if (actionFlag2 < 100) {
					actionFlag2 = 100;
					
					// for ACTION #4, slowdown means at destination.
					actionObjective2 = true;
				}
				
				// bubble burst
				for (int i=0;i<5;i++) {
					double xofs = r.nextDouble() * 20.0 - 10.0;
					double yofs = r.nextDouble() * 20.0 - 10.0;
					createBubble((float)(x + xofs),(float)(y + yofs + (getHeight()/3)));
				}				
			}
			
			// up
			if (actionFlag1 == -1) {
				// Only realdy is set, so the facing that comes from realdx is kept during the
				// vertical move.
				realdy = -actionFlag2;
				y-=(actionFlag2 * elapsed / 1000);
				if (y < -getHeight()) {
					actionObjective1 = true;
					y = getHeight() + maxheight;
					
					// decrement the number of actions
					if (bIsBaby) {
						// A baby's counter can drop twice in one action 4: once on a screen wrap
						// and again when the action finishes.
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			} else {
				// down
				realdy = actionFlag2;
				y+=(actionFlag2 * elapsed / 1000);
				if (y > (getHeight()+maxheight)) {
					actionObjective1 = true;
					y = -getHeight();
					
					// decrement the number of actions
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			}
			
			if (actionObjective2) {
				// reached destination, stop here.
				// actionObjective2 is set to true when we reach destination.
				stopAction();
				
				// DESPAWN the fish if they are babies and the counter ran out.
				if (bIsBaby) {
					// decrement the number of actions
					babyCounter--;
					babyCounterLastTime = System.currentTimeMillis();
					
					// TEST if its time to despawn.
					if (bIsBaby==true) {
						// stopAction has already cleared actionType here, and startAction only
						// starts action 3 when actionType is 0.
						if (babyCounter<=0) {
							// action #3 makes the baby swim off screen until it despawns
							startAction(3);
						}
					}
				}
			} else if (actionObjective1 == false) {
				// not yet reached end of screen..check for timeout.
				// if this goes lower than 0, it means the action will
				// "time out" and the fish starts slowing down.
				
				actionFlag3 -= elapsed;
				// The 300 ms budget set in startAction usually runs out before the 800 cap is
				// reached. Starting from 5 at 1200 per second, the speed is about 365 when it
				// expires, and braking at 2000 per second brings it to the 100 floor in roughly
				// 0.13 s.
				if (actionFlag3 <= 0) {
					actionObjective1 = true; // time out occurred
					actionFlag3 = 0;
				}
			}
		}
	}
	
	public void createBubble(float x,float y) {
		// This uses the first inactive bubble among the first maxParticles; if all are active, no
		// bubble is made. Before setBubblesRef, maxParticles is 0, so the bubbles array is never
		// touched.
		for (int i=0;i<maxParticles;i++) {
			if (bubbles[i].bActive==false) {
				bubbles[i].spawnhere(x, y,10);
				break;
			}
		}
	}
	
}
