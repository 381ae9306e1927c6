/*
 * Robolectric tests that drive MainActivity against a local PairingServer, started anew by TvHost
 * before each test, through pairing, code replacement and expiry, server failure, connecting and
 * disconnecting, refused consent, stop and revoke, and unpairing by a long BACK. Helpers read view
 * text, visibility and the stored UUID; since the app's tasks change the screen later, steps wait
 * with TvHost.until and a limit in milliseconds. After each test the activity is destroyed before
 * the server shuts down.
 */
import static org.junit.Assert.*;

import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;

import com.soltanex.tv.MainActivity;
import com.soltanex.tv.R;
import com.soltanex.tv.TvVpnService;

import hev.htproxy.TProxyService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vpnr.Vpnr;

@RunWith(RobolectricTestRunner.class)
public class TvAppTest {

    private PairingServer server;
    private ActivityController<MainActivity> tv;

    @Before
    public void startServer() throws Exception {
        server = TvHost.startServer();
    }

    @After
    public void shutDown() {
        if (tv != null) tv.destroy();
        TvHost.shutDown(server);
    }

    private void launch(String uuid) {
        tv = Robolectric.buildActivity(MainActivity.class);
        // commit writes synchronously, so the UUID is stored before setup creates the activity;
        // null leaves the TV unpaired.
        if (uuid != null) tv.get().getPrefs().edit().putString(MainActivity.KEY_UUID, uuid).commit();
        tv.setup();
    }

    private String text(int id) {
        return TvHost.text(tv.get(), id);
    }

    private boolean shows(int id, int string) {
        return text(id).equals(tv.get().getString(string));
    }

    private boolean visible(int id) {
        return tv.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String uuid() {
        return tv.get().getPrefs().getString(MainActivity.KEY_UUID, null);
    }

    /** Waits for a code other than the old one and returns it. */
    private String newCode(String old) throws Exception {
        // The pattern matches six digits split by two spaces, as NewCodeTask shows them, e.g.
        // 000042 as "000  042"; requiring a change from old waits for a replacement rather than
        // the code already on screen.
        assertTrue(TvHost.until(() -> text(R.id.codeTextView).matches("\\d{3}  \\d{3}") && !text(R.id.codeTextView).equals(old), 10000));
        return text(R.id.codeTextView);
    }

    private void ok() {
        TvHost.press(tv.get(), KeyEvent.KEYCODE_DPAD_CENTER, false);
    }

    private void connect() throws Exception {
        ok();
        TvHost.answerConsent(tv.get(), true);
        assertTrue(TvHost.until(() -> shows(R.id.vpnStatusText, R.string.vpn_connected), 10000));
    }

    @Test
    public void unpairedStartShowsCodeQrAndCountdown() throws Exception {
        launch(null);
        // Dropping the double space gives the raw code that the link carries.
        String code = newCode(null).replace("  ", "");
        assertTrue(visible(R.id.pairingContainer) && !visible(R.id.vpnContainer));
        assertTrue(TvHost.scanQr(tv.get()).endsWith("link?code=" + code));
        // A 300 s ttl shows 5:00 first, then 4:59 and 4:58 about two seconds in, so 5000 ms leaves
        // room.
        assertTrue(TvHost.until(() -> text(R.id.timerTextView).equals("4:58"), 5000));
    }

    @Test
    public void linkingStoresTheUuidAndShowsTheVpnScreenWithTraffic() throws Exception {
        launch(null);
        newCode(null);
        // Posting the scanned link plays the phone's part, with a 1 GiB limit; the reply gives the
        // new account UUID.
        String uuid = new JSONObject(TvHost.post(TvHost.scanQr(tv.get()) + "&limit=1073741824")).getString("uuid");
        // Adds 1 MiB of use, so the VPN screen should show 1 MiB used of 1 GiB.
        TvHost.post(tv.get().getString(R.string.api_base_url) + "usage?uuid=" + uuid + "&bytes=1048576");
        assertTrue(TvHost.until(() -> visible(R.id.vpnContainer) && !visible(R.id.pairingContainer), 10000));
        assertEquals(uuid, uuid());
        // Built with the same Formatter and string resource, so the check holds in any locale.
        String traffic = tv.get().getString(R.string.traffic_limit,
                Formatter.formatFileSize(tv.get(), 1048576), Formatter.formatFileSize(tv.get(), 1073741824));
        assertTrue(TvHost.until(() -> text(R.id.vpnTrafficText).equals(traffic), 5000));
    }

    @Test
    public void okWhileUnpairedGivesANewCodeAndDropsTheOld() throws Exception {
        launch(null);
        String old = newCode(null);
        String oldLink = TvHost.scanQr(tv.get());
        ok();
        newCode(old);
        // The server still links the old code; the TV must have stopped polling it, so no UUID is
        // stored within 4 s.
        TvHost.post(oldLink);
        assertFalse(TvHost.until(() -> visible(R.id.vpnContainer), 4000));
        assertNull(uuid());
    }

    @Test
    public void shortLifetimeRunsOutIntoAFreshCode() throws Exception {
        // With a 2 s lifetime the first code runs out, and the nested newCode waits for a second,
        // different code.
        server.ttlSeconds = 2;
        launch(null);
        newCode(newCode(null));
    }

    @Test
    public void serverDownShowsAnErrorAndOkRetries() throws Exception {
        // Stopped before launch, so the very first code request fails; a new server on the same
        // address then lets OK retry.
        server.stop();
        launch(null);
        assertTrue(TvHost.until(() -> shows(R.id.codeTextView, R.string.server_error), 10000));
        assertTrue(shows(R.id.timerTextView, R.string.retry_hint));
        server = TvHost.startServer();
        ok();
        newCode(null);
    }

    @Test
    public void okConnectsWithTheStoredUuidThenOkDisconnects() throws Exception {
        // A quote and a backslash in the UUID test that xray.json escapes it: the id read back
        // below must equal the stored one.
        launch("id\"with\\quote");
        connect();
        TvVpnService service = TvHost.service.get();
        assertNotNull(org.robolectric.Shadows.shadowOf(service).getLastForegroundNotification());
        assertEquals(tv.get().getString(R.string.vpn_connected), TvHost.notification().extras.getString("android.title"));
        JSONObject xray = new JSONObject(Files.readString(new File(service.getCacheDir(), "xray.json").toPath()));
        assertEquals(uuid(), xray.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                .getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("id"));
        assertTrue(Vpnr.running && TProxyService.INSTANCE.running);
        // The fd's /proc link names the TUN file, whose temp name starts with tun.
        Path tun = Path.of("/proc/self/fd/" + service.tunFd);
        assertTrue(Files.readSymbolicLink(tun).toString().contains("tun"));

        ok();
        assertTrue(TvHost.until(() -> shows(R.id.vpnStatusText, R.string.vpn_disconnected), 10000));
        assertFalse(TvVpnService.running || Vpnr.running || TProxyService.INSTANCE.running);
        // Passes if the fd is closed or reused by a file not named tun.
        assertFalse(Files.exists(tun) && Files.readSymbolicLink(tun).toString().contains("tun"));
        assertNull(TvHost.notification());
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        launch("uuid");
        ok();
        assertTrue(TvHost.answerConsent(tv.get(), false));
        // Always false, so this only waits one second for anything started late.
        TvHost.until(() -> false, 1000);
        assertNull(TvHost.service);
        assertTrue(shows(R.id.vpnStatusText, R.string.vpn_disconnected));
        assertTrue(shows(R.id.vpnTrafficText, R.string.traffic_none));
    }

    @Test
    public void stopActionAndRevokingTearTheVpnDown() throws Exception {
        launch("uuid");
        connect();
        TvHost.pressStop(tv);
        assertFalse(TvVpnService.running || Vpnr.running);
        assertTrue(shows(R.id.vpnStatusText, R.string.vpn_disconnected));
        connect();
        // Called directly, as the system would on revoking the VPN.
        TvHost.service.get().onRevoke();
        assertFalse(TvVpnService.running || Vpnr.running || TProxyService.INSTANCE.running);
    }

    @Test
    public void longBackWhilePairedStopsTheVpnAndUnpairs() throws Exception {
        launch("uuid");
        connect();
        TvHost.press(tv.get(), KeyEvent.KEYCODE_BACK, true);
        assertTrue(TvHost.until(() -> !TvVpnService.running && !Vpnr.running, 5000));
        assertNull(uuid());
        newCode(null);
        assertTrue(visible(R.id.pairingContainer));
    }
}
