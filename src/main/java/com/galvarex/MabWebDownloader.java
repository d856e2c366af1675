/*
 * Fetches a URL into memory with a background AsyncTask and reports the result to native code on
 * the render thread. On success it calls OnConnectionSuccess and then OnDownloadComplete with the
 * bytes; otherwise it calls OnDownloadError. Download starts each request from the UI thread with
 * a fresh task and buffer, and HTTPS connections use the socket factory from the activity's HTTPS
 * context.
 */
package com.galvarex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MabWebDownloader {

	private long thiz = 0;

	MabWebDownloader(long _thiz) {
		thiz = _thiz;
	}

	void Destroy() {
		thiz = 0;
	}

	void Download(final String url_string) {

		// A malformed URL is reported to native as a failed download.
		MabActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(url_string);
					new DownloadTask().execute(url);
				} catch (MalformedURLException e) {
					// No task runs in this case: onPostExecute is called directly on the UI thread
					// with false, so native gets OnDownloadError.
					new DownloadTask().onPostExecute(false);
				}
			}
		});
	}

	private class DownloadTask extends AsyncTask<URL, Void, Boolean> {

		private ByteArrayOutputStream output = null;

		public DownloadTask() {
			output = new ByteArrayOutputStream();
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			
			// Reads the whole body into output in 1024-byte chunks. Any exception while opening or
			// reading turns the result false, and the connection is disconnected in finally
			// whenever one was opened.
			Boolean success = true;

			URL download_url = urls[0];
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) download_url
						.openConnection();

				try {
					// Plain HTTP connections make this cast throw ClassCastException, which is
					// caught and ignored, so only HTTPS connections get the socket factory.
					HttpsURLConnection https_connection = (HttpsURLConnection) urlConnection;
					if (https_connection != null) {
						https_connection.setSSLSocketFactory(MabActivity
								.getInstance().getHTTPSContext()
								.getSocketFactory());
					}
				} catch (ClassCastException e) {
				}

				MabLog.msg("Downloading: " + download_url.toString());

				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());

				try {
					byte[] buffer = new byte[1024];
					int read_size = 0;
					while ((read_size = in.read(buffer)) != -1) {

						output.write(buffer, 0, read_size);
					}

				} finally {
					in.close();
				}

			} catch (Exception exception) {
				success = false;
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return success;
		}

		protected void onPostExecute(final Boolean success) {

			// The activity may already be destroyed
			if (MabActivity.getInstance() == null)
				return;

			MabActivity.getInstance().runOnRenderThread(new Runnable() {
				public void run() {

					// thiz is read when this runs, so after Destroy these calls pass 0.
					if (success && output != null) {

						OnConnectionSuccess(thiz);
						OnDownloadComplete(thiz, output.toByteArray());
					} else {

						OnDownloadError(thiz);
					}
				}
			});
		}
	}

	private native void OnConnectionSuccess(long thiz);

	private native void OnDownloadComplete(long thiz, byte[] data);

	private native void OnDownloadError(long thiz);
}
