package com.pad.android.xappad;

import android.content.Context;

/**
 * A stand-in for the ad SDK's notification controller, which no package registry serves. It shows
 * no ads; it only keeps which call reached it last, so that a run can see the premium switch.
 */
public class AdController {
	public String lastCall = null;

	public AdController(Context context, String appId) {
	}

	public void loadNotification() {
		lastCall = "load";
	}

	public void resumeNotification() {
		lastCall = "resume";
	}

	public void pauseNotification() {
		lastCall = "pause";
	}
}
