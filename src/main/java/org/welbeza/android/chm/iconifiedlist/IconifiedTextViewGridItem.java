package org.welbeza.android.chm.iconifiedlist;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Used to display grid view item in library screen.
 */
public class IconifiedTextViewGridItem extends LinearLayout {

	/** The icon image view. */
	private ImageView mIcon;

	/** The text view. */
	private TextView mText;

	/**
	 * Builds the views in code: icon on top at its own height, name centred below filling the
	 * rest.
	 */
	public IconifiedTextViewGridItem(Context context, IconifiedText aIconifiedText,
			int layoutTypeForLibraryScreen) {
		super(context);
		mIcon = new ImageView(context);
		mIcon.setImageDrawable(aIconifiedText.getIcon());
		mText = new TextView(context);
		/*
		 * If the book name in shelf is set, use the book name in shelf as book
		 * name, else, use the last path segment of file name to be the book
		 * name.
		 */
		if (aIconifiedText.getBookNameInShelf().equals("")) {
			// No '/' gives -1 + 1 = 0, so a bare file name is shown whole.
			int lastPathSegmentPosition = aIconifiedText.getText().lastIndexOf('/') + 1;
			mText.setText(aIconifiedText.getText().substring(lastPathSegmentPosition));
		} else {
			mText.setText(aIconifiedText.getBookNameInShelf());
		}
		// Set the orientation to vertical.
		setOrientation(LinearLayout.VERTICAL);
		addView(mIcon, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		/*
		 * Set the align to center horizontally and add to widget.
		 */
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mText, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
