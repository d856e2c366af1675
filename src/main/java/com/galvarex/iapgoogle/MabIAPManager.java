/*
 * Connects native code to the Play in-app billing service, using API version 3 and the item type
 * inapp. The constructor registers for activity-result and destroy events and binds the service on
 * the UI thread. Until onServiceConnected runs, every query returns -1 or null. getBuyIntent
 * launches the purchase flow and records its request code, and handleActivityResult accepts only a
 * result carrying that code. It stores the result and subscribes to the next frame, where
 * onDrawFrame passes it to native onPurchaseFinished and unsubscribes. Destroy unregisters both
 * handlers and unbinds, while an activity destroy runs only onDestroy.
 */
package com.galvarex.iapgoogle;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.galvarex.MabActivity;
import com.galvarex.MabLog;
import com.galvarex.MabRenderer;

import java.util.ArrayList;
import java.util.Collections;

public class MabIAPManager {
	
	ServiceConnection service_connection;
	/**
	 * Set and cleared by the connection callbacks on the main thread, and read by the query
	 * methods on whichever thread calls them.
	 */
	IInAppBillingService billing_service;
	/**
	 * Native handle passed back in onPurchaseFinished.
	 */
	long object;
	MabActivity activity;
	
	// No request uses -1: results are dropped until a buy intent is launched.
	int result_code = -1;
	/**
	 * Holds at most one pending result, so a second result that arrives before the next frame
	 * replaces the first.
	 */
	MabIAPPurchaseResult purchase_result;
	
	private MabIAPManager(long object_ptr) {
		MabLog.msg("Creating IAPManager...");
		
		object = object_ptr;
		activity = MabActivity.getInstance();
		// The handler names passed as strings match methods in this class, so renaming those
		// methods also means changing these strings.
		MabActivity.OnActivityResult.add(this, "handleActivityResult");

		MabActivity.OnDestroy.add(this, "onDestroy");
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				service_connection = new ServiceConnection() {
					
				    @Override
				    public void onServiceDisconnected(ComponentName name) {
				    	MabLog.msg("IAPManager - Service disconnected");
				    	billing_service = null;
				    }
	
				    @Override
				    public void onServiceConnected(ComponentName name, IBinder service) {
				    	MabLog.msg("IAPManager - Service connected");
				    	
				    	billing_service = IInAppBillingService.Stub.asInterface(service);
		    	}
			};
			
			Intent service_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Naming the package makes the intent explicit, which bindService requires on Android
			// 5.0 and later, where it throws for implicit service intents.
			service_intent.setPackage("com.android.vending");
		    activity.bindService(service_intent, service_connection, Context.BIND_AUTO_CREATE);
			}			
		});
		
		MabLog.msg("Finished creating IAPManager...");
	}

	private void Destroy() {
		MabLog.msg("IAPManager::Destroy()...");
		
		// Unregistering first keeps the activity from calling onDestroy a second time after this
		// explicit teardown.
		MabActivity.OnActivityResult.remove(this, "handleActivityResult");
		MabActivity.OnDestroy.remove(this, "onDestroy");
		onDestroy();
	}

	private void onDestroy() {
		// The local copy lets the queued runnable unbind this connection even though the field is
		// cleared right away. A second onDestroy then copies null and unbinds nothing.
		final ServiceConnection c = service_connection;
		
		service_connection = null;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (c != null) {				
					activity.unbindService(c);
				}
			}
			
		});
	}
	
    int isBillingSupported() {
    	// -1 means no service connection and lies outside the service's response codes, where 0 is
    	// OK.
    	if (billing_service == null)
    		return -1;
    	
    	try {
			String packageName = activity.getPackageName();
			return billing_service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
		} catch (RemoteException e) {
			MabLog.msg("MabIAPManager - Remote Exception during isBillingSupported");
			e.printStackTrace();
			return -1;
		}
    }
    
    Bundle getSkuDetails(String [] sku_array) {
    	if (billing_service == null)
    		return null;
    		
    	try {
	        ArrayList<String> skuList = new ArrayList<String> () ;
	        // A null sku_array throws NullPointerException here, which the RemoteException handler
	        // does not catch.
	        Collections.addAll(skuList, sku_array);
	        
	        Bundle querySkus = new Bundle();
	        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
	        
	        String packageName = activity.getPackageName();
			return billing_service.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, querySkus);
		} catch (RemoteException e) {
			MabLog.msg("MabIAPManager - Remote Exception during getSkuDetails");
			e.printStackTrace();
			return null;
		}
    }
    
    int getBuyIntent(final int request_code, final String sku) {
    	if (billing_service == null)
    		return -1;
    		
    	try {
			String packageName = activity.getPackageName();
			// The developer payload argument is null, so purchases carry no payload.
			Bundle buyIntentBundle = billing_service.getBuyIntent(3, packageName, sku, ITEM_TYPE_INAPP, null);
	        int response = getResponseCodeFromBundle(buyIntentBundle);
	        
	        if (response == BILLING_RESPONSE_RESULT_OK) {
	            final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
	            MabLog.msg("Launching buy intent for " + sku + ". Request code: " + request_code);
	            
	            // Set before the launch so the matching activity result passes the check in
	            // handleActivityResult.
	            result_code = request_code;
				activity.runOnRenderThread(new Runnable() {
					
	                @Override
	                public void run() {
						try {
			                MabLog.msg("Purchase intent starting now");
							activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					    			request_code, new Intent(), 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							MabLog.msg("MabIAPManager - SendIntentException while launching purchase flow for sku " + sku);
							e.printStackTrace();
						}
					}
	            });
	        } 
	        // Returns the service response even when it is not OK, so the caller can tell the
	        // cases apart. A failed launch is only logged, and the OK value is still returned.
	        return response;
	    }
	    catch (RemoteException e) {
			MabLog.msg("MabIAPManager - Remote Exception during getBuyIntent");
	        e.printStackTrace();
	        return -1;
	    }
    }
    
    Object getPurchases(String continuation_token) {
    	if (billing_service == null)
    		return null;
    	try {
			String packageName = activity.getPackageName();
			return billing_service.getPurchases(3, packageName, ITEM_TYPE_INAPP, continuation_token);
		} catch (RemoteException e) {
			MabLog.msg("MabIAPManager - Remote Exception during getPurchases");
			e.printStackTrace();
			return null;
		}
    }
    
    int consumePurchase(String token) {
    	if (billing_service == null)
    		return -1;
    	try {
			String packageName = activity.getPackageName();
			return billing_service.consumePurchase(3, packageName, token);
		} catch (RemoteException e) {
			MabLog.msg("MabIAPManager - Remote Exception during consumePurchase");
			e.printStackTrace();
			return -1;
		}
    }
    
    public void handleActivityResult(int request_code, int android_result, Intent data) {
    	
    	// Drops results for other request codes or without data. For example, after
    	// getBuyIntent(1001, sku), only a result with code 1001 is kept. The field is not reset
    	// afterwards, so a later result with 1001 is also accepted.
    	if (request_code != result_code || data == null)
    		return;
    	
    	// This local shadows the field and holds the translated activity code, while the field
    	// keeps the expected request code.
    	int result_code = getActivityResultCode(android_result);

    	purchase_result = new MabIAPPurchaseResult(
    			request_code,
    			result_code,
    			data.getExtras());
    	
    	// The result goes to native code on the render thread at the next frame, not on the UI
    	// thread that delivered it.
    	MabRenderer.OnDrawFrame.add(this, "onDrawFrame");
    }
    
    public void onDrawFrame() {
    	if (purchase_result != null) {
        	onPurchaseFinished(object, purchase_result.request_code, purchase_result.activity_result_code, purchase_result.bundle);
    		purchase_result = null;    		
    	}
    	// Unsubscribes every time, so the handler fires once for each subscription made in
    	// handleActivityResult.
    	MabRenderer.OnDrawFrame.remove(this, "onDrawFrame");
    }
    
    /**
     * A missing code counts as OK, and a Long code is narrowed to int. Any other type throws
     * RuntimeException, which getBuyIntent's RemoteException handler does not catch, so it reaches
     * the caller.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
    	
        Object response_code = bundle.get(RESPONSE_CODE);
        if (response_code == null) {
            MabLog.msg("MabIAPManager - Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } 
        else if (response_code instanceof Integer) {
            return ((Integer)response_code).intValue();
        } 
        else if (response_code instanceof Long) {
            return (int) ((Long)response_code).longValue();
        } 
        else {
        	MabLog.msg("MabIAPManager - Unexpected type for bundle response code.");
        	MabLog.msg("MabIAPManager - " + response_code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + response_code.getClass().getName());
        }
    }
    
    /**
     * Maps Activity.RESULT_OK (-1) to 0 and RESULT_CANCELED (0) to 1, and any other value, such as
     * 5, to 2.
     */
    int getActivityResultCode(int android_result) {
    	if (android_result == Activity.RESULT_OK)
            return ACTIVITY_RESULT_OK;
    	else if (android_result == Activity.RESULT_CANCELED)
    		return ACTIVITY_RESULT_CANCELED;
    	else    		
    		return ACTIVITY_RESULT_UNKNOWN;
    }
    
    static native void onPurchaseFinished(long object, int request_code, int activity_result_code, Bundle bundle);

    final static int BILLING_RESPONSE_RESULT_OK = 0;
	final static int ACTIVITY_RESULT_OK = 0;
	final static int ACTIVITY_RESULT_CANCELED = 1;
	final static int ACTIVITY_RESULT_UNKNOWN = 2;
	
	final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
	final static String RESPONSE_CODE = "RESPONSE_CODE";
	
	final static String ITEM_TYPE_INAPP = "inapp"; 
	final static String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	
	/**
	 * Immutable snapshot of one purchase result, kept between the UI-thread callback and the
	 * render-thread frame.
	 */
	private class MabIAPPurchaseResult {
		public final int request_code;
		public final int activity_result_code;
		public final Bundle bundle; 
		
		public MabIAPPurchaseResult(int request_code, int activity_result_code, Bundle bundle) {
			this.request_code = request_code;
			this.activity_result_code = activity_result_code;
			this.bundle = bundle;
		}
	}
}
