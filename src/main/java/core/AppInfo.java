/*
 * One static slot for the package name, null until something assigns it.
 */
package core;

public final class AppInfo {
    public static String packageName;
}
