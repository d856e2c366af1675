/*
 * Ties the app's activity lifecycle to calls on com.b.a.a_2. Init sets options, starts through
 * that class and subscribes to the activity's pause and resume events, so onPause and onResume
 * forward to it. Deinit ends the session, unsubscribes and clears the activity, so it relies on
 * Init having run first.
 */
package com.galvarex;

public class BangoAnalyticsProvider
{
	private static boolean   enabled = true;
	private MabActivity      activity;

	public BangoAnalyticsProvider() { }

	public void Init (
		String productId)
	{
		activity = MabActivity.getInstance ();

		com.b.a.a_2.b("AppStore");
		com.b.a.a_2.a("GameFull");
		com.b.a.a_2.a(10);
		com.b.a.a_2.b(false);
		com.b.a.a_2.a(enabled);

		com.playhaven.src.b.a_2.h("Bango StartSession");
		com.b.a.a_2.a(activity, productId);

		activity.pauseEvent.addListener(this, "onPause");
		activity.resumeEvent.addListener(this,"onResume");
		}

	public void Deinit()
		{
		com.playhaven.src.b.a_2.h("Bango EndSession");
		com.b.a.a_2.a(activity);
		activity.pauseEvent.removeListener(this,"onPause");
		activity.resumeEvent.removeListener(this,"onResume");
		activity = null;
		}

	public void onPause()
		{
		com.playhaven.src.b.a_2.h("Bango Pause");
		com.b.a.a_2.a();
		}

	public void onResume()
		{
		com.playhaven.src.b.a_2.h("Bango Resume");
		com.b.a.a_2.b();
		}

	}
