/*
 * Keeps one lazily created instance that shares two preset paints, one random number source and a
 * cache of decoded bitmaps keyed by resource id. Callers reach everything through getInstance;
 * getBMP serves cached bitmaps and falls back to storeBMP, which decodes and stores.
 */
package com.sp.fishbowl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Random;

public class ImageManager {
	private static ImageManager instance = null;
	private HashMap<Integer, Bitmap> imgstore = null;    
	private Paint rPaint = null;
	private Paint foodPaint = null;
	private Random randnum = new Random();	
	
	protected ImageManager() {	
		// create an image manager!
		imgstore = new HashMap<Integer,Bitmap>();
		
		
		// create our paint brushes
		rPaint = new Paint(); 
		rPaint.setFilterBitmap(true);
		rPaint.setColor(Color.rgb(255, 255, 0));
		
		foodPaint = new Paint(); 
		foodPaint.setColor(Color.rgb(255, 128, 128));
	}
	public static ImageManager getInstance() {
		if(instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}		
	public Paint getPaint() {
		return rPaint;
	}	
	public Paint getFoodPaint() {
		return foodPaint;
	}
	public Random getRandom() {
		return randnum;
	}	
	public Bitmap getBMP(Resources res, int id) {
		Bitmap b = null;
		if(imgstore.containsKey(id)) {
			b = imgstore.get(id);
		}
		
		// if the bitmap is empty create it
		if(b == null) {
			b = storeBMP(res, id);
		}
		
		return b;
	}	
	public Bitmap storeBMP(Resources res, int id) {
		Bitmap b = BitmapFactory.decodeResource(res, id);
		imgstore.put(id, b);
		return b;
	}	
}
