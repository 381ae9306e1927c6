// Stand-in for the Xray proxy core (a native library no registry serves): reads its config and keeps its running state; opens no connection.
package vpnr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Vpnr {

    public static volatile boolean running;
    private static volatile ProtectSocket protectFunc;

    public static void setProtectFunc(ProtectSocket func) {
        protectFunc = func;
    }

    public static void startXray(String configPath) throws IOException {
        Files.readString(Path.of(configPath));
        running = true;
    }

    public static void stopXray() {
        running = false;
    }

    public static String version() {
        return "stand-in";
    }
}
