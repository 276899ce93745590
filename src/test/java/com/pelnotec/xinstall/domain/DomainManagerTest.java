/*
 * Tests DomainManager's domain selection, the state it saves in the CacheStore named "Xinstall",
 * and its failure report. Each refresh goes to a new XinstallBackend that is told which domains
 * are healthy and which ones the CDN lists. setUp zeroes DomainManager's private retryCount by
 * reflection and drains any pending results; tearDown closes every backend that was started.
 * checked() drains the pending results and keeps the domains that have one status, in the order
 * they were checked, which is how the tests see the order of attempts.
 */
package com.pelnotec.xinstall.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.pelnotec.xinstall.internal.util.CacheStore;
import com.pelnotec.xinstall.internal.util.SdkContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.XinstallBackend;

@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {

    /**
     * Read from DomainConfig, so the expectations follow it if the default domain changes.
     */
    private static final String DEFAULT = DomainConfig.getDefaultDomain();

    /**
     * Every backend a test starts, all closed in tearDown, including the first one of a two-pass
     * test.
     */
    private final List<XinstallBackend> backends = new ArrayList<>();
    private CacheStore cache;

    @Before
    public void setUp() throws Exception {
        SdkContext.context = RuntimeEnvironment.getApplication();
        // Opens the "Xinstall" preferences, from which the tests read last_used_domain and
        // online_domains after a refresh.
        cache = CacheStore.getInstance(SdkContext.context, "Xinstall");
        // refresh() runs at most two passes in a process; each test starts as a new process would.
        Field retryCount = DomainManager.class.getDeclaredField("retryCount");
        retryCount.setAccessible(true);
        retryCount.setInt(null, 0);
        // Discards results left behind by a previous test.
        DomainManager.drainPending();
    }

    @After
    public void tearDown() {
        backends.forEach(XinstallBackend::close);
    }

    /** One refresh pass against a back end with these healthy and CDN domains. */
    private XinstallBackend refresh(List<String> healthy, String... cdn) throws Exception {
        XinstallBackend backend = XinstallBackend.start(healthy, Arrays.asList(cdn));
        backends.add(backend);
        // DomainConfig reads xinstall.cdnUrl on every call, so each pass fetches the CDN list from
        // this backend's /cdn.
        System.setProperty("xinstall.cdnUrl", backend.url() + "/cdn");
        DomainManager.setPrefix(backend.url() + "/api");
        DomainManager.reset();
        DomainManager.refresh();
        return backend;
    }

    private static List<String> checked(CheckStatus status) {
        List<String> domains = new ArrayList<>();
        for (DomainEntry entry : DomainManager.drainPending()) {
            if (entry.status == status) domains.add(entry.domain);
        }
        return domains;
    }

    @Test
    public void aHealthySavedDomainWinsOverTheDefault() throws Exception {
        // Saved for a day (86400 s). Both the saved domain and the default are healthy, but only
        // the saved one gets checked, so it is tried first.
        cache.put("last_used_domain", "saved.example", 86400);
        refresh(List.of("saved.example", DEFAULT));
        assertEquals("saved.example", DomainManager.getDomain());
        assertEquals(List.of("saved.example"), checked(CheckStatus.SUCCESS));
    }

    @Test
    public void whenAllFailTheDomainGoesBackToTheDefaultAndIsSaved() throws Exception {
        // Starts from a domain that is not the default, so the test can see it reset.
        DomainConfig.setDomain("stale.example");
        refresh(List.of());
        assertEquals(DEFAULT, DomainManager.getDomain());
        assertEquals(DEFAULT, cache.get("last_used_domain"));
        // Expected order of attempts: the default first, then the backups in DomainConfig's order.
        // All of them fail because nothing is healthy and the CDN list is empty.
        List<String> failed = new ArrayList<>(List.of(DEFAULT));
        failed.addAll(Arrays.asList(DomainConfig.getBackupDomains()));
        assertEquals(failed, checked(CheckStatus.FAILED));
    }

    @Test
    public void theCdnListGivesTheFirstHealthyDomainAndIsTriedFirstNextTime() throws Exception {
        // The default and the backups are not healthy, so the CDN list is used. cdn1 is not
        // healthy either, so cdn2, the first healthy entry, is chosen. The whole CDN list is saved
        // as online_domains.
        refresh(List.of("cdn2.example"), "cdn1.example", "cdn2.example");
        assertEquals("cdn2.example", DomainManager.getDomain());
        assertEquals("cdn2.example", cache.get("last_used_domain"));
        assertEquals("cdn1.example,cdn2.example", cache.get("online_domains"));
        assertEquals(List.of("cdn2.example"), checked(CheckStatus.SUCCESS));

        // Second pass with an empty CDN list. The saved cdn2 is tried first and now fails, and
        // cdn1 from the saved online list wins even though the default is healthy too.
        refresh(List.of("cdn1.example", DEFAULT));
        assertEquals("cdn1.example", DomainManager.getDomain());
        assertEquals(List.of("cdn2.example"), checked(CheckStatus.FAILED));
    }

    @Test
    public void reportPostsOnlyTheFailedDomainsWithTheHeaders() throws Exception {
        // Only backup1 is healthy, so the default fails before backup1 succeeds. The report holds
        // just the failed default, with status 0.
        XinstallBackend backend = refresh(List.of("backup1.example"));
        IdentityHashMap<String, String> headers = new IdentityHashMap<>();
        headers.put("X-App-Key", "key-1");
        DomainManager.reportDomains(backend.url() + "/report", DomainManager.drainPending(), headers);

        assertEquals(1, backend.posts().size());
        XinstallBackend.Post post = backend.posts().get(0);
        assertEquals("/report", post.path);
        // Compared as parsed JSON, so key order and spacing in the body do not matter.
        assertEquals(JSON.parseObject("{\"domainInfoList\":[{\"domain\":\"" + DEFAULT + "\",\"status\":0}]}"),
                JSON.parseObject(post.body));
        assertEquals("key-1", post.headers.getFirst("X-App-Key"));
        // A timestamp header is sent alongside the caller's headers.
        assertTrue(post.headers.containsKey("timestamp"));
    }

    @Test
    public void reportSendsNothingWhenNoneFailed() throws Exception {
        XinstallBackend backend = refresh(List.of(DEFAULT));
        // Every check succeeds here, so reportDomains makes no POST.
        DomainManager.reportDomains(backend.url() + "/report", DomainManager.drainPending(), new IdentityHashMap<>());
        assertTrue(backend.posts().isEmpty());
    }

    @Test
    public void cacheStoreForgetsAValueOnceItsTimeRunsOut() {
        cache.put("key", "kept", 60);
        assertEquals("kept", cache.get("key"));
        // Zero seconds stores an expiry equal to the current time, and get treats now >= expiry as
        // expired, so the value reads back as null at once.
        cache.put("key", "gone", 0);
        assertNull(cache.get("key"));
        // An absent key has an expiry of 0, which is always in the past, so get returns null.
        assertNull(cache.get("never-put"));
    }
}
