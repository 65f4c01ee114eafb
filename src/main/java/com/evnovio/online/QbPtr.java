/*
 * Adds pull-to-refresh around a WebView, with page script deciding when a pull is allowed. attach
 * reuses a SwipeRefreshLayout parent or puts a new one in the WebView's place, then exposes this
 * object as EvnoVioPtrNative. Script reports enabled and atTop. The layout starts disabled, and
 * the scroll-up callback allows a pull only when both flags are true. A pull runs
 * window.__QB_PTR_REFRESH, and the spinner stops when script calls done or after eight seconds.
 */
package com.evnovio.online;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Wraps the WebView in SwipeRefreshLayout; disables pull while scrolled down (JS nudges native). */
public final class QbPtr {
  private static final String TAG = "QbPtr";
  private final Activity activity;
  private SwipeRefreshLayout swipe;
  private WebView webView;
  /**
   * Volatile because script writes these flags on the bridge thread while the UI thread reads them
   * in the scroll-up callback.
   */
  private volatile boolean enabled;
  private volatile boolean atTop;

  public QbPtr(Activity activity) {
    this.activity = activity;
  }

  public void attach(WebView wv) {
    if (wv == null) return;
    webView = wv;
    wv.setNestedScrollingEnabled(true);
    ViewParent parent = wv.getParent();
    if (parent instanceof SwipeRefreshLayout) {
      swipe = (SwipeRefreshLayout) parent;
      wire();
      wv.addJavascriptInterface(this, "EvnoVioPtrNative");
      Log.i(TAG, "already wrapped");
      return;
    }
    if (!(parent instanceof ViewGroup)) {
      Log.e(TAG, "parent not ViewGroup: " + (parent != null ? parent.getClass().getName() : "null"));
      return;
    }
    ViewGroup group = (ViewGroup) parent;
    // The slot index and layout params are taken before removal, so the wrapper gets the WebView's
    // old position and size while the WebView fills the wrapper.
    int index = group.indexOfChild(wv);
    ViewGroup.LayoutParams lp = wv.getLayoutParams();
    group.removeView(wv);
    swipe = new SwipeRefreshLayout(activity);
    swipe.setLayoutParams(lp);
    swipe.addView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    group.addView(swipe, index, lp);
    wv.addJavascriptInterface(this, "EvnoVioPtrNative");
    wire();
    Log.i(TAG, "wrapped parent=" + group.getClass().getName());
  }

  private void wire() {
    if (swipe == null) return;
    int amber = 0xFFC9A84C;
    int card = 0xFF1A1822;
    swipe.setColorSchemeColors(amber);
    swipe.setProgressBackgroundColorSchemeColor(card);
    // Stays off until script calls setEnabled with a true value.
    swipe.setEnabled(false);
    // Reporting that the child can scroll up blocks the pull unless enabled and at the top.
    swipe.setOnChildScrollUpCallback((parent, child) -> !enabled || !atTop);
    swipe.setOnRefreshListener(this::onRefresh);
  }

  /**
   * Clears both flags, so pulling stays off until the current page enables it again.
   */
  public void resetForNewPage() {
    enabled = false;
    atTop = false;
    activity.runOnUiThread(this::syncEnabled);
  }

  private void syncEnabled() {
    if (swipe == null) return;
    swipe.setEnabled(enabled);
    // Turning the layout off also hides a spinner that is still running.
    if (!enabled) {
      swipe.setRefreshing(false);
    }
  }

  private void onRefresh() {
    WebView wv = webView;
    if (wv == null) {
      done();
      return;
    }
    String js = "(function(){try{"
      + "var f=window.__QB_PTR_REFRESH;"
      + "if(typeof f==='function'){f();return}"
      + "if(window.EvnoVioPtrNative)window.EvnoVioPtrNative.done()"
      + "}catch(e){try{window.EvnoVioPtrNative.done()}catch(x){}}"
      + "})();";
    wv.evaluateJavascript(js, null);
    // Fallback after 8000 ms; the check skips the call if done already stopped the spinner.
    wv.postDelayed(() -> {
      if (swipe != null && swipe.isRefreshing()) swipe.setRefreshing(false);
    }, 8000);
  }

  @JavascriptInterface
  public void setEnabled(String on) {
    // Only "1" or "true" in any case enables, so null, "yes" or anything else disables.
    enabled = "1".equals(on) || "true".equalsIgnoreCase(on);
    activity.runOnUiThread(this::syncEnabled);
  }

  @JavascriptInterface
  public void setAtTop(String top) {
    // No UI sync is needed, since the flag is read the next time the layout queries the scroll-up
    // callback.
    atTop = "1".equals(top) || "true".equalsIgnoreCase(top);
  }

  @JavascriptInterface
  public void done() {
    // Called from the bridge thread, so the spinner is stopped on the UI thread.
    activity.runOnUiThread(() -> {
      if (swipe != null) swipe.setRefreshing(false);
    });
  }
}
