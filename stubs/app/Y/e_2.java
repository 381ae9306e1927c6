// Stand-in for the shrunk build's synchronized lazy value: the initializer runs once, on first a().
package Y;

import java.util.function.Supplier;

public final class e_2 implements a_2 {

    private Supplier<?> initializer;
    private Object value;

    public e_2(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object a() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
