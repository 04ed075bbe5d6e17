/*
 * Shows the shelf screen of a CHM reader: book files kept in shared preferences, from which a book
 * or a bookmark is opened. Opening runs on a worker thread. Unless the shared JChmReader already
 * holds the file, that thread builds a ChmManager, parses the first .hhc entry as the table of
 * contents and loads metadata, posting progress to mHandler for the loading dialog. The viewer and
 * file browser are started for result with their class hash codes, which onActivityResult matches.
 * chmFiles is shared with the list adapter, sorted on each refresh and written back by saveBooks.
 */
package org.welbeza.android.chm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.welbeza.android.chm.iconifiedlist.IconifiedText;
import org.welbeza.android.chm.iconifiedlist.IconifiedTextViewListItem;
import org.welbeza.android.chmlib.ChmManager;
import org.welbeza.android.chmlib.FileEntry;
import org.welbeza.android.chmlib.HhcParser;
import org.welbeza.android.chmlib.JChmReader;

public class ReaderMain extends Activity {

    /**
     * Preference file holding the shelf as indexed keys, BookURL0, BookTitle0 and so on, plus
     * BookCount.
     */
    private static final String READERMAIN_PREFS_NAME = "ReaderMainPrefsFile";
    /**
     * Shelf entries; getText() holds the file path. The list adapter receives this same list
     * object, and after each sort an index here equals the row position shown.
     */
    private List<IconifiedText> chmFiles = new ArrayList<IconifiedText>();
    private ListView lw;
    private ProgressDialog loadingDialog;
    /**
     * Assigned in loadBooks, which onCreate calls; saveBooks relies on it already being set.
     */
    private SharedPreferences settings;
    /**
     * Bookmark store; saveBooks also saves it, and a missing bookmark file is removed through it.
     */
    private BookmarkListAdapter bmAdapter;
    private ViewFlipper vf;

    /**
     * Built with the no-argument Handler constructor during activity construction, so it is bound
     * to the main thread's looper. The loading threads post here instead of touching the dialog
     * directly.
     */
    private final Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // what 0 means loading or still loading: show the dialog and append the step text in obj
	    // to the loading tip. what 1 means done: hide both indicators.
	    if (msg.what == 0) {
		loadingDialog.show();
		setProgressBarIndeterminateVisibility(true);
		if (msg.obj != null) {
		    loadingDialog.setMessage(ReaderMain.this
			    .getString(R.string.loading_chm_tip)
			    + msg.obj);
		}
	    } else if (msg.what == 1) {
		loadingDialog.cancel();
		setProgressBarIndeterminateVisibility(false);
	    }
	}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.main_view_menu, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	switch (item.getItemId()) {
	// A fresh BookmarkListAdapter replaces the field each time the list is shown, so the Open
	// button and any later removal act on this instance.
	case R.id.bookmarklist:
	    bmAdapter = new BookmarkListAdapter(this);

	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    ListView contentView = new ListView(this);
	    contentView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    contentView.setAdapter(bmAdapter);
	    alertDialog.setView(contentView);
	    alertDialog.setTitle(R.string.bookmark_title);
	    alertDialog.setButton(getString(R.string.open_button),
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // getSelectedBookmark may return null when no row was chosen; the one-argument
			    // openBookMark handles that case with a toast.
			    openBookMark(bmAdapter.getSelectedBookmark());
			}
		    });
	    alertDialog.setButton2(getString(R.string.cancel_button),
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		    });
	    alertDialog.show();

	    return true;

	case R.id.addbook:
	    // The request code is FileBrowser.class.hashCode(), which onActivityResult compares
	    // against to know the result is a picked file.
	    Intent myIntent = new Intent(ReaderMain.this, FileBrowser.class);
	    ReaderMain.this.startActivityForResult(myIntent, FileBrowser.class
		    .hashCode());
	    return true;
	}

	// Ids not handled here are reported as unconsumed.
	return false;

    }

    private void openBookMark(final String filePath, final String lastUrl,
	    final String bookNameInShelf, final String bookEncoding) {
	loadingDialog.show();
	setProgressBarIndeterminateVisibility(true);
	final File selectedFile = new File(filePath);
	if (selectedFile.exists()) {

	    // The parse can be slow, so it runs off the UI thread; progress reaches the dialog only
	    // through mHandler messages.
	    new Thread(new Runnable() {
		public void run() {

		    // A book is parsed only when the reader does not already hold it. The lookup key is
		    // the full path, so reopening the current book keeps its parsed state.
		    if (!JChmReader.getInstance().isReading(filePath)) {
			Message msg = new Message();
			msg.obj = "loading chm file";
			msg.what = 0;
			mHandler.sendMessage(msg);

			ChmManager cm = new ChmManager(filePath);
			Message startingMsg = new Message();
			startingMsg.obj = "starting reading service";
			startingMsg.what = 0;
			mHandler.sendMessage(startingMsg);

			// Registers the manager under this path before the TOC and metadata are read. That
			// registration is what a later isReading(filePath) check finds.
			JChmReader.getInstance().setChmManager(filePath, cm,
				32609);
			Message enumeratingMsg = new Message();
			enumeratingMsg.obj = "enumerating all pages";
			enumeratingMsg.what = 0;
			mHandler.sendMessage(enumeratingMsg);

			List<FileEntry> fes = cm.enumerateFiles();
			// Only the first entry whose lower-cased name ends in .hhc is parsed, so "Index.HHC"
			// matches and any later .hhc entries are ignored.
			for (int i = 0; i < fes.size(); i++) {
			    FileEntry fe = fes.get(i);
			    if (fe.entryName.toLowerCase().endsWith(".hhc")) {
				Message tocMsg = new Message();
				tocMsg.obj = "generating chm TOC";
				tocMsg.what = 0;
				mHandler.sendMessage(tocMsg);

				String content = cm.retrieveFile(fe);
				JChmReader.getInstance().setHhcParser(
					new HhcParser(content));
				break;
			    }
			}
			Message metadataMsg = new Message();
			metadataMsg.obj = "parsing chm metadata";
			metadataMsg.what = 0;
			mHandler.sendMessage(metadataMsg);
			cm.initMetaData();
		    }
		    JChmReader.getInstance().setLastUrl(
			    "bookmark://" + lastUrl);
		    JChmReader.getInstance().setBookNameInShelf(bookNameInShelf);
		    if (!bookEncoding.equals("")) {
			JChmReader.getInstance().setEncoding(bookEncoding);
		    }
		    // The dialog is hidden before the viewer starts. The viewer's result later also
		    // cancels it in onActivityResult.
		    Message msg = new Message();
		    msg.what = 1;
		    mHandler.sendMessage(msg);
		    Intent myIntent = new Intent(ReaderMain.this,
			    ChmFileViewer.class);
		    ReaderMain.this.startActivityForResult(myIntent,
			    ChmFileViewer.class.hashCode());
		}
	    }).start();
	} else {
	    loadingDialog.cancel();
	    setProgressBarIndeterminateVisibility(false);
	    Toast t = Toast.makeText(this, getText(R.string.file_not_exist), 3000);
	    t.show();
	    // A bookmark whose file is gone is dropped from the bookmark adapter, keyed by path and
	    // page.
	    bmAdapter.removeBookMark(filePath, lastUrl);
	}
    }

    /**
     * Entry point from the bookmark dialog: unpacks the selected item's path, page, shelf name and
     * encoding.
     */
    private void openBookMark(IconifiedText selectedBookmark) {
	if (selectedBookmark == null) {
	    Toast t = Toast.makeText(this, getText(R.string.bookmark_null),
		    3000);
	    t.show();
	} else {
	    openBookMark(selectedBookmark.getText(), selectedBookmark
		    .getLastUrl(), selectedBookmark.getBookNameInShelf(),
		    selectedBookmark.getBookEncoding());
	}
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Must be requested before setContentView, or the title-bar spinner toggled by the loaders
	// cannot be shown.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	setContentView(R.layout.main);

	// Working folder under the app's private files directory. An existing plain file with that
	// name is only scheduled for deletion at VM exit, so it still exists when mkdirs runs.
	File tempFolder = new File(this.getFilesDir() + "/ChmReader");
	if (tempFolder.isFile())
	    tempFolder.deleteOnExit();
	tempFolder.mkdirs();

	PackageManager packageManager = getPackageManager();
	try {
	    // Appends the installed version name to the title. If the package is not found, the
	    // exception is ignored and the title stays as it was.
	    PackageInfo pi = packageManager.getPackageInfo(
		    "org.welbeza.android.chm", 0);
	    setTitle(getTitle() + " v" + pi.versionName);
	} catch (PackageManager.NameNotFoundException nnfe) {
	}
	// vf and lw must be set before changeLayoutForOrientation and loadBooks, which use them.
	vf = (ViewFlipper) this.findViewById(R.id.BookListViewFlipper);

	lw = (ListView) findViewById(R.id.ChmFileListView);

	changeLayoutForOrientation(this.getResources().getConfiguration().orientation);

	loadBooks();

	loadingDialog = new ProgressDialog(this);
	loadingDialog.setMessage(getString(R.string.loading_chm_tip));
	loadingDialog.setIndeterminate(true);
	loadingDialog.setCancelable(true);

	ImageView buyButton = (ImageView) findViewById(R.id.BuyButton);
	buyButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		AlertDialog alertDialog = new AlertDialog.Builder(ReaderMain.this)
			.create();
		alertDialog.setTitle(R.string.buyprotitle);
		alertDialog.setMessage(ReaderMain.this
			.getString(R.string.profeatures));
		alertDialog.setButton(ReaderMain.this.getString(R.string.buypro),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int which) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://market.android.com/search?q=pname:org.welbeza.android.ebookreader"));
				ReaderMain.this.startActivity(myIntent);
			    }
			});
		alertDialog.setButton2(ReaderMain.this
			.getString(R.string.nothanks),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int which) {
			    }
			});
		alertDialog.show();

	    }
	});

	// Created up front so saveBooks and the missing-file path of openBookMark have a bookmark
	// adapter before the bookmark menu is ever opened.
	bmAdapter = new BookmarkListAdapter(this);// used for checking bookmarks
    }

    private void loadBooks() {
	settings = getSharedPreferences(READERMAIN_PREFS_NAME, MODE_PRIVATE);
	int bookCount = settings.getInt("BookCount", 0);
	// Reads exactly BookCount entries. An index whose BookURL is missing is skipped, and each
	// other field falls back to "".
	for (int i = 0; i < bookCount; i++) {
	    String fileURL = settings.getString("BookURL" + i, null);
	    if (fileURL != null) {
		File selectedFile = new File(fileURL);
		IconifiedText ift = new IconifiedText(selectedFile.getPath(),
			getResources().getDrawable(R.drawable.chm));
		ift.setMTitle(settings.getString("BookTitle" + i, ""));
		ift.setAddedTime(settings.getString("BookAddedTime" + i, ""));
		ift.setLastUrl(settings.getString("BookLastUrl" + i, ""));
		ift.setBookNameInShelf(settings.getString("BookNameInShelf" + i,
			""));
		ift.setBookEncoding(settings.getString("BookEncoding" + i, ""));
		chmFiles.add(ift);
	    }
	}
	refreshFileList();
    }

    /**
     * Portrait shows the background image and gives the flipper a fixed height of 372 pixels. Any
     * other orientation drops the background and lets the flipper fill its parent.
     */
    private void changeLayoutForOrientation(int orientation) {
	LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.ChmFileListLinearLayout);
	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    backgroundLayout.setBackgroundResource(R.drawable.background);
	    vf.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT, 372));
	} else {
	    backgroundLayout.setBackgroundDrawable(null);
	    vf.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.FILL_PARENT));
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	changeLayoutForOrientation(newConfig.orientation);
    }

    private void refreshFileList() {
	// Sorting uses IconifiedText's own ordering, then a new adapter is bound to the same list.
	// Positions captured by earlier rows therefore refer to the order at the time they were built.
	Collections.sort(chmFiles);
	BookListAdapter itla = new BookListAdapter(this);
	itla.setListItems(chmFiles);
	lw.setAdapter(itla);
    }

    /**
     * Writes entries 0 to size-1 and the new count, then commits. Keys at higher indexes left from
     * a longer earlier shelf stay in the file, but loadBooks never reads past BookCount. Bookmarks
     * are saved too, if their adapter exists.
     */
    private void saveBooks() {
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt("BookCount", chmFiles.size());
	for (int i = 0; i < chmFiles.size(); i++) {
	    editor.putString("BookURL" + i, chmFiles.get(i).getText());
	    editor.putString("BookTitle" + i, chmFiles.get(i).getMTitle());
	    editor
		    .putString("BookAddedTime" + i, chmFiles.get(i)
			    .getAddedTime());
	    editor.putString("BookLastUrl" + i, chmFiles.get(i).getLastUrl());
	    editor.putString("BookNameInShelf" + i, chmFiles.get(i)
		    .getBookNameInShelf());
	    editor.putString("BookEncoding" + i, chmFiles.get(i)
		    .getBookEncoding());
	}
	editor.commit();
	if (bmAdapter != null) {
	    bmAdapter.save();
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back is the point where shelf changes reach preferences. Edits such as a new last page or
	// rename otherwise stay in memory until another save.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    saveBooks();
	}
	// The default handling runs afterwards, so Back still closes the activity.
	return super.onKeyDown(keyCode, event);
    }

    private void onListItemClick(final int position) {
	// The loading thread keeps to this entry, as a removal meanwhile shifts the positions.
	final IconifiedText selectedBook = chmFiles.get(position);
	final String selectedFileString = selectedBook.getText();

	loadingDialog.show();
	setProgressBarIndeterminateVisibility(true);
	final File selectedFile = new File(selectedFileString);
	if (selectedFile.exists()) {
	    new Thread(new Runnable() {
		public void run() {
		    // Same loading sequence as openBookMark, except that a null .hhc content leaves the
		    // TOC parser unset. The book's own last page is passed as is, without the bookmark
		    // prefix.
		    if (!JChmReader.getInstance().isReading(selectedFileString)) {
			Message msg = new Message();
			msg.obj = "loading chm file";
			msg.what = 0;
			mHandler.sendMessage(msg);

			ChmManager cm = new ChmManager(selectedFileString);
			Message startingMsg = new Message();
			startingMsg.obj = "starting reading service";
			startingMsg.what = 0;
			mHandler.sendMessage(startingMsg);

			JChmReader.getInstance().setChmManager(selectedFileString, cm,
				32609);
			Message enumeratingMsg = new Message();
			enumeratingMsg.obj = "enumerating all pages";
			enumeratingMsg.what = 0;
			mHandler.sendMessage(enumeratingMsg);

			List<FileEntry> fes = cm.enumerateFiles();
			for (int i = 0; i < fes.size(); i++) {
			    FileEntry fe = fes.get(i);
			    if (fe.entryName.toLowerCase().endsWith(".hhc")) {

				Message tocMsg = new Message();
				tocMsg.obj = "generating chm TOC";
				tocMsg.what = 0;
				mHandler.sendMessage(tocMsg);

				String content = cm.retrieveFile(fe);
				if (content != null) {
				    JChmReader.getInstance().setHhcParser(
					    new HhcParser(content));
				}
				break;
			    }
			}
			Message metadataMsg = new Message();
			metadataMsg.obj = "parsing chm metadata";
			metadataMsg.what = 0;
			mHandler.sendMessage(metadataMsg);
			cm.initMetaData();
		    }
		    JChmReader.getInstance().setLastUrl(
			    selectedBook.getLastUrl());
		    JChmReader.getInstance().setBookNameInShelf(
			    selectedBook.getBookNameInShelf());
		    if (!selectedBook.getBookEncoding().equals("")) {
			JChmReader.getInstance().setEncoding(
				selectedBook.getBookEncoding());
		    }
		    // Copies the title read from the book into the shelf entry, so the details panel shows
		    // it after the first open.
		    selectedBook.setMTitle(
			    JChmReader.getInstance().getBookTitle());
		    Message msg = new Message();
		    msg.what = 1;
		    mHandler.sendMessage(msg);
		    Intent myIntent = new Intent(ReaderMain.this,
			    ChmFileViewer.class);
		    ReaderMain.this.startActivityForResult(myIntent,
			    ChmFileViewer.class.hashCode());
		}
	    }).start();
	} else {
	    // A missing file is taken off the shelf at once. It is not written to preferences here, so
	    // saveBooks persists the removal later.
	    chmFiles.remove(position);
	    refreshFileList();
	    loadingDialog.cancel();
	    setProgressBarIndeterminateVisibility(false);
	    Toast t = Toast.makeText(this, getText(R.string.file_not_exist), 3000);
	    t.show();
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Request codes are the two classes' hash codes, matching the values passed when each activity
	// was started.
	if (requestCode == FileBrowser.class.hashCode()) {
	    if (resultCode == RESULT_OK) {
		File selectedFile = (File) data.getSerializableExtra("file");
		// A path already on the shelf is rejected with a toast and nothing is saved. Comparison is
		// exact string equality on getPath().
		for (IconifiedText text : chmFiles) {
		    if (text.getText().equals(selectedFile.getPath())) {
			Toast t = Toast.makeText(this,
				getText(R.string.book_already_exist), 3000);
			t.show();
			return;
		    }
		}
		chmFiles.add(new IconifiedText(selectedFile.getPath(),
			getResources().getDrawable(R.drawable.chm)));
		// The sort runs before the new entry's fields are set, so the entry is found again by path
		// rather than by index.
		refreshFileList();
		for (int i = 0; i < chmFiles.size(); i++) {
		    if (chmFiles.get(i).getText().equals(selectedFile.getPath())) {
			chmFiles.get(i)
				.setMTitle(
					getString(R.string.book_title_default));
			chmFiles.get(i).setAddedTime(
				(new Date()).toGMTString());
			chmFiles.get(i).setBookNameInShelf(
				data.getStringExtra("fileNameInShelf"));
		    }
		}
		saveBooks();
	    }
	} else if (requestCode == ChmFileViewer.class.hashCode()) {
	    if (resultCode == RESULT_OK) {
		String lastUrl = data.getStringExtra("lastUrl");
		String filePath = data.getStringExtra("filepath");
		String bookEncoding = data.getStringExtra("bookEncoding");
		String bookNameInShelf = data.getStringExtra("fileNameInShelf");
		// The viewer asks for a bookmark jump by setting "bookmark"; otherwise its extras update
		// the last page and encoding of each shelf entry with that path.
		if (data.getBooleanExtra("bookmark", false)) {
		    openBookMark(filePath, lastUrl, bookNameInShelf,
			    bookEncoding);
		} else {
		    for (int i = 0; i < chmFiles.size(); i++) {
			if (chmFiles.get(i).getText().equals(filePath)) {
			    chmFiles.get(i).setLastUrl(lastUrl);
			    chmFiles.get(i).setBookEncoding(bookEncoding);
			}
		    }
		}
		System.gc();

		loadingDialog.cancel();
		setProgressBarIndeterminateVisibility(false);
	    }
	}
    }

    /**
     * Renames only the shelf label, reusing the add-book confirmation layout. The change is in
     * memory until saveBooks runs.
     */
    private void changeBookName(int position) {
	final IconifiedText ift = chmFiles.get(position);
	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	View view = View.inflate(this, R.layout.addfileconfirm, null);
	alertDialog.setView(view);
	final EditText fileName = (EditText) view
		.findViewById(R.id.BookNameEditText);
	fileName.setText(ift.getBookNameInShelf());
	alertDialog.setMessage(getString(R.string.add_book_confirmation));
	alertDialog.setButton(getString(R.string.ok_button),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			ift.setBookNameInShelf(fileName.getText().toString());
			refreshFileList();
		    }
		});
	alertDialog.setButton2(getString(R.string.cancel_button),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
	alertDialog.show();
    }

    /**
     * Builds each shelf row from the shared chmFiles list. Rows also wire the details panel in the
     * flipper, whose views live in the activity layout.
     */
    class BookListAdapter extends BaseAdapter {

	// Maintain a List of all the books
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

	// Keeps reference to global state (Activity)
	private Context mContext;

	// Create the adapter and save the reference to the activity.
	public BookListAdapter(Context context) {
	    mContext = context;
	}

	// Add a book to the book list.
	public void addItem(IconifiedText it) {
	    mItems.add(it);
	}

	// Replace the list of books
	public void setListItems(List<IconifiedText> lit) {
	    mItems = lit;
	}

	// How many items are in the data set represented by this Adapter.
	public int getCount() {
	    return mItems.size();
	}

	// Get the data item associated with the specified position
	// in the data set.
	public Object getItem(int position) {
	    return mItems.get(position);
	}

	/**
	 * Returns false so that rows are asked one by one; isSelectable defers to each item.
	 */
	public boolean areAllItemsSelectable() {
	    return false;
	}

	public boolean isSelectable(int position) {
	    return mItems.get(position).isSelectable();
	}

	// Get the row id associated with the specified position
	// in the list.
	public long getItemId(int position) {
	    // Ids are positions, so they change whenever the list is sorted or an entry is removed.
	    return position;
	}

	/**
	 * Uses left-to-right slides, the reverse of the info button's, then flips to the next child of
	 * vf.
	 */
	private void closeDetailsViews() {
	    vf.setInAnimation(AnimationUtils.loadAnimation(ReaderMain.this,
		    R.anim.slide_in_from_left));
	    vf.setOutAnimation(AnimationUtils.loadAnimation(ReaderMain.this,
		    android.R.anim.slide_out_right));
	    vf.showNext();
	}

	// Make a row holding the book item and its info button.
	public View getView(final int position, View convertView,
		ViewGroup parent) {
	    // A new row is built on every call and convertView is not reused. Listeners capture this
	    // position, which is valid only until the list changes.
	    final LinearLayout view = new LinearLayout(mContext);

	    IconifiedTextViewListItem ifv = new IconifiedTextViewListItem(
		    mContext, mItems.get(position));

	    // Weight 0.8 lets the book text take the width not used by the info button added after it.
	    ifv.setLayoutParams(new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT, 0.8F));

	    ifv.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    onListItemClick(position);// file view clicked
		}
	    });
	    ifv.setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
		    changeBookName(position);
		    return true;
		}
	    });

	    view.addView(ifv, 0);

	    ImageButton infoButton = new ImageButton(mContext);
	    infoButton.setBackgroundResource(R.drawable.info);
	    // Fills the details panel with this row's title, added time and path, and re-binds its
	    // three buttons to this position before flipping to it. Each open replaces the listeners
	    // left by the previous row.
	    infoButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    TextView booktitle = (TextView) findViewById(R.id.BookTitleTextView);
		    TextView addedTime = (TextView) findViewById(R.id.AddedTimeTextView);
		    TextView fileLocation = (TextView) findViewById(R.id.FileLocationTextView);

		    booktitle.setText(mItems.get(position).getMTitle());
		    addedTime.setText(mItems.get(position).getAddedTime());
		    fileLocation.setText(mItems.get(position).getText());

		    Button startReadingButton = (Button) findViewById(R.id.StartReadingButton);
		    startReadingButton
			    .setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    closeDetailsViews();
				    onListItemClick(position);
				}

			    });

		    Button removeBookButton = (Button) findViewById(R.id.RemoveBookButton);
		    removeBookButton
			    .setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    closeDetailsViews();
				    // Removal is by position and is saved right away, unlike renames or reading
				    // progress.
				    chmFiles.remove(position);
				    refreshFileList();
				    saveBooks();
				}
			    });

		    ImageButton backButton = (ImageButton) findViewById(R.id.CloseDetailsButton);
		    backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    closeDetailsViews();
			}
		    });
		    vf
			    .setInAnimation(AnimationUtils.loadAnimation(
				    ReaderMain.this, R.anim.slide_in_from_right));
		    vf.setOutAnimation(AnimationUtils.loadAnimation(
			    ReaderMain.this, R.anim.slide_out_left));
		    vf.showNext();
		}
	    });

	    view.addView(infoButton);
	    view.setGravity(Gravity.CENTER_VERTICAL);
	    return view;
	}
    }
}
