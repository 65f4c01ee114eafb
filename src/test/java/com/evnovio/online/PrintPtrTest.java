package com.evnovio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.print.PrintManager;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnovio.host.Device;
import com.evnovio.host.ShadowPrintManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class PrintPtrTest extends AppTest {
    @Test
    public void printHandsAJobNamedByTheTitleToThePrintManager() {
        start(null);
        QbPrint print = js("EvnoVioPrintNative");
        assertTrue(print.print(" Score sheet "));
        assertTrue(print.print(" "));
        ShadowPrintManager printer = Shadow.extract(app.getSystemService(PrintManager.class));
        assertEquals(Arrays.asList("Score sheet", "Quest Bard"), printer.jobs);
    }

    /**
     * A pull down the page. The layout takes it and starts refreshing; it tells its listener once its
     * spinner animation has settled, a frame that Robolectric does not draw, so that call is made here.
     */
    static void pull(SwipeRefreshLayout swipe) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
        if (swipe.isRefreshing()) ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void pullOnlyWhenEnabledAndAtTop() {
        start(null);
        QbPtr ptr = js("EvnoVioPtrNative");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) web().getParent();
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        ptr.setEnabled("1");
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        ptr.setAtTop("true");
        Device.loadPage(app);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pullRunsThePageRefreshUntilDone() throws Exception {
        start(null);
        QbPtr ptr = js("EvnoVioPtrNative");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) web().getParent();
        ptr.setEnabled("true");
        ptr.setAtTop("1");
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        assertObjectsRegistered(awaitScript("__QB_PTR_REFRESH"));
        ptr.done();
        assertFalse(swipe.isRefreshing());
    }
}
