// Stand-in for the hev tun2socks core (a native library no registry serves): reads its config and keeps its running state; opens no connection.
package hev.htproxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TProxyService {

    public static final TProxyService INSTANCE = new TProxyService();

    public volatile boolean running;

    public void TProxyStartService(String configPath, int fd) throws IOException {
        Files.readString(Path.of(configPath));
        running = true;
    }

    public void TProxyStopService() {
        running = false;
    }
}
