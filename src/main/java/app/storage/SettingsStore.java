package app.storage;

import json.JsonMapper;

import holders.AssetsHolder;

import android.support.v4.media.session.e_2;

import collections.ArrayHelpers;

import com.tencent.mmkv.MMKV;
import com.branoria.vpn_core_lib.setup.models.ExternalAppData;
import com.branoria.vpn_core_lib.setup.models.RouteRule;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import runtime.Intrinsics;

import app.config.VpnServiceControl;

import text.StringHelpers;

public abstract class SettingsStore {

    public static MMKV getExternalAppsMmkv() {       return (MMKV) externalAppsStore.getValue(); }
    public static MMKV getMainMmkv() {
        return (MMKV) mainStore.getValue();
    }
    public static MMKV getRouteMmkv() { return (MMKV) routeStore.getValue(); }
    /**
     * Returns null for a blank guid before the store is read. It also returns null when the store
     * is null or holds no usable JSON.
     */
    public static ServerConfig getServerConfig(String guid) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        if (StringHelpers.isBlank(guid)) {
            return null;
        }

        MMKV mmkv = (MMKV) serverConfigStore.getValue();

        String unparseJson = mmkv != null ? mmkv.c(guid) : null;
        if (unparseJson == null || StringHelpers.isBlank(unparseJson)) return null;
        return (ServerConfig) new JsonMapper().fromJson(ServerConfig.class, unparseJson);
    }
    /**
     * Always returns a fresh mutable list, empty when nothing usable is stored, so callers may add
     * to it.
     */
    public static ArrayList getConfigGuids() {
        MMKV mmkv = getMainMmkv();
        String json = mmkv != null ? mmkv.c("ANG_CONFIGS") : null;

        ArrayList allGuids;
        if (json != null && !StringHelpers.isBlank(json)) {
            allGuids = ArrayHelpers.toArrayList((Object[]) new JsonMapper().fromJson(String[].class, json));
        } else {
            allGuids = new ArrayList<>();
        }
        return allGuids;
    }
    /**
     * Only the first entry with a matching package name is removed. The list is written back only
     * when such an entry was found.
     */
    public static void removeExternalApp(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        List<ExternalAppData> temp = getExternalApps();
        Iterator<ExternalAppData> iter = temp.iterator();

        ExternalAppData found;
        while(true) {
            if (!iter.hasNext()) {
                found = null;
                break;
            }

            ExternalAppData element = iter.next();
            if (Intrinsics.areEqual(element.getPackageName(), packageName)) {
                found = element;
                break;
            }
        }

        ExternalAppData data = found;
        if (data != null) {
            temp.remove(data);
            getExternalAppsMmkv().d("SELECTED_EXTERNAL_APPS", new JsonMapper().toJson(temp));
        }
    }
    public static String saveServerConfig(String guid, ServerConfig config) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        // A blank guid is replaced by a random UUID without its dashes: 36 characters minus 4
        // dashes gives 32.
        if (StringHelpers.isBlank(guid)) {
            // The value is not used; reading it initialises VpnServiceControl
            AssetsHolder holder = VpnServiceControl.lazyHolder;
            try {
                String uuid = UUID.randomUUID().toString();
                guid = StringHelpers.replace(uuid, "-", "");
            } catch (Exception e) {
                e.printStackTrace();
                guid = "";
            }
        }

        // The config is written under the guid before the guid list is updated.
        MMKV mmkv = (MMKV) serverConfigStore.getValue();
        if (mmkv != null) {
            mmkv.d(guid, new JsonMapper().toJson(config));
        }

        List<String> allGuids = getConfigGuids();
        // A known guid is neither duplicated nor moved. A new one goes to the front, so the list
        // runs newest first.
        if (!allGuids.contains(guid)) {
            allGuids.add(0, guid);
            MMKV mmkv2 = getMainMmkv();
            if (mmkv2 != null) {
                mmkv2.d("ANG_CONFIGS", new JsonMapper().toJson(allGuids));
            }
        }

        // Returned so that callers who passed a blank guid learn the generated one.
        return guid;
    }

    /**
     * Like the other list readers, this gives a new list, empty when the stored value is absent or
     * blank.
     */
    public static ArrayList getExternalApps() {
        String json = getExternalAppsMmkv().c("SELECTED_EXTERNAL_APPS");
        ArrayList apps;
        if (json != null && !StringHelpers.isBlank(json)) {
            apps = ArrayHelpers.toArrayList((Object[]) new JsonMapper().fromJson(ExternalAppData[].class, json));
        } else {
            apps = new ArrayList<>();
        }
        return apps;
    }
    public static ArrayList getRouteRules() {
        String json = getRouteMmkv().c("SELECTED_ROUTE");
        ArrayList routes;
        if (json != null && !StringHelpers.isBlank(json)) {
            routes = ArrayHelpers.toArrayList((Object[]) new JsonMapper().fromJson(RouteRule[].class, json));
        } else {
            routes = new ArrayList<>();
        }
        return routes;
    }
    /**
     * The result is 1 to 3. A missing or unknown value falls back to 1, the same as cloudflare.
     */
    public static int getDnsServerIndex() {
        int index;
        String stored = ((MMKV) dnsServerStore.getValue()).c("SELECTED_DNS_SERVER");
        String dnsType = stored != null ? stored : "cloudflare";
        if (dnsType.equals("cloudflare")) {
            index = 1;
        } else if (dnsType.equals("google")) {
            index = 2;
        } else if (dnsType.equals("quad9")) {
            index = 3;
        } else {
            index = 1;
        }

        return index;
    }
    public static ArrayList getDefaultRouteRules() {
        String json = ((MMKV) defaultRulesStore.getValue()).c("SELECT_ALL_DEFAULT_ROUTE_RULES");
        ArrayList rules;
        if (json != null && !StringHelpers.isBlank(json)) {
            rules = ArrayHelpers.toArrayList((Object[]) new JsonMapper().fromJson(RouteRule[].class, json));
        } else {
            rules = new ArrayList<>();
        }
        return rules;
    }

    /**
     * Static initialisers run in textual order when the class is first used, so these are set
     * before any method body runs.
     */
    public static final AssetsHolder mainStore = e_2.s(StoreKey.mainStore);
    public static final AssetsHolder serverConfigStore = e_2.s(StoreKey.serverConfigStore);
    public static final AssetsHolder serverAffStore = e_2.s(StoreKey.serverAffStore);

    static {
        // The holder for the SUB store is created but not kept
        e_2.s(StoreKey.subStore);
    }

    public static final AssetsHolder routeStore = e_2.s(StoreKey.routeStore);
    public static final AssetsHolder externalAppsStore = e_2.s(StoreKey.externalAppsStore);
    public static final AssetsHolder settingStore = e_2.s(StoreKey.settingStore);
    public static final AssetsHolder userCountryStore = e_2.s(StoreKey.userCountryStore);
    public static final AssetsHolder userSubsStore = e_2.s(StoreKey.userSubsStore);
    public static final AssetsHolder userInfoStore = e_2.s(StoreKey.userInfoStore);
    public static final AssetsHolder checkNewVersionStore = e_2.s(StoreKey.checkNewVersionStore);
    public static final AssetsHolder defaultRulesStore = e_2.s(StoreKey.defaultRulesStore);
    public static final AssetsHolder dnsServerStore = e_2.s(StoreKey.dnsServerStore);
}
