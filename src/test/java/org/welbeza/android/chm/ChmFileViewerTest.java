/*
 * Robolectric tests of the viewer, driven through the real shelf. Each test shelves a fresh copy
 * of a bundled book, opens it through ReaderMain, then clicks menu items, presses keys and fetches
 * pages from the reading service. Page checks read the last URL loaded into the WebView. Prev and
 * next follow the table of contents when the book has one and WebView history when it does not.
 */
package org.welbeza.android.chm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welbeza.android.chm.iconifiedlist.IconifiedText;
import org.welbeza.android.chmlib.JChmReader;

@RunWith(RobolectricTestRunner.class)
public class ChmFileViewerTest {

	/**
	 * Every page URL the viewer loads is expected under this address, so the reading service has
	 * to be on this port.
	 */
	static final String PREFIX = "http://localhost:32609";

	private ReaderMain shelf;

	/**
	 * Shelves only this book, so it sits at position 0; shelf is kept for tests that hand results
	 * back to it.
	 */
	private ChmFileViewer openBook(String name) throws Exception {
		Books.shelve(Books.copy(name).getPath());
		shelf = Robolectric.setupActivity(ReaderMain.class);
		return Books.open(shelf, 0);
	}

	static String page(Activity viewer) {
		// Only the last URL passed to loadUrl; the history test reads wv.getUrl() after back and
		// forward moves.
		return shadowOf((WebView) viewer.findViewById(R.id.wv)).getLastLoadedUrl();
	}

	static void key(Activity viewer, int keyCode) {
		// Calls onKeyDown directly instead of dispatching, so only the activity's own handling
		// runs.
		viewer.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void nextAndPrevWalkTheTocOrder() throws Exception {
		ChmFileViewer viewer = openBook("book.chm");
		shadowOf(viewer).clickMenuItem(R.id.next);
		assertEquals(PREFIX + "/ch1.htm", page(viewer));
		// Volume down acts as next and reaches ch2.htm; the volume-up check below depends on that.
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		shadowOf(viewer).clickMenuItem(R.id.next);
		assertEquals(PREFIX + "/end.htm", page(viewer));
		// Past the last TOC page, next leaves the page as it is and shows a toast.
		shadowOf(viewer).clickMenuItem(R.id.next);
		assertEquals(PREFIX + "/end.htm", page(viewer));
		assertEquals(viewer.getString(R.string.alreadylastpage), ShadowToast.getTextOfLatestToast());
		// Volume up acts as prev, going from end.htm back to ch2.htm.
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(PREFIX + "/ch2.htm", page(viewer));
		shadowOf(viewer).clickMenuItem(R.id.prev);
		shadowOf(viewer).clickMenuItem(R.id.prev);
		// The first two prevs step back through earlier pages, and the third finds no page before
		// the first.
		shadowOf(viewer).clickMenuItem(R.id.prev);
		assertEquals(viewer.getString(R.string.alreadyfirstpage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTocPrevNextFollowHistoryAndHomeOpensHomePage() throws Exception {
		// This book has no table of contents, so prev and next fall back to the WebView's history.
		ChmFileViewer viewer = openBook("notoc.chm");
		WebView wv = viewer.findViewById(R.id.wv);
		wv.loadUrl(PREFIX + "/ch1.htm");
		// A history of index.htm then ch1.htm, with ch1.htm current, is set up directly on the
		// shadow.
		shadowOf(wv).pushEntryToHistory(PREFIX + "/index.htm");
		shadowOf(wv).pushEntryToHistory(PREFIX + "/ch1.htm");
		shadowOf(viewer).clickMenuItem(R.id.prev);
		assertEquals(PREFIX + "/index.htm", wv.getUrl());
		shadowOf(viewer).clickMenuItem(R.id.next);
		assertEquals(PREFIX + "/ch1.htm", wv.getUrl());
		// Home loads the book's home page, which in this book is index.htm.
		shadowOf(viewer).clickMenuItem(R.id.home);
		assertEquals(PREFIX + "/index.htm", page(viewer));
	}

	@Test
	public void tocDescendsGoesBackAndReturnsPageUrl() throws Exception {
		ChmFileViewer viewer = openBook("book.chm");
		// The TOC is started for a result; the test builds it from the same intent so the result
		// can be handed back.
		shadowOf(viewer).clickMenuItem(R.id.toc);
		Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ChmTocList toc = Robolectric.buildActivity(ChmTocList.class, request).setup().get();
		ListView list = toc.findViewById(R.id.TocListView);
		// Three top-level rows; row 1, titled "Chapters", has two children.
		assertEquals(3, list.getCount());
		// Tapping the text of an entry with children goes down into it.
		Books.row(list, 1).findViewById(R.id.tocItemText).performClick();
		assertEquals(2, list.getCount());
		assertEquals("Chapters", ((TextView) toc.findViewById(R.id.TitleTextView)).getText().toString());
		toc.findViewById(R.id.BackImageButton).performClick();
		assertEquals(3, list.getCount());
		// After the expand button on row 1, tapping row 1's text picks a page instead of going
		// down, and the activity finishes.
		Books.row(list, 1).findViewById(R.id.expandButton).performClick();
		Books.row(list, 1).findViewById(R.id.tocItemText).performClick();
		assertTrue(toc.isFinishing());
		// Robolectric does not deliver results on its own, so the test passes the TOC's code and
		// intent to the viewer.
		shadowOf(viewer).receiveResult(request, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
		assertEquals(PREFIX + "/ch2.htm", page(viewer));
	}

	@Test
	public void tocMenuClosesWithNoPageAndRefreshesAd() throws Exception {
		openBook("book.chm");
		// Started without an intent, the TOC still works from the book that openBook made current
		// in JChmReader.
		ChmTocList toc = Robolectric.setupActivity(ChmTocList.class);
		View ad = toc.findViewById(R.id.ad_toclist);
		// Cleared first, so only an invalidation caused by the menu click counts.
		shadowOf(ad).clearWasInvalidated();
		shadowOf(toc).clickMenuItem(R.id.contentview);
		assertTrue(shadowOf(ad).wasInvalidated());
		// Leaving through the menu returns no page.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(toc).getResultCode());
		assertTrue(toc.isFinishing());
	}

	@Test
	public void encodingReservesPageAndBackHandsEncodingAndPositionToShelf() throws Exception {
		ChmFileViewer viewer = openBook("book.chm");
		shadowOf(viewer).clickMenuItem(R.id.utf8);
		// ch2.htm stores é as one Latin-1 byte: read as UTF-8 it becomes U+FFFD, and read as
		// ISO-8859-1 (Western) it becomes é.
		assertTrue(Books.get(PREFIX + "/ch2.htm").contains("caf\ufffd"));
		shadowOf(viewer).clickMenuItem(R.id.western);
		assertTrue(Books.get(PREFIX + "/ch2.htm").contains("caf\u00e9"));
		shadowOf(viewer).clickMenuItem(R.id.next);
		// Back in the viewer ends it with a result, which the test hands to the shelf; back on the
		// shelf then saves its preferences.
		key(viewer, KeyEvent.KEYCODE_BACK);
		shadowOf(shelf).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		key(shelf, KeyEvent.KEYCODE_BACK);
		assertEquals("ISO-8859-1", Books.shelf().getString("BookEncoding0", null));
		// The saved position is two numbers and the URL joined by colons; here both numbers are 0.
		assertEquals("0:0:" + PREFIX + "/ch1.htm", Books.shelf().getString("BookLastUrl0", null));
	}

	@Test
	public void readingServiceMatchesPathsLessQueryAndAnchorAnd404sTheRest() throws Exception {
		openBook("book.chm");
		// %23 decodes to #, and with ?x=1 it is cut off; the name differs in case from the stored
		// entry and still matches.
		assertTrue(Books.get(PREFIX + "/CH1.HTM%23top?x=1").contains("Chapter one"));
		assertEquals("404", Books.get(PREFIX + "/missing.htm"));
	}

	@Test
	public void bookmarksAddListDeleteAndOpenInPlace() throws Exception {
		ChmFileViewer viewer = openBook("book.chm");
		// The view of this first dialog is kept, and the later add clicks go through it.
		shadowOf(viewer).clickMenuItem(R.id.bookmark);
		View dialogView = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) dialogView.findViewById(R.id.BookmarkDescriptionEditText)).setText("Start");
		dialogView.findViewById(R.id.AddBookmarkButton).performClick();
		// Adding the same page a second time is refused with a toast.
		dialogView.findViewById(R.id.AddBookmarkButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(viewer.getString(R.string.bookmark_already_exist)));
		shadowOf(viewer).clickMenuItem(R.id.next);
		shadowOf(viewer).clickMenuItem(R.id.bookmark);
		dialogView.findViewById(R.id.AddBookmarkButton).performClick();
		ListView list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.BookmarkListView);
		assertEquals(2, list.getCount());
		((ViewGroup) Books.row(list, 1)).getChildAt(2).performClick();
		// The third child of a row deletes that bookmark, leaving one.
		assertEquals(1, list.getCount());
		((ViewGroup) Books.row(list, 0)).getChildAt(0).performClick();
		// The first child of the remaining row asks to open it; confirming loads index.htm, the
		// first bookmark's page.
		ReaderMainTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(PREFIX + "/index.htm", page(viewer));
	}

	@Test
	public void bookmarkAddedBeforeAnyPageLoadsKeepsTheViewer() throws Exception {
		Books.shelve(Books.copy("book.chm").getPath());
		// A saved position for the book; the dialog shown on opening is cancelled, so the bookmark
		// is added before any page has loaded.
		Books.shelf().edit().putString("BookLastUrl0", "0:0:" + PREFIX + "/ch1.htm").commit();
		ChmFileViewer viewer = Books.open(Robolectric.setupActivity(ReaderMain.class), 0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(viewer).clickMenuItem(R.id.bookmark);
		View dialogView = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		dialogView.findViewById(R.id.AddBookmarkButton).performClick();
		// Adding before any page has loaded still lists one bookmark.
		assertEquals(1, ((ListView) dialogView.findViewById(R.id.BookmarkListView)).getCount());
	}

	@Test
	public void bookmarkOfAnotherBookGoesBackToShelfWhichOpensIt() throws Exception {
		ChmFileViewer first = openBook("book.chm");
		shadowOf(first).clickMenuItem(R.id.next);
		shadowOf(first).clickMenuItem(R.id.bookmark);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.AddBookmarkButton).performClick();
		// The bookmark's text is the first book's path, which is compared later with the reader's
		// open book.
		String bookmarked = ((IconifiedText) ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
				.findViewById(R.id.BookmarkListView)).getAdapter().getItem(0)).getText();
		// A second book becomes the open one, and its bookmark list's last row is taken as the
		// first book's entry.
		ChmFileViewer other = openBook("notoc.chm");
		shadowOf(other).clickMenuItem(R.id.bookmark);
		ListView list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.BookmarkListView);
		((ViewGroup) Books.row(list, list.getCount() - 1)).getChildAt(0).performClick();
		ReaderMainTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Opening another book's bookmark finishes this viewer instead of loading the page.
		assertTrue(other.isFinishing());
		shadowOf(shelf).receiveResult(other.getIntent(), shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		// The shelf reopens the bookmarked book, and its viewer loads the bookmarked page,
		// ch1.htm.
		ChmFileViewer reopened = Books.startViewer(shelf);
		assertEquals(bookmarked, JChmReader.getInstance().getFilePath());
		assertEquals(PREFIX + "/ch1.htm", page(reopened));
	}

	@Test
	public void menuTogglesOrientation() throws Exception {
		ChmFileViewer viewer = openBook("book.chm");
		shadowOf(viewer).clickMenuItem(R.id.chmorientation);
		// One tap requests landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
	}
}
