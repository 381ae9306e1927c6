// Stand-in for the shrunk activity-result launcher: a(input) starts the activity for its result.
package b;

import android.content.Intent;

public interface c_2 {

    void a(Intent input);
}
