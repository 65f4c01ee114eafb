/*
 * Part of the host stand-in (see Device): a device's print service takes the jobs that the app hands
 * PrintManager. Robolectric has none (PrintManager logs "Feature android.software.print not
 * available"), so this one keeps the name of each job that it is handed.
 */
package com.evnovio.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public final List<String> jobs = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(printJobName);
        return null;
    }
}
