/*
 * Robolectric helpers for the tests. They copy bundled .chm resources into the app's cache and
 * write the shelf preferences ReaderMain reads. They build list rows through the adapter and wait
 * for the book-opening thread to start ChmFileViewer. get fetches a page from the reading service
 * over real HTTP.
 */
package org.welbeza.android.chm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Test helpers: test books on the shelf, rows of a list, the opening thread, the reading service. */
class Books {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A copy of a test book under a name of its own, so that the reader opens it afresh. */
	static File copy(String name) throws Exception {
		// The nanoTime prefix gives each copy a path not used before.
		File f = new File(app().getCacheDir(), System.nanoTime() + "-" + name);
		try (InputStream in = Books.class.getResourceAsStream("/" + name)) {
			Files.copy(in, f.toPath());
		}
		return f;
	}

	static SharedPreferences shelf() {
		return app().getSharedPreferences("ReaderMainPrefsFile", Context.MODE_PRIVATE);
	}

	/** Stores the books as the shelf's preferences hold them. */
	static void shelve(String... paths) {
		// BookCount plus BookURL0..n-1 is the layout the shelf reads. commit writes synchronously,
		// so the values are in place before the activity starts.
		SharedPreferences.Editor editor = shelf().edit().putInt("BookCount", paths.length);
		for (int i = 0; i < paths.length; i++) {
			editor.putString("BookURL" + i, paths[i]);
		}
		editor.commit();
	}

	static View row(ListView list, int position) {
		// Builds a fresh row from the adapter instead of looking up a laid-out child, so no layout
		// pass is needed.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the book at that position of the shelf and starts the viewer that it opens. */
	static ChmFileViewer open(ReaderMain shelf, int position) throws Exception {
		((ViewGroup) row((ListView) shelf.findViewById(R.id.ChmFileListView), position)).getChildAt(0).performClick();
		return startViewer(shelf);
	}

	/** Waits for the book-opening thread to start the viewer, and starts it. */
	static ChmFileViewer startViewer(Activity shelf) throws Exception {
		ShadowActivity.IntentForResult started = null;
		// Polls up to 500 times, 10 ms apart, running the main looper each time so the opening
		// thread's posts are handled. If nothing has started by then, started stays null and the
		// next line throws.
		for (int i = 0; i < 500 && started == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(shelf).getNextStartedActivityForResult();
		}
		return Robolectric.buildActivity(ChmFileViewer.class, started.intent).setup().get();
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A non-200 answer comes back as its status code in text, such as "404", so tests can
		// compare it.
		if (c.getResponseCode() != 200) {
			return c.getResponseCode() + "";
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
