/*
 * Wraps a caller-supplied list of packs with id and id-plus-version lookups and bulk operations
 * over each pack's effects. The list is used directly and never copied, so add, remove, set and
 * checkPackExistence change the caller's list too.
 */
package com.calridor.Effects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of {@link com.calridor.Effects.EffectPack}
 */
public class EffectPackList implements EffectPacks, Iterable<EffectPack> {
	private final List<EffectPack> mPacks;
	
	public EffectPackList(List<EffectPack> packs) {
		mPacks = packs;
	}
	
	@Override
	public EffectPack get(int index) {
		return mPacks.get(index);
	}
	
	public int size(){
		return mPacks.size();
	}

    @Override
    public int indexOf(EffectPack pack) {
        return mPacks.indexOf(pack);
    }

	@Override
	public Iterator<EffectPack> iterator() {
		return mPacks.iterator();
	}
	
	public boolean contains(EffectPack pack) {
		return mPacks.contains(pack);
	}
	
	/**
	 * Returns the first pack whose id matches, or -1 if none does.
	 */
	public int findPackIndexById(String id){
		int size = mPacks.size();
		for (int i = 0; i < size; i++){
			if (mPacks.get(i).getId().equals(id)){
				return i;
			}
		}
		
		return -1;
	}
	
	public int findPackIndexById(EffectPack pack) {
		return findPackIndexById(pack.getId());
	}
	
	public EffectPack findPackById(String id){
		for (EffectPack p : mPacks){
			if (p.getId().equals(id)){
				return p;
			}
		}
		
		return null;
	}
	
	public EffectPack findPackById(EffectPack p){
		return findPackById(p.getId());
	}
	
	/**
	 * Matches both id and version, so a pack with the same id but another version is not found.
	 */
	public EffectPack findPackByIdAndVersion(EffectPack pack){
		for (EffectPack p : mPacks){
			if (p.getId().equals(pack.getId()) &&
				p.getVersion() == pack.getVersion()){
				return p;
			}
		}
		
		return null;		
	}

	public void add(EffectPack pack) {
		mPacks.add(pack);
	}

    public boolean remove(EffectPack pack) {
        return mPacks.remove(pack);
    }

	public void set(int index, EffectPack pack) {
		mPacks.set(index, pack);
	}

	/**
	 * @return a shallow copy of this EffectPackList.
	 */
	public EffectPackList copy() {
		// The packs themselves are shared, so status or visibility changes show in both lists.
		return new EffectPackList(new ArrayList<EffectPack>(mPacks));
	}

	/**
	 * Removes packs whose effect files are missing, through the iterator so the list can change
	 * during the loop.
	 */
	public void checkPackExistence() {
		Iterator<EffectPack> iterator = mPacks.iterator();
		while (iterator.hasNext()) {
			EffectPack p = iterator.next();
			if (!p.effectsExist()) {
				iterator.remove();
			}
		}
	}

    public void toEffects(List<Effects> effects){
        for(EffectPack pack : mPacks){
            effects.add(pack.getEffects());
        }
    }

    public void recycleAllThumbs() {
        for(EffectPack pack : mPacks){
            pack.getEffects().recycleAllThumbs();
        }
    }
}
