/*
 * Lists the server's effect packs of one type and turns a tap on a row into an install, update or
 * uninstall through the EffectsManager singleton. The adapter keeps no copy of the packs: each
 * count, item and row reads the manager's current server list for mType, so any change needs only
 * notifyDataSetChanged. Both listeners are registered in onResume and removed in onPause. The list
 * is refreshed on every callback, on each resume and after each tap.
 */
package calridor.UI.Store;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calridor.Effects.EffectPack;
import com.calridor.Effects.EffectPacks;
import com.calridor.Framework.EffectsManager;
import com.calridor.Utilities.Utility;

import calridor.OMatic.R;
import calridor.Utilities.AnalyticsUtility;

/**
 * The packs the server offers for one effect type. A tap installs a pack that is not installed,
 * updates one that has a new version and uninstalls an installed one.
 */
public class StoreActivity extends ListActivity
        implements EffectsManager.OnServerEffectsChangedListener,
                   EffectsManager.OnInstalledEffectsChangedListener {

    /**
     * The effect type index whose server packs are listed; it is set once in onCreate and read by
     * the adapter on each call.
     */
    private int mType;
    private PackAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 comes from the store button, which starts on the first type.
        mType = Math.max(getIntent().getIntExtra(Utility.EXTRA_STORE_TYPE, -1), 0);
        mAdapter = new PackAdapter();
        setListAdapter(mAdapter);
        AnalyticsUtility.sendStorePhase(mType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffectsManager.getInstance().addOnServerEffectsChangedListener(this);
        EffectsManager.getInstance().addOnInstalledEffectsChangedListener(this);
        // While paused, changes were not delivered, so the list is redrawn here from the manager's
        // current state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, so each pause removes exactly the two listeners that the matching
        // resume added.
        EffectsManager.getInstance().removeOnServerEffectsChangedListener(this);
        EffectsManager.getInstance().removeOnInstalledEffectsChangedListener(this);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        EffectPack pack = mAdapter.getItem(position);
        // A pack with a download in progress ignores taps, so this path cannot start a second
        // operation on it.
        if (pack.isDownloading()) {
            return;
        }
        EffectsManager manager = EffectsManager.getInstance();
        switch (pack.getStatus()) {
            case EffectPack.STATUS_NOT_INSTALLED:
                manager.installPack(this, pack);
                break;
            case EffectPack.STATUS_HAS_NEW_VERSION:
                manager.updatePack(this, pack);
                break;
            // Every status other than not installed and new version, including installed, leads to
            // uninstall.
            default:
                manager.uninstallPack(this, pack);
                break;
        }
        // Redraws at once so the row's state text shows whatever the manager changed, such as a
        // download having started.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInstalledEffectsChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAllFirstPreviewDownloaded() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreviewDownloaded(EffectPack pack) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAllPreviewDownloaded() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEffectDownloaded(EffectPack pack) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Row adapter over the manager's server packs for mType; item ids are simply the positions.
     */
    private class PackAdapter extends BaseAdapter {
        /**
         * Read on every call: the manager replaces its server list when a new manifest arrives.
         */
        private EffectPacks getPacks() {
            return EffectsManager.getInstance().getServerPacks(mType);
        }

        @Override
        public int getCount() {
            return getPacks().size();
        }

        @Override
        public EffectPack getItem(int position) {
            return getPacks().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given, otherwise inflates the platform's
            // one-line list item, whose root is a TextView, hence the cast.
            TextView row = (TextView) (convertView != null ? convertView
                    : getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
            EffectPack pack = getItem(position);
            row.setText(pack.getDisplayName() + " (" + getState(pack) + ")");
            return row;
        }

        private String getState(EffectPack pack) {
            if (pack.isDownloading()) {
                // Downloading takes priority over the install status; a negative progress is shown
                // as 0.
                return getString(R.string.store_downloading, Math.max(pack.getDownloadProgress(), 0));
            }
            switch (pack.getStatus()) {
                case EffectPack.STATUS_INSTALLED:
                    return getString(R.string.store_installed);
                case EffectPack.STATUS_HAS_NEW_VERSION:
                    return getString(R.string.store_new_version);
                default:
                    return getString(R.string.store_not_installed);
            }
        }
    }
}
