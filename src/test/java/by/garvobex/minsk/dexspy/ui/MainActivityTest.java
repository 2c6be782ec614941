package by.garvobex.minsk.dexspy.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import by.garvobex.ble.device.DeviceType;
import by.garvobex.ble.device.DexDevice;

import com.cranems.vmdexspy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start(DexDevice saved) throws Exception {
        SavedDevice.set(saved);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsTheManifestVersion() throws Exception {
        MainActivity activity = start(null);
        assertEquals("Version 1.0",
                ((TextView) activity.findViewById(R.id.textViewAppVersion)).getText().toString());
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        MainActivity activity = start(null);
        click(activity, R.id.buttonDexSettings);
        assertEquals(DexSettingsActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void readButtonWithADeviceOpensTheDexScreen() throws Exception {
        MainActivity activity = start(DexDevice.of("00:11:22:33:44:55", "Blu-dex", DeviceType.SPP));
        click(activity, R.id.buttonZap);
        assertEquals(DexActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void readButtonWithoutADeviceAsksToChooseOne() throws Exception {
        MainActivity activity = start(null);
        click(activity, R.id.buttonZap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No device", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DexSettingsActivity.class.getName(), nextStarted(activity));
    }
}
