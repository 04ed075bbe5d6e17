package org.welbeza.android.chm.iconifiedlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.welbeza.android.chm.R;

/**
 * The wrapper of widget displayed in ListView.
 */
public class IconifiedTextViewListItem extends LinearLayout {

	/**
	 * Icon file image view.
	 */
	private ImageView fileIcon;
	/**
	 * File name text view.
	 */
	private TextView fileNameText;

	/**
	 * File size text view.
	 */
	private TextView fileSizeText;

	/**
	 * Row for a file: shelf name or last path segment, plus the size only when getFileSize returns
	 * non-null.
	 */
	public IconifiedTextViewListItem(Context context,IconifiedText aIconifiedText) {
		super(context);
		View view = View.inflate(context,R.layout.fileitem,null);
		fileIcon = (ImageView) view.findViewById(R.id.FileImageView);
		fileNameText = (TextView) view.findViewById(R.id.FileNameTextView);
		fileSizeText = (TextView) view.findViewById(R.id.FileSizeTextView);
		
		fileIcon.setImageDrawable(aIconifiedText.getIcon());
		/*
		 * If file name is set, use the name, else, use the last path segment to
		 * be the file name.
		 */
		if (aIconifiedText.getBookNameInShelf().equals("")) {
			int lastPathSegPosition = aIconifiedText.getText().lastIndexOf('/') + 1;
			fileNameText.setText(aIconifiedText.getText().substring(lastPathSegPosition));
		} else {
			fileNameText.setText(aIconifiedText.getBookNameInShelf());
		}

		String fileSize = getFileSize(aIconifiedText.getText());
		if (fileSize != null) {
			fileSizeText.setText(fileSize);
			fileSizeText.setVisibility(VISIBLE);
		}

		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * Get the size of file.
	 * 
	 * @param filePath
	 *            the file path
	 * @return file size in String format, or null for a directory or an empty file
	 */
	private String getFileSize(String filePath) {
		File file = new File(filePath);
		// Two fixed decimals: 1536 bytes gives "1.50KB".
		NumberFormat formatter = new DecimalFormat("#0.00");

		if (!file.isDirectory()) {
			// File.length is also 0 for a missing path, so a missing file shows no size too.
			long sizeInBytes = file.length();
			if (sizeInBytes == 0)
				return null;

			// Size in whole kilobytes
			long fileSizeInKilobytes = sizeInBytes / 1024;
			// Units step on whole kilobytes: 3145728 bytes is 3072 KB, giving "3.00MB"; under 1024
			// bytes the KB count is 0 and the raw byte count with "B" is returned.
			if ((fileSizeInKilobytes / 1024) / 1024 > 0) {
				return formatter.format(fileSizeInKilobytes / 1024 / 1024F) + "GB";
			} else if (fileSizeInKilobytes / 1024 > 0) {
				return formatter.format(fileSizeInKilobytes / 1024F) + "MB";
			} else if (fileSizeInKilobytes > 0) {
				return formatter.format(sizeInBytes / 1024F) + "KB";
			} else {
				return sizeInBytes + "B";
			}
		} else {
			return null;
		}
	}
}
