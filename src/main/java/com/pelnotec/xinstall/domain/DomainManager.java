/*
 * Chooses and persists the backend domain the SDK uses, testing candidates with an HTTP health
 * check. The static initializer seeds DomainConfig from the cached last-used domain or the
 * default. refresh runs a fixed fallback chain under stateLock, gated by needRecheck, which reset
 * re-arms. Each probe result is queued at most once per domain in pendingChecks. drainPending
 * hands those records out, and reportDomains posts the failed ones as JSON through StatReporter.
 * The chosen domain and the fetched domain list are kept in the "Xinstall" CacheStore.
 */
package com.pelnotec.xinstall.domain;

import android.text.TextUtils;
import android.util.Base64;

import com.pelnotec.xinstall.internal.net.StatReporter;
import com.pelnotec.xinstall.internal.util.CacheStore;
import com.pelnotec.xinstall.core.util.Log;
import com.pelnotec.xinstall.internal.util.SdkContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DomainManager {

    /**
     * Gate for refresh: while it is true, refresh does nothing; reset clears it and refresh sets
     * it again, so each reset allows at most one probing round.
     */
    public static volatile boolean needRecheck = true;

    private static final Object queueLock = new Object();
    /**
     * Check results waiting for drainPending, holding at most one entry per domain string; guarded
     * by queueLock.
     */
    private static final List<DomainEntry> pendingChecks = new LinkedList<>();
    /**
     * Domains already probed since the last reset; checkDomain skips them, so no domain is tested
     * twice in one round.
     */
    private static final Set<String> checkedDomains = new HashSet<>();
    /**
     * Counts probing rounds and is never reset in this class, so from the third refresh onward it
     * only re-arms needRecheck and probes nothing.
     */
    private static int retryCount = 0;
    /**
     * Joined in front of the domain when the health-check URL is built.
     */
    private static String prefix;

    static {
        // An empty or failed load returns null or "", and the default domain is used instead.
        String saved = loadLastUsedDomain();
        DomainConfig.setDomain(TextUtils.isEmpty(saved) ? DomainConfig.getDefaultDomain() : saved);
    }

    public static String getDomain() {
        return DomainConfig.getDomain();
    }

    public static void setPrefix(String prefix) {
        DomainManager.prefix = prefix;
    }

    private static boolean checkDomain(String domain) {
        if (domain == null || TextUtils.isEmpty(domain)) return false;

        // Marking the domain before probing stops later fallback stages from re-testing a failed
        // domain in the same round, for example a default domain that also appears in the cached
        // list.
        if (checkedDomains.contains(domain)) return false;
        checkedDomains.add(domain);

        // On success the domain becomes current and is saved as last used; the true result ends
        // the refresh chain.
        if (isDomainHealthy(domain)) {
            DomainConfig.setDomain(domain);
            saveLastUsedDomain(domain);
            addRecord(domain, CheckStatus.SUCCESS);
            return true;
        } else {
            addRecord(domain, CheckStatus.FAILED);
            return false;
        }
    }

    private static boolean anyDomainValid(List<String> domains) {
        if (domains == null || domains.isEmpty()) return false;
        for (String domain : domains) {
            // Stops at the first healthy domain, so later entries are neither probed nor recorded.
            if (checkDomain(domain)) return true;
        }
        return false;
    }

    private static void addRecord(String domain, CheckStatus status) {
        try {
            if (TextUtils.isEmpty(domain)) return;
            synchronized (queueLock) {
                // Keeps the first status recorded for a domain; later results for the same domain
                // are dropped until drainPending empties the queue.
                for (DomainEntry entry : pendingChecks) {
                    if (domain.equals(entry.domain)) return;
                }
                pendingChecks.add(new DomainEntry(domain, status));
            }
        } catch (Throwable ignored) {
        }
    }

    private static final Object stateLock = new Object();

    public static void refresh() {
        // Unlocked fast exit; the repeated check inside the lock covers a concurrent caller that
        // already started a round.
        if (needRecheck) return;
        synchronized (stateLock) {
            if (needRecheck) return;
            if (!needRecheck) {
                needRecheck = true;
                if (retryCount >= 2) {
                    needRecheck = true;
                } else {
                    // The chain runs with stateLock held, so other refresh and reset callers wait
                    // through each health check's 5 s connect and 5 s read timeouts.
                    retryCount++;
                    // 依次尝试：上次使用域名、缓存线上域名、默认域名、内置域名、CDN 域名；全部失败则回退
                    if (!checkDomain(loadLastUsedDomain())
                            && !anyDomainValid(loadCachedDomains())
                            && !checkDomain(DomainConfig.getDefaultDomain())
                            && !anyDomainValid(Arrays.asList(DomainConfig.getBackupDomains()))
                            && !anyDomainValid(fetchCdnDomains())) {
                        // All stages failed: DomainConfig falls back to its reset value, and that
                        // value is saved as last used.
                        DomainConfig.resetDomain();
                        saveLastUsedDomain(DomainConfig.getDomain());
                    }
                }
            }
            // Wakes any threads waiting on stateLock once a round ends or is skipped.
            stateLock.notifyAll();
        }
    }

    private static boolean isDomainHealthy(String domain) {
        if (TextUtils.isEmpty(domain)) return false;

        try {
            String url = prefix + "." + domain + "/xinstall/app/check/health";
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }

            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "XInstall-SDK");

            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Only HTTP 200 counts as healthy; any other code, including other 2xx codes, and any
            // exception give false.
            return responseCode == HttpURLConnection.HTTP_OK;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the first six characters and Base64-decodes the rest as UTF-8; text of six characters
     * or fewer, or invalid Base64, yields null.
     */
    private static String decodeObfuscated(String text) {
        try {
            if (!TextUtils.isEmpty(text) && text.length() > 6) {
                String base64Data = text.substring(6);
                byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                String result = new String(decodedBytes, "UTF-8");
                Log.debug("成功解码混淆的base64文本");
                return result;
            } else {
                Log.warn("混淆文本长度不足，无法解码");
                return null;
            }
        } catch (Exception e) {
            Log.warn("解码混淆base64失败: " + e.getMessage());
            return null;
        }
    }

    public static void reset() {
        synchronized (stateLock) {
            // Re-arms refresh and forgets which domains were probed; retryCount and pendingChecks
            // stay as they are.
            needRecheck = false;
            checkedDomains.clear();
        }
    }

    private static List<String> fetchCdnDomains() {
        HttpURLConnection connection = null;
        try {
            // Last fallback stage, with 3-second timeouts; the body lines are concatenated without
            // separators before decoding.
            String cdnUrl = DomainConfig.getCdnUrl();
            URL url = new URL(cdnUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "XInstall-SDK");

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                String obfuscatedText = response.toString();
                String decodedData = decodeObfuscated(obfuscatedText);

                if (!TextUtils.isEmpty(decodedData)) {
                    List<String> domains = parseDomains(decodedData);
                    // A successful fetch overwrites the cached online list, which the next refresh
                    // tries as its second stage.
                    cacheOnlineDomains(domains);
                    return domains;
                }
            }
        } catch (Exception e) {
            Log.warn("从CDN获取域名失败: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        // An empty list on any failure makes anyDomainValid return false.
        return new ArrayList<>();
    }

    private static List<String> parseDomains(String domainString) {
        List<String> domains = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(domainString)) return domains;
            // Example: " a.com, ,b.com " becomes ["a.com", "b.com"]; blank pieces are dropped
            // after trimming.
            String[] parts = domainString.split(",");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    domains.add(trimmed);
                }
            }
        } catch (Exception e) {
            Log.warn("解析域名字符串失败: " + e.getMessage());
        }
        return domains;
    }

    private static String loadLastUsedDomain() {
        try {
            CacheStore prefs = CacheStore.getInstance(SdkContext.context, "Xinstall");
            return prefs.get("last_used_domain");
        } catch (Exception e) {
            Log.warn("获取上次使用域名失败: " + e.getMessage());
        }
        return null;
    }

    private static void saveLastUsedDomain(String domain) {
        try {
            CacheStore prefs = CacheStore.getInstance(SdkContext.context, "Xinstall");
            prefs.put("last_used_domain", domain, 86400);
        } catch (Exception e) {
            Log.warn("保存上次使用域名失败: " + e.getMessage());
        }
    }

    private static List<String> loadCachedDomains() {
        try {
            CacheStore prefs = CacheStore.getInstance(SdkContext.context, "Xinstall");
            String domainsString = prefs.get("online_domains");
            if (!TextUtils.isEmpty(domainsString)) {
                // Unlike parseDomains, pieces are not trimmed; an empty piece in the middle stays
                // in the list and checkDomain rejects it.
                return Arrays.asList(domainsString.split(","));
            }
        } catch (Exception e) {
            Log.warn("获取缓存的线上域名失败: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    private static void cacheOnlineDomains(List<String> domains) {
        try {
            CacheStore prefs = CacheStore.getInstance(SdkContext.context, "Xinstall");
            StringBuilder domainsString = new StringBuilder();
            for (int i = 0; i < domains.size(); i++) {
                // Commas between entries let loadCachedDomains split the string back into a list.
                if (i > 0) domainsString.append(",");
                domainsString.append(domains.get(i));
            }
            prefs.put("online_domains", domainsString.toString(), 86400);
        } catch (Exception e) {
            Log.warn("缓存线上域名失败: " + e.getMessage());
        }
    }

    /**
     * Builds {"domainInfoList":[{"domain":…,"status":0},…]} from the entries and posts it with the
     * current epoch millis as a string; any Throwable, including a null list, is swallowed.
     */
    public static void reportDomains(String url, List<DomainEntry> entries, IdentityHashMap<String, String> headers) {
        try {
            List<Map<String, Object>> domainInfoList = new ArrayList<>();
            for (DomainEntry entry : entries) {
                // Only FAILED entries are sent, so a list without failures triggers no request.
                if (entry != null && entry.status == CheckStatus.FAILED) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("domain", entry.domain);
                    // The status goes out as its numeric code (0 for FAILED), not as its label.
                    info.put("status", entry.status.code);
                    domainInfoList.add(info);
                }
            }
            if (domainInfoList.isEmpty()) return;

            JSONObject root = new JSONObject();
            root.put("domainInfoList", new JSONArray(domainInfoList));
            String jsonBody = root.toString();

            StatReporter.setEnabled(false);
            StatReporter.report(url, headers, jsonBody, String.valueOf(System.currentTimeMillis()));
        } catch (Throwable ignored) {
        }
    }

    public static List<DomainEntry> drainPending() {
        synchronized (queueLock) {
            // Copies and clears under queueLock, so each queued record is handed out once and the
            // same domain can be queued again later.
            List<DomainEntry> snapshot = new ArrayList<>(pendingChecks);
            pendingChecks.clear();
            return snapshot;
        }
    }
}
