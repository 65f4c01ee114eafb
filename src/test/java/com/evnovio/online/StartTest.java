/*
 * Checks MainActivity's first launch: the Application class, the LanInfo plugin, the six
 * JavaScript interfaces, the pull-to-refresh wrapper around the WebView, the boot page, script
 * injection on a page load, bar colours, immersive mode and the notification channel. A second
 * test checks that hidden system bars are hidden again after a resume and after a focus change.
 * Both share assertBarsHidden.
 */
package com.evnovio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnovio.host.Device;

import org.junit.Test;

public class StartTest extends AppTest {
    /**
     * These are the objects the page expects on window; StartApp's list repeats these six names.
     */
    static final String[] INTERFACES = {"EvnoVioNative", "EvnoVioPushNative", "EvnoVioOauthNative",
            "EvnoVioDownloadNative", "EvnoVioPrintNative", "EvnoVioPtrNative"};

    @Test
    public void startsTheShell() throws Exception {
        start(null);
        assertTrue(app.getApplication() instanceof EvnoVioApp);
        assertTrue(app.getBridge().getPlugin("LanInfo").getInstance() instanceof LanInfoPlugin);
        for (String name : INTERFACES) assertNotNull(name, js(name));
        assertTrue(web().getParent() instanceof SwipeRefreshLayout);
        assertEquals("https://localhost/boot.html", loaded());
        assertNotNull(app.getAssets().open("public/boot.html"));
        // Device.loadPage reports a page start and then a finish; the test expects INJECT_JS to be
        // evaluated twice over that pair.
        Device.loadPage(app);
        assertEquals(2, scripts().stream().filter(MainActivity.INJECT_JS::equals).count());
        Window w = app.getWindow();
        // Both the status bar and the navigation bar use the shell's dark colour #1a1822.
        assertEquals(Color.parseColor("#1a1822"), w.getStatusBarColor());
        assertEquals(Color.parseColor("#1a1822"), w.getNavigationBarColor());
        assertBarsHidden(w);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("evnovio"));
    }

    @Test
    public void gameModeComesBackOnResumeAndFocus() {
        start(null);
        Window w = app.getWindow();
        // Shows the bars by hand so that the later check proves that resume, and then focus, hid
        // them again.
        w.getInsetsController().show(WindowInsets.Type.systemBars());
        controller.pause().resume();
        assertBarsHidden(w);
        w.getInsetsController().show(WindowInsets.Type.systemBars());
        app.onWindowFocusChanged(true);
        assertBarsHidden(w);
    }

    static void assertBarsHidden(Window w) {
        // Masking the requested visible types with systemBars must give 0, so neither the status
        // bar nor the navigation bar is requested visible.
        assertEquals(0, w.getInsetsController().getRequestedVisibleTypes() & WindowInsetsCompat.Type.systemBars());
        // With short-edges cutout mode, the window also fills the display cutout area.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                w.getAttributes().layoutInDisplayCutoutMode);
    }
}
