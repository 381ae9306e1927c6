package com.soltanex.tv;

import D.b_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kotlin.io.FilesKt;

import support.VpnServiceRunnable;

import vpnr.ProtectSocket;
import vpnr.Vpnr;

public final class TvVpnService extends VpnService implements ProtectSocket {


    /**
     * These record what has actually been started, so that teardown only touches stages that
     * exist; unlike running, they are per instance.
     */
    public boolean xrayRunning = false;
    public boolean hevRunning = false;
    public Integer tunFd = null;

    @Override
    public final void onDestroy() {
        // Both the destroy and revoke paths run the full teardown, so the tunnel and proxies are
        // never left running.
        stopVpn();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or an unknown action does nothing, and the service is not recreated.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case ACTION_START: {
                b_2.f();
                // The channel must exist before startForeground posts its notification to it.
                NotificationChannel channel = b_2.c();
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
                startForeground(NOTIFICATION_ID, buildNotification("Подключение...", "VPNR TV"));
                new Thread(new VpnServiceRunnable(this, 1)).start();
                // If the process is killed, the start intent is delivered again.
                return START_REDELIVER_INTENT;
            }
            case ACTION_STOP:
                // Stopping also happens off the main thread, and the service then reports itself
                // as not sticky.
                new Thread(new VpnServiceRunnable(this, 0)).start();
                break;
        }
        return START_NOT_STICKY;
    }

    public final void stopVpn() {
        Log.d(TAG, "Stopping VPN...");
        try {
            // Each stage is stopped inside its own try block, so a failure in one still lets the
            // rest of the teardown run. The bridge is stopped first because it feeds the TUN
            // traffic into Xray's SOCKS port.
            if (hevRunning) {
                TProxyService.INSTANCE.TProxyStopService();
                hevRunning = false;
            }
        } catch (Exception e) { Log.e(TAG, "Hev stop error: " + e.getMessage()); }

        stopXray();
        closeTun();
        // Cleared before the notification is removed, so the activity's next status read shows
        // disconnected.
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        stopSelf();
    }

    public final void stopXray() {
        try {
            if (xrayRunning) {
                Vpnr.stopXray();
                xrayRunning = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Xray stop error: " + e.getMessage());
        }
    }

    public final void closeTun() {
        if (tunFd != null) {
            try {
                // The descriptor was detached when it was established, so adoptFd takes ownership
                // back in order to close it. tunFd is cleared even if closing fails, so the same
                // number is never closed twice.
                ParcelFileDescriptor.adoptFd(tunFd).close();
            } catch (Exception e) {
                Log.e(TAG, "TUN close error: " + e.getMessage());
            }
            tunFd = null;
        }
    }

    // ── Tunnel and proxies ────────────────────────────────────────────────────

    public final void establishTun() {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("VPNR TV");
        // A single /32 address and a default route send all IPv4 traffic into the TUN; the MTU and
        // address must match the hev config.
        builder.setMtu(1500);
        builder.addAddress("10.0.0.2", 32);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("8.8.8.8");
        try {
            // Excluding this app keeps its own proxy connections out of the tunnel; if that fails,
            // only the protect callback keeps them out.
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "Cannot exclude self: " + e.getMessage());
        }
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor != null) {
            // Detaching gives up ownership so the plain int can be passed to the native bridge;
            // closeTun must close it later. When establish returns null, tunFd stays null and
            // startHev refuses to start.
            tunFd = descriptor.detachFd();
            Log.d(TAG, "TUN established, fd=" + tunFd);
        } else {
            Log.e(TAG, "TUN establish() returned null");
        }
    }

    public final void startXray() throws IOException, InterruptedException {
        SharedPreferences prefs = getSharedPreferences("vpnr_tv", MODE_PRIVATE);
        // An empty or missing UUID returns early, leaving xrayRunning false, which in turn blocks
        // startHev.
        String uuid = prefs.getString("linked_uuid", "");
        if (uuid == null) uuid = "";
        if (uuid.isEmpty()) {
            Log.e(TAG, "No UUID — cannot start Xray");
            return;
        }
        try {
            // Stops any earlier instance first, ignoring a failure when none is running, then
            // waits 300 ms before starting the new one.
            Vpnr.stopXray();
        } catch (Exception e) {
            // a failure here is ignored
        }
        Thread.sleep(300L);

        // Keeps quotes and backslashes in the UUID from breaking out of the JSON string
        String escapedUuid = uuid.replace("\\", "\\\\").replace("\"", "\\\"");
        // Sends the local SOCKS inbound to a VLESS outbound over TLS and also defines a direct
        // outbound. Port 10808 must match socks5.port in startHev.
        String rawConfig = "\n{\n  \"log\": {\"loglevel\": \"info\"},\n  \"inbounds\": [{\"listen\": \"127.0.0.1\", \"port\": 10808, \"protocol\": \"socks\", \"settings\": {\"udp\": true}, \"tag\": \"socks-in\"}],\n  \"outbounds\": [{\n    \"protocol\": \"vless\",\n    \"settings\": {\"vnext\": [{\"address\": \"203.0.113.10\", \"port\": 443, \"users\": [{\"id\": \""
                + escapedUuid
                + "\", \"encryption\": \"none\"}]}]},\n    \"streamSettings\": {\n      \"network\": \"xhttp\",\n      \"security\": \"tls\",\n      \"tlsSettings\": {\"serverName\": \"server.example\", \"allowInsecure\": false},\n      \"xhttpSettings\": {\n        \"path\": \"/cdn-assets\",\n        \"mode\": \"packet-up\",\n        \"extra\": {\n          \"xPaddingBytes\": \"100-1000\",\n          \"xPaddingObfsMode\": true,\n          \"xPaddingPlacement\": \"cookie\",\n          \"xPaddingMethod\": \"tokenish\",\n          \"xPaddingKey\": \"_dc\",\n          \"xPaddingHeader\": \"Cookie\"\n        }\n      }\n    },\n    \"tag\": \"proxy\"\n  }, {\"protocol\": \"freedom\", \"tag\": \"direct\"}]\n}\n";

        // Trims like trimIndent(): drops a blank first and last line and the common indent
        String[] lines = rawConfig.split("\r\n|\n|\r", -1);
        // For example, lines indented by 2 and 4 spaces give minIndent 2, so a 4-space line keeps
        // 2 spaces. Blank lines are ignored when finding the indent, and text that is entirely
        // blank uses 0.
        int minIndent = -1;
        for (String line : lines) {
            int indent = indentWidth(line);
            if (indent == line.length()) continue;
            if (minIndent < 0 || indent < minIndent) minIndent = indent;
        }
        if (minIndent < 0) minIndent = 0;

        StringBuilder config = new StringBuilder(rawConfig.length());
        int lastIndex = lines.length - 1;
        int added = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The raw text begins and ends with a newline, so splitting yields an empty first and
            // last element, and both are dropped.
            if ((i == 0 || i == lastIndex) && indentWidth(line) == line.length()) continue;
            if (added++ > 0) config.append('\n');
            // Math.min lets blank inner lines that are shorter than the indent become empty
            // instead of throwing.
            config.append(line.substring(Math.min(minIndent, line.length())));
        }

        File configFile = new File(getCacheDir(), "xray.json");
        FilesKt.writeText(configFile, config.toString(), StandardCharsets.UTF_8);
        // Registered before Xray starts, so its outbound sockets can be protected from the tunnel
        // through this service.
        Vpnr.setProtectFunc(this);
        Vpnr.startXray(configFile.getAbsolutePath());
        xrayRunning = true;
        Log.d(TAG, "Xray started, version=" + Vpnr.version());
    }

    // Number of leading whitespace characters; equals the length for a blank line
    private static int indentWidth(String line) {
        int i = 0;
        while (i < line.length()
                && (Character.isWhitespace(line.charAt(i)) || Character.isSpaceChar(line.charAt(i)))) {
            i++;
        }
        return i;
    }

    public final void startHev() throws IOException {
        // Requires both earlier stages to have succeeded; otherwise it logs both values and leaves
        // hevRunning false.
        if (xrayRunning && tunFd != null) {
            File configFile = new File(getCacheDir(), "hev.yml");
            // The socks5 address and port must match Xray's inbound, and the tunnel MTU and IPv4
            // must match establishTun.
            FilesKt.writeText(configFile,
                    "tunnel:\n  name: tun0\n  mtu: 1500\n  multi-queue: false\n  ipv4: 10.0.0.2\n\nsocks5:\n  address: 127.0.0.1\n  port: 10808\n  udp: 'udp'\n\nmisc:\n  connect-timeout: 5000\n  read-write-timeout: 60000\n  log-level: warn", StandardCharsets.UTF_8);
            TProxyService.INSTANCE.TProxyStartService(configFile.getAbsolutePath(), tunFd);
            hevRunning = true;
            Log.d(TAG, "Hev started");
            return;
        }
        Log.e(TAG, "Cannot start Hev: xray=" + xrayRunning + ", fd=" + tunFd);
    }

    // ── Notification ──────────────────────────────────────────────────────────

    public final void showNotification(String title, String body) {
        getSystemService(NotificationManager.class)
                .notify(NOTIFICATION_ID, buildNotification(title, body));
    }

    public final Notification buildNotification(String title, String body) {
        Intent stopIntent = new Intent(this, TvVpnService.class);
        stopIntent.setAction(ACTION_STOP);
        // The Stop action sends ACTION_STOP back to this service. FLAG_IMMUTABLE satisfies the
        // mutability flag that newer Android versions require, and UPDATE_CURRENT reuses the same
        // intent on each rebuild.
        PendingIntent stopPi = PendingIntent.getService(
                this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return b_2.b(this)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPi)
                .setOngoing(true)
                .build();
    }

    // ── Constants ─────────────────────────────────────────────────────────────

    private static final String TAG = "TvVpnService";
    public static final String ACTION_START = "com.soltanex.tv.START_VPN";
    public static final String ACTION_STOP = "com.soltanex.tv.STOP_VPN";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and volatile, so MainActivity can read it without binding while stopVpn clears it
     * from whichever thread runs the teardown.
     */
    public static volatile boolean running = false;

    @Override
    public final boolean protect(long fd) {
        // The long descriptor from the callback is narrowed to int for VpnService.protect, which
        // keeps that socket out of the tunnel.
        return protect((int) fd);
    }
}
