/*
 * Exercises the settings screen reached from the main screen's about button: the save size list,
 * camera mode, the save folder chosen in the in-app file browser or the system document picker,
 * the message shown without storage, and the about screen. openSettings starts OMatic, clicks
 * about and builds SettingPreferences from the started intent. click finds a preference's row in
 * the list adapter and performs an item click, as a tap would. findBrowser searches a dialog's
 * view tree for the FileBrowser, and preferences reads the values the screen stores.
 */
package calridor.OMatic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.Widget.FileBrowser.FileBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.calridor.TestSupport.idle;
import static com.calridor.TestSupport.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the main screen's about button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void saveSizeShowsTheChosenEntryAndStoresItsNumber() {
        SettingPreferences settings = openSettings();
        ListPreference saveSize = (ListPreference) settings.findPreference("save.size.preference");
        // With nothing stored, the size summary reads Ask every time.
        assertEquals("Ask every time", saveSize.getSummary().toString());
        click(settings, "save.size.preference");
        // Item 1 of the list dialog is Medium; the stored value is the entry's number as a string,
        // not its label.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals("Medium", saveSize.getSummary().toString());
        assertEquals("1", preferences().getString("save.size.preference", null));
    }

    @Test
    public void cameraModeIsStoredAndAsksForTheCameraAtStart() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // One click on the unset camera mode stores true.
        click(openSettings(), "app.cameramode");
        assertTrue(preferences().getBoolean("app.cameramode", false));
        // With camera mode on and a camera present, the main screen starts an IMAGE_CAPTURE for a
        // result as soon as it starts.
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // Without a camera the setting stays listed but cannot be selected.
        assertFalse(openSettings().findPreference("app.cameramode").isSelectable());
    }

    @Test
    public void saveFolderIsBrowsedChosenAndUsedByTheNextSave() throws IOException {
        File saveFolder = StorageUtility.getStorageFolder(null);
        File trips = new File(saveFolder, "Trips");
        // Trips inside the default save folder gives the browser an entry to open; mkdir must
        // succeed, so the folder must not exist yet.
        assertTrue(trips.mkdir());
        SettingPreferences settings = openSettings();
        click(settings, "save.path.preference");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FileBrowser browser = findBrowser(dialog);
        TextView folderName = browser.findViewById(com.calridor.R.id.filebrowser_header_folder_name);
        // The browser opens in the current save folder and shows its name in the header.
        assertEquals("CalridorOMatic", folderName.getText().toString());

        // The file list is taken as the browser's last child view.
        ListView list = (ListView) browser.getChildAt(browser.getChildCount() - 1);
        list.performItemClick(null, 0, 0); // Trips
        assertEquals("Trips", folderName.getText().toString());
        // Up returns to the parent; Trips is then opened again so that OK chooses it.
        browser.findViewById(com.calridor.R.id.filebrowser_header_button_up).performClick();
        assertEquals("CalridorOMatic", folderName.getText().toString());
        list.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK stores the chosen folder's full path and shows it as the summary.
        assertEquals(trips.getPath(), preferences().getString("save.path.preference", null));
        assertEquals(trips.getPath(), settings.findPreference("save.path.preference").getSummary().toString());

        // the next save writes there
        File photo = new File(mApp.getCacheDir(), "beach.png");
        // An 80x60 photo named beach, opened with no effect, so its save is named beach.jpg with
        // no effect suffix.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            solid(80, 60, 0xff3060c0).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildActivity(EffectsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo))).setup();
        // Size 0 skips the size dialog, so the save goes straight to Trips.
        preferences().edit().putString("save.size.preference", "0").commit();
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        save.findViewById(R.id.save).performClick();
        idle();
        assertTrue(new File(trips, "beach.jpg").exists());

        // a folder picked in the system's document picker
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures/Trips");
        // The result is delivered directly with the screen's request code; the tree's document id
        // primary:Pictures/Trips is stored as /Pictures/Trips, the part after the volume prefix
        // with a leading slash.
        settings.onActivityResult(SettingPreferences.SAVE_PATH_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("/Pictures/Trips", preferences().getString("save.path.preference", null));
        assertEquals("/Pictures/Trips", settings.findPreference("save.path.preference").getSummary().toString());
    }

    @Test
    public void saveFolderWithoutStorageShowsOnlyTheMessage() {
        SettingPreferences settings = openSettings();
        // Storage is reported removed only after the screen has opened, so the folder click is
        // what meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(settings, "save.path.preference");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without storage the dialog has no FileBrowser at all, only the unavailable summary as
        // its message.
        assertNull(findBrowser(dialog));
        assertEquals(settings.getString(com.calridor.R.string.setting_save_path_unavailable_summary),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        SettingPreferences settings = openSettings();
        click(settings, "about.preference");
        // The about row starts AboutActivity; its content's first child shows the app name and
        // version on two lines.
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("O-Matic\nVersion 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }

    /**
     * Each call starts a new main screen, so a test can open settings more than once, as the
     * camera test does.
     */
    private SettingPreferences openSettings() {
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        main.findViewById(R.id.about).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingPreferences.class, intent).setup().get();
    }

    /** Taps the preference's row, as a user does. */
    private static void click(SettingPreferences settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with findPreference, and each row view is built fresh
            // from the adapter for the click.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Lets posted work run, so dialogs and stored values exist when the caller checks
                // them.
                idle();
                return;
            }
        }
        // An unknown key fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    private static FileBrowser findBrowser(AlertDialog dialog) {
        // The search starts at the dialog window's decor view, so a view set into the dialog is
        // included.
        return findBrowser(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first, returning the first FileBrowser in child order, or null when there is none, as
     * the storage test expects.
     */
    private static FileBrowser findBrowser(View view) {
        if (view instanceof FileBrowser) {
            return (FileBrowser) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                FileBrowser browser = findBrowser(group.getChildAt(i));
                if (browser != null) {
                    return browser;
                }
            }
        }
        return null;
    }

    private SharedPreferences preferences() {
        // The same preferences the app writes through PreferencesUtil.
        return PreferencesUtil.getPreferences(mApp);
    }
}
