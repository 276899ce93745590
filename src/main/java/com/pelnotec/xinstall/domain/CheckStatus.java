/*
 * Outcome of a domain health probe; DomainManager puts the numeric code into its reports.
 */
package com.pelnotec.xinstall.domain;

public enum CheckStatus {
    FAILED(0, "失败"),
    SUCCESS(1, "成功");

    final int code;
    private final String label;

    CheckStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
