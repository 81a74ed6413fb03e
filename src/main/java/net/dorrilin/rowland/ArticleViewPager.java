/*
 * Hosts the article pager. It reads the list of entry ids either from the intent's "topStories"
 * extra or from a saved setting string split by PLUtil.split, opens at the page holding "entryID",
 * and creates one ArticleFragment per id through MashPagerAdapter. It owns the DataModel helper
 * that each fragment borrows through getDB, and releases it in onDestroy. Page changes update the
 * "current of count" menu title and point the share provider at the visible fragment's sharing
 * intent.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLLog;

import org.holoeverywhere.util.SparseArray;

public class ArticleViewPager extends PLFragmentActivity implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private MashPagerAdapter adapter;
	private List<Integer> mArticles;
	/**
	 * Obtained when the activity is constructed, so it exists before any fragment's onCreate calls
	 * getDB; paired with releaseHelper in onDestroy.
	 */
	private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
	private MenuItem mCountDisplay;
	private ShareActionProvider sharingProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null discards saved state, so the FragmentManager builds fresh fragments instead
		// of restoring old ones.
		super.onCreate(null);
		// Nothing in this class sets a different result.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		int mashID = intent.getIntExtra("mashID", -1);
		int startEntry = intent.getIntExtra("entryID", -1);
		if (intent.hasExtra("title")) {
			setTitle(intent.getStringExtra("title"));
		}

		// Without an entry id, no layout is set and mPager stays null, which onCreateOptionsMenu
		// checks for.
		if (startEntry != -1) {
			setContentView(R.layout.article_pager);
			mPager = (ViewPager) findViewById(R.id.article_pager);
			mPager.setAdapter(adapter = new MashPagerAdapter(getSupportFragmentManager()));
			if (intent.hasExtra("topStories")) {
				mArticles = intent.getIntegerArrayListExtra("topStories");
			} else {
				mArticles = Lists.newArrayList();
				String entryStr = PLUtil.getSetting(PLUtil.MashName(mashID) + "_entries", (String) null);
				if (entryStr != null) {
					// Lists.transform returns a lazy view: each get() converts its string again,
					// and the list cannot be modified.
					mArticles = Lists.transform(Lists.newArrayList(PLUtil.split(entryStr)), PLUtil.StringToInt);
					PLLog.debug(">> marticle: " +String.valueOf(mArticles.isEmpty() ? null : mArticles.get(0)));
				} else {
					PLUtil.Log("Somehow you got to the Article View without having any mArticles...");
				}

			}
			// The listener is attached only afterwards, so the first page is reported by calling
			// onPageSelected directly. An id that is not in the list gives index -1.
			mPager.setCurrentItem(mArticles.indexOf(startEntry));
			onPageSelected(mArticles.indexOf(startEntry));
			mPager.setOnPageChangeListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Without an "entryID" extra there is no pager to count or share.
		if (mPager == null) {
			return true;
		}
		// Page indexes start at 0. For example, index 2 of 12 entries passes 3 and 12 to
		// current_of_count.
		mCountDisplay = menu.add(getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mArticles.size()));
		mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mCountDisplay.expandActionView();

		// Share Provider. An empty article list has no page to share.
		Intent articleShare = mArticles.isEmpty() ? null : adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
		if ( articleShare != null ) {
			sharingProvider = new ShareActionProvider(this);
			// Its own history file: the home screen's provider keeps the default one for sharing the app.
			sharingProvider.setShareHistoryFileName("article_share_history.xml");
			sharingProvider.setShareIntent(articleShare);
			menu.add( 0, R.id.menu_share, 0, "Share this article")
					.setIcon(R.drawable.ic_menu_share)
					.setActionProvider(sharingProvider)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.menu_share) {
			Intent i = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
			if (i != null) {
				startActivity(Intent.createChooser(i, "Share using..."));
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Balances the getHelper call in the field initializer.
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {}

	@Override
	public void onPageSelected(int page) {
		if (sharingProvider != null) {
			// Can pass null when the new page's article has not loaded yet.
			sharingProvider.setShareIntent(adapter.getItem(page).getSharingIntent());
		}
		if (mCountDisplay != null)
			mCountDisplay.setTitle(getString(R.string.current_of_count, page + 1, mArticles.size()));
	}

	@Override
	public void onPageScrollStateChanged(int i) {}

	private class MashPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by entry id rather than position. It keeps every fragment created, so getItem
		 * returns the same instance for an entry even after the state adapter has dropped its
		 * page.
		 */
		SparseArray<ArticleFragment> articles = new SparseArray<ArticleFragment>();

		public MashPagerAdapter( FragmentManager fm ) {
			super(fm);
		}

		@Override
		public ArticleFragment getItem( int position ) {
			// Unboxes the id; position must lie in 0..size-1.
			int entryID = mArticles.get(position);
			ArticleFragment frag = articles.get(entryID);
			if ( frag == null ) {
				Bundle args = new Bundle();
				args.putInt("articleID", entryID);
				frag = (ArticleFragment)ArticleFragment.instantiate(ArticleViewPager.this, ArticleFragment.class.getName(), args);
				articles.put(entryID, frag);
			}
			return frag;
		}

		@Override
		public int getCount() {
			return mArticles.size();
		}

	}

	public DataModel getDB() {
		return db;
	}

}
