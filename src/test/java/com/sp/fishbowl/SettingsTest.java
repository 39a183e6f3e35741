/*
 * Tests each preference on the settings screen against a running engine: start gives the engine a
 * 480x800 surface, choose and pick act on the activity as a user would, run advances the main
 * looper, and get reads engine fields by reflection. The engine and the activity share the
 * service's preference file, so a choice reaches the engine without a restart. The shadows' static
 * screen, frame counter and preview flag are shared by every test, so a test that changes them
 * resets them itself.
 */
package com.sp.fishbowl;

import static com.sp.fishbowl.WallpaperHost.choose;
import static com.sp.fishbowl.WallpaperHost.pick;
import static com.sp.fishbowl.WallpaperHost.run;
import static com.sp.fishbowl.WallpaperHost.start;
import static com.sp.fishbowl.WallpaperTest.get;
import static com.sp.fishbowl.WallpaperTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;

import com.pad.android.xappad.AdController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings screen and what the running engine makes of each choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.ShadowEngine.class, WallpaperHost.ShadowSurfaceHolder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private WallpaperService.Engine engine;
	private game gm;
	private LiveWallSettings settings;

	// Starts the engine before building the activity, so the engine has read the stored values
	// before the screen can write any.
	private void open() {
		engine = start(480, 800);
		gm = get(engine, "gm");
		settings = Robolectric.buildActivity(LiveWallSettings.class).setup().get();
	}

	// Joins the active fish count, minMS, the background mode and eight more fields into one
	// space-separated string, so a single assertEquals compares the whole configuration in a fixed
	// order.
	private String engineState() {
		int fish = 0;
		for (fish f : (fish[]) get(gm, "fishes")) {
			fish += f.bActive ? 1 : 0;
		}
		// Each value is converted with string concatenation, so booleans appear as true or false
		// and numbers without formatting.
		String state = fish + " " + get(engine, "minMS") + " " + gm.getBkMode();
		for (String name : new String[] {"bubble_factor", "junk_factor", "shark_factor", "bkAutoScroll", "bAllowMating",
				"maxBabies", "bAllowBabyGrow", "matingTimerDefault"}) {
			state += " " + get(gm, name);
		}
		return state;
	}

	private Uri image(String name, byte[] bytes) {
		Uri uri = Uri.parse("content://images/" + name);
		// Robolectric's content resolver serves these bytes for the URI; registering the same URI
		// again replaces the earlier supplier, which the late-image test relies on.
		shadowOf(settings.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	// Builds a real PNG of one solid color at quality 100, so the engine decodes it through the
	// normal bitmap path.
	private static byte[] png(int width, int height, int color) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void theScreenShowsTheEngineDefaultsAndItsChangesReachTheRunningEngine() {
		engine = start(480, 800);
		gm = get(engine, "gm");
		// Captured before the activity exists, so the second engineState shows that only opening
		// the screen changes nothing.
		String defaults = engineState();
		settings = Robolectric.buildActivity(LiveWallSettings.class).setup().get();
		assertEquals(defaults, engineState());

		choose(settings, "fishbowl_fps", "10");
		choose(settings, "fishbowl_scrollingbkgnd", "false");
		choose(settings, "fishbowl_background", "coral");
		// Reset after the choices so that only frames drawn during the next second are counted.
		WallpaperHost.ShadowSurfaceHolder.frames = 0;
		run(1000);
		// At 10 frames a second, 1000 ms of looper time gives exactly 10 posted frames.
		assertEquals(10, WallpaperHost.ShadowSurfaceHolder.frames);
		assertEquals(false, get(gm, "bkAutoScroll"));
		assertEquals(0xff6e3c28, WallpaperHost.ShadowSurfaceHolder.screen.getPixel(479, 0));
	}

	@Test
	public void withPremiumOffPremiumSettingsFallBackAndAdsPause() {
		open();
		AdController ads = get(engine, "myController");
		// The engine has already resumed the ad controller when it started, so premium is off by
		// default in this setup.
		assertEquals("resume", ads.lastCall);
		String premium = engineState();

		choose(settings, "fishbowl_ads", "false");
		assertEquals("pause", ads.lastCall);
		// Read in engineState's order: 4 active fish, minMS 50, background mode 4, and so on up to
		// matingTimerDefault 300000.
		assertEquals("4 50 4 90 100 100 true true 5 false 300000", engineState());
		choose(settings, "fishbowl_background", "aqua3");
		// A premium-only background is refused: a toast is shown, the stored value is rewritten to
		// ocean, and the background mode becomes 1.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("premium"));
		assertEquals("ocean", prefs().getString("fishbowl_background", ""));
		assertEquals(1, gm.getBkMode());

		choose(settings, "fishbowl_ads", "true");
		choose(settings, "fishbowl_background", "aqua2");
		assertEquals("resume", ads.lastCall);
		// Turning ads back on restores every value captured before they were switched off.
		assertEquals(premium, engineState());
	}

	@Test
	public void aPreviewLoadsNoAds() {
		WallpaperHost.ShadowEngine.preview = true;
		try {
			engine = start(480, 800);
			// Null means none of load, resume or pause reached the controller.
			assertNull(((AdController) get(engine, "myController")).lastCall);
		} finally {
			// The flag is a static on the shadow, so it is cleared in finally to keep later tests
			// from starting as a preview.
			WallpaperHost.ShadowEngine.preview = false;
		}
	}

	@Test
	public void aPickedImageBecomesTheBackgroundCoveringItAndReloadsOnANewSize() {
		open();
		// A 3200x1800 red image, much larger than the 480x800 screen.
		Uri uri = image("wide.png", png(3200, 1800, Color.RED));
		Intent request = pick(settings, uri);
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// The picked URI is stored as a string before the background preference is switched to
		// custom.
		assertEquals(uri.toString(), prefs().getString("fishbowl_background_uri", ""));

		choose(settings, "fishbowl_background", "custom");
		assertEquals("Image Loaded Successfully.", ShadowToast.getTextOfLatestToast());
		Bitmap bk = gm.getBkBMP();
		// The loaded background is 960 wide, twice the screen width, and both corners are red, so
		// the image fills it completely.
		assertEquals(960, bk.getWidth());
		assertEquals(Color.RED, bk.getPixel(0, 0));
		assertEquals(Color.RED, bk.getPixel(959, 799));
		run(50);
		// One 50 ms step is enough for a frame to be drawn with the new background.
		assertEquals(Color.RED, WallpaperHost.ShadowSurfaceHolder.screen.getPixel(479, 0));
		// subsampled to the screen's longer side: 3200 / 4
		Bitmap decoded = ReflectionHelpers.callInstanceMethod(engine, "decodeUri", ClassParameter.from(Uri.class, uri),
				ClassParameter.from(int.class, 480), ClassParameter.from(int.class, 800));
		assertEquals(800, decoded.getWidth());

		// Rotating to 800x480 reloads the image: 1600 is again twice the new width and 480 is the
		// full new height.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, 800, 480);
		assertEquals(1600, gm.getBkBMP().getWidth());
		assertEquals(480, gm.getBkBMP().getHeight());
	}

	@Test
	public void anUnreadableImageIsRetriedEveryThirtySecondsUntilTheEleventhFailure() {
		open();
		pick(settings, image("broken.png", new byte[] {1, 2, 3}));
		choose(settings, "fishbowl_background", "custom");
		// "Loading Image..." and one error
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(1L, (long) get(engine, "imageLoadRetries"));
		assertEquals(999, gm.getBkMode());

		for (int failures = 2; failures <= 10; failures++) {
			// 30050 ms is just past a 30 second interval, so each step produces exactly one more
			// failed attempt and one more toast.
			run(30050);
			assertEquals(failures + 1, ShadowToast.shownToastCount());
			assertEquals("custom", prefs().getString("fishbowl_background", ""));
		}
		run(30050);
		// The eleventh failure adds the twelfth toast and then gives up, rewriting the preference
		// to ocean and switching to mode 1.
		assertEquals(12, ShadowToast.shownToastCount());
		assertEquals("ocean", prefs().getString("fishbowl_background", ""));
		assertEquals(1, gm.getBkMode());
	}

	@Test
	public void anImageThatBecomesReadableLoadsOnTheNextRetry() {
		open();
		pick(settings, image("late.png", new byte[] {1, 2, 3}));
		choose(settings, "fishbowl_background", "custom");
		run(30050);
		assertEquals(999, gm.getBkMode());

		// Same URI, now backed by a valid 960x800 red PNG, so only the bytes behind it change.
		image("late.png", png(960, 800, Color.RED));
		run(30050);
		assertEquals(999, gm.getBkMode());
		// The retry picks up the readable image without a new choice, and the mode stays custom.
		assertEquals(Color.RED, WallpaperHost.ShadowSurfaceHolder.screen.getPixel(479, 0));
	}
}
