/*
 * Robolectric tests of FileBrowser, the activity that lists a folder and hands a chosen CHM file
 * back to its caller. Before each test, makeFolder builds a small folder under the app cache and
 * stores it as the start directory in the browser's SharedPreferences. The tests then set up the
 * activity, which opens at that stored path. The helpers read and click entries of whichever list
 * the ViewFlipper currently shows, so they work in both list and grid mode. browseFrom must be
 * called before setupActivity, because the path is read when the activity is set up.
 */
package org.welbeza.android.chm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welbeza.android.chm.iconifiedlist.IconifiedText;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	/**
	 * Folder that holds sub/, a.chm and notes.txt; it is rebuilt before every test.
	 */
	private File folder;

	@Before
	public void makeFolder() throws Exception {
		folder = new File(Books.app().getCacheDir(), "books");
		// mkdirs also creates books itself, so the two files below can be made inside it.
		new File(folder, "sub").mkdirs();
		new File(folder, "a.chm").createNewFile();
		new File(folder, "notes.txt").createNewFile();
		// Every test starts browsing here unless it calls browseFrom again before setting up the
		// activity, as rootOffersAppFolder does.
		browseFrom(folder.getPath());
	}

	/**
	 * commit writes synchronously, so a setupActivity right after this call already sees the new
	 * directory.
	 */
	static void browseFrom(String path) {
		Books.app().getSharedPreferences("FileBrowserPrefsFile", Context.MODE_PRIVATE).edit().putString("CurrentDirectory", path).commit();
	}

	static AbsListView shownList(Activity browser) {
		// The current child is whichever of the list and grid is shown; the cast expects both
		// children to be AbsListView.
		return (AbsListView) ((ViewFlipper) browser.findViewById(R.id.FileBrowserViewFlipper)).getCurrentView();
	}

	static List<String> entries(Activity browser) {
		// Gives the display text of every adapter item, for example the two navigation rows
		// followed by full paths such as folder + "/a.chm".
		List<String> texts = new ArrayList<String>();
		AbsListView list = shownList(browser);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((IconifiedText) list.getAdapter().getItem(i)).getText());
		}
		return texts;
	}

	/** Clicks the entry whose text ends with that name. */
	static void click(Activity browser, String name) {
		AbsListView list = shownList(browser);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A suffix match lets tests pass a bare name such as notes.txt or /sub against entries
			// that are full paths; the first matching entry wins.
			if (((IconifiedText) list.getAdapter().getItem(i)).getText().endsWith(name)) {
				// Runs the item click listener with a freshly built row view, using i as both
				// position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// The message lists the shown entries, so being in the wrong folder is plain from the
		// failure.
		throw new AssertionError(name + " not in " + entries(browser));
	}

	@Test
	public void listsFolderSwitchesViewFiltersAndGoesUp() {
		FileBrowser browser = Robolectric.setupActivity(FileBrowser.class);
		String current = browser.getString(R.string.current_dir), up = browser.getString(R.string.up_one_level);
		// The two navigation rows come first, then every entry of the folder as a full path, files
		// and the subfolder alike.
		assertEquals(List.of(current, up, folder + "/a.chm", folder + "/notes.txt", folder + "/sub"), entries(browser));
		// The flag is cleared first so that only an invalidation caused by the menu click can set
		// it.
		shadowOf((View) browser.findViewById(R.id.ad_filebrowser)).clearWasInvalidated();
		shadowOf(browser).clickMenuItem(R.id.FileGridViewMenuItem);
		assertTrue(shadowOf((View) browser.findViewById(R.id.ad_filebrowser)).wasInvalidated());
		// Child 1 of the flipper is the grid, and it shows the same five entries.
		assertEquals(1, ((ViewFlipper) browser.findViewById(R.id.FileBrowserViewFlipper)).getDisplayedChild());
		assertEquals(5, entries(browser).size());
		// The CHM-only option drops notes.txt but keeps the folder and both navigation rows.
		shadowOf(browser).clickMenuItem(R.id.ChmOnlyCheckBox);
		assertEquals(List.of(current, up, folder + "/a.chm", folder + "/sub"), entries(browser));
		// Going up lists the parent, which contains books, and the title switches to the new
		// directory.
		click(browser, up);
		assertTrue(entries(browser).contains(folder.getPath()));
		assertEquals("CHM Reader :: " + folder.getParent(), browser.getTitle().toString());
	}

	@Test
	public void nonChmFileGetsToastAndChmFileReturnsWithTypedName() {
		FileBrowser browser = Robolectric.setupActivity(FileBrowser.class);
		// A non-CHM file only raises a toast, so the browser stays open for the next click.
		click(browser, "notes.txt");
		assertEquals(browser.getString(R.string.not_chm_file), ShadowToast.getTextOfLatestToast());
		click(browser, "a.chm");
		// Clicking a CHM file opens a naming dialog prefilled with its file name.
		assertEquals("a.chm", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BookNameEditText))
				.getText().toString());
		// Accepting sets RESULT_OK with the File under "file" and the typed name under
		// "fileNameInShelf", then finishes the browser.
		ReaderMainTest.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(new File(folder, "a.chm"), shadowOf(browser).getResultIntent().getSerializableExtra("file"));
		assertEquals("a.chm", shadowOf(browser).getResultIntent().getStringExtra("fileNameInShelf"));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void rootOffersAppFolder() {
		browseFrom("/");
		FileBrowser browser = Robolectric.setupActivity(FileBrowser.class);
		click(browser, "/ChmReader");
		// Before ReaderMain has run, the ChmReader entry leads to a listing with only the two
		// navigation rows.
		assertEquals(List.of(browser.getString(R.string.current_dir), browser.getString(R.string.up_one_level)), entries(browser));
		// After ReaderMain has been set up once, the same entry leads to ChmReader under the app's
		// files directory, as the title shows.
		Robolectric.setupActivity(ReaderMain.class);
		browser = Robolectric.setupActivity(FileBrowser.class);
		click(browser, "/ChmReader");
		assertEquals("CHM Reader :: " + new File(browser.getFilesDir(), "ChmReader"), browser.getTitle().toString());
	}

	@Test
	public void backKeepsFolderFilterAndViewAndVanishedFolderFallsBackToParent() throws Exception {
		// x.txt gives sub an entry for the CHM-only filter to hide.
		new File(folder, "sub/x.txt").createNewFile();
		FileBrowser browser = Robolectric.setupActivity(FileBrowser.class);
		click(browser, "/sub");
		shadowOf(browser).clickMenuItem(R.id.FileGridViewMenuItem);
		shadowOf(browser).clickMenuItem(R.id.ChmOnlyCheckBox);
		// Back must keep folder, filter and view mode, so a new activity brings back all three.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		FileBrowser again = Robolectric.setupActivity(FileBrowser.class);
		assertEquals("CHM Reader :: " + folder + "/sub", again.getTitle().toString());
		assertEquals(1, ((ViewFlipper) again.findViewById(R.id.FileBrowserViewFlipper)).getDisplayedChild());
		assertFalse(entries(again).contains(folder + "/sub/x.txt"));
		// Both gone and deeper are missing; the expected title is folder, so the browser climbs
		// past every missing level to the first one that exists.
		browseFrom(folder + "/gone/deeper");
		assertEquals("CHM Reader :: " + folder, Robolectric.setupActivity(FileBrowser.class).getTitle().toString());
	}
}
