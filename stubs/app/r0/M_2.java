// Stand-in for the shrunk coroutine Job type.
package r0;

public interface M_2 {
}
