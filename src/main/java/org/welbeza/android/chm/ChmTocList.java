/*
 * Displays one level of a CHM book's table of contents and lets the user move through it,
 * returning the chosen page to the calling activity. The level on screen is the children of the
 * current node held by the shared JChmReader instance, so the back button, the item taps and the
 * adapter all read or change that one node and then refresh the list. Tapping a leaf entry sets an
 * OK result carrying the page URL and finishes, while the options menu item finishes with a
 * cancelled result.
 */
package org.welbeza.android.chm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import org.welbeza.android.chmlib.HhcNode;
import org.welbeza.android.chmlib.JChmReader;

public class ChmTocList extends Activity {
	
	private AdView adView;

	private ListView lw;
	private BookTocAdapter adapter;
	private TextView titleTextView;
	private ImageButton backButton;

	private void refreshAd() {
		adView.requestFreshAd();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toclist);
		adView = (AdView)findViewById(R.id.ad_toclist);
		
		titleTextView = (TextView) findViewById(R.id.TitleTextView);
		backButton = (ImageButton)findViewById(R.id.BackImageButton);
		// Moves up one level by making the parent the shared current node; on the root nothing
		// happens, so the list cannot climb past the top.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				refreshAd();
				HhcNode currentNode = JChmReader.getInstance().getCurrentNode();
				if (currentNode.isRoot() == false) {
					currentNode = currentNode.getParent();
					JChmReader.getInstance().setCurrentNode(currentNode);
					// Refreshing the list makes the ListView call getCount again, and that is what
					// updates the title and the back button for the new level.
					adapter.notifyDataSetChanged();
					Animation animation = AnimationUtils.loadAnimation(ChmTocList.this, R.anim.slide_in_from_left);			
					lw.startAnimation(animation);
				}
			}
		});
		
		lw = (ListView)this.findViewById(R.id.TocListView);

		adapter = new BookTocAdapter(this);
		lw.setAdapter(adapter);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toc_options_menu, menu);
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		refreshAd();
		switch (item.getItemId()) {
			case R.id.contentview:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		// Returning false here does not undo the finish already requested for the content view
		// item.
		return false;
	}
	
	class BookTocAdapter extends BaseAdapter {
		
		private Context context;
		
		public BookTocAdapter(Context context) {
			super();
			this.context = context;
		}

		/**
		 * Besides giving the size, this updates the header on every refresh: the root shows the
		 * fixed table-of-contents title and hides the back button, and any deeper level shows its
		 * node name and the button.
		 */
		public int getCount() {
			HhcNode currentNode = JChmReader.getInstance().getCurrentNode();
			if (currentNode.isRoot() == true) {
				titleTextView.setText(context.getString(R.string.tableofcontent));
				backButton.setVisibility(View.INVISIBLE);
			}
			else {
				titleTextView.setText(currentNode.getName());
				backButton.setVisibility(View.VISIBLE);
			}
			return currentNode.getChildren().size();
		}

		public Object getItem(int i) {
			return new Object();
		}

		public long getItemId(int i) {
			return i;
		}
			
		/**
		 * Descends into the tapped node and slides the list in from the right, mirroring the left
		 * slide used when going back.
		 */
		private void itemClicked(final ViewGroup parent, final HhcNode currentNode) {
			refreshAd();
			
			JChmReader.getInstance().setCurrentNode(currentNode);
			backButton.setVisibility(View.VISIBLE);
			notifyDataSetChanged();		
			
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right);			
			parent.startAnimation(animation);		
		}
		
		public View getView(final int itemPosition, View convertView, final ViewGroup parent) {
			
			View ret;
			
			// Rows are recycled, so every field and listener below is set again each time rather
			// than only when the row is first inflated.
			if (convertView == null) {
				ret = View.inflate(context, R.layout.tocitem, null);
			}
			else {
				ret = convertView;
			}
			
			// The position indexes the children of the current node, the same list whose size
			// getCount reports, so both must read the same node.
			final HhcNode currentNode = JChmReader.getInstance().getCurrentNode().getChildren().get(itemPosition);
			
			TextView tocItemTextView = (TextView)ret.findViewById(R.id.tocItemText);
			tocItemTextView.setText(currentNode.getName());
			tocItemTextView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					// An entry whose local path is exactly "/" is treated as a folder and opened
					// in place; any other value is a page, and its URL is sent back to the caller.
					if (currentNode.getLocal().equals("/")) {
						itemClicked(parent, currentNode);
					}
					else {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("url", JChmReader.getInstance().getCurrentNodeURL(currentNode));
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}
				}
			});
			
			ImageButton expandButton = (ImageButton)ret.findViewById(R.id.expandButton);
			// Hidden first because a recycled row may still show the button from a node that had
			// children.
			expandButton.setVisibility(View.INVISIBLE);
			
			if (currentNode.getChildren().size() > 0) {
				expandButton.setVisibility(View.VISIBLE);
				expandButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						itemClicked(parent, currentNode);
					}
				});
			}
			
			// The value is in pixels, so rows look shorter on denser screens.
			ret.setMinimumHeight(75);
			return ret;
		}
	}
}
