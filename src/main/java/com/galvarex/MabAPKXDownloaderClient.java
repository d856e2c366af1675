/*
 * Decides when the activity is created whether expansion files must be fetched through the Google
 * downloader library. If nothing is needed, it finds the stored file names and hands their full
 * paths to the activity. Otherwise it replaces the activity's content with a download screen. It
 * then relays the service's state changes and progress into that screen, until STATE_COMPLETED
 * leads to startGame or a failure state calls onExpansionDownloadFailed. The lifecycle hooks
 * registered on MabActivity connect and disconnect the client stub. The view fields are assigned
 * only in initializeDownloadUI, so the service callbacks rely on that method having run first.
 */
package com.galvarex;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.galvarex.MabCore.R;

public class MabAPKXDownloaderClient implements IDownloaderClient
{
	
	
	/**
	 * Slots in the filenames array built by startGame, matched against each DownloadInfo.mIndex: 0
	 * holds the main file and 1 the patch file.
	 */
	private final int MAIN_EXP_INDEX = 0;
	private final int PATCH_EXP_INDEX = 1;
	
	/**
	 * Reads the boolean application meta-data "enable_apkx_downloader". If the package lookup
	 * fails, or the application has no meta-data bundle (the NullPointerException case), it logs
	 * the problem and returns false.
	 */
	public static Boolean isAPKXEnabled(MabActivity a)
	{
		Boolean value = false;
		
		try
		{
			value = a.getPackageManager().getApplicationInfo(
					a.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getBoolean("enable_apkx_downloader");
		} 
		catch (PackageManager.NameNotFoundException e) {
			MabLog.msg("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch (NullPointerException e) {
			MabLog.msg("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return value;
	}
	
	private MabActivity mActivity;
	
	/**
	 * Stays null unless a download was required, and onStart and onStop test for that before using
	 * it.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Null until onServiceConnected builds the proxy, so the button handlers return early before
	 * then.
	 */
	private IDownloaderService mRemoteService;
	private TextView mStatusText;
	private ProgressBar mPB;
	private TextView mProgressFraction, mProgressPercent, mAverageSpeed, mTimeRemaining;
	private View mDashboard, mCellMessage;
	private Button mPauseButton, mWiFiSettingsButton;
    /**
     * Last state shown by setState, used to skip repeated notifications of the same state.
     */
    private int mState;
    private boolean mCancelValidation;
    /**
     * Mirrors the pause button's label: true means the button currently offers to resume.
     */
    private boolean mStatePaused;
	
	public MabAPKXDownloaderClient(MabActivity a)
	{
		mActivity = a;
	    mRemoteService = null;		
		// The lifecycle hooks are registered by method-name strings, so these names must match the
		// methods below and the removals in onDestroy.
		MabActivity.OnStart.add(this, "onStart");
	    MabActivity.OnStop.add(this, "onStop");
	    MabActivity.OnDestroy.add(this, "onDestroy");
	    
	    MabLog.msg("APK Expasion enabled: checking for download");

	    // Check expansion files... if they aren't here, try downloading them.
	    try {

			Intent intent = mActivity.getIntent();
			// Rebuilds the intent that started this activity, with its action and categories
			// copied. The downloader can then use it to bring the user back here, and
			// FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with request code 0.
			Intent launchIntent = new Intent(mActivity, mActivity.getClass());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.setAction(intent.getAction());
			if (intent.getCategories() != null) {
				for (String category : intent.getCategories()) {
					launchIntent.addCategory(category);
				}
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(a, pendingIntent, MabAPKXDownloaderService.class);
	        
			// For any result other than NO_DOWNLOAD_REQUIRED, it shows the download screen and
			// returns without starting the game. The game then starts from STATE_COMPLETED in
			// onDownloadStateChanged.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	        	initializeDownloadUI();
	        	return;
	        }
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	    	MabLog.msg("APKX Downloader: Cannot find own package! MAYDAY!");
	        e.printStackTrace();
	        // After reporting the failure, execution still falls through to startGame below.
	        mActivity.onExpansionDownloadFailed();
	    }
	    
	    startGame();
	}
	
	protected void onStart() 
	{
		if (null != mDownloaderClientStub)
	    {
			mDownloaderClientStub.connect(mActivity);
	    }
	}

	protected void onStop() 
	{
		if (null != mDownloaderClientStub)
	    {
			mDownloaderClientStub.disconnect(mActivity);
	    }
	}
	
	protected void onDestroy() 
	{
		mCancelValidation = true;
		
		MabActivity.OnStart.remove(this, "onStart");
	    MabActivity.OnStop.remove(this, "onStop");
	    MabActivity.OnDestroy.remove(this, "onDestroy");
	}
	
	/**
	 * Returns true only when the state differs from the last one, so onDownloadStateChanged does
	 * no UI work for duplicate notifications. mStatusText must already exist.
	 */
	private Boolean setState(int newState) 
	{
        if (mState != newState) 
        {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
            return true;
        }
        
        return false;
    }
	
	private void setButtonPausedState(boolean paused)
	{
		mStatePaused = paused;
        // The label names the action the next click will take, so a paused download shows
        // "resume".
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
	}
	
	private void startGame()
	{
		// Builds the file names from the downloads recorded in DownloadsDB rather than from the
		// service. A null or empty record counts as a failed download.
		DownloadInfo[] downloads = DownloadsDB.getDB(mActivity).getDownloads();
		
		if(	downloads == null ||
			downloads.length < 1 )
		{
			mActivity.onExpansionDownloadFailed();
			return;
		}
		
		String[] filenames = new String[2];
		
		for(int i = 0; i < downloads.length; ++i)
		{
			int index = downloads[i].mIndex;
			// Entries with an index of 2 or more are ignored, and if two entries share an index,
			// the later one wins.
			if(index < 2) 
			{
				filenames[index] = downloads[i].mFileName;
			}
		}
		
		// A slot with no recorded file is passed on as an empty string. For example, a single
		// download with mIndex 1 gives mainExp "" and patchExp its full save path.
		String mainExp = "";
		String patchExp = "";
		
		if(filenames[MAIN_EXP_INDEX] != null)
		{
			mainExp = Helpers.generateSaveFileName(mActivity, filenames[MAIN_EXP_INDEX]);
		}
		
		if(filenames[PATCH_EXP_INDEX] != null)
		{
			patchExp = Helpers.generateSaveFileName(mActivity, filenames[PATCH_EXP_INDEX]);
		}
		
		MabLog.msg("Found Expasion Files: main: " + mainExp + " patch: " + patchExp);
		
		mActivity.onExpansionDownloadComplete(mainExp, patchExp);
	}
	
	private void initializeDownloadUI() 
	{
	    // The stub is created before the layout, and onStart later connects it to the service.
	    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, MabAPKXDownloaderService.class);
		mActivity.setContentView(R.layout.downloader);
		mPB = (ProgressBar) mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_progressBar);
		mStatusText = (TextView) mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_statusText);
		mProgressFraction = (TextView)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_progressAsFraction);
	    mProgressPercent = (TextView)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_progressAsPercentage);
	    mAverageSpeed = (TextView)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_progressAverageSpeed);
	    mTimeRemaining = (TextView)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_progressTimeRemaining);
	    mDashboard =   mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_downloaderDashboard);
	    mCellMessage =   mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_approveCellular);
	    mPauseButton = (Button)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_pauseButton);
	    mWiFiSettingsButton = (Button)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_wifiSettingsButton);
	    
	    mPauseButton.setOnClickListener(
	        new View.OnClickListener() {
	            public void onClick(View v) {
	                if (mRemoteService == null) {
	                    return;
	                }
	                if (mStatePaused) {
	                    mRemoteService.requestContinueDownload();
	                } else {
	                    mRemoteService.requestPauseDownload();
	                }
	                // The label flips as soon as the request is sent, before the service confirms.
	                // The following state callback sets it again from the reported state.
	                setButtonPausedState(! mStatePaused);
	            }
	        });

	    mWiFiSettingsButton.setOnClickListener(
	        new View.OnClickListener() {
	            public void onClick(View view) 
	            {
	            }
	        });

	    Button resumeOnCell = (Button)  mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_resumeOverCellular);
	    resumeOnCell.setOnClickListener(
	        new View.OnClickListener() {
	            public void onClick(View view) {
	                if (mRemoteService == null) {
	                    return;
	                }
	                // Allows cellular transfers before resuming, then hides the cellular prompt at
	                // once instead of waiting for the next state change.
	                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
	                mRemoteService.requestContinueDownload();
	                mCellMessage.setVisibility(View.GONE);
	            }
	        });
		
		//query meta-data for background resource id
		try 
		{
			// The background image id comes from the "com_galvarex_apkx_background" meta-data. A
			// missing meta-data bundle is caught as a NullPointerException and only logged.
			int background_id = mActivity.getPackageManager().getApplicationInfo(
					mActivity.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getInt("com_galvarex_apkx_background");

			ImageView view = (ImageView) mActivity.findViewById(R.id.com_galvarex_mabcore_apkx_background);
			view.setImageResource(background_id);
		} 
		catch (PackageManager.NameNotFoundException e) {
			MabLog.msg("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch (NullPointerException e) {
			MabLog.msg("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
	}
	
	@Override
	public void onServiceConnected(Messenger m) 
	{
		MabLog.msg("Connected to Remove service");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
	    // Passes this client's messenger to the service so that the service can send state and
	    // progress callbacks back through the stub.
	    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{
		// Each state is mapped to four display flags: paused, indeterminate, dashboard shown and
		// cellular prompt shown. They are applied together after the switch.
		if (setState(newState)) 
        {
			boolean showDashboard = true;
			boolean showCellMessage = false;
			boolean paused;
			boolean indeterminate;
			
	        switch (newState) 
	        {
	        
	        case IDownloaderClient.STATE_IDLE:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - IDLE");
	            paused = false;
	            indeterminate = true;
	            break;
	            
	        case IDownloaderClient.STATE_DOWNLOADING:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - DOWNLOADING");
	            paused = false;
	            indeterminate = false;
	            break;

	        case IDownloaderClient.STATE_CONNECTING:
	        case IDownloaderClient.STATE_FETCHING_URL:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - CONNECTING/FETCHING URL");
	        	paused = false;
	            indeterminate = true;
	            break;

	        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - PAUSED BY USER");
	            paused = true;
	            indeterminate = false;
	            break;

	        case IDownloaderClient.STATE_PAUSED_ROAMING:
	        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - PAUSED BY SYSTEM");
	            paused = true;
	            indeterminate = false;
	            break;

	        case IDownloaderClient.STATE_COMPLETED:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - COMPLETE");
	        	// Returns before the display updates because startGame hands control back to the
	        	// activity.
	        	startGame();
	        	return;

	        case IDownloaderClient.STATE_FAILED_CANCELED:
	        case IDownloaderClient.STATE_FAILED:
	        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
	        case IDownloaderClient.STATE_FAILED_UNLICENSED:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - FAILED");
	        	mActivity.onExpansionDownloadFailed();
	        	paused = true;
	        	indeterminate = false;
	        	// Failure notifies the activity and also hides the dashboard.
	        	showDashboard = false;
	            break;
	            
	        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
	        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - CHECK PERMISSION");
	        	// Swaps the dashboard for the cellular-permission prompt, whose button continues
	        	// the download over mobile data.
	        	showDashboard = false;
	            paused = true;
	            indeterminate = false;
	            showCellMessage = true;
	            break;

	        default:
	        	MabLog.msg("MabAPKXDownloaderClient: Download state - UNKNOWN");
	            paused = true;
	            indeterminate = true;
	            showDashboard = true;
	        }
	        
	        // Visibility is only set when it differs from the current value.
	        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
	        if (mDashboard.getVisibility() != newDashboardVisibility) 
	        {
	            mDashboard.setVisibility(newDashboardVisibility);
	        }
	        
	        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
	        if (mCellMessage.getVisibility() != cellMessageVisibility) 
	        {
	            mCellMessage.setVisibility(cellMessageVisibility);
	        }
	        
	        mPB.setIndeterminate(indeterminate);
	        setButtonPausedState(paused);
        }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{
		mAverageSpeed.setText(mActivity.getString(
			        R.string.kilobytes_per_second,Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemaining.setText(mActivity.getString(
		        R.string.time_remaining,Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Shifting right by 8 divides the byte counts by 256 so that long totals fit the int range
		// of ProgressBar. For example, 3,000,000,000 bytes becomes a maximum of 11,718,750, and
		// progress is scaled the same way, so the ratio is kept.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		
		// Uses integer arithmetic that truncates: 1,500 of 4,000 bytes gives 150,000 / 4,000 = 37,
		// shown as "37%".
		mProgressPercent.setText(Long.toString(progress.mOverallProgress
		        * 100 /
		        progress.mOverallTotal) + "%");
		
		mProgressFraction.setText(Helpers.getDownloadProgressString
		        (progress.mOverallProgress,
		         progress.mOverallTotal));
	}
}
