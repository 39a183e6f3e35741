package com.sp.fishbowl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the wallpaper host's part under Robolectric and no more. It gets the engine
 * from LiveWallService, gives it a screen, runs its frames on the main looper, sends touches and
 * the home-screen offset, and writes the last frame to target/wallpaper.png.
 * Before that it opens the settings screen, answers its image request with -Dimage as the
 * system's picker would, chooses each of -Dprefs there as a user would, and writes the screen to
 * target/settings.png. After the run it prints the text of each Toast shown.
 * Run it with: mvn -q test -Dtest=WallpaperHost [-Dsize=480x800] [-Dseconds=5]
 * [-Dtouch=x,y;x,y] [-Doffset=0.5] [-Dimage=FILE] [-Dprefs=key=value,key=value]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.ShadowEngine.class, WallpaperHost.ShadowSurfaceHolder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	/** The host's answer to isPreview(): the installed wallpaper unless a test says otherwise. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		public static boolean preview = false;

		@Implementation
		protected boolean isPreview() {
			return preview;
		}
	}

	/** The screen: lockCanvas draws into a bitmap of the surface frame's size. */
	@Implements(value = BaseSurfaceHolder.class, isInAndroidSdk = false)
	public static class ShadowSurfaceHolder {
		public static Bitmap screen = null;
		public static int frames = 0;
		@RealObject
		private BaseSurfaceHolder holder;

		@Implementation
		protected Canvas lockCanvas() {
			int w = holder.getSurfaceFrame().width();
			int h = holder.getSurfaceFrame().height();
			if (screen == null || screen.getWidth() != w || screen.getHeight() != h) {
				screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(screen);
		}

		@Implementation
		protected void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}
	}

	/** A user's choice of one value on the settings screen's own preference. */
	public static void choose(LiveWallSettings settings, String key, String value) {
		Preference pref = settings.findPreference(key);
		if (pref instanceof ListPreference) {
			((ListPreference) pref).setValue(value);
		} else if (pref instanceof CheckBoxPreference) {
			((CheckBoxPreference) pref).setChecked(Boolean.parseBoolean(value));
		}
	}

	/** Clicks the custom background preference and answers the image request with this URI. */
	public static Intent pick(LiveWallSettings settings, Uri image) {
		Preference pref = settings.findPreference("fishbowl_custombkgnd");
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
		return request;
	}

	/** Creates the service and its engine, then sizes, creates and shows its surface. */
	public static WallpaperService.Engine start(int width, int height) {
		ShadowSurfaceHolder.frames = 0;
		LiveWallService service = Robolectric.buildService(LiveWallService.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		((BaseSurfaceHolder) holder).setSurfaceFrameSize(width, height);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 1, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger down and up at one point. */
	public static void tap(WallpaperService.Engine engine, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void host() throws Exception {
		new File("target").mkdirs();
		LiveWallSettings settings = Robolectric.buildActivity(LiveWallSettings.class).setup().get();
		String image = System.getProperty("image", "");
		if (!image.isEmpty()) {
			pick(settings, Uri.fromFile(new File(image)));
		}
		for (String pair : System.getProperty("prefs", "").split(",")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				choose(settings, kv[0], kv[1]);
			}
		}
		ListView list = settings.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		int bottom = list.getChildAt(list.getChildCount() - 1).getBottom();
		Bitmap page = Bitmap.createBitmap(480, bottom, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(0xffffffff);
		list.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		String[] size = System.getProperty("size", "480x800").split("x");
		WallpaperService.Engine engine = start(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		String offset = System.getProperty("offset", "");
		if (!offset.isEmpty()) {
			engine.onOffsetsChanged(Float.parseFloat(offset), 0, 0.25f, 0, 0, 0);
		}
		run(Long.getLong("seconds", 5) * 1000);
		for (String point : System.getProperty("touch", "").split(";")) {
			if (!point.isEmpty()) {
				String[] xy = point.split(",");
				tap(engine, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				run(1000);
			}
		}
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			ShadowSurfaceHolder.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		System.out.println("Frames drawn: " + ShadowSurfaceHolder.frames + ", last frame in target/wallpaper.png");
	}
}
