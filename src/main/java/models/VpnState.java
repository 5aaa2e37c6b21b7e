package models;

public enum VpnState {
    Unknown, Disable, Active, NoConfigFile;

    // The name Dart receives and the vpn_status broadcast carries.
    public final String value = name();
}
