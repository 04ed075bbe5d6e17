/*
 * Robolectric tests of ReaderMain, the shelf activity. They cover listing stored books, adding one
 * through FileBrowser, opening it in ChmFileViewer, bookmarks, the details pane, renaming, layout
 * per orientation and the store dialog. The tests seed the shelf and copy test books through the
 * Books helper. They drive the activity through menu items, child views of list rows and the
 * newest AlertDialog. They then read results back from views, toasts and SharedPreferences.
 * clickDialogButton is shared with FileBrowserTest.
 */
package org.welbeza.android.chm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.welbeza.android.chm.iconifiedlist.IconifiedText;
import org.welbeza.android.chmlib.JChmReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderMainTest {

	static IconifiedText book(ReaderMain shelf, int position) {
		// Shelf rows are backed by IconifiedText items, read here by adapter position.
		return (IconifiedText) ((ListView) shelf.findViewById(R.id.ChmFileListView)).getAdapter().getItem(position);
	}

	static AlertDialog clickDialogButton(int which) {
		// Presses a button of the newest AlertDialog, then idles the main looper so anything the
		// click posts has run before the caller asserts; the dialog is returned.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void shelfListsStoredBooksSortedWithVersionInTitle() {
		// Shelved out of order; the shelf is expected to sort them by path, putting /a first.
		Books.shelve("/b/second.chm", "/a/first.chm");
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		assertEquals("/a/first.chm", book(shelf, 0).getText());
		assertEquals("/b/second.chm", book(shelf, 1).getText());
		assertEquals("CHM Reader v1.0", shelf.getTitle().toString());
	}

	@Test
	public void addBookThroughFileBrowserOnceOnly() throws Exception {
		File chm = Books.copy("book.chm");
		// Points the browser at the book's folder so the file is listed straight away.
		Books.app().getSharedPreferences("FileBrowserPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("CurrentDirectory", chm.getParent()).commit();
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		// The same book is added twice; the second add must be refused with a toast and leave a
		// single entry.
		for (int i = 0; i < 2; i++) {
			shadowOf(shelf).clickMenuItem(R.id.addbook);
			ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
			// Robolectric does not carry the result between activities, so the started intent
			// drives a real FileBrowser and its result is fed back with receiveResult.
			FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, started.intent).setup().get();
			FileBrowserTest.click(browser, chm.getName());
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BookNameEditText)).setText("My book");
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
			shadowOf(shelf).receiveResult(started.intent, shadowOf(browser).getResultCode(),
					shadowOf(browser).getResultIntent());
		}
		assertEquals(1, ((ListView) shelf.findViewById(R.id.ChmFileListView)).getCount());
		// Until the book is opened, the entry shows the default title; the typed name and path are
		// stored under index 0 of the shelf preferences.
		assertEquals(shelf.getString(R.string.book_title_default), book(shelf, 0).getMTitle());
		assertNotNull(book(shelf, 0).getAddedTime());
		assertEquals("My book", Books.shelf().getString("BookNameInShelf0", null));
		assertEquals(chm.getPath(), Books.shelf().getString("BookURL0", null));
		// Exactly one toast is shown: the refusal of the duplicate.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(shelf.getString(R.string.book_already_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOpensViewerAtHomePageServedByReadingService() throws Exception {
		File chm = Books.copy("book.chm");
		Books.shelve(chm.getPath());
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		ChmFileViewer viewer = Books.open(shelf, 0);
		String url = shadowOf((WebView) viewer.findViewById(R.id.wv)).getLastLoadedUrl();
		// Pages are served over HTTP on localhost port 32609 under their path in the book;
		// index.htm is this book's home page.
		assertEquals("http://localhost:32609/index.htm", url);
		assertTrue(Books.get(url).contains("Home page"));
		// Opening replaces the default title with the one read from the book's metadata.
		assertEquals("Test Book", book(shelf, 0).getMTitle());
	}

	@Test
	public void bookOfTheSameNameInAnotherFolderIsReadAfresh() throws Exception {
		File chm = Books.copy("book.chm"), other = new File(chm.getParentFile(), "other/" + chm.getName());
		other.getParentFile().mkdirs();
		// A different book is placed under the same file name in a subfolder.
		Books.copy("notoc.chm").renameTo(other);
		Books.shelve(chm.getPath(), other.getPath());
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		Books.open(shelf, 0);
		Books.open(shelf, 1);
		// JChmReader is a single shared instance, so opening the second book must switch its path
		// instead of keeping the book with the same name.
		assertEquals(other.getPath(), JChmReader.getInstance().getFilePath());
	}

	@Test
	public void reopenedBookOffersLastPosition() throws Exception {
		Books.shelve(Books.copy("book.chm").getPath());
		// The stored position has two leading fields (0:0 here) before the URL; the viewer offers
		// to resume, and accepting loads ch1.htm.
		Books.shelf().edit().putString("BookLastUrl0", "0:0:http://localhost:32609/ch1.htm").commit();
		ChmFileViewer viewer = Books.open(Robolectric.setupActivity(ReaderMain.class), 0);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://localhost:32609/ch1.htm",
				shadowOf((WebView) viewer.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	@Test
	public void missingBookIsRemovedWithToast() {
		Books.shelve("/nowhere/gone.chm");
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		((ViewGroup) Books.row((ListView) shelf.findViewById(R.id.ChmFileListView), 0)).getChildAt(0).performClick();
		// The book's file does not exist, so clicking row child 0 drops the entry from the shelf
		// and raises a toast.
		assertEquals(0, ((ListView) shelf.findViewById(R.id.ChmFileListView)).getCount());
		assertEquals(shelf.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmarkDialogOpensCheckedBookmark() throws Exception {
		File chm = Books.copy("book.chm");
		// Three bookmarks, two of which point at files that don't exist.
		Books.app().getSharedPreferences("ReaderMainBookMarkFile", Context.MODE_PRIVATE).edit().putInt("BookMarkCount", 3)
				.putString("BookMarkFile0", "/nowhere/deleted.chm").putString("BookMarkUrl0", "0:0:x")
				.putString("BookMarkFile1", "/nowhere/gone.chm").putString("BookMarkUrl1", "0:0:x")
				.putString("BookMarkFile2", chm.getPath())
				.putString("BookMarkUrl2", "0:0:http://localhost:32609/ch2.htm").commit();
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		shadowOf(shelf).clickMenuItem(R.id.bookmarklist);
		ListView bookmarks = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((ViewGroup) Books.row(bookmarks, 0)).getChildAt(0).performClick();
		((ViewGroup) Books.row(bookmarks, 0)).getChildAt(2).performClick();
		// The clicks on row 0 check the first bookmark and then remove it, so nothing is checked
		// and OK raises bookmark_null.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(shelf.getString(R.string.bookmark_null), ShadowToast.getTextOfLatestToast());
		// The first pass picks the bookmark whose file is missing, which is dropped with a
		// file_not_exist toast; the second pass finds the real book at row 0 and opens it.
		for (int i = 0; i < 2; i++) {
			shadowOf(shelf).clickMenuItem(R.id.bookmarklist);
			ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			((ViewGroup) Books.row(list, 0)).getChildAt(0).performClick();
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(shelf.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast());
		ChmFileViewer viewer = Books.startViewer(shelf);
		// The viewer opens at the bookmarked page, not at the home page.
		assertEquals("http://localhost:32609/ch2.htm",
				shadowOf((WebView) viewer.findViewById(R.id.wv)).getLastLoadedUrl());
		// Of the three bookmarks, only the real book's remains stored.
		assertEquals(1, Books.app().getSharedPreferences("ReaderMainBookMarkFile", Context.MODE_PRIVATE).getInt("BookMarkCount", 0));
	}

	@Test
	public void detailsPaneShowsBookStartsReadingAndRemovesBookForGood() throws Exception {
		File chm = Books.copy("book.chm");
		Books.shelve(chm.getPath());
		Books.shelf().edit().putString("BookTitle0", "Stored title").commit();
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		ListView list = shelf.findViewById(R.id.ChmFileListView);
		ViewFlipper flipper = shelf.findViewById(R.id.BookListViewFlipper);
		((ViewGroup) Books.row(list, 0)).getChildAt(1).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Stored title", ((TextView) shelf.findViewById(R.id.BookTitleTextView)).getText().toString());
		assertEquals(chm.getPath(), ((TextView) shelf.findViewById(R.id.FileLocationTextView)).getText().toString());
		// Start reading flips back to the list and starts the viewer.
		shelf.findViewById(R.id.StartReadingButton).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		assertNotNull(Books.startViewer(shelf));
		((ViewGroup) Books.row(list, 0)).getChildAt(1).performClick();
		// Removing clears the entry and writes BookCount 0 to the shelf preferences at once.
		shelf.findViewById(R.id.RemoveBookButton).performClick();
		assertEquals(0, list.getCount());
		assertEquals(0, Books.shelf().getInt("BookCount", -1));
	}

	@Test
	public void renamedBookIsSavedByBackAndShownOnNextStart() {
		Books.shelve("/a/book.chm");
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		((ViewGroup) Books.row((ListView) shelf.findViewById(R.id.ChmFileListView), 0)).getChildAt(0).performLongClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BookNameEditText)).setText("Renamed");
		// A long click on row child 0 opened a rename dialog; OK updates the entry's shelf name
		// right away.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Renamed", book(shelf, 0).getBookNameInShelf());
		// Back is what writes the new name to storage, as the freshly set-up ReaderMain shows.
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Renamed", book(Robolectric.setupActivity(ReaderMain.class), 0).getBookNameInShelf());
	}

	@Test
	public void shelfLaysItselfOutPerOrientation() {
		ActivityController<ReaderMain> controller = Robolectric.buildActivity(ReaderMain.class).setup();
		ViewFlipper flipper = controller.get().findViewById(R.id.BookListViewFlipper);
		LinearLayout background = controller.get().findViewById(R.id.ChmFileListLinearLayout);
		// Portrait gives the flipper a fixed height of 372 and the list a background; a
		// configuration change to landscape on the same activity makes it fill its parent and
		// drops the background.
		assertEquals(372, flipper.getLayoutParams().height);
		assertNotNull(background.getBackground());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(Books.app().getResources().getConfiguration()));
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, flipper.getLayoutParams().height);
		assertNull(background.getBackground());
	}

	@Test
	public void buyDialogSendsStoreIntent() {
		ReaderMain shelf = Robolectric.setupActivity(ReaderMain.class);
		shelf.findViewById(R.id.BuyButton).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Accepting the buy dialog starts ACTION_VIEW on a market search URL keyed by package
		// name.
		Intent store = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("http://market.android.com/search?q=pname:"));
	}
}
