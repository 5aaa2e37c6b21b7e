/*
 * Turns one ServerConfig, plus the saved route rules and DNS choice, into the JSON string the core
 * runs. build does all the work in one pass. It serializes the server's outbound with Gson and
 * tags it, appends two fixed outbounds, maps each RouteRule to a routing rule, then adds one DNS
 * server and one socks inbound. Settings are read from SettingsStore on every call, so each build
 * picks up the current values.
 */
package app.config;

import app.storage.SettingsStore;

import com.branoria.vpn_core_lib.setup.models.RouteRule;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The Xray config that the core runs: the server's outbound ("proxy") beside "direct" and "block", one field rule
 * per saved route rule, the chosen DNS server and a local socks inbound.
 */
public abstract class CoreConfig {
    // By SettingsStore.getDnsServerIndex(): 1 Cloudflare, 2 Google, 3 Quad9.
    private static final String[] DNS_SERVERS = {"1.1.1.1", "8.8.8.8", "9.9.9.9"};

    /**
     * The outboundTag values the rules use below match the tags set on these three outbounds, so
     * each rule points at one of them.
     */
    public static String build(ServerConfig server) {
        JsonObject proxy = new Gson().toJsonTree(server.getOutboundBean()).getAsJsonObject();
        proxy.addProperty("tag", "proxy");
        JsonArray outbounds = new JsonArray();
        outbounds.add(proxy);
        outbounds.add(outbound("direct", "freedom"));
        outbounds.add(outbound("block", "blackhole"));

        JsonArray rules = new JsonArray();
        for (RouteRule route : SettingsStore.getRouteRules()) {
            JsonObject rule = new JsonObject();
            rule.addProperty("type", "field");
            // A case outside 1 to 3 adds no outboundTag, so that rule names no outbound.
            switch (RuleTypeMap.caseByOrdinal[route.getRuleType().ordinal()]) {
                case 1:
                    rule.addProperty("outboundTag", "block");
                    break;
                case 2:
                    rule.addProperty("outboundTag", "direct");
                    break;
                case 3:
                    rule.addProperty("outboundTag", "proxy");
                    break;
            }
            // Null, empty and whitespace-only fields are left out. Domain and ip go in as
            // one-element arrays, and port goes in as a string.
            if (isSet(route.getDomain())) {
                rule.add("domain", list(route.getDomain()));
            }
            if (isSet(route.getIp())) {
                rule.add("ip", list(route.getIp()));
            }
            if (isSet(route.getPort())) {
                rule.addProperty("port", route.getPort());
            }
            rules.add(rule);
        }
        JsonObject routing = new JsonObject();
        routing.add("rules", rules);

        JsonObject dns = new JsonObject();
        dns.add("servers", list(DNS_SERVERS[SettingsStore.getDnsServerIndex() - 1]));

        JsonObject inbound = new JsonObject();
        inbound.addProperty("tag", "socks");
        inbound.addProperty("protocol", "socks");
        // Binding to loopback keeps the socks inbound reachable only from the device itself.
        inbound.addProperty("listen", "127.0.0.1");
        inbound.addProperty("port", 10808);
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);

        JsonObject config = new JsonObject();
        config.add("inbounds", inbounds);
        config.add("outbounds", outbounds);
        config.add("routing", routing);
        config.add("dns", dns);
        return config.toString();
    }

    private static JsonObject outbound(String tag, String protocol) {
        JsonObject outbound = new JsonObject();
        outbound.addProperty("tag", tag);
        outbound.addProperty("protocol", protocol);
        return outbound;
    }

    private static boolean isSet(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static JsonArray list(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }
}
