/*
 * Manages interstitial requests per placement for native code. Public calls post runnables to the
 * main looper through mainHandler. Listener callbacks from b.a.a.d pass work to the render thread
 * with runOnRenderThread, and each runnable receives this provider. The requests map, keyed by
 * placement, is the state shared by both sides: Cache, Show and IsReady read it, and callbacks and
 * purchase tracking remove entries. Destroy zeroes nativePointer and calls e() on each request
 * that is not yet Done.
 */
package com.galvarex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class PlayHavenInterstitialProvider implements b.a.a.d.a_2, b.a.a.d.d
{
	/**
	 * Handle given to the native callbacks below; Destroy sets it to 0.
	 */
	long nativePointer;
	MabActivity activity;
	Bitmap closeButtonImage = null;
	b.a.a.e.e purchase = null;
	/**
	 * At most one request per placement key. Cache in this class never adds entries; it only reads
	 * or removes them.
	 */
	HashMap<String, b.a.a.f.b.a_2> requests;
	/**
	 * Only onPause sets this flag in the code here, and onResume skips all work while it is true.
	 */
	boolean showing = false;
	private Handler mainHandler;

	public PlayHavenInterstitialProvider(long nativePointer)
	{
		this.nativePointer = nativePointer;
		this.activity = MabActivity.getInstance();
		mainHandler = new Handler (Looper.getMainLooper ());
		requests = new HashMap<String, b.a.a.f.b.a_2> ();
	}

	/**
	 * Calls e() on each request that is not yet Done and removes both lifecycle listeners, but
	 * leaves the map itself filled.
	 */
	public void Destroy()
	{
		nativePointer = 0;

		for (b.a.a.f.b.a_2 request : requests.values())
		{
			if (request.f() != b.a.a.f.b.d.Done)
			{
				request.e();
			}
		}

		activity.resumeEvent.removeListener (this, "onResume");
		activity.pauseEvent.removeListener (this,"onPause");
	}

	/**
	 * Passes the token and secret to a new b.a.a.b.a_2 and copies them into static fields before
	 * posting the init runnable, so both are in place when that runnable runs.
	 */
	public void Initialise(final String token, final String secret)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.Initialise");

		b.a.a.b.a_2 p = new b.a.a.b.a_2();
		p.a(activity, token, secret);

		com.playhaven.src.a.a_2.a = token;
		com.playhaven.src.a.a_2.b_3 = secret;

		mainHandler.post (new PlayHavenInitialiseRunnable(this));
	}

	/**
	 * When b.a.a.f.b.a_2.a(2000L) returns true, only the dismissed message is passed on. Otherwise
	 * the resume path calls b.a.a.f.d.c.a and a new b.a.a.f.d.a_2.
	 */
	public void onResume()
	{
		if (!showing) 
		{
			if (b.a.a.f.b.a_2.a (2000L))
			{
				com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.OnResume - dismissed interstitial");
			}
			else 
			{
				com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.OnResume - app resume");

				b.a.a.f.d.c.a (activity);
				(new b.a.a.f.d.a_2()).b (activity);
			}
		}
	}

	public void onPause()
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.OnPause");

		b.a.a.f.d.c.b (activity);
		showing = false;
	}

	/**
	 * A request that is Done or Initialized is dropped and replaced. Any other state counts as in
	 * flight, and the call returns without posting.
	 */
	public void Cache(final String placement)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.Cache( " + placement + " )");

		b.a.a.f.b.a_2 request = requests.get(placement);

		if (request != null)
		{
			// Request already exists
			if (request.f() == b.a.a.f.b.d.Done ||
					request.f() == b.a.a.f.b.d.Initialized)
			{
				requests.remove(placement);
			}
			else
			{
				com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider - Request already exists");
				return;
			}
		}

		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider - Making new Request");
		mainHandler.post (new PlayHavenCacheRunnable(this, placement));
	}

	/**
	 * Returns true only when a Preloaded request exists, which means the show was posted, not yet
	 * shown. Absent or unready placements return false and trigger no caching.
	 */
	public boolean Show(final String placement)
	{
		boolean result = false;
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.Show( " + placement + " )");

		b.a.a.f.b.a_2 request = requests.get(placement);

		if (request != null)
		{
			if (request.f() == b.a.a.f.b.d.Preloaded)
			{
				mainHandler.post (new PlayHavenShowRunnable(this, request));
				result = true;
			}
		}

		return result;
	}

	/**
	 * A missing placement starts a Cache and returns false, so callers that poll get content
	 * loading without a separate call.
	 */
	public boolean IsReady(String placement)
	{
		boolean result = false;

		b.a.a.f.b.a_2 request = requests.get (placement);

		if (request != null)
		{
			com.playhaven.src.b.a_2.h ("PlayHavenInterstitialProvider.IsReady( " + placement + " ) = " + request.f ());

			if (request.f () == b.a.a.f.b.d.Preloaded)
			{
				result = true;
			}
		}
		else
		{
			Cache(placement);
			com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.IsReady( " + placement + " ) = no content");
		}

		return result;
	}

	/**
	 * Calls e() on each unfinished request and clears the map, so the next Cache for any placement
	 * builds a new request, before posting the success runnable.
	 */
	public void TrackIAPPurchaseSuccess(final String productID)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.TrackIAPPurchaseSuccess(" + productID + ")");

		for (b.a.a.f.b.a_2 request : requests.values())
		{
			if (request.f () != b.a.a.f.b.d.Done)
			{
				request.e();
			}
		}

		requests.clear();

		mainHandler.post (new PlayHavenPurchaseSuccessRunnable(this, productID));
	}

	public void TrackIAPPurchaseFailure(final String productID)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.TrackIAPPurchaseFailure(" + productID + ")");
		mainHandler.post (new PlayHavenPurchaseFailureRunnable(this, productID));
	}

	public void TrackIAPPurchaseCancelled(final String productID)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.TrackIAPPurchaseCancelled(" + productID + ")");
		mainHandler.post (new PlayHavenPurchaseCancelledRunnable(this, productID));
	}

	public void SetCloseBtnImg()
	{
		try
		{
			closeButtonImage = BitmapFactory.decodeResource (activity.getResources(), 0);
		}
		catch (Exception e)
		{
			com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider Unable to load close button image");
			e.printStackTrace ();
		}
	}

	/**
	 * Native callbacks that take the handle stored in nativePointer.
	 */
	native final void nativePlayHavenClicked (long nativePointer);
	native final void nativePlayHavenContentRequested (long nativePointer);
	native final void nativePlayHavenContentReceived (long nativePointer);
	native final void nativePlayHavenStarted (long nativePointer);
	native final void nativePlayHavenDismissed (long nativePointer);
	native final void nativePlayHavenNoContent (long nativePointer);
	native final void nativePlayHavenFailed (long nativePointer, int errorCode);
	native final void nativePlayHavenIAPRequest (long nativePointer, String utf8String);

	/**
	 * These callbacks run on the SDK's thread and hand work to the render thread rather than
	 * calling native code directly.
	 */
	@Override
	public void onSentContentRequest(b.a.a.f.b.a_2 request)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onSentContentRequest");
		activity.runOnRenderThread (new PlayHavenSentContentRequestRunnable(this));
	}

	@Override
	public void onReceivedContent(b.a.a.f.b.a_2 request, b.a.a.e.a_2 content)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onReceivedContent");
		activity.runOnRenderThread (new PlayHavenReceivedContentRunnable(this));
	}

	@Override
	public void onWillDisplayContent(b.a.a.f.b.a_2 request, b.a.a.e.a_2 content)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onWillDisplayContent");
	}

	@Override
	public void onDisplayedContent(b.a.a.f.b.a_2 request, b.a.a.e.a_2 content)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onDisplayedContent");
		activity.runOnRenderThread (new PlayHavenDisplayedContentRunnable(this));
	}

	/**
	 * Two runnables can be queued here: the dismissed one only while purchase is null, plus a
	 * self-dismiss one for AdSelfDismiss. After that the entry keyed by request.b_4 is removed.
	 */
	@Override
		public void onDismissedContent(b.a.a.f.b.a_2 request, b.a.a.f.b.c dismissType)
		{
			com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onDismissedContent");

			if (purchase == null)
				activity.runOnRenderThread (new PlayHavenDismissedRunnable(this));

			if (dismissType == b.a.a.f.b.c.AdSelfDismiss)
			activity.runOnRenderThread (new PlayHavenSelfDismissRunnable(this));

		requests.remove(request.b_4);
	}

	@Override
	public void onFailedToDisplayContent(b.a.a.f.b.a_2 request, b.a.a.e.d error)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onFailedToDisplayContent");

		// The error code is read here so the runnable gets a plain int rather than the error
		// object.
		final int errorCode = error.a();
		activity.runOnRenderThread (new PlayHavenFailedRunnable(this, errorCode));

		requests.remove(request.b_4);
	}

	@Override
	public void onNoContent(b.a.a.f.b.a_2 request)
	{
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onNoContent");
		activity.runOnRenderThread (new PlayHavenNoContentRunnable(this));

		requests.remove(request.b_4);
	}

	/**
	 * The stored purchase makes later dismissals skip the plain dismissed runnable.
	 */
	@Override
	public void onMadePurchase(b.a.a.f.b.a_2 request, b.a.a.e.e purchase)
	{
		this.purchase = purchase;
		com.playhaven.src.b.a_2.h("PlayHavenInterstitialProvider.onMadePurchase");
		activity.runOnRenderThread (new PlayHavenMadePurchaseRunnable(this));
	}
}
