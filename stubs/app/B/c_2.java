// Stand-in for a shrunk library helper: joining coroutine contexts.
package B;

import a0.i_2;

public final class c_2 {

    public static i_2 C(i_2 a, i_2 b) {
        return a.d(b);
    }
}
