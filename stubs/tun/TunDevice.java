// Stand-in for the TUN device that VpnService.Builder.establish() opens on a phone (Robolectric's VpnService has
// no tunnel): open from construction until close(), keeping the packages left out of it.
package tun;

import java.util.List;

public final class TunDevice {
    public final String session;
    public final List<String> disallowedApps;
    public volatile boolean open = true;

    public TunDevice(String session, List<String> disallowedApps) {
        this.session = session;
        this.disallowedApps = disallowedApps;
    }

    public void close() {
        open = false;
    }
}
