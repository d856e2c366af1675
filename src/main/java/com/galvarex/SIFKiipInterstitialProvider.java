/*
 * Bridges the Kiip rewards SDK to a native object identified by the handle thiz: it sets up the
 * SDK, records moments, keeps the poptarts that SDK callbacks return, and shows them through a
 * retained KiipFragmentCompat. Every native notification is posted to the activity's render
 * thread. The static onCreate must attach the fragment before ShowReward or ShowSwarm can succeed,
 * and Initialise's posted setup must run before moments or sessions do anything, because each of
 * them checks Kiip.getInstance() first. Session start, session end and moment saves are tried at
 * most three times, and they retry only on EOFException.
 */
package com.galvarex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.EOFException;
import java.util.concurrent.LinkedBlockingDeque;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

/**
 * One object receives the content, dismiss, show and swarm events, so every callback reaches the
 * same native handle.
 */
public class SIFKiipInterstitialProvider implements Kiip.OnContentListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener, Kiip.OnSwarmListener {
  //--------------------------------------------------------------------------------------------------------------------

  private static final String KIIP_TAG = "kiip_fragment_tag";

  private MabActivity			         activity;
  /**
   * Native handle passed back in every native call. Posted runnables read it when they run, so one
   * that runs after Destroy passes 0.
   */
  private long                     thiz;
  private Handler                  handler;
  /**
   * Static so that the static onCreate can set it before any instance exists. Every instance
   * shares it, and Destroy on any instance nulls it for all of them.
   */
  private static KiipFragmentCompat kiipFragment;
  /** Filled on the UI thread and drained on the render thread, so it is a thread-safe deque. */
  private LinkedBlockingDeque<Poptart> poptartList;
  /**
   * Single slot for the swarm or session-start poptart. The callbacks write it and ShowSwarm
   * clears it, each while holding this object's lock.
   */
  private Poptart swarmPoptart;
  private String swarmMomentId;
  /**
   * Set by onSwarm and cleared only when a swarm moment returns a poptart.
   */
  private boolean is_in_swarm = false;
  //--------------------------------------------------------------------------------------------------------------------

  private SIFKiipInterstitialProvider( long _thiz )
  {
    thiz = _thiz;
    // Bound to the main looper, so the SDK setup in Initialise runs on the UI thread whatever
    // thread calls it.
    handler = new Handler( Looper.getMainLooper() );
    poptartList = new LinkedBlockingDeque<Poptart>();
	  activity = MabActivity.getInstance();
  }

  //--------------------------------------------------------------------------------------------------------------------

  public void Destroy ()
  {
    // Zeroed first, so native callbacks already queued on the render thread receive 0 instead of a
    // stale handle.
    thiz = 0;
    if (kiipFragment != null)
      kiipFragment.setOnDismissListener( null );
    kiipFragment = null;
	  // The names must match the ones registered in Initialise, or the lifecycle hooks stay
	  // attached.
	  activity.OnStart.remove( this, "onStart" );
	  activity.OnStop.remove( this, "onStop" );
    poptartList.clear();
  }

  //--------------------------------------------------------------------------------------------------------------------

  public static void onCreate( MabActivity activity, Bundle savedInstance )
  {
    MabLog.msg( "SIFKiipInterstitialProvider.OnCreate(" + savedInstance +") activity="+activity );

    // On a restore the fragment manager re-creates the fragment under its tag, so it is looked up
    // and reused instead of adding a second one.
    if (savedInstance != null)
    {
      kiipFragment = (KiipFragmentCompat)activity.getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
      MabLog.msg( "SIFKiipInterstitialProvider Loaded KiipFragment from bundle: " + kiipFragment );
    }

    // Covers a first launch and also a restore where nothing was found under the tag.
    if ( kiipFragment == null )
    {
      try
      {
        kiipFragment = new KiipFragmentCompat();
        FragmentManager	fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commit only schedules the transaction, so the fragment is attached some time after this
        // returns.
        ft.add(kiipFragment, KIIP_TAG).commit();

	      MabLog.msg( "SIFKiipInterstitialProvider New KiipFragment created: " + kiipFragment );
      }
      catch( Exception e )
      {
        MabLog.msg("" + e );
        e.printStackTrace();
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  public void Initialise( final String appKey, final String appSecret )
  {
    // The secret is masked here so it never reaches the log.
    MabLog.msg( "SIFKiipInterstitialProvider.Initialise(" + appKey + ", ***)" );

    handler.post(new Runnable()
    {
      public void run()
      {
        Kiip kiip = Kiip.init( activity.getApplication(), appKey, appSecret );

        Kiip.setInstance( kiip );
        kiip.setOnContentListener( SIFKiipInterstitialProvider.this );
        kiip.setOnSwarmListener(SIFKiipInterstitialProvider.this);
        // Sets a process-wide property, so HTTP keep-alive is turned off for every
        // HttpURLConnection in the app, not only for Kiip.
        System.setProperty( "http.keepAlive", "false");

        // The first session starts right after init. The onStart hook is added below and only
        // fires on later starts.
        startSession(0);
      }
    });

	  // Registered by method name. Destroy removes these same names.
	  activity.OnStart.add( this, "onStart" );
	  activity.OnStop.add( this, "onStop" );
  }

  //--------------------------------------------------------------------------------------------------------------------

  public void AddMoment( final String moment, final int value )
  {
    MabLog.msg( "SIFKiipInterstitialProvider.AddMoment( " + moment + ", " + value + " )" );

    // The attempt count starts at 0, so the SDK is called with counts 0, 1 and 2: three tries in
    // total.
    addMomentInternal(moment, value, 0);
  }

  //--------------------------------------------------------------------------------------------------------------------
  private void addMomentInternal(final String moment, final int value, final int attempts)
  {
    if(attempts >= 3)
    {
      MabLog.msg("SIFKiipInterstitialProvider.AddMoment failed - max attempts reached");
      return;
    }
    // If Initialise's posted setup has not run yet, the moment is dropped without a log entry.
    if ( Kiip.getInstance() != null )
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Kiip.getInstance().saveMoment(moment, value, new Kiip.Callback()
          {
            @Override
            public void onFinished( Kiip kiip, Poptart poptart )
            {
              MabLog.msg( "SIFKiipInterstitialProvider.MomentCallback.onFinished" );
              if(poptart != null)
              {
                // Added at the head while ShowReward removes from the tail, so rewards come out
                // oldest first. Example: moments A then B return poptarts, the deque becomes [B,
                // A], and removeLast yields A.
                poptartList.addFirst(poptart);
              }
              else
              {
                MabLog.msg( "SIFKiipInterstitialProvider.MomentCallback.onFinished - NO reward poptart" );
              }
            }

            @Override
            public void onFailed( Kiip kiip, Exception exception )
            {
              MabLog.msg( "SIFKiipInterstitialProvider.MomentCallback.onFailed" );
              if(exception instanceof EOFException)
              {
                // Each retry posts again to the UI thread with one more attempt. Any other
                // exception is only printed and the moment is lost.
                addMomentInternal(moment, value, attempts + 1);
              }
              else {
                exception.printStackTrace();
              }
            }
          } );
        }
      } );
  }

  //--------------------------------------------------------------------------------------------------------------------
  public void AddSwarmMoment(final int value)
  {
    MabLog.msg("SIFKiipInterstitialProvider.AddSwarmMoment( " + value + " )");
    // Swarm moments are ignored until onSwarm has supplied an id.
    if(swarmMomentId != null) {
      addSwarmMomentInternal(value, 0);
    }

  }
  //--------------------------------------------------------------------------------------------------------------------
  private void addSwarmMomentInternal(final int value, final int attempts)
  {
    if(attempts >= 3)
    {
      MabLog.msg("SIFKiipInterstitialProvider.AddSwarmMoment failed - max attempts reached");
      return;
    }
    if ( Kiip.getInstance() != null )
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // swarmMomentId is read when this runs, not when the call was made, so an onSwarm in
          // between changes which moment is saved.
          Kiip.getInstance().saveMoment(swarmMomentId, value, new Kiip.Callback()
          {
            @Override
            public void onFinished( Kiip kiip, Poptart poptart )
            {
              MabLog.msg( "SIFKiipInterstitialProvider.SwarmMomentCallback.onFinished" );
              if(poptart != null)
              {
                // A null poptart leaves the swarm flag true, so IsInSwarm keeps reporting the
                // swarm.
                is_in_swarm = false;
                // Uses the same lock as ShowSwarm, so the slot cannot be cleared and refilled in
                // the middle of a show.
                synchronized (SIFKiipInterstitialProvider.this) {
				          swarmPoptart = poptart;
                }
                MabLog.msg("SIFKiipInterstitialProvider.ShowSwarm Assigned poptart");

              }
            }
            @Override
            public void onFailed( Kiip kiip, Exception exception )
            {
              MabLog.msg( "SIFKiipInterstitialProvider.SwarmMomentCallback.onFailed" );
              if(exception instanceof EOFException)
              {
                addSwarmMomentInternal(value, attempts + 1);
              }
              else {
                exception.printStackTrace();
              }
            }
          } );
        }
      } );
  }
  //----------------------------------------------------------------------------------------------------------------
  public void onStart(){
    MabLog.msg("SIFKiipInterstitialProvider.OnStart");
    startSession(0);
  }
  //----------------------------------------------------------------------------------------------------------------
  private void startSession(final int attempts)
  {
    MabLog.msg("SIFKiipInterstitialProvider.startSession - start of function");
    if(attempts >= 3)
    {
      MabLog.msg("SIFKiipInterstitialProvider.startSession failed - max attempts reached");
      return;
    }
    // Unlike moments, this is not posted. It runs on the caller's thread: the activity lifecycle
    // or the main-looper handler.
    if ( Kiip.getInstance() != null )
      Kiip.getInstance().startSession(new Kiip.Callback() {
        @Override
        public void onFinished(Kiip kiip, Poptart poptart) {
          MabLog.msg("SIFKiipInterstitialProvider.startSessionCallback.onFinished");
          if(poptart != null)
          {
            synchronized (SIFKiipInterstitialProvider.this) {
              // A session-start poptart goes into the swarm slot and replaces any that has not
              // been shown.
              swarmPoptart = poptart;
            }
          }
          else
          {
            MabLog.msg("SIFKiipInterstitialProvider.startSessionCallback.onFinished - No swarm poptart");
          }
        }

        @Override
        public void onFailed(Kiip kiip, Exception exception) {
          MabLog.msg("SIFKiipInterstitialProvider.startSessionCallback.onFailed " + attempts);
          if(exception instanceof EOFException)
          {
            startSession(attempts + 1);
          }
          else
          {
            exception.printStackTrace();
          }
        }
      });
  }
  //----------------------------------------------------------------------------------------------------------------
  public void onStop(){
    MabLog.msg("SIFKiipInterstitialProvider.OnStop");
    endSession(0);
  }
  //----------------------------------------------------------------------------------------------------------------
  private void endSession(final int attempts)
  {
    if(attempts >= 3)
    {
      MabLog.msg("SIFKiipInterstitialProvider.endSession failed - max attempts reached");
      return;
    }
    if ( Kiip.getInstance() != null )
      Kiip.getInstance().endSession(new Kiip.Callback() {
        @Override
        public void onFinished(Kiip kiip, Poptart poptart) {
          MabLog.msg("SIFKiipInterstitialProvider.endSessionCallback.onFinished");
          if(poptart != null)
          {
            // An end-session poptart goes into the reward queue, not the swarm slot, so ShowReward
            // shows it.
            poptartList.addFirst(poptart);
          }
        }

        @Override
        public void onFailed(Kiip kiip, Exception exception) {
          MabLog.msg("SIFKiipInterstitialProvider.endSessionCallback.onFailed " + attempts);
          if(exception instanceof EOFException)
          {
            endSession(attempts + 1);
          }
          else
          {
            exception.printStackTrace();
          }
        }
      });
  }
  //----------------------------------------------------------------------------------------------------------------
  public boolean ShowReward()
  {
    MabLog.msg( "SIFKiipInterstitialProvider.ShowReward");

    // Null until onCreate has added the fragment, and null again after Destroy.
    if(kiipFragment == null)
    {
      MabLog.msg("SIFKiipInterstitialProvider.ShowReward - Error No kiipFragment" );
      return false;
    }
    // Set again on every show because Destroy clears it. This lets onDismiss reach native code.
    kiipFragment.setOnDismissListener(SIFKiipInterstitialProvider.this);
    if(HasReward())
    {
      // Takes the tail, which is the oldest queued poptart.
      final Poptart pop = poptartList.removeLast();
      // The fragment is held here, so a Destroy before the show runs does not lose it.
      final KiipFragmentCompat fragment = kiipFragment;
      MabLog.msg( "SIFKiipInterstitialProvider.ShowReward poptart="+pop );
      activity.runOnUiThread( new Runnable()
      {
        public void run()
        {
          fragment.showPoptart( pop );
        }
      } );

      // Native code is told a reward was presented as soon as the show is posted, without waiting
      // for the dialog to appear.
      activity.runOnRenderThread( new Runnable()
      {
        @Override
        public void run()
        {
          nativeKiipPresented( thiz );
        }
      } );
      return true;
    }
    return false;

  }
//----------------------------------------------------------------------------------------------------------------
  public synchronized boolean ShowSwarm()
  {
    // Synchronized on the same lock the poptart callbacks use, so checking and clearing
    // swarmPoptart is one step for them.
    MabLog.msg( "SIFKiipInterstitialProvider.ShowSwarm");

    if(kiipFragment == null)
    {
      MabLog.msg("SIFKiipInterstitialProvider.ShowReward - Error No kiipFragment" );
      return false;
    }
    kiipFragment.setOnDismissListener(SIFKiipInterstitialProvider.this);

    if(HasSwarm())
    {
      final Poptart pop = swarmPoptart;
      // Cleared before the show is posted, so HasSwarm turns false at once and a repeated call
      // returns false instead of showing it twice. The callbacks assign it under the same lock,
      // so a new one is not cleared unseen.
      swarmPoptart = null;
      final KiipFragmentCompat fragment = kiipFragment;
      MabLog.msg( "SIFKiipInterstitialProvider.ShowSwarm poptart="+pop );
      activity.runOnUiThread( new Runnable()
      {
        public void run()
        {
          fragment.showPoptart( pop );
        }
      } );

      // As in ShowReward, the presented notice goes out as soon as the show is posted.
      activity.runOnRenderThread( new Runnable()
      {
        @Override
        public void run()
        {
          nativeKiipPresented( thiz );
        }
      } );
      return true;
    }
    return false;

  }
  //----------------------------------------------------------------------------------------------------------------

  public boolean HasReward()
  {
    // True whenever at least one poptart from a moment or a session end is waiting.
    boolean Has =(poptartList.size() > 0);
    MabLog.msg( "SIFKiipInterstitialProvider.HasReward = " + Has);
    return Has;
  }
//----------------------------------------------------------------------------------------------------------------
  public boolean HasSwarm()
  {
    // Reads the slot without the lock, so the answer can change right after it is returned.
    boolean Has =(swarmPoptart != null);
    MabLog.msg( "SIFKiipInterstitialProvider.HasSwarm = " + Has);
    return Has;
  }

  /**
   * True from onSwarm until a swarm moment returns a poptart.
   */
  public boolean IsInSwarm()
  {
    MabLog.msg( "SIFKiipInterstitialProvider.IsInSwarm = " + is_in_swarm);
    return is_in_swarm;
  }
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  public void onContent( Kiip kiip, final String content, final int quantity, String transactionId, String signature )
  {
    MabLog.msg( "SIFKiipInterstitialProvider.onContent content=" + content + " quantity=" + quantity + " transactionId=" + transactionId + " signature=" + signature );

    // Only content and quantity reach native code. The transaction id and signature appear only in
    // the log line above.
    activity.runOnRenderThread( new Runnable()
    {
      @Override
      public void run()
      {
        nativeKiipContentAwarded( thiz, content, quantity );
      }
    } );
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void onDismiss( DialogInterface dialog )
  {
	  // Fires only for shows made after ShowReward or ShowSwarm set this listener on the fragment.
	  MabLog.msg( "SIFKiipInterstitialProvider.onDismiss" );

    activity.runOnRenderThread( new Runnable()
    {
      @Override
      public void run()
      {
        nativeKiipDismissed( thiz );
      }
    } );
  }

  //--------------------------------------------------------------------------------------------------------------------
  @Override
  public void onShow( DialogInterface dialogInterface ) {
    MabLog.msg("SIFKiipInterstitialProvider.onShow");

    // Forwards the same presented notice that ShowReward and ShowSwarm send when they post a show.
    activity.runOnRenderThread( new Runnable()
    {
      @Override
      public void run()
      {
        nativeKiipPresented( thiz );
      }
    } );
  }

  @Override
  public void onSwarm(Kiip kiip, final String momentID) {
    MabLog.msg("SIFKiipInterstitialProvider.onSwarm - momentID = " + momentID);
    // Stored so that AddSwarmMoment can save against this id. The flag is set before native code
    // hears of the swarm.
    swarmMomentId = momentID;
    is_in_swarm = true;
    activity.runOnRenderThread(new Runnable() {
      @Override
      public void run()
      {
        nativeKiipSwarmStarted( thiz, momentID );
      }
    });
  }

  //--------------------------------------------------------------------------------------------------------------------
  private native void nativeKiipPresented(long thiz);
  private native void nativeKiipDismissed( long thiz );
  private native void nativeKiipContentAwarded( long thiz, String content, int quantity );
  private native void nativeKiipSwarmStarted( long thiz, String momentId );
  //--------------------------------------------------------------------------------------------------------------------

}
