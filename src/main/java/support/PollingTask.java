/*
 * Loops until interrupted: sleeps POLL_INTERVAL_MS, then GETs code/<code>?device=<id>. A non-empty
 * uuid posts a block that saves it under KEY_UUID and shows the VPN screen, and the loop ends; a
 * 404 also ends it quietly, while other IO or JSON errors are only logged and the next round tries
 * again.
 */
package support;

import android.net.Uri;
import android.util.Log;

import com.soltanex.tv.MainActivity;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.function.Consumer;

import r0.V_2;

/** Asks the server every POLL_INTERVAL_MS whether the code is linked; then stores the UUID and shows the VPN screen. */
public final class PollingTask implements Consumer<V_2> {

    private final MainActivity activity;
    private final ConnectCode code;

    public PollingTask(MainActivity activity, ConnectCode code, Object continuation) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void accept(V_2 job) {
        String path = "code/" + Uri.encode(code.code) + "?device=" + Uri.encode(code.deviceId);
        try {
            while (true) {
                Thread.sleep(MainActivity.POLL_INTERVAL_MS);
                try {
                    String uuid = NewCodeTask.request("GET", activity, path).optString("uuid");
                    // optString gives an empty string when the key is absent, so an unlinked code
                    // and a reply without uuid both mean another round.
                    if (!uuid.isEmpty()) {
                        job.post(() -> {
                            activity.getPrefs().edit().putString(MainActivity.KEY_UUID, uuid).apply();
                            activity.showVpnScreen();
                        });
                        return;
                    }
                } catch (FileNotFoundException e) {
                    return; // unknown or expired: the countdown asks for a fresh code
                } catch (IOException | JSONException e) {
                    Log.w("VpnrTV", "Polling failed, trying again: " + e);
                }
            }
        } catch (InterruptedException e) {
            // cancelled
        }
    }
}
