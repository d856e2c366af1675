/*
 * Downloads a URL's whole body into memory on a background thread and passes the bytes, or a
 * failure, to native code through static callbacks keyed by the thiz handle. Download creates a
 * DownloadTask and starts it from the UI thread. The task reads the connection into a byte buffer,
 * and onPostExecute posts the outcome to the render thread. Destroy clears the handle and cancels
 * the latest task.
 */
package com.galvarex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class SIFWebDownloader {
	
	/**
	 * Read only when the render-thread callback runs, so a callback that runs after Destroy passes
	 * 0.
	 */
	private long thiz = 0;
	/**
	 * Holds only the task from the most recent Download, which is the only one Destroy can cancel.
	 */
	private DownloadTask task = null;
	
	SIFWebDownloader(long aThis) { thiz = aThis; }
	void Destroy() {
		thiz = 0;
		
		// Cancel a running task and wait up to 5 seconds for it; after that it is left to finish on its own.
		try {
			if (task != null) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no native
				// callback fires for it. Passing true also interrupts the worker thread.
				task.cancel(true);
				task.get(5, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
		}
	}
	
	void Download(final String url_string)
	{
	    task = new DownloadTask();
	    // Each runnable starts its own task, even when another Download has replaced task since.
	    final DownloadTask download_task = task;
		
		final Runnable load_callback = new Runnable() {
			@Override
			public void run() {
				try {
					download_task.execute(new URL(url_string));
				} catch (MalformedURLException e) {
					// A malformed URL is reported to native code as a failed download.
					download_task.onPostExecute(false);
				}
			}
		};
		
		// AsyncTask.execute has to be called on the UI thread, so the start is posted there
		// instead of running on the caller's thread.
		MabActivity.getInstance().runOnUiThread(load_callback);
	}

	private static native void OnDownloadComplete(long thiz, byte[] data);
	private static native void OnDownloadError(long thiz);
	private static native void OnConnectionSuccess(long thiz);
	
	private class DownloadTask extends AsyncTask<URL, Void, Boolean> {
	    private ByteArrayOutputStream output = null;
	   
	    public DownloadTask() { output = new ByteArrayOutputStream(); }
	       
	    protected Boolean doInBackground(URL... urls) {
	        // Only the first URL is read, because execute is given exactly one.
	        URL url = urls[0];
		   
	        Boolean download_success = true;
	        BufferedInputStream download_stream = null;
	        HttpURLConnection connection = null;
		   
	        try {
	        	connection = (HttpURLConnection) url.openConnection();
	        	// An HTTP error status makes getInputStream throw, which lands in the catch below
	        	// and counts as a failed download.
	        	download_stream = new BufferedInputStream(connection.getInputStream());
		        byte buffer[] = new byte[1024];
		        int read = -1;
		        // Copies the stream in chunks of up to 1024 bytes until read returns -1 at end of
		        // stream.
		        while ( (read = download_stream.read(buffer)) != -1 )
		             output.write(buffer, 0, read);
	        } catch (Exception e) {
	            download_success = false;
	        } finally {
		        if (download_stream != null) {
		        	try {
			        	download_stream.close();
		            } catch (Exception e) {
	            		// A failing close marks the download as failed even when every byte was
	            		// already read.
	            		download_success = false;
		            }
		        }
		        if (connection != null)
		        	connection.disconnect();
	        }
		   
		    return download_success;
	    }
		   
	    protected void onPostExecute(final Boolean success) {
	    	MabActivity a = MabActivity.getInstance();
	    	// With no activity instance, neither the success nor the error callback is sent.
	    	if (a == null)
	    		return;
	    	
		    Runnable dl_complete_render_thread = new Runnable() {
				@Override
				public void run() {
					// On success, native code gets two calls in this order: the connection notice,
					// then the complete bytes.
					if (success) {
						OnConnectionSuccess(thiz);
					    OnDownloadComplete(thiz, output.toByteArray());
					}
					else 
						OnDownloadError(thiz);
				}
			};
		    
		    MabActivity.getInstance().runOnRenderThread(dl_complete_render_thread);
	    }
	}
}
