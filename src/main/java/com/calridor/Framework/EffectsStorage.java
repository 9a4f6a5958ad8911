/*
 * Persists effect pack data: it loads server and installed pack lists, stores the raw server
 * manifest, records pack installs and removals, and saves installed pack properties.
 */
package com.calridor.Framework;

import android.content.Context;

import com.calridor.Effects.EffectPack;
import com.calridor.Effects.EffectPackList;

import java.util.List;

public interface EffectsStorage {

    List<EffectPackList> loadServerPacks(Context context);

    List<EffectPackList> loadInstalledPacks(Context context);

    void updateServerPacks(Context context, String effectsProfile);

    void installPack(Context context, EffectPack pack);

    void uninstallPack(Context context, EffectPack pack);

    void saveProperties(Context context, List<EffectPackList> effectPackLists);
}
