/*
 * Drives a TV screen that shows one of two views: a pairing view with a code, QR image and
 * countdown, or, once a non-empty linked_uuid is stored in the private preferences file, a VPN
 * status view. That stored value decides which view onCreate shows, what the center or enter key
 * does, and whether a long back press unpairs. Work runs as tasks passed to s_2.h with this
 * activity's scope. The handles returned for the countdown, polling and traffic tasks are kept in
 * fields, so switching views or requesting a new code first passes the old handles to s_2.a.
 * Starting and stopping the VPN goes through intents to TvVpnService, whose static running flag
 * the status text reads.
 */
package com.soltanex.tv;

import a0.i_2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.r_2;

import b.c_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import f.k_2;

import kotlin.Lazy;
import kotlin.LazyKt;

import r0.M_2;
import r0.N_2;
import r0.P_2;
import r0.V_2;
import r0.b0_2;
import r0.p_2;
import r0.q_2;
import r0.s_2;

import support.ConnectCode;
import support.CountdownTask;
import support.MainActivityLambda;
import support.NewCodeTask;
import support.PollingTask;
import support.TrafficInfoTask;
import support.VpnStartedTask;
import support.VpnStoppedTask;

public final class MainActivity extends k_2 {

    /**
     * TvVpnService.startXray reads this same file and key directly, so both names must stay in
     * step with it.
     */
    private static final String PREFS_NAME = "vpnr_tv";
    public static final String KEY_UUID = "linked_uuid";
    public static final long POLL_INTERVAL_MS = 3000L;
    private static final String TAG = "VpnrTV";

    private final q_2 scope;

    // The scope's context gets a job of its own if it has none yet
    {
        i_2 context = B.c_2.C(t0.m_2.a, new b0_2(null));
        scope = new t0.c_2(context.g(p_2.b) == null ? context.d(new P_2(null)) : context);
    }

    /**
     * Computed on the first getTvDeviceId call and reused after that for the life of the activity.
     */
    private final Lazy<String> deviceIdDelegate = LazyKt.lazy(new MainActivityLambda(this, 0));

    private LinearLayout pairingContainer;
    public TextView codeTextView;
    public TextView timerTextView;
    private TextView instructionTextView;
    public ImageView qrCodeImage;

    private LinearLayout vpnContainer;
    public TextView vpnStatusText;
    public TextView vpnTrafficText;
    public TextView vpnHintText;

    public ConnectCode currentCode;

    /**
     * These are set only from s_2.h results and are never reset, so null here only means the task
     * was never launched.
     */
    private M_2 timerJob;
    private M_2 pollJob;
    private M_2 trafficJob;

    /**
     * Registered as a field so that it exists before the activity starts. The VPN starts only when
     * the consent dialog returns RESULT_OK; any other result leaves the status text as it was.
     */
    private final c_2 vpnPermissionLauncher =
            registerForActivityResult(new r_2(2), result -> {
                if (result.a == RESULT_OK) startVpn();
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterImmersiveMode();

        // Keeps the display awake so the code and countdown stay readable on the TV.
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // Pairing screen
        pairingContainer  = findViewById(R.id.pairingContainer);
        codeTextView      = findViewById(R.id.codeTextView);
        timerTextView     = findViewById(R.id.timerTextView);
        instructionTextView = findViewById(R.id.instructionTextView);
        qrCodeImage       = findViewById(R.id.qrCodeImage);

        // VPN screen
        vpnContainer      = findViewById(R.id.vpnContainer);
        vpnStatusText     = findViewById(R.id.vpnStatusText);
        vpnTrafficText    = findViewById(R.id.vpnTrafficText);
        vpnHintText       = findViewById(R.id.vpnHintText);

        // The views must be bound first, because both screens write to them and showPairingScreen
        // immediately requests a code.
        showCorrectScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the status after returning to the activity, for example from the consent
        // dialog or after the VPN was stopped from the service's notification.
        if (hasUuid()) updateVpnStatusUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lookup uses the same key the initializer checked. The initializer always adds a job,
        // so the exception only guards that invariant.
        M_2 job = (M_2) scope.i().g(p_2.b);
        if (job == null) {
            throw new IllegalStateException(
                    "Scope cannot be cancelled because it does not have a job: " + scope);
        }
        V_2 scopeJob = (V_2) job;
        scopeJob.m(new N_2(scopeJob.o(), null, scopeJob));
    }

    // ── Immersive mode ────────────────────────────────────────────────────────

    private void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be dropped while another window has focus, so they are set again
        // each time focus returns.
        if (hasFocus) enterImmersiveMode();
    }

    // ── Key events ────────────────────────────────────────────────────────────

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only applies while paired; while unpaired, the long press goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasUuid()) {
            unpair();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The same key toggles the VPN when paired and asks for a fresh code otherwise. It
                // is always consumed, and a held key acts once.
                if (event != null && event.getRepeatCount() > 0) return true;
                if (hasUuid()) toggleVpn();
                else generateNewCode();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Only a long press while paired is consumed here. A short press, or any back
                // press while unpaired, reaches the default handling.
                if (hasUuid()) {
                    if (event != null && event.isLongPress()) {
                        unpair();
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ── Routing ───────────────────────────────────────────────────────────────

    private void showCorrectScreen() {
        if (hasUuid()) {
            showVpnScreen();
        } else {
            showPairingScreen();
        }
    }

    private void showPairingScreen() {
        pairingContainer.setVisibility(View.VISIBLE);
        vpnContainer.setVisibility(View.GONE);
        instructionTextView.setVisibility(View.VISIBLE);
        instructionTextView.setText(R.string.instruction);

        // The traffic task belongs to the VPN screen, so its handle is released before a new
        // pairing code is requested.
        if (trafficJob != null) s_2.a(trafficJob);
        generateNewCode();
    }

    public void showVpnScreen() {
        pairingContainer.setVisibility(View.GONE);
        vpnContainer.setVisibility(View.VISIBLE);
        instructionTextView.setVisibility(View.GONE);

        // The pairing countdown and polling belong to the other screen, so their handles are
        // released before the status and traffic tasks run.
        if (timerJob != null)  s_2.a(timerJob);
        if (pollJob != null)   s_2.a(pollJob);

        updateVpnStatusUI();
        fetchTrafficInfo();
    }

    // ── UUID helpers ──────────────────────────────────────────────────────────

    public SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private boolean hasUuid() {
        // A missing or empty value counts as unpaired; startXray applies the same empty check
        // before building its config.
        String uuid = getPrefs().getString(KEY_UUID, null);
        return uuid != null && !uuid.isEmpty();
    }

    private void unpair() {
        // The VPN is stopped before the key is removed, so a running tunnel does not keep using
        // the credential of a device being unpaired.
        if (TvVpnService.running) stopVpn();
        getPrefs().edit().remove(KEY_UUID).apply();
        showPairingScreen();
    }

    // ── VPN control ───────────────────────────────────────────────────────────

    private void toggleVpn() {
        // Because running is static and volatile, this reads the service state without binding to
        // the service.
        if (TvVpnService.running) stopVpn();
        else requestVpnPermission();
    }

    private void requestVpnPermission() {
        // prepare returns null once consent has already been granted, so the service starts at
        // once. Otherwise, the consent intent goes to the launcher and startVpn runs from its
        // callback.
        Intent permissionIntent = VpnService.prepare(this);
        if (permissionIntent != null) {
            vpnPermissionLauncher.a(permissionIntent);
        } else {
            startVpn();
        }
    }

    private void startVpn() {
        // Shows a connecting state right away, because the service does its start work on a
        // separate thread and running cannot be trusted yet.
        vpnStatusText.setText(getString(R.string.vpn_connecting));
        vpnHintText.setText("");
        Intent intent = new Intent(this, TvVpnService.class);
        intent.setAction(TvVpnService.ACTION_START);
        D.b_2.i(this, intent);

        s_2.h(scope, new VpnStartedTask(this, null));
    }

    private void stopVpn() {
        Intent intent = new Intent(this, TvVpnService.class);
        intent.setAction(TvVpnService.ACTION_STOP);
        startService(intent);
        // The stop also runs on a service thread, so running may still be true when this reads it.
        updateVpnStatusUI();

        s_2.h(scope, new VpnStoppedTask(this, null));
    }

    public void updateVpnStatusUI() {
        if (TvVpnService.running) {
            vpnStatusText.setText(getString(R.string.vpn_connected));
            vpnHintText.setText(getString(R.string.vpn_hint_stop));
        } else {
            vpnStatusText.setText(getString(R.string.vpn_disconnected));
            vpnHintText.setText(getString(R.string.vpn_hint_start));
        }
    }

    // ── Traffic info ──────────────────────────────────────────────────────────

    private void fetchTrafficInfo() {
        if (trafficJob != null) s_2.a(trafficJob);
        trafficJob = s_2.h(scope, new TrafficInfoTask(this, null));
    }

    // ── Pairing ───────────────────────────────────────────────────────────────

    public void generateNewCode() {
        if (timerJob != null) s_2.a(timerJob);
        if (pollJob != null)  s_2.a(pollJob);

        // Resets the view to placeholders and a full five-minute timer before NewCodeTask supplies
        // the actual code.
        codeTextView.setText("—  —");
        codeTextView.setTextSize(108f);
        timerTextView.setText("5:00");
        instructionTextView.setText(R.string.instruction);

        s_2.h(scope, new NewCodeTask(this, null));
    }

    public void startCountdown() {
        // The handle is stored so that the next generateNewCode or showVpnScreen can release it.
        timerJob = s_2.h(scope, new CountdownTask(this, null));
    }

    public void startPolling(ConnectCode connectCode) {
        Log.d(TAG, "startPolling code=" + connectCode.code + " device=" + connectCode.deviceId);

        // Only the most recent handle is kept; generateNewCode releases it before any new code is
        // requested.
        pollJob = s_2.h(scope, new PollingTask(this, connectCode, null));
    }

    /**
     * Encodes the URL as a 512 by 512 QR matrix and copies it pixel by pixel, black for set
     * modules and white otherwise; RGB_565 is enough for two colours. Any encoding failure is
     * logged and returns null, so callers must handle a missing image.
     */
    public Bitmap generateQrCode(String url) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
            for (int x = 0; x < 512; x++)
                for (int y = 0; y < 512; y++)
                    bmp.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            return bmp;
        } catch (Exception e) {
            Log.e(TAG, "QR generation error: " + e.getMessage());
            return null;
        }
    }

    public String getTvDeviceId() {
        return deviceIdDelegate.getValue();
    }
}
