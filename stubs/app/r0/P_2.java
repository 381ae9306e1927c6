// Stand-in for the shrunk plain job: a failing child cancels it (see s_2.h).
package r0;

public final class P_2 extends V_2 {

    public P_2(M_2 parent) {
        super(parent);
    }
}
