/*
 * Loops until interrupted: each round reads the stored UUID, GETs traffic?uuid=<uuid>, formats the
 * byte counts with Formatter, posts the text to vpnTrafficText and sleeps 30 s. Any IO or JSON
 * failure, a 404 included, shows traffic_none for that round, and the next round tries again.
 */
package support;

import android.net.Uri;
import android.text.format.Formatter;

import com.soltanex.tv.MainActivity;
import com.soltanex.tv.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.function.Consumer;

import r0.V_2;

/** Shows the account's traffic from the server on the VPN screen, again every 30 s until cancelled. */
public final class TrafficInfoTask implements Consumer<V_2> {

    private final MainActivity activity;

    public TrafficInfoTask(MainActivity activity, Object continuation) {
        this.activity = activity;
    }

    @Override
    public void accept(V_2 job) {
        try {
            while (true) {
                String uuid = activity.getPrefs().getString(MainActivity.KEY_UUID, "");
                String text;
                try {
                    JSONObject traffic = NewCodeTask.request("GET", activity, "traffic?uuid=" + Uri.encode(uuid));
                    String used = Formatter.formatFileSize(activity, traffic.getLong("used"));
                    long limit = traffic.getLong("limit");
                    // A limit above zero picks traffic_limit with used and limit, e.g. 1048576 of
                    // 1073741824 bytes; a limit of 0 or less shows used alone.
                    text = limit > 0
                            ? activity.getString(R.string.traffic_limit, used, Formatter.formatFileSize(activity, limit))
                            : activity.getString(R.string.traffic, used);
                } catch (IOException | JSONException e) {
                    text = activity.getString(R.string.traffic_none);
                }
                // Effectively final copy of text, which the lambda needs because text is assigned
                // in two branches.
                String shown = text;
                job.post(() -> activity.vpnTrafficText.setText(shown));
                Thread.sleep(30_000L);
            }
        } catch (InterruptedException e) {
            // cancelled: the VPN screen was left
        }
    }
}
