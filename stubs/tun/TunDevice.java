// Stand-in for the TUN device that VpnService.Builder.establish() opens on a phone (Robolectric's VpnService has
// no tunnel): open from construction until close().
package tun;

public final class TunDevice {
    public final String session;
    public volatile boolean open = true;

    public TunDevice(String session) {
        this.session = session;
    }

    public void close() {
        open = false;
    }
}
