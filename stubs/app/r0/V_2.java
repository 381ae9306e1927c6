// Stand-in for the shrunk coroutine job: cancelling it cancels its children and interrupts its task's thread.
package r0;

import a0.i_2;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

public class V_2 extends i_2 implements M_2 {

    final List<V_2> children = new CopyOnWriteArrayList<>();
    private volatile boolean cancelled;
    Thread thread;

    public V_2(M_2 parent) {
        super(p_2.b);
        if (parent != null) {
            ((V_2) parent).children.add(this);
            cancelled = ((V_2) parent).cancelled;
        }
    }

    public void m(CancellationException cause) {
        cancelled = true;
        if (thread != null) thread.interrupt();
        for (V_2 child : children) child.m(cause);
    }

    public String o() {
        return "Job was cancelled";
    }

    /** Runs a screen change on the main thread, unless this job is cancelled by then. */
    public void post(Runnable change) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled) change.run();
        });
    }
}
