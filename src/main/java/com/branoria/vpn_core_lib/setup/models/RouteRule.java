package com.branoria.vpn_core_lib.setup.models;

import java.util.List;

/**
 * A routing rule as the Dart side saves it (stored as JSON in the ROUTE store).
 */
public class RouteRule {
    private String id;
    private String name;
    private RuleTypes ruleType;
    private List<String> domain;
    private List<String> ip;
    private String port;

    public String getId() {
        return id;
    }

    public void setRuleType(RuleTypes ruleType) {
        this.ruleType = ruleType;
    }
}
