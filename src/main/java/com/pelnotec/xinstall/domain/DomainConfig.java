package com.pelnotec.xinstall.domain;

/**
 * The domains DomainManager chooses from. The CDN URL is read from the system property
 * xinstall.cdnUrl, with CDN_URL as its default.
 */
public final class DomainConfig {

    private static final String DEFAULT_DOMAIN = "xinstall.example";
    private static final String[] BACKUP_DOMAINS = {"backup1.example", "backup2.example"};
    private static final String CDN_URL = "https://cdn.example/xinstall/domains";

    private static volatile String domain = DEFAULT_DOMAIN;

    public static String getDomain() {
        return domain;
    }

    public static void setDomain(String domain) {
        DomainConfig.domain = domain;
    }

    public static String getDefaultDomain() {
        return DEFAULT_DOMAIN;
    }

    public static String[] getBackupDomains() {
        return BACKUP_DOMAINS.clone();
    }

    public static String getCdnUrl() {
        return System.getProperty("xinstall.cdnUrl", CDN_URL);
    }

    public static void resetDomain() {
        domain = DEFAULT_DOMAIN;
    }
}
