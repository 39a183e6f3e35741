/*
 * Covers the wallpaper's behavior end to end by committing preferences first, then starting the
 * engine on a 480x800 surface and advancing the main looper in 50 ms frames. Fish, food, bubbles,
 * sharks and animations are read through the engine's object pools, and individual fish are moved
 * by writing their fields directly. Touches and home-screen offsets go through the engine's own
 * callbacks, so input travels the same path it does on a device. Preference changes committed
 * during a test reach the running engine without a restart.
 */
package com.sp.fishbowl;

import static com.sp.fishbowl.WallpaperHost.run;
import static com.sp.fishbowl.WallpaperHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper's jobs, driven through LiveWallService's engine as the system drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.ShadowEngine.class, WallpaperHost.ShadowSurfaceHolder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private WallpaperService.Engine engine;
	private game gm;

	// Opens the same named file that the settings screen and the service use, so anything written
	// here is what the engine reads.
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(LiveWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	// The result type is inferred at each call site, so a field of a different type fails with a
	// ClassCastException where the result is assigned.
	static <T> T get(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** Sets the settings, then starts the wallpaper on a 480x800 screen. */
	private void startWith(String... keyValues) {
		// Arguments come in key/value pairs, and an odd count runs past the end of the array; only
		// the literals true and false are stored as booleans, and everything else, numbers
		// included, is stored as a string.
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1].equals("true") || keyValues[i + 1].equals("false")) {
				editor.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			} else {
				editor.putString(keyValues[i], keyValues[i + 1]);
			}
		}
		// Committed before start, so the engine reads these values when it is created.
		editor.commit();
		engine = start(480, 800);
		gm = get(engine, "gm");
	}

	/** Only one yellow male and one pink female fish, in slots 0 and 1. */
	private void startWithTwoFish(String... keyValues) {
		// Sets the six other fish counts to zero; the caller's pairs come after these, so for a
		// repeated key the caller's value wins.
		String[] two = {"fishbowl_bluefishnum", "0", "fishbowl_aquafishnum", "0", "fishbowl_greenfishnum", "0",
				"fishbowl_purplefishnum", "0", "fishbowl_orangefishnum", "0", "fishbowl_cherryfishnum", "0"};
		String[] all = new String[two.length + keyValues.length];
		System.arraycopy(two, 0, all, 0, two.length);
		System.arraycopy(keyValues, 0, all, two.length, keyValues.length);
		startWith(all);
	}

	private fish[] fishes() {
		return get(gm, "fishes");
	}

	private int count(Object[] pool) {
		int n = 0;
		for (Object o : pool) {
			// Works on any pool whose elements have a boolean bActive field: fish, bubbles, junk,
			// sharks or food.
			if (ReflectionHelpers.<Boolean>getField(o, "bActive")) {
				n++;
			}
		}
		return n;
	}

	private void touch(float... xy) {
		// Odd-length input drops its last coordinate. Pointer i gets id i, so later code can tell
		// the pointers apart.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every pointer is sent in a single ACTION_DOWN event, so a multi-pointer touch arrives as
		// one event rather than as a sequence.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// Clears realdx and realdy as well as the position, so the fish stays where it is put.
	private void placeFish(fish f, double x, double y) {
		f.x = x;
		f.y = y;
		f.realdx = 0;
		f.realdy = 0;
	}

	@Test
	public void drawsTheBowlEveryFrameWhileVisible() {
		startWith();
		double x0 = fishes()[0].x;
		run(1000);
		// 20 frames in 1000 ms means one frame every 50 ms.
		assertEquals(20, WallpaperHost.ShadowSurfaceHolder.frames);
		assertEquals(8, count(fishes()));
		assertNotEquals(x0, fishes()[0].x, 0.0);
		// the aqua2 background fills the screen behind the fish
		int bg = WallpaperHost.ShadowSurfaceHolder.screen.getPixel(479, 0);
		assertEquals(0xff0a4b5f, bg);
		run(5000);
		assertTrue(count(get(gm, "bubbles")) > 0);

		engine.onVisibilityChanged(false);
		run(1000);
		// 20 + 100 from the visible five seconds gives 120, and the hidden second adds no frames.
		assertEquals(120, WallpaperHost.ShadowSurfaceHolder.frames);
		engine.onVisibilityChanged(true);
		run(1000);
		assertEquals(140, WallpaperHost.ShadowSurfaceHolder.frames);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		run(1000);
		// Once the surface is destroyed, becoming visible no longer leads to any drawing.
		assertEquals(140, WallpaperHost.ShadowSurfaceHolder.frames);
	}

	@Test
	public void longGapsBetweenFramesCountAsTwoHundredMilliseconds() {
		startWith("fishbowl_matingfreq", "min");
		run(1000);
		engine.onVisibilityChanged(false);
		run(10000);
		long before = get(gm, "matingTimer");
		engine.onVisibilityChanged(true);
		run(50);
		// After ten hidden seconds, the first frame reduces the timer by only 200 rather than
		// 10000.
		assertEquals(before - 200, (long) get(gm, "matingTimer"));
	}

	@Test
	public void amountSettingsSetTheSpawnFactorsAndNoneSpawnsNothing() {
		startWith("fishbowl_numbubbles", "min", "fishbowl_numdebris", "max", "fishbowl_numsharks", "none");
		// With these settings min gives a bubble factor of 95, max a junk factor of 80, and none a
		// shark factor of 100.
		assertEquals(95, (int) get(gm, "bubble_factor"));
		assertEquals(80, (int) get(gm, "junk_factor"));
		assertEquals(100, (int) get(gm, "shark_factor"));
		run(30000);
		assertTrue(count(get(gm, "junks")) > 0);
		assertEquals(0, count(get(gm, "sharks")));
	}

	@Test
	public void foodDroppedAtTheTopIsChasedEatenAndGrowsTheFish() {
		startWithTwoFish("fishbowl_pinkfishnum", "0");
		fish yellow = fishes()[0];
		placeFish(yellow, 240, 600);
		touch(240, 200);
		// Touching at y = 200 is within the top 30 percent of 800 (240), so food is dropped into
		// the first slot.
		fishfood drop = ((fishfood[]) get(gm, "fishdrops"))[0];
		assertTrue(drop.bActive);
		run(50);
		assertTrue(yellow.bTargetIsFood);
		assertTrue(yellow.foodTarget == drop);
		// Up to 400 frames, about 20 seconds, for the fish to reach and eat the drop.
		for (int i = 0; i < 400 && drop.bActive; i++) {
			run(50);
		}
		assertFalse(drop.bActive);
		assertTrue(yellow.fScale > yellow.defaultScale);
	}

	@Test
	public void touchesBelowTheTopThirtyPercentDropNoFood() {
		startWithTwoFish();
		placeFish(fishes()[0], 60, 700);
		placeFish(fishes()[1], 60, 700);
		// 241 is just below 0.3 × 800 = 240, so the touch sets fish 0's target instead of dropping
		// food; 239 is inside the band.
		touch(400, 241);
		assertEquals(0, count(get(gm, "fishdrops")));
		assertEquals(400, fishes()[0].targetX, 0.0);
		touch(400, 239);
		assertEquals(1, count(get(gm, "fishdrops")));
	}

	@Test
	public void touchingAFishDartsItOffOrShrinksItWhenGrown() {
		startWithTwoFish();
		fish yellow = fishes()[0];
		fish pink = fishes()[1];
		placeFish(yellow, 100, 400);
		placeFish(pink, 350, 600);
		touch(100, 400);
		assertTrue(yellow.actionType == 1 || yellow.actionType == 4);
		// Touching a fish also releases 10 bubbles.
		assertEquals(10, count(get(gm, "bubbles")));

		pink.fScale = 1.5;
		touch(350, 600);
		// A fish with a scale of 1.5 is not sent away; it gets a shrink counter of 1000, and after
		// one second its scale has fallen by more than 0.2.
		assertEquals(0, pink.actionType);
		assertEquals(1000, pink.shrinkCounter);
		run(1000);
		assertTrue(pink.fScale < 1.5 - 0.2);
	}

	@Test
	public void lowTouchesSendTheFishOfTheirPointerOrAllFish() {
		startWith();
		for (fish f : fishes()) {
			placeFish(f, 60, 300);
		}
		// A single low touch changes only fish 0's target, so fish 1 keeps a target other than the
		// touch point.
		touch(400, 700);
		assertEquals(400, fishes()[0].targetX, 0.0);
		assertEquals(700, fishes()[0].targetY, 0.0);
		assertNotEquals(400, fishes()[1].targetX, 0.0);

		// With five pointers, every active fish goes to the last pointer's point, 420,650.
		touch(300, 500, 300, 510, 300, 520, 300, 530, 420, 650);
		for (fish f : fishes()) {
			if (f.bActive) {
				assertEquals(420, f.targetX, 0.0);
				assertEquals(650, f.targetY, 0.0);
			}
		}
	}

	@Test
	public void homeScreenScrollingPansTheBackgroundAndItDriftsWhenScrollingIsOn() {
		startWith("fishbowl_scrollingbkgnd", "false");
		// An offset of 0.5 moves the source rectangle's left edge by 0.5 × 480 = 240, and 1.0
		// moves it by the full 480.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		run(1000);
		assertEquals(new Rect(240, 0, 720, 800), get(gm, "rSrc"));
		engine.onOffsetsChanged(1.0f, 0, 0.25f, 0, 0, 0);
		assertEquals(new Rect(480, 0, 960, 800), get(gm, "rSrc"));

		// Committing this while the engine runs is enough to start the drift.
		prefs().edit().putBoolean("fishbowl_scrollingbkgnd", true).commit();
		run(1000);
		// at the right end the drift turns back: 20 px a second
		assertEquals(new Rect(460, 0, 940, 800), get(gm, "rSrc"));
	}

	@Test
	public void aMatingPairShowsHeartsLeavesAndComesBackWithABaby() {
		startWithTwoFish("fishbowl_matingfreq", "max");
		fish yellow = fishes()[0];
		fish pink = fishes()[1];
		run(5000);
		// The pair is placed side by side again before each frame, for at most 40 frames, until
		// yellow enters action 2.
		for (int i = 0; i < 40 && yellow.actionType != 2; i++) {
			placeFish(yellow, 200, 400);
			placeFish(pink, 205, 405);
			run(50);
		}
		assertEquals(2, pink.actionType);
		assertTrue(((anim[]) get(gm, "anims"))[0].bActive);
		// Up to 600 frames, 30 seconds, for the pair to leave and come back with a third fish.
		for (int i = 0; i < 600 && count(fishes()) < 3; i++) {
			run(50);
		}
		fish baby = fishes()[2];
		assertTrue(baby.bActive && baby.bIsBaby);
		assertEquals(0, yellow.actionType);
		// The baby enters from outside the screen, left of 0 or right of 480.
		assertTrue(baby.x < 0 || baby.x > 480);
	}

	@Test
	public void theBabyLimitAndSwitchesSendBabiesAway() {
		startWithTwoFish("fishbowl_maxbabies", "1");
		// The mating timer is cleared and slot 2 is made into a baby by hand, so only the limit of
		// one baby can stop the pair.
		gm.setMatingTimer(0);
		fishes()[2].fishType = 1;
		fishes()[2].initImages(RuntimeEnvironment.getApplication().getResources());
		fishes()[2].spawnbaby(100, 400);
		// with one baby at the limit of one, a pair side by side does not mate
		placeFish(fishes()[0], 200, 400);
		placeFish(fishes()[1], 200, 400);
		for (int i = 0; i < 20; i++) {
			// doMating is called directly, 20 times, without drawing any frames.
			gm.doMating();
		}
		assertEquals(0, fishes()[0].actionType);

		prefs().edit().putBoolean("fishbowl_allowbabies", false).commit();
		fish baby = fishes()[2];
		// Disabling babies puts an existing baby into action 1 as soon as the change is committed,
		// and it then leaves the bowl.
		assertEquals(1, baby.actionType);
		for (int i = 0; i < 400 && baby.bActive; i++) {
			run(50);
		}
		assertFalse(baby.bActive);
	}

	@Test
	public void aGrownBabyLeavesTheBowl() {
		startWithTwoFish();
		fish baby = fishes()[2];
		baby.initImages(RuntimeEnvironment.getApplication().getResources());
		baby.spawnbaby(200, 400);
		// Just under 0.9, so a little growth takes it to exactly 0.9, after which the baby leaves.
		baby.defaultScale = 0.8999;
		for (int i = 0; i < 400 && baby.bActive; i++) {
			run(50);
		}
		assertFalse(baby.bActive);
		assertEquals(0.9, baby.defaultScale, 0.0);
	}

	@Test
	public void sharksComeAndNearbyFishFleeFromThem() {
		startWithTwoFish("fishbowl_numsharks", "max");
		shark[] sharks = get(gm, "sharks");
		// A shark may take up to 1200 frames, 60 seconds, to appear.
		for (int i = 0; i < 1200 && !sharks[0].bActive; i++) {
			run(50);
		}
		assertTrue(sharks[0].bActive);
		fish near = fishes()[0];
		fish far = fishes()[1];
		double sx = sharks[0].x;
		double sy = sharks[0].y;
		// The near fish is placed 200 right of and 100 below the shark, and the far fish 250 right
		// of and 300 above it; only the near one flees, moving with positive dx and dy, away from
		// the shark.
		placeFish(near, sx + 200, sy + 100);
		placeFish(far, sx + 250, sy - 300);
		run(50);
		assertTrue(near.bNearbyShark);
		assertFalse(far.bNearbyShark);
		assertTrue(near.dx > 0 && near.dy > 0);
	}
}
