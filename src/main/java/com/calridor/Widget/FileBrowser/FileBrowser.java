/*
 * Shows a vertical file browser: a header with an up button and the current folder name, above a
 * list of the current folder's items. All listing and navigation go through an
 * IFileBrowserItemManager, which must be set with setItemManager before a reload, filter change or
 * up press runs. Clicking a folder row enters it through the manager and reloads the list, while
 * clicking a file row only records its position as the selection. When the manager reports changed
 * content, the list reloads first and the outer content listener is told afterwards.
 */
package com.calridor.Widget.FileBrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calridor.R;
import com.calridor.Widget.FileBrowser.IFileBrowserItemManager.FileContentUpdateListener;
import com.calridor.Widget.FileBrowser.IFileBrowserItemManager.IFileBrowserItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends LinearLayout {
	// events
	public interface OnItemClickedListener {
		/**
		 * Called for every row click before the browser navigates, so the manager still points at
		 * the folder that holds the item.
		 */
		public void onItemClicked(IFileBrowserItem item);
	}

	public interface OnContentUpdatedListener {
		public void onContentUpdated();
	}

	public FileBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public FileBrowser(Context context) {
		super(context);
		initialize(context);
	}

	// public
	public void setOnItemClickedListener(OnItemClickedListener listener) {
		mItemClickedListener = listener;
	}

	public void setOnContentUpdatedListener(OnContentUpdatedListener listener) {
		mOnContentUpdatedListener = listener;
	}

	/**
	 * Moves this browser's content listener from the old manager to the new one, so the old
	 * manager no longer triggers reloads. A null manager is ignored and the current one stays.
	 * With forceUpdate false, the list keeps its old rows until the next navigation or content
	 * update.
	 */
	public void setItemManager(IFileBrowserItemManager itemManager, boolean forceUpdate) {
		if (itemManager == null) {
			return;
		}

		if (mItemManager != null) {
			mItemManager.removeOnFileContentUpdateListener(mContentUpdateListenter);
		}

		itemManager.setOnFileContentUpdateListener(mContentUpdateListenter);
		mItemManager = itemManager;
		if (forceUpdate)
			update();
	}

	public IFileBrowserItemManager getItemManager() {
		return mItemManager;
	}

	public IFileBrowserItem getSelection() {
		// Position -1 means nothing is selected. Every reload of the rows resets it to -1, so a
		// stored position always points into the rows now shown.
		return mSelectedPosition != -1 ? mBrowserAdapter.getItem(mSelectedPosition) : null;
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	public void changeFilter(FileBrowserFilter filter) {
		// The manager applies the filter only while it lists children, so the list is reloaded at
		// once.
		mItemManager.setFilter(filter);
		update();
	}

	private ListView mListView;

	/* UI */
	private void initialize(Context context) {
		// filebrowser layout
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);

		mContentUpdateListenter = new FileContentUpdateListener() {
			@Override public void onContentUpdated(IFileBrowserItemManager manager) {
				// Reloads first, so the outer listener sees the new rows when it is called.
				update();

				if (mOnContentUpdatedListener != null)
					mOnContentUpdatedListener.onContentUpdated();
			}
		};

		// header
		initializeHeader(context);
		// list
		initializeListView(context);
	}

	private void initializeHeader(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.layout_filebrowser_header, this);
		mUpButton = (ImageView)view.findViewById(R.id.filebrowser_header_button_up);
		mUpButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { goUp();	}
		});

		mItemNameView = (TextView)view.findViewById(R.id.filebrowser_header_folder_name);
	}

	private void initializeListView(Context context) {
		// Resource id 0 is never used, because getView inflates its own row layout.
		mBrowserAdapter = new FileBrowserAdapter(context, 0, new ArrayList<IFileBrowserItem>());

		mListView = new ListView(context);
		addView(mListView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mListView.setAdapter(mBrowserAdapter);
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDivider(new ColorDrawable(0xFFE7E7E7));
		mListView.setDividerHeight(1);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IFileBrowserItem item = (IFileBrowserItem)parent.getItemAtPosition(position);
				if (mItemClickedListener != null)
					mItemClickedListener.onItemClicked(item);

				// A leaf only becomes the selection, and the rows are redrawn. A folder clears the
				// selection, is entered through the manager, and the list is reloaded from it.
				if (item.isLeaf()) {
					mSelectedPosition = position;
					mBrowserAdapter.notifyDataSetChanged();
				} else {
					mSelectedPosition = -1;
					mItemManager.navigateTo(item);
					update();
				}
			}
		});
	}

	/**
	 * Rebuilds the header name and the rows from the manager. If the manager returns null
	 * children, the old rows and the selection stay as they were. In both cases the list scrolls
	 * back to its first row.
	 */
	private void update() {
		mItemNameView.setText(mItemManager.getCurrentItemName());
		List<IFileBrowserItem> children = mItemManager.getCurrentItemChildren();
		if (children != null) {
			// The rows change, so a selected position would point at another item.
			mSelectedPosition = -1;
			mBrowserAdapter.clear();
			mBrowserAdapter.addAll(children);
			mBrowserAdapter.notifyDataSetChanged();
		}

		mListView.setSelectionAfterHeaderView();
	}

	private void goUp() {
		// navigateUp returns false at the root, and then nothing changes.
		if (mItemManager.navigateUp()) {
			mSelectedPosition = -1;
			update();
		}
	}

	private OnItemClickedListener mItemClickedListener;
	private OnContentUpdatedListener mOnContentUpdatedListener;
	private FileContentUpdateListener mContentUpdateListenter;

	private IFileBrowserItemManager mItemManager;
	private int mSelectedPosition = -1;

	private FileBrowserAdapter mBrowserAdapter;
	private ImageView mUpButton;
	private TextView mItemNameView;

	private class FileBrowserAdapter extends ArrayAdapter<IFileBrowserItem> {
		private final LayoutInflater mInflater;

		public FileBrowserAdapter(Context context, int textViewResourceId, List<IFileBrowserItem> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IFileBrowserItem item = getItem(position);
			final ViewHolder holder;
			View view;

			// Rows are recycled. A new view gets a ViewHolder stored in its tag, and a reused view
			// takes its holder back from the tag, so the findViewById lookups run once per view.
			if (convertView == null) {
				holder = createHolder();
				view = mInflater.inflate(getLayout(), parent, false);
				holder.Icon = (ImageView)view.findViewById(R.id.filebrowser_item_icon);
				holder.Name = (TextView)view.findViewById(R.id.filebrowser_item_name);
				holder.Size = (TextView)view.findViewById(R.id.filebrowser_item_size);

				onCreate(holder, view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}

			// Folder items give null info here.
			holder.Icon.setImageResource(item.getIconResource());
			holder.Name.setText(item.getName());
			holder.Size.setText(item.getInfo());

			// Runs after the standard fields are filled, so an override can change them for each
			// row.
			onPopulate(holder, view, position, item);
			return view;
		}

		protected ViewHolder createHolder() {
			return new ViewHolder();
		}

		protected int getLayout() {
			return R.layout.layout_filebrowser_row;
		}

		/**
		 * Sorts the given list in place by item name, with folders and files mixed, and then
		 * appends each item. The caller's list is reordered.
		 */
		public void addAll(List<IFileBrowserItem> items) {
			Collections.sort(items);
			for (IFileBrowserItem f : items) {
				this.add(f);
			}
		}

		/*
		 * protected interface
		 */
		protected void onCreate(ViewHolder holder, final View view) {}
		protected void onPopulate(ViewHolder holder, final View view, int position, IFileBrowserItem item) {}
	}

	/*
	 * public interface
	 */
	public static class FileBrowserFilter {
		private String[] mValidExtensions;
		private boolean mEnabled;

		public FileBrowserFilter(String[] validExtensions) {
			mValidExtensions = validExtensions;
			mEnabled = true;
		}

		/**
		 * A disabled filter accepts every name. Otherwise the text after the last dot is compared,
		 * ignoring case, with each listed extension. With {"mp3"}, "Song.MP3" passes, while
		 * "README" (no dot) and a null name fail. "a.tar.gz" is checked only as "gz".
		 */
		public boolean isValid(String fileName) {
			if (!mEnabled)
				return true;

			if (fileName != null) {
				int i = fileName.lastIndexOf('.');
				if (i >=0 ) {
					String ext = fileName.substring(i+1);
					for (String s : mValidExtensions) {
						if (s.equalsIgnoreCase(ext))
							return true;
					}
				}
			}

			return false;
		}

		public void enable(boolean enable) {
			mEnabled = enable;
		}
	}

	public static class FileSizeConverter {
		/**
		 * Divides by 1024 and formats with one decimal in the default locale, so 1536 bytes gives
		 * "1.5 K" and 0 gives "0.0 K".
		 */
		public static String ShowAsKB(long bytes) {
			return String.format("%.1f K", (float)(bytes)/1024);
		}
	}

	/**
	 * Holds one row's child views, so recycled rows skip the lookups.
	 */
	public static class ViewHolder {
		public ImageView Icon;
		public TextView Name;
		public TextView Size;
	}
}
