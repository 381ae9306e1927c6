// Stand-in for the shrunk coroutine scope: i() is its context.
package r0;

import a0.i_2;

public interface q_2 {

    i_2 i();
}
