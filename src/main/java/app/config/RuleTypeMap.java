/*
 * Translates a RuleTypes constant's ordinal into a small case number for switching: BLOCK 1,
 * DIRECT 2, PROXY 3, and 0 for any other constant.
 */
package app.config;

import com.branoria.vpn_core_lib.setup.models.RuleTypes;

/**
 * RuleTypes 的 switch 映射表
 */
public abstract class RuleTypeMap {
    public static final int[] caseByOrdinal;

    static {
        int[] map = new int[RuleTypes.values().length];
        // A constant absent at run time raises NoSuchFieldError; catching it leaves that slot at 0
        // instead of failing class initialization.
        try {
            map[RuleTypes.BLOCK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[RuleTypes.DIRECT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[RuleTypes.PROXY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        caseByOrdinal = map;
    }
}
