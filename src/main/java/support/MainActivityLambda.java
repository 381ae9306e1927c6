/*
 * Supplies the TV's ANDROID_ID as a Kotlin Function0, read from Settings.Secure through the
 * activity's content resolver whenever invoke runs.
 */
package support;

import android.provider.Settings;

import com.soltanex.tv.MainActivity;

import kotlin.jvm.functions.Function0;

/** The activity's deferred value: the TV's device id (Settings.Secure ANDROID_ID). */
public final class MainActivityLambda implements Function0<String> {

    private final MainActivity activity;

    public MainActivityLambda(MainActivity activity, int which) {
        this.activity = activity;
    }

    @Override
    public String invoke() {
        // Nothing is cached here, so every call queries the resolver again.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
