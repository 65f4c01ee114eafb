package com.evnovio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadTest extends AppTest {
    QbDownload files;

    static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** The save picker that the app opened; the user answers it with resultCode and the document. */
    Intent pick(int resultCode, Uri document) {
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(picker, resultCode, document == null ? null : new Intent().setData(document));
        return picker;
    }

    String[] cached() {
        return app.getCacheDir().list((dir, name) -> name.startsWith("qb-export-"));
    }

    @Test
    public void enqueueTakesHttpsAndLanHttpOnly() {
        start(null);
        files = js("EvnoVioDownloadNative");
        assertEquals("1", files.enqueue("https://files.example/r.pdf", " a/b:c.pdf "));
        assertEquals("1", files.enqueue(" http://192.168.1.20:17890/export.zip ", ""));
        for (String refused : new String[] {"ftp://files.example/x", "http://files.example/x", "http://172.32.0.1/x", " "}) {
            assertEquals(refused, "0", files.enqueue(refused, "x"));
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        assertEquals("a_b_c.pdf", shadowOf(downloads.getRequest(0)).getTitle());
        assertEquals("export.zip", shadowOf(downloads.getRequest(1)).getTitle());
    }

    @Test
    public void exportWritesTheChosenDocument() throws Exception {
        start(null);
        files = js("EvnoVioDownloadNative");
        String id = files.beginFile("re/port.txt", "text/plain");
        assertEquals("busy", files.beginFile("other.txt", "text/plain"));
        assertEquals("1", files.appendFile(id, base64("hello ")));
        assertEquals("1", files.appendFile(id, base64("world")));
        assertEquals("1", files.finishFile(id));
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Freport.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        Intent picker = pick(Activity.RESULT_OK, document);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("re_port.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(awaitScript("qb-native-file-result").contains("{id:\"" + id + "\",status:\"saved\"}"));
        assertEquals("hello world", written.toString());
        assertEquals(0, cached().length);
    }

    @Test
    public void cancelledAbortedAndOversizedExportsLeaveNothing() throws Exception {
        start(null);
        files = js("EvnoVioDownloadNative");
        String id = files.beginFile("a.txt", null);
        assertEquals("failed", files.appendFile(id, "A".repeat(65_537)));
        files.finishFile(id);
        pick(Activity.RESULT_CANCELED, null);
        assertTrue(awaitScript("qb-native-file-result").contains("status:\"cancelled\""));
        assertEquals(0, cached().length);
        String second = files.beginFile("b.txt", null);
        files.abortFile(second);
        assertEquals(0, cached().length);
        assertNotEquals("busy", files.beginFile("c.txt", null));
    }
}
