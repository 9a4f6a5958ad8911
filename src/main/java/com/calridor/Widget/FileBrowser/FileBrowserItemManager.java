/*
 * Keeps the list of content listeners that managers share. When a subclass calls onUpdate, the
 * listeners are called in the order they were added.
 */
package com.calridor.Widget.FileBrowser;

import java.util.ArrayList;

public abstract class FileBrowserItemManager implements IFileBrowserItemManager {
	@Override
	public void removeOnFileContentUpdateListener(FileContentUpdateListener listener) {
		if (mContentUpdateListener.contains(listener))
			mContentUpdateListener.remove(listener);
	}

	@Override
	public void setOnFileContentUpdateListener(FileContentUpdateListener listener) {
		// Appends rather than replaces, so a listener added twice is called twice.
		mContentUpdateListener.add(listener);
	}

	protected void onUpdate() {
		for (int i=0; i<mContentUpdateListener.size(); i++) {
			mContentUpdateListener.get(i).onContentUpdated(this);
		}
	}

	private ArrayList<FileContentUpdateListener> mContentUpdateListener = new ArrayList<FileContentUpdateListener>();
}
