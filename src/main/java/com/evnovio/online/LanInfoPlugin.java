package com.evnovio.online;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Capacitor-плагин LanInfo: LAN-адрес устройства для страницы. */
@CapacitorPlugin(name = "LanInfo")
public class LanInfoPlugin extends Plugin {

    @PluginMethod
    public void getLocalIp(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ip", LanScanner.findLocalIPv4());
        call.resolve(r);
    }
}
