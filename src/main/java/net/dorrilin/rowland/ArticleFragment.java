/*
 * Shows one stored article inside the pager. onCreate reads the article by id from the activity's
 * DataModel, and onCreateView starts LoadArticle, which fetches the entry from the Api when it is
 * missing or has no valid summary, saves it and builds the share intent. LoadArticle's
 * onPostExecute then calls populateDisplay, which fills in the title, HTML body, organisation,
 * date, source icon and image, and switches the ViewSwitcher to its content child. Images come
 * from the on-disk cache or from ImageLoaderTask, whose download goes into the cache file that its
 * onPostExecute then displays. article and mHasVideo are written on the loader's background thread
 * and read later on the UI thread by onClick, populateDisplay and getSharingIntent.
 */
package net.dorrilin.rowland;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import net.dorrilin.common.PLLog;
import net.dorrilin.rowland.model.Article;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class ArticleFragment extends Fragment implements View.OnClickListener {

	/**
	 * Borrowed from ArticleViewPager, which releases the helper in its own onDestroy.
	 */
	private DataModel db;
	/**
	 * Read from the "articleID" argument that the pager adapter sets; it is also the id passed to
	 * Api.FeedEntryGet.
	 */
	private Integer articleID;
	/**
	 * Null until the article is found in the database or fetched; it stays null when both fail,
	 * and populateDisplay then shows the loading error.
	 */
	private Article article;
	/**
	 * Built by createShareIntent once the article exists, then reused.
	 */
	private Intent shareIntent;

	private AsyncTask imageLoader;
	private ImageView imageView;
	/**
	 * Cache file for the image URL, or the thumbnail's cache file when the full image is not
	 * cached; onClick opens it if the file exists.
	 */
	private File image;
	private ViewSwitcher mSwitcher;
	private View loadingError;
	private AsyncTask<Void, Void, Void> articleLoader;
	/**
	 * Set by LoadArticle for YOUTUBE feeds; it makes onClick open the video instead of the
	 * picture.
	 */
	private boolean mHasVideo = false;

	public ArticleFragment(int articleID) {}

	public ArticleFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Casts the host activity, so this fragment can only live inside ArticleViewPager.
		db = ((ArticleViewPager)getSupportActivity()).getDB();
		articleID = getArguments().getInt("articleID");
		try {
			// A missing row gives null here, and LoadArticle then fetches the entry.
			article = db.getArticles().queryForId(articleID);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Started before inflation. Its onPostExecute needs getView() and mSwitcher, and because
		// it is posted to the UI thread it cannot run until this method has returned.
		articleLoader = new LoadArticle();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool keeps this
		// load from queuing behind other tasks, such as neighbouring pages' loaders.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			articleLoader.execute();
		} else {
			articleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		View root = inflater.inflate(R.layout.article_display, container, false);
		mSwitcher = (ViewSwitcher) root.findViewById(R.id.switcher);
		loadingError = root.findViewById(R.id.error);
		imageView = (ImageView)root.findViewById(R.id.image);
		((TextView)loadingError.findViewById(R.id.error_message)).setText(getString(R.string.internet_needed_for, getString(R.string.article)));
		return root;
	}

	@Override
	public void onDestroy() {
		if (articleLoader != null) {
			// cancel(true) interrupts the article fetch. cancel(false) lets a running image
			// download finish writing, but a cancelled task skips onPostExecute.
			articleLoader.cancel(true);
		}
		if (imageLoader != null) {
			imageLoader.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Both the play button and the picture open the same target; their listeners are attached
		// in populateDisplay and setupImage.
		if (view.getId() == R.id.play_video || view.getId() == R.id.image) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			if (mHasVideo) {
				// article.geteID() is used as the video id in the vnd.youtube URI.
				i.setData(Uri.parse("vnd.youtube:" + article.geteID()));
			} else {
				// Prefers the cached file; otherwise the viewer is given the remote image URL.
				if (image.exists()) {
					i.setDataAndType(Uri.fromFile(image), "image/*");
 				} else {
					i.setDataAndType(Uri.parse(article.getImageURL()), "image/*");
				}
			}
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// When no app handles vnd.youtube, the same intent is retried with the web watch
				// URL. A failed image intent is dropped silently.
				if (mHasVideo) {
					i.setData(Uri.parse("http://www.youtube.com/watch?v="+article.geteID()));
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread from LoadArticle.onPostExecute, after the view exists.
	 */
	public void populateDisplay() {
		View view = getView();
		if (article == null) {
			view.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
			loadingError.setVisibility(View.VISIBLE);
		} else {
			final TextView titleTextView = (TextView) view.findViewById(R.id.title);
			// A summary that already contains the title hides the title so it is not shown twice;
			// a null summary always shows the title.
			if (article.getSummary() == null || !article.getSummary().contains(article.getTitle())) {
				titleTextView.setText(article.getTitle());
				titleTextView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			} else {
				titleTextView.setText("");
				titleTextView.setVisibility(View.GONE);
			}
			WebView articleView = (WebView) view.findViewById(R.id.entry_content);
			// A non-null summary that fails validateString shows neither content nor the error
			// view.
			if (PLUtil.validateString(article.getSummary())) {
				// Strip WordPress [caption] shortcodes from the summary
				String content = article.getSummary().replaceAll("\\[/?caption.*?\\]", "");
				//Adds Links to the strings ie makes email, websites and phone numbers clickable
				SpannableString s = new SpannableString(content);
				Linkify.addLinks(s, Linkify.ALL);
				// With a null base URL, relative links in the HTML have nothing to resolve
				// against. The raw content is loaded, not the linkified span.
				articleView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			} else if (article.getSummary() == null) {
				loadingError.setVisibility(View.VISIBLE);
			}
			// Organisations Name
			((TextView) view.findViewById(R.id.orgName)).setText(article.getFeed().getOrganization().getName());
			// Date of Article Posting
			DateTime today = DateTime.now();
			String pattern;
			// Chooses the format by age: today gives the time, such as "03:15 PM GMT"; yesterday
			// gives the localized word; the same week number gives the weekday name; anything else
			// gives a date such as "Mar 5".
			if (DateMidnight.now().equals(article.getPosted().toDateMidnight())) {
				pattern = "hh:mm a z";
			} else if (DateMidnight.now().minusDays(1).equals(article.getPosted().toDateMidnight())) {
				// The quotes make DateTimeFormat print the word as literal text instead of reading
				// its letters as pattern symbols.
				pattern = "'" + getString(R.string.yesterday) + "'";
			} else if (article.getPosted().getWeekOfWeekyear() == today.getWeekOfWeekyear()) {
				pattern = "EEEE";
			} else {
				pattern = "MMM d";
			}
			((TextView) view.findViewById(R.id.date)).setText(article.getPosted().toString(DateTimeFormat.forPattern(pattern)));

			//Article Source
			int typeIcon = 0;
			String type = article.getFeed().getType();
			String feedName = article.getFeed().getName();
			boolean showFeedName = false;
			// Each known type sets its icon and hides the feed name when it equals the type's
			// default name. For example, a TWITTER feed named "Twitter" shows only the icon, while
			// one named "Club news" shows both.
			if ("RSS".equals(type)) {
				showFeedName = !("News".equals(feedName));
				typeIcon = R.drawable.ic_rss_small;
			} else if ("TWITTER".equals(type)) {
				showFeedName = !("Twitter".equals(feedName));
				typeIcon = R.drawable.ic_twitter_small;
			} else if ("FACEBOOK".equals(type)) {
				showFeedName = !("Facebook".equals(feedName));
				typeIcon = R.drawable.ic_facebook_small;
			} else if ("YOUTUBE".equals(type)) {
				showFeedName = !("YouTube".equals(feedName));
				typeIcon = R.drawable.ic_youtube_small;
				// Only YouTube entries wire the play button here; other types get the image
				// listener from setupImage.
				view.findViewById(R.id.play_video).setVisibility(View.VISIBLE);
				view.findViewById(R.id.play_video).setOnClickListener(this);
				view.findViewById(R.id.image).setOnClickListener(this);
			}
			if (showFeedName) {
				((TextView) view.findViewById(R.id.feedName)).setText(feedName);
			} else {
				view.findViewById(R.id.feedName).setVisibility(View.GONE);
			}
			// For unknown types typeIcon stays 0, and the icon is made INVISIBLE so it keeps its
			// layout space.
			if (typeIcon != 0) {
				((ImageView) view.findViewById(R.id.feed_type)).setImageResource(typeIcon);
			} else {
				view.findViewById(R.id.feed_type).setVisibility(View.INVISIBLE);
			}
			// Cache lookup order: full image, then thumbnail, then a download of the full image
			// when online. With neither file cached and no network, the image area is removed.
			if (PLUtil.validateString(article.getImageURL())) {
				image = PLUtil.getCachedFile(article.getImageURL());
				if (image.exists()) {
					setupImage(image);
				} else {
					// If the thumbnail URL is not valid, image stays the missing full-image file,
					// so the check below falls through to the download.
					if (PLUtil.validateString(article.getThumbnailURL())) {
						image = PLUtil.getCachedFile(article.getThumbnailURL());
					}
					if (image.exists()) {
						setupImage(image);
					} else {
						if (PLUtil.isNetworkOn()) {
							// The handle is kept so that onDestroy can cancel the task.
							imageLoader = new ImageLoaderTask().execute();
						} else {
							view.findViewById(R.id.article_image).setVisibility(View.GONE);
						}
					}
				}
			} else {
				view.findViewById(R.id.article_image).setVisibility(View.GONE);
			}

		}		
	}

	public Intent getSharingIntent() {
		// Returns null until LoadArticle has produced an article with a summary.
		if (shareIntent == null && article != null && article.getSummary() != null) {
			createShareIntent();
		}
		return shareIntent;
	}

	private void setupImage(File image) {
		// A null argument falls back to the full image's cache file, then to the thumbnail's.
		if (image == null) {
			image = PLUtil.getCachedFile(article.getImageURL());
			if (!image.exists()) {
				image = PLUtil.getCachedFile(article.getThumbnailURL());
			}
		}
		ImageView imageView = (ImageView)getView().findViewById(R.id.image);
		try {
			imageView.setImageURI(Uri.fromFile(image));
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(this);
		} catch ( OutOfMemoryError e ) {
			e.printStackTrace();
		}
	}

	private void createShareIntent() {
		if (article != null) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Check out this article");
			// The text is the title and the share link on two lines; the subject is a fixed
			// English string.
			shareIntent.putExtra(Intent.EXTRA_TEXT, article.getTitle() + "\n" + article.getShareLink());
		}
	}

	private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs on a worker thread. LoadArticle has finished writing article before
				// populateDisplay started this task.
				Bitmap bmp = Api.GetImage(article.getImageURL());

				if(bmp != null){
					File image = PLUtil.getCachedFile(article.getImageURL());
					// Re-encodes the picture as lossless PNG into the same cache path that
					// onPostExecute checks.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
				}
				else
				{
					// No image could be fetched, so drop the image URL from the stored article
					article.setImageURL(null);

					try {
						db.getArticles().update(article);
					} catch (SQLException e) {
						PLLog.printStackTrace(e);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Checks the cache file itself rather than a task result. A failed download has cleared
			// the image URL, and the article is shown without its picture.
			if (article.getImageURL() == null) {
				return;
			}
			File f = PLUtil.getCachedFile(article.getImageURL());
			if (f.exists()) {
				setupImage(f);
			}
		}
	}

	/**
	 * Fills article in the background, then draws it on the UI thread.
	 */
	private class LoadArticle extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// The network is used only when nothing usable is stored; a stored article with a
				// valid summary is shown as it is.
				if (article == null || !PLUtil.validateString(article.getSummary())) {
					JSONObject jArticle = Api.FeedEntryGet(articleID, true);
					if (jArticle == null) {
						article = null;
						return null;
					}
					if (article == null) {
						article = Article.fromJSON(jArticle);
					} else {
						// Updates the existing object in place, so createOrUpdate writes to the
						// same id.
						Article.updateFromJson(article, jArticle);
					}
					db.getArticles().createOrUpdate(article);
				}
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			} catch (NullPointerException e) {
				PLLog.printStackTrace(e);
				if (!isCancelled()) {
					getActivity().finish();
				}
			}
			createShareIntent();
			// The article is still null when building it failed; populateDisplay then shows the error.
			mHasVideo = article != null && "YOUTUBE".equals(article.getFeed().getType());
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			populateDisplay();
			getView().findViewById(R.id.scroller).scrollTo(0, 0);
			// Leaves the loading child, even when populateDisplay has made the error view visible.
			mSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
		}
	}
}
