// Stand-in for the shrunk supervisor job: a failing child does not cancel it (see s_2.h).
package r0;

public final class b0_2 extends V_2 {

    public b0_2(M_2 parent) {
        super(parent);
    }
}
