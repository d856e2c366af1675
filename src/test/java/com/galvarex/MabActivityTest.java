/*
 * Checks how MabActivity starts from the launcher intent: the normal view tree and engine start,
 * and the gate that expansion files put in front of it. The gate follows the
 * enable_apkx_downloader metadata flag, set on the package info before the activity is built. With
 * the flag on and no finished download the activity shows the downloader screen and never calls
 * initApplication; a finished download recorded in DownloadsDB, with its files present, lets it
 * start normally with their paths. start() and launcherIntent() are shared with the other test
 * classes.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvarex.MabCore.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MabActivityTest {

	private Application app;

	@Before
	public void setUp() {
		Engine.clear();
		app = RuntimeEnvironment.getApplication();
	}

	static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		// Asks the package manager for the launcher intent, so tests start the activity the way
		// the manifest declares it.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** MabActivity started from the launcher intent and resumed, as the host starts it. */
	static MabActivity start() {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(MabActivity.class, launcherIntent()).setup().get();
	}

	private void setExpansionFiles(boolean enabled) {
		// Writes the flag straight into the mutable package info, so it must run before the
		// activity reads its metadata.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("enable_apkx_downloader", enabled);
	}

	/** Expansion files on, with the download service there for the client to bind to, as a host gives it. */
	private void enableExpansionFilesWithDownloadService() {
		setExpansionFiles(true);
		MabAPKXDownloaderService service = Robolectric.setupService(MabAPKXDownloaderService.class);
		// Registering the service's own binder lets the downloader client's bindService reach this
		// MabAPKXDownloaderService.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MabAPKXDownloaderService.class), service.onBind(new Intent()));
	}

	@Test
	public void startShowsFlipperWithGlViewSpinnerLayerAndContentLayout() {
		MabActivity activity = start();

		ViewGroup window_content = activity.findViewById(android.R.id.content);
		ViewFlipper root = activity.getViewFlipper();
		// The flipper sits first under the window content; its first child holds, in order, the GL
		// view, a layer with the spinner, and the content layout.
		assertSame(root, window_content.getChildAt(0));
		RelativeLayout content_view = (RelativeLayout) root.getChildAt(0);
		assertEquals(3, content_view.getChildCount());
		assertTrue(content_view.getChildAt(0) instanceof MabGLSurfaceView);
		ProgressBar spinner = (ProgressBar) ((RelativeLayout) content_view.getChildAt(1)).getChildAt(0);
		assertEquals(View.GONE, spinner.getVisibility());
		assertSame(activity.getContentLayout(), content_view.getChildAt(2));
		assertEquals(1, Engine.named("initApplication").size());
		assertNotNull(activity.getHTTPSContext());
		// Sticky immersive mode is checked by masking out that one flag.
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Test
	public void expansionGateWithNoDownloadShowsDownloadScreenAndFinishesUnlicensed() {
		enableExpansionFilesWithDownloadService();

		ActivityController<MabActivity> controller = Robolectric.buildActivity(MabActivity.class, launcherIntent()).setup();
		MabActivity activity = controller.get();
		// Idling lets the downloader client start the service and report its state.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(MabAPKXDownloaderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		TextView status = activity.findViewById(R.id.com_galvarex_mabcore_apkx_statusText);
		// The status text shows the unlicensed failure, the activity finishes, no flipper is built
		// and the engine is never started.
		assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
		assertTrue(activity.isFinishing());
		assertNull(activity.getViewFlipper());
		assertTrue(Engine.named("initApplication").isEmpty());
		controller.pause().stop().destroy();
	}

	@Test
	public void downloadScreenShowsProgressAndPauseAndCellularControls() {
		enableExpansionFilesWithDownloadService();
		// Only create runs, leaving the download screen up for the client calls below.
		ActivityController<MabActivity> controller = Robolectric.buildActivity(MabActivity.class, launcherIntent()).create();
		MabActivity activity = controller.get();
		MabAPKXDownloaderClient client = activity.expansion_downloader;

		client.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// 4 MB total with 1 MB done gives 25%; 512.5 shows as "512.50 KB/s"; 95000 ms is 1 minute
		// 35 seconds; the bar reads 4096, which is 1 MB (1 << 20) divided by 256.
		progress.mOverallTotal = 4L << 20;
		progress.mOverallProgress = 1L << 20;
		progress.mCurrentSpeed = 512.5f;
		progress.mTimeRemaining = 95000;
		client.onDownloadProgress(progress);
		assertEquals("25%", this.<TextView>view(activity, R.id.com_galvarex_mabcore_apkx_progressAsPercentage).getText().toString());
		assertEquals("512.50 KB/s", this.<TextView>view(activity, R.id.com_galvarex_mabcore_apkx_progressAverageSpeed).getText().toString());
		assertEquals("Time remaining: 01:35", this.<TextView>view(activity, R.id.com_galvarex_mabcore_apkx_progressTimeRemaining).getText().toString());
		assertEquals(1 << 12, this.<ProgressBar>view(activity, R.id.com_galvarex_mabcore_apkx_progressBar).getProgress());
		assertEquals(app.getString(R.string.text_button_pause), this.<TextView>view(activity, R.id.com_galvarex_mabcore_apkx_pauseButton).getText().toString());

		// Needing cellular permission shows the approval panel, hides the dashboard and turns the
		// pause button into Resume, without finishing the activity.
		client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, view(activity, R.id.com_galvarex_mabcore_apkx_approveCellular).getVisibility());
		assertEquals(View.GONE, view(activity, R.id.com_galvarex_mabcore_apkx_downloaderDashboard).getVisibility());
		assertEquals(app.getString(R.string.text_button_resume), this.<TextView>view(activity, R.id.com_galvarex_mabcore_apkx_pauseButton).getText().toString());
		assertFalse(activity.isFinishing());

		// once connected, the service reports the licence server's refusal
		client.onStart();
		shadowOf(Looper.getMainLooper()).idle();
		// The licence refusal finishes the activity.
		assertTrue(activity.isFinishing());
		// Clicking resume-over-cellular hides the approval panel again.
		view(activity, R.id.com_galvarex_mabcore_apkx_resumeOverCellular).performClick();
		assertEquals(View.GONE, view(activity, R.id.com_galvarex_mabcore_apkx_approveCellular).getVisibility());
		controller.destroy();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(MabActivity activity, int id) {
		// Casts to whatever view type the caller names, so a wrong type fails with a
		// ClassCastException at the caller.
		return (T) activity.findViewById(id);
	}

	@Test
	public void expansionGateWithCompletedDownloadStartsWithItsPaths() throws Exception {
		setExpansionFiles(true);
		// Entries 0 and 1 in DownloadsDB name the main and patch files, and both files are created
		// where Helpers.generateSaveFileName places them.
		app.getSharedPreferences("DownloadsDB", 0).edit()
				.putString("0", "main.1.com.galvarex.MabCore.obb")
				.putString("1", "patch.1.com.galvarex.MabCore.obb").commit();
		File main = new File(Helpers.generateSaveFileName(app, "main.1.com.galvarex.MabCore.obb"));
		File patch = new File(Helpers.generateSaveFileName(app, "patch.1.com.galvarex.MabCore.obb"));
		main.getParentFile().mkdirs();
		assertTrue(main.createNewFile() && patch.createNewFile());

		MabActivity activity = start();

		// The activity reports both paths, builds its flipper, starts the engine once and starts
		// no download service.
		assertEquals(main.getPath(), activity.getExpansionMainPath());
		assertEquals(patch.getPath(), activity.getExpansionPatchPath());
		assertNotNull(activity.getViewFlipper());
		assertEquals(1, Engine.named("initApplication").size());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
