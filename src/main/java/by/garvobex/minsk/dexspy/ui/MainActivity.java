/*
 * Start screen: shows the app version, opens DexSettingsActivity from the settings button, and
 * opens DexActivity from the zap button when a device has been saved.
 */
package by.garvobex.minsk.dexspy.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import by.garvobex.ble.device.DexDeviceStore;
import by.garvobex.ble.device.SharedPrefsDexDeviceStore;

import com.cranems.vmdexspy.R;

public class MainActivity extends AppCompatActivity
{

    final void openDexSettings()
    {
        startActivity(new Intent(this, DexSettingsActivity.class));
    }

    private void openDexActivity()
    {
        startActivity(new Intent(this, DexActivity.class));
    }

    private void showAppVersion()
    {
        try
        {
            // Fills the label's placeholder with the installed package's versionName.
            String s = getString(com.cranems.vmdexspy.R.string.activity_main_version_label,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            mTextViewAppVersion.setText(s);
        }
        catch (PackageManager.NameNotFoundException namenotfoundexception)
        {
            // On a lookup failure only a debug log is written, and the text view keeps its layout
            // text.
            Log.d(TAG, "package info couldn't be found");
        }
    }

    private void showNoDeviceDialog()
    {
        // Only the confirm action has a task, OpenSettingsTask; the other button gets none.
        DialogHelper.showConfirmDialog(this, getString(com.cranems.vmdexspy.R.string.activity_main_dialog_no_device_text), getString(com.cranems.vmdexspy.R.string.activity_main_dialog_no_device_title), getString(com.cranems.vmdexspy.R.string.activity_main_dialog_no_device_positive_button_text), getString(com.cranems.vmdexspy.R.string.activity_main_dialog_no_device_negative_button_text), new OpenSettingsTask(this));
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(com.cranems.vmdexspy.R.layout.activity_main);
        // Injection comes first, since showAppVersion writes to mTextViewAppVersion.
        ButterKnife.inject(this);
        showAppVersion();
        // The store is set here, so the zap handler, which runs on clicks after onCreate, can load
        // from it.
        deviceManager = SharedPrefsDexDeviceStore.getInstance(this);
    }

    @OnClick({
        R.id.buttonDexSettings
    })
    void onDexSettingsButtonClick()
    {
        openDexSettings();
    }

    /**
     * DexActivity opens only when a device is saved; otherwise a dialog is shown whose confirm
     * action runs OpenSettingsTask.
     */
    @OnClick({
        R.id.buttonZap
    })
    void onZapButtonClick()
    {
        if (!deviceManager.load().isPresent())
        {
            showNoDeviceDialog();
        } else
        {
            openDexActivity();
        }
    }

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The saved-device store that onZapButtonClick checks.
     */
    DexDeviceStore deviceManager;
    @InjectView(R.id.textViewAppVersion)
    TextView mTextViewAppVersion;

}
