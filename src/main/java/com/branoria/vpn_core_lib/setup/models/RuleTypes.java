package com.branoria.vpn_core_lib.setup.models;

/**
 * Where a route rule sends matching traffic.
 */
public enum RuleTypes {
    BLOCK, DIRECT, PROXY
}
