/*
 * Replaces each native entry point of the app's Java classes with a Robolectric shadow that
 * records the call in Engine instead of crossing into native code. Every shadow method does one
 * thing: it passes its own method name and its arguments to Engine.record, which the tests read
 * back as lines such as "nativeTextDone 9", with the object's handle as the first number.
 * Robolectric matches each shadow method to the real one by name and parameter types, so a
 * signature change on either side leaves the real method to run.
 */
package com.galvarex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The engine as the tests see it: a shadow of each native method records the call in Engine. */
public class EngineShadows {

	/**
	 * Extends ShadowActivity so the rest of the activity keeps Robolectric's usual shadowing while
	 * these three methods are recorded.
	 */
	@Implements(MabActivity.class)
	public static class ShadowMabActivity extends ShadowActivity {
		@Implementation
		protected void initApplication(String[] args) {
			// The cast makes the String[] a single argument of record's varargs; without it Java
			// would pass the array itself as the varargs array and spread its elements into
			// separate arguments.
			Engine.record("initApplication", (Object) args);
		}
		@Implementation
		protected void AudioFocusChangeGain() {
			// Audio focus changes record only their name, so a test can count gains and losses
			// with Engine.named.
			Engine.record("AudioFocusChangeGain");
		}
		@Implementation
		protected void AudioFocusChangeLoss() {
			Engine.record("AudioFocusChangeLoss");
		}
	}

	/**
	 * Touch records keep pointer id, position and time in that order, so a test can check each
	 * field of a gesture.
	 */
	@Implements(MabInput.class)
	public static class ShadowMabInput {
		@Implementation
		protected static void nativeTouchMove(int id, float x, float y, double time) {
			Engine.record("nativeTouchMove", id, x, y, time);
		}
		@Implementation
		protected static void nativeTouchUp(int id, float x, float y, double time) {
			Engine.record("nativeTouchUp", id, x, y, time);
		}
		@Implementation
		protected static void nativeTouchDown(int id, float x, float y, double time) {
			Engine.record("nativeTouchDown", id, x, y, time);
		}
		@Implementation
		protected static void nativeTouchCancel(int id, float x, float y, double time) {
			Engine.record("nativeTouchCancel", id, x, y, time);
		}
	}

	/**
	 * Renderer and lifecycle calls with no arguments record only their name, so a test can count
	 * how often each was called.
	 */
	@Implements(MabRenderer.class)
	public static class ShadowMabRenderer {
		@Implementation
		protected static void nativeInitGraphics(int width, int height) {
			Engine.record("nativeInitGraphics", width, height);
		}
		@Implementation
		protected static void nativeResize(int w, int h) {
			Engine.record("nativeResize", w, h);
		}
		@Implementation
		protected static void nativeRender() {
			Engine.record("nativeRender");
		}
		@Implementation
		protected static void nativeDone() {
			Engine.record("nativeDone");
		}
		@Implementation
		protected static void nativeOnGraphicsContextAquired() {
			Engine.record("nativeOnGraphicsContextAquired");
		}
		@Implementation
		protected static void nativeOnGraphicsContextLost() {
			Engine.record("nativeOnGraphicsContextLost");
		}
		@Implementation
		protected static void nativeOnBackButtonPressed() {
			Engine.record("nativeOnBackButtonPressed");
		}
		@Implementation
		protected static void nativeApplicationPaused() {
			Engine.record("nativeApplicationPaused");
		}
		@Implementation
		protected static void nativeApplicationResumed() {
			Engine.record("nativeApplicationResumed");
		}
		@Implementation
		protected static void nativeApplicationRestarted() {
			Engine.record("nativeApplicationRestarted");
		}
		@Implementation
		protected static void nativeApplicationStopped() {
			Engine.record("nativeApplicationStopped");
		}
		@Implementation
		protected static void nativeGenericMessage(String name, int value) {
			// The message name and its int value follow the record name, with no handle before
			// them.
			Engine.record("nativeGenericMessage", name, value);
		}
		@Implementation
		protected static void nativeApplicationFocusChanged(boolean focused) {
			Engine.record("nativeApplicationFocusChanged", focused);
		}
		@Implementation
		protected static void nativeNetworkStateChanged(boolean connected) {
			Engine.record("nativeNetworkStateChanged", connected);
		}
	}

	/**
	 * The alert shadows keep the listener or response value and the button value exactly as given.
	 */
	@Implements(MabAlertView.class)
	public static class ShadowMabAlertView {
		@Implementation
		protected void AlertResponse(long listener, int button) {
			Engine.record("AlertResponse", listener, button);
		}
	}

	@Implements(MabAssertView.class)
	public static class ShadowMabAssertView {
		@Implementation
		protected void AssertResponse(long response_ptr, int button) {
			Engine.record("AssertResponse", response_ptr, button);
		}
	}

	/**
	 * Static, unlike the MabAlertView one, so the record carries no handle and the response value
	 * comes first.
	 */
	@Implements(SIFAlertView.class)
	public static class ShadowSIFAlertView {
		@Implementation
		protected static void nativeAlertViewResponse(int response, String msg) {
			Engine.record("nativeAlertViewResponse", response, msg);
		}
		@Implementation
		protected static void nativeAssertAlertViewResponse(int response) {
			Engine.record("nativeAssertAlertViewResponse", response);
		}
	}

	/**
	 * Web view callbacks record only the handle; the four record names tell loaded, error, click
	 * and close apart.
	 */
	@Implements(SIFWebView.class)
	public static class ShadowSIFWebView {
		@Implementation
		protected void nativeWebViewOnLoaded(long aThis) {
			Engine.record("nativeWebViewOnLoaded", aThis);
		}
		@Implementation
		protected void nativeWebViewOnError(long aThis) {
			Engine.record("nativeWebViewOnError", aThis);
		}
		@Implementation
		protected void nativeWebViewOnClicked(long aThis) {
			Engine.record("nativeWebViewOnClicked", aThis);
		}
		@Implementation
		protected void nativeWebViewOnClosed(long aThis) {
			Engine.record("nativeWebViewOnClosed", aThis);
		}
	}

	/**
	 * This shadow and the SIFWebDownloader one record under the same names, so a record does not
	 * show which of the two classes made it.
	 */
	@Implements(MabWebDownloader.class)
	public static class ShadowMabWebDownloader {
		@Implementation
		protected void OnConnectionSuccess(long thiz) {
			Engine.record("OnConnectionSuccess", thiz);
		}
		@Implementation
		protected void OnDownloadComplete(long thiz, byte[] data) {
			// The byte array goes into the record whole; the tests read other byte payloads, such
			// as OnStateLoaded's, back as text.
			Engine.record("OnDownloadComplete", thiz, data);
		}
		@Implementation
		protected void OnDownloadError(long thiz) {
			Engine.record("OnDownloadError", thiz);
		}
	}

	@Implements(SIFWebDownloader.class)
	public static class ShadowSIFWebDownloader {
		@Implementation
		protected static void OnConnectionSuccess(long thiz) {
			Engine.record("OnConnectionSuccess", thiz);
		}
		@Implementation
		protected static void OnDownloadComplete(long thiz, byte[] data) {
			Engine.record("OnDownloadComplete", thiz, data);
		}
		@Implementation
		protected static void OnDownloadError(long thiz) {
			Engine.record("OnDownloadError", thiz);
		}
	}

	/**
	 * These callbacks take an int instance_ptr rather than the long handle used elsewhere, and the
	 * progress floats come before it.
	 */
	@Implements(com.galvarex.mabstore.MabAndroidStorePayloadDownloaderImpl.class)
	public static class ShadowMabAndroidStorePayloadDownloaderImpl {
		@Implementation
		protected static void DownloadFailedCallback(String errorMessage, int instance_ptr) {
			Engine.record("DownloadFailedCallback", errorMessage, instance_ptr);
		}
		@Implementation
		protected static void UpdateDownloadProgressCallback(float progress, int instance_ptr) {
			Engine.record("UpdateDownloadProgressCallback", progress, instance_ptr);
		}
		@Implementation
		protected static void DownloadCompleteCallback(int instance_ptr) {
			Engine.record("DownloadCompleteCallback", instance_ptr);
		}
		@Implementation
		protected static void PayloadInstallFailedCallback(String errorMessage, int instance_ptr) {
			Engine.record("PayloadInstallFailedCallback", errorMessage, instance_ptr);
		}
		@Implementation
		protected static void PayloadInstallStartedCallback(int instance_ptr) {
			Engine.record("PayloadInstallStartedCallback", instance_ptr);
		}
		@Implementation
		protected static void PayloadInstallCompletedCallback(int instance_ptr) {
			Engine.record("PayloadInstallCompletedCallback", instance_ptr);
		}
		@Implementation
		protected static void PayloadInstallProgressCallback(float percent_installed, int instance_ptr) {
			Engine.record("PayloadInstallProgressCallback", percent_installed, instance_ptr);
		}
	}

	@Implements(MabUIEditableTextField.class)
	public static class ShadowMabUIEditableTextField {
		@Implementation
		protected void nativeTextChanged(long thiz, String before, String current) {
			// Before and current text sit side by side, which lets the text-field test check that
			// each edit carries its own before text.
			Engine.record("nativeTextChanged", thiz, before, current);
		}
		@Implementation
		protected void nativeTextDone(long thiz) {
			Engine.record("nativeTextDone", thiz);
		}
		@Implementation
		protected void nativeTextGotoNext(long thiz) {
			Engine.record("nativeTextGotoNext", thiz);
		}
		@Implementation
		protected void nativeTextGotoPrevious(long thiz) {
			Engine.record("nativeTextGotoPrevious", thiz);
		}
	}

	@Implements(MabSensors.class)
	public static class ShadowMabSensors {
		@Implementation
		protected void nativeUpdateOrientation(long thiz, float a, float b, float c, float d) {
			// The four floats follow the handle, which is why the sensor test reads the quaternion
			// at split indexes 2 to 5.
			Engine.record("nativeUpdateOrientation", thiz, a, b, c, d);
		}
	}

	@Implements(MabPushNotifications.class)
	public static class ShadowMabPushNotifications {
		@Implementation
		protected void nativeOnDeviceRegistration(long thiz, String registration_id) {
			// The registration id and deep link go into the records unchanged after the handle.
			Engine.record("nativeOnDeviceRegistration", thiz, registration_id);
		}
		@Implementation
		protected void nativeOnPushRecieved(long thiz, String deep_link) {
			Engine.record("nativeOnPushRecieved", thiz, deep_link);
		}
	}

	@Implements(com.galvarex.iapgoogle.MabIAPManager.class)
	public static class ShadowMabIAPManager {
		@Implementation
		protected static void onPurchaseFinished(long object, int request_code, int activity_result_code, android.os.Bundle bundle) {
			// Only the bundle's RESPONSE_CODE int is kept, so the record reads as plain numbers
			// rather than as the bundle's own text.
			Engine.record("onPurchaseFinished", object, request_code, activity_result_code, bundle.getInt("RESPONSE_CODE"));
		}
	}

	@Implements(SIFKiipInterstitialProvider.class)
	public static class ShadowSIFKiipInterstitialProvider {
		@Implementation
		protected void nativeKiipPresented(long thiz) {
			Engine.record("nativeKiipPresented", thiz);
		}
		@Implementation
		protected void nativeKiipDismissed(long thiz) {
			Engine.record("nativeKiipDismissed", thiz);
		}
		@Implementation
		protected void nativeKiipContentAwarded(long thiz, String content, int quantity) {
			// Awarded content and quantity follow the handle, giving lines such as
			// "nativeKiipContentAwarded 44 gems 10" in KiipTest.
			Engine.record("nativeKiipContentAwarded", thiz, content, quantity);
		}
		@Implementation
		protected void nativeKiipSwarmStarted(long thiz, String momentId) {
			Engine.record("nativeKiipSwarmStarted", thiz, momentId);
		}
	}

	@Implements(SIFGooglePlay.class)
	public static class ShadowSIFGooglePlay {
		@Implementation
		protected void OnQuestCompleted(long object, String message) {
			Engine.record("OnQuestCompleted", object, message);
		}
		@Implementation
		protected void OnToken(long object, String token) {
			Engine.record("OnToken", object, token);
		}
		@Implementation
		protected void OnStateConflicted(long object, int state, String id, byte[] server, byte[] local) {
			// The conflict record keeps the state number and id, then the server bytes before the
			// local bytes.
			Engine.record("OnStateConflicted", object, state, id, server, local);
		}
		@Implementation
		protected void OnStateLoaded(long object, int status, int state, byte[] data) {
			Engine.record("OnStateLoaded", object, status, state, data);
		}
		@Implementation
		protected void OnLogin(long object, boolean login) {
			Engine.record("OnLogin", object, login);
		}
		@Implementation
		protected void OnFriendsListRecieved(long object, String[] ids, String[] names, String[] image_urls) {
			// The three arrays are recorded whole; the friends test expects each to print as a
			// bracketed, comma-separated list, and the three lists stay aligned by index.
			Engine.record("OnFriendsListRecieved", object, ids, names, image_urls);
		}
	}
}
