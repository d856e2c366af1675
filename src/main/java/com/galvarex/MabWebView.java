/*
 * Shows a full-screen web page with a close button in the top-left corner and a centred spinner
 * while a page loads. It loads the online URL and, if that fails and an offline URL was given,
 * loads the local offline page instead. The inner client reports clicks, errors and finished pages
 * to the listener, and opens any other link outside the app. The flags record whether the view has
 * loaded a page, is showing the offline fallback, and has been closed since the last load().
 */
package com.galvarex;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvarex.MabCore.R;

public class MabWebView extends MabSlidingView {

  private String online_url = null;
  private String offline_url = null;

  private WebView webview = null;
  private ProgressBar loading = null;

  private MabWebViewListener listener = null;

  /**
   * Set when the view falls back to the offline page, and cleared by reload() before each new
   * attempt at the online URL.
   */
  private boolean is_offline = false;
  /**
   * Set by every finished page, including the offline fallback. Nothing in this class clears it.
   */
  private boolean is_ready = false;
  /**
   * Set by hide() and cleared by load(), so wasShown() reports a close that happened after the
   * most recent load request.
   */
  private boolean was_shown = false;

  public interface MabWebViewListener {
    void OnClicked();

    void OnClosed();

    void OnError();

    void OnLoaded();
  }

  public MabWebView(String online_url_, String offline_url_,
      MabWebViewListener listener_) {
    MabActivity activity = MabActivity.getInstance();

    MabLog.msg("Create new WebView");

    listener = listener_;

    webview = new WebView(activity);
    webview.setWebViewClient(new MabWebViewClient());
    webview.setBackgroundColor(Color.BLACK);

    addView(webview, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    Button button = new Button(activity);
    button.setBackgroundResource(R.drawable.closeicon);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MabLog.msg("MabWebView(" + online_url + ") close button clicked");

        hide();
      }
    });

    button.setPadding(2, 2, 2, 2);

    final float scale = activity.getResources().getDisplayMetrics().density;
    // Turns 50 density-independent pixels into physical pixels, rounding to the nearest pixel: a
    // density of 2.0 gives 100.5, which becomes 100, and a density of 1.5 gives 75.5, which
    // becomes 75.
    int pixel = (int) (50 * scale + 0.5f);

    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
        pixel, pixel);
    layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    addView(button, layoutparams);

    loading = new ProgressBar(activity);
    RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    addView(loading, loadingLayoutParams);

    WebSettings settings = webview.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDefaultTextEncodingName("UTF-8");

    // Both URLs must be set before reload() below, because reload() loads online_url and the
    // client compares every URL against both fields.
    online_url = online_url_;
    offline_url = offline_url_;

    reload();
  }

  public void reload() {
    is_offline = false;

    webview.loadUrl(online_url);

    loading.setVisibility(View.VISIBLE);
  }

  public void load() {
    was_shown = false;

    // Reuses the page already loaded unless no page has finished yet or the view is showing the
    // offline page. Because is_ready also becomes true for the offline page, the is_offline check
    // is what makes the view retry the online URL.
    if ((!is_ready) || is_offline) reload();
  }

  public void stopLoading() {
    webview.stopLoading();
  }

  public boolean isReady() {
    return is_ready;
  }

  public boolean isOffline() {
    return is_offline;
  }

  private class MabWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // the online and offline pages are loaded in this view
      MabLog.msg("Load " + url);

      // Returning false lets the WebView load its own two pages in place. Any other URL is sent to
      // an external ACTION_VIEW activity, and returning true cancels loading it here.
      if (url.equals(online_url) || url.equals(offline_url)) return false;

      // follow the link in the browser
      MabLog.msg("Following link");

      listener.OnClicked();

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

      MabActivity activity = MabActivity.getInstance();
      activity.startActivity(intent);

      return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      MabLog.msg("Error loading " + failingUrl);

      // The fallback applies only when the online URL itself fails and an offline URL exists. A
      // failure of the offline page, or of any other URL, falls through to OnError and the toast.
      if (offline_url != null && (failingUrl.equals(online_url))) {
        is_offline = true;

        // no internet connection, use offline page stored locally on the device
        view.loadUrl(offline_url);

        return;
      }

      MabLog.msg("Error loading " + failingUrl);

      listener.OnError();

      if (MabActivity.getInstance() != null && description != null) {
        Toast toast = Toast.makeText(MabActivity.getInstance(), description,
            Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      MabLog.msg("SIFWebView(" + online_url + ") page loaded");

      is_ready = true;

      loading.setVisibility(View.GONE);

      listener.OnLoaded();
    }
  }

  @Override
  public void hide() {
    MabLog.msg("MabWeView close");

    // Set before the listener runs, so code in OnClosed already sees the view as closed.
    was_shown = true;

    listener.OnClosed();

    super.hide();
  }

  public boolean wasShown() {
    return was_shown && !isShowing();
  }
}
