// Stand-in for the shrunk build's lazy value type (Kotlin's Lazy).
package Y;

public interface a_2 {
}
