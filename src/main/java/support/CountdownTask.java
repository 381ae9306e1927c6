package support;

import com.soltanex.tv.MainActivity;

import java.util.Locale;
import java.util.function.Consumer;

import r0.V_2;

/** Counts the current code's lifetime down to 0:00 once a second, then asks for a fresh code. */
public final class CountdownTask implements Consumer<V_2> {

    private final MainActivity activity;

    public CountdownTask(MainActivity activity, Object continuation) {
        this.activity = activity;
    }

    @Override
    public void accept(V_2 job) {
        try {
            for (int left = activity.currentCode.ttl; ; left--) {
                String shown = String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60);
                job.post(() -> activity.timerTextView.setText(shown));
                if (left <= 0) break;
                Thread.sleep(1000L);
            }
            job.post(activity::generateNewCode);
        } catch (InterruptedException e) {
            // cancelled: a new code or the VPN screen took over
        }
    }
}
