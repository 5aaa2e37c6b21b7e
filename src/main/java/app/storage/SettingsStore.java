/*
 * Static accessors over persistent key-value stores, each an MMKV instance opened lazily through
 * the Lazy holders at the end of the class. Lists are kept as Gson JSON arrays under fixed keys
 * and read back into new mutable ArrayLists, which are empty when the key is missing or blank.
 * Server configurations are stored as one JSON object per id in the SERVER_CONFIG store, while the
 * MAIN store keeps the ordered id list under ANG_CONFIGS. saveServerConfig writes both stores.
 */
package app.storage;

import com.google.gson.Gson;

import kotlin.Lazy;

import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import com.tencent.mmkv.MMKV;
import com.branoria.vpn_core_lib.setup.models.ExternalAppData;
import com.branoria.vpn_core_lib.setup.models.RouteRule;
import com.branoria.vpn_core_lib.setup.models.ServerConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import app.config.VpnServiceControl;

import kotlin.text.StringsKt;

public abstract class SettingsStore {

    public static MMKV getExternalAppsMmkv() {       return (MMKV) externalAppsStore.getValue(); }
    public static MMKV getMainMmkv() {
        return (MMKV) mainStore.getValue();
    }
    public static MMKV getRouteMmkv() { return (MMKV) routeStore.getValue(); }
    public static ServerConfig getServerConfig(String guid) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        // A blank id, such as one of only spaces, returns null before the config store is opened.
        if (StringsKt.isBlank(guid)) {
            return null;
        }

        MMKV mmkv = (MMKV) serverConfigStore.getValue();

        String unparseJson = mmkv != null ? mmkv.decodeString(guid) : null;
        // Missing and blank entries both map to null; otherwise Gson builds a ServerConfig from
        // the stored JSON.
        if (unparseJson == null || StringsKt.isBlank(unparseJson)) return null;
        return new Gson().fromJson(unparseJson, ServerConfig.class);
    }
    /**
     * Returns the saved ids in stored order as a freshly parsed list, so callers such as
     * saveServerConfig can modify it before writing it back.
     */
    public static ArrayList getConfigGuids() {
        MMKV mmkv = getMainMmkv();
        String json = mmkv != null ? mmkv.decodeString("ANG_CONFIGS") : null;

        ArrayList allGuids;
        if (json != null && !StringsKt.isBlank(json)) {
            allGuids = CollectionsKt.arrayListOf((Object[]) new Gson().fromJson(json, String[].class));
        } else {
            allGuids = new ArrayList<>();
        }
        return allGuids;
    }
    public static void removeExternalApp(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        List<ExternalAppData> temp = getExternalApps();
        Iterator<ExternalAppData> iter = temp.iterator();

        ExternalAppData found;
        // Linear search for the first entry whose package name equals packageName, compared
        // null-safely; any further entries with that name stay until later calls.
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
        // Storage is rewritten only when a match was found; otherwise the call changes nothing.
        if (data != null) {
            temp.remove(data);
            getExternalAppsMmkv().encode("SELECTED_EXTERNAL_APPS", new Gson().toJson(temp));
        }
    }
    public static String saveServerConfig(String guid, ServerConfig config) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        // A blank id means a new entry: the 36-character UUID text loses its four hyphens, leaving
        // a 32-character id.
        if (StringsKt.isBlank(guid)) {
            // The value is not used; reading it initialises VpnServiceControl
            Lazy holder = VpnServiceControl.settingStore;
            try {
                String uuid = UUID.randomUUID().toString();
                guid = StringsKt.replace(uuid, "-", "", false);
            } catch (Exception e) {
                e.printStackTrace();
                guid = "";
            }
        }

        MMKV mmkv = (MMKV) serverConfigStore.getValue();
        if (mmkv != null) {
            // The config is written under its id before the id list is updated; an existing id is
            // simply overwritten.
            mmkv.encode(guid, new Gson().toJson(config));
        }

        List<String> allGuids = getConfigGuids();
        // New ids go to the front, so the list runs newest first; an id already present keeps its
        // position and the list is not rewritten.
        if (!allGuids.contains(guid)) {
            allGuids.add(0, guid);
            MMKV mainMmkv = getMainMmkv();
            if (mainMmkv != null) {
                mainMmkv.encode("ANG_CONFIGS", new Gson().toJson(allGuids));
            }
        }

        // Returns the generated id when guid was blank, so the caller can find the saved entry.
        return guid;
    }

    public static ArrayList<ExternalAppData> getExternalApps() {
        String json = getExternalAppsMmkv().decodeString("SELECTED_EXTERNAL_APPS");
        ArrayList apps;
        if (json != null && !StringsKt.isBlank(json)) {
            apps = CollectionsKt.arrayListOf((Object[]) new Gson().fromJson(json, ExternalAppData[].class));
        } else {
            apps = new ArrayList<>();
        }
        return apps;
    }
    public static ArrayList<RouteRule> getRouteRules() {
        String json = getRouteMmkv().decodeString("SELECTED_ROUTE");
        ArrayList routes;
        if (json != null && !StringsKt.isBlank(json)) {
            routes = CollectionsKt.arrayListOf((Object[]) new Gson().fromJson(json, RouteRule[].class));
        } else {
            routes = new ArrayList<>();
        }
        return routes;
    }
    public static int getDnsServerIndex() {
        int index;
        // A missing value counts as cloudflare. Matching is exact and case-sensitive: "google"
        // gives 2 and "quad9" gives 3, while "Google" or any unknown name falls back to 1, the
        // same as cloudflare.
        String stored = ((MMKV) dnsServerStore.getValue()).decodeString("SELECTED_DNS_SERVER");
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
        String json = ((MMKV) defaultRulesStore.getValue()).decodeString("SELECT_ALL_DEFAULT_ROUTE_RULES");
        ArrayList rules;
        if (json != null && !StringsKt.isBlank(json)) {
            rules = CollectionsKt.arrayListOf((Object[]) new Gson().fromJson(json, RouteRule[].class));
        } else {
            rules = new ArrayList<>();
        }
        return rules;
    }

    /**
     * LazyKt.lazy with only an initializer is synchronized, so each store is opened at most once
     * even when several threads first use it together; the StoreKey passed in picks the store.
     */
    public static final Lazy mainStore = LazyKt.lazy(StoreKey.mainStore);
    public static final Lazy serverConfigStore = LazyKt.lazy(StoreKey.serverConfigStore);
    public static final Lazy serverAffStore = LazyKt.lazy(StoreKey.serverAffStore);

    static {
        // The holder for the SUB store is created but not kept
        LazyKt.lazy(StoreKey.subStore);
    }

    public static final Lazy routeStore = LazyKt.lazy(StoreKey.routeStore);
    public static final Lazy externalAppsStore = LazyKt.lazy(StoreKey.externalAppsStore);
    public static final Lazy settingStore = LazyKt.lazy(StoreKey.settingStore);
    public static final Lazy userCountryStore = LazyKt.lazy(StoreKey.userCountryStore);
    public static final Lazy userSubsStore = LazyKt.lazy(StoreKey.userSubsStore);
    public static final Lazy userInfoStore = LazyKt.lazy(StoreKey.userInfoStore);
    public static final Lazy checkNewVersionStore = LazyKt.lazy(StoreKey.checkNewVersionStore);
    public static final Lazy defaultRulesStore = LazyKt.lazy(StoreKey.defaultRulesStore);
    public static final Lazy dnsServerStore = LazyKt.lazy(StoreKey.dnsServerStore);
}
