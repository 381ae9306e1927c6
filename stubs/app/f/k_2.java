// Stand-in for the shrunk activity base: android.app.Activity with the activity-result API.
package f;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.r_2;

import b.a_2;
import b.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class k_2 extends Activity {

    private final List<Consumer<a_2>> resultCallbacks = new ArrayList<>();

    public c_2 registerForActivityResult(r_2 contract, Consumer<a_2> callback) {
        int requestCode = resultCallbacks.size();
        resultCallbacks.add(callback);
        return input -> startActivityForResult(input, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Drops data; unknown request codes throw, where androidx passes them to super.
        resultCallbacks.get(requestCode).accept(new a_2(resultCode));
    }
}
