// Stand-in for shrunk library helpers: joining coroutine contexts, writing a text file.
package B;

import a0.i_2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class c_2 {

    public static i_2 C(i_2 a, i_2 b) {
        return a.d(b);
    }

    public static void N(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
    }
}
