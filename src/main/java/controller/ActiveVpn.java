package controller;

public final class ActiveVpn {
    // Position of the server to run in SettingsStore.getConfigGuids() (newest first).
    public static int index;
}
