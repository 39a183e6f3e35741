package com.sp.fishbowl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Owns fixed-size object pools whose slots are reused through bActive. doMove advances and spawns,
 * and doDraw renders in a fixed layer order.
 */
public class game {

	private Context context;
	private Resources res;
	private SurfaceHolder surfaceHolder;
	private float offset;
	
	//<values addded to control how often stuff occurs>
	private int bubble_factor = 95;		//0-100 - higher means less often and different each time
	private long lastBubbleTime = 0;
	private long minBubbleTime = 100L;	//milliseconds
	private int shark_factor = 90;		//0-100 - higher means less often and different each time
	private long lastSharkTime = 0;
	private long minSharkTime = 4000L;	//milliseconds
	private long lastFishBubbleTime = 0;
	private long minFishBubbleTime = 5000L;	//milliseconds
	private long lastJunkTime = 0;
	private long minJunkTime = 600L;	//milliseconds
	private int junk_factor = 90;		//0-100 - higher means less often and different each time
	private boolean bAllowMating = true;	//fish mating allowed?
	private boolean bAllowBabyGrow = true;  //will babies grow into fish?
	private long matingTimer = 300000L;
	private long matingTimerDefault = 300000L;		//5 min
	private boolean reverseDrawOrder = false;
	private long lastReverseTime = 0;
	private long minReverseTime = 1000L;	//milliseconds
	private int reverseFactor = 50;		//0-100 - higher means less often and different each time
	//</values>
	
	private int bkgndmode = 0;
	private boolean bkAutoScroll = false;
	private Bitmap bk1 = null;
	private Canvas bkcanvas = null;
	private double bkpos = 0;
	private double bkspeed = 20;
	private Rect rSrc = null;
	private Rect rDest = null;
	
	private Bitmap bmpBubble = null;
	
	private Random myRand = null;
	
	//object pools
	private int maxParticles = 200;	//main particles
	public int maxFish = 25;
	public int maxSharks = 2;
	private int maxFood = 100;		//droppings
	private int maxJunk = 10;		//random trash
	private int maxAnim = 20;		//animations
	private int maxBabies = 4;
	
	private bubble[] bubbles = null;
	private fishfood[] fishdrops = null;
	private fish[] fishes = null;
	private shark[] sharks = null;
	private junk[] junks = null;
	private anim[] anims = null;
	
	//<shared image resources>
	private int numJunkImages = 0;
	private Bitmap[] junkImages = new Bitmap[20];
	//</shared image resources>
	
	private ImageManager iMgr = null;
	
	private int width = 480;
	private int height = 800;
	
	/**
	 * The Random comes from ImageManager so all game randomness shares one generator.
	 */
	public game()
	{
		iMgr = ImageManager.getInstance();
		myRand = iMgr.getRandom();
	}
	
	/**
	 * Must run before any setter that walks the pools, since they index fishes directly.
	 */
	public void init (SurfaceHolder _h, Context _c)
	{	
		
		surfaceHolder = _h;
		context = _c;
		res = context.getResources();
		
		//force unscaled resources
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Unscaled decoding keeps the real pixel size, which the half-width source window depends
		// on.
		options.inScaled = false;
		bk1 = BitmapFactory.decodeResource(res, R.drawable.blue3, options);
		bkAutoScroll = true;
		
		bmpBubble = BitmapFactory.decodeResource(res,R.drawable.bubble1);
		
		//set up object pools
		bubbles = new bubble[maxParticles];
		for (int i = 0; i < maxParticles; i++)
		{
			bubbles[i] = new bubble();
		}
		
		fishdrops = new fishfood[maxFood];
		for (int i = 0; i < maxFood; i++)
		{
			fishdrops[i] = new fishfood();
		}
		
		fishes = new fish[maxFish];
		for (int i = 0; i < maxFish; i++)
		{
			fishes[i] = new fish();
			// Every fish shares the main bubble pool rather than owning bubbles.
			fishes[i].setBubblesRef(bubbles,maxParticles);
		}
		
		sharks = new shark[maxSharks];
		for (int i = 0; i < maxSharks; i++)
		{
			sharks[i] = new shark();
		}
		
		for (int i = 0; i < 20; i++)
		{
			junkImages[i] = null;
		}
		
		junks = new junk[maxJunk];
		for (int i = 0; i < maxJunk; i++)
		{
			junks[i] = new junk();
		}
		
		anims = new anim[maxAnim];
		for (int i = 0; i < maxAnim; i++)
		{
			anims[i] = new anim();
		}
		
		addJunkImage(res,R.drawable.junk1_small);
		 
	}
	
	//adds a bitmap type image to use for the junk images
	public void addJunkImage(Resources r, int ResID)
	{
		ImageManager im = ImageManager.getInstance();
		if (im != null)
		{
			// junkImages holds 20 entries, so at most 20 images can be added.
			junkImages[numJunkImages] = im.getBMP(r,ResID);
			numJunkImages++;
		}
	}
	
	public void setSurfaceSize(int _w, int _h)
	{
		width = _w;
		height = _h;
		//now it's safe to initialize background position vars
		if (width > 0 && height > 0)
		{
			// A starting 480x800 window. setBkMode, setCustomBMP and setOffset replace or move it
			// once a bitmap is known.
			rSrc = new Rect(0,0,480,800);
			rDest = new Rect(0,0,width,height);
		}
	}
	
	//interface - sets rate of bubbles appearing
	public void setNumBubbles(int bubbles_factor)
	{
		bubble_factor = bubbles_factor;
	}
	
	//interface - sets rate of debris/junk appearing
	public void setNumDebris(int debris_factor)
	{
		junk_factor = debris_factor;
	}
	
	//interface - sets number of sharks appearing
	public void setNumSharks(int sharks_factor)
	{
		//TODO - need to remove any sharks over the allowed amount?
		shark_factor = sharks_factor;
	}

	//function to enable/disable mating/babies
	public void allowBabies(boolean bAllow) {
		bAllowMating = bAllow;
		//kill off any active babies if needed
		if (!bAllowMating)
		{
			for (int i = 0; i < maxFish; i++)
			{
				if (fishes[i].bActive && fishes[i].bIsBaby)
				{
					fishes[i].startAction(1);
					fishes[i].babyCounter = 1; 
					fishes[i].babyCounterLastTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	//function to enable/disable whether babies will grow
	//to avoid too many adult fish
	public void allowBabiesGrow(boolean bAllow)
	{
		bAllowBabyGrow = bAllow;
		for (int i = 0; i < maxFish; i++)
		{
			fishes[i].bBabyGrow = bAllowBabyGrow;
		}
	}
	
	//function to set max babies in game
	public void setMaxBabies(int _val)
	{
		maxBabies = _val;
		int numbabies = 0;
		//kill off any active babies if needed
		for (int i = 0; i < maxFish; i++)
		{
			if (fishes[i].bActive && fishes[i].bIsBaby)
			{
				numbabies++;
				// Babies past the first maxBabies in slot order are sent into action 1 with their
				// counter at 1, the same treatment allowBabies gives to all babies.
				if (numbabies > maxBabies)
				{
					fishes[i].startAction(1);
					fishes[i].babyCounter = 1;
					fishes[i].babyCounterLastTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	//function to set allowed fish
	public void setFishSelection(int numYellow, int numPink, int numGreen, int numPurple, int numBlue, int numAqua, int numOrange, int numCherry)
	{	
		//kill off all fish first
		for (int i = 0; i < maxFish; i++)
		{
			// Babies survive the reset. Adults are cleared, then refilled type by type into free
			// slots, so once the pool is full the remaining requested fish are not added.
			if (!fishes[i].bIsBaby)
			{
				fishes[i].bActive = false;
			}
		}
		
		while (numYellow > 0) { AddFish(0); numYellow--; }
		while (numPink > 0) { AddFish(1); numPink--; }
		while (numGreen > 0) { AddFish(2); numGreen--; }
		while (numPurple > 0) { AddFish(3); numPurple--; }
		while (numBlue > 0) { AddFish(4); numBlue--; }
		while (numAqua > 0) { AddFish(5); numAqua--; }
		while (numOrange > 0) { AddFish(6); numOrange--; }
		while (numCherry > 0) { AddFish(7); numCherry--; }
		
	}

	public void AddFish(int fType)
	{
		// Fills the first inactive slot. When all maxFish slots are busy this does nothing.
		for (int i = 0; i < maxFish; i++)
		{
			if (!fishes[i].bActive)
			{
				fishes[i].fishType = fType;
				fishes[i].initImages(res);
				fishes[i].spawn(width,height);
				break;	//get out of loop at this point
			}
		}
	}
	//interface - sets fish combination to start
	//in this first example version, values will just be...
	//0 - one male
	//1 - one female
	//2 - one male, one female
	public void setFishCombo(int fish_combo)
	{
		// Any value other than 1 or 2 behaves like 0. Only pool slots 0 and 1 are touched.
		boolean want_male = true;
		boolean want_female = false;
		if (fish_combo == 1) { want_male = false; want_female = true;}
		else if (fish_combo == 2) { want_male = true; want_female = true; }
		if (want_male)
		{
			if (!fishes[0].bActive)
			{
				fishes[0].fishType = 0;
				fishes[0].spawn(width,height);
			}
		}
		else
		{
			if (fishes[0].bActive)
			{
				fishes[0].bActive = false;
			}
		}
		if (want_female)
		{
			if (!fishes[1].bActive)
			{
				fishes[1].fishType = 1;
				fishes[1].spawn(width,height);
			}
		}
		else
		{
			if (fishes[1].bActive)
			{
				fishes[1].bActive = false;
			}
		}
		
	}
	
	//interface - sets background image
	//0 - solid color, 1 - image
	public void setBkMode(int bkmode)
	{
		bkgndmode = bkmode;
		
		// 999 marks a custom bitmap from setCustomBMP, which keeps its bitmap. Any other mode
		// frees the old bitmap before decoding, and modes without an image here leave bk1 null.
		if (bkmode != 999)
		{	
			if (bkcanvas != null)
			{
				bkcanvas = null;
			}
			
			if (bk1 != null)
			{
				bk1.recycle();
				bk1 = null;

				//clean up memory
				System.gc();
			}
		}
			
		//force unscaled resources
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		if (bkgndmode == 1)
		{
			bk1 = BitmapFactory.decodeResource(res, R.drawable.blue3, options);
		}
		else if (bkgndmode == 2)
		{
			bk1 = BitmapFactory.decodeResource(res, R.drawable.coral1, options);
		}
		else if (bkgndmode == 3)
		{
			bk1 = BitmapFactory.decodeResource(res, R.drawable.aquarium1, options);
		}
		else if (bkgndmode == 4)
		{
			bk1 = BitmapFactory.decodeResource(res, R.drawable.aquarium2, options);
		}
		else if (bkgndmode == 5)
		{
			bk1 = BitmapFactory.decodeResource(res, R.drawable.aquarium3, options);
		}
		else if (bkgndmode == 6)
		{
			bk1 = BitmapFactory.decodeResource(res, R.drawable.sea1, options);
		}
		
		if (bk1 != null)
		{
			// Only half the bitmap width is shown at a time, e.g. a 960x800 bitmap gives a 480x800
			// window. setOffset and doMove slide this window.
			rSrc = new Rect(0,0,bk1.getWidth()/2,bk1.getHeight());
		}
		
	}
	
	public int getBkMode()
	{
		return bkgndmode;
	}
	
	//sets custom bitmap
	public void setCustomBMP(Bitmap _bmp)
	{
		bkgndmode = 999;	//special value for custom bitmap	
		
		if (bkcanvas != null)
		{
			bkcanvas = null;
		}
		
		if (bk1 != null)
		{
			bk1.recycle();
			bk1 = null;

			//clean up memory
			System.gc();
		}
		
		if (_bmp != null)
		{			
			//scale result...
			bk1 = Bitmap.createBitmap(width*2,height,Bitmap.Config.ARGB_8888);
			bkcanvas = new Canvas(bk1);
			bkcanvas.drawColor(Color.rgb(0,0,0));
			int dstwidth = bkcanvas.getWidth();
			int dstheight = bkcanvas.getHeight();
			int srcwidth = _bmp.getWidth();
			int srcheight = _bmp.getHeight();
			if (srcwidth > 0 && srcheight > 0)	//avoid divide by zero
			{
				Rect rDst = new Rect(0,0,dstwidth,dstheight);
	        
				double dw = dstwidth;
				double dh = dstheight;
				double sw = srcwidth;
				double sh = srcheight;
				
				double srcratio = sw/sh;
				double dstratio = dw/dh;
				
				// Scales to cover, not fit: the source keeps its aspect and overflows one axis.
				// Example: a 960x800 canvas (ratio 1.2) with a 1600x900 source (1.78) gives dstw =
				// 800*1.78 = 1422, so left = 480-711 = -231 and right = 1191, and the sides are
				// cropped.
				if (srcratio > dstratio)
				{
					double dstw = dh * (sw/sh);

					rDst.left = (int)((dw / 2.0) - (dstw / 2.0));
					rDst.right = (int)((dw / 2.0) + (dstw / 2.0));
				}
				else
				{
					// Taller-than-canvas case: the width is matched and the height overflows, so
					// the top and bottom are cropped evenly around the centre.
					double dsth = dw * (sh/sw);
					
					rDst.top = (int)((dh / 2.0) - (dsth / 2.0));
					rDst.bottom = (int)((dh / 2.0) + (dsth / 2.0));
				}
				
				Paint rP = iMgr.getPaint();
				bkcanvas.drawBitmap(_bmp,null,rDst,rP);
			}
		}
		
		if (bk1 != null)
		{
			rSrc = new Rect(0,0,bk1.getWidth()/2,bk1.getHeight());
		}
	}
	
	public Bitmap getBkBMP()
	{
		return bk1;
	}
	
	public int getScreenWidth()
	{
		return width;
	}
	
	public int getScreenHeight()
	{
		return height;
	}
	
	//returns the current screen orientation
	public int getScreenOrientation()
	{
		
		Configuration config = context.getResources().getConfiguration();
		int orient = 0;
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			orient = 1;
		}else{
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				orient = 0;
			}else{
				//square
				orient = 0;
			}
		}
		return orient;
	}
	
	public void setOffset(float px)
	{
		
		int w = 960;
		int h = 800;
		if (bk1 != null)
		{
			w = bk1.getWidth();
			h = bk1.getHeight();
		}
		// Integer w/2, so px 0..1 maps the window start to 0..w/2. Example: w = 960 and px = 0.5
		// give offset 240 and a window from 240 to 720.
		offset = (w/2) * px;
		if (offset < 0)
		{
			offset = 0;
		}
		else if (offset > (w - 1))
		{
			offset = (w - 1);
		}
		bkpos = offset;
		if (rSrc != null)
		{
			rSrc.set((int)offset,0,(int)(offset)+(w/2),h);
		}
	}
	
	public void setScrollingBG(boolean bScroll)
	{
		bkAutoScroll = bScroll;
	}
	
	//function to set mating timer
	public void setMatingTimer(long mateTimer)
	{
		matingTimer = mateTimer;
		matingTimerDefault = mateTimer;
	}
	
	
	/**
	 * The first active fish in slot order whose box contains the touch takes it. Otherwise a touch
	 * in the top 30% drops food, and lower touches steer idle fish.
	 */
	public void touch(float px, float py, int index)
	{
		//NOTE - passing on down touch event here, MotionEvent.ACTION_DOWN,
		//so if we don't believe a fish is touched, we should pass along
		//MotionEvent.ACTION_MOVE regularly as the player is presumably
		//trying to "paint" with their finger to issue movement commands
		//to any already-selected fish
		boolean touchedFish = false;
		
		//TODO - create check by distance from center of fish, not radius
        //dependent, here, now we are going to make this check easy and
        //allow touch anywhere inside the fish body basically
        
		for (int i = 0; i < maxFish; i++)
		{
			if (fishes[i].bActive)
			{
				//TODO: check to see if mid-way between leading edge of body and center
				//is touched, or actual fish image if body not flipped / not swimming backwards
				
				double distX = px - fishes[i].x;
				double distY = py - fishes[i].y;
				double w = fishes[i].getWidth() / 2;
				double h = fishes[i].getHeight() / 2;
				if (distX > -w && distX < w && distY > -h && distY < h)
				{
					//if currently appear to be doing what we think we are...
					if (fishes[i].fScale > fishes[i].defaultScale)
					{
						//then shrink immediately and run off screen
						fishes[i].shrink();
						fishes[i].startAnimMode(2);
					}
					else
					{
						//behave normally, grow as we normally do
						fishes[i].startTouchAction();
					}
					touchedFish = true;
					break;
				}
			}
		}

		if (!touchedFish)
		{
			//check for dropping something for the fish to eat
			if (py < height * 0.3)
			{
				for (int i = 0; i < maxFood; i++)
				{
					if (!fishdrops[i].bActive)
					{
						fishdrops[i].spawnhere(px, py);
						return;	//TODO - should actually just break from loop I guess
					}
				}
			}			
			else
			{
				//otherwise set it / them to move to this touch location
				if (index >= 0 && index < 4)
				{
					if (fishes[index].bActive && (fishes[index].actionType == 0))
					{
						fishes[index].setTarget(px,py);
					}
				}
			    else
				{
					for (int i = 0; i < maxFish; i++)
					{
						if (fishes[i].bActive && (fishes[i].actionType == 0))
						{
							fishes[i].setTarget(px,py);
						}
					}
				}
			}
		}
	}
	
	//on screen rendering loop
	public void doDraw(Canvas c)
	{
		// Paint order sets the stacking: background, junk, food, fish, sharks, bubbles, then anims
		// on top.
		if (bkgndmode == 0)
		{
			c.drawColor(Color.rgb(16,16,64));
		}
		else if (bkgndmode > 0)
		{	
			if (bk1 != null)
			{
				if (rDest != null)
				{
					c.drawBitmap(bk1,rSrc,rDest,null);
				}
			}
		}

		//now, all other game content
		for (int i = 0; i < maxJunk; i++)
		{
			if (junks[i].bActive)
			{
				junks[i].doDraw(c);
			}
		}
		for (int i = 0; i < maxFood; i++)
		{
			if (fishdrops[i].bActive)
			{
				fishdrops[i].doDraw(c);
			}
		}
		// The fish loop direction decides which of two overlapping fish is drawn on top.
		if (reverseDrawOrder)
		{
			for (int i = maxFish - 1; i >= 0; i--)
			{
				if (fishes[i].bActive)
				{	
					fishes[i].doDraw(c);
				}
			}
		}
		else
		{
			for (int i = 0; i < maxFish; i++)
			{
				if (fishes[i].bActive)
				{	
					fishes[i].doDraw(c);
				}
			}
		}
		for (int i = 0; i < maxSharks; i++)
		{
			if (sharks[i].bActive)
			{
				sharks[i].doDraw(c);
			}
		}
		for (int i = 0; i < maxParticles; i++)
		{
			if (bubbles[i].bActive)
			{
				bubbles[i].doDraw(c,bmpBubble);
			}
		}
		for (int i = 0; i < maxAnim; i++)
		{
			if (anims[i].bActive)
			{
				anims[i].doDraw(c);
			}
		}
	}
	
	//movement and generation runs here
	public void doMove(long elapsed)
	{	
		//if auto-scrolling, for landscape typically...
		if (bkgndmode > 0)
		{
			int bkw = 960;
			int bkh = 800;
			if (bk1 != null)
			{
				bkw = bk1.getWidth();
				bkh = bk1.getHeight();
			}
			if (bkAutoScroll)
			{
				// Ping-pongs the window start between 0 and bkw/2-1 at bkspeed px per second,
				// flipping the sign at each end. Example: a 50 ms frame moves it 1 px.
				bkpos = bkpos + (bkspeed * elapsed / 1000);
				if (bkpos > (bkw / 2) - 1)
				{
					bkpos = (bkw / 2) - 1;
					bkspeed = -bkspeed;
				}
				else if (bkpos < 0)
				{
					bkpos = 0;
					bkspeed = -bkspeed;
				}
				if (rSrc != null)
				{
					rSrc.set((int)(bkpos),0,(int)(bkpos)+(bkw/2),bkh);
				}
			}
		}
		
		//update mating timer
		matingTimer = matingTimer - elapsed;
		if (matingTimer < 0)
		{
			matingTimer = 0;
		}
		
		for (int i = 0; i < maxJunk; i++)
		{
			if (junks[i].bActive)
			{
				junks[i].doMove(elapsed, width, height);
			}
		}
		for (int i = 0; i < maxAnim; i++)
		{
			if (anims[i].bActive)
			{
				anims[i].doMove(elapsed, width, height);
			}
		}
		for (int i = 0; i < maxFood; i++)
		{
			if (fishdrops[i].bActive)
			{
				fishdrops[i].doMove(elapsed, width, height);
				//tell nearest fish where dropping is
				//TODO - simple way first for quick testing,
				//fish needs to approach the food furiously hungrily
				//and then safely eat it, more complicated later
				//get first fish here for example
					//check if any fish are currently interested in eating this morsel
				boolean bIsTarget = false;
				for (int j = 0; j < maxFish; j++)
				{
					if (fishes[j].bActive && fishes[j].bHasTarget && fishes[j].bTargetIsFood)
					{
						// This is an identity check on the pooled instance, not a position check.
						if (fishes[j].foodTarget == fishdrops[i])
						{
							bIsTarget = true;
							break;
						}
					}
				}
				// When no fish is already chasing this drop, only the first active fish without a
				// food target is given it, so each drop gains at most one new chaser per frame.
				if (!bIsTarget)
				{
					//no active fish interested, give this delicacy
					//to some random surprised fish
					for (int j = 0; j < maxFish; j++)
					{
						if (fishes[j].bActive && ((!fishes[j].bHasTarget) || (!fishes[j].bTargetIsFood)))
						{
							//this one will do
							fishes[j].setFoodTarget(fishdrops[i]);
							break;	//just one will do
						}
					}
				}	
				
				//check for fish touching the dropping food
				for (int j = 0; j < maxFish; j++)
				{
					if (fishes[j].bActive)
					{
						//check radius from fish
						double distX = fishes[j].x - fishdrops[i].x;
						double distY = fishes[j].y - fishdrops[i].y;
						double w = fishes[j].getWidth() / 2;
						double h = fishes[j].getHeight() / 2;
						// The inner box, a quarter of the fish size on each side, counts as the
						// mouth. Contact with the outer half-size box only plays anim mode 1.
						double w2 = (fishes[j].getWidth() / 4);
						double h2 = (fishes[j].getHeight() / 4);
						
						if (distX > -w && distX < w && distY > -h && distY < h)
						{
							fishes[j].startAnimMode(1); //any touch
							//if also in our mouth...
							if (distX > -w2 && distX < w2 && distY > -h2 && distY < h2)
							{
								//TODO - score anim here maybe
								
								//consume the dropping
								fishdrops[i].die();
								
								//fish does a happy "consume" action, with anim perhaps, animated food maybe
								//TODO - increases fish growth/health a bit, grows fish,
								//when fish is in the grown state (full), periodically spawn a fish_m
								//and then a fish_f
								//(2 possible images for fish currently)
								
								fishes[j].grow();
							}
							// Only the first fish in slot order touching this drop is evaluated
							// each frame.
							break;	//get out and evaluate next fish
						}
					}
				}
			}
		}

		//set up object list for fish evaluation
		for (int i = 0; i < maxFish; i++)
		{
			if (fishes[i].bActive)
			{
				// Flags are cleared every frame before the shark pass, so a fish counts as
				// threatened only while a shark is within range on this frame.
				fishes[i].sharkNotNearby();
			}
		}
		for (int i = 0; i < maxSharks; i++)
		{
			if (sharks[i].bActive)
			{
				for (int j = 0; j < maxFish; j++)
				{
					if (fishes[j].bActive)
					{
						double xdiff = fishes[j].x - sharks[i].x;
						double ydiff = fishes[j].y - sharks[i].y;
						// The range is a square box of half the screen width, e.g. 240 px on a 480
						// px wide screen.
						int proximity = (int)(width * 0.5);
						if (xdiff > -proximity && xdiff < proximity && ydiff > -proximity && ydiff < proximity)
						{
							//will run a calculation if it was false or true
							//from the previous pass
							fishes[j].sharkNearby(sharks[i].x,sharks[i].y);
						}
					}
				}
			}
		}
		for (int i = 0; i < maxFish; i++)
		{
			if (fishes[i].bActive)
			{
				fishes[i].doMove(elapsed, width, height);
			}
		}
		
		//check for fish mating, setting overall needed params, positions
		//are handled in the checkMating function, if fish are in range
		//operate on timer, fastest rate allowed is probably 1 minute, 2-5 minutes reasonable
		//timer just set to default on any successful mating prep
		if (bAllowMating && (matingTimer == 0))
		{
			doMating();
		}
		//check for fish mating, finishing stuff
		checkMating();
		
		for (int i = 0; i < maxSharks; i++)
		{
			if (sharks[i].bActive)
			{
				sharks[i].doMove(elapsed, width, height);
			}
		}
		for (int i = 0; i < maxParticles; i++)
		{
			if (bubbles[i].bActive)
			{
				bubbles[i].doMove(elapsed, width, height);
			}
		}
		
		if (System.currentTimeMillis() - lastBubbleTime > minBubbleTime)
		{
			// A check runs at most every minBubbleTime ms. nextInt(100) > factor passes for 99 -
			// factor of 100 values, e.g. factor 95 gives 4%, and 99 or more never spawns.
			if (myRand.nextInt(100) > bubble_factor)
			{	
				for (int i = 0; i < maxParticles; i++)
				{
					if (!bubbles[i].bActive)
					{
						bubbles[i].spawn(width,height);
						break;	//spawn 1 at a time
					}
				}
			}
			//reset no matter what
			lastBubbleTime = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - lastFishBubbleTime > minFishBubbleTime)
		{
			for (int f = 0; f < maxFish; f++)
			{
				if (fishes[f].bActive)
				{
					int fbfactor = bubble_factor + 2;
					// Capping at 98 leaves fish bubbles at least a 1% chance per fish per check.
					if (fbfactor > 98) { fbfactor = 98; }
					if (myRand.nextInt(100) > fbfactor)
					{	
						//create a bubble at position of fish then have fish do a bubble anim					
						createBubble((float)fishes[f].x, (float)fishes[f].y);
						fishes[f].startAnimMode(3);
					}
					//give up on it if we miss it, it just won't happen for this fish
				}
			}
			//reset no matter what
			lastFishBubbleTime = System.currentTimeMillis();
		}
		// A factor of 99 or more turns junk off entirely.
		if (junk_factor < 99)
		{
			if (System.currentTimeMillis() - lastJunkTime > minJunkTime)
			{
				if (myRand.nextInt(100) > junk_factor)
				{	
					for (int i = 0; i < maxJunk; i++)
					{
						if (!junks[i].bActive)
						{
							//swap out images as needed
							junks[i].spawn(width,height);
							// nextInt needs a positive bound, so at least one junk image must be
							// registered before junk can spawn.
							int junkindex = myRand.nextInt(numJunkImages);
							if (junkImages[junkindex] != null)
							{
								junks[i].bmpImage = junkImages[junkindex];
							}
							else
							{
								//it failed to load, so just fail at being debris
								junks[i].die();
							}
							
							break;	//spawn 1 at a time
						}
					}
				}
				//reset no matter what
				lastJunkTime = System.currentTimeMillis();
			}
		}
		
		//check for possible draw order reversal
		//see if any sprites are overlapping
		if (System.currentTimeMillis() - lastReverseTime > minReverseTime)
		{
			// The fish draw order is swapped only when no two active fish boxes overlap, so the
			// swap never changes which fish appears in front.
			if (myRand.nextInt(100) > reverseFactor)
			{
				boolean overlapping = false;
				for (int i = 0; i < maxFish; i++)
				{
					if (fishes[i].bActive)
					{
						Rect r1 = new Rect((int)(fishes[i].x-fishes[i].getWidth()/2),(int)(fishes[i].y-fishes[i].getHeight()/2),(int)(fishes[i].x+fishes[i].getWidth()/2),(int)(fishes[i].y+fishes[i].getHeight()/2));
						for (int j = i + 1; j < maxFish; j++)
						{
							if (fishes[j].bActive)
							{
								Rect r2 = new Rect((int)(fishes[j].x-fishes[j].getWidth()/2),(int)(fishes[j].y-fishes[j].getHeight()/2),(int)(fishes[j].x+fishes[j].getWidth()/2),(int)(fishes[j].y+fishes[j].getHeight()/2));
								if (r1.intersect(r2))
								{
									overlapping = true;
									break;
								}

							}
						}
					}
					if (overlapping)
					{	
						break;
					}
				}
				if (!overlapping)
				{
					//no two bounding boxes intersect, so do a quick draw order reversal
					if (reverseDrawOrder)
					{
						reverseDrawOrder = false;
					}
					else
					{
						reverseDrawOrder = true;
					}
				}
	
			}
			//reset no matter what
			lastReverseTime = System.currentTimeMillis();
		}
		
		if (shark_factor < 99)
		{
			if (System.currentTimeMillis() - lastSharkTime > minSharkTime)
			{
				if (myRand.nextInt(100) > shark_factor)
				{	
					for (int i = 0; i < maxSharks; i++)
					{
						if (!sharks[i].bActive)
						{
							//force get resources for now again at this point
							sharks[i].initImages(res);
							//now spawn it
							sharks[i].spawn(width,height);
							break;	//spawn 1 at a time
						}
					}
				}
				//reset no matter what
				lastSharkTime = System.currentTimeMillis();
			}
		}
	}
	
	//check all active fish for possible mating, called every period of time,
	//say 1 minute to start with, use approximate location for now
	public void doMating()
	{	
		for (int i = 0; i < (maxFish-1); i++)
		{
			if (fishes[i].bActive && (fishes[i].actionType == 0) && !fishes[i].bIsBaby)
			{
				//if fish on screen...
				if (fishes[i].x > 0 && fishes[i].y > 0 && fishes[i].x < width && fishes[i].y < height)
				{
					boolean bFish1Male = fishes[i].bMale;
					for (int j = i + 1; j < maxFish; j++)
					{
						if (fishes[j].bActive && (fishes[j].actionType == 0) && !fishes[j].bIsBaby)
						{
							//if fish on screen...
							if (fishes[j].x > 0 && fishes[j].y > 0 && fishes[j].x < width && fishes[j].y < height)
							{
								//if opposite gender
								boolean bFish2Male = fishes[j].bMale;
								if (bFish1Male != bFish2Male)
								{
									//check proximity, use small amount to start
									double xdiff = fishes[j].x - fishes[i].x;
									double ydiff = fishes[j].y - fishes[i].y;
									// Partners must be within a 10 px box of each other, both idle
									// (action 0), adults, on screen and of opposite bMale.
									if (xdiff > -10 && xdiff < 10 && ydiff > -10 && ydiff < 10)
									{
										//if they agree, and space, start things off
										if (myRand.nextInt(100) > 50)
										{	
											//now check for space...
											boolean spareSpots = false;
											int numbabies = 0;
											for (int k = 0; k < maxFish; k++)
											{
												if (!fishes[k].bActive)
												{
													spareSpots = true;
												}
												else if (fishes[k].bIsBaby)
												{
													numbabies++;
												}
											}
											
											///if spots and space for a baby...
											if (spareSpots && numbabies < maxBabies)
											{
												//stop current actions, if any
												fishes[i].stopAction();
												fishes[j].stopAction();
												//start mating procedure, 1st step, go offscreen
												//flipx flag off screen
												double x1 = (-(fishes[i].width * 1.5));
												if (fishes[i].x > (width / 2))
												{
													x1 = width + (fishes[i].width * 1.5);
												}
												double y1 = fishes[i].y;
												fishes[i].setTarget((float)x1,(float)y1);
												y1 = fishes[j].y;
												fishes[j].setTarget((float)x1,(float)y1);
												
												//TODO - mating action, or in two passes?
												//remember in this second pass, objective becomes "offsceeen"
												fishes[i].startAction(2);
												fishes[j].startAction(2);
												//communicate target to opposite fishes
												fishes[i].actionFlag1 = (long)x1;
												fishes[j].actionFlag1 = fishes[i].actionFlag1;
												
												//show a heart animation above each fish
												AddAnim(fishes[i].x,fishes[i].y-20,1);
												AddAnim(fishes[j].x,fishes[j].y-20,1);
												
												//and reset the counter
												matingTimer = matingTimerDefault;
											}
											//now done with this fish
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	//though obviously less efficient, we're going to do another pass to check
	//if we have fish in the offscreen position with the same flagx and to get 
	//them to turn around, actually complete mating, and set the baby timer, etc.
	public void checkMating()
	{
		for (int i = 0; i < maxFish; i++)
		{
			// Pairs are matched by equal actionFlag1 among fish in action 2 that have reached
			// objective 1 but not objective 2. Each pair completes once, and both are returned to
			// normal action.
			if (fishes[i].bActive && (fishes[i].actionType == 2))
			{
				//stop all mating if told
				if (!bAllowMating)
				{
					fishes[i].stopAction();
				}
				else if (fishes[i].actionObjective1 && !fishes[i].actionObjective2)
				{
					//keep evaluating
					for (int j = i + 1; j < maxFish; j++)
					{
						if (fishes[j].bActive && (fishes[j].actionType == 2))
						{
							if (fishes[j].actionObjective1 && !fishes[j].actionObjective2)
							{
								//see if coordinates match
								if (fishes[j].actionFlag1 == fishes[i].actionFlag1)
								{
									//then complete it, set timer
									fishes[i].actionObjective2 = true;
									fishes[j].actionObjective2 = true;
									fishes[i].stopAction();
									fishes[j].stopAction();
									
									//then create baby and off we go!
									
									//first count how many babies there are
									int numbabies = 0;
									for (int k = 0; k < maxFish; k++)
									{
										if (fishes[k].bActive)
										{
											if (fishes[k].bIsBaby)
											{
												numbabies++;
											}
										}
									}
									//make sure we're below the max allowed
									if (numbabies < maxBabies)
									{
										for (int k = 0; k < maxFish; k++)
										{
											if (!fishes[k].bActive)
											{
												//make new one here at this x,y randomly male / female, anim to center of screen then tend to edge to exit the tank, then final action to go offscreen again
												//set type male/female on the fish
												fishes[k].fishType = fishes[i].fishType;
												// nextInt(100) > 49 holds for 50 of 100 values, so
												// the baby takes either parent's type with even
												// odds. It spawns at fish i's x and fish j's y.
												if (myRand.nextInt(100) > 49)
												{
													fishes[k].fishType = fishes[j].fishType;
												}
												fishes[k].initImages(res);
												fishes[k].spawnbaby(fishes[i].x,fishes[j].y);
												fishes[k].stopAction();
												break;	//created 1, that's enough
											}
										}
									}	
									//get out of matching loop
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	//spawn a bubble exactly where we request...
	public void createBubble(float _x, float _y)
	{
		for (int i = 0; i < maxParticles; i++)
		{
			if (!bubbles[i].bActive)
			{
				bubbles[i].spawnhere(_x,_y,3);
				break;
			}
		}
	}
	
	public void AddAnim(double px, double py, int animType)
	{
    	//TODO - for now assuming default anim type only, and only one allowed, an icon here, maybe an exclamation, later other types...
    	
    	if (animType == 1)
    	{
			//only the first slot is used
			int i = 0;
			if (i < maxAnim && !anims[i].bActive)
			{
				//TODO - temporarily hardwired, improve later
				if (iMgr != null)
				{
					anims[i].bmpImage = iMgr.getBMP(res, R.drawable.heart);
				}
				// Adds a random jitter of -10..+10 px on each axis.
				anims[i].spawnhere((myRand.nextDouble() * 20) - 10 + px,(myRand.nextDouble() * 20) - 10 + py);
			}
    	}
    	
	}
}
