/*
 * Checks each vendor's DeviceIdSupplier under Robolectric. XinstallExample.installDevice puts
 * every vendor's service, provider and package on the device with one OAID, and
 * XinstallExample.offMainThread runs each read while the main looper keeps going. Each vendor test
 * expects that OAID back. The empty-device test fixes what each supplier gives when nothing is
 * installed: null for some and the empty string for the two MSA suppliers and Nubia. The last two
 * tests swap in an MSA binder that replies with a zero, remove the MSA package, and give Nubia a
 * provider built with null.
 */
package com.pelnotec.xinstall.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.android.id.impl.IdProviderImpl;
import com.pelnotec.xinstall.XinstallExample;
import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import standin.VendorIdProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdSupplierTest {

    /**
     * A distinctive value, so a passing test shows that the supplier read exactly what
     * installDevice set up.
     */
    private static final String OAID = "f6c5-0a1b-oaid";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // IdProviderImpl.oaid is static and outlives a test. Clearing it stops the Xiaomi read in
        // the empty-device test from seeing a value left by an earlier test.
        IdProviderImpl.oaid = null;
    }

    private String read(DeviceIdSupplier supplier) throws Exception {
        // Runs through offMainThread because the bound services deliver their binder on the main
        // looper, which has to keep running while getOAID waits.
        return XinstallExample.offMainThread(() -> supplier.getOAID(app));
    }

    private String readOnDevice(DeviceIdSupplier supplier) throws Exception {
        XinstallExample.installDevice(app, OAID);
        return read(supplier);
    }

    @Test
    public void lenovoReadsTheOaidFromItsService() throws Exception {
        assertEquals(OAID, readOnDevice(new LenovoDeviceIdSupplier()));
    }

    @Test
    public void samsungReadsTheOaidFromItsService() throws Exception {
        assertEquals(OAID, readOnDevice(new SamsungDeviceIdSupplier()));
    }

    @Test
    public void oppoReadsTheOaidFromItsService() throws Exception {
        OppoDeviceIdSupplier oppo = new OppoDeviceIdSupplier(app);
        // isSupported is false here and true after the read, with installDevice run in between.
        assertFalse(oppo.isSupported());
        assertEquals(OAID, readOnDevice(oppo));
        assertTrue(oppo.isSupported());
    }

    @Test
    public void msaReadsTheOaidFromItsService() throws Exception {
        assertEquals(OAID, readOnDevice(new MsaDeviceIdSupplier()));
    }

    @Test
    public void msaForZteReadsTheOaidFromItsService() throws Exception {
        assertEquals(OAID, readOnDevice(new MsaOaidSupplier()));
    }

    @Test
    public void meizuReadsTheOaidFromItsProvider() throws Exception {
        assertEquals(OAID, readOnDevice(new MeizuDeviceIdSupplier()));
    }

    @Test
    public void vivoReadsTheOaidFromItsProvider() throws Exception {
        assertEquals(OAID, readOnDevice(new VivoDeviceIdSupplier()));
    }

    @Test
    public void nubiaReadsTheOaidFromItsProvider() throws Exception {
        assertEquals(OAID, readOnDevice(new NubiaDeviceIdSupplier()));
    }

    @Test
    public void xiaomiReadsTheOaidFromTheSystemClass() throws Exception {
        assertEquals(OAID, readOnDevice(new XiaomiDeviceIdSupplier()));
    }

    @Test
    public void withNothingOnTheDeviceNoSupplierGivesAnId() throws Exception {
        assertNull(read(new LenovoDeviceIdSupplier()));
        assertNull(read(new SamsungDeviceIdSupplier()));
        assertNull(read(new OppoDeviceIdSupplier(app)));
        // The MSA and Nubia suppliers give "" rather than null when nothing is there, so callers
        // have to treat both values as no id.
        assertEquals("", read(new MsaDeviceIdSupplier()));
        assertEquals("", read(new MsaOaidSupplier()));
        assertNull(read(new MeizuDeviceIdSupplier()));
        assertNull(read(new VivoDeviceIdSupplier()));
        assertEquals("", read(new NubiaDeviceIdSupplier()));
        assertNull(read(new XiaomiDeviceIdSupplier()));
    }

    @Test
    public void msaGivesNothingWithoutItsPackageOrWhenItsServiceIsUnsupported() throws Exception {
        XinstallExample.installDevice(app, OAID);
        ComponentName msa = new ComponentName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        // Answers every transaction with no exception followed by the int 0. This is the MSA
        // service reply that this test treats as unsupported.
        Binder unsupported = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }
        };
        // Registered after installDevice for the same intent and component, so bindService now
        // returns this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.bun.msa.action.bindto.service").setComponent(msa), msa, unsupported);
        assertEquals("", read(new MsaDeviceIdSupplier()));
        assertEquals("", read(new MsaOaidSupplier()));

        // Second case: with the package removed, both MSA suppliers still give "".
        shadowOf(app.getPackageManager()).removePackage("com.mdid.msa");
        assertEquals("", read(new MsaDeviceIdSupplier()));
        assertEquals("", read(new MsaOaidSupplier()));
    }

    @Test
    public void nubiaGivesEmptyWhenItsCodeIsNotZero() throws Exception {
        // Only Nubia's authority is registered, with a provider holding null, and the expected
        // result is "".
        ContentProviderController.of(new VendorIdProvider(null)).create("cn.nubia.identity");
        assertEquals("", read(new NubiaDeviceIdSupplier()));
    }
}
