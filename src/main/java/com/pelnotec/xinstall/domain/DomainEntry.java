/*
 * Immutable pair of a probed domain and its check result, queued by DomainManager and drained for
 * reporting.
 */
package com.pelnotec.xinstall.domain;

public final class DomainEntry {
    public final String domain;
    public final CheckStatus status;

    public DomainEntry(String domain, CheckStatus status) {
        this.domain = domain;
        this.status = status;
    }
}
