/*
 * Each shared instance is a no-argument function that opens the MMKV key-value store selected by
 * its kind number, so callers hold a MmkvStore and call invoke() to get the store. Kinds 2 and 4,
 * and any other unlisted kind, all open the same "SETTING" store.
 */
package app.config;

import com.tencent.mmkv.MMKV;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MmkvStore extends Lambda implements Function0 {

    public final int kind;

    public MmkvStore(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    public static final MmkvStore mainStore = new MmkvStore(0, 0);
    public static final MmkvStore dnsServerStore = new MmkvStore(0, 1);
    public static final MmkvStore settingStore = new MmkvStore(0, 2);
    public static final MmkvStore serverRawStore = new MmkvStore(0, 3);
    public static final MmkvStore settingAltStore = new MmkvStore(0, 4);

    /**
     * The store is looked up on every call rather than held in a field; kind 4 has no case of its
     * own and reaches the default branch.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MMKV.mmkvWithID("MAIN");
            case 1:
                return MMKV.mmkvWithID("DNS_SERVER");
            case 2:
                return MMKV.mmkvWithID("SETTING");
            case 3:
                return MMKV.mmkvWithID("SERVER_RAW");
            default:
                return MMKV.mmkvWithID("SETTING");
        }
    }
}
