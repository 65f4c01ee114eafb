package com.evnovio.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnovio.host.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientUpdateTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final byte[] apk = "PK\3\4 not a real apk".getBytes();

    EvnoVioNative cloud(CloudServer server, String version) throws Exception {
        Path root = folder.getRoot().toPath();
        Files.createDirectories(root.resolve("api/client-update"));
        Files.writeString(root.resolve("api/client-update/android.json"),
                "{\"version\":\"" + version + "\",\"url\":\"/files/evnovio.apk\"}");
        Files.createDirectories(root.resolve("files"));
        Files.write(root.resolve("files/evnovio.apk"), apk);
        EvnoVioNative n = js("EvnoVioNative");
        n.setCloudOrigin(server.origin());
        return n;
    }

    @Test
    public void versionAndInstaller() {
        start(null);
        EvnoVioNative n = js("EvnoVioNative");
        assertEquals("1.0.0", n.getClientVersion());
        assertFalse(n.isRustoreInstall());
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "ru.vk.store", "ru.vk.store");
        assertTrue(n.isRustoreInstall());
    }

    @Test
    public void checkOffersOnlyANewerVersion() throws Exception {
        start(null);
        EvnoVioNative n;
        try (CloudServer server = new CloudServer("127.0.0.2", folder.getRoot().toPath())) {
            n = cloud(server, "1.0.10");
            n.checkNativeUpdateAsync("u1");
            JSONObject update = (JSONObject) answer("__qbUpdCbs", "u1");
            assertTrue(update.getBoolean("available"));
            assertEquals(server.origin() + "/files/evnovio.apk", update.getString("url"));
            cloud(server, "1.0");
            n.checkNativeUpdateAsync("u2");
            assertFalse(((JSONObject) answer("__qbUpdCbs", "u2")).getBoolean("available"));
        }
        n.checkNativeUpdateAsync("u3");
        assertFalse(((JSONObject) answer("__qbUpdCbs", "u3")).getBoolean("available"));
    }

    @Test
    public void startDownloadsTheApkAndRelaunchInstallsIt() throws Exception {
        start(null);
        try (CloudServer server = new CloudServer("127.0.0.2", folder.getRoot().toPath())) {
            EvnoVioNative n = cloud(server, "2.0.0");
            n.relaunchNativeUpdate();
            assertNull(shadowOf(app).getNextStartedActivity());
            n.startNativeUpdate();
            awaitScript("__qbNativeUpdateProgress({state:\"done\"");
            assertTrue(scripts().stream().anyMatch(s -> s.contains("{state:\"downloading\",percent:100}")));
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "updates/update.apk").toPath()));
            n.relaunchNativeUpdate();
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.evnovio.online.fileprovider/updates/update.apk", install.getData().toString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }
}
