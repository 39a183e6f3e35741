/*
 * Runs a live wallpaper whose engine drives a game object on a timer and feeds it user settings,
 * touches and home screen offsets. The engine registers for preference changes and applies them
 * once at construction; each pass maps stored strings to factors, fish counts, background mode,
 * frame rate and mating interval. A handler loop posts a runnable every minMS while the wallpaper
 * is visible, and each tick reschedules itself, then locks the canvas, moves and draws. A custom
 * background chosen by URI is decoded at a screen-relative scale, and failed loads are retried
 * from the draw loop every 30 seconds until more than ten retries have failed.
 */
package com.sp.fishbowl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.pad.android.xappad.AdController;

import java.io.InputStream;

public class LiveWallService extends WallpaperService {
	public static final String SHARED_PREFS_NAME = "fishbowlsettings";	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}	
	
	@Override
	public Engine onCreateEngine() {
		return new MyEngine();
	}
	
	class MyEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private AdController myController = null;
		private Handler handler = new Handler();
		/**
		 * Rescheduling before drawing queues the next tick minMS after this one starts, even when
		 * doDraw returns early.
		 */
		private Runnable iter = new Runnable() { 
			public void run() {
		        scheduleNext();
		        doDraw();
		    }
		};	
		
		private game gm = null;
		/**
		 * bDrawing blocks re-entry into doDraw; bVisible and bSurfaceOK must both be true for a
		 * frame to be drawn.
		 */
		private boolean bVisible, bDrawing, bSurfaceOK, bPause;
		private long elapsedTime, curTime, lastTime;
		private long pauseCounter = 0;
		private SharedPreferences mPrefs = null;
		private String cur_bkgnduri = "";
		private int cur_bkmode = 0;
		private double maxFPS = 20.0;
		/**
		 * Milliseconds between ticks, derived from maxFPS: 20 fps gives 1000 / 20 = 50 ms.
		 * setMaxFPS keeps the two in step.
		 */
		private long minMS = (long)(1000.0 / maxFPS);
		private long imageLoadStatus = 0;		// 0 = not loaded; 1 = loaded; 2 = loading
		private long imageLoadRetries = 0;		// number of retries to load the image
		private long imageLoadMaxRetries = 10;	// maximum times to try and reload the image
		private long imageLoadLastTime = 0;		// last time image was loaded
		private long imageLoadInterval = 30000;	// how long to wait between image reloads (milliseconds)
		/**
		 * Starting at -1 makes the first onSurfaceChanged always count as a size change.
		 */
		private int lastwidth = -1;
		private int lastheight = -1;
		private boolean bPremiumEnabled = false;
		
		MyEngine() {
			super();
			
			bSurfaceOK = false;
			bDrawing = false;
			bPause = false;
			
			SurfaceHolder holder = getSurfaceHolder(); 
			
			gm = new game();
			if(gm != null) {
				gm.init(holder, getApplicationContext());
			}
			
			// The initial pass below uses a null key, so it skips updatePremiumOptions;
			// myController is still null at that point anyway.
			mPrefs = LiveWallService.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			
			// update the preferences
			onSharedPreferenceChanged(mPrefs,null);
			
			myController = new AdController(getApplicationContext(),"YOUR_AD_APP_ID");

		}
		
		/**
		 * Reapplies every setting from prefs on each call, whatever key changed. Premium-only
		 * settings fall back to fixed values when fishbowl_ads is false: debris and shark factors
		 * 100, the four extra fish counts 0, babies not growing, and only the six free
		 * backgrounds.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(gm != null) {
				int bubble_factor = 90;
				int debris_factor = 100;
				int shark_factor = 100;
				
				// Premium state is read fresh on every call, but ad notifications are switched
				// only when this key itself changed.
				bPremiumEnabled = prefs.getBoolean("fishbowl_ads", true);
				if(key != null) {
					if(key.contentEquals("fishbowl_ads")) {				
						updatePremiumOptions();
					}
				}				

				String nbmode = prefs.getString("fishbowl_numbubbles", "med");
				// Mapping: max gives 80, min gives 95, any other value 90.
				if(nbmode.contentEquals("max")) {
					bubble_factor = 80;
				} else if(nbmode.contentEquals("min")) {
					bubble_factor = 95;
				} else {
					// MED
					bubble_factor = 90;
				}
				gm.setNumBubbles(bubble_factor);
				
				
				// number of debris - premium feature
				if(bPremiumEnabled) {
					String debrisAmt = prefs.getString("fishbowl_numdebris", "med");
					if(debrisAmt.contentEquals("max")) {
						debris_factor = 80;
					} else if(debrisAmt.contentEquals("min")) {
						debris_factor = 95;
					} else if(debrisAmt.contentEquals("none")) {
						debris_factor = 100;
					} else {
						// MED
						debris_factor = 90;
					}
				}
				gm.setNumDebris(debris_factor);
				
				// number of sharks - premium feature
				if(bPremiumEnabled) {
					String sharkAmt = prefs.getString("fishbowl_numsharks", "med");
					if(sharkAmt.contentEquals("max")) {
						shark_factor = 80;
					} else if(sharkAmt.contentEquals("min")) {
						shark_factor = 95;
					} else if(sharkAmt.contentEquals("none")) {
						shark_factor = 100;
					} else {
						// MED
						shark_factor = 90;
					}
				}
				gm.setNumSharks(shark_factor);				
				
				// fish selections
				int numYellow = Integer.parseInt(prefs.getString("fishbowl_yellowfishnum", "1"));
				int numPink = Integer.parseInt(prefs.getString("fishbowl_pinkfishnum", "1"));
				int numBlue = Integer.parseInt(prefs.getString("fishbowl_bluefishnum", "1"));
				int numAqua = Integer.parseInt(prefs.getString("fishbowl_aquafishnum", "1"));
				
				int numGreen = 0;
				int numPurple = 0;
				int numOrange = 0;
				int numCherry = 0;
				
				if(bPremiumEnabled) {
					numGreen = Integer.parseInt(prefs.getString("fishbowl_greenfishnum", "1"));
					numPurple = Integer.parseInt(prefs.getString("fishbowl_purplefishnum", "1"));
					numOrange = Integer.parseInt(prefs.getString("fishbowl_orangefishnum", "1"));
					numCherry = Integer.parseInt(prefs.getString("fishbowl_cherryfishnum", "1"));
				}
								
				gm.setFishSelection(numYellow, numPink, numGreen, numPurple, numBlue, numAqua, numOrange, numCherry);        
		        

				// background
				int bkmode = 1;
		        String fishbkgnd = prefs.getString("fishbowl_background", "aqua2");
		        
		        if(fishbkgnd.contentEquals("flat")) {
		        	bkmode = 0;
		        } else if(fishbkgnd.contentEquals("ocean")) {
		        	bkmode = 1;
		        } else if(fishbkgnd.contentEquals("coral")) {
		        	bkmode = 2;
		        } else if(fishbkgnd.contentEquals("aqua1")) {
		        	bkmode = 3;
		        } else if(fishbkgnd.contentEquals("aqua2")) {
		        	bkmode = 4;
		        } else if(fishbkgnd.contentEquals("ocean2")) {
		        	bkmode = 6;
		        } else if(bPremiumEnabled) {
		        	if(fishbkgnd.contentEquals("aqua3")) {
			        	bkmode = 5;
			        } else if(fishbkgnd.contentEquals("custom")) {
			        	bkmode = 999;
			        }
		        } else {
		        	Context context = getApplicationContext();
		        	CharSequence msg = "This background is only available when premium features are enabled.";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, msg, duration);
					toast.show();		        		
					
	                // reset the default setting
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString("fishbowl_background","ocean");
	                editor.commit();     
		        }
		        
				gm.setBkMode(bkmode);
				
				// load custom background, if necessary
				String bkgnduri = prefs.getString("fishbowl_background_uri", "");

				// Decoding happens only when the URI or mode differs from the last applied one.
				// cur_bkmode is updated at the end of every call, so leaving custom and returning
				// to it forces a fresh load even with the same URI.
				if(bPremiumEnabled && bkmode == 999) {
					if(!bkgnduri.equalsIgnoreCase(cur_bkgnduri) || bkmode != cur_bkmode)
					{		
						// Status 2 with a fresh timestamp lets doDraw retry every
						// imageLoadInterval if this attempt fails.
						imageLoadStatus = 2;
						imageLoadRetries = 0;
						imageLoadLastTime = System.currentTimeMillis();
						
						Context context = getApplicationContext();
						CharSequence msg = "Loading Image...";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, msg, duration);
						toast.show();	
						
						try {							
							Uri _uri = Uri.parse(bkgnduri);

							// Determine how much to scale down the image
							int screenwidth = gm.getScreenWidth();
							int screenheight = gm.getScreenHeight();
							Bitmap newBMP = decodeUri(_uri, screenwidth, screenheight);
							if(newBMP != null) {
								gm.setCustomBMP(newBMP);
								
								cur_bkgnduri = bkgnduri;
								cur_bkmode = bkmode;
								
								// A non-null decode can still leave the game without a background
								// bitmap, and that case counts as a failed attempt too.
								if(gm.getBkBMP() != null) {
									context = getApplicationContext();
									msg = "Image Loaded Successfully.";
									duration = Toast.LENGTH_SHORT;
									toast = Toast.makeText(context, msg, duration);
									toast.show();
									
									imageLoadStatus = 1;
								} else {
									context = getApplicationContext();
									msg = "Unable to load Image. Ensure the image is on your SD card.";
									duration = Toast.LENGTH_SHORT;
									toast = Toast.makeText(context, msg, duration);
									toast.show();
									
									bumpImageLoadRetries();
								}
							} else {
								context = getApplicationContext();
								msg = "Error Loading Image. Ensure the image is on your SD card and is a valid JPG or PNG file.";
								duration = Toast.LENGTH_SHORT;
								toast = Toast.makeText(context, msg, duration);
								toast.show();
								
								bumpImageLoadRetries();
							}
							if(newBMP != null) newBMP.recycle();
							System.gc();
						} catch (Exception e) {
							context = getApplicationContext();
							msg = "Error Loading Image.";
							duration = Toast.LENGTH_SHORT;
							toast = Toast.makeText(context, msg, duration);
							toast.show();	
							
							// Any exception counts as a failed attempt and switches the game to
							// mode 1 for this pass.
							bumpImageLoadRetries();
							
							// error loading custom image - reset to the ocean background
							gm.setBkMode(1);		
						}
					}
				} else {
					imageLoadStatus = 0;	// not needed anymore
				}
				cur_bkmode = bkmode;
				
				// frame rates
		        String fishfps = prefs.getString("fishbowl_fps", "20");
		        
		        // Unlisted values keep 20 fps. 999 leaves the rate practically uncapped: minMS
		        // becomes (long)(1000 / 999) = 1 ms.
		        double _fps = 20.0;
		        if(fishfps.contentEquals("999")) {
		        	_fps = 999.0;
		        } else if(fishfps.contentEquals("30")) {
		        	_fps = 30.0;
		        } else if(fishfps.contentEquals("25")) {
		        	_fps = 25.0;
		        } else if(fishfps.contentEquals("15")) {
		        	_fps = 15.0;
		        } else if(fishfps.contentEquals("10")) {
		        	_fps = 10.0;
		        } 
		        
		        setMaxFPS(_fps);
		        
		        // scrolling backgrounds
		        boolean bScroll = prefs.getBoolean("fishbowl_scrollingbkgnd", true);
		        gm.setScrollingBG(bScroll);
				
				// allow reproductions
				boolean bAllowBabies = prefs.getBoolean("fishbowl_allowbabies", true);
				gm.allowBabies(bAllowBabies);
				
				// number of baby fish
				int babies;
				// MAX uses the game's maxFish; any other value is parsed as a number, so it must
				// be numeric.
				String fishbabies = prefs.getString("fishbowl_maxbabies", "5");
				if(fishbabies.contentEquals("MAX")) {
					babies = gm.maxFish; 
				} else {
					babies = Integer.parseInt(prefs.getString("fishbowl_maxbabies", "5"));
				}
				gm.setMaxBabies(babies);
				
				// babies grow - premium feature
				boolean bAllowBabiesGrow = false;
				if(bPremiumEnabled) {
					bAllowBabiesGrow = prefs.getBoolean("fishbowl_allowbabiesgrow", true);
				}
				gm.allowBabiesGrow(bAllowBabiesGrow);

				// mating timer
				String matingFreq = prefs.getString("fishbowl_matingfreq", "avg");
				// Interval in milliseconds; unrecognised values keep the 300000 default. Example:
				// +avg gives 1 * 60000 = 60000 ms, max gives 5000 ms.
				long mateTimer = 300000;
				if(matingFreq.contentEquals("min")) {
					mateTimer = 60 * 60000;
				} else if(matingFreq.contentEquals("-avg")) {
					mateTimer = 15 * 60000;
				} else if(matingFreq.contentEquals("avg")) {
					mateTimer = 5 * 60000;		// default
				} else if(matingFreq.contentEquals("+avg")) {
					mateTimer = 1 * 60000;
				} else if(matingFreq.contentEquals("max")) {
					mateTimer = 5000;
				}
				gm.setMatingTimer(mateTimer);				
			}			
		}
		
		/**
		 * Resumes ad notifications when premium is enabled and pauses them otherwise; nothing
		 * happens before myController exists.
		 */
		private void updatePremiumOptions() {
			if(myController != null) {
				if(bPremiumEnabled) {
					if(myController != null) {
						myController.resumeNotification();
					}					
				} else {
					if(myController != null) {
						myController.pauseNotification();
					}						
				}
			}
		}
		
		/**
		 * Opens the URI twice: first to read only the image bounds, then to decode pixels with a
		 * power-of-two sample size chosen against the larger screen side. Returns null when
		 * opening or decoding fails, since every exception is swallowed.
		 */
		private Bitmap decodeUri(Uri _uri, int screenwidth, int screenheight) {
			Bitmap b = null;

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;		

				ContentResolver cr = LiveWallService.this.getContentResolver();		
				InputStream in = cr.openInputStream(_uri);
				BitmapFactory.decodeStream(in, null, o);
				in.close();

				// use the larger screen side for both dimensions
				if(screenwidth > screenheight) {
					screenheight = screenwidth;
				} else {
					screenwidth = screenheight;
				}
				
				int scale = 1;
				// Scales when the image is taller than the reference side or wider than twice it;
				// the exponent is the rounded base-2 log of image size over reference. Example: a
				// 720x1280 screen gives 1280; a 4000x3000 image gives 1280 / 4000 = 0.32,
				// log(0.32) / log(0.5) ≈ 1.64, rounds to 2, so scale 4 and about 1000x750 pixels.
				if (o.outHeight > screenheight || o.outWidth > (screenwidth*2)) {
					scale = (int) Math.pow(2,
							(int) Math.round(Math.log(screenheight
									/ (double) Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5)));
				}
				
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				
				in = cr.openInputStream(_uri);
				b = BitmapFactory.decodeStream(in, null, o2);
				in.close();
			} catch (Exception e) {
				
			}

			return b;
		}	
		
		/**
		 * Retry path used by doDraw and by surface size changes. It re-reads the URI from
		 * preferences rather than using cur_bkgnduri, and success is signalled only by setting
		 * status 1, without a toast.
		 */
		private void reloadBMP() {
			String bkgnduri = "";
			
			try {		
				imageLoadStatus = 2;
				
				bkgnduri = mPrefs.getString("fishbowl_background_uri", "");			
				Uri _uri = Uri.parse(bkgnduri);

				// Determine how much to scale down the image
				int screenwidth = gm.getScreenWidth();
				int screenheight = gm.getScreenHeight();
				Bitmap newBMP = decodeUri(_uri, screenwidth, screenheight);
				
				if(newBMP != null) {
					gm.setCustomBMP(newBMP);
					
					if(gm.getBkBMP() == null) {					
						Context context = getApplicationContext();
						CharSequence msg = "Unable to load Image. Ensure the image is on your SD card.";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, msg, duration);
						toast.show();	
						
						bumpImageLoadRetries();
					} else {
						imageLoadStatus = 1;
					}
				} else {
					Context context = getApplicationContext();
					CharSequence msg = "Error Loading Image. Ensure the image is on your SD card and is a valid JPG or PNG file.";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, msg, duration);
					toast.show();
					
					bumpImageLoadRetries();
				}
				if(newBMP != null) newBMP.recycle();
				System.gc();
			} catch (Exception e) {
				Context context = getApplicationContext();
				CharSequence msg = "Error Loading Image.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, msg, duration);
				toast.show();	
				bumpImageLoadRetries();
				
				// error loading custom image - reset to the ocean background
				gm.setBkMode(1);	
			}
		}
		/**
		 * Counts a failed attempt unless a load already succeeded. Once retries exceed
		 * imageLoadMaxRetries, on the 11th failure with the default 10, loading stops and ocean is
		 * written to preferences, which calls the listener again.
		 */
		public void bumpImageLoadRetries() {
			if(imageLoadStatus!=1) {		// only do this if still loading
				// bump the counter
				imageLoadRetries++;
				imageLoadStatus = 2;
				
				if(imageLoadRetries > imageLoadMaxRetries) {
					imageLoadStatus = 0;		// stop trying
					
	                // give up and reset to the default background
	                SharedPreferences.Editor editor = mPrefs.edit();
	                editor.putString("fishbowl_background","ocean");
	                editor.commit();			
					
					imageLoadStatus = 0;
				}
			}			
		}

		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
		    super.onCreate(surfaceHolder);
		    // Touch events must be enabled here for onTouchEvent to receive anything; ad
		    // notifications load only for the real wallpaper, not the preview.
		    setTouchEventsEnabled(true);
		    
		    if(!isPreview()) {
		    	// we are the real live wallpaper - load it!
		    	if(myController != null) {
		    		myController.loadNotification();
		    	}
		    	
		    	updatePremiumOptions();
		    }
		}   

		   @Override
		   public void onDestroy() {
		       super.onDestroy();
		       // Stops the draw loop and the preference callbacks so nothing reaches this engine
		       // after it is destroyed.
		       handler.removeCallbacks(iter);
		       mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		   }		
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// scheduleNext posts only while bVisible is true, so the flag must be set before it is
			// called.
			bVisible = visible;		
			if(visible == true) {
				// start up the message loop
			    scheduleNext();				
			} else {
				// stop the message loop
			    handler.removeCallbacks(iter);
			}
		}       
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			bSurfaceOK = true;
		}			
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if(gm != null) {
				// The game must learn the new size before any reload, because decodeUri scales
				// against the game's screen dimensions.
				gm.setSurfaceSize(width,height);		

				// reset images if size has been changed
				if(width != lastwidth || height != lastheight) {
	                // need to reload the background!
	                if(gm.getBkMode() == 999) {
	                	// resetting BMP, so reset retries and last load time
	                	imageLoadRetries = 0;
	                	imageLoadLastTime = 0;
	                	// Retries start over and the load runs now instead of waiting for doDraw's
	                	// interval.
	                	reloadBMP();
	                }
					
					lastwidth = width;
					lastheight = height;
				}
				
				// reset the thread timer
				scheduleNext();
			}
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
		    super.onSurfaceDestroyed(holder);
		    // Clearing both flags stops doDraw from drawing and scheduleNext from reposting.
		    bVisible = false;
		    bSurfaceOK = false;
		    handler.removeCallbacks(iter);			
		}	
		
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            if(gm != null) {
	            // now set scroll position
            	gm.setOffset(xOffset);
            }
            
            super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
        }
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	super.onTouchEvent(event);         	
        	if(gm != null) {
        		int pointerCount = event.getPointerCount();
        		
        		// Each pointer of a multi-touch event is passed with its index as the third
        		// argument.
        		for(int p=0; p<pointerCount; p++) {
        			gm.touch(event.getX(p),event.getY(p),p);
        		}
        	}
        }		
		
		protected void scheduleNext() {
		    // Removing first keeps at most one pending tick, so repeated calls from visibility,
		    // surface changes and each tick never stack loops.
		    handler.removeCallbacks(iter);
		    if (bVisible) {
		      handler.postDelayed(iter, minMS);
		    }
		}
		
		protected void doDraw() {
			// check the time for custom background images
			if(gm != null) {
				if(bVisible && bSurfaceOK && !bDrawing) {
					bDrawing = true;
					
					if(imageLoadStatus==2) {			// only do this if still loading
						curTime = System.currentTimeMillis();
						// Example: with the 30000 ms interval, a load that failed at t = 0 is
						// retried on the first frame after t = 30000.
						if((curTime-imageLoadLastTime) > imageLoadInterval) {
							reloadBMP();
							imageLoadLastTime = curTime;
						}
					}
			
					SurfaceHolder holder = getSurfaceHolder(); 
	
					Canvas c = null;  
					try {  
						// lockCanvas can return null while the surface is unavailable; the frame
						// is then skipped and lastTime is not advanced.
						c = holder.lockCanvas();  
						if (c != null) {    
							curTime = System.currentTimeMillis();
                            // lastTime starts at 0, so the first frame's difference is huge and is
                            // capped to 200 ms below; gaps between visible periods are capped the
                            // same way.
                            elapsedTime = (curTime - lastTime);
                            lastTime = curTime;
                            
                            // cap the elapsed time per frame
                            if(elapsedTime > 200) {
                            	elapsedTime = 200;
                            }
                            
                            gm.doMove(elapsedTime);    
                            gm.doDraw(c);      
	
						}  
					} finally {  
						// Posting in finally releases the surface lock even when the game throws
						// while moving or drawing.
						if (c != null) {
							holder.unlockCanvasAndPost(c);  
						}  
					} 
					
					bDrawing = false;
				}
			}
		}		
	    /**
	     * Called from the preference listener; the new interval takes effect at the next
	     * scheduleNext.
	     */
	    public void setMaxFPS(double _maxfps) {
	    	maxFPS = _maxfps;
	    	minMS = (long)(1000.0 / maxFPS);
	    }			
	}
}
