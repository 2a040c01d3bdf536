/*
 * Robolectric tests for the UsbGps activity. Each test starts from setUp's fixed time zone,
 * granted fine-location permission and a fresh recorder device, then drives the activity through
 * its controller, broadcasts, simulated fixes or its permission PendingIntent. After each event
 * the main looper is idled so receivers and listeners run before the asserts. Results are read
 * back from the activity's own fields, the shadow USB connection's outgoing bytes, shown dialogs
 * and the notification manager.
 */
package usb.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric plays Android; the recorder is a plain FTDI UsbDevice in its USB manager. */
@RunWith(RobolectricTestRunner.class)
public class UsbGpsTest {
    /**
     * System services are fetched once per test from the Robolectric application, so shadowOf on
     * them changes what the activity under test sees.
     */
    private Application app;
    private UsbManager usb;
    private LocationManager gps;
    private NotificationManager notes;
    private UsbDevice recorder;

    @Before
    public void setUp() {
        // Pins the zone so the fix at 1715934600000 ms prints as 08:30:00 on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two bulk endpoints: 0x02 has the direction bit clear (OUT) and 0x81 has it set (IN),
        // giving the activity a bulk pair to claim.
        recorder = device(1027, 24577,
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    /**
     * Builds a device with one configuration holding one vendor-specific (class 0xff) interface
     * with the given endpoints. The product id goes into the device path, so two devices with
     * different products get different names.
     */
    private static UsbDevice device(int vendor, int product, UsbEndpoint... endpoints) {
        UsbInterface usbif = new UsbInterface(0, 0, null, 0xff, 0xff, 0xff);
        usbif.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] {usbif});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + product, vendor, product, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {config}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private UsbGps start() {
        // setup() runs create, start and resume, so receivers and the GPS listener are registered
        // before the test acts.
        return Robolectric.buildActivity(UsbGps.class).setup().get();
    }

    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcasts go out through the main looper, so idling is needed before the activity's
        // receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 2024-05-17 08:30:00 UTC, lat 47.532185, lon 21.61211, 3.7 m. */
    private void fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(1715934600000L);
        location.setLatitude(47.532185);
        location.setLongitude(21.61211);
        location.setAccuracy(3.7f);
        location.setSpeed(speed);
        // Delivered only to listeners on the GPS provider, which the activity registered during
        // setup.
        shadowOf(gps).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] written(UsbGps a) throws Exception {
        InputStream out = shadowOf(a.usbDeviceConnection).getOutgoingDataStream();
        // The buffer is sized from available(), and one read fills it with whatever the shadow
        // connection has collected so far.
        byte[] data = new byte[out.available()];
        out.read(data);
        return data;
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    @Test
    public void launcherStartsUsbGps() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("usb.gps");
        // Checks the manifest's launcher filter, not just that the class can be built.
        assertEquals(UsbGps.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        UsbGps a = Robolectric.buildActivity(UsbGps.class, main).setup().get();
        for (int id : new int[] {R.id.textinfo, R.id.textTime, R.id.textLatitude, R.id.textLongitude,
                R.id.textAcuracy, R.id.textSeb, R.id.usb_start, R.id.rm_info}) {
            assertNotNull(a.findViewById(id));
        }
        assertTrue(a.rm_info.getText().toString().startsWith("Android(GPS) eszköz + OTG kábel"));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Exactly one listener proves resume registers for GPS updates without registering twice.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertNull(a.usbDeviceConnection);
        // With no device attached the status text stays empty.
        assertEquals("", a.usbStart.getText().toString());
    }

    @Test
    public void pluggingInTheRecorderLaunchesUsbGps() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage("usb.gps");
        assertEquals(UsbGps.class.getName(), pm.resolveActivity(attached, 0).activityInfo.name);

        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, UsbGps.class), PackageManager.GET_META_DATA);
        XmlResourceParser filter = info.loadXmlMetaData(pm, UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Skips the XML prolog and any enclosing resources element until the first usb-device
        // element.
        while (!"usb-device".equals(filter.getName())) {
            filter.next();
        }
        // These ids must match the recorder built in setUp, or the attach intent would not launch
        // the activity for it.
        assertEquals(1027, filter.getAttributeIntValue(null, "vendor-id", 0));
        assertEquals(24577, filter.getAttributeIntValue(null, "product-id", 0));
    }

    @Test
    public void infoButtonShowsTheVersion() {
        start().textinfo.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Usb_Gps V_1.0", dialog.getTitle().toString());
        assertEquals("ROADMASTER készülék\nUSB-GPS vezérlésének ingyenes alkalmazása", dialog.getMessage().toString());
    }

    @Test
    public void fixIsShown() {
        UsbGps a = start();
        fix(12.5f);
        assertEquals("2024-05-17 08:30:00", a.textTime.getText().toString());
        assertEquals("47.532185", a.textLatitude.getText().toString());
        assertEquals("21.612110", a.textLongitude.getText().toString());
        // 3.7 m shows as "3", so the accuracy is truncated, not rounded.
        assertEquals("3", a.textAcuracy.getText().toString());
        // 12.5 m/s × 3.6 = 45 km/h.
        assertEquals("45", a.textSeb.getText().toString());
    }

    @Test
    public void gpsSwitchedOffOffersTheLocationSettings() {
        UsbGps a = start();
        // The provider change reaches the activity on the main looper, hence the idle before
        // reading the dialog.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Belső GPS kikapcsolva", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must open the system location settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void recorderAttachedAtStartIsConnected() {
        // Permission is granted before start, so the activity connects during setup without
        // asking.
        shadowOf(usb).addOrUpdateUsbDevice(recorder, true);
        UsbGps a = start();
        assertEquals("Roadmaster csatlakozva", a.usbStart.getText().toString());
        assertNotNull(a.usbDeviceConnection);
        // The notification with id 0 is the one posted on connecting. Its content intent must
        // reopen UsbGps.
        Notification note = shadowOf(notes).getNotification(0);
        assertEquals("USB-GPS Roadmaster", note.tickerText.toString());
        assertEquals(UsbGps.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fixIsSentToTheRecorderAsOneFrame() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(recorder, true);
        UsbGps a = start();
        fix(12.5f);
        // One fix produces one 46-byte write (5 + 10 + 6 + 6 + 8 + 9 + 2 bytes in the groups
        // below), compared as uppercase hex.
        assertEquals("A0A2005B29" + "00000000000000000000"
                + "07E80511081E" + "000000000000"
                + "1C54D5FA0CE1BF0C" + "000000000000000000"
                + "04E2", hex(written(a)));
        // At 255 cm/s or below the speed word has no high byte.
        fix(2f);
        // 2 m/s = 200 cm/s = 0x00C8.
        assertTrue(hex(written(a)).endsWith("00C8"));
    }

    @Test
    public void recorderPluggedInConnectsAndUnpluggedCloses() {
        UsbGps a = start();
        // Same bulk endpoints as the recorder but other ids, so connecting must depend on the ids,
        // not the endpoint layout.
        UsbDevice other = device(0x0525, 0xa4a7, new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        shadowOf(usb).addOrUpdateUsbDevice(other, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        assertNull(a.usbDeviceConnection);
        assertEquals("", a.usbStart.getText().toString());

        shadowOf(usb).addOrUpdateUsbDevice(recorder, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, recorder);
        UsbDeviceConnection connection = a.usbDeviceConnection;
        assertNotNull(connection);
        // Connecting posts exactly one notification.
        assertEquals(1, shadowOf(notes).size());
        fix(12.5f);

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, recorder);
        assertNull(a.usbDeviceConnection);
        // The claimed interface is released, which closes what the shadow had buffered.
        assertThrows(IOException.class, () -> shadowOf(connection).getOutgoingDataStream().read());
        // Detaching also cancels the notification and finishes the activity.
        assertEquals(0, shadowOf(notes).size());
        assertTrue(a.isFinishing());
    }

    private void permissionAnswer(UsbGps a, boolean granted) throws Exception {
        // Sends the activity's own permission PendingIntent with the extras the system would add,
        // standing in for the user's answer to the dialog.
        a.mPermissionIntent.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, recorder)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionConnectsTheRecorder() throws Exception {
        // The device is present but not permitted, so start must not open a connection.
        shadowOf(usb).addOrUpdateUsbDevice(recorder, false);
        UsbGps a = start();
        assertNull(a.usbDeviceConnection);
        UsbManager manager = (UsbManager) a.getSystemService(Context.USB_SERVICE);
        Object service = ReflectionHelpers.getField(manager, "mService");
        List<String> calls = new ArrayList<>();
        // Wraps the manager's binder service in a proxy that records each method name before
        // delegating, so the test can see whether permission is asked for again.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IUsbManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(service, args);
                }));
        permissionAnswer(a, false);
        assertNull(a.usbDeviceConnection);
        // A refusal must leave the device unconnected without re-requesting permission.
        assertFalse(calls.contains("requestDevicePermission"));

        // The shadow permission is raised before the granted answer, because opening the device
        // still checks it.
        shadowOf(usb).addOrUpdateUsbDevice(recorder, true);
        permissionAnswer(a, true);
        assertNotNull(a.usbDeviceConnection);
        fix(12.5f);
        // A connection made through the permission path writes the same 46-byte frame as one made
        // at start.
        assertEquals(46, written(a).length);
    }

    @Test
    public void leavingAfterADeviceWithoutBulkPairDoesNotCrash() {
        ActivityController<UsbGps> controller = Robolectric.buildActivity(UsbGps.class).setup();
        // This device has only an interrupt IN endpoint and is never added to the USB manager, so
        // no bulk pair can be found.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED,
                device(1027, 24577, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)));
        // Destroying after that attach must not throw, and no notification may be left behind.
        controller.destroy();
        assertEquals(0, shadowOf(notes).size());
    }
}
