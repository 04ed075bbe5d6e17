/*
 * Shows pages of the open CHM book in a WebView, loading them from a local server whose port, URL
 * prefix and page order come from the JChmReader singleton. Prev and next, from the menu or the
 * volume keys, follow the reader's table-of-contents order when it has a parser, and WebView
 * history otherwise. Reading positions are strings of the form "x:y:url". parseLastXY splits such
 * a string and arms lastX, lastY and isLoadingLastUrl, which the web client's onPageFinished uses
 * once to scroll the loaded page. The Back key and opening a bookmark from another book both hand
 * a result Intent back to the calling activity.
 */
package org.welbeza.android.chm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.welbeza.android.chm.iconifiedlist.IconifiedText;
import org.welbeza.android.chmlib.JChmReader;

public class ChmFileViewer extends Activity {

    private WebView wv;

    /**
     * Set in onConfigurationChanged. When onCreate sees it set, it clears it and skips restoring
     * the start page.
     */
    private boolean orientationChange = false;

    /**
     * Created in onCreate on a normal start and again each time the bookmark dialog opens, so it
     * may still be null when Back is pressed.
     */
    private BookmarkListAdapter bmAdapter;

    /**
     * Current zoom, updated by onScaleChanged and applied with setInitialScale before loads so a
     * new page keeps the zoom; a scale of 1.5 gives 150.
     */
    private int scaleInPercent = 100;

    /* URL-encodes every path segment that follows the local server port. */
    private String encodeURL(String url) {
	String portString = Integer.toString(JChmReader.getInstance().getPort());
	int startOfPort = url.indexOf(portString);
	int startOfsuffix = startOfPort + 1 + portString.length();
	String suffix = url.substring(startOfsuffix);
	
	StringBuilder sb = new StringBuilder(url.substring(0, startOfPort + portString.length()));
	
	String[] frags = suffix.split("/");
	
	for (String s : frags) {
	    try {
		sb.append("/" + URLEncoder.encode(s, "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
	    }
	}
	
	return sb.toString();
    }

    private void navigateTo(String url) {
	// The bare prefix with a slash is never loaded. Every other URL gets the current zoom and is
	// encoded before loading.
	if (!url.equals(JChmReader.getInstance().getURLPrefix() + "/")) {
	    wv.setInitialScale(scaleInPercent);
	    wv.loadUrl(encodeURL(url));
	}
    }

    protected int computeVerticalScrollRange() {
	return -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// With a book open, Back returns the path, the position as "scrollX:scrollY:url" and the
	// encoding, then passes the key on to the default handling. The url is decoded first because
	// navigateTo encodes it again when the position is restored.
	if (keyCode == KeyEvent.KEYCODE_BACK
		&& JChmReader.getInstance().getFilePath() != null) {

	    Intent resultIntent = new Intent();
	    resultIntent.putExtra("filepath", JChmReader.getInstance()
		    .getFilePath());

	    String lastUrl = wv.getUrl();
	    if (lastUrl != null) {
		try {
		    lastUrl = URLDecoder.decode(lastUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		    // do nothing
		}
	    }
	    resultIntent.putExtra("lastUrl", wv.getScrollX() + ":" + wv.getScrollY() + ":"
		    + lastUrl);
	    resultIntent.putExtra("bookEncoding", JChmReader.getInstance().getEncoding());
	    setResult(Activity.RESULT_OK, resultIntent);
	    if (bmAdapter != null) {
		bmAdapter.save();
	    }

	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    openPrev();
	    return true;
	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    openNext();
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.options_menu, menu);
	// Without a TOC parser the TOC item is hidden and Home stays; with a parser Home is hidden
	// instead.
	if (JChmReader.getInstance().getHhcParser() == null) {
	    menu.findItem(R.id.toc).setVisible(false);
	} else {
	    menu.findItem(R.id.home).setVisible(false);
	}
	return true;
    }

    private void openPrev() {
	if (JChmReader.getInstance().getHhcParser() == null) {
	    if (wv.canGoBack()) {
		wv.goBack();
	    }
	} else {
	    // The reader gives the page before the current URL in TOC order; null means the current
	    // page is the first, which is reported with a toast.
	    String prevURL = JChmReader.getInstance().getPrevURL(wv.getUrl());
	    if (prevURL != null) {
		navigateTo(prevURL);
	    } else {
		Toast t = Toast.makeText(ChmFileViewer.this,
			getText(R.string.alreadyfirstpage), 2000);
		t.show();
	    }
	}
    }

    private void openNext() {
	if (JChmReader.getInstance().getHhcParser() == null) {
	    if (wv.canGoForward()) {
		wv.goForward();
	    }
	} else {
	    String nextURL = JChmReader.getInstance().getNextURL(wv.getUrl());

	    if (nextURL != null) {
		navigateTo(nextURL);
	    } else {
		Toast t = Toast.makeText(ChmFileViewer.this,
			getText(R.string.alreadylastpage), 2000);
		t.show();
	    }
	}
    }

    @Override
    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
	wv.setInitialScale(scaleInPercent);
	switch (item.getItemId()) {
	case R.id.prev:
	    openPrev();
	    return true;
	case R.id.next:
	    openNext();
	    return true;

	case R.id.home:
	    navigateTo(JChmReader.getInstance().getHomepageURL());
	    return true;
	case R.id.toc: {
	    Intent myIntent = new Intent(this, ChmTocList.class);
	    // The request code is the hash of the ChmTocList class, and onActivityResult matches the
	    // result by the same value.
	    startActivityForResult(myIntent, ChmTocList.class.hashCode());
	}
	    return true;
	case R.id.chmorientation:

	    // Any orientation other than portrait switches to portrait; portrait switches to
	    // landscape.
	    if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	    } else {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	    return true;
	case R.id.bookmark: {

	    // A new adapter reloads the list from preferences, so the dialog shows every bookmark
	    // saved so far.
	    bmAdapter = new BookmarkListAdapter(ChmFileViewer.this);

	    AlertDialog alertDialog = (new AlertDialog.Builder(ChmFileViewer.this)).create();
	    alertDialog.setTitle(R.string.bookmark_title);

	    final View view = View.inflate(this, R.layout.bookmarklist, null);
	    alertDialog.setView(view);

	    Button addButton = (Button) view.findViewById(R.id.AddBookmarkButton);
	    addButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    EditText et = (EditText) view.findViewById(R.id.BookmarkDescriptionEditText);
		    String lastUrl = wv.getUrl();
		    if (lastUrl != null) {
			try {
			    lastUrl = URLDecoder.decode(lastUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    // do nothing
			}
		    }
		    // Same "x:y:url" layout as the Back result, so bookmarks and the last position share
		    // one parser. As there, a null URL is stored as the text "null".
		    lastUrl = wv.getScrollX() + ":" + wv.getScrollY() + ":" + lastUrl;
		    bmAdapter.addBookMark(lastUrl, et.getText().toString());
		}
	    });

	    ListView bmListView = (ListView) view.findViewById(R.id.BookmarkListView);
	    bmListView.setAdapter(bmAdapter);

	    alertDialog.setButton(getString(R.string.open_button), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    IconifiedText selectedItem = bmAdapter.getSelectedBookmark();
		    if (selectedItem != null) {
			// A bookmark in the open book is loaded here, and parseLastXY arms the scroll. One
			// from another book is returned to the caller with the "bookmark" flag, and this
			// activity finishes.
			if (selectedItem.getText().equals(
				JChmReader.getInstance().getFilePath())) {
			    String url = parseLastXY(selectedItem.getLastUrl());
			    wv.loadUrl(url);
			} else {
			    Intent resultIntent = new Intent();
			    resultIntent.putExtra("bookmark", true);
			    resultIntent.putExtra("filepath", selectedItem.getText());
			    resultIntent.putExtra("lastUrl", selectedItem.getLastUrl());
			    resultIntent.putExtra("fileNameInShelf", selectedItem
				    .getBookNameInShelf());
			    resultIntent.putExtra("bookEncoding", selectedItem
				    .getBookEncoding());
			    setResult(Activity.RESULT_OK, resultIntent);
			    finish();
			}
		    }
		}
	    });
	    alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	    });
	    alertDialog.show();
	}
	    return true;
	// Each encoding item sets the reader's encoding by its Java charset name and reloads the
	// current page.
	case R.id.utf8:
	    JChmReader.getInstance().setEncoding("UTF8");
	    wv.reload();
	    return true;
	case R.id.western:
	    JChmReader.getInstance().setEncoding("ISO-8859-1");
	    wv.reload();
	    return true;
	case R.id.western_win:
	    JChmReader.getInstance().setEncoding("Cp1252");
	    wv.reload();
	    return true;
	case R.id.schinese:
	    JChmReader.getInstance().setEncoding("GBK");
	    wv.reload();
	    return true;
	case R.id.schinese_2312:
	    JChmReader.getInstance().setEncoding("EUC_CN");
	    wv.reload();
	    return true;
	case R.id.tchinese:
	    JChmReader.getInstance().setEncoding("BIG5");
	    wv.reload();
	    return true;
	case R.id.tchinese_hk:
	    JChmReader.getInstance().setEncoding("Big5_HKSCS");
	    wv.reload();
	    return true;
	case R.id.japanese:
	    JChmReader.getInstance().setEncoding("EUC-JP");
	    wv.reload();
	    return true;
	case R.id.japanese_win:
	    JChmReader.getInstance().setEncoding("MS932");
	    wv.reload();
	    return true;
	case R.id.korean:
	    JChmReader.getInstance().setEncoding("EUC-KR");
	    wv.reload();
	    return true;
	case R.id.korean_win:
	    JChmReader.getInstance().setEncoding("MS949");
	    wv.reload();
	    return true;
	case R.id.cyrillic:
	    JChmReader.getInstance().setEncoding("ISO8859_5");
	    wv.reload();
	    return true;
	case R.id.cyrillic_win:
	    JChmReader.getInstance().setEncoding("Cp1251");
	    wv.reload();
	    return true;
	case R.id.arabic:
	    JChmReader.getInstance().setEncoding("ISO-8859-6");
	    wv.reload();
	    return true;
	case R.id.arabic_win:
	    JChmReader.getInstance().setEncoding("Cp1256");
	    wv.reload();
	    return true;
	case R.id.greek:
	    JChmReader.getInstance().setEncoding("ISO-8859-7");
	    wv.reload();
	    return true;
	case R.id.greek_win:
	    JChmReader.getInstance().setEncoding("Cp1253");
	    wv.reload();
	    return true;
	case R.id.hebrew:
	    JChmReader.getInstance().setEncoding("ISO-8859-8");
	    wv.reload();
	    return true;
	case R.id.hebrew_win:
	    JChmReader.getInstance().setEncoding("Cp1255");
	    wv.reload();
	    return true;
	case R.id.turkish:
	    JChmReader.getInstance().setEncoding("ISO-8859-9");
	    wv.reload();
	    return true;
	case R.id.turkish_win:
	    JChmReader.getInstance().setEncoding("Cp1254");
	    wv.reload();
	    return true;
	case R.id.thai_win:
	    JChmReader.getInstance().setEncoding("MS874");
	    wv.reload();
	    return true;
	case R.id.vietnamese_win:
	    JChmReader.getInstance().setEncoding("Cp1258");
	    wv.reload();
	    return true;
	}
	return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only an OK result from the TOC list navigates, to the url it returns.
	if (requestCode == ChmTocList.class.hashCode() && resultCode == Activity.RESULT_OK) {
	    String url = data.getStringExtra("url");
	    navigateTo(url);
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	orientationChange = true;
    }

    public boolean onDown(MotionEvent e) {
	return false;
    }

    /**
     * Shows a cancelable progress dialog and the window's progress spinner while a page loads, and
     * hides both when loading finishes or fails.
     */
    class ChmWebViewClient extends WebViewClient {
	private Activity parent;

	private ProgressDialog loadingDialog;

	public ChmWebViewClient(Activity parent) {
	    this.parent = parent;
	    loadingDialog = new ProgressDialog(parent);
	    loadingDialog.setMessage(getString(R.string.loading_page_tip));
	    loadingDialog.setIndeterminate(true);
	    loadingDialog.setCancelable(true);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) {
	    loadingDialog.cancel();
	    parent.setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    loadingDialog.show();
	    parent.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    loadingDialog.cancel();

	    parent.setProgressBarIndeterminateVisibility(false);

	    // The stored offsets are applied once, after the page has finished loading, so they scroll
	    // the new page and not the one being left.
	    if (isLoadingLastUrl) {
		wv.scrollTo(lastX, lastY);
		isLoadingLastUrl = false;
	    }
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning false lets the WebView follow links itself, so linked pages open in this view.
	    return false;
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
	    scaleInPercent = (int) (newScale * 100);
	}

    }

    /**
     * Set by parseLastXY and used by onPageFinished; the flag is cleared after that one scroll.
     */
    private int lastX, lastY;

    private boolean isLoadingLastUrl = false;

    /* Splits "x:y:url" into the scroll offsets and returns the url part. */
    private String parseLastXY(String lastUrl) {
	int firstPos = lastUrl.indexOf(':');
	String xString = lastUrl.substring(0, firstPos);

	int secondPos = lastUrl.indexOf(':', firstPos + 1);
	String yString = lastUrl.substring(firstPos + 1, secondPos);

	lastX = 0;
	lastY = 0;
	try {
	    lastX = Integer.parseInt(xString);
	    lastY = Integer.parseInt(yString);
	} catch (NumberFormatException e) {

	}
	isLoadingLastUrl = true;

	return lastUrl.substring(secondPos + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The window feature must be requested before setContentView.
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.chmviewer);

	wv = (WebView) findViewById(R.id.wv);
	// The cache is cleared, files on disk included, so each page is fetched from the local server.
	wv.clearCache(true);
	wv.getSettings().setJavaScriptEnabled(true);
	wv.setWebViewClient(new ChmWebViewClient(this));

	FrameLayout mContentView = (FrameLayout) getWindow().getDecorView()
		.findViewById(android.R.id.content);
	// The WebView's zoom controls are placed at the bottom of the content frame and start hidden.
	View zoom = wv.getZoomControls();
	mContentView.addView(zoom, new FrameLayout.LayoutParams(
		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
		Gravity.BOTTOM));

	zoom.setVisibility(View.GONE);

	if (orientationChange) {
	    orientationChange = false;
	} else {
	    final String lastUrl = JChmReader.getInstance().getLastUrl();
	    if (lastUrl.equals("")) {
		navigateTo(JChmReader.getInstance().getHomepageURL());
	    } else {
		if (lastUrl.startsWith("bookmark://")) {
		    String url = parseLastXY(lastUrl.substring(
			    "bookmark://".length()));
		    wv.setInitialScale(scaleInPercent);
		    wv.loadUrl(url);
		} else {
		    AlertDialog alertDialog = (new AlertDialog.Builder(
			    ChmFileViewer.this)).create();
		    alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
		    alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    navigateTo(parseLastXY(lastUrl));
			}
		    });
		    alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    navigateTo(JChmReader.getInstance()
				    .getHomepageURL());
			}
		    });
		    alertDialog.show();
		}
	    }
	    // Created here too so that Back can save the bookmark list.
	    bmAdapter = new BookmarkListAdapter(ChmFileViewer.this);
	}

    }

    public boolean onSingleTapUp(MotionEvent e) {
	return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	return false;
    }

    public void onShowPress(MotionEvent e) {
    }

}
