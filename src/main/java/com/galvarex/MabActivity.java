package com.galvarex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Activity hosting the native game. Its root is a ViewFlipper whose first child stacks the GL
 * view, the spinner layer and a free-form content layout. Lifecycle changes are rebroadcast
 * through the static events below, so other components can hook them without subclassing.
 */
public class MabActivity extends android.support.v4.app.FragmentActivity
{
	/**
	 * These events are static, so listeners added to them stay attached across activity instances.
	 */
	public static MabEvent<Bundle, Void, Void, Void> OnCreate = new MabEvent<Bundle, Void, Void, Void>();
	public static MabEvent OnStart = new MabEvent();
	public static MabEvent OnStop = new MabEvent();
	public static MabEvent OnPause = new MabEvent();
	public static MabEvent OnResume = new MabEvent();
	public static MabEvent OnDestroy = new MabEvent();
	public static MabEvent<MabEventMessage<Void>, Void, Void, Void> OnBackPressed = new MabEvent<MabEventMessage<Void>, Void, Void, Void>();
	public static MabEvent<Integer, Integer, Intent, Void> OnActivityResult = new MabEvent<Integer, Integer, Intent, Void>();
	

	protected MabGLSurfaceView mGLView;
	private ViewFlipper root_view = null;      //! holds all the top level UI layouts, including the main glview
	private RelativeLayout content_layout = null;
	protected MabAPKXDownloaderClient expansion_downloader = null;
	protected String main_expansion_path = "";
	protected String patch_expansion_path = "";
	protected ProgressBar progress_bar = null;
	protected RelativeLayout progress_bar_layout = null;
	protected PowerManager.WakeLock wake_lock = null;		//! screen keep awake wake lock
	protected final float PROGRESS_BAR_SCALER = 0.1f;		//! scales progress bar based on screen size
	static AssetManager mAssetManager;
	public static String upgradeURL;

	private SSLContext https_context;
	private boolean validated = true;
	private boolean waitingOnServer = true;
	private boolean initialsied = false;
	private boolean progress_bar_visible = false;
	private boolean immersive_mode_enabled = true;
	private int system_ui_visibility = 0;  //! 0 indicates default initially

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		try
		{
			//! check for class availablity wherever we can
			Class.forName("android.os.AsyncTask");
		}	catch (ClassNotFoundException e)
			{
			}

		super.onCreate(savedInstanceState);

		// Set before OnCreate fires and before the expansion client is built, so getInstance()
		// already answers during those calls.
		sInstance = this;

		MabLog.msg("MabActivity.onCreate()");

		//! create a auth context
        createCertificateContext();
        OnCreate.trigger(savedInstanceState);

        mAssetManager = getAssets();

		//! create the expansion downloader client if necessary
		if (MabAPKXDownloaderClient.isAPKXEnabled(this))
		{
			// With expansion files enabled, StartApplication waits for
			// onExpansionDownloadComplete. Until then mGLView, root_view and progress_bar are
			// null, which the null checks below allow for.
			expansion_downloader = new MabAPKXDownloaderClient(this);
		} else {
			//! no expansion files to download 
			StartApplication();
		}
    }

	/**
	 * Reached from onCreate or after the expansion download. Native init runs before any view
	 * exists, and the expansion paths are already stored by then.
	 */
	protected void StartApplication()
	{		
		//! init the native cpp code
		initApplication(new String[3]);

		//! create view flipper
		root_view = new ViewFlipper(this);
		
		//! add our custom view to it, so that the user can add extra chrome to the view
		RelativeLayout content_view = new RelativeLayout(this);
		content_view.setGravity(Gravity.FILL);

		progress_bar_layout = new RelativeLayout(this);
		progress_bar = new ProgressBar(this);
		progress_bar.setIndeterminate(true);
		progress_bar.setFocusable(false);
		progress_bar.setVisibility(View.GONE);

		//! size the spinner from the screen height
		Display display = ((WindowManager)MabActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		// The spinner side is 10% of the display height, e.g. 1080 px gives a 108 px square.
		int sq_size = (int)(display.getHeight()*PROGRESS_BAR_SCALER);
		RelativeLayout.LayoutParams spinner_layout_params = new RelativeLayout.LayoutParams(sq_size, sq_size);

		//! position the progress bar near the bottom
		spinner_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		spinner_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		//! +!+ as things stand we only allow a single spinner to be active
		RelativeLayout.LayoutParams progress_bar_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		progress_bar_layout.addView(progress_bar, spinner_layout_params);
		
		//! add the main game glview to the top of the view hierarchy
		mGLView = new MabGLSurfaceView(this);
		content_view.addView(mGLView);

        //! create a relative layout so that as much as possible can be free form
		content_layout = new RelativeLayout(this);

		//! create default layout params	
		RelativeLayout.LayoutParams content_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		//! add the layout under the GLView so that it can have touch priority
		content_view.addView(content_layout, content_layout_params);
		
		// Inserting at index 1 gives the order GL view, spinner layer, content_layout. Later
		// children draw on top and get touches first.
		content_view.addView(progress_bar_layout, 1, progress_bar_layout_params);
		
		root_view.addView(content_view);

		setContentView(root_view);

		// Immersive flags exist from API 19. The visibility saved here is what turning immersive
		// mode off restores.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{	
			//! store default activity values so we don't step on anything by accident
			system_ui_visibility = root_view.getSystemUiVisibility();
			MabActivity.this.setFullscreenImmersiveMode(this.immersive_mode_enabled);
		}

		MabLog.msg("Setcontent view " + content_view);
	}

    /**
     * Set in onCreate and cleared in onDestroy, so this returns null outside that span.
     */
    private static MabActivity sInstance = null;
    public static MabActivity getInstance()
    {
        return sInstance;
    }
    
    /// used to find the content layout from the java code
    public RelativeLayout getContentLayout()
    {
        return content_layout;
    }

	/// used to find the view flipper so can animate views in / out
	public ViewFlipper getViewFlipper()
	{
		return root_view;
	}
    
    //! called when a sub "activity" has finished and we "return to" this activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
    	MabLog.msg("MABACTIVITY::onActivityResult");
    	super.onActivityResult(requestCode , resultCode , returnedIntent);
    	OnActivityResult.trigger(requestCode, resultCode, returnedIntent);
    }

	@Override
	protected void onPause()
	{
		MabLog.msg("onPause()");
		// Listeners hear of the pause before the GL view pauses. onResume mirrors this: the view
		// resumes first, then OnResume fires.
		OnPause.trigger();

        if (mGLView != null)
        {
        	mGLView.onPause();
        }
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		MabLog.msg("onResume()");
		super.onResume();

        if (mGLView != null)
        {
        	mGLView.onResume();
        }

		OnResume.trigger();
	}

	@Override
	protected void onStart()
	{
		MabLog.msg("onStart()");
		super.onStart();

		OnStart.trigger();
	}

	@Override
	protected void onStop()
	{
		MabLog.msg("onStop()");

		OnStop.trigger();
		
		if (mGLView != null)
		{
			mGLView.onStopped();
			
			// GL resources are torn down only when the activity is really ending. A plain stop
			// keeps the view so onRestart can reuse it.
			if (isFinishing())
			{
				mGLView.CleanUp();
				mGLView = null;
			}
		}
		super.onStop();
	}
	
	@Override
	protected void onRestart()
	{
		MabLog.msg("onRestart()");
		super.onRestart();

		if (mGLView != null)
		{
			mGLView.onRestarted();
		}
	}

	/**
	 * add full screen mode to the activity or remove it
	 * @param enable set immersive mode as on or off
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setFullscreenImmersiveMode(final boolean enable)
	{
		// May be called from any thread. The flag and the view change are applied on the UI
		// thread.
		MabActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Stored even before API 19 or before root_view exists, so a later focus gain
				// reapplies it.
				immersive_mode_enabled = enable;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && root_view != null)
				{
					if (enable)
					{
						root_view.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										|View.SYSTEM_UI_FLAG_FULLSCREEN
										|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

					} else
					{
						//! restore the stored default visibility
						root_view.setSystemUiVisibility(system_ui_visibility);
					}
				}
			}
		});
	}

	/**
	 * reapply immersive mode when the window regains focus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	
		// The system can drop immersive flags while another window has focus, so they are set
		// again when focus returns.
		if (hasFocus)
		{
			if (immersive_mode_enabled)
			{
				setFullscreenImmersiveMode(immersive_mode_enabled);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MabLog.msg("onConfigurationChanged()");
	    super.onConfigurationChanged(newConfig);
	}
		
	@Override
	public void onBackPressed()
	{
		// A sliding view on top of the flipper takes the back press and hides itself; the game
		// never sees it.
		if (root_view != null && root_view.getCurrentView() instanceof MabSlidingView)
		{
			MabSlidingView view = (MabSlidingView) root_view.getCurrentView();
			view.hide();
		}
		else
		{
			//! ask if anything wants to block out the back button event from the game
			MabEventMessage<Void> blocker = new MabEventMessage<Void>();
			OnBackPressed.trigger(blocker);
			if (!blocker.wasAbsorbed())
			{
				if (mGLView != null)
				{
					mGLView.onBackPressed();
				}
			}
		}

	}
	
	@Override
	protected void onDestroy()
	{	
        MabLog.msg("onDestroy()");
        
        OnDestroy.trigger();
    	
        if (mGLView != null)
        {
        	mGLView.CleanUp();
        }

        // The focus listener reaches the current instance, so focus goes with the activity.
        abandonAudioFocus();

        // Cleared so later calls such as runOnRenderThread return false instead of reaching a
        // destroyed view.
        mGLView = null;
        wake_lock = null;
        
        sInstance = null;
        
 		super.onDestroy();
	}
	
	public void takeScreenshot(Rect rect, MabRenderer.ScreenshotListener response)
	{
		if (mGLView != null)
		{
			mGLView.takeScreenshot(rect, response);
		}
	}

	protected void setGLViewValidated(boolean _validated)
	{
        if (mGLView != null)
        {
        	mGLView.validated = _validated;
        }
	}
	
	protected void setSplashScreenResource(int res)
	{
        if (mGLView != null)
		{
        	mGLView.setSplashScreenResource(res);
		}
	}
	
	public synchronized void quitApp()
	{	
		this.finish();
	}
	
	public synchronized void genericMessage(String message_type, int message)
	{
		if (mGLView != null)
			mGLView.genericMessage(message_type, message);
	}

	/**
	 * Returns false while no GL view exists, before startup or after teardown.
	 */
	public synchronized boolean runOnRenderThread(Runnable r)
	{
		if (mGLView==null)
		return false;
		return mGLView.runOnRenderThread(r);
	}
	
	public void onNetworkStateChanged(final boolean network_state)
	{
		if (this.mGLView != null)
		{
			this.mGLView.onNetworkStateChanged(network_state);
		}
	}
	
	public void onExpansionDownloadComplete(String _main_expansion_path, String _patch_expansion_path)
	{
		MabLog.msg("APK Expansion download complete");
		
		// Stored before StartApplication so the paths are already set when native init runs.
		this.main_expansion_path = _main_expansion_path;
		this.patch_expansion_path = _patch_expansion_path;
		
		StartApplication();
		
		//! clean up the download client instance
		if (expansion_downloader != null)
		{
			expansion_downloader.onDestroy();
			expansion_downloader = null;
		}		
	}
	
	public void onExpansionDownloadFailed()
	{
		MabLog.msg("Failed to download expansion files, cant continue on");
		
		//! quit the app as we can't continue on with failed/missing expansion files.
		quitApp();
	}

	/**
	 * display or hide the loading wheel
	 * @param enable disable or enable the spinner
	 * @param y set the y offset such that 0 is top and 1 is bottom
	 */
    public void displayLoadingWheel(final boolean enable, final float y)
    {    	
    	if(progress_bar != null)
    	{
    		//! have to run on the UI thread - no-one from the outside world
    		MabActivity.this.runOnUiThread(new Runnable()
    		{
    			@Override
				public void run() {
    				//! store the visibility flag
    				progress_bar_visible = enable;

    				if(enable)
    				{
    					//! prevent the screen going dim whilst we wait
    					MabActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    					// y is 0 at the top and 1 at the bottom. Half the spinner's fraction is
    					// subtracted to centre it. E.g. height 1000 and y 0.5 give
    					// 1000*(1-0.5-0.05) = 450 px of bottom padding, putting the 100 px
    					// spinner's centre at mid-height. Before layout getHeight() is 0, so the
    					// padding is 0.
    					int bottom_padding = (int)(progress_bar_layout.getHeight() * (1.0f - y - PROGRESS_BAR_SCALER/2.0f));

    					progress_bar_layout.setPadding(0, 0, 0, bottom_padding);

    					progress_bar.setVisibility(View.VISIBLE);
    				}
    				else
    				{
    					//! let the screen turn dim or off now
    					MabActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    					
    					progress_bar.setVisibility(View.GONE);
    				}    				
				}
    		});
    	}
    }

    public boolean isLoadingWheelVisible()
    {
    	return progress_bar_visible;
    }
    
    public void keepScreenOn(boolean on)
	{
		if(on)
			MabActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			MabActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	}
	
	public String getFilePath()
	{
		String file_path = getFilesDir().getAbsolutePath();
		
		// Guarantees a trailing separator so callers can append a file name directly.
		if (file_path.endsWith(File.separator) == false)
		{
			file_path += File.separator;
		}
		
		return file_path;
	}
	
	public String getCachePath()
	{
		String cache_path = getCacheDir().getAbsolutePath();
		
		if (cache_path.endsWith(File.separator) == false)
		{
			cache_path += File.separator;
		}
		
		return cache_path;
	}
	
	public String getExpansionMainPath()
	{
		return this.main_expansion_path;
	}	
	
	public String getExpansionPatchPath()
	{
		return this.patch_expansion_path;
	}
	
	/**
	 * One static listener shared by all instances routes focus changes to the current activity.
	 * All three loss kinds, including transient and duck, count as a plain loss. Other codes are
	 * ignored.
	 */
	private static AudioManager.OnAudioFocusChangeListener audio_listener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					MabActivity.getInstance().AudioFocusChangeGain();
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
						focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
						focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					MabActivity.getInstance().AudioFocusChangeLoss();
				}
			}
		};

	/**
	 * request audio focus so that we can use audio in our application
	 * @return set if we have focus or not
	 */
	public boolean requestAudioFocus()
	{
		AudioManager audio_manager = (AudioManager)MabActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Request audio focus for playback
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audio_manager.requestAudioFocus(audio_listener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * release the audio focus
	 */
	public void abandonAudioFocus()
	{
		AudioManager audio_manager = (AudioManager)MabActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Release audio focus
		audio_manager.abandonAudioFocus(audio_listener);
	}

	/**
	 * grab the network state when polled from the c++ code
	 */
	public void getNetworkStateAndSignal()
	{
		// Stays false if any step throws, so a failure reports offline.
		boolean bIsConnected = false;

		try
		{
			ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active_network_info = connectivity.getActiveNetworkInfo();
			
			if(active_network_info!=null) 
			{
				if(active_network_info.isAvailable() && active_network_info.isConnected()) 
					bIsConnected = true;
			}
		}
		catch(Exception e)
		{
		}

		MabNetworkState.setNetworkState(bIsConnected);
	}
	
	/**
	 * do all native initialsing of the c++ code
	 * @param args parameters to the c++ code
	 */
	public native void initApplication(String[] args);

	public native void AudioFocusChangeGain();
	public native void AudioFocusChangeLoss();
	
	public SSLContext getHTTPSContext()
	{
		return https_context;
	}
	
	/**
	 * make a secure context so it can be used externally for SSL communication
	 */
    private void createCertificateContext()
    {
        try 
        {
			InputStream cert_in = new BufferedInputStream(getAssets().open("cert.cer"));
      	  	CertificateFactory cert_factory = CertificateFactory.getInstance("X.509");
      	  	Collection cert_collection;
      	  	try 
      	  	{
      	  		cert_collection = cert_factory.generateCertificates(cert_in);
      	  	} finally
      	  	{
      	  		cert_in.close();
      	  	}

      	  	String keystore_type = KeyStore.getDefaultType();			        
      	  	String ssl_trust_manager_factory_algorithm = TrustManagerFactory.getDefaultAlgorithm();

      	  	KeyStore ssl_trust_store = KeyStore.getInstance(keystore_type);
      	  	// load(null, null) creates an empty in-memory store. It must be initialised before
      	  	// entries can be set.
      	  	ssl_trust_store.load(null, null);

      	  	// add all certificates to the trust store
      	  	int cert_number=0;
      	  	for(Object cert : cert_collection)
      	  	{
      	  		// Aliases are "0", "1", ... in file order; they only need to be unique.
      	  		ssl_trust_store.setCertificateEntry(String.valueOf(cert_number++), (Certificate)cert);
      	  	}

      	  	TrustManagerFactory trust_manager_factory = TrustManagerFactory.getInstance(ssl_trust_manager_factory_algorithm);
      	  	trust_manager_factory.init(ssl_trust_store);

      	  	https_context = SSLContext.getInstance("TLS");
      	  	https_context.init(null, trust_manager_factory.getTrustManagers(), null);

      	}
        catch (Exception ex)
        {
      	  MabLog.msg("Certificate Error: No SSL PCubed Java communication possible - " + ex.toString());
        }

	}
    
	static public native byte[] getSALT();
	static public native String getEncodedPublicKey();
    	
	/**
	 * get a screen density from the display metrics, scaled to dots per inch
	 * @return dpi for the current screen display
	 */
	public int GetScreenDPI()
	{
		MabActivity instance = MabActivity.getInstance();
		// density is a scale relative to 160 dpi, so 2.0 gives 320.
		return (int)(instance.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
	}
    
}
