// Stand-in for the shrunk activity-result value: a is the result code.
package b;

public final class a_2 {

    public final int a;

    public a_2(int resultCode) {
        a = resultCode;
    }
}
