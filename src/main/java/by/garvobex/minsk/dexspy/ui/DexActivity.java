/*
 * Connects to the saved device, downloads its data and reports progress as lines in the log view.
 * onCreate loads the saved selection and, if Bluetooth is on, calls connect, which builds a
 * Connection through createConnection and registers this activity as its listener. The callbacks
 * then start the download, close the connection on data or failure, and post result, error or
 * status tasks through runOnUiThread. The connected, reconnectPending, connecting and leaving
 * flags decide whether a disconnect retries, is reported, or ends in failure. Retries are posted
 * one second later on the main-thread handler.
 */
package by.garvobex.minsk.dexspy.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import by.garvobex.ble.Connection;
import by.garvobex.ble.ConnectionListener;
import by.garvobex.ble.NullConnection;
import by.garvobex.ble.SppSession;
import by.garvobex.ble.device.DexDevice;
import by.garvobex.ble.device.DexDeviceStore;
import by.garvobex.ble.device.SharedPrefsDexDeviceStore;
import by.garvobex.comm.ble.GattSession;

import com.cranems.vmdexspy.R;

import java.util.Optional;

public class DexActivity extends AppCompatActivity implements ConnectionListener
{

    public DexActivity()
    {
        // The handler uses the main looper, so delayed ConnectTask posts run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        connected = false;
        reconnectPending = false;
        connecting = false;
    }

    private void sendEmail()
    {
        LogEmailSender.send(this, logText);
    }

    private void copyLog()
    {
        // Copies logText as a plain-text clip under the clipboard title string.
        ClipData clipdata = ClipData.newPlainText(getString(com.cranems.vmdexspy.R.string.activity_dex_clipboard_title), logText);
        ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(clipdata);
    }

    private Connection createConnection(Optional<DexDevice> selected)
    {
        Connection result;
        // No saved device, or a type other than SPP and BLE_BLUESNAP, gives a NullConnection, so
        // connect can still attach the listener and call connect on the result.
        if (!selected.isPresent())
        {
            result = new NullConnection();
        } else
        {
            DexDevice device = selected.get();
            switch (device.getType())
            {
            case SPP:
                result = SppSession.openDevice(device.getAddress());
                break;

            case BLE_BLUESNAP:
                // Passes the device's isSpecial flag and the application context rather than this
                // activity.
                result = GattSession.openGatt(device.getAddress(), device.isSpecial(), getApplicationContext());
                break;

            default:
                result = new NullConnection();
                break;
            }
        }
        return result;
    }

    private void dismissDialog()
    {
        // The null check and the cleared field make repeated calls do nothing, as when
        // showBluetoothMissing and onDestroy both call it.
        if (bluetoothDialog != null)
        {
            bluetoothDialog.dismiss();
            bluetoothDialog = null;
        }
    }

    private void initBluetoothAdapter()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void initDeviceManager()
    {
        deviceManager = SharedPrefsDexDeviceStore.getInstance(this);
    }

    private void initSound()
    {
        // Plays one stream at a time on the alarm stream; the soundId returned by load is what
        // playSuccessSound plays.
        soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
        soundId = soundPool.load(this, com.cranems.vmdexspy.R.raw.dex_success, 1);
    }

    private void initToolbar()
    {
        mToolbar.setTitle(com.cranems.vmdexspy.R.string.action_dex_spy_title);
        setSupportActionBar(mToolbar);
    }

    private boolean isBluetoothOn()
    {
        // Returns false when the device has no Bluetooth adapter.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void releaseSound()
    {
        if (soundPool != null)
        {
            soundPool.release();
        }
    }

    private void requestBluetoothEnable()
    {
        // Request code 1 is the one onActivityResult checks before reconnecting.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    private void showBluetoothMissing()
    {
        dismissDialog();
        bluetoothDialog = DialogHelper.showErrorDialog(this, getString(com.cranems.vmdexspy.R.string.activity_dex_bluetooth_not_supported));
    }

    private boolean hasBluetooth()
    {
        return bluetoothAdapter != null;
    }

    final boolean isCalledForResult()
    {
        // Non-null only when this activity was started with startActivityForResult.
        return getCallingActivity() != null;
    }

    private void playSuccessSound()
    {
        if (soundPool != null)
        {
            // Full left and right volume, priority 0, loop 0 so the sound plays once, and normal
            // rate.
            soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    final void scheduleConnect()
    {
        // The connecting flag means repeated calls during the one-second wait post a single
        // ConnectTask and show the status line only once.
        if (!connecting)
        {
            showStatus("Connecting, please wait...");
            connecting = true;
            handler.postDelayed(new ConnectTask(this), 1000L);
        }
    }

    final void finishWithResult()
    {
        // Always returns RESULT_CANCELED with an empty intent, whatever data arrived.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Clears connecting first so a later scheduleConnect can post again, and does nothing once
     * leaving is set. With no current connection, it builds one from the saved selection and
     * connects it.
     */
    final void connect()
    {
        connecting = false;
        if (!leaving)
        {
            if (connection != null)
            {
                // drop the stale connection and retry after a delay
                connection.cancel();
                connection = null;
                scheduleConnect();
            } else
            {
                // The listener is attached before connect() so callbacks raised while connecting
                // reach this activity.
                connection = createConnection(selection);
                connection.setListener(this);
                connection.connect();
            }
        }
    }

    /**
     * If connection was cleared before this callback arrived, the source is cancelled and a fresh
     * attempt is scheduled.
     */
    @Override
    public void onConnected(Connection source)
    {
        // Setting connected makes a later onDisconnected report Disconnected instead of retrying.
        // Clearing reconnectPending ends the startup retry allowance.
        connected = true;
        reconnectPending = false;
        if (connection != null)
        {
            showStatus("Connected");
            connection.startDownload();
        } else
        {
            if (source != null)
            {
                source.cancel();
            }
            scheduleConnect();
        }
    }

    @Override
    public void onMessage(String s)
    {
        showStatus(s);
    }

    @Override
    public void onData(String s)
    {
        // Closes the connection first; the sound plays at once, while the result task waits for
        // the UI thread.
        cancelConnection();
        playSuccessSound();
        runOnUiThread(new DexResultTask(this, s));
    }

    @Override
    public void onFailure(String s)
    {
        // Closes the connection, then hands the message to ShowErrorTask on the UI thread.
        cancelConnection();
        runOnUiThread(new ShowErrorTask(this, s));
    }

    @Override
    public void onConnectFailed()
    {
        // Reports and closes without scheduling a retry.
        showStatus("Failed to connect");
        cancelConnection();
    }

    /**
     * Three cases. After a live connection it reports Disconnected. While reconnectPending is set
     * from startup or the enable result, it retries once. Otherwise it reports a failure with no log.
     */
    @Override
    public void onDisconnected()
    {
        cancelConnection();
        if (connected)
        {
            connected = false;
            showStatus("Disconnected");
            return;
        }
        if (reconnectPending)
        {
            reconnectPending = false;
            scheduleConnect();
            return;
        } else
        {
            // onFailure also cancels the connection, which is already null at this point.
            onFailure("");
            return;
        }
    }

    /**
     * Offers a retry through TryAgainTask or cancel through CancelTask.
     */
    final void showError(String s)
    {
        DialogHelper.showConfirmDialogWithCancel(this, getString(com.cranems.vmdexspy.R.string.dialog_dex_failed_text), getString(com.cranems.vmdexspy.R.string.dialog_warning_title_text), getString(com.cranems.vmdexspy.R.string.dialog_dex_failed_try_again), "Cancel", new TryAgainTask(this), new CancelTask(this));
    }

    final void showMenu()
    {
        // Adds the menu_dex_spy items to the toolbar's own menu rather than through
        // onCreateOptionsMenu.
        getToolbar().inflateMenu(com.cranems.vmdexspy.R.menu.menu_dex_spy);
    }

    final void showStatus(String s)
    {
        // Each status line is appended by an AppendLogTask on the UI thread, so callbacks may call
        // this from any thread.
        runOnUiThread(new AppendLogTask(this, s));
    }

    /**
     * Calls close() on the current connection and forgets it; a second call does nothing because
     * connection is then null.
     */
    private void cancelConnection()
    {
        if (connection != null)
        {
            connection.close();
            connection = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 1 with RESULT_OK reconnects, resetting the flags as onCreate does. A
        // refused request leaves the activity without a connection.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            connected = false;
            reconnectPending = true;
            connecting = false;
            connect();
        }
    }

    /**
     * Setting leaving stops connect from building a new connection after this cancel.
     */
    @Override
    public void onBackPressed()
    {
        if (connection != null)
        {
            leaving = true;
            connection.cancel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(com.cranems.vmdexspy.R.layout.activity_dex_spy);
        // Views are injected before initToolbar, which uses mToolbar.
        ButterKnife.inject(this);
        initDeviceManager();
        initToolbar();
        // The store is set up before load reads the saved device.
        selection = deviceManager.load();
        initBluetoothAdapter();
        initSound();
        if (!hasBluetooth())
        {
            // With no adapter, the error dialog is shown and no connection is ever made.
            showBluetoothMissing();
            return;
        }
        if (!isBluetoothOn())
        {
            // With Bluetooth off, connecting continues in onActivityResult once the user enables
            // it.
            requestBluetoothEnable();
            return;
        } else
        {
            // reconnectPending lets the first onDisconnected before any onConnected schedule one
            // retry.
            connected = false;
            reconnectPending = true;
            connecting = false;
            leaving = false;
            connect();
            return;
        }
    }

    /**
     * Sets leaving, so a reconnect still posted does nothing, and drops the connection and dialog
     * before releasing the sound pool.
     */
    @Override
    protected void onDestroy()
    {
        leaving = true;
        cancelConnection();
        dismissDialog();
        releaseSound();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == com.cranems.vmdexspy.R.id.action_copy)
        {
            copyLog();
        } else if (itemId == com.cranems.vmdexspy.R.id.action_email)
        {
            sendEmail();
        } else
        {
            // Returning false lets other items fall through to default handling.
            handled = false;
        }
        return handled;
    }

    public Toolbar getToolbar()
    {
        return mToolbar;
    }

    private static final String TAG = DexActivity.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private AlertDialog bluetoothDialog;
    private Connection connection;
    /**
     * Set on back press and on destroy; connect does nothing while it is true.
     */
    private boolean leaving;
    /**
     * The text that copyLog and sendEmail export.
     */
    String logText;
    DexDeviceStore deviceManager;
    private final android.os.Handler handler;
    /**
     * True between onConnected and the next onDisconnected.
     */
    private boolean connected;
    /**
     * Allows one scheduled retry when a disconnect comes before any connect.
     */
    private boolean reconnectPending;
    /**
     * True from scheduleConnect until connect runs.
     */
    private boolean connecting;
    /**
     * The saved device read in onCreate; createConnection builds from it.
     */
    private Optional<DexDevice> selection;
    private SoundPool soundPool;
    private int soundId;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.scroller)
    ScrollView mScrollView;
    @InjectView(R.id.textViewLog)
    TextView mTextViewLog;
}
