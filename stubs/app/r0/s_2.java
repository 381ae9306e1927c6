// Stand-in for the shrunk coroutine builders: launch a task on a plain JDK thread, cancel a job.
package r0;

import java.util.function.Consumer;

public final class s_2 {

    /** Starts the task as a child of the scope's job; the task posts its screen changes through that child. */
    public static M_2 h(q_2 scope, Consumer<V_2> task) {
        V_2 parent = (V_2) scope.i().g(p_2.b);
        V_2 job = new V_2(parent);
        job.thread = new Thread(() -> {
            try {
                task.accept(job);
            } catch (RuntimeException e) {
                if (!(parent instanceof b0_2)) parent.m(new N_2("Child failed", e, parent));
                throw e;
            } finally {
                parent.children.remove(job);
            }
        });
        job.thread.start();
        return job;
    }

    public static void a(M_2 job) {
        ((V_2) job).m(null);
    }
}
