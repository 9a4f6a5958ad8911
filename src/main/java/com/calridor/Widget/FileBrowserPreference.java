package com.calridor.Widget;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.calridor.R;
import com.calridor.Utilities.StorageUtility;
import com.calridor.Widget.FileBrowser.FileBrowser;
import com.calridor.Widget.FileBrowser.FileBrowserLocalManager;
import com.calridor.Widget.FileBrowser.IFileBrowserItemManager;

/**
 * A preference that shows a dialog containing a FileBrowser.
 */
public class FileBrowserPreference extends DialogPreference {

    private FileBrowser mFileBrowser;
    private FileBrowser.FileBrowserFilter mFileFilter;
    private IFileBrowserItemManager mItemManager;
    /**
     * Fallback directory used until onSetInitialValue runs; it is also the default handed to
     * getPersistedString when restoring.
     */
    private String mCurrentDir = StorageUtility.getStorageFolder(null).getPath();
    private boolean mIsStorageAvailable;

    /**
     * Constructs a FileBrowserPreference
     *
     * @param context the preference's context
     * @param attrs   the attributes associated with the preference
     */
    public FileBrowserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // One FileBrowser is built here and reused for every showing of the dialog, which is why
        // onBindDialogView detaches it from any earlier parent.
        mFileBrowser = new FileBrowser(context, attrs);
        setDialogMessage(R.string.setting_save_path_unavailable_summary);
    }

    @Override
    protected View onCreateDialogView() {
        // With no custom view, the dialog shows only the unavailable-storage message set in the
        // constructor.
        if (!mIsStorageAvailable) {
            return null;
        }

        String path = getPath();
        FileBrowserLocalManager manager = new FileBrowserLocalManager(path);
        mItemManager = manager;
        mFileBrowser.setItemManager(manager, true);
        // Present a blank filter.
        mFileFilter = new FileBrowser.FileBrowserFilter(new String[0]);
        mFileBrowser.changeFilter(mFileFilter);

        return mFileBrowser;
    }

    @Override
    public void showDialog(Bundle state) {
        // Storage availability is sampled once per showing; onCreateDialogView and onDialogClosed
        // both act on this snapshot, not a fresh check.
        mIsStorageAvailable = StorageUtility.isExternalStorageAvailable();
        updateDialogView(mIsStorageAvailable);
        super.showDialog(state);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setPath(restoreValue ? getPersistedString(mCurrentDir) : (String) defaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!mIsStorageAvailable) {
            setSummary(R.string.setting_save_path_unavailable_summary);
            return;
        }

        // Null when no browser view was built for this showing; it is cleared below so a later
        // close never reads a stale manager.
        if (mItemManager == null) {
            return;
        }

        if (positiveResult) {
            String path = mItemManager.getCurrentDir();
            // Persists and notifies only when the directory actually changed; the change listener
            // can veto it by returning false.
            if (!path.equals(getPath())) {
                if (callChangeListener(path)) {
                    setPath(path);
                    setSummary(path);
                }
            }
        }

        mItemManager = null;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Remove the file browser from its old parent if it has one.
        ViewParent oldParent = mFileBrowser.getParent();
        // A View can have only one parent, so adding the shared browser to a new dialog while it
        // is still attached elsewhere would throw.
        if (oldParent != v && oldParent != null) {
            ((ViewGroup) oldParent).removeView(mFileBrowser);
        }
    }

    /**
     * Updates the summary and the negative button of the dialog.
     * This enables or disables the cancel button depending on whether the external
     * storage is available.
     *
     * @param isStorageAvailable True if the external storage is available, false otherwise.
     */
    public void updateDialogView(boolean isStorageAvailable) {
        if (!isStorageAvailable) {
            setSummary(R.string.setting_save_path_unavailable_summary);
            // A null negative button text removes the cancel button, leaving only the positive
            // one.
            setNegativeButtonText(null);
        } else {
            setSummary(getPath());
            setNegativeButtonText(R.string.setting_dialog_cancel);
        }
    }

    /**
     * Every path change is persisted immediately, not only on dialog close.
     */
    private void setPath(String path) {
        mCurrentDir = path;
        persistString(mCurrentDir);
    }

    private String getPath() {
        return mCurrentDir;
    }
}
