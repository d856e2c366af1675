/*
 * Drives SIFWebView, the engine's handle on a page, and checks the MabWebView it puts in the
 * activity's flipper: a WebView at child 0, a close button at 1 and a loading indicator at 2.
 * WebViewClient callbacks are called by hand to play a failed load, the offline fallback, link
 * clicks and errors. Each event reaches the engine tagged with the page's id 5 once the render
 * thread is drained.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** SIFWebView as the engine drives it, with MabWebView in the flipper. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	@Test
	public void pageShowsFallsBackOfflineSendsLinksToBrowserAndClosesOnBack() throws Exception {
		Engine.clear();
		MabActivity activity = MabActivityTest.start();
		String online = "https://127.0.0.1:1/news", offline = "file:///android_asset/news.html";

		SIFWebView engine_page = new SIFWebView(5);
		engine_page.LoadPage(online, offline, false);
		engine_page.ShowPage();
		MabWebView page = (MabWebView) activity.getViewFlipper().getCurrentView();
		WebView web = (WebView) page.getChildAt(0);
		assertTrue(page.getChildAt(1) instanceof Button);
		assertEquals(View.VISIBLE, page.getChildAt(2).getVisibility());
		assertEquals(online, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A host lookup error on the online URL switches the page to offline and loads the offline
		// URL in its place.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", online);
		assertTrue(page.isOffline());
		assertEquals(offline, shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, offline);
		assertEquals(View.GONE, page.getChildAt(2).getVisibility());
		assertTrue(page.isReady());

		// The offline URL stays in the WebView; any other link goes to an outside activity and is
		// reported to the engine as a click.
		assertFalse(client.shouldOverrideUrlLoading(web, offline));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.invalid/more"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.invalid/more", browser.getDataString());

		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, null, offline);

		// Back closes the page and is not forwarded to the engine as nativeOnBackButtonPressed.
		activity.onBackPressed();
		assertEquals(-1, activity.getViewFlipper().indexOfChild(page));
		assertTrue(page.wasShown());

		Engine.drainRenderThread(activity);
		assertEquals(Arrays.asList("nativeWebViewOnLoaded 5", "nativeWebViewOnClicked 5", "nativeWebViewOnError 5",
				"nativeWebViewOnClosed 5"), Engine.named("nativeWebView"));
		assertTrue(Engine.named("nativeOnBackButtonPressed").isEmpty());

		engine_page.LoadPage(online, offline, true);
		assertEquals(online, shadowOf(web).getLastLoadedUrl());
		engine_page.ShowPage();
		assertSame(page, activity.getViewFlipper().getCurrentView());
		((Button) page.getChildAt(1)).performClick();
		assertEquals(-1, activity.getViewFlipper().indexOfChild(page));

		// A reload asked for just before Destroy, in one frame, finds the page gone.
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				engine_page.LoadPage(online, offline, false);
				engine_page.Destroy();
			}
		});
		Engine.drainRenderThread(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getViewFlipper().getChildCount());
	}
}
