/*
 * Declares the contract a file browser uses to list, name and move between folders. It also
 * declares the item types the browser shows: folders, which can be entered, and files, which are
 * leaves that carry a size text. Managers report content changes through
 * FileContentUpdateListener, and items sort by name.
 */
package com.calridor.Widget.FileBrowser;

import com.calridor.R;

import java.util.List;

public interface IFileBrowserItemManager {
	public boolean isInRoot();

	public void setFilter(FileBrowser.FileBrowserFilter filter);

	public String getCurrentDir();
	public List<IFileBrowserItem> getCurrentItemChildren();
	public String getCurrentItemName();
	public String getItemFullPath(IFileBrowserItem item);

	public void navigateTo(IFileBrowserItem item);
	public boolean navigateUp();

	public void setOnFileContentUpdateListener(FileContentUpdateListener listener);
	public void removeOnFileContentUpdateListener(FileContentUpdateListener listener);

	// override this to enable an additional action
	public boolean hasAdditionalAction(int actionIndex);
	public String getAdditionalActionName(int actionIndex);
	public void OnAdditionalAction(int actionIndex);

	/**
	 * Called with the manager whose content changed.
	 */
	public interface FileContentUpdateListener {
		public void onContentUpdated(IFileBrowserItemManager browser);
	}

	/**
	 * Immutable item nodes in this context.
	 */
	static abstract class IFileBrowserItem implements Comparable<IFileBrowserItem> {
		private String mName;
		public String getName() { return mName; }
		abstract public boolean isLeaf();
		abstract public String getInfo();
		abstract public int getIconResource();

		/**
		 * Compares names through getName, which each subclass overrides. String order is
		 * case-sensitive, so "Zeta" sorts before "alpha".
		 */
		@Override
		public int compareTo(IFileBrowserItem other) {
			return this.getName().compareTo(other.getName());
		}
	}

	static class BrowserFolder extends IFileBrowserItem {
		private String mName;

	    public BrowserFolder(String folderName) {
	    	mName = folderName;
	    }

		@Override
		public String getName() { return mName; }

		@Override
		public int getIconResource() { return R.drawable.filebrowser_folder; }

		@Override
		public boolean isLeaf() { return false; }

		/**
		 * Folders carry no size text.
		 */
		@Override
		public String getInfo() { return null; }
	}

	static class BrowserFile extends IFileBrowserItem {
		private String mName;
		private String mInfo;

		/**
		 * The size is turned into text once, here: 2048 bytes becomes "2.0 K".
		 */
		public BrowserFile(String fileName, long bytes) {
			mName = fileName;
			mInfo = FileBrowser.FileSizeConverter.ShowAsKB(bytes);
		}

		@Override
		public String getName() { return mName; }

		@Override
		public int getIconResource() { return android.R.drawable.ic_menu_gallery; }

		@Override
		public boolean isLeaf() { return true; }

		@Override
		public String getInfo() { return mInfo; }
	}


}
