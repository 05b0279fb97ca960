/*
 * Lists the three RKI protocol types, each carrying a string code identical to its constant name.
 */
package com.newland.rkl.config;

/**
 * Description: RKI协议类型
 */
public enum ProtocolType {

    NLRKI("NLRKI"),

    NLRKIV2("NLRKIV2"),

    FUTUREX("FUTUREX");

    private String code;

    ProtocolType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
