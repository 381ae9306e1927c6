// Stand-in for the Android host under Robolectric: the launcher, the services, the VPN consent dialog,
// the notification panel and the TV remote. ./start runs it: key names in, the screen out after each.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.soltanex.tv.MainActivity;
import com.soltanex.tv.R;
import com.soltanex.tv.TvVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Drives MainActivity through Robolectric from commands read on standard input. Each command
 * becomes a key press, a consent answer, a notification Stop or a POST of the QR link. After each
 * command, the main looper and queued service starts are advanced for a while, and then the screen
 * is printed. The static service controller is shared by until, pressStop and shutDown.
 */
@RunWith(RobolectricTestRunner.class)
public class TvHost {

    static ServiceController<TvVpnService> service;

    /** Starts the pairing stand-in where api_base_url points, and gives the TV its device id. */
    static PairingServer startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return new PairingServer(app.getString(R.string.api_base_url));
    }

    static void shutDown(PairingServer server) {
        if (service != null) service.destroy();
        service = null;
        server.stop();
    }

    /** Runs the main looper and the services until the condition holds or time is up; says whether it held. */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Android's part: one service instance gets every intent; it is destroyed once it stops itself.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(TvVpnService.class, intent).create();
                // Every start gets start id 1, and queued starts run only when until polls;
                // Android instead gives each start a new, increasing id.
                service.withIntent(intent).startCommand(0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    static void press(Activity activity, int keyCode, boolean longPress) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // A long press here is one down event carrying FLAG_LONG_PRESS. Android instead sends
        // repeated down events and sets that flag on a repeat.
        activity.dispatchKeyEvent(longPress ? KeyEvent.changeFlags(down, KeyEvent.FLAG_LONG_PRESS) : down);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Answers the VPN consent dialog, which the system remembers once allowed; false when none shows. */
    static boolean answerConsent(Activity activity, boolean allow) {
        var dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog == null) return false;
        if (allow) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(dialog.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Opens the notification panel over the app and presses Stop, whose intent goes to the service. */
    static void pressStop(ActivityController<?> tv) throws InterruptedException {
        tv.pause();
        RuntimeEnvironment.getApplication().startService(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        until(() -> !TvVpnService.running, 5000);
        tv.resume();
    }

    static String scanQr(Activity activity) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrCodeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    static String post(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        return new String(connection.getInputStream().readAllBytes());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String screen(Activity tv) {
        String shown = tv.findViewById(R.id.pairingContainer).getVisibility() == View.VISIBLE
                ? "[pairing] " + text(tv, R.id.codeTextView) + " | " + text(tv, R.id.timerTextView) + " | QR "
                        + (((ImageView) tv.findViewById(R.id.qrCodeImage)).getDrawable() != null) + "\n  " + text(tv, R.id.instructionTextView)
                : "[vpn] " + text(tv, R.id.vpnStatusText) + " | " + text(tv, R.id.vpnTrafficText) + "\n  " + text(tv, R.id.vpnHintText);
        if (shadowOf(tv).peekNextStartedActivityForResult() != null) shown += "\n[dialog] allow the VPN? (allow / deny)";
        Notification notification = notification();
        return notification == null ? shown : shown + "\n[notification] " + notification.extras.getString(Notification.EXTRA_TITLE) + " (stop)";
    }

    @Test
    public void run() throws Exception {
        PairingServer server = startServer();
        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader keys = new BufferedReader(new InputStreamReader(System.in));
        for (String line = "wait 2"; line != null && !line.equals("quit"); line = keys.readLine()) {
            String[] words = line.trim().split("\\s+");
            long millis = 1500;
            switch (words[0]) {
                case "ok": press(tv.get(), KeyEvent.KEYCODE_DPAD_CENTER, false); break;
                case "back": press(tv.get(), KeyEvent.KEYCODE_BACK, false); break;
                case "back-long": press(tv.get(), KeyEvent.KEYCODE_BACK, true); break;
                case "allow": case "deny": if (!answerConsent(tv.get(), words[0].equals("allow"))) System.out.println("no dialog"); break;
                case "stop": if (notification() != null) pressStop(tv); break;
                case "link": System.out.println("phone: " + post(scanQr(tv.get()))); break;
                case "wait": millis = Long.parseLong(words[1]) * 1000; break;
                default: System.out.println("keys: ok back back-long allow deny stop link, wait N, quit"); continue;
            }
            until(() -> false, millis);
            if (tv.get().isFinishing()) {
                System.out.println("(the app closed; opened again from the launcher)");
                tv.destroy();
                tv = Robolectric.buildActivity(MainActivity.class).setup();
                until(() -> false, millis);
            }
            System.out.println(screen(tv.get()) + "\n>");
        }
        tv.destroy();
        shutDown(server);
    }
}
