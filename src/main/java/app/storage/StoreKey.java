/*
 * No-argument Kotlin function objects that open a named MMKV store: each of the thirteen shared
 * instances carries an index, and invoke maps that index to a store ID. SettingsStore passes these
 * instances to lazy holders, so a store is opened only when its holder is first read.
 */
package app.storage;

import com.tencent.mmkv.MMKV;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class StoreKey extends Lambda implements Function0 {
    public static final StoreKey userCountryStore = new StoreKey(0, 0);
    public static final StoreKey defaultRulesStore = new StoreKey(0, 1);
    public static final StoreKey externalAppsStore = new StoreKey(0, 2);
    public static final StoreKey mainStore = new StoreKey(0, 3);
    public static final StoreKey checkNewVersionStore = new StoreKey(0, 4);
    public static final StoreKey dnsServerStore = new StoreKey(0, 5);
    public static final StoreKey serverAffStore = new StoreKey(0, 6);
    public static final StoreKey serverConfigStore = new StoreKey(0, 7);
    public static final StoreKey routeStore = new StoreKey(0, 8);
    public static final StoreKey settingStore = new StoreKey(0, 9);
    public static final StoreKey subStore = new StoreKey(0, 10);
    public static final StoreKey userSubsStore = new StoreKey(0, 11);
    public static final StoreKey userInfoStore = new StoreKey(0, 12);

    /**
     * Chooses the store in invoke; it is fixed at construction, and each shared instance uses a
     * different value from 0 to 12.
     */
    public final int index;

    /**
     * arity is handed to Lambda as the function's parameter count; every instance here passes 0,
     * matching Function0.
     */
    public StoreKey(int arity, int index) {
        super(arity);
        this.index = index;
    }

    // Opens the MMKV instance that belongs to this key
    @Override
    public final Object invoke() {
        switch(index) {
            case 0:
                return MMKV.mmkvWithID("USER_COUNTRY");
            case 1:
                return MMKV.mmkvWithID("DEFAULT_RULES");
            case 2:
                return MMKV.mmkvWithID("EXTERNAL_APPS");
            case 3:
                return MMKV.mmkvWithID("MAIN");
            case 4:
                return MMKV.mmkvWithID("CHECK_NEW_VERSION_ROUTE_STORAGE");
            case 5:
                return MMKV.mmkvWithID("DNS_SERVER");
            case 6:
                return MMKV.mmkvWithID("SERVER_AFF");
            case 7:
                return MMKV.mmkvWithID("SERVER_CONFIG");
            case 8:
                return MMKV.mmkvWithID("ROUTE");
            case 9:
                return MMKV.mmkvWithID("SETTING");
            case 10:
                return MMKV.mmkvWithID("SUB");
            case 11:
                return MMKV.mmkvWithID("USER_SUBS");
            // Index 12 lands here, and so would any index outside 0 to 11, so an unexpected index
            // opens USER_INFO rather than failing.
            default:
                return MMKV.mmkvWithID("USER_INFO");
        }
    }
}
