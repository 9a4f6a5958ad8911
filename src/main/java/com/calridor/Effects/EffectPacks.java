/*
 * Read-only view of an ordered pack collection with index and id lookups.
 */
package com.calridor.Effects;

public interface EffectPacks {
    EffectPack get(int index);
    int size();

    int indexOf(EffectPack pack);
    int findPackIndexById(final String id);
    EffectPack findPackById(final String id);
}
