/*
 * Browses the local file system by keeping the current directory as a path string and building the
 * item list from it on each request. Folders are always listed, while files are kept only if the
 * filter accepts their names, when a filter is set.
 */
package com.calridor.Widget.FileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserLocalManager extends FileBrowserItemManager {
	private static final String sRoot = "/";
	private static final String sRootDisplayName = "/";

	private String mCurrentDir;
	private FileBrowser.FileBrowserFilter mFilter;

	/**
	 * A starting path that does not exist falls back to "/".
	 */
	public FileBrowserLocalManager(String rootDir) {
		initCurrentDir(rootDir);
	}

	private boolean isRoot(String dir) {
		if (sRoot.equals(dir))
			return true;
		return false;
	}

	private String getDisplayName(File f) {
		if (isRoot(f.getAbsolutePath()))
			return sRootDisplayName;
		return f.getName();
	}

	private List<IFileBrowserItem> getChildren(String path) {
		List<IFileBrowserItem> children = new ArrayList<IFileBrowserItem>();
		File currentDir = new File(path);
		if (currentDir.exists()) {
			// listFiles returns null when the folder cannot be read, which yields an empty list,
			// as a missing path also does.
			File[] files = currentDir.listFiles();
			if (files != null) {
				for (File f : files) {
					String fileName = f.getName();
					if (f.isDirectory()) {
						children.add(new BrowserFolder(fileName));
					} else {
						if (mFilter == null || mFilter.isValid(fileName)){
							children.add(new BrowserFile(fileName, f.length()));
						}
					}
				}
			}
		}

		return children;
	}

	private void initCurrentDir(String path) {
		File f = new File(path);
		if (f.exists()) {
			mCurrentDir = path;
		} else {
			mCurrentDir = sRoot;
		}
	}

	/*
	 * IFileBrowserItemManager
	 */
	@Override
	public List<IFileBrowserItem> getCurrentItemChildren() {
		return getChildren(mCurrentDir);
	}

	@Override
	public String getCurrentDir() {
		return mCurrentDir;
	}

	@Override
	public String getCurrentItemName() {
		return getDisplayName(new File(mCurrentDir));
	}

	@Override
	public String getItemFullPath(IFileBrowserItem item) {
		// Avoids a double slash at the root: "/" plus "bin" gives "/bin", while "/sdcard" plus
		// "music" gives "/sdcard/music".
		if (isInRoot())
			return String.format("%s%s", mCurrentDir, item.getName());

		return String.format("%s/%s", mCurrentDir, item.getName());
	}

	@Override
	public void setFilter(FileBrowser.FileBrowserFilter filter) {
		mFilter = filter;
	}

	@Override
	public boolean isInRoot() {
		return isRoot(mCurrentDir);
	}

	@Override
	public void navigateTo(IFileBrowserItem item) {
		if (item != null)
			mCurrentDir = getItemFullPath(item);
	}

	@Override
	public boolean navigateUp() {
		// Moves to the parent path, so "/sdcard/music" becomes "/sdcard". If the current folder no
		// longer exists, it jumps straight to "/". It can go above the starting folder.
		if (isInRoot())
			return false;

		File f = new File(mCurrentDir);
		if (f.exists()) {
			mCurrentDir = f.getParent();
		} else {
			mCurrentDir = sRoot;
		}

		return true;
	}

	@Override
	public boolean hasAdditionalAction(int actionIndex) {
		return false;
	}

	@Override
	public String getAdditionalActionName(int actionIndex) {
		return null;
	}

	@Override
	public void OnAdditionalAction(int actionIndex) {
	}
}
