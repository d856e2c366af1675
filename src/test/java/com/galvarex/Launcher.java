package com.galvarex;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, under Robolectric: MabActivity from the manifest's launcher intent,
 * brought to resumed, its view tree printed, then paused, stopped and destroyed. Run it with the
 * README's start command; a plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() {
		ActivityController<MabActivity> controller = Robolectric.buildActivity(MabActivity.class, MabActivityTest.launcherIntent()).setup();
		print(controller.get().getWindow().getDecorView(), "");
		controller.pause().stop().destroy();
		System.out.println("MabActivity started, resumed and destroyed");
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
