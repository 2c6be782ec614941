package by.garvobex.minsk.dexspy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.garvobex.ble.device.DeviceType;
import by.garvobex.ble.device.DexDevice;
import by.garvobex.ble.device.SharedPrefsDexDeviceStore;

import com.cranems.vmdexspy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DexSettingsActivityTest {
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid AUDIO = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        SavedDevice.set(null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name, ParcelUuid... uuids) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(uuids.length == 0 ? null : uuids);
        return device;
    }

    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private static ActivityController<DexSettingsActivity> start(boolean locationGranted) {
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        return Robolectric.buildActivity(DexSettingsActivity.class).setup();
    }

    private boolean scanning() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    private static View row(Activity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static String shownName(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.textView)).getText().toString();
    }

    /** Each row as its shown name, its type, and "special" where it is. */
    private static Set<String> listed(Activity activity) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            DexDevice device = ((DexFileItem) list(activity).getAdapter().getItem(i)).getSource();
            rows.add(shownName(activity, i) + " " + device.getType() + (device.isSpecial() ? " special" : ""));
        }
        return rows;
    }

    private static Set<String> marked(Activity activity) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            if (row(activity, i).findViewById(R.id.imageView).getVisibility() == View.VISIBLE) {
                names.add(shownName(activity, i));
            }
        }
        return names;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /** An advertisement field: its length, its type, its data. */
    static byte[] field(int type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    static byte[] uuid128(String uuid) {
        UUID value = UUID.fromString(uuid);
        return field(7, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(value.getLeastSignificantBits()).putLong(value.getMostSignificantBits()).array());
    }

    static byte[] uuid16(int uuid) {
        return field(3, new byte[]{(byte) uuid, (byte) (uuid >> 8)});
    }

    static byte[] name(String name) {
        return field(9, name.getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void listsPairedSppAdaptersByUuidOrByName() {
        bond(device("00:00:00:00:00:01", "Adapter", SPP, AUDIO),
                device("00:00:00:00:00:02", "AirConsole-4F"),
                device("00:00:00:00:00:03", "BLU-DEX 7"),
                device("00:00:00:00:00:04", "blu-dex speaker", AUDIO),
                device("00:00:00:00:00:05", "Headset"));
        DexSettingsActivity activity = start(true).get();
        assertEquals(set("Adapter SPP", "AirConsole-4F SPP", "BLU-DEX 7 SPP"), listed(activity));
    }

    @Test
    public void listsBleAdaptersFoundInTheFiveSecondScan() {
        ActivityController<DexSettingsActivity> controller = start(true);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device("00:00:00:00:00:11", "Bluesnap"), -50,
                uuid128("175f8f23-a570-49bd-9627-815a6a27de2a"));
        scan.onLeScan(device("00:00:00:00:00:12", "Blu-dex"), -50, concat(uuid16(0xfff0), name("Blu-dex")));
        scan.onLeScan(device("00:00:00:00:00:13", "Other"), -50, concat(uuid16(0xfff0), name("Other")));
        scan.onLeScan(device("00:00:00:00:00:14", "Blu-dex"), -50, concat(uuid16(0x180d), name("Blu-dex")));
        scan.onLeScan(device("00:00:00:00:00:15", null), -50, uuid128("175f8f23-a570-49bd-9627-815a6a27de2a"));
        assertEquals(set("Bluesnap BLE_BLUESNAP", "Blu-dex BLE_BLUESNAP special", " BLE_BLUESNAP"),
                listed(controller.get()));

        controller.pause();
        assertFalse(scanning());
        controller.resume();
        assertTrue(scanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(scanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(scanning());
    }

    @Test
    public void tappingARowSavesTheDeviceAndMarksIt() throws Exception {
        bond(device("00:00:00:00:00:01", "First", SPP), device("00:00:00:00:00:02", "Second", SPP));
        DexSettingsActivity activity = start(true).get();
        int second = shownName(activity, 0).equals("Second") ? 0 : 1;
        list(activity).performItemClick(row(activity, second), second, second);

        assertFalse(scanning());
        assertEquals(DexDevice.of("00:00:00:00:00:02", "Second", DeviceType.SPP),
                SharedPrefsDexDeviceStore.getInstance(activity).load().get());
        assertEquals(set("Second"), marked(activity));
        assertEquals(set("Second"), marked(start(true).get()));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buttonZap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DexActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBluetoothSaysItIsNotSupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(false);
        assertEquals("Bluetooth is not supported on this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScans() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<DexSettingsActivity> controller = start(true);
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        controller.pause();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(scanning());
    }

    @Test
    public void asksForLocationAndScansOnceGranted() {
        DexSettingsActivity activity = start(false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(LOCATION, request.requestedPermissions[0]);
        assertFalse(scanning());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0});
        assertTrue(scanning());
    }

    @Test
    public void aDeniedLocationIsNotAskedAgain() {
        ActivityController<DexSettingsActivity> controller = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(2, request.requestedPermissions, new int[]{-1});
        assertFalse(scanning());

        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
        assertTrue(scanning());
    }

    @Test
    public void menuOpensBluetoothSettingsAndTheDexScreen() throws Exception {
        DexSettingsActivity activity = start(true).get();
        shadowOf(activity).clickMenuItem(R.id.action_bluetooth);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_dex_spy);
        assertNull(shadowOf(activity).getNextStartedActivity());

        SavedDevice.set(DexDevice.of("00:00:00:00:00:01", "Adapter", DeviceType.SPP));
        activity = start(true).get();
        shadowOf(activity).clickMenuItem(R.id.action_dex_spy);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexActivity.class.getName(), next.getComponent().getClassName());
    }
}
