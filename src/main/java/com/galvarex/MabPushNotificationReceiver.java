/*
 * Handles incoming GCM data messages and intents carrying a "local_notification" extra by parsing
 * the "msg" extra as JSON. Defaults for the target activity and icons come from this receiver's
 * own manifest meta-data, and keys in the JSON payload override them. The message text is taken
 * directly from the payload, or looked up as a string resource and optionally formatted with
 * arguments. If the static OnPushRecieved event has listeners, only the deep link is handed to
 * them. Otherwise a system notification is built and posted.
 */
package com.galvarex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MabPushNotificationReceiver extends BroadcastReceiver 
{
	/**
	 * Used as the notify id when the payload has no "notification_id"; posting again with the same
	 * id replaces the earlier notification instead of adding one.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Shared static event: while it has at least one listener, pushes go to listeners as the
	 * deep-link string and no notification is posted.
	 */
	public static MabEvent<String,Void,Void,Void> OnPushRecieved = new MabEvent<String,Void,Void,Void>();
	
   @Override
   public void onReceive(Context context, Intent intent) 
   { 
	      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
	      String messageType = gcm.getMessageType(intent);
	      // Check that this is what we want to handle
	      if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && !intent.hasExtra("local_notification")) 
	      {
	          return;
	      }
	      
	      try 
	      {
		      NotificationManager my_notification_manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		      // Looks up this receiver's manifest entry by its own class name so the meta-data
		      // declared under it can supply defaults; if the entry is missing,
		      // NameNotFoundException goes to the handler below.
		      ComponentName receiver = new ComponentName(context, this.getClass().getCanonicalName() );
		      PackageManager pm = context.getPackageManager();
	
		      ActivityInfo receiverInfo = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);
		      Bundle bundle = receiverInfo.metaData;
			  
			  // A missing or malformed "msg" payload ends up in one of the catch blocks, so
			  // nothing is posted and no result code is set.
			  String msg = intent.getExtras().getString("msg");
			  JSONObject json = new JSONObject( msg );
 	      	  // The manifest "activity" value is only a default; a JSON "activity" key replaces it
 	      	  // a few lines below.
 	      	  String callback_activity = bundle.getString("activity");

		      int  defaults = Notification.DEFAULT_LIGHTS;
		      String icon = null;
		      String small_icon = null;
		      String large_icon = null;
		      
		      if( bundle.containsKey( "small_icon") ) { small_icon = bundle.getString("small_icon"); }
		      if( bundle.containsKey( "large_icon") ) { large_icon = bundle.getString("large_icon"); }

		      // parse data from push notification        
	      	  if (json.has("activity")) { callback_activity = json.getString("activity"); }
	          // "icon" sets both icons first, and the specific keys are read afterwards so they
	          // win, e.g. {"icon":"a","large_icon":"b"} gives small "a" and large "b".
	          if( json.has("icon") ) { icon = json.getString("icon"); small_icon = large_icon = icon; }
		      if( json.has("small_icon") ) small_icon = json.getString("small_icon");
		      if( json.has("large_icon") ) large_icon = json.getString("large_icon");
	          if( json.has("defaults") ) defaults = json.getInt("defaults");
	          boolean auto_clear = json.has("auto_clear") ? json.getBoolean("auto_clear") : true;
	          int notification_id = json.has("notification_id") ? json.getInt("notification_id") : NOTIFICATION_ID;
	          String badge_number =  json.has("badge_number") ? json.getString("badge_number") : "";
	          String deep_link = json.has("deep_link") ? json.getString("deep_link") : "";
	          // "title" is required: getString throws JSONException when it is absent, which
	          // aborts the whole push.
	          String title = json.getString("title");
	          String message = "";
	          
	          if ( json.has("message") )
	          {
	        	  message = json.getString("message");
	          }
	          else if ( json.has("loc") )
	          {
	        	  String loc_key = json.getString("loc");
	        	  // Fall back to the key itself if no string resource matches it
	        	  message = loc_key;
	        	  // getIdentifier returns 0 when no string resource has that name, and in that
	        	  // case the raw key stays as the message.
	        	  int loc_id = context.getResources().getIdentifier(loc_key, "string", context.getPackageName());
	        	  
	        	  if( loc_id != 0 )
	        	  {
		        	  if( json.has("loc_args") )
		        	  {
		        		  JSONArray arr = json.getJSONArray("loc_args");
		        		  // Example: loc_args ["3","Ann"] with a resource "%1$s new from %2$s"
		        		  // yields "3 new from Ann".
		        		  String[] args = new String[arr.length()];
		        		  
		        		  for( int i =0; i < arr.length(); i++ ) 
		        		  {
		        			  args[i] = arr.getString(i);
		        		  }
		        		  
		        		  // The cast passes the array as the varargs list itself, so each element
		        		  // fills one format argument.
		        		  message = context.getResources().getString(loc_id, (Object[])args);
		        	  }
		        	  else
		        	  {	        	  
		        		  message = context.getResources().getString(loc_id);
		        	  }
	        	  }
	          }
	      	  
	          MabLog.msg( "MabPushNotificationReceiver OnPushRecieved.listenerCount() = " +OnPushRecieved.listenerCount() ); 

	          // The two delivery paths are exclusive: when listeners exist, none of the
	          // notification settings parsed above are used.
	          if( OnPushRecieved.listenerCount() > 0 )
	          {
	        	  OnPushRecieved.trigger( deep_link );
	          }
	          else		      
	          {      	       
			      PendingIntent hPendingIntent;
			      
			      //Create intent using the name of the activity specified in the push request
			      Intent hIntent = null;
			      
			      // Class.forName throws NullPointerException when no activity was named anywhere,
			      // which is why that exception also falls back to the package launch intent.
			      try
			      {
				      // dynamically creates the intent based on the activity
				      Class<?> activity = Class.forName(callback_activity);
				      hIntent = new Intent(context, activity);
			      }
			      catch (ClassNotFoundException | NullPointerException e) 
			      {
			    	  //couldn't find class for the activity name
			    	  MabLog.msg( "MabPushNotificationReceiver Failed to find class for activity: " +  callback_activity + ", using getLaunchIntentForPackage instead");
			    	  
			    	  //Since we didn't find the class for the activity option, use the default
			    	  hIntent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
			      }
			      
			      // adds data to the intent
			      if( !deep_link.isEmpty() )
			      {
			    	  MabLog.msg("MabPushNotificationReceiver Deep link in push - " + deep_link );
			    	  // The deep link becomes the intent data with ACTION_VIEW, so the opened
			    	  // activity can read the URI from its intent.
			    	  hIntent.setData( Uri.parse( deep_link ) );
			    	  hIntent.setAction( Intent.ACTION_VIEW );
			      }
			      
			      hPendingIntent = PendingIntent.getActivity( context, 0, hIntent, 0 );
			      
			      // BigTextStyle shows the full message when the notification is expanded;
			      // setContentText is the collapsed one-line view.
			      NotificationCompat.Builder builder = new NotificationCompat.Builder( context )
			      										.setAutoCancel( auto_clear )
			      										.setDefaults( defaults )	
			      										.setContentTitle( title )
			      										.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			      										.setContentText( message ) 
			      										.setContentInfo( badge_number )  
			      										.setContentIntent( hPendingIntent );

			      if( small_icon != null && !small_icon.isEmpty()) 
			      {
				      // Icon names are resolved as drawable resources in the app's own package.
				      int icon_id = context.getResources().getIdentifier( small_icon, "drawable", context.getPackageName() );
				      builder.setSmallIcon( icon_id );
			      }
			      else
			      {
			    	  MabLog.msg( "MabPushNotificationReceiver A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
			      }
			      
			      if( large_icon != null && !large_icon.isEmpty()) 
			      {
				      int icon_id = context.getResources().getIdentifier( large_icon, "drawable", context.getPackageName() );
				      
				      // A large icon is only attached when a drawable with that name exists.
				      if( icon_id != 0 )
				      {
					      Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon_id);
					      builder.setLargeIcon( bm );
				      }
			      }
			      
			      if( json.has("sound") )
			      {
			    	  Uri.Builder sound_uri = new Uri.Builder();
			    	  String path = json.getString("sound");
			    	  // The "sound" value is used as the path of a URI with the file scheme.
			    	  sound_uri.scheme( "file" ).path( path );
			    	  
			    	  builder.setSound( sound_uri.build() );
			      }
			      
			      my_notification_manager.notify( notification_id, builder.build() );
			      
			      MabLog.msg( "MabPushNotificationReceiver Notification created" );
	          }
	      }
	      catch (PackageManager.NameNotFoundException e) 
	      {
	    	  e.printStackTrace();
	    	  MabLog.msg( "MabPushNotificationReceiver error:" +e.toString()  );
	    	  return;
	      } 
	      catch (JSONException e) 
	      {
	    	  e.printStackTrace();
	    	  MabLog.msg( "MabPushNotificationReceiver error:" +e.toString()  );
	    	  return;
	      } 
	      catch (Exception e) 
	      {
	    	  MabLog.msg( "MabPushNotificationReceiver error:" +e.toString()  );
	    	  return;
	      }
	      
	      setResultCode( Activity.RESULT_OK );
   }
}
