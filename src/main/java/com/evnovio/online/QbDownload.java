/*
 * Gives page script two ways to put a file on the device: enqueue checks a URL's scheme and host
 * and hands it to the system DownloadManager, while beginFile, appendFile and finishFile build a
 * file in the app cache from base64 chunks and then let the user pick where a copy goes. Only one
 * cached export exists at a time. It is held in pendingFile and guarded by this object's monitor,
 * and calls must come in begin, append, finish order with the id that begin returned. After the
 * picker returns, a worker thread copies the cache file to the chosen document. complete then
 * deletes the cache and reports the outcome to the page as a qb-native-file-result event.
 */
package com.evnovio.online;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Native file download/export bridge exposed to the WebView through
 * @JavascriptInterface.
 *
 * {@link #enqueue} hands a URL to DownloadManager, which saves it to the
 * shared Download folder. {@link #beginFile}, {@link #appendFile} and
 * {@link #finishFile} stream bounded base64 chunks into a cache file and then
 * ask the system to create the file exactly where the user chooses.
 */
public final class QbDownload {

    private static final String TAG = "QbDownload";

    private final BridgeActivity activity;
    private final ActivityResultLauncher<Intent> saveLauncher;
    /**
     * Holds the single in-flight export, and null means idle. It is read and replaced only under
     * this object's lock, so beginFile answers busy while it is set.
     */
    private PendingFile pendingFile;

    /**
     * Per-export state, with an id derived from the name createTempFile chose. finishing flips
     * once the output is closed and the picker is requested. From then on, append, finish, abort
     * and page reset leave the export alone until complete clears it.
     */
    private static final class PendingFile {
        final String id;
        final File file;
        final String name;
        final String mimeType;
        OutputStream output;
        boolean finishing;

        PendingFile(File file, String name, String mimeType) throws IOException {
            this.id = "file:" + file.getName();
            this.file = file;
            this.name = name;
            this.mimeType = mimeType;
            // Opening the stream here means an open failure throws out of the constructor, and
            // beginFile then deletes the temp file.
            this.output = new FileOutputStream(file);
        }
    }

    public QbDownload(BridgeActivity activity) {
        this.activity = activity;
        // registerForActivityResult must be called before the activity is started, so this object
        // has to be built early in the activity's setup. The callback runs on the main thread.
        saveLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFileDestination
        );
    }

    /** Discard an uncompleted export when the WebView navigates to another page. */
    public synchronized void resetForNewPage() {
        // An export already handed to the picker is kept, since onFileDestination still expects it
        // and will clear it through complete.
        if (pendingFile != null && !pendingFile.finishing) {
            discard(pendingFile);
            pendingFile = null;
        }
    }

    @JavascriptInterface
    public synchronized String beginFile(String name, String mimeType) {
        // The page must wait for the result event, or call abortFile, before starting another
        // export.
        if (pendingFile != null) return "busy";
        File tempFile = null;
        try {
            String cleaned = sanitize(name);
            tempFile = File.createTempFile(
                    "qb-export-", ".tmp", activity.getCacheDir());
            // Example: a name of "  a/b:c.txt " becomes "a_b_c.txt". A null or all-blank name
            // falls back to "file", and a null or empty MIME type falls back to
            // application/octet-stream.
            pendingFile = new PendingFile(tempFile,
                    cleaned.isEmpty() ? "file" : cleaned,
                    mimeType == null || mimeType.isEmpty()
                            ? "application/octet-stream" : mimeType);
            return pendingFile.id;
        } catch (Exception error) {
            // If the temp file exists but its stream could not be opened, pendingFile was never
            // assigned, so the file is removed here and the object stays idle.
            if (tempFile != null) tempFile.delete();
            Log.e(TAG, "beginFile", error);
            return errorStatus(error);
        }
    }

    @JavascriptInterface
    public synchronized String appendFile(String id, String base64Chunk) {
        // Rejects an old or unknown id and any call after finishFile, so a stray chunk cannot land
        // in a file that is already being copied.
        if (pendingFile == null || !pendingFile.id.equals(id) || pendingFile.finishing)
            return "failed";
        // Bound the size of a single chunk passed over the bridge.
        if (base64Chunk == null
                || base64Chunk.length() > 65_536) return "failed";
        // The limit of 65,536 base64 characters allows at most 49,152 decoded bytes per call, so
        // larger content needs many calls in order.
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the export
            // then stays pending so the page can still abort it.
            pendingFile.output.write(
                    Base64.decode(base64Chunk, Base64.NO_WRAP));
            return "1";
        } catch (Exception error) {
            Log.e(TAG, "appendFile", error);
            return errorStatus(error);
        }
    }

    @JavascriptInterface
    public synchronized String finishFile(String id) {
        if (pendingFile == null || !pendingFile.id.equals(id) || pendingFile.finishing)
            return "failed";
        // Captured because the lambda below runs later on the UI thread, outside this lock.
        PendingFile current = pendingFile;
        try {
            // Closing first flushes every appended byte to disk before the worker thread reads the
            // file back.
            current.output.close();
            current.output = null;
            current.finishing = true;
            activity.runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(current.mimeType);
                    intent.putExtra(Intent.EXTRA_TITLE, current.name);
                    // The chosen location arrives later in onFileDestination, and this call
                    // returns before the user acts.
                    saveLauncher.launch(intent);
                } catch (Exception error) {
                    Log.e(TAG, "open save picker", error);
                    complete(current, errorStatus(error));
                }
            });
            // "1" only means the picker was requested. The real outcome comes through the
            // qb-native-file-result event.
            return "1";
        } catch (Exception error) {
            // A close failure leaves finishing false, so the page can still call abortFile to
            // discard the cache.
            Log.e(TAG, "finishFile", error);
            return errorStatus(error);
        }
    }

    @JavascriptInterface
    public synchronized void abortFile(String id) {
        // Ignored once finishing is set, since the picker flow still owns the cache file.
        if (pendingFile == null || !pendingFile.id.equals(id) || pendingFile.finishing) return;
        discard(pendingFile);
        pendingFile = null;
    }

    /**
     * Runs on the main thread when the picker closes. The null and finishing checks drop a result
     * that no export is waiting for.
     */
    private void onFileDestination(ActivityResult result) {
        final PendingFile current;
        synchronized (this) { current = pendingFile; }
        if (current == null || !current.finishing) return;
        final Uri destination = result.getData() == null
                ? null : result.getData().getData();
        // A back press or an empty result reports "cancelled", and complete deletes the cache.
        if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
            complete(current, "cancelled");
            return;
        }
        // The copy runs on its own thread so a large file does not block the main thread. The 48
        // KiB buffer keeps memory use flat whatever the file size.
        new Thread(() -> {
            String status = "failed";
            try (FileInputStream input = new FileInputStream(current.file);
                 OutputStream output = activity.getContentResolver()
                         .openOutputStream(destination, "w")) {
                // openOutputStream can return null, and that case is handled like any other write
                // error.
                if (output == null) throw new IOException("No output stream");
                byte[] buffer = new byte[48 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                status = "saved";
            } catch (Exception error) {
                Log.e(TAG, "write exported file", error);
                status = errorStatus(error);
                // The user already has an empty or partial document at the chosen place, so it is
                // removed. If the provider cannot delete it, only a warning is logged.
                try {
                    android.provider.DocumentsContract.deleteDocument(
                            activity.getContentResolver(), destination);
                } catch (Exception cleanupError) {
                    Log.w(TAG, "delete incomplete export", cleanupError);
                }
            }
            if ("saved".equals(status)) {
                scanSavedFile(destination, current.mimeType);
            }
            // Reports the result and deletes the cache copy in every case, whether the copy
            // succeeded or not.
            complete(current, status);
        }, "qb-file-export").start();
    }

    /**
     * Make a user-selected file on primary shared storage visible to other
     * apps immediately. We only accept a document under the primary
     * external-storage provider and only hand MediaScanner the canonical,
     * real file under the primary volume.
     */
    private void scanSavedFile(Uri destination, String mimeType) {
        // The split below assumes document ids of the form volume:relative/path, as that provider
        // uses.
        if (!"com.android.externalstorage.documents".equals(destination.getAuthority())) return;
        try {
            String[] parts = android.provider.DocumentsContract
                    .getDocumentId(destination).split(":", 2);
            // Example: "primary:Download/report.pdf" gives {"primary", "Download/report.pdf"}. Any
            // other volume part is skipped.
            if (parts.length != 2 || !"primary".equals(parts[0])) return;
            File root = Environment.getExternalStorageDirectory().getCanonicalFile();
            // Canonical paths resolve ".." segments and symlinks, so the prefix check sees the
            // real location.
            File file = new File(root, parts[1]).getCanonicalFile();
            // Appending the separator stops a sibling directory whose name merely starts with the
            // root's name from passing as inside it.
            if (!file.getPath().startsWith(root.getPath() + File.separator)
                    || !file.isFile()) return;
            MediaScannerConnection.scanFile(activity,
                    new String[] { file.getPath() },
                    new String[] { mimeType }, null);
        } catch (Exception error) {
            // Scanning is best effort, and a failure here does not change the "saved" status
            // already decided.
            Log.w(TAG, "scan exported media", error);
        }
    }

    /**
     * Reached from the picker callback, the picker-launch failure path and the copy thread. The
     * identity check lets it act at most once per export, and the lock is released before UI work
     * is scheduled.
     */
    private void complete(PendingFile file, String status) {
        synchronized (this) {
            if (pendingFile != file) return;
            discard(file);
            pendingFile = null;
        }
        // JSONObject.quote escapes id and status so each forms a valid JavaScript string literal.
        String script = "window.dispatchEvent(new CustomEvent('qb-native-file-result',"
                + "{detail:{id:" + JSONObject.quote(file.id)
                + ",status:" + JSONObject.quote(status) + "}}));";
        activity.runOnUiThread(() -> {
            // If the bridge or WebView is already gone, the event is dropped, but the cache was
            // still deleted above.
            if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
                activity.getBridge().getWebView().evaluateJavascript(script, null);
            }
        });
    }

    /**
     * A close failure is only logged, so the delete still happens.
     */
    private static void discard(PendingFile file) {
        try { if (file.output != null) file.output.close(); }
        catch (IOException error) { Log.w(TAG, "close export cache", error); }
        file.file.delete();
    }

    private static String errorStatus(Throwable error) {
        // Walks the whole cause chain so a wrapped SecurityException or out-of-space error still
        // maps to "permission" or "storage". Anything else maps to "failed".
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SecurityException) return "permission";
            if (cause instanceof android.system.ErrnoException
                    && ((android.system.ErrnoException) cause).errno
                            == android.system.OsConstants.ENOSPC) return "storage";
            // Also matches when the errno survives only as message text rather than as an
            // ErrnoException cause.
            if (cause.getMessage() != null && cause.getMessage().contains("ENOSPC")) {
                return "storage";
            }
        }
        return "failed";
    }

    /** @return "1" if the download was accepted, "0" otherwise. */
    @JavascriptInterface
    public String enqueue(String url, String fileName) {
        // Not synchronized, because it shares no state with the export flow.
        if (url == null) return "0";
        url = url.trim();
        if (url.isEmpty()) return "0";
        try {
            return start(url, fileName) ? "1" : "0";
        } catch (Throwable e) {
            // Never let a bridge call take the app down.
            Log.e(TAG, "enqueue", e);
            return "0";
        }
    }

    private boolean start(String url, String fileName) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Throwable e) {
            Log.e(TAG, "parse", e);
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null) return false;
        // Lower-cased so the host checks compare exactly. A URL without a host yields "", which
        // isLoopbackOrLan rejects.
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";

        // Cleartext http is only accepted for loopback and LAN hosts.
        boolean isLocalHttp = "http".equalsIgnoreCase(scheme) && isLoopbackOrLan(host);
        if (!"https".equalsIgnoreCase(scheme) && !isLocalHttp) {
            Log.w(TAG, "blocked scheme=" + scheme + " host=" + host);
            return false;
        }

        String name = sanitize(fileName);
        // With no usable caller name, a name is guessed from the URL alone, without headers or a
        // MIME type.
        if (name.isEmpty()) name = URLUtil.guessFileName(url, null, null);

        DownloadManager dm =
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return false;

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(name);
        // After enqueue returns, DownloadManager runs the transfer and the notification on its
        // own.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        request.allowScanningByMediaScanner();

        // The returned download id is not kept, so this class cannot query or cancel the download
        // afterwards.
        dm.enqueue(request);
        Log.i(TAG, "enqueued " + name);
        return true;
    }

    /** 127.0.0.1, localhost, the emulator host, or an RFC1918 LAN address. */
    private static boolean isLoopbackOrLan(String host) {
        if ("localhost".equals(host) || "127.0.0.1".equals(host) || "10.0.2.2".equals(host)) return true;
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            try { o[i] = Integer.parseInt(parts[i]); } catch (NumberFormatException e) { return false; }
            if (o[i] < 0 || o[i] > 255) return false;
        }
        if (o[0] == 10) return true;
        if (o[0] == 192 && o[1] == 168) return true;
        return o[0] == 172 && o[1] >= 16 && o[1] <= 31;
    }

    /** Replace path separators, reserved and control characters with '_' and cap the length at 120. */
    private static String sanitize(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        StringBuilder out = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            boolean bad = c < 0x20 || c == '\\' || c == '/' || c == ':' || c == '*'
                    || c == '?' || c == '"' || c == '<' || c == '>' || c == '|';
            out.append(bad ? '_' : c);
        }
        String result = out.toString();
        // The 120 limit counts UTF-16 chars, not bytes.
        if (result.length() > 120) result = result.substring(0, 120);
        return result;
    }
}
