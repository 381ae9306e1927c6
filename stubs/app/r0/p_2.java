// Stand-in for the shrunk Job key: b is the key a job stands under in a context.
package r0;

public final class p_2 {

    public static final p_2 b = new p_2();
}
