/*
 * Parses share links into ServerConfig objects with ServerConfigParser and stores them through
 * SettingsStore, which is backed by MMKV. The parsing test walks a VLESS link with reality
 * security field by field, then a trojan link with empty query values. It then checks two rejected
 * links whose ParseErrors constants are compared by identity. The storage test clears MMKV, saves
 * configs under new and existing ids, checks the id order, and maps selected DNS names to indexes.
 */
package app.config;

import static org.junit.Assert.*;

import app.errors.ParseErrors;
import app.storage.SettingsStore;
import com.branoria.vpn_core_lib.setup.models.ProtocolType;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.branoria.vpn_core_lib.setup.models.XrayConfig.OutboundBean;
import com.tencent.mmkv.MMKV;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigParserTest {
    /**
     * Carries every reality parameter the parser needs; removing pbk triggers MISSING_PBK below.
     */
    static final String VLESS = "vless://uid-1@a.example:8443?security=reality&sni=s.example&fp=chrome&pbk=PK&sid=ab&type=tcp&flow=xtls-rprx-vision";

    @Test
    public void parsesLinks() {
        // The fragment after # becomes the remarks, percent-decoded, so My%20Server gives My
        // Server.
        ServerConfig c = ServerConfigParser.parseServerConfig(VLESS + "#My%20Server");
        assertEquals(ProtocolType.VLESS, c.getConfigType());
        assertEquals("My Server", c.getRemarks());
        assertEquals(36, c.getSubscriptionId().length());
        OutboundBean out = c.getOutboundBean();
        assertEquals("vless", out.getProtocol());
        OutboundBean.OutSettingsBean.VnextBean v = out.getSettings().getVnext().get(0);
        assertEquals("a.example", v.getAddress());
        assertEquals(8443, v.getPort());
        // The link gives no encryption value, yet the user's encryption reads back as none.
        assertEquals(Arrays.asList("uid-1", "none", "xtls-rprx-vision"), Arrays.asList(v.getUsers().get(0).getId(),
                v.getUsers().get(0).getEncryption(), v.getUsers().get(0).getFlow()));
        OutboundBean.StreamSettingsBean ss = out.getStreamSettings();
        assertEquals("tcp", ss.getNetwork());
        assertEquals("reality", ss.getSecurity());
        // The reality settings hold sni, fp, pbk and sid from the query.
        OutboundBean.StreamSettingsBean.TlsSettingsBean tls = ss.getRealitySettings();
        assertEquals(Arrays.asList("s.example", "chrome", "PK", "ab"),
                Arrays.asList(tls.getServerName(), tls.getFingerprint(), tls.getPublicKey(), tls.getShortId()));

        // Empty query values and no fragment: the remarks fall back to Unknown.
        c = ServerConfigParser.parseServerConfig("trojan://pw@t.example:2053?security=tls&sni=&fp=&pbk=&sid=&type=ws&flow=");
        assertEquals("Unknown", c.getRemarks());
        // Trojan fills the servers list with address, port and password in place of vnext.
        assertNull(c.getOutboundBean().getSettings().getVnext());
        assertEquals("t.example", c.getOutboundBean().getSettings().getServers().get(0).getAddress());
        assertEquals(2053, c.getOutboundBean().getSettings().getServers().get(0).getPort());
        assertEquals("pw", c.getOutboundBean().getSettings().getServers().get(0).getPassword());
        assertNotNull(c.getOutboundBean().getStreamSettings().getTlsSettings());

        // An http link is rejected with INVALID_PROTOCOL.
        expect(ParseErrors.INVALID_PROTOCOL, () -> ServerConfigParser.parseServerConfig("http://u@a.example:1"));
        expect(ParseErrors.MISSING_PBK, () -> ServerConfigParser.parseServerConfig(VLESS.replace("&pbk=PK", "")));
    }

    /**
     * Passes only if r throws exactly the expected ParseErrors instance; fail() raises an
     * AssertionError, which the catch does not take.
     */
    static void expect(ParseErrors expected, Runnable r) {
        try {
            r.run();
            fail();
        } catch (ParseErrors e) {
            assertSame(expected, e);
        }
    }

    @Test
    public void storesConfigsAndDns() {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        // Clears the main store so the id list starts empty.
        SettingsStore.getMainMmkv().clearAll();
        ServerConfig a = ServerConfigParser.parseServerConfig(VLESS + "#A");
        // Blank ids, whether empty or a space, each get a new 32-character id.
        String g1 = SettingsStore.saveServerConfig("", a);
        String g2 = SettingsStore.saveServerConfig(" ", ServerConfigParser.parseServerConfig(VLESS + "#B"));
        assertEquals(32, g1.length());
        // Saving under an existing id returns that same id.
        assertEquals(g1, SettingsStore.saveServerConfig(g1, a));
        // The id list holds the newer id first.
        assertEquals(Arrays.asList(g2, g1), SettingsStore.getConfigGuids());
        assertEquals("B", SettingsStore.getServerConfig(g2).getRemarks());
        assertEquals("a.example", SettingsStore.getServerConfig(g1).getOutboundBean().getSettings().getVnext().get(0).getAddress());

        MMKV dns = (MMKV) SettingsStore.dnsServerStore.getValue();
        // Null and unknown names both give index 1, the same as cloudflare; google and quad9 give
        // 2 and 3.
        String[] names = {null, "cloudflare", "google", "quad9", "other"};
        int[] index = {1, 1, 2, 3, 1};
        for (int i = 0; i < names.length; i++) {
            dns.encode("SELECTED_DNS_SERVER", names[i]);
            assertEquals(index[i], SettingsStore.getDnsServerIndex());
        }
    }
}
