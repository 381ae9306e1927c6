// Stand-in for the VPN device under Robolectric: detachFd() hands out the TUN's fd, adoptFd(fd) takes it back.

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {

    /** Detached descriptors by fd: kept referenced, so that no cleaner closes an fd that the app owns. */
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        detached.put(getFd(), descriptor);
        return getFd();
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        return detached.remove(fd);
    }
}
