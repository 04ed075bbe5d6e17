/*
 * Builds one bookmark row by inflating the shared file-item layout and filling it from an
 * IconifiedText. The icon goes in the image view and the bookmark title in the name view. The size
 * view shows either the shelf name or, when that is empty, the last path segment of the entry's
 * text.
 */
package org.welbeza.android.chm.iconifiedlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.welbeza.android.chm.R;

public class BookmarkListItem extends LinearLayout {

	private ImageView fileIcon;

	private TextView bookmarkDescriptionText;

	private TextView bookmarkFileNameText;

	public BookmarkListItem(Context context, IconifiedText aIconifiedText) {
		super(context);

		View view = View.inflate(context, R.layout.fileitem, null);
		fileIcon = (ImageView) view.findViewById(R.id.FileImageView);
		bookmarkDescriptionText = (TextView) view.findViewById(R.id.FileNameTextView);
		// The slot named for a file size is reused here to show the book's name.
		bookmarkFileNameText = (TextView) view.findViewById(R.id.FileSizeTextView);

		fileIcon.setImageDrawable(aIconifiedText.getIcon());
		bookmarkDescriptionText.setText(aIconifiedText.getMTitle());
		/*
		 * If file name is set, use the name, else, use the last path segment to be the
		 * file name.
		 */
		if (aIconifiedText.getBookNameInShelf().equals("")) {
			// lastIndexOf gives -1 when there is no slash, so the whole text is used; for
			// "/sdcard/a.chm" the index is 7, plus 1 gives 8, leaving "a.chm".
			int lastPathSegPosition = aIconifiedText.getText().lastIndexOf('/') + 1;
			bookmarkFileNameText.setText(aIconifiedText.getText().substring(lastPathSegPosition));
		} else {
			bookmarkFileNameText.setText(aIconifiedText.getBookNameInShelf());
		}

		bookmarkFileNameText.setVisibility(VISIBLE);
		addView(view, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
