package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.TouchImageView;
import net.dorrilin.rowland.model.Article;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * News grid, source choice, article reader, superintendent's corner and the full-screen image,
 * each started from the intent the home screen (or the screen before) builds, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
	/**
	 * A class rule, so one server serves every test in the class.
	 */
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/**
	 * The app keeps its settings and database helper in static fields, which outlive a test: each
	 * test starts from no settings and a helper on its own (empty) database.
	 */
	@Before
	public void fresh() {
		OpenHelperManager.setHelper(null);
		PLUtil.clearSettings();
	}

	/** What the start and the home screen leave: the district chosen, its home info and organizations stored. */
	private static void district() {
		// The host is set first because the refresh sends its requests to the virtual host current
		// at the time.
		PLUtil.setVirtualHost(Host.DISTRICT_HOST);
		Host.refreshHomeScreenData();
	}

	/** The intent HomeScreen builds for a NEWS or SUPERCORNER button. */
	private static Intent button(Class<?> target, String title, int mashID) {
		return new Intent(PLApplication.getContext(), target).putExtra("title", title).putExtra("mashID", mashID);
	}

	/**
	 * Reads from the adapter rather than the views, so it counts every loaded item, including
	 * tiles scrolled off screen; each item must be an Article or the cast throws.
	 */
	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			out.add(((Article) grid.getAdapter().getItem(i)).getTitle());
		}
		return out;
	}

	/**
	 * Gets the helper only for the idExists check and releases it in finally, so the helper count
	 * stays balanced even when the query throws.
	 */
	private static boolean stored(int feedEntryID) throws Exception {
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		try {
			return db.getArticles().idExists(feedEntryID);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The reader's page that shows this title. */
	private static View page(ViewPager pager, String title) {
		// Only the pager's current children are searched, which holds the current page and the
		// pages kept beside it; a title farther away ends in the AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (Host.texts(pager.getChildAt(i)).contains(title)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	private static void useUnreachableServer() {
		// Later requests go to a host that never answers, which is the failed-network case in
		// these tests.
		PLUtil.setVirtualHost("offline.schoolalerts.example");
	}

	@Test
	public void newsGridShowsFollowedArticlesNewestFirstWithPicturesAndPagesOnScroll() throws Exception {
		district();
		NewsMash news = Host.start(button(NewsMash.class, "News", 1));
		GridView grid = (GridView) news.findViewById(R.id.mash);

		assertEquals("News", news.getTitle().toString());
		// The first load shows one page of 20 articles.
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals(Arrays.asList("Buses are running 15 minutes late this morning because of fog. Drive safely!",
				"Board approves new school calendar", "Thank you to everyone who came to the open house"), titles(grid).subList(0, 3));
		List<String> shown = Host.texts(news);
		// posted an hour and a half ago, in the district's time
		assertEquals("RPS - 1 hour", shown.get(1));
		// The second tile's picture is the article's thumbnail, downloaded into the cache.
		ImageView picture = (ImageView) grid.getChildAt(1).findViewById(R.id.background);
		assertTrue(PLUtil.getCachedFile("https://rowland.schoolalerts.example/images/articles/board-thumb.png").exists());
		assertNotNull(picture.getDrawable());

		// Selecting the last loaded tile, index 19, asks for the next page, and the grid grows to
		// all 23 sample articles.
		grid.setSelection(19);
		Host.settle();
		assertEquals(23, grid.getAdapter().getCount());
		assertEquals("Welcome back, Rowland!", titles(grid).get(22));
	}

	@Test
	public void pagesPastAnArticleTheServerNoLongerHasShowEachArticleOnce() throws Exception {
		district();
		Host.start(button(NewsMash.class, "News", 1));
		// Puts an id the server does not know at the head of the stored entry list, so the first
		// page of 20 ids yields only 19 articles.
		PLUtil.addSetting("news_entries", "9999," + PLUtil.getSetting("news_entries", ""));
		NewsMash news = Host.start(button(NewsMash.class, "News", 1));
		GridView grid = (GridView) news.findViewById(R.id.mash);
		assertEquals(19, grid.getAdapter().getCount());

		// Paging from the last tile must carry on past the unknown id: 23 items with 23 distinct
		// titles, which the HashSet size checks.
		grid.setSelection(18);
		Host.settle();
		assertEquals(23, grid.getAdapter().getCount());
		assertEquals(23, new java.util.HashSet<String>(titles(grid)).size());
	}

	@Test
	public void refreshFetchesTheListAgainAndDropsEntriesNoLongerListed() throws Exception {
		district();
		NewsMash news = Host.start(button(NewsMash.class, "News", 1));
		GridView grid = (GridView) news.findViewById(R.id.mash);
		// Entry 401 is in the database after the first load.
		assertTrue(stored(401));

		// Only District News followed now; the stored list is still fresh, so only Refresh asks again.
		PLUtil.addSetting("news_selected", "1");
		Host.menu(news).performIdentifierAction(R.id.ab_refresh, 0);
		Host.settle();

		// Only feed 1 is followed now: 19 articles remain, entry 401 is gone from both the grid
		// and the database, and entry 101 stays.
		assertEquals(19, grid.getAdapter().getCount());
		assertFalse(titles(grid).contains("Buses are running 15 minutes late this morning because of fog. Drive safely!"));
		assertFalse(stored(401));
		assertTrue(stored(101));
	}

	@Test
	public void refreshWithoutAnAnswerShowsTheStoredArticles() throws Exception {
		district();
		NewsMash news = Host.start(button(NewsMash.class, "News", 1));
		// The failed refresh must leave the 20 articles from the first load visible, with the grid
		// still shown.
		useUnreachableServer();
		Host.menu(news).performIdentifierAction(R.id.ab_refresh, 0);
		Host.settle();

		GridView grid = (GridView) news.findViewById(R.id.mash);
		assertEquals(20, grid.getAdapter().getCount());
		assertTrue(grid.isShown());
	}

	@Test
	public void refreshWhileTilePicturesAreStillDownloading() throws Exception {
		district();
		// the tiles' pictures come after the refresh
		CountDownLatch refreshed = new CountDownLatch(1);
		// Saved so the normal loader can be put back before the final settle.
		ExecutorService pictures = PLUtil.loader;
		PLUtil.loader = Executors.newFixedThreadPool(1);
		PLUtil.loader.execute(() -> {
			try {
				refreshed.await();
			} catch (InterruptedException e) {
			}
		});
		// Built with setup() instead of Host.start, so the first load is not waited out before the
		// loop below.
		NewsMash news = Robolectric.buildActivity(NewsMash.class, button(NewsMash.class, "News", 1)).setup().get();
		GridView grid = (GridView) news.findViewById(R.id.mash);
		// Idles the main looper until tiles are laid out; the sleep gives worker threads time to
		// post their results.
		while (grid.getChildCount() == 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		Host.menu(news).performIdentifierAction(R.id.ab_refresh, 0);
		// Released only once the refresh has been requested, so the tile pictures arrive while it
		// is in flight.
		refreshed.countDown();
		// Waits for background work to end before the loader is restored.
		while (Host.busy()) {
			Thread.sleep(25);
		}
		PLUtil.loader = pictures;
		Host.settle();
		assertEquals(20, grid.getAdapter().getCount());
	}

	@Test
	public void gridWithoutAnAnswerSaysItCannotLoad() throws Exception {
		district();
		useUnreachableServer();
		NewsMash news = Host.start(button(NewsMash.class, "News", 1));
		// The empty message is the two string resources joined by a blank line.
		assertTrue(Host.texts(news).contains(news.getString(R.string.no_articles_at_this_time) + "\n\n" + news.getString(R.string.please_try_again_later)));
	}

	@Test
	public void chosenSourcesAreKeptAndTheGridReloads() throws Exception {
		district();
		ActivityController<NewsMash> newsScreen = Robolectric.buildActivity(NewsMash.class, button(NewsMash.class, "News", 1)).setup();
		Host.settle();
		NewsMash news = newsScreen.get();
		Host.menu(news).performIdentifierAction(R.id.ab_settings, 0);
		// Pausing and stopping the news screen matches it going behind SourceSelection; it is
		// restarted once that screen is gone.
		newsScreen.pause().stop();
		// The settings action must have requested SourceSelection, and the recorded Intent is used
		// to start it.
		Intent setup = shadowOf(news).getNextStartedActivity();
		assertEquals(SourceSelection.class.getName(), setup.getComponent().getClassName());
		ActivityController<SourceSelection> sourcesScreen = Robolectric.buildActivity(SourceSelection.class, setup).setup();
		Host.settle();
		SourceSelection sources = sourcesScreen.get();
		ListView list = (ListView) sources.findViewById(android.R.id.list);

		List<String> orgs = Host.texts(list);
		assertEquals("Set Up News", sources.getTitle().toString());
		assertEquals(Arrays.asList("District", "Rowland Public Schools", "4 of 4 selected", "Elementary School",
				"Prairie View Elementary School", "0 of 1 selected"), orgs.subList(0, 6));

		// Rowland Public Schools: stop following its Twitter feed.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.settle();
		assertEquals(Arrays.asList("All", "News", "District News", "@RowlandSchools", "Rowland Public Schools on Facebook",
				"Rowland Schools TV"), Host.texts(list));
		// Row 3 is the feed being dropped; it starts checked.
		assertTrue(list.isItemChecked(3));
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertFalse(list.isItemChecked(3));
		sources.onBackPressed();
		Host.settle();
		// Back returns to the organization list, where that organization now counts 3 of its 4
		// sources.
		assertTrue(Host.texts(list).contains("3 of 4 selected"));

		// Rowland High School: follow RHS News.
		list.performItemClick(list.getChildAt(5), 5, 5);
		Host.settle();
		assertEquals("RHS News", Host.texts(list).get(2));
		list.performItemClick(list.getChildAt(2), 2, 2);
		// The first back returns from the high school's sources to the organization list, and the
		// second leaves the screen, which is then paused below.
		sources.onBackPressed();
		sources.onBackPressed();
		// As Android does: the paused screen's broadcast is handled before the one below resumes.
		sourcesScreen.pause();
		Host.settle();
		sourcesScreen.stop().destroy();
		newsScreen.restart().resume();
		Host.settle();

		// Three of the district's four sources plus the one just followed give four stored ids.
		assertEquals("1,2,5,6", PLUtil.getSetting("news_selected", ""));
		List<String> shown = titles((GridView) news.findViewById(R.id.mash));
		assertFalse(shown.contains("Buses are running 15 minutes late this morning because of fog. Drive safely!"));
		assertTrue(shown.contains("RHS students named National Merit semifinalists"));
	}

	@Test
	public void organizationListShowsWhyItCannotLoad() throws Exception {
		// With no district() call and no answering server, the organization list has nothing to
		// show.
		useUnreachableServer();
		Intent setup = new Intent(PLApplication.getContext(), SourceSelection.class)
				.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS)).putExtra("title", "Set Up News");
		SourceSelection sources = Host.start(setup);

		assertTrue(Host.texts(sources).contains("Unable to load organizations.\n\nPlease try again later."));
	}

	@Test
	public void sourcesThatFailToLoadAreAskedForAgainOnlyByALaterBind() throws Exception {
		district();
		for (SourceSelection.SourceType type : EnumSet.of(SourceSelection.SourceType.NEWS, SourceSelection.SourceType.CALENDARS)) {
			Intent setup = new Intent(PLApplication.getContext(), SourceSelection.class).putExtra("types", EnumSet.of(type));
			Host.start(setup);
			// Clearing both update times makes the news feeds and native calendars stale, so the
			// next SourceSelection must fetch them.
			PLUtil.clearUpdatedTime(Resource.FEEDS, 1, "news");
			PLUtil.clearUpdatedTime(Resource.CALENDARS, 1, "native");
			useUnreachableServer();
			SourceSelection sources = Host.start(setup);
			// the failed request is not repeated on its own, and its source is still to be fetched
			assertFalse(Host.busy() || !shadowOf(Looper.getMainLooper()).isIdle());
			assertTrue(Host.texts(sources.getListView()).contains("Loading\u2026"));
			assertTrue(PLUtil.isResourceStale(Resource.FEEDS, 1, "news") && PLUtil.isResourceStale(Resource.CALENDARS, 1, "native"));

			// Back on a host that answers, notifyDataSetChanged rebinds the rows, and that bind is
			// what asks again for the stale sources.
			PLUtil.setVirtualHost(Host.DISTRICT_HOST);
			((android.widget.BaseAdapter) sources.getListAdapter()).notifyDataSetChanged();
			Host.settle();
			assertFalse(Host.texts(sources.getListView()).contains("Loading\u2026"));
		}
	}

	@Test
	public void articleFromTheGridPlaysItsVideoAndSwipesToAPictureThatOpensInTheViewer() throws Exception {
		district();
		NewsMash news = Host.start(button(NewsMash.class, "News", 1));
		GridView grid = (GridView) news.findViewById(R.id.mash);
		assertEquals("RHS Choir: Concert Highlights", titles(grid).get(5));
		// Position 5 is the sixth tile, so the reader reports it as 6 of 23.
		grid.performItemClick(grid.getChildAt(5), 5, grid.getAdapter().getItemId(5));
		// follow returns the activity that the click started.
		ArticleViewPager reader = (ArticleViewPager) Host.follow(news);
		ViewPager pager = (ViewPager) reader.findViewById(R.id.article_pager);

		List<String> shown = Host.texts(reader);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("News", "RHS Choir: Concert Highlights", "Rowland Schools TV", "6 of 23")));
		page(pager, "RHS Choir: Concert Highlights").findViewById(R.id.play_video).performClick();
		// the next article's picture is gone from the server: it shows without one
		assertFalse(page(pager, "Bond refinancing saves taxpayers $1.2 million").findViewById(R.id.image).isShown());
		// Play starts an activity for the video's URI, recorded by the shadow.
		assertEquals(Uri.parse("vnd.youtube:Xq3rQ9bLmWk"), shadowOf(reader).getNextStartedActivity().getData());

		// Page index 1 is the second article, hence 2 of 23.
		pager.setCurrentItem(1, false);
		Host.settle();
		assertTrue(Host.texts(reader).contains("2 of 23"));
		page(pager, "Board approves new school calendar").findViewById(R.id.image).performClick();
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// The image opens in the system viewer from the cached file, not from its web address.
		assertEquals(Uri.fromFile(PLUtil.getCachedFile("https://rowland.schoolalerts.example/images/articles/board-thumb.png")), view.getData());
	}

	@Test
	public void topStoryFromTheHomeScreenOpensAmongTheTopStoriesAndShares() throws Exception {
		district();
		// Without a default, getSetting returns the stored ids as a list, copied into the
		// ArrayList that putIntegerArrayListExtra takes.
		ArrayList<Integer> topStories = new ArrayList<Integer>(PLUtil.<Integer>getSetting("marquee_entry_ids"));
		Intent top = new Intent(PLApplication.getContext(), ArticleViewPager.class).putExtra("mashID", 1)
				.putExtra("entryID", 101).putExtra("title", "Top Stories").putExtra("topStories", topStories);
		ArticleViewPager reader = Host.start(top);

		assertEquals(Arrays.asList(401, 101, 501, 102, 402), topStories);
		List<String> shown = Host.texts(reader);
		// Entry 101 is second in [401, 101, 501, 102, 402], so the count runs over the five top
		// stories only: 2 of 5.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Top Stories", "Board approves new school calendar", "2 of 5")));
		Host.menu(reader).performIdentifierAction(R.id.menu_share, 0);
		// Share goes through a chooser, so the text sits on the wrapped Intent in EXTRA_INTENT.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Board approves new school calendar\nhttps://www.rowland-schools.example/news/board-approves-calendar",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void readerWithoutAnEntryOrArticlesOpensEmpty() throws Exception {
		Intent news = new Intent(PLApplication.getContext(), ArticleViewPager.class).putExtra("mashID", 1).putExtra("title", "News");
		// Without entryID and with nothing stored, the reader still opens but offers no share
		// item.
		assertEquals(null, Host.menu(Host.start(news)).findItem(R.id.menu_share));
		// the server listed no articles for the mash
		PLUtil.addSetting("news_entries", "");
		ArticleViewPager reader = Host.start(news.putExtra("entryID", 101));
		// An empty stored list leaves the pager with no pages even though an entryID is given.
		assertEquals(0, ((ViewPager) reader.findViewById(R.id.article_pager)).getAdapter().getCount());
		assertEquals(null, Host.menu(reader).findItem(R.id.menu_share));
	}

	@Test
	public void superintendentsCornerShowsUpdatesAndBio() throws Exception {
		district();
		SuperCorner corner = Host.start(button(SuperCorner.class, "Superintendent", 3));

		List<String> shown = Host.texts(corner);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Superintendent", "Updates", "Bio",
				"From the superintendent: our goals for this year")));
		ViewPager pager = (ViewPager) corner.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		Host.settle();
		// On the Bio page the refresh action is hidden.
		assertFalse(Host.menu(corner).findItem(R.id.ab_refresh).isVisible());
		// The bio is HTML handed to the WebView through loadDataWithBaseURL, which the shadow
		// records.
		assertTrue(shadowOf(Host.views(pager, WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("Helen Whitaker"));
	}

	@Test
	public void superintendentsCornerRefreshesAndShowsTheBioAfterRotation() throws Exception {
		district();
		ActivityController<SuperCorner> screen = Robolectric.buildActivity(SuperCorner.class, button(SuperCorner.class, "Superintendent", 3)).setup();
		Host.settle();
		// recreate runs the rotation path; screen.get() then returns the new instance used below.
		screen.recreate();
		Host.settle();
		SuperCorner corner = screen.get();

		Host.menu(corner).performIdentifierAction(R.id.ab_refresh, 0);
		Host.settle();
		assertTrue(Host.texts(corner).contains("From the superintendent: our goals for this year"));
		ViewPager pager = (ViewPager) corner.findViewById(R.id.pager);
		pager.setCurrentItem(1, false);
		Host.settle();
		assertTrue(shadowOf(Host.views(pager, WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("Helen Whitaker"));
	}

	@Test
	public void fullScreenImageShowsTheCachedPicture() throws Exception {
		// Writes a 60 by 80 PNG at the cache path for that address, so the viewer has a real
		// bitmap to decode from the file URI.
		File file = PLUtil.getCachedFile("https://rowland.schoolalerts.example/images/people/helen-whitaker.png");
		Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent i = new Intent(PLApplication.getContext(), FullScreenImage.class).putExtra("URI_KEY", Uri.fromFile(file));
		FullScreenImage viewer = Host.start(i);

		View content = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The viewer's only content is a TouchImageView holding the decoded bitmap.
		assertTrue(content instanceof TouchImageView);
		assertTrue(((ImageView) content).getDrawable() instanceof BitmapDrawable);
	}
}
