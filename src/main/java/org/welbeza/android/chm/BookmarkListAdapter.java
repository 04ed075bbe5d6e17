/*
 * Keeps a list of bookmarks, each a book file path plus a position string, in private shared
 * preferences under index-numbered keys, and shows them as list rows that each hold a checkbox, an
 * item view and a delete button. The constructor loads the stored entries, while addBookMark,
 * removeBookMark and the row delete button change the in-memory list, then call save and
 * notifyDataSetChanged. save rewrites the whole list, so the stored copy follows the list after
 * each of these changes. Row checkboxes act as a single selection, tracked by lastSelectedCheckBox
 * and selectedPosition, which getSelectedBookmark reads.
 */
package org.welbeza.android.chm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.welbeza.android.chm.iconifiedlist.BookmarkListItem;
import org.welbeza.android.chm.iconifiedlist.IconifiedText;
import org.welbeza.android.chmlib.JChmReader;

public class BookmarkListAdapter extends BaseAdapter {
	private List<IconifiedText> bookmarks = new ArrayList<IconifiedText>();

	private Context mContext;

	private final static String READERMAIN_BOOKMARK_NAME = "ReaderMainBookMarkFile";

	private SharedPreferences settings;

	/**
	 * Checkbox of the row clicked last. It is the only box kept checked, and it is set to null
	 * when a row is deleted.
	 */
	private CheckBox lastSelectedCheckBox;

	/**
	 * Changed only by a click that leaves a box checked, so after the box is unchecked it keeps
	 * its old value; getSelectedBookmark guards against that by checking the box state.
	 */
	private int selectedPosition;

	private ProgressDialog loadingDialog;

	public BookmarkListAdapter(Context context) {
		mContext = context;

		settings = mContext.getSharedPreferences(READERMAIN_BOOKMARK_NAME, Context.MODE_PRIVATE);

		// Entries use the index as a key suffix, e.g. "BookMarkFile0" and "BookMarkUrl0" for the
		// first. An index with no file key is skipped, so the loaded list can be shorter than the
		// stored count.
		int bookmarkCount = settings.getInt("BookMarkCount", 0);
		for (int i = 0; i < bookmarkCount; i++) {
			String fileURL = settings.getString("BookMarkFile" + i, null);
			if (fileURL != null) {
				File selectedFile = new File(fileURL);
				IconifiedText ift = new IconifiedText(selectedFile.getPath(),
						mContext.getResources().getDrawable(R.drawable.bookmarkitem));
				ift.setMTitle(settings.getString("BookMarkUrlDescription" + i, ""));
				ift.setLastUrl(settings.getString("BookMarkUrl" + i, ""));
				ift.setAddedTime(settings.getString("BookMarkAddedTime" + i, ""));
				ift.setBookNameInShelf(settings.getString("BookNameInShelf" + i, ""));

				ift.setBookEncoding(settings.getString("BookEncoding" + i, ""));
				bookmarks.add(ift);
			}
		}

		loadingDialog = new ProgressDialog(mContext);
		loadingDialog.setMessage(mContext.getString(R.string.loading_chm_tip));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);

	}

	public void save() {
		SharedPreferences.Editor editor = settings.edit();
		// Keys for indices at or above the new size, left from an earlier longer list, stay in the
		// preferences but are never read, because loading stops at the count.
		editor.putInt("BookMarkCount", bookmarks.size());
		for (int i = 0; i < bookmarks.size(); i++) {
			editor.putString("BookMarkFile" + i, bookmarks.get(i).getText());
			editor.putString("BookMarkUrlDescription" + i, bookmarks.get(i).getMTitle());
			editor.putString("BookMarkAddedTime" + i, bookmarks.get(i).getAddedTime());
			editor.putString("BookMarkUrl" + i, bookmarks.get(i).getLastUrl());
			editor.putString("BookNameInShelf" + i, bookmarks.get(i).getBookNameInShelf());
			editor.putString("BookEncoding" + i, bookmarks.get(i).getBookEncoding());
		}
		editor.commit();

	}

	/**
	 * Removes every entry that matches both path and position string, so duplicates all go at
	 * once.
	 */
	public void removeBookMark(String filePath, String url) {
		Iterator<IconifiedText> itr = bookmarks.iterator();
		while (itr.hasNext()) {
			IconifiedText text = itr.next();
			if (text.getText().equals(filePath) && text.getLastUrl().equals(url)) {
				itr.remove();
			}
		}
		save();
		notifyDataSetChanged();
	}

	public void addBookMark(String url, String description) {
		// A bookmark counts as a duplicate only for the same book and the exact same url string.
		// Because the url holds scroll offsets ("x:y:url"), the same page at another scroll
		// position is added as a new bookmark.
		for (IconifiedText text : bookmarks) {
			if (text.getText().equals(JChmReader.getInstance().getFilePath())
					&& text.getLastUrl().equals(url)) {
				Toast t = Toast.makeText(mContext, mContext.getText(R.string.bookmark_already_exist)
						+ " : " + text.getMTitle(), Toast.LENGTH_LONG);
				t.show();
				return;
			}
		}
		IconifiedText ift = new IconifiedText(JChmReader.getInstance().getFilePath(),
				mContext.getResources().getDrawable(R.drawable.bookmarkitem));

		ift.setMTitle(description);
		ift.setLastUrl(url);
		ift.setAddedTime((new Date()).toGMTString());
		ift.setBookNameInShelf(JChmReader.getInstance().getBookNameInShelf());
		ift.setBookEncoding(JChmReader.getInstance().getEncoding());
		bookmarks.add(ift);

		save();

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an entry's id changes after an earlier entry is removed.
		return position;
	}

	/**
	 * Clicking a different box unchecks the previous one. The position is recorded only when the
	 * clicked box ends up checked; clicking the same box off leaves selectedPosition unchanged,
	 * but getSelectedBookmark then returns null.
	 */
	private void setSelected(int position, CheckBox checkbox) {
		if (lastSelectedCheckBox != null && lastSelectedCheckBox != checkbox) {
			lastSelectedCheckBox.setChecked(false);
		}
		lastSelectedCheckBox = checkbox;

		if (lastSelectedCheckBox.isChecked()) {
			selectedPosition = position;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is built each time, so after notifyDataSetChanged
		// every checkbox starts unchecked.
		LinearLayout view = new LinearLayout(mContext);

		final CheckBox checkbox = new CheckBox(mContext);
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookmarkListAdapter.this.setSelected(position, checkbox);
			}
		});
		view.addView(checkbox);

		BookmarkListItem ifv = new BookmarkListItem(mContext, bookmarks.get(position));
		// Weight 0.8 lets the item view take the width left between the checkbox and the delete
		// button.
		ifv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 0.8f));
		view.addView(ifv);

		ImageButton deleteButton = new ImageButton(mContext);
		deleteButton.setBackgroundResource(R.drawable.deletebookmark);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal is persisted at once. notifyDataSetChanged rebuilds the rows unchecked, so
				// the remaining rows get new positions and no row stays selected.
				bookmarks.remove(position);
				lastSelectedCheckBox = null;
				save();
				notifyDataSetChanged();
			}
		});
		view.addView(deleteButton);
		view.setGravity(Gravity.CENTER_VERTICAL);

		return view;
	}

	public IconifiedText getSelectedBookmark() {
		if (lastSelectedCheckBox == null) {
			return null;
		}
		// A bookmark is returned only while the last clicked box is still checked and its position
		// is inside the current list.
		if (lastSelectedCheckBox.isChecked() && selectedPosition >= 0
				&& selectedPosition < bookmarks.size()) {
			return bookmarks.get(selectedPosition);
		} else {
			return null;
		}
	}

}
