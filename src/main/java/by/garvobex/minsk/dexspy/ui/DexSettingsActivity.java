/*
 * Lets the user pick the device that DexActivity will use. onCreate injects views, loads the saved
 * selection to mark it, and creates a DeviceScanner with this activity as its listener. onResume
 * runs requestLocationPermission, which either asks for coarse location or starts a 5000 ms scan,
 * and onPause stops scanning. Each scanner callback rebuilds the list from scanner.getDevices(),
 * and a tap stops scanning, saves the tapped device and marks it.
 */
package by.garvobex.minsk.dexspy.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import by.garvobex.ble.DeviceScanner;
import by.garvobex.ble.ScanListener;
import by.garvobex.ble.device.DexDevice;
import by.garvobex.ble.device.DexDeviceStore;
import by.garvobex.ble.device.SharedPrefsDexDeviceStore;

import com.cranems.vmdexspy.R;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

public class DexSettingsActivity extends AppCompatActivity
    implements ScanListener
{

    private void initBluetoothAdapter()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void initDeviceList()
    {
        // Runs after initDeviceManager in onCreate, because it reads the saved device. The mark
        // appears on a row whose title equals the saved address.
        deviceAdapter = new DeviceAdapter(this);
        Optional<DexDevice> selected = deviceManager.load();
        if (selected.isPresent())
        {
            deviceAdapter.setSelectedAddress(selected.get().getAddress());
        }
        mListView.setAdapter(deviceAdapter);
    }

    private void initDeviceManager()
    {
        deviceManager = SharedPrefsDexDeviceStore.getInstance(this);
    }

    private void initToolbar()
    {
        setSupportActionBar(mToolbar);
    }

    private boolean isBluetoothOn()
    {
        // hasBluetooth is checked first, so a missing adapter gives false rather than a call on
        // null.
        return hasBluetooth() && bluetoothAdapter.isEnabled();
    }

    private void openBluetoothSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    private void openDexActivity()
    {
        startActivity(new Intent(this, DexActivity.class));
    }

    private void refreshDevices()
    {
        // Each scanned DexDevice is wrapped as a list item by DexItemWrapperFactory.
        ImmutableList devices = FluentIterable.from(scanner.getDevices()).transform(new DexItemWrapperFactory()).toList();
        // Clearing first replaces the whole list on every callback, so the rows come only from the
        // latest getDevices() result.
        deviceAdapter.clear();
        deviceAdapter.addAll(devices);
    }

    private void requestBluetoothEnable()
    {
        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        // Asks only when an adapter exists and is not fully on; request code 1 is the one
        // onActivityResult checks.
        if (bluetoothadapter != null && bluetoothadapter.getState() != BluetoothAdapter.STATE_ON)
        {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    private void requestLocationPermission()
    {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two outcomes. With the scanner enabled and permission missing, it asks with request code
        // 2. Otherwise it starts a 5000 ms scan, which is also the path taken after a denial has
        // disabled the scanner.
        if (scanner.isEnabled() && permission != PackageManager.PERMISSION_GRANTED)
        {
            if (scanner.isEnabled())
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, 2);
            }
        } else
        {
            scanner.start(5000);
        }
    }

    private void showBluetoothMissing()
    {
        dismissDialog();
        bluetoothDialog = DialogHelper.showErrorDialog(this, getString(com.cranems.vmdexspy.R.string.activity_dex_bluetooth_not_supported));
    }

    private void stopScanningOnDenied()
    {
        // With the scanner disabled, requestLocationPermission stops asking and takes the scan
        // branch.
        scanner.setEnabled(false);
    }

    private AlertDialog bluetoothDialog;
    DexDeviceStore deviceManager;
    private DeviceScanner scanner;

    private void dismissDialog()
    {
        if (bluetoothDialog != null)
        {
            bluetoothDialog.dismiss();
            bluetoothDialog = null;
        }
    }

    public boolean hasBluetooth()
    {
        return bluetoothAdapter != null;
    }

    @Override
    public void onDeviceFound(DexDevice dexdevice)
    {
        refreshDevices();
    }

    @OnItemClick(R.id.list)
    public void onListItemClick(int i)
    {
        // Scanning stops before the list item is read. The device is then saved to the store that
        // DexActivity loads from, and its row is marked.
        scanner.stop();
        DexDevice dexdevice = deviceAdapter.getItem(i).getSource();
        deviceManager.save(dexdevice);
        deviceAdapter.setSelectedAddress(dexdevice.getAddress());
    }

    @Override
    public void onScanStarted()
    {
        refreshDevices();
    }

    @Override
    public void onScanStopped()
    {
        refreshDevices();
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Only request 1 with RESULT_OK continues to the permission check and scan.
        if (i == 1 && j == RESULT_OK)
        {
            requestLocationPermission();
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(com.cranems.vmdexspy.R.layout.activity_dex_settings);
        ButterKnife.inject(this);
        initToolbar();
        initDeviceManager();
        initBluetoothAdapter();
        initDeviceList();
        // The scanner is created before the Bluetooth checks can return early, so onResume and
        // onPause can use it even without Bluetooth.
        scanner = new DeviceScanner();
        scanner.setListener(this);
        if (!hasBluetooth())
        {
            showBluetoothMissing();
            return;
        }
        if (!isBluetoothOn())
        {
            // The check continues in onActivityResult after the user answers.
            requestBluetoothEnable();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(com.cranems.vmdexspy.R.menu.menu_dex_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dismissDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if (i == com.cranems.vmdexspy.R.id.action_bluetooth)
        {
            openBluetoothSettings();
            return true;
        }
        // DexActivity opens only when a device is saved; either way the item is still passed to
        // super.
        if (i == com.cranems.vmdexspy.R.id.action_dex_spy && deviceManager.load().isPresent())
        {
            openDexActivity();
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, and onResume starts it again.
        scanner.stop();
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        super.onRequestPermissionsResult(i, as, ai);
        if (i == 2)
        {
            // An empty result array, as when the request is interrupted, counts as denied. On a
            // grant, the second call finds the permission present and starts the scan.
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                requestLocationPermission();
            } else
            {
                stopScanningOnDenied();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        requestLocationPermission();
    }

    private DeviceAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    @InjectView(R.id.list)
    ListView mListView;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
}
