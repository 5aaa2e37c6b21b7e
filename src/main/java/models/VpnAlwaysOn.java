/*
 * Two-valued always-on VPN setting, Enabled or Disabled.
 */
package models;

public enum VpnAlwaysOn {
    Enabled, Disabled
}
