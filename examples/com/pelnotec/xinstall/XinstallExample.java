/*
 * Runs the xinstall domain selection and the OAID suppliers under Robolectric and prints what each
 * one gives. The first half starts an XinstallBackend with the healthy and CDN domain lists taken
 * from system properties, points the CDN URL and API prefix at it, and runs one refresh. It then
 * prints the chosen domain, drains the per-domain check results, and posts them to the backend's
 * /report path. The second half puts every vendor's OAID service, provider and package on the
 * device, all holding one oaid value. It then asks each supplier whether it is supported and reads
 * its OAID on a worker thread while the main looper is pumped. installDevice and offMainThread are
 * public and static so that DeviceIdSupplierTest can reuse them.
 */
package com.pelnotec.xinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.id.impl.IdProviderImpl;
import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.LenovoDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.MeizuDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.MsaDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.MsaOaidSupplier;
import com.pelnotec.xinstall.deviceid.NubiaDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.OppoDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.SamsungDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.VivoDeviceIdSupplier;
import com.pelnotec.xinstall.deviceid.XiaomiDeviceIdSupplier;
import com.pelnotec.xinstall.domain.DomainEntry;
import com.pelnotec.xinstall.domain.DomainManager;
import com.pelnotec.xinstall.internal.util.SdkContext;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import standin.VendorIdBinder;
import standin.VendorIdProvider;
import standin.XinstallBackend;

/**
 * Does the caller's part for the xinstall SDK parts (see README): domain failover and its report
 * against the back-end stand-in, given -Dhealthy and -Dcdn, then each OAID supplier on a
 * stand-in device that holds -Doaid.
 */
@RunWith(RobolectricTestRunner.class)
public class XinstallExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set first, as SdkContext expects of the SDK's caller, before any SDK code reads the
        // application context.
        SdkContext.context = app;
        // list turns each comma-separated property into a list, so -Dhealthy=a.example,b.example
        // gives [a.example, b.example] and an unset property gives an empty list.
        try (XinstallBackend backend = XinstallBackend.start(list("healthy"), list("cdn"))) {
            // DomainConfig.getCdnUrl reads this property on every call, so the value takes effect
            // for the refresh that follows.
            System.setProperty("xinstall.cdnUrl", backend.url() + "/cdn");
            DomainManager.setPrefix(backend.url() + "/api");
            DomainManager.reset();
            DomainManager.refresh();
            System.out.println("domain: " + DomainManager.getDomain());

            // drainPending hands over the check results; DomainManagerTest also calls it to
            // discard leftovers. The same list is used here for both the printout and the report.
            List<DomainEntry> entries = DomainManager.drainPending();
            for (DomainEntry entry : entries) {
                System.out.println("checked " + entry.domain + ": " + entry.status);
            }
            IdentityHashMap<String, String> headers = new IdentityHashMap<>();
            headers.put("X-App-Key", "example-app-key");
            // DomainManagerTest expects only FAILED entries to be posted, and no POST at all when
            // none failed. The line below may therefore print nothing.
            DomainManager.reportDomains(backend.url() + "/report", entries, headers);
            // Only the first body the backend received is printed.
            System.out.println("report received: "
                    + (backend.posts().isEmpty() ? "nothing" : backend.posts().get(0).body));
        }

        // -Doaid may be unset. In that case null goes to installDevice, and the services and
        // providers hold null.
        String oaid = System.getProperty("oaid");
        installDevice(app, oaid);
        // One supplier for each vendor set up by installDevice. Only OppoDeviceIdSupplier takes
        // the context when it is constructed.
        DeviceIdSupplier[] suppliers = {
                new LenovoDeviceIdSupplier(), new SamsungDeviceIdSupplier(), new OppoDeviceIdSupplier(app),
                new MsaDeviceIdSupplier(), new MsaOaidSupplier(), new MeizuDeviceIdSupplier(),
                new VivoDeviceIdSupplier(), new NubiaDeviceIdSupplier(), new XiaomiDeviceIdSupplier()};
        for (DeviceIdSupplier supplier : suppliers) {
            // getOAID runs through offMainThread because a bound service's binder arrives on the
            // main thread (see BinderWaiter), which has to keep running while the read waits.
            System.out.println(supplier.getClass().getSimpleName() + ": supported=" + supplier.isSupported()
                    + " oaid=" + offMainThread(() -> supplier.getOAID(app)));
        }
    }

    /** A device with each vendor's OAID service, package and provider, all holding oaid. */
    public static void installDevice(Application app, String oaid) {
        // Each row holds the intent action (null for a bind by component alone), the package, the
        // service class, and the interface name passed to VendorIdBinder with the oaid.
        String[][] services = {
                {null, "com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService", "com.zui.deviceidservice.IDeviceidInterface"},
                {null, "com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService", "com.samsung.android.deviceidservice.IDeviceIdService"},
                {"action.com.heytap.openid.OPEN_ID_SERVICE", "com.heytap.openid", "com.heytap.openid.IdentifyService", "com.heytap.openid.IOpenID"},
                {"com.bun.msa.action.bindto.service", "com.mdid.msa", "com.mdid.msa.service.MsaIdService", "com.bun.lib.MsaIdInterface"}};
        for (String[] service : services) {
            ComponentName component = new ComponentName(service[1], service[2]);
            // Robolectric hands back this binder when bindService is called with an intent equal
            // to this one, meaning the same action (or none) and the same component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(service[0]).setComponent(component), component, new VendorIdBinder(service[3], oaid));
        }
        for (String authority : new String[]{"com.meizu.flyme.openidsdk", "com.vivo.vms.IdProvider", "cn.nubia.identity"}) {
            // Registers a VendorIdProvider under each of these content authorities, so queries to
            // them are answered with the oaid.
            ContentProviderController.of(new VendorIdProvider(oaid)).create(authority);
        }
        // Static, so the value outlives this call. DeviceIdSupplierTest clears it in setUp so that
        // it does not carry over into later tests.
        IdProviderImpl.oaid = oaid;
        // Only these two packages are installed. DeviceIdSupplierTest shows that both MSA
        // suppliers give "" once com.mdid.msa is removed.
        for (String packageName : new String[]{"com.mdid.msa", "com.heytap.openid"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Sets a signature on the app's own package info held by the shadow package manager, so
        // any code that reads the app's signatures finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
    }

    /** Runs call on another thread while the main looper delivers the service connections. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        // The call runs on a new thread. This thread, which owns the main looper, idles that
        // looper every 10 ms so that queued service connections get delivered. Blocking on
        // task.get alone would leave BinderWaiter waiting its full five seconds.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If call threw, get rethrows that failure wrapped in an ExecutionException.
        return task.get();
    }

    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        // An empty or unset property gives List.of() and not a list holding one empty string,
        // which is what split would return.
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
