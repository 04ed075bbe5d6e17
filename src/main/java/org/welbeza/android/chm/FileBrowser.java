/*
 * Lets the user browse the device's file system and pick a CHM file to add, returning it to the
 * calling activity. Each call to browseTo either lists a folder through fill, which rebuilds the
 * entry list and a fresh adapter for whichever of the list or grid view is active, or handles a
 * file, asking to confirm a .chm file and showing a notice for anything else. Taps map back to
 * entries by position in the same entry list that fill builds. The last folder, the CHM-only
 * filter and the list or grid mode are kept in shared preferences, read on creation and written
 * when the user presses back or confirms a file.
 */
package org.welbeza.android.chm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.welbeza.android.chm.iconifiedlist.IconifiedText;
import org.welbeza.android.chm.iconifiedlist.IconifiedTextListAdapter;

public class FileBrowser extends Activity {
	
	private enum DISPLAYMODE {
		ABSOLUTE, RELATIVE;
	}

	private static final String FILEBROWSER_PREFS_NAME = "FileBrowserPrefsFile";
	private AdView adView;

	/**
	 * As a final field this is always RELATIVE, so the ABSOLUTE branches below are not reached;
	 * both of them store a full path anyway.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private File currentDirectory = new File("/");
	private SharedPreferences settings;
	private enum VIEWMODE {
		LIST, GRID
	}
	private VIEWMODE viewMode = VIEWMODE.LIST;
	private AbsListView fileView;
	private boolean showChmFileOnly = false;
	
	private void refreshAd() {
		adView.requestFreshAd();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(android.R.style.Theme_Black);
		this.setContentView(R.layout.filebrowser);

		// Preferences must load before the views are chosen, because viewMode decides which of the
		// two views becomes fileView.
		this.loadPrefs();
		
		adView = (AdView)findViewById(R.id.ad_filebrowser);
		
		ListView lw = (ListView)findViewById(R.id.FileListView);
		GridView gw = (GridView)findViewById(R.id.FileGridView);

		lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(v, position, id);
			}
		});
		gw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(v, position, id);
			}
		});
		
		// The flipper is advanced once so the page on show agrees with a saved grid mode.
		if (this.viewMode == VIEWMODE.GRID) {
			ViewFlipper vf = (ViewFlipper)findViewById(R.id.FileBrowserViewFlipper);
			vf.showNext();
		}
		
		// fileView has to be set before browseTo, since fill attaches its adapter to whichever
		// view this field holds.
		fileView = (this.viewMode == VIEWMODE.LIST) ? lw : gw;
		
		browseTo(currentDirectory);

		fileView.setSelection(0);
	}
	
	private void loadPrefs() {
		this.settings = getSharedPreferences(FILEBROWSER_PREFS_NAME, MODE_PRIVATE);
		
		this.currentDirectory = new File(this.settings.getString("CurrentDirectory", "/"));
		this.showChmFileOnly = this.settings.getBoolean("ShowChmFileOnly", false);
		// The key stores true for list mode and false for grid mode, so a missing value defaults
		// to list.
		boolean viewModeFlag = this.settings.getBoolean("DisplayMode", true);
		if (viewModeFlag == true) {
			this.viewMode = VIEWMODE.LIST;
		}
		else {
			this.viewMode = VIEWMODE.GRID;
		}
		
		// A saved folder that has since been removed is replaced by its nearest existing ancestor,
		// so browsing does not start on a missing path.
		if (currentDirectory.exists() == false) {
			currentDirectory = findExistingParent(currentDirectory);
		}
	}
	
	/**
	 * Walks up by cutting the path at its last slash and recursing until an existing folder is
	 * found; for example, a missing "/sdcard/books/old" yields "/sdcard/books" if that exists, and
	 * the root is returned as is.
	 */
	private File findExistingParent(final File dir) {
		File ret;
		
		String path = dir.getAbsolutePath();
		if (path.equals("/")) {
			ret = new File("/");
		}
		else {
			int lastSlashPos = path.lastIndexOf('/');
			File parentDir = new File(path.substring(0, lastSlashPos));
			if (parentDir.exists() == true) {
				ret = parentDir;
			}
			else {
				ret = findExistingParent(parentDir);
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes the same three keys that loadPrefs reads, keeping the list-or-grid choice as a
	 * boolean.
	 */
	private void savePrefs() {
		SharedPreferences.Editor editor = this.settings.edit();
		
        editor.putString("CurrentDirectory", this.currentDirectory.getAbsolutePath());
        editor.putBoolean("ShowChmFileOnly", this.showChmFileOnly);
        editor.putBoolean("DisplayMode", this.viewMode == VIEWMODE.LIST);
        editor.commit();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves only on the back key and when a file is opened, so leaving the screen any other
		// way keeps the previously saved state.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.savePrefs();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filebrowser_options_menu, menu);
        
        MenuItem mi = menu.findItem(R.id.ChmOnlyCheckBox);
        // The menu item names the mode it switches to: with the filter on, it offers all files;
        // with it off, it offers CHM files only.
        mi.setIcon(this.showChmFileOnly ? R.drawable.text : R.drawable.chm);
		mi.setTitle(this.showChmFileOnly ? R.string.all_files : R.string.chm_files_only);
		
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		refreshAd();

		ListView lw = (ListView)findViewById(R.id.FileListView);
		GridView gw = (GridView)findViewById(R.id.FileGridView);
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.FileBrowserViewFlipper);
		
		boolean ret = false;
		
		switch (item.getItemId()) {
			case R.id.ChmOnlyCheckBox:
				// Changing the filter relists the current folder so fill can apply it at once.
				this.showChmFileOnly = !(this.showChmFileOnly);
				item.setIcon(this.showChmFileOnly ? R.drawable.text : R.drawable.chm);
				item.setTitle(this.showChmFileOnly ? R.string.all_files : R.string.chm_files_only);
				this.browseTo(this.currentDirectory);
				ret = true;
				break;
				
			case R.id.FileListViewMenuItem:
				// The flipper only advances when the mode really changes; with two pages this
				// keeps the visible page matched to viewMode.
				if (this.viewMode != VIEWMODE.LIST) {
					this.viewMode = VIEWMODE.LIST;
					fileView = lw;
					
					browseTo(this.currentDirectory);
					fileView.setSelection(0);					
					vf.showNext();
				}
				ret = true;
				break;
			case R.id.FileGridViewMenuItem:
				if (this.viewMode != VIEWMODE.GRID) {
					this.viewMode = VIEWMODE.GRID;
					fileView = gw;
					
					browseTo(this.currentDirectory);
					fileView.setSelection(0);
					vf.showNext();
				}
				ret = true;
				break;
		}
		return ret;
	}
	
	/**
	 * getParent returns null only at the root, so the first step does nothing there.
	 */
	private void upOneLevel() {
		if (this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
		
		// The app's ChmReader folder is shown as an entry under the root, so going up into that
		// folder jumps straight back to the root.
		if (this.currentDirectory.getAbsolutePath().equals(getFilesDir() + "/ChmReader")) {
			this.browseTo(new File("/"));
		}
	}
	
	/**
	 * A folder is listed; a path that is not a folder but ends in ChmReader is treated as the app
	 * folder; any other path is handled as a file and can only end in a dialog or a notice.
	 */
	private void browseTo(final File aDirectory) {
		if (aDirectory.isDirectory()) {
			if (this.displayMode == DISPLAYMODE.RELATIVE)
				this.setTitle(this.getString(R.string.app_name) + " :: " + aDirectory.getAbsolutePath());
			
			this.currentDirectory = aDirectory;
			List<File> files = new ArrayList<File>();
			// The root listing gets the app's own ChmReader folder added in front of the real
			// entries, so it can be reached from the top.
			if (aDirectory.getAbsolutePath().equals("/")) {
				files.add(new File(getFilesDir() + "/ChmReader/"));
			}
			if (aDirectory != null && aDirectory.listFiles() != null) {
				for (File f : aDirectory.listFiles()) {
					files.add(f);		
				}
			}
			fill(files.toArray(new File[0]));
		} else if (aDirectory.getName().endsWith("ChmReader")) {
			// Reached while the folder does not exist yet; it then lists only the fixed entries.
			currentDirectory = new File(getFilesDir() + "/ChmReader");
			File[] appFiles = currentDirectory.listFiles();
			fill(appFiles != null ? appFiles : new File[0]);
			this.setTitle(currentDirectory.getAbsolutePath() + " :: " + this.getString(R.string.app_name));
		} else {
			// The check ignores case, so "Guide.CHM" is offered for adding like "guide.chm".
			if (aDirectory.getName().toLowerCase().endsWith(".chm")) {
				final AlertDialog	alertDialog = new AlertDialog.Builder(this).create();
				View view = View.inflate(this, R.layout.addfileconfirm, null);
				alertDialog.setView(view);
				final EditText fileName = (EditText)view.findViewById(R.id.BookNameEditText);
				fileName.setText(aDirectory.getName());
				
				alertDialog.setMessage(getString(R.string.add_book_confirmation));
				alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The name typed in the dialog, which starts as the file name, is sent
						// back as the shelf name along with the file itself.
						openFile(fileName.getText().toString(), aDirectory);
					}
				});
				alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				alertDialog.show();
			}
			else {
				Toast t = Toast.makeText(this, getText(R.string.not_chm_file), 2000);
				t.show();
			}
		}
	}
	
	/**
	 * Saves preferences first so the next visit opens in the folder the book came from, then
	 * returns the shelf name and the File in the result.
	 */
	private void openFile(final String fileNameInShelf, final File aFile) {
		this.savePrefs();

		Intent resultIntent = new Intent();
		resultIntent.putExtra("fileNameInShelf", fileNameInShelf);
		resultIntent.putExtra("file", aFile);
		this.setResult(Activity.RESULT_OK, resultIntent);
		this.finish();
	}

	/**
	 * Rebuilds the whole entry list on each call and gives the view a new adapter built on it, so
	 * every refresh starts from an empty list.
	 */
	private void fill(File[] files) {
		this.directoryEntries.clear();
		
		// These two leading entries are recognised later by their label text alone, not by
		// position; the up entry is left out at the root, where there is no parent.
		this.directoryEntries.add(new IconifiedText(getString(R.string.current_dir), getResources().getDrawable(R.drawable.folder)));
		if(this.currentDirectory.getParent() != null)
			this.directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), getResources().getDrawable(R.drawable.uponelevel)));
		
		Drawable currentIcon = null;
		for (File currentFile : files) {
			if (currentFile.isDirectory()) {
				currentIcon = getResources().getDrawable(R.drawable.folder);
			}
			else {
				String fileName = currentFile.getName();
				// The CHM-only filter hides non-CHM files but never folders, so the user can still
				// move into them.
				if (this.showChmFileOnly == true && fileName.trim().toLowerCase().endsWith(".chm") == false)
					continue;
				
				// Determine the icon based on file type.
				if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingImage))) {
					currentIcon = getResources().getDrawable(R.drawable.image);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingWebText))) {
					currentIcon = getResources().getDrawable(R.drawable.webtext);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingPackage))) {
					currentIcon = getResources().getDrawable(R.drawable.packed);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingAudio))) {
					currentIcon = getResources().getDrawable(R.drawable.audio);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingChm))) {
					currentIcon = getResources().getDrawable(R.drawable.chm);
				}  else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingText))) {
					currentIcon = getResources().getDrawable(R.drawable.text);
				} else {
					currentIcon = getResources().getDrawable(R.drawable.file);
				}
			}
			
			// Entries hold full paths because onListItemClick turns the entry text straight back
			// into a File.
			switch (this.displayMode) {
				case ABSOLUTE:
					directoryEntries.add(new IconifiedText(currentFile.getPath(), currentIcon));
					break;
				case RELATIVE:
					directoryEntries.add(new IconifiedText(currentFile.getAbsolutePath(), currentIcon));
					break;
			}
		}
		// The list is sorted before it is given to the adapter, so positions in the view line up
		// with positions in directoryEntries.
		Collections.sort(directoryEntries);
				
		// The second argument picks the item layout: 0 for the list and 1 for the grid.
		IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this, (this.viewMode == VIEWMODE.LIST) ? 0 : 1);
		itla.setListItems(this.directoryEntries);
		this.fileView.setAdapter(itla);
	}

	/**
	 * A tap is resolved by reading the text of the entry at the same position, then comparing it
	 * with the two fixed labels before treating it as a path.
	 */
	private void onListItemClick(View v, int position, long id) {
		String selectedFileString = directoryEntries.get(position).getText();
		if (selectedFileString.equals(getString(R.string.current_dir))) {
			// Refresh
			this.browseTo(this.currentDirectory);
		} else if (selectedFileString.equals(getString(R.string.up_one_level))) {
			this.upOneLevel();
		} else {
			File clickedFile = null;
			switch (this.displayMode) {
				case RELATIVE:
					clickedFile = new File(directoryEntries.get(position).getText());
					break;
				case ABSOLUTE:
					clickedFile = new File(directoryEntries.get(position).getText());
					break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}

	/**
	 * Only the name is lowercased, so the endings in the resource arrays must be lowercase to
	 * match.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.toLowerCase().endsWith(aEnd))
				return true;
		}
		return false;
	}
}
