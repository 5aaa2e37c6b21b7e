/*
 * Turns a server share link into a ServerConfig in three stages: the URI scheme picks the
 * protocol, required URI parts and query parameters are read with an error thrown at the first
 * missing one, and an empty protocol-specific skeleton is built and then filled. VMESS and VLESS
 * fill a vnext entry, SHADOWSOCKS, SOCKS and TROJAN fill a servers entry, and CUSTOM and WIREGUARD
 * get no outbound, so only their remarks and subscription id are set. Stream settings are filled
 * for every config that has an outbound.
 */
package app.config;

import android.net.Uri;

import com.branoria.vpn_core_lib.setup.models.ProtocolType;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.branoria.vpn_core_lib.setup.models.XrayConfig;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.errors.ParseErrors;

/**
 * 使用 android.net.Uri 解析服务器分享链接,生成 ServerConfig
 */
public abstract class ServerConfigParser {
    //解析服务器配置
    public static ServerConfig parseServerConfig(String raw) {
        //获取 uri 原始地址
        Uri uri = Uri.parse(raw);
        //按 scheme 确定协议类型
        String scheme = uri.getScheme();
        String schemeName = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        ProtocolType protocolType = null;
        if (schemeName != null) {
            switch (schemeName) {
                case "vmess":
                    protocolType = ProtocolType.VMESS;
                    break;
                case "vless":
                    protocolType = ProtocolType.VLESS;
                    break;
                case "socks":
                    protocolType = ProtocolType.SOCKS;
                    break;
                case "ss":
                    protocolType = ProtocolType.SHADOWSOCKS;
                    break;
                // An empty scheme is accepted as CUSTOM, while an unknown scheme leaves
                // protocolType null.
                case "":
                    protocolType = ProtocolType.CUSTOM;
                    break;
                case "trojan":
                    protocolType = ProtocolType.TROJAN;
                    break;
                case "wireguard":
                    protocolType = ProtocolType.WIREGUARD;
                    break;
                default:
                    break;
            }
        }
        if (protocolType == null) throw ParseErrors.INVALID_PROTOCOL;
        // User info becomes the vnext user id for VMESS and VLESS and the password for the
        // servers-based protocols.
        String uuid = uri.getUserInfo();
        if (uuid == null) throw ParseErrors.MISSING_USER_INFO;
        String address = uri.getHost();
        if (address == null) throw ParseErrors.MISSING_HOST;
        // Android's Uri returns -1 when the link has no explicit port, and that -1 is stored as
        // is.
        int port = uri.getPort();
        // Every query parameter below is required for all protocols, even those that never use it,
        // so a trojan link without flow is rejected with MISSING_FLOW; the checks run in this
        // order, so the first missing one decides the error.
        String security = uri.getQueryParameter("security");
        if (security == null) throw ParseErrors.MISSING_SECURITY;
        String sni = uri.getQueryParameter("sni");
        if (sni == null) throw ParseErrors.MISSING_SNI;
        String fp = uri.getQueryParameter("fp");
        if (fp == null) throw ParseErrors.MISSING_FP;
        String pbk = uri.getQueryParameter("pbk");
        if (pbk == null) throw ParseErrors.MISSING_PBK;
        String sid = uri.getQueryParameter("sid");
        if (sid == null) throw ParseErrors.MISSING_SID;
        String type = uri.getQueryParameter("type");
        if (type == null) throw ParseErrors.MISSING_TYPE;
        String flow = uri.getQueryParameter("flow");
        if (flow == null) throw ParseErrors.MISSING_FLOW;
        // The fragment after # becomes the remarks.
        String fragment = uri.getFragment();
        if (fragment == null)  fragment = "Unknown";
        //按协议类型创建默认配置
        ServerConfig config;
        switch (protocolType) {
            case VMESS:
            case VLESS: {
                // The enum name lowercased gives the outbound protocol string, e.g. VLESS becomes
                // "vless".
                String protocol = protocolType.name().toLowerCase(Locale.ROOT);
                // One default user inside one vnext entry; the fill step below always edits index
                // 0 of both lists.
                List users = CollectionsKt.listOf(new XrayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(null,
                        null, null, 0, null, null, 63, null));
                List vnext = CollectionsKt.listOf(new XrayConfig.OutboundBean.OutSettingsBean.VnextBean(null, 0, users,
                        3, null));
                XrayConfig.OutboundBean.OutSettingsBean settings = new XrayConfig.OutboundBean.OutSettingsBean(vnext,
                        null, null, null, null, null, null, null, null, null, null, null, 4094, null);
                XrayConfig.OutboundBean.StreamSettingsBean streamSettings =
                        new XrayConfig.OutboundBean.StreamSettingsBean(null, null, null, null, null, null, null, null,
                                null, null, null, null, 4095, null);
                XrayConfig.OutboundBean outboundBean = new XrayConfig.OutboundBean(null, protocol, settings,
                        streamSettings, null, null, null, 113, null);
                config = new ServerConfig(0, protocolType, null, 0L, null, outboundBean, null, 93, null);
                break;
            }
            // These types get no outbound bean, so all outbound and stream filling below is
            // skipped for them.
            case CUSTOM:
            case WIREGUARD:
                config = new ServerConfig(0, protocolType, null, 0L, null, null, null, 125, null);
                break;
            case SHADOWSOCKS:
            case SOCKS:
            case TROJAN: {
                // SHADOWSOCKS gives "shadowsocks", SOCKS "socks" and TROJAN "trojan".
                String protocol = protocolType.name().toLowerCase(Locale.ROOT);
                // One default servers entry and no vnext, so only the servers fill step below
                // applies.
                List servers = CollectionsKt.listOf(new XrayConfig.OutboundBean.OutSettingsBean.ServersBean(null, null,
                        false, null, 0, 0, null, null, null, null, 1023, null));
                XrayConfig.OutboundBean.OutSettingsBean settings = new XrayConfig.OutboundBean.OutSettingsBean(null,
                        servers, null, null, null, null, null, null, null, null, null, null, 4093, null);
                XrayConfig.OutboundBean.StreamSettingsBean streamSettings =
                        new XrayConfig.OutboundBean.StreamSettingsBean(null, null, null, null, null, null, null, null,
                                null, null, null, null, 4095, null);
                XrayConfig.OutboundBean outboundBean = new XrayConfig.OutboundBean(null, protocol, settings,
                        streamSettings, null, null, null, 113, null);
                config = new ServerConfig(0, protocolType, null, 0L, null, outboundBean, null, 93, null);
                break;
            }
            // Reached only by a ProtocolType constant not listed above.
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Remarks are set for every protocol, including those without an outbound.
        config.setRemarks(fragment);
        // These null checks keep CUSTOM and WIREGUARD configs, which have no outbound, and
        // servers-based configs, which have no vnext, out of this step.
        if (config.getOutboundBean() != null &&
                config.getOutboundBean().getSettings() != null &&
                config.getOutboundBean().getSettings().getVnext() != null) {
            XrayConfig.OutboundBean.OutSettingsBean.VnextBean vnextBean =
                    config.getOutboundBean().getSettings().getVnext().get(0);
            if (vnextBean != null) {
                vnextBean.setAddress(address);
                vnextBean.setPort(port);
                vnextBean.getUsers().get(0).setId(uuid);
                // Only VLESS gets encryption "none" and the flow parameter; VMESS leaves both
                // untouched.
                if (config.getConfigType() == ProtocolType.VLESS) {
                    vnextBean.getUsers().get(0).setEncryption("none");

                    vnextBean.getUsers().get(0).setFlow(flow);
                }
            }
        }
        // Servers-based configs receive address, port and the user info as password; the flow is
        // not applied to them.
        if (config.getOutboundBean() != null &&
                config.getOutboundBean().getSettings() != null &&
                config.getOutboundBean().getSettings().getServers() != null) {
            XrayConfig.OutboundBean.OutSettingsBean.ServersBean serversBean =
                    config.getOutboundBean().getSettings().getServers().get(0);
            if (serversBean != null) {
                serversBean.setAddress(address);
                serversBean.setPort(port);
                serversBean.setPassword(uuid);
            }
        }
        // Runs for every config built with an outbound, since both outbound branches create stream
        // settings.
        if (config.getOutboundBean() != null &&
                config.getOutboundBean().getStreamSettings() != null) {
            // Transport settings are populated first because their return value is needed by the
            // TLS call.
            XrayConfig.OutboundBean.StreamSettingsBean streamSettings =
                    config.getOutboundBean().getStreamSettings();

            //返回值在 sni 为空白时作为 sni 使用
            String sniFallback = streamSettings.populateTransportSettings(type,
                    "none",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "none",
                    ""
            );
            // Security, fp, pbk and sid pass straight through from the link's query.
            streamSettings.populateTlsSettings(security,
                    false,
                    !StringsKt.isBlank(sni) ? sni : sniFallback,
                    fp,
                    "", pbk, sid, ""
            );
        }
        // A config whose subscription id is empty gets a random UUID string, so parsing the same
        // link twice yields two distinct ids.
        if (config.getSubscriptionId().length() == 0) {
            String randomId = UUID.randomUUID().toString();
            config.setSubscriptionId(randomId);
        }
        return config;
    }
}
