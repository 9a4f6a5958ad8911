/*
 * Builds a white vertical widget with a header (an up button and a folder name) above a ListView
 * that fills the rest and is fed by a FileListAdapter. A FolderNavigator supplies the current
 * folder name and items, and refresh copies both into the views. Moving up, adding an item and
 * setting a navigator all end in refresh. setNavigator must be called before addItem, refresh or
 * navigateUp, since each of them uses the navigator.
 */
package calridor.Widget.FileBrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import calridor.OMatic.R;

public class FileBrowser extends LinearLayout {
	// ui components
	private ImageView upButton;
	private TextView folderNameView;
	private ListView listView;

	FileListAdapter adapter;

	FolderNavigator navigator;
	FolderListener folderListener;

	BrowserListener listener;

	/**
	 * Reset to -1 whenever the navigator moves up, before the list reloads.
	 */
	int selectedIndex = -1;

	public FileBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		folderListener = new FolderRefreshListener(this);

		// Inflating with this as the root attaches the header as the first child, so the ListView
		// added later sits below it.
		View header = LayoutInflater.from(context).inflate(
				R.layout.layout_filebrowser_header, this);
		upButton = (ImageView) header
				.findViewById(R.id.filebrowser_header_button_up);
		upButton.setOnClickListener(new UpButtonClickListener(this));

		folderNameView = (TextView) header
				.findViewById(R.id.filebrowser_header_folder_name);

		adapter = new FileListAdapter(this, context, new ArrayList<BrowserItem>());

		listView = new ListView(context);
		this.addView(listView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		listView.setAdapter(adapter);
		listView.setSmoothScrollbarEnabled(true);
		listView.setCacheColorHint(0);
		listView.setDivider(new ColorDrawable(0xffe7e7e7));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new FileItemClickListener(this));
	}

	// moves the navigator one folder up and, if it moved, clears the selection and reloads the list
	static void navigateUp(FileBrowser browser) {
		if (browser.navigator.moveUp()) {
			browser.selectedIndex = -1;
			browser.refresh();
		}
	}

	public final void setNavigator(FolderNavigator navigator) {
		if (null != navigator) {
			// Unregistering from the previous navigator keeps only the current one reporting to
			// this browser; a null argument is ignored and leaves the old navigator in place.
			if (null != this.navigator) {
				this.navigator.removeListener(folderListener);
			}
			navigator.addListener(folderListener);

			this.navigator = navigator;
			refresh();
		}
	}
	
	public final void addItem(BrowserItem item) {
		navigator.addItem(item);
		refresh();
	}

	final void refresh() {
		folderNameView.setText(navigator.getFolderName());

		List<BrowserItem> items = navigator.getItems();
		// When the navigator returns null, the adapter keeps its previous items, although the
		// folder name still changes.
		if (null != items) {
			adapter.clear();
			adapter.addItems(items);
			adapter.notifyDataSetChanged();
		}
		// Moves the list back to its top after each reload.
		listView.setSelectionAfterHeaderView();
	}
}
