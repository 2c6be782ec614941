/*
 * Drives DexActivity under Robolectric against a DexDeviceStub that serves the DEX text over SPP
 * or GATT, then checks the log, the result, dialogs, sound and menu. The transfer runs on other
 * threads, so waitFor advances real time and the main looper's clock together until a condition
 * holds. progress keeps every log state before the DEX text replaced it, and assertProgress finds
 * status lines in it in order. Each test starts with the SPP device saved and the adapter enabled,
 * and a test changes either before start() when it needs something else.
 */
package by.garvobex.minsk.dexspy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import by.garvobex.ble.DeviceScanner;
import by.garvobex.ble.device.DeviceType;
import by.garvobex.ble.device.DexDevice;
import by.garvobex.stubs.DexDeviceStub;

import com.cranems.vmdexspy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DexActivityTest {
    /**
     * The text is 255 characters long, so it arrives in blocks of 100, 100 and 55, which gives the
     * Receiving Data [55] line the SPP test expects.
     */
    static final String DEX = "DXS*STUB000001*VA*V0/6*1\r\nST*001*0001\r\nID1*123456789*CRANE*0101**1\r\n"
            + "CB1*123456789*CRANE*0101\r\nVA1*125050*2310*125050*2310\r\nPA1*10*150\r\nPA2*410*61500*410*61500\r\n"
            + "PA1*11*175\r\nPA2*120*21000*120*21000\r\nCA2*98000*1540*98000*1540\r\nG85*1A2B\r\nSE*12*0001\r\n"
            + "DXE*1*1\r\n";
    private static final DexDevice SPP = DexDevice.of("00:11:22:33:44:55", "Blu-dex", DeviceType.SPP);

    /** Everything the log showed before the DEX text took its place. */
    private final StringBuilder progress = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        SavedDevice.set(SPP);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private ActivityController<DexActivity> start(DexDevice device) throws Exception {
        SavedDevice.set(device);
        // The watcher is added after create() and before start(), so every later log change, from
        // the lifecycle or the transfer, reaches progress.
        ActivityController<DexActivity> controller = Robolectric.buildActivity(DexActivity.class).create();
        log(controller.get()).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A change that does not extend the recorded text leaves progress as it was. The
                // DEX text replacing the log is such a change.
                if (s.toString().startsWith(progress.toString())) {
                    progress.replace(0, progress.length(), s.toString());
                }
            }
        });
        return controller.start().postCreate(null).resume().visible();
    }

    private static TextView log(Activity activity) {
        return activity.findViewById(R.id.textViewLog);
    }

    /** Lets the app's threads run, and the main looper with its clock, until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 3000 rounds of 20 ms, about a minute. The real sleep lets background
        // threads run, and idleFor fires any main-looper task that has come due, delayed ones
        // included.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails the test if the wait ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    private static void waitForText(Activity activity, String text) throws InterruptedException {
        waitFor(() -> log(activity).getText().toString().equals(text));
    }

    private void assertProgress(String... lines) {
        int at = 0;
        for (String line : lines) {
            // Each line must stand between two newlines, so the first line needs a newline before
            // it. Each search starts where the last match began, which checks that the lines come
            // in order.
            at = progress.indexOf("\n" + line + "\n", at);
            assertTrue(line + " in " + progress, at >= 0);
        }
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Gives the SPP socket for the test device. One test closes it before start, and another
     * checks afterwards that it is no longer connected.
     */
    private static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPP.getAddress())
                .createRfcommSocketToServiceRecord(DeviceScanner.SPP_UUID);
    }

    @Test
    public void readsTheDexFileOverSppAndShowsIt() throws Exception {
        new DexDeviceStub("STUB000001", DEX).serveSpp();
        DexActivity activity = start(SPP).get();
        waitForText(activity, DEX);

        assertProgress("Connected", "Got DLE", "Got beginning of 1st handshake", "Got ack of 2nd handshake",
                "Got ENQ before receiving ID", "Got ID packet", "Starting DEX Download", "Receiving Data [100]",
                "Receiving Data [100]", "Receiving Data [" + (DEX.length() - 200) + "]", "Got last packet", "Done");
        // soundPool is private, so the test reads it by reflection to ask its shadow whether the
        // success sound played.
        Field soundPool = DexActivity.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) soundPool.get(activity)).wasResourcePlayed(R.raw.dex_success));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_email));
    }

    @Test
    public void aFirstAckSlowerThanOneReadIsStillTaken() throws Exception {
        // The stub holds back its first ack for 6000 ms, and waitFor's real sleeps let that pause
        // pass while the activity keeps waiting.
        new DexDeviceStub("STUB000001", DEX).pausingInFirstAck(6000).serveSpp();
        waitForText(start(SPP).get(), DEX);
    }

    @Test
    public void readsTheDexFileOverBothGattServiceSets() throws Exception {
        DexDevice bluesnap = DexDevice.of("00:11:22:33:44:66", "Bluesnap", DeviceType.BLE_BLUESNAP, false);
        // The boolean passed to serveGatt matches the device's bluedex flag, so each device meets
        // a stub set up for its kind.
        new DexDeviceStub("STUB000002", DEX).serveGatt(bluesnap.getAddress(), false);
        waitForText(start(bluesnap).get(), DEX);

        DexDevice bludex = DexDevice.of("00:11:22:33:44:77", "Blu-dex", DeviceType.BLE_BLUESNAP, true);
        new DexDeviceStub("STUB000003", DEX).answeringEnqWithEnq().serveGatt(bludex.getAddress(), true);
        // Cleared because the second activity's log does not extend the first run's text, and
        // without clearing, the watcher would record nothing for this run.
        progress.setLength(0);
        waitForText(start(bludex).get(), DEX);
        // Answering ENQ with ENQ moves the ID packet ahead of the second handshake, and this
        // assertion checks that order.
        assertProgress("Got ENQ", "Got ID packet", "Got beginning of 2nd handshake", "Got ack of 2nd handshake",
                "Starting DEX Download");
    }

    @Test
    public void returnsTheDexFileToTheAppThatAskedForIt() throws Exception {
        new DexDeviceStub("STUB000001", DEX).serveSpp();
        ActivityController<DexActivity> controller = Robolectric.buildActivity(DexActivity.class);
        // The calling activity is set before setup() runs the lifecycle, so the activity knows it
        // was started for a result and finishes with the text.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.service", "Caller"));
        DexActivity activity = controller.setup().get();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(DEX, shadowOf(activity).getResultIntent().getStringExtra("by.garvobex.minsk.servicetech.DEX_FILE"));
    }

    @Test
    public void aBlockWithABadCrcIsSentAgain() throws Exception {
        // Block 1 is spoilt on one send only, so one error line is followed by the same block
        // arriving again and the run finishing.
        new DexDeviceStub("STUB000001", DEX).corruptingBlock(1, 1).serveSpp();
        waitForText(start(SPP).get(), DEX);
        assertProgress("Receiving Data [100]", "Error Receiving Data", "Receiving Data [100]", "Done");
    }

    @Test
    public void aRunEndingOnNaksIsTriedAgainWithAlternateNaks() throws Exception {
        // Three bad sends end the first run; the fourth, sent as it ends, is dropped; the fifth
        // meets the alternate NAK.
        new DexDeviceStub("STUB000001", DEX).corruptingBlock(1, 5).serveSpp();
        waitForText(start(SPP).get(), DEX);
        assertProgress("Error Receiving Data", "Trying again using alternate nak...", "Got DLE",
                "Error Receiving Data", "Done");
    }

    @Test
    public void aSilentDeviceLeadsToTheErrorDialogWhoseTryAgainConnectsAnew() throws Exception {
        // No stub is serving yet, so the read fails and the error dialog appears. Starting the
        // stub before the click lets the retry succeed.
        DexActivity activity = start(SPP).get();
        AlertDialog dialog = waitForDialog();
        assertEquals("The DEX data could not be read.", shadowOf(dialog).getMessage().toString());

        new DexDeviceStub("STUB000001", DEX).serveSpp();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(activity, DEX);
        assertProgress("Connecting, please wait...", "Connected", "Done");
    }

    @Test
    public void cancellingTheErrorDialogFinishesCancelled() throws Exception {
        DexActivity activity = start(SPP).get();
        waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click left queued on the main looper before checking that the activity
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private static ShadowBluetoothDevice gattDevice(DexDevice device) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress()));
    }

    @Test
    public void aGattDeviceWithoutTheDexServiceFailsToConnect() throws Exception {
        DexDevice other = DexDevice.of("00:11:22:33:44:88", "Other", DeviceType.BLE_BLUESNAP);
        DexActivity activity = start(other).get();
        // The shadow keeps the gatt the activity opened. It offers only a service the activity
        // does not use, so connecting fails and that gatt is closed.
        BluetoothGatt gatt = gattDevice(other).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        gattDevice(other).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(log(activity).getText().toString().contains("Failed to connect"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aGattLinkLostBeforeConnectingIsClosedAndItsRetryEndsWithTheScreen() throws Exception {
        DexDevice bluesnap = DexDevice.of("00:11:22:33:44:99", "Bluesnap", DeviceType.BLE_BLUESNAP);
        ActivityController<DexActivity> controller = start(bluesnap);
        // Status 133 with a disconnect, before any connection was made.
        gattDevice(bluesnap).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gattDevice(bluesnap).getBluetoothGatts().get(0)).isClosed());

        controller.pause().stop().destroy();
        // Two seconds of looper time give any retry still pending the chance to run, and a single
        // gatt shows that the destroyed screen opened no new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, gattDevice(bluesnap).getBluetoothGatts().size());
    }

    @Test
    public void aSocketThatCannotConnectIsReported() throws Exception {
        // A socket closed ahead of time cannot connect, so the activity reports the failure in its
        // log.
        socket().close();
        DexActivity activity = start(SPP).get();
        waitFor(() -> log(activity).getText().toString().contains("Failed to connect"));
    }

    @Test
    public void copiesAndEmailsTheDexText() throws Exception {
        new DexDeviceStub("STUB000001", DEX).serveSpp();
        DexActivity activity = start(SPP).get();
        waitForText(activity, DEX);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DEX, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_email, 0);
        // The email action starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent
        // carrying the DEX text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(DEX, email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutBluetoothSaysItIsNotSupported() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DexActivity activity = start(SPP).get();
        assertEquals("Bluetooth is not supported on this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Real time plus an idle looper give any background work the chance to write, and the log
        // still has to be empty afterwards.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", log(activity).getText().toString());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenConnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DexActivity activity = start(SPP).get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request has to use request code 1, and feeding back RESULT_OK for it lets the
        // activity go on to connect.
        assertEquals(1, request.requestCode);

        new DexDeviceStub("STUB000001", DEX).serveSpp();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitForText(activity, DEX);
    }

    @Test
    public void backDuringATransferStopsIt() throws Exception {
        DexActivity activity = start(SPP).get();
        // No stub serves here, so Back comes while the link is up but no data flows. Back has to
        // finish the activity and drop the socket.
        waitFor(() -> progress.indexOf("Connected") >= 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(socket().isConnected());
    }

    @Test
    public void backWhileWaitingToTryAgainStopsTheTransfer() throws Exception {
        new DexDeviceStub("STUB000001", DEX).corruptingBlock(1, 5).serveSpp();
        DexActivity activity = start(SPP).get();
        waitFor(() -> progress.indexOf("Trying again using alternate nak...") >= 0);
        activity.onBackPressed();
        // Back during the pause before the retry has to stop the loop, and the DexDownloader log
        // line shows how the loop ended.
        waitFor(() -> ShadowLog.getLogsForTag("DexDownloader").stream()
                .anyMatch(entry -> entry.msg.equals("OnLoopFinished: OnStopped")));
    }
}
