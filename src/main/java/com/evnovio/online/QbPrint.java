/*
 * Opens the system print dialog for whatever the given WebView shows, at script's request: the
 * title is trimmed, with "Quest Bard" used when null or blank, and the job is built on the UI
 * thread from the WebView's print adapter with A4 paper and no minimum margins.
 */
package com.evnovio.online;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Native print dialog for the WebView's content, callable from JavaScript. */
public final class QbPrint {
  private static final String TAG = "QbPrint";
  private final Activity activity;
  private final WebView webView;

  public QbPrint(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @JavascriptInterface
  public boolean print(String title) {
    final String jobName = title == null || title.trim().isEmpty() ? "Quest Bard" : title.trim();
    activity.runOnUiThread(() -> {
      try {
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (pm == null) return;
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
        PrintAttributes attrs = new PrintAttributes.Builder()
          .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
          .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
          .build();
        pm.print(jobName, adapter, attrs);
      } catch (Exception e) {
        Log.e(TAG, "print", e);
      }
    });
    return true;
  }
}
