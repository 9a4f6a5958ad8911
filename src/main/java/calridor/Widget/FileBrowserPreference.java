package calridor.Widget;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.calridor.Utilities.StorageUtils;

import calridor.OMatic.R;
import calridor.Widget.FileBrowser.BrowserItem;
import calridor.Widget.FileBrowser.FileBrowser;
import calridor.Widget.FileBrowser.FolderNavigator;
import calridor.Widget.FileBrowser.PathSelection;

/**
 * Preference whose dialog browses for the save directory. When storage is unavailable, the dialog
 * shows only the unavailable message.
 */
public class FileBrowserPreference extends DialogPreference
{

    private FileBrowser browser;
    private boolean storageAvailable;

    private BrowserItem fileAdapter;
    private FolderNavigator pathChooser;

    private String savePath;

    public FileBrowserPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Using the default path by null
        savePath = StorageUtils
                        .getSaveDirectory((String) null).getPath();

        // One browser view is reused for every dialog opening, which is why onBindDialogView
        // detaches it from its old parent.
        browser = new FileBrowser(context, attrs);
        setDialogMessage(R.string.setting_save_path_unavailable_summary);
    }

    /**
     * Creates the file browser view shown inside the dialog.
     * 
     * @return The browser view, or null if storage is unavailable
     */
    @Override
    protected View onCreateDialogView()
    {
        // If storage is unavailable, return a null view
        if (!storageAvailable) {
            // DialogPreference shows the dialog message instead of a content view when this
            // returns null.
            return null;
        }

        String path = savePath;
        // Each opening starts browsing from the current save path.
        pathChooser = new PathSelection(path);

        browser.setNavigator(pathChooser);

        // Simply add an empty item list
        fileAdapter = new BrowserItem(new String[] {});
        browser.addItem(fileAdapter);

        return browser;
    }

    @Override
    public void showDialog(Bundle state)
    {
        // Must be set before super.showDialog, which calls onCreateDialogView.
        storageAvailable = StorageUtils.isStorageAvailable();

        // Update summary, etc.
        updateAvailability(storageAvailable);

        super.showDialog(state);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        setSavePath(restoreValue ? this.getPersistedString(savePath)
                        : (String) defaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // Storage is unavailable: only refresh the summary
        if (!storageAvailable) {
            setSummary(R.string.setting_save_path_unavailable_summary);
            return;
        }

        if (positiveResult) {
            String path = pathChooser.getSelectedPath();
            // An unchanged path neither notifies the listener nor persists. The listener can veto
            // the change.
            if (!path.equals(savePath)) {
                if (callChangeListener(path)) {
                    setSavePath(path);
                }
            }
        }

        pathChooser = null;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // Remove browser UI if it has parent (attached before)
        ViewParent parent = browser.getParent();
        // Adding a view that still has a parent throws IllegalStateException, so the old
        // attachment is removed first.
        if (parent != view && parent != null) {
            ((ViewGroup) parent).removeView(browser);
        }
    }

    /**
     * Update summary text and dialog button availability depending on storage
     * state.
     * 
     * @param available Whether storage is available.
     */
    public final void updateAvailability(boolean available)
    {
        if (!available) {
            // Update summary text and disable Cancel button
            setSummary(R.string.setting_save_path_unavailable_summary);
            // A null text removes the Cancel button.
            setNegativeButtonText(null);
        }
        else {
            // Update save path and enable Cancel button
            setSummary(savePath);
            setNegativeButtonText(R.string.setting_dialog_cancel);
        }
    }

    private void setSavePath(String path)
    {
        // The summary is not refreshed here; updateAvailability sets it the next time the dialog
        // opens.
        savePath = path;
        // Should persist the data
        persistString(path);
    }

}
