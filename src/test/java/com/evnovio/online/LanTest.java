package com.evnovio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evnovio.host.TableServer;
import com.getcapacitor.MessageHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class LanTest extends AppTest {
    void wifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(app.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void localIpFromTheNativeObjectAndTheLanInfoPlugin() throws Exception {
        start(null);
        Set<String> own = new HashSet<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (ni.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress()) own.add(a.getHostAddress());
            }
        }
        String ip = ((EvnoVioNative) js("EvnoVioNative")).getLocalIp();
        assertTrue(ip, own.isEmpty() ? ip.isEmpty() : own.contains(ip));
        ((MessageHandler) js("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\"77\","
                + "\"pluginId\":\"LanInfo\",\"methodName\":\"getLocalIp\",\"options\":{}}");
        String reply = awaitScript("\"callbackId\":\"77\"");
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"ip\":\"" + ip + "\""));
    }

    @Test
    public void scanFindsTheTablesOnTheWifiSubnet() throws Exception {
        try (TableServer one = new TableServer("127.0.0.1"); TableServer two = new TableServer("127.0.0.2")) {
            start(null);
            EvnoVioNative n = js("EvnoVioNative");
            assertEquals("[]", n.scan(1000));
            wifi("127.0.0.1");
            n.scanAsync(4000, "s-1");
            JSONArray tables = (JSONArray) answer("__qbLanCbs", "s-1");
            Set<String> found = new HashSet<>();
            for (int i = 0; i < tables.length(); i++) {
                JSONObject t = tables.getJSONObject(i);
                assertEquals(17890, t.getInt("port"));
                found.add(t.getString("host") + " " + t.getString("playerCode"));
            }
            assertEquals(Set.of("127.0.0.1 " + one.playerCode, "127.0.0.2 " + two.playerCode), found);
            int evaluated = scripts().size();
            n.scanAsync(100, "<>");
            Thread.sleep(300);
            assertEquals(evaluated, scripts().size());
        }
    }

    @Test
    public void localServerAndDemo() throws Exception {
        start(null);
        EvnoVioNative n = js("EvnoVioNative");
        assertEquals("", new JSONObject(n.ensureLocalServer()).getString("masterToken"));
        try (TableServer table = new TableServer("127.0.0.1")) {
            JSONObject local = new JSONObject(n.ensureLocalServer());
            assertEquals(17890, local.getInt("port"));
            assertEquals(table.masterToken, local.getString("masterToken"));
            n.openDemo();
            await(() -> ("http://127.0.0.1:17890/player/" + table.playerCode).equals(loaded()));
        }
    }
}
