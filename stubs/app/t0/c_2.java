// Stand-in for the shrunk context scope: a scope over a given context.
package t0;

import a0.i_2;

import r0.q_2;

public final class c_2 implements q_2 {

    private final i_2 context;

    public c_2(i_2 context) {
        this.context = context;
    }

    @Override
    public i_2 i() {
        return context;
    }
}
