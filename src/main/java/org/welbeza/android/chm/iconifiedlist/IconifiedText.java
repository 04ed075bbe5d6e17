/*
 * Holds one list entry: a text that the views treat as a file path, an icon, and bookmark or shelf
 * details such as title, added time, shelf name, last URL and encoding. Each string field starts
 * empty except addedTime, which stays null until set. Views compare bookNameInShelf with "" to
 * choose between it and the path's last segment. Entries sort by their text strings.
 */
package org.welbeza.android.chm.iconifiedlist;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText> {
	private String mText = "";
	private Drawable mIcon;
	/** Selectable item or not */
	private boolean mSelectable = true;
	/** Bookmark title */
	private String mTitle = "";
	/** The added time. */
	private String addedTime;
	/** The name set by user */
	private String bookNameInShelf = "";
	/** The last navigated page */
	private String lastUrl = "";
	/** Book encoding */
	private String bookEncoding = "";

	/**
	 * Only the text and icon are set here; the other fields keep their defaults until their
	 * setters are called.
	 */
	public IconifiedText(String text, Drawable bullet) {
		mIcon = bullet;
		mText = text;
	}

	public String getBookNameInShelf() {
		return bookNameInShelf;
	}

	/**
	 * Views call equals on this value, so it must not be null; an empty string makes them show the
	 * path's last segment instead.
	 */
	public void setBookNameInShelf(String bookNameInShelf) {
		this.bookNameInShelf = bookNameInShelf;
	}

	public String getBookEncoding() {
		return bookEncoding;
	}

	public void setBookEncoding(String bookEncoding) {
		this.bookEncoding = bookEncoding;
	}

	public String getLastUrl() {
		return lastUrl;
	}

	public void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}

	public String getMTitle() {
		return mTitle;
	}

	public void setMTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public void setAddedTime(String addTime) {
		this.addedTime = addTime;
	}

	public String getAddedTime() {
		return addedTime;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public int compareTo(IconifiedText other) {
		// The order is plain lexicographic order of the text strings. A null text on this entry
		// throws IllegalArgumentException, while a null text on the other entry makes
		// String.compareTo throw a NullPointerException.
		if (this.mText != null)
			return this.mText.compareTo(other.getText());
		else
			throw new IllegalArgumentException();
	}
}
