package app.vpn.handler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.config.ServerConfigParser;
import app.storage.SettingsStore;
import app.vpn3.XrayVpnPlugin;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.renratec.vmv_android.MainActivity;
import com.tencent.mmkv.MMKV;
import io.flutter.plugin.common.BinaryMessenger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnSettingsChannelTest {
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A SynchronousExecutor makes any work the app enqueues run at once on the enqueuing
        // thread instead of a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The activity is set up before the messenger is read from
        // XrayVpnPlugin.flutterPluginBinding.
        Robolectric.buildActivity(MainActivity.class).setup();
        messenger = XrayVpnPlugin.flutterPluginBinding.getBinaryMessenger();
        MMKV.mmkvWithID("MAIN").clearAll();
    }

    // Sends a call and idles the main looper until the reply comes back from the IO thread.
    private BinaryMessenger.Reply send(String channel, String method, Object args) throws InterruptedException {
        BinaryMessenger.Reply reply = messenger.send(channel, method, args);
        // Each round idles the looper and then sleeps 5 ms. Up to 2000 rounds gives at least ten
        // seconds before the assertion below gives up.
        for (int i = 0; i < 2000 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(reply.done);
        return reply;
    }

    private Object call(String channel, String method, Object args) throws InterruptedException {
        return send(channel, method, args).value;
    }

    private String save(String remark, int port) {
        ServerConfig config = ServerConfigParser.parseServerConfig("vless://id@127.0.0.1:" + port
                + "?security=&sni=&fp=&pbk=&sid=&type=tcp&flow=#" + remark);
        return SettingsStore.saveServerConfig(config.getSubscriptionId(), config);
    }

    @Test
    public void pingsSavedServersAndSubscriptions() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port; the backlog is 50 and the socket is bound to
        // loopback only.
        try (ServerSocket open = new ServerSocket(0, 50, loopback)) {
            // Opened and closed straight away so that its port most likely refuses connections,
            // giving one reachable server and one unreachable server.
            ServerSocket closed = new ServerSocket(0, 50, loopback);
            closed.close();
            String up = save("up", open.getLocalPort());
            String down = save("down", closed.getLocalPort());
            Map<String, Boolean> expected = new HashMap<>();
            expected.put("up", true);
            expected.put("down", false);
            // ping-all-servers maps each saved server's remark to whether a connection succeeded.
            assertEquals(expected, call("vpn_settings", "ping-all-servers", null));
            assertEquals(true, call("vpn_settings", "ping-server", up));
            assertEquals(false, call("vpn_settings", "ping-server", down));
            // For a reachable server only a non-negative number is required, so the exact value is
            // not pinned. An unreachable server or a null id gives -1.
            assertTrue((Integer) call("vpn_settings", "ping-subscription", up) >= 0);
            assertEquals(-1, call("vpn_settings", "ping-subscription", down));
            assertEquals(-1, call("vpn_settings", "ping-subscription", null));
            assertTrue(send("vpn_settings", "no-such-method", null).notImplemented);
        }
    }

    @Test
    public void storeJobSavesSettingsReadByVpnControl() throws Exception {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("FIRST_VPN_START", false);
        settings.put("ASSETS_DIRECTORY", "/data/assets");
        // update-settings takes a map of keys. FIRST_VPN_START and ASSETS_DIRECTORY end up where
        // vpn_control and the SETTING store read them.
        assertNull(call("vpn_settings", "update-settings", settings));
        assertEquals(false, call("vpn_control", "get-is-first-vpn-start", null));
        assertEquals("/data/assets", MMKV.mmkvWithID("SETTING").decodeString("ASSETS_DIRECTORY"));
    }

    @Test
    public void logSettingsFlag() throws Exception {
        assertNull(call("log_settings", "enable-logs", null));
        assertEquals(true, call("log_settings", "get-logs-enabled", null));
        assertNull(call("log_settings", "disable-logs", null));
        assertEquals(false, call("log_settings", "get-logs-enabled", null));
        // A method the channel does not know is answered with notImplemented rather than an error.
        assertTrue(send("log_settings", "no-such-method", null).notImplemented);
    }
}
