package com.evnovio.online;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LAN-поиск столов: адрес устройства, опрос локального сервера стола на порту 17890
 * и скан /24-подсети Wi-Fi.
 */
public final class LanScanner {
    /** The local table server's port, the same one that ensureLocalServer reports. */
    static final int PORT = 17890;

    private LanScanner() {
    }

    /** Первый не-loopback IPv4 адрес устройства ("" если его нет). */
    public static String findLocalIPv4() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Сведения о столе (с playerCode) от сервера на host, или null. */
    public static JSONObject probeHost(String host, int timeoutMs) {
        return fetchJson("http://" + host + ":" + PORT + "/api/table", timeoutMs);
    }

    /** Bootstrap локального сервера (с masterToken), или null. */
    public static JSONObject probeBootstrap(String host, int timeoutMs) {
        return fetchJson("http://" + host + ":" + PORT + "/api/bootstrap", timeoutMs);
    }

    /**
     * Опрашивает каждый адрес /24-подсети Wi-Fi параллельно и за timeoutMs возвращает столы, что
     * ответили: их сведения плюс host и port. Без адреса Wi-Fi — пустой массив, и ничего не шлётся.
     */
    public static JSONArray scan(int timeoutMs, Context ctx) {
        JSONArray found = new JSONArray();
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
        int ip = wifi == null ? 0 : wifi.getIpAddress();
        if (ip == 0) return found;
        // WifiInfo keeps the address with its first octet in the lowest byte.
        String prefix = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
        // 254 hosts on 64 threads take four rounds, so each probe gets a quarter of the time.
        int probeMs = Math.max(200, timeoutMs / 4);
        ExecutorService pool = Executors.newFixedThreadPool(64);
        List<Future<JSONObject>> probes = new ArrayList<>();
        for (int i = 1; i < 255; i++) {
            final String host = prefix + i;
            probes.add(pool.submit(() -> {
                JSONObject table = probeHost(host, probeMs);
                if (table != null) table.put("host", host).put("port", PORT);
                return table;
            }));
        }
        pool.shutdown();
        long deadline = System.currentTimeMillis() + timeoutMs;
        for (Future<JSONObject> probe : probes) {
            try {
                JSONObject table = probe.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (table != null) found.put(table);
            } catch (Exception ignored) {
                // No answer in time.
            }
        }
        pool.shutdownNow();
        return found;
    }

    /** GET url; the body as a JSON object, or null when nothing answers in time or it is not JSON. */
    static JSONObject fetchJson(String url, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
