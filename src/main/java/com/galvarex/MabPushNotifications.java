/*
 * Java-side partner of a native push-notification object whose pointer is kept in thiz and passed
 * back on every native callback. While the activity is resumed it subscribes to the receiver's
 * OnPushRecieved event, so pushes reach native code as deep links. While the activity is paused it
 * unsubscribes, so the receiver posts system notifications instead. Registration with GCM runs on
 * an AsyncTask with exponential back-off, and both the registration id and the received deep links
 * are forwarded to native code on the render thread.
 */
package com.galvarex;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MabPushNotifications
{
	private String registration_id = null;
	private GoogleCloudMessaging gcm = null;
	private String sender_id = null;
	/**
	 * Records whether this instance is currently subscribed, so pause and resume add or remove it
	 * exactly once and never register it twice.
	 */
	private boolean event_attached = false;
	/**
	 * Native object handle; Destroy sets it to 0.
	 */
	private long thiz = 0;
	
	public MabPushNotifications( long c_this, String i_sender_id )
	{
		sender_id = i_sender_id;
		thiz= c_this;
		MabPushNotificationReceiver.OnPushRecieved.add( this, "OnPushRecieved" );
		event_attached=true;
		MabActivity.OnPause.add( this, "OnPause" );
		MabActivity.OnResume.add( this, "OnResume" );
		
		MabLog.msg("MabPushNotifications::MabPushNotifications " + i_sender_id + ", event_attached: "+event_attached );
	}
	
	public void Destroy()
	{
		// The handle is cleared before unsubscribing; calling OnPause removes the push listener,
		// then the lifecycle listeners are removed too.
		thiz = 0;
		OnPause();
		MabActivity.OnPause.remove( this, "OnPause" );
		MabActivity.OnResume.remove( this, "OnResume" );
	}
	
	public void OnPause()
	{
		MabLog.msg("MabPushNotifications::OnPause() event_attached:"+ event_attached );
		
		if( event_attached )
		{
			MabPushNotificationReceiver.OnPushRecieved.remove( this, "OnPushRecieved" );
			event_attached = false;
		}
	}
	
	public void OnResume()
	{
		MabLog.msg("MabPushNotifications::OnResume() event_attached:"+ event_attached );
		
		if( !event_attached )
		{
			MabPushNotificationReceiver.OnPushRecieved.add( this, "OnPushRecieved" );
			event_attached = true;
		}
	}
	
	private void Register() 
	{
		
	     if( sender_id ==null ) 
	     {
	    	 return;// senderId is the project number String you got from Google. 
	     }

	     // gcm.register(sender_id) is a blocking call, so the register must be performed in a background
	     // thread. AsyncTask provides a convenient way of doing this. 
	     MabActivity.getInstance().runOnUiThread( new Runnable()
	     {
	    	@Override 
	    	public void run() 
	    	{
			      new AsyncTask<Void, String, String>()
			      {
				     @Override
				     protected String doInBackground(Void... params) 
				     {
				    	String registration_id = null; 
				    	 
					    MabLog.msg( "MabPushNotifications::Register sender id: "+ sender_id );
					    
					    final int MAX_WAIT_TIME = 120;	//Seconds
					    // The wait doubles after each failure and is clamped: 10, 20, 40, 80, then
					    // 120 seconds for every later retry.
					    int wait_time = 5;				//Seconds
					    final int MAX_ATTEMPTS = 50;
					    
					    //Try to register a few times
					    for( int attempt = 0; attempt < MAX_ATTEMPTS; attempt++ )
					    {
					    	 MabLog.msg( "MabPushNotifications::Register attempting to register #" +( attempt + 1 ) );
					    	 
					    	 try
					    	 {
						         if( gcm == null ) 
						         {
						             gcm = GoogleCloudMessaging.getInstance( MabActivity.getInstance().getApplication().getApplicationContext() );
						         }

						         // On success the loop breaks. The local registration_id shadows
						         // the field, which is only set later in OnDeviceRegistration.
						         registration_id = gcm.register( sender_id );
						         
						         break;
					    	 }
					    	 catch( Exception e )
					    	 {
					    		//Increase wait time in an exponential back-off
					    		wait_time *= 2;
					    		
					    		//Clamp the wait time to the maximum allowed value
					    		wait_time = ( wait_time > MAX_WAIT_TIME ) ? MAX_WAIT_TIME : wait_time;
					    		
					    		MabLog.msg( "MabPushNotifications::Register " + e.toString() + ". Retrying in " + wait_time + " s" );
					    		
					    		//Wait on background thread before retrying
					    		try
					    		{ 
					    			final long millisecond = 1000;
					    			
					    			Thread.sleep( wait_time * millisecond );
					    		}
					    		catch( Exception f ){}
					    	 }
					    	 
					    	 // Logged only when the final attempt is reached. If that attempt also
					    	 // fails, null is returned.
					    	 if( attempt == ( MAX_ATTEMPTS - 1 ) )
						     {
						    	 MabLog.msg( "MabPushNotifications::Register giving up" );
						     }
					    }

				         return registration_id;
				     }

				     @Override
				     protected void onPostExecute(String registration_id) 
				     {
				    	 // A null result means every attempt failed, so native code is never
				    	 // notified.
				    	 if( registration_id != null )
				    	 {
				    		 OnDeviceRegistration( registration_id );
				    	 }
				     } 
				    	 
				    	 
			      }.execute( null, null, null );
				     
				} 
			}
	     );
		     
	}

	
	public void OnDeviceRegistration( String i_registration_id )
	{
		registration_id = i_registration_id;
		
		MabLog.msg("MabPushNotifications::OnDeviceRegistration(): " + registration_id);
		MabActivity.getInstance().runOnRenderThread( new Runnable()
		{
			@Override  
	    	public void run() 
	    	{			 
				// Reads the field when the runnable runs on the render thread, after it has been
				// assigned above.
				nativeOnDeviceRegistration( thiz, registration_id  );
			}
		});
	}
	

	public void OnPushRecieved( String deep_link )
	{
		MabLog.msg("MabPushNotifications::OnPushRecieved(): "+deep_link);
		MabActivity.getInstance().runOnRenderThread( new Runnable()
		{
			@Override  
	    	public void run() 
	    	{
				// Native code receives the deep link on the render thread, not on the broadcast
				// thread that triggered the event.
				nativeOnPushRecieved( thiz, deep_link );
			}
		});		
	}

	private native void nativeOnDeviceRegistration( long thiz, String registration_id );
	private native void nativeOnPushRecieved( long thiz, String deep_link );
}
