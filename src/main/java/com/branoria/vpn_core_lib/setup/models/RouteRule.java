package com.branoria.vpn_core_lib.setup.models;

/**
 * A routing rule as the Dart side saves it (stored as JSON in the ROUTE store).
 */
public class RouteRule {
    private String id;
    private RuleTypes ruleType;
    private String domain;
    private String ip;
    private String port;

    public String getId() {
        return id;
    }

    public RuleTypes getRuleType() {
        return ruleType;
    }

    public String getDomain() {
        return domain;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public void setRuleType(RuleTypes ruleType) {
        this.ruleType = ruleType;
    }
}
