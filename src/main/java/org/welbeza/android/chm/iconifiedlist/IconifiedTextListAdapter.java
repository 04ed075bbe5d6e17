/*
 * Builds the file browser's item views from a list of IconifiedText. setListItems swaps in a new
 * list, and getView turns the item at a position into a grid cell when the layout type is 1 and
 * into a list row for any other type.
 */
package org.welbeza.android.chm.iconifiedlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the file browser: layout type 0 gives list rows, type 1 grid cells.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

	private Context mContext;

	private int layoutType;

	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context, int layoutType) {
		mContext = context;
		this.layoutType = layoutType;
	}

	public void setListItems(List<IconifiedText> lit) {
		// The list is kept as given, not copied, so later changes to it show up on the next
		// getCount or getView.
		mItems = lit;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call builds a new view.
		if (layoutType == 1) {
			return new IconifiedTextViewGridItem(mContext, mItems.get(position), layoutType);
		}
		return new IconifiedTextViewListItem(mContext, mItems.get(position));
	}
}
