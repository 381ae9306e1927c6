// Stand-in for the shrunk job cancellation exception.
package r0;

import java.util.concurrent.CancellationException;

public final class N_2 extends CancellationException {

    public N_2(String message, Throwable cause, M_2 job) {
        super(message);
        initCause(cause);
    }
}
