/*
 * Keeps one in-memory model of effect packs for each effect type: the packs listed by the server
 * manifest, the packs installed on the device, and the active effect lists built from the
 * installed packs. initialize loads both pack lists from EffectsStorage, builds the active effects
 * and starts a background manifest download. That download replaces the server lists, but the swap
 * waits while any pack download is pending. Pack installs and updates go through DownloadService,
 * and ServiceReceiver handles the results. Visibility and star events only flag a type, and
 * tryUpdateActiveEffects rebuilds the flagged types later between before and after listener calls.
 */
package com.calridor.Framework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.calridor.ActionEngine.ActionEngine;
import com.calridor.Effects.Effect;
import com.calridor.Effects.EffectEvents;
import com.calridor.Effects.EffectList;
import com.calridor.Effects.EffectPack;
import com.calridor.Effects.EffectPackList;
import com.calridor.Effects.EffectPacks;
import com.calridor.Effects.Effects;
import com.calridor.Effects.FileEffect;
import com.calridor.Effects.NoneEffect;
import com.calridor.Effects.Parser;
import com.calridor.R;
import com.calridor.Utilities.AsyncTaskHelper;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.Utilities.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class EffectsManager implements EffectEvents.EffectEventsListener {

    public static final int INSTALL_PACK = 0;

    public static final int UPDATE_PACK = 1;

    /**
     * Preference key for the persisted "new packs available" flag, which hasNewPacks reads and
     * setHasNewPacks writes.
     */
    private static final String HAS_NEW_PACKS = "has.new.packs";

    private Context mContext;

    /**
     * Only one server listener is held; adding a second one replaces the first.
     */
    private OnServerEffectsChangedListener mOnServerEffectsChangedListener;

    private final Set<OnActiveEffectsChangedListener> mOnActiveEffectsChangedListeners =
            new HashSet<OnActiveEffectsChangedListener>();

    /**
     * Holds one NoneEffect per type, indexed by type, and createActiveEffects puts it at index 0
     * of every active list.
     */
    private static final Effect[] sNoneEffects = new Effect[Effect.TOTAL_TYPES];
    static {
        for (int i = 0; i < sNoneEffects.length; i++) {
            sNoneEffects[i] = new NoneEffect(i);
        }
    }

    private final EffectsStorage mEffectsStorage = new FileStorage();

    private List<EffectPackList> mServerPacks;

    private List<EffectPackList> mInstalledPacks;

    private List<Effects> mActiveEffects; // Active effects( effects + starred effects )

    private long mManifestUpdateTime; // The last changed time we have seen.

    /**
     * Set when a newer manifest arrives while a download is pending, so the swap is left to
     * tryUpdateServerPacks.
     */
    private boolean mHasNewPacks;

    /**
     * Pending pack downloads keyed by pack id; a non-empty map is what makes isDownloading true.
     */
    private final Map<String, EffectPack> mDownloadingPacks =
            Collections.synchronizedMap(new HashMap<String, EffectPack>());

    private DownloadPreviewTask mDownloadPreviewTask;

    private OnInstalledEffectsChangedListener mOnInstalledEffectsChangedListener;

    /**
     * The Handler is created on the thread that first builds the singleton, so download results
     * are posted to that thread's looper.
     */
    private final ResultReceiver mResultReceiver = new ServiceReceiver(new Handler());

    /**
     * One dirty flag per effect type, set by EffectEvents callbacks and cleared by
     * tryUpdateActiveEffects.
     */
    private final boolean[] mEffectsChanged = new boolean[Effect.TOTAL_TYPES];


    public void addOnServerEffectsChangedListener(OnServerEffectsChangedListener listener) {
        mOnServerEffectsChangedListener = listener;
    }

    public void removeOnServerEffectsChangedListener(OnServerEffectsChangedListener listener) {
        // Clears the single listener whatever argument is passed.
        mOnServerEffectsChangedListener = null;
    }

    public void addOnInstalledEffectsChangedListener(OnInstalledEffectsChangedListener listener) {
        mOnInstalledEffectsChangedListener = listener;
    }

    public void removeOnInstalledEffectsChangedListener(OnInstalledEffectsChangedListener listener)
    {
        mOnInstalledEffectsChangedListener = null;
    }

    private void fireOnInstalledEffectsChanged() {
        if (mOnInstalledEffectsChangedListener != null) {
            mOnInstalledEffectsChangedListener.onInstalledEffectsChanged();
        }
    }

    private void fireOnActiveEffectsChangedBefore(Context context) {
        for (OnActiveEffectsChangedListener listener : mOnActiveEffectsChangedListeners) {
            listener.onActiveEffectsChangedBefore(context);
        }
    }

    private void fireOnActiveEffectsChangedAfter(Context context) {
        for (OnActiveEffectsChangedListener listener : mOnActiveEffectsChangedListeners) {
            listener.onActiveEffectsChangedAfter(context);
        }
    }

    public void addOnActiveEffectsChangedListener(OnActiveEffectsChangedListener listener) {
        if (listener != null) {
            mOnActiveEffectsChangedListeners.add(listener);
        }
    }

    public void removeOnActiveEffectsChangedListener(OnActiveEffectsChangedListener listener) {
        mOnActiveEffectsChangedListeners.remove(listener);
    }


    private static EffectsManager mEffectsManager;
    public static EffectsManager getInstance() {
        if (mEffectsManager == null) {
            mEffectsManager = new EffectsManager();
        }
        return mEffectsManager;
    }

    private EffectsManager() {
    }

    @Override
    public void onEffectVisibilityChanged(Effect effect) {
        setEffectsChanged(effect.getType());
    }

    @Override
    public void onEffectStarredChanged(Effect effect) {
        setEffectsChanged(effect.getType());
    }

    @Override
    public void onPackVisibilityChanged(EffectPack pack) {
        setEffectsChanged(pack.getType());
    }

    /**
     * Only marks the type; the active list is rebuilt later by tryUpdateActiveEffects, so many
     * events cost one rebuild.
     */
    private void setEffectsChanged(int type) {
        mEffectsChanged[type] = true;
    }

    List<Effects> getAllActiveEffects() {
        return mActiveEffects;
    }

    List<EffectPackList> getAllServerPacks() {
        return mServerPacks;
    }

    List<EffectPackList> getAllInstalledPacks() {
        return mInstalledPacks;
    }

    /**
     * Index is the effect type; valid only after initialize has built mActiveEffects with
     * TOTAL_TYPES entries.
     */
    public Effects getActiveEffects(int type) {
        return mActiveEffects.get(type);
    }

    private void setActiveEffects(int type, Effects effects) {
        mActiveEffects.set(type, effects);
    }

    public EffectPacks getServerPacks(int type) {
        return mServerPacks.get(type);
    }

    public EffectPacks getInstalledPacks(int type) {
        return mInstalledPacks.get(type);
    }

    /**
     * Reports no new packs while any download is pending, even if the stored flag is true.
     */
    public boolean hasNewPacks() {
        return (isDownloading()
                ? false
                : PreferencesUtil.getPreferences(mContext).getBoolean(HAS_NEW_PACKS, false));
    }

    public void setNoNewPacks() {
        setHasNewPacks(false);
    }

    private void setHasNewPacks(boolean hasNewPacks) {
        SharedPreferences.Editor editor = PreferencesUtil.getEditor(mContext);
        editor.putBoolean(HAS_NEW_PACKS, hasNewPacks);
        editor.commit();
    }

    /**
     * The singleton itself serves as the monitor for callers that synchronize effect application.
     */
    public static Object getEffectsApplyLock() {
        return getInstance();
    }

    private boolean mInitialized;

    public boolean initialized() {
        return mInitialized;
    }

    public void initialize(Context context) {
        if (mInitialized)
            return;

        // Both checks only warn with a toast; initialization goes on either way.
        if (!StorageUtility.isExternalStorageAvailable()) {
            Toast.makeText(
                    context,
                    R.string.effects_not_available,
                    Toast.LENGTH_LONG).show();
        }
        if(!NetworkManager.isOnline(context))
        {
            Toast.makeText(
                    context,
                    R.string.tip_network_not_available,
                    Toast.LENGTH_LONG).show();
        }

        EffectEvents.getInstance().addEventListener(this);

        FileEffect.init(context);

        ActionEngine.setIsPreview();
        // mContext must be set before createPacksAndEffects, because the manifest task it starts
        // reads mContext in the background.
        mContext = context.getApplicationContext();
        createPacksAndEffects(context);
        // Computed from the cached server packs as loaded from storage, before the background
        // manifest result arrives.
        mManifestUpdateTime = getManifestUpdateTime(mServerPacks);
        EffectPack.initLastVisitTime(context);
        mInitialized = true;
    }

    public static boolean isNoneEffect(Effect effect) {
        return effect instanceof NoneEffect;
    }

    /**
     * Picks one index per type, skipping index 0, which createActiveEffects always fills with the
     * none effect. For example, with 4 entries, nextInt(3) gives 0 to 2, so the index is 1 to 3.
     * With only the none effect, the index is 0.
     */
    public int[] getRandomEffects() {
        int[] indices = new int[Effect.TOTAL_TYPES];
        Random random = new Random();
        for (int i = 0; i < indices.length; ++i) {
            int numEffects = getActiveEffects(i).size();
            if (numEffects > 1) {
                // ignore the first effect, which is none effect
                indices[i] = 1 + random.nextInt(numEffects - 1);
            } else {
                indices[i] = 0;
            }
        }
        return indices;
    }

    /**
     * Applies a manifest swap that was deferred during a download by reloading the server packs
     * that DownloadManifestTask saved to storage. The reloaded packs are linked to installed ones
     * before they replace mServerPacks.
     */
    public void tryUpdateServerPacks() {
        if (mHasNewPacks && !isDownloading()) {
            List<EffectPackList> packs = mEffectsStorage.loadServerPacks(mContext);
            updateServerPacksStatus(mInstalledPacks, packs);
            mServerPacks = packs; // finish the pending update
            mHasNewPacks = false;
        }
    }

    /**
     * Lowers the stored last visit time for the type to mManifestUpdateTime when it is later;
     * earlier times are left alone.
     */
    private void resetPackVisitTime(Context context, int i) {
        long time = EffectPack.getLastVisitTime(i);
        if (time > mManifestUpdateTime) {
            EffectPack.saveLastVisitTime(context, i, mManifestUpdateTime);
        }
    }

    private void resetPackVisitTime(Context context) {
        resetPackVisitTime(context, Effect.BASE);
        resetPackVisitTime(context, Effect.LIGHT);
        resetPackVisitTime(context, Effect.BORDER);
    }

    /**
     * Returns the largest updated time of any pack, or -1 when every list is empty.
     */
    private long getManifestUpdateTime(List<EffectPackList> packLists) {
        long manifestUpdateTime = -1;
        for (EffectPackList packs : packLists) {
            for (EffectPack pack : packs) {
                long updatedTime = pack.getUpdatedTime();
                if (manifestUpdateTime < updatedTime) {
                    manifestUpdateTime = updatedTime;
                }
            }
        }
        return manifestUpdateTime;
    }

    public long getLastManifestUpdateTime() {
        return mManifestUpdateTime;
    }

    /**
     * Starts at most one preview task at a time and falls back to the installed packs when no
     * server list has been loaded. The task gets the lists returned by each list's copy().
     */
    public void downloadPreview(Context context) {
        if (mServerPacks == null) {
            mServerPacks = mInstalledPacks;
        }
        if (mDownloadPreviewTask == null) {
            mDownloadPreviewTask = new DownloadPreviewTask(copyPacks(mServerPacks));
            AsyncTaskHelper.execute(mDownloadPreviewTask, (Void[]) null);
        }
    }

    public boolean isDownloadingPreview() {
        return mDownloadPreviewTask != null;
    }

    /**
     * Runs on both normal completion and cancellation, so the listener always hears
     * onAllPreviewDownloaded and a new preview download can start.
     */
    private void onDownloadPreviewExecuted() {
        mDownloadPreviewTask = null;
        if (mOnServerEffectsChangedListener != null) {
            mOnServerEffectsChangedListener.onAllPreviewDownloaded();
        }
    }

    private void cancelDownloadPreview() {
        mDownloadPreviewTask.cancel(true);
        mDownloadPreviewTask = null;
    }

    /**
     * The pack is registered by id before the service starts, so the service's lookup through
     * downloadPack(String, ...) and the receiver's lookup both find it.
     */
    private void downloadPack(Context context, final int type, EffectPack pack) {
        mDownloadingPacks.put(pack.getId(), pack);
        pack.onStartDownload();

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Utility.EXTRA_DOWNLOAD_PACK_AID, pack.getId());
        intent.putExtra(Utility.EXTRA_DOWNLOAD_TYPE, type);
        intent.putExtra(Utility.EXTRA_RESULT_RECEIVER, mResultReceiver);
        context.startService(intent);
    }

    /**
     * Receives DownloadService results. On success it stores the pack and adds or replaces it in
     * the installed list for its type, then rebuilds that type's active effects. On failure it
     * shows a toast.
     */
    class ServiceReceiver extends ResultReceiver {
        public ServiceReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String id = resultData.getString(Utility.EXTRA_DOWNLOAD_PACK_AID);
            EffectPack downloadedPack = mDownloadingPacks.get(id);
            // STATUS_IN_PROGRESS keeps the pack in the downloading list, and STATUS_FAILED
            // reports a failed download
            if (resultCode != Utility.STATUS_IN_PROGRESS) {
                if (resultCode != Utility.STATUS_FAILED) {
                    mEffectsStorage.installPack(mContext, downloadedPack);
                    downloadedPack.onEndDownload(true);

                    // If the server list does not hold this exact pack, find its server entry by
                    // id. With the same version, the server instance is marked installed and used
                    // from now on, so both lists share it. With a different version, the
                    // downloaded pack is flagged as having a new version.
                    int effectPackType = downloadedPack.getType();
                    EffectPackList onlineEffectPackList = mServerPacks.get(effectPackType);
                    if (!onlineEffectPackList.contains(downloadedPack)) {
                        EffectPack packOnServer = onlineEffectPackList.findPackById(downloadedPack);
                        if (packOnServer != null) {
                            if (packOnServer.getVersion() == downloadedPack.getVersion()) {
                                packOnServer.setInstalled();
                                downloadedPack = packOnServer;
                            } else {
                                downloadedPack.setHasNewVersion();
                            }
                        }
                    }

                    EffectPackList installedEffectPackList =
                            mInstalledPacks.get(effectPackType);
                    // Any value other than the two constants adds nothing to the installed list.
                    switch (resultData.getInt(Utility.EXTRA_DOWNLOAD_TYPE)) {
                        case INSTALL_PACK:
                            installedEffectPackList.add(downloadedPack);
                            break;
                        case UPDATE_PACK:
                            // An update replaces the old entry in place and deletes its files. If
                            // the old entry is missing, the pack is appended as on install.
                            int index = installedEffectPackList.findPackIndexById(downloadedPack);
                            if (index != -1) {
                                deleteOldPack(mContext, installedEffectPackList.get(index));
                                installedEffectPackList.set(index, downloadedPack);
                            } else {
                                LogUtil.w("Cannot find the pack to update");
                                installedEffectPackList.add(downloadedPack);
                            }
                    }

                    fireOnInstalledEffectsChanged();

                    // The rebuild of this type's active list is bracketed by the before and after
                    // events so listeners can prepare for and react to the new list.
                    fireOnActiveEffectsChangedBefore(mContext);
                    setActiveEffects(effectPackType,
                            createActiveEffects(mInstalledPacks.get(effectPackType), effectPackType));
                    fireOnActiveEffectsChangedAfter(mContext);
                } else {
                    downloadedPack.onEndDownload(false);
                    Context context = mContext;
                    Toast.makeText(
                            context,
                            String.format(
                                    context.getResources().getString(R.string.download_error),
                                    downloadedPack.getName(),
                                    context.getResources().getString(R.string.download_invalid)),
                            Toast.LENGTH_LONG).show();
                }

                // The id is removed only after installing, so isDownloading stays true meanwhile
                // and a manifest swap stays deferred. STATUS_IN_PROGRESS never removes it.
                mDownloadingPacks.remove(id);
            }
            // Fires for every result code, including STATUS_IN_PROGRESS, with the pack looked up
            // by id.
            if (mOnServerEffectsChangedListener != null) {
                mOnServerEffectsChangedListener.onEffectDownloaded(downloadedPack);
            }
        }
    }

    /**
     * Installs the pending pack with the given id. An id that is not pending does nothing, and
     * IOException from install reaches the caller.
     */
    void downloadPack(String packAid, EffectPack.OnEffectDownloadedListener listener)
            throws IOException {
        EffectPack pack = mDownloadingPacks.get(packAid);
        if (pack != null) {
            pack.install(mContext, listener);
        }
    }

    public void installPack(Context context, EffectPack pack) {
        downloadPack(context, INSTALL_PACK, pack);
    }

    public void updatePack(Context context, EffectPack pack) {
        downloadPack(context, UPDATE_PACK, pack);
    }

    /**
     * A failing pack.uninstall is only logged. The storage record and the in-memory entry are
     * still removed, and that type's active effects are rebuilt.
     */
    public void uninstallPack(Context context, EffectPack pack) {
        try {
            pack.uninstall(context);
        } catch (IOException e) {
            LogUtil.w("Uninstall " + pack.getName() + " " + e.getMessage());
        }
        mEffectsStorage.uninstallPack(context, pack);

        EffectPackList installedPacks = mInstalledPacks.get(pack.getType());
        installedPacks.remove(pack);
        fireOnInstalledEffectsChanged();

        fireOnActiveEffectsChangedBefore(context);

        setActiveEffects(pack.getType(),
                createActiveEffects(mInstalledPacks.get(pack.getType()),
                        pack.getType()));
        fireOnActiveEffectsChangedAfter(context);
    }

    private boolean isDownloading() {
        return !mDownloadingPacks.isEmpty();
    }

    /**
     * Writes the current installed lists, such as visibility and star changes, back through the
     * storage.
     */
    public void updateEffectsProperties(Context context) {
        mEffectsStorage.saveProperties(context, mInstalledPacks);
    }

    private void deleteOldPack(Context context, EffectPack pack) {
        try {
            pack.delete(context);
        } catch (IOException e) {
            LogUtil.w("Error deleting " + pack.getName());
        }
    }

    /**
     * Links freshly loaded server lists to installed packs by id. With a matching version, the
     * server entry is replaced by the installed instance so both share state; otherwise the server
     * entry is flagged as having a new version. The installed list is chosen by pack.getType(),
     * not by the outer index. A null list leaves everything untouched.
     */
    private void updateServerPacksStatus(List<EffectPackList> installedPacks,
            List<EffectPackList> downloadedPacks) {
        if (downloadedPacks == null) {
            return;
        }

        for (int i = 0; i < downloadedPacks.size(); i++) {
            EffectPackList downloadedPackList = downloadedPacks.get(i);
            for (int j = 0; j < downloadedPackList.size(); j++) {
                EffectPack pack = downloadedPackList.get(j);
                EffectPackList installedList = installedPacks.get(pack.getType());
                EffectPack downloadedPack = installedList.findPackById(pack);
                if (downloadedPack != null) {
                    if (downloadedPack.getVersion() == pack.getVersion()) {
                        downloadedPackList.set(j, downloadedPack);
                    } else {
                        pack.setHasNewVersion();
                    }
                }
            }
        }
    }

    private boolean effectsChanged() {
        for (boolean changed : mEffectsChanged) {
            if (changed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds only the flagged types inside a single before/after pair. For example, a star
     * change on type 1 sets only mEffectsChanged[1], so only that list is rebuilt and its flag
     * cleared.
     */
    public void tryUpdateActiveEffects(Context context) {
        if (!effectsChanged())
            return;

        fireOnActiveEffectsChangedBefore(context);
        for (int i = 0; i < mEffectsChanged.length; i++) {
            if (mEffectsChanged[i]) {
                mEffectsChanged[i] = false;
                setActiveEffects(i, createActiveEffects(mInstalledPacks.get(i), i));
            }
        }
        fireOnActiveEffectsChangedAfter(context);
    }

    /**
     * Server lists come from the local cache first; the manifest task may replace them later.
     * Installed lists are checked for existing pack files before they are linked to server
     * entries. Then one active list per type is built.
     */
    private void createPacksAndEffects(Context context) {
        mServerPacks = mEffectsStorage.loadServerPacks(context);
        AsyncTaskHelper.execute(new DownloadManifestTask());

        mInstalledPacks = mEffectsStorage.loadInstalledPacks(context);
        for (EffectPackList effectPackList : mInstalledPacks) {
            effectPackList.checkPackExistence();
        }
        updateServerPacksStatus(mInstalledPacks, mServerPacks);

        List<Effects> effects = new ArrayList<Effects>(Effect.TOTAL_TYPES);

        for (int i = 0; i < Effect.TOTAL_TYPES; i++) {
            effects.add(i, createActiveEffects(mInstalledPacks.get(i), i));
        }
        mActiveEffects = effects;
    }

    /**
     * Downloads and parses the server manifest in the background. In onPostExecute it replaces the
     * server lists if any pack is new or has a new version.
     */
    private class DownloadManifestTask extends AsyncTask<Void, Void, Boolean> {
        List<EffectPackList> mDownloadedPacks;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean manifestUpdated = false;
            // Being offline, a failed download or a failed parse each end with false and change
            // nothing.
            if (!NetworkManager.isOnline(mContext)) {
                return manifestUpdated;
            }

            String effectsProfile = NetworkManager.downloadEffectsProfile(mContext);
            if (effectsProfile == null) {
                return manifestUpdated;
            }

            List<EffectPackList> downloadedPacks = Parser.parsePacks(effectsProfile);
            if (downloadedPacks == null) {
                return manifestUpdated;
            }

            manifestUpdated = true;

            // With no cached lists, any parsed manifest counts as an update. Otherwise the lists
            // are compared by index, and the first downloaded pack with no cached match by id and
            // version marks an update. A pack only dropped from the manifest does not.
            if (mServerPacks != null) {
                int i = 0;
                manifestUpdated = false;
                for (EffectPackList downloadedPackList : downloadedPacks) {
                    EffectPackList serverPackList = mServerPacks.get(i++);
                    for (EffectPack downloadedPack : downloadedPackList) {
                        EffectPack foundPack = serverPackList.findPackByIdAndVersion(downloadedPack);
                        if (foundPack == null) {
                            manifestUpdated = true;
                            break;
                        }
                    }
                    if (manifestUpdated) {
                        break;
                    }
                }
            }

            if (manifestUpdated) {
                // The raw profile is saved so tryUpdateServerPacks can reload it if the swap has
                // to wait.
                mEffectsStorage.updateServerPacks(mContext, effectsProfile);
                mDownloadedPacks = downloadedPacks;
            }
            return manifestUpdated;
        }

        @Override
        protected void onPostExecute(Boolean manifestUpdated) {
            if (!manifestUpdated) {
                return;
            }

            // Runs on the main thread. It sets both the in-memory and the persisted new-packs
            // flags. The swap happens now unless a download is pending; then it stays deferred
            // until tryUpdateServerPacks.
            resetPackVisitTime(mContext);

            mHasNewPacks = manifestUpdated;
            setHasNewPacks(true);

            if (!isDownloading()) {
                updateServerPacksStatus(mInstalledPacks, mDownloadedPacks);
                mServerPacks = mDownloadedPacks;
                mHasNewPacks = false;
            }
            mDownloadedPacks = null;
        }
    }

    /**
     * The first entry is the favorites preview, present only when this type has starred effects,
     * followed by one preview per server pack. For example, 2 starred effects and 3 server packs
     * give 4 entries.
     */
    public Effects getPreviewEffects(int type) {
        EffectPackList serverPacks = mServerPacks.get(type);
        List<Effect> effects = new ArrayList<Effect>();
        Effects favoriteEffects = getFavoriteEffects(type);

        if (favoriteEffects != null && favoriteEffects.size() != 0) {
            effects.add(favoriteEffects.getPreviewEffect());
        }

        for (EffectPack pack : serverPacks) {
            effects.add(pack.getPreviewEffect());
        }

        return new EffectList<Effect>(effects);
    }

    public List<Effects> getAllPreviewEffects() {
        List<Effects> effectList = new ArrayList<Effects>(Effect.TOTAL_TYPES);
        for (int i = 0; i < Effect.TOTAL_TYPES; i++) {
            effectList.add(getPreviewEffects(i));
        }
        return effectList;
    }

    /**
     * Collects the starred effects of every installed pack of the type in list order; the result
     * is empty when none are starred.
     */
    public Effects getFavoriteEffects(int type) {
        EffectPackList installedPacks = mInstalledPacks.get(type);
        ArrayList<Effect> favorites = new ArrayList<Effect>();
        for (EffectPack pack : installedPacks) {
            pack.populateStarredEffects(favorites);
        }
        return new EffectList<Effect>(favorites);
    }

    public List<Effects> getAllFavoriteEffects() {
        List<Effects> effectList = new ArrayList<Effects>(Effect.TOTAL_TYPES);
        for (int i = 0; i < Effect.TOTAL_TYPES; i++) {
            effectList.add(getFavoriteEffects(i));
        }
        return effectList;
    }

    /**
     * Order is the none effect, then each visible pack's effects, then all starred effects
     * appended at the end. Hidden packs add nothing, even to the starred part.
     */
    private static Effects createActiveEffects(EffectPackList packs, int type) {
        List<Effect> effects = new ArrayList<Effect>();
        List<Effect> starredFilters = new ArrayList<Effect>();
        effects.add(sNoneEffects[type]);
        for (EffectPack pack : packs) {
            if (!pack.getVisibility()) {
                continue;
            }

            pack.populateActiveEffects(effects, starredFilters);
        }

        effects.addAll(starredFilters);
        return new EffectList<Effect>(effects);
    }

    private static List<EffectPackList> copyPacks(List<EffectPackList> packLists) {
        List<EffectPackList> result = new ArrayList<EffectPackList>();
        for (EffectPackList packList : packLists) {
            result.add(packList.copy());
        }
        return result;
    }

    /**
     * Downloads previews in two passes over the pack lists. A null progress value marks the end of
     * the first pass, and each later value is a pack whose preview was downloaded.
     */
    private class DownloadPreviewTask extends AsyncTask<Void, EffectPack, Void> {
        List<EffectPackList> mPacks;

        public DownloadPreviewTask(List<EffectPackList> packs) {
            mPacks = packs;
        }

        protected void onPreExecute() {
            // When offline, the task is cancelled before it starts; onCancelled then clears the
            // task reference.
            if (!NetworkManager.isOnline(mContext)) {
                cancelDownloadPreview();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtil.d("DownloadTask doInBackground");
            if (isCancelled()) {
                return null;
            }

            List<EffectPackList> allPacks = mPacks;

            for (EffectPackList packList : allPacks) {
                for (EffectPack pack : packList) {
                    pack.downloadPackPreview(mContext);
                }
            }
            // The null progress value reaches onProgressUpdate as the "first pass finished"
            // signal.
            publishProgress((EffectPack) null);

            for (EffectPackList packList : allPacks) {
                for (EffectPack pack : packList) {
                    if (pack.downloadPreview(mContext)) {
                        publishProgress(pack);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread. A null first value means the first pass finished; otherwise it
         * is a pack whose preview is ready.
         */
        protected void onProgressUpdate(EffectPack... values) {
            if (mOnServerEffectsChangedListener != null) {
                if (values != null && values[0] != null) {
                    mOnServerEffectsChangedListener.onPreviewDownloaded(values[0]);
                } else {
                    mOnServerEffectsChangedListener.onAllFirstPreviewDownloaded();
                }
            }
        }

        protected void onCancelled() {
            LogUtil.d("DownloadTask onCancelled");
            onDownloadPreviewExecuted();
        }

        @Override
        protected void onPostExecute(Void uselessResult) {
            LogUtil.d("DownloadTask onPostExecute");
            onDownloadPreviewExecuted();
        }
    }

    /**
     * The before call comes right before an active list is replaced and the after call right
     * after, always as a pair.
     */
    public interface OnActiveEffectsChangedListener {
        void onActiveEffectsChangedBefore(Context context);

        void onActiveEffectsChangedAfter(Context context);
    }

    public interface OnInstalledEffectsChangedListener {
        void onInstalledEffectsChanged();
    }

    public interface OnServerEffectsChangedListener {
        void onAllFirstPreviewDownloaded();

        void onPreviewDownloaded(EffectPack pack);

        void onAllPreviewDownloaded();

        void onEffectDownloaded(EffectPack pack);
    }
}
