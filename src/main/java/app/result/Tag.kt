/*
 * Declares the log tag as a compile-time constant.
 */
package app.result

const val TAG = "XrayVpn"
