/*
 * Reads the device id, POSTs code?device=<id> to the pairing server, turns the reply into a
 * ConnectCode and builds the QR bitmap for its url through generateQrCode, then posts the screen
 * changes through the job. The success block sets currentCode first, since CountdownTask reads its
 * ttl, then starts the countdown and polling with that same code; an IO or JSON failure posts the
 * error screen instead. PollingTask and TrafficInfoTask also call request.
 */
package support;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.soltanex.tv.MainActivity;
import com.soltanex.tv.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import r0.V_2;

/** Asks the pairing server for a new code, shows it with its QR, then starts the countdown and polling. */
public final class NewCodeTask implements Consumer<V_2> {

    private final MainActivity activity;

    public NewCodeTask(MainActivity activity, Object continuation) {
        this.activity = activity;
    }

    @Override
    public void accept(V_2 job) {
        String deviceId = activity.getTvDeviceId();
        try {
            // Uri.encode keeps an id holding & or = from splitting the query.
            JSONObject reply = request("POST", activity, "code?device=" + Uri.encode(deviceId));
            ConnectCode code = new ConnectCode(
                    reply.getString("code"), deviceId, reply.getString("url"), reply.getInt("ttl"));
            Bitmap qr = activity.generateQrCode(code.url);
            // Split point for display: "482913" gives half 3 and shows "482  913"; an odd length
            // puts the extra digit in the second group.
            int half = code.code.length() / 2;
            job.post(() -> {
                activity.currentCode = code;
                activity.codeTextView.setText(code.code.substring(0, half) + "  " + code.code.substring(half));
                // Set back from the 40f that the error branch uses.
                activity.codeTextView.setTextSize(108f);
                activity.qrCodeImage.setImageBitmap(qr);
                activity.startCountdown();
                activity.startPolling(code);
            });
        } catch (IOException | JSONException e) {
            Log.e("VpnrTV", "No code from the server: " + e);
            job.post(() -> {
                activity.codeTextView.setText(R.string.server_error);
                activity.codeTextView.setTextSize(40f);
                activity.timerTextView.setText(R.string.retry_hint);
            });
        }
    }

    /** One request to the pairing server at api_base_url + path; a 404 throws FileNotFoundException. */
    static JSONObject request(String method, Context context, String path) throws IOException, JSONException {
        URL url = new URL(context.getString(R.string.api_base_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Other statuses of 400 and above also throw IOException here; a body that is not JSON
        // throws JSONException.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
