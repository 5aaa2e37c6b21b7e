/*
 * Holds two constant integer arrays of attribute ids; final fixes only the array references, so
 * their elements can still be changed by any caller.
 */
package app.res;

/**
 * 样式属性 id 数组
 */
public abstract class ThemeAttrs {
    public static final int[] themeAttrs = {
            2130968737,
            2130968738,
            2130968739,
            2130968740,
            2130968741,
            2130968742,
            2130968743
    };

    public static final int[] styleAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968735,
            2130968744,
            2130968745,
            2130968746,
            2130968948
    };
}
