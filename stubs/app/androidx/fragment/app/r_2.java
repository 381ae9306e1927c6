// Stand-in for the shrunk "start an activity for its result" contract.
package androidx.fragment.app;

public final class r_2 {

    public r_2(int kind) {
    }
}
