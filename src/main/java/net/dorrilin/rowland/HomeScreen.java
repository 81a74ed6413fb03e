/*
 * Builds the app's home screen: a paged grid of buttons parsed from a JSON file in private
 * storage, with an optional flipping marquee of top stories on the first page. LoadHomeInfoTask
 * publishes the cached buttons first, then may refresh from the server and parse the file again.
 * Either result starts LoadMarquee, whose onPostExecute hands the shared showMarquee flag and
 * cursor to the screen, rebuilds the HomeScreenAdapter when needed and fills the marquee.
 * Background tasks fetch marquee images and profile pictures and update views through holders and
 * a map recorded while pages are built. Local broadcasts for login, logout, district, locale and
 * news changes reset state and trigger reloads; every receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package net.dorrilin.rowland;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.model.Article;
import net.dorrilin.widget.GridLayout;

import org.acra.ACRA;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends PLFragmentActivity implements View.OnClickListener {

    /**
     * Button types that get their own type string as the "type" extra, so a target shared by
     * several types (SocialMedia serves three of them) can tell which one was tapped.
     */
    private static final Set TYPE_BASED_INTENTS = Sets.newHashSet("FACEBOOK", "TWITTER", "YOUTUBE", "RESOURCES");

    /**
     * Maps each button's JSON "type" to the activity it opens; getButtonsFromCache drops any
     * button whose type is not a key here. Several types share a target, e.g. MYACCOUNT and
     * ACCOUNT both open ParentWebActivity and differ only by their extras.
     */
    private static HashMap<String, Class> ActivityClasses = new HashMap<String, Class>() {{
        put("NEWS", NewsMash.class);
        put("SPORTS", Sports.class);
        put("CALENDAR", Calendar.class);
        put("NOTIFICATIONS", Inbox.class);
        put("TIPLINE", TipLine.class);
        put("SERVICEREQUEST", TipLine.class);
        put("SUPERCORNER", SuperCorner.class);
        put("YOUTUBE", SocialMedia.class);
        put("FACEBOOK", SocialMedia.class);
        put("TWITTER", SocialMedia.class);
        put("DIRECTORY", Directory.class);
        put("SETTINGS", Settings.class);
        put("MYACCOUNT", ParentWebActivity.class);
        put("ACCOUNT", ParentWebActivity.class);
        put("LOGIN", Login.class);
        put("CUSTOM", CustomLink.class);
        put("RESOURCES", DistrictResources.class);
    }};

    private HomeScreenAdapter homeScreenAdapter;
    private TextView noInternet;
    private ViewSwitcher viewSwitcher;
    private ViewPager pager;
    private PageIndicator pageIndicator;
    /**
     * The buttons in display order; pages take slices of it by index, and LoadHomeInfoTask
     * replaces the whole list rather than editing it.
     */
    private List<ButtonInfo> buttons = Lists.newArrayList();
    /**
     * Kept so onDestroy can cancel them, and so a running marquee load can be cancelled before a
     * new one replaces it.
     */
    private AsyncTask loadHomeInfoTask, loadMarqueeTask;
    /**
     * Rows hold entry id, title, image URL and feed type, in that column order, read by index in
     * populateMarquee and showTopStory. Assigned only from LoadMarquee.onPostExecute on the UI
     * thread.
     */
    private Cursor marqueeItems;
    /**
     * buttonsChanged makes the next LoadMarquee.onPostExecute build a new adapter; localeChanged
     * is set by LocaleUpdateReceiver and acted on in onResume.
     */
    private boolean showMarquee = false, buttonsChanged = false, localeChanged = false;
    private LoadMarqueeImage loadMarqueeImageTask;
    private UpdateMarqueeItems updateMarqueeReceiver = new UpdateMarqueeItems();
    private ChangeDistrictReceiver changeDistrictReceiver = new ChangeDistrictReceiver();
    private LogoutReceiver logoutReceiver = new LogoutReceiver();
    private LoginReceiver loginReceiver = new LoginReceiver();
    private ShareActionProvider shareProvider;
    /**
     * Account ID to the icon view of an account button drawn with a placeholder icon, recorded in
     * instantiateItem so ProfilePicLoader can put the picture there when it arrives.
     */
    private SparseArray<ImageView> profilePicImageViewMap = new SparseArray<ImageView>();
    private ProfilePicLoader profilePicLoaderTask;
    private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    /**
     * Entry IDs whose marquee image is being downloaded, so repeated populateMarquee passes start
     * at most one download per entry; LoadMarqueeImage removes the ID when done.
     */
    private Set<Integer> loadingImages = Sets.newHashSet();
    private ViewFlipper marquee;
    /**
     * Taken when the activity is constructed and released by OpenHelperManager.releaseHelper in
     * onDestroy.
     */
    private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
    private LocaleUpdateReceiver localeChangedReceiver = new LocaleUpdateReceiver();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The share intent is built once and handed to the provider that onCreateOptionsMenu
        // attaches to the share item, so that item needs no handling in onOptionsItemSelected.
        shareProvider = new ShareActionProvider(this);
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT,
            getString(R.string.Check_out_app, getString(R.string.app_name)));
        i.putExtra(android.content.Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName());
        shareProvider.setShareIntent(i);

        // An empty organization table means local data is gone, so all stored update times are
        // cleared and each resource counts as stale on its next load.
        try {
            if (this.db.getOrganizations().countOf() == 0) {
                PLUtil.clearUpdatedTimes();
            }
        } catch (SQLException e) {
            PLLog.printStackTrace(e);
            ACRA.getErrorReporter().handleException(e);
        }

        setContentView(R.layout.home_screen);

        // Outside the K12 market the info button shows a different image.
        if (!PLUtil.isK12Market()) {
            ((ImageView) findViewById(R.id.pl_info)).setImageResource(R.drawable.mcs_info);
        }

        noInternet = (TextView) findViewById(R.id.no_internet);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        pager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (PageIndicator) findViewById(R.id.vpi);
        // Keeps up to five pages on each side alive, so the first page with its marquee flipper is
        // seldom destroyed and rebuilt while swiping.
        pager.setOffscreenPageLimit(5);

        noInternet.setTypeface(PLUtil.getActionbarTitleFont());

        // The five app broadcasts go through the application context's LocalBroadcastManager;
        // connectivity is a system broadcast, so it is registered on the activity itself.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(PLApplication.getContext());
        lbm.registerReceiver(updateMarqueeReceiver, new IntentFilter("BROADCAST_NEWS_CHANGED"));
        lbm.registerReceiver(changeDistrictReceiver, new IntentFilter("BROADCAST_CHANGE_DISTRICT"));
        lbm.registerReceiver(logoutReceiver, new IntentFilter("BROADCAST_LOG_OUT"));
        lbm.registerReceiver(loginReceiver, new IntentFilter("BROADCAST_LOG_IN"));
        lbm.registerReceiver(localeChangedReceiver, new IntentFilter("PL_LOCALE_CHANGE"));
        registerReceiver(connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // true makes the task show the cached buttons at once before any network refresh.
        loadHomeInfoTask = new LoadHomeInfoTask().execute(true);

        // Register for GCM notifications
        if (!GCMRegistrar.isRegistered(PLApplication.getContext())) {
            PLUtil.GCMRegister();
        }

        // In branded builds tapping the action bar title opens OrgSplash; the title view is looked
        // up by ID and the listener is set only if it is found.
        if (PLUtil.isBranded()) {
            android.widget.TextView windowTitle = (android.widget.TextView) this.findViewById(PLUtil.getActionBarTitleID());
            if (windowTitle != null) {
                windowTitle.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(HomeScreen.this, OrgSplash.class);
                        HomeScreen.this.startActivity(i);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both items are always shown in the action bar; the share item's behaviour comes from
        // shareProvider.
        menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, R.string.Share_this_app)
            .setIcon(R.drawable.ic_menu_share)
            .setActionProvider(this.shareProvider)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.Settings)
            .setIcon(R.drawable.ic_menu_preferences)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the settings item is handled here, opening Settings with a fixed "Settings" title;
        // every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_settings) {
            Intent i = new Intent(this, Settings.class);
            i.putExtra("title", "Settings");
            this.startActivity(i);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Title and offline banner are refreshed each time the activity becomes visible;
     * ConnectionUpdateReceiver keeps the banner current after that.
     */
    protected void onStart() {
        super.onStart();
        this.setTitle(PLUtil.getOrgName());
        this.noInternet.setVisibility(PLUtil.NetworkOn() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A locale broadcast received while paused is acted on here, when the screen is visible:
        // the buttons are reloaded without first showing the cache, and the flag is cleared so
        // this runs once per broadcast.
        if (this.localeChanged) {
            viewSwitcher.setDisplayedChild(Constants.CHILD_LOADING);
            this.loadHomeInfoTask = new LoadHomeInfoTask().execute(false);
            this.localeChanged = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Tasks are cancelled and the cursor closed before the receivers go, so a late callback
        // finds the cursor already closed rather than reading it after the activity is torn down.
        if (loadHomeInfoTask != null) loadHomeInfoTask.cancel(true);
        if (profilePicLoaderTask != null) profilePicLoaderTask.cancel(true);
        if (loadMarqueeTask != null) loadMarqueeTask.cancel(true);
        if (loadMarqueeImageTask != null) loadMarqueeImageTask.cancel(true);
        if (marqueeItems != null) marqueeItems.close();

        unregisterReceiver(connectionUpdateReceiver);

        PLUtil.unregisterReceiver(localeChangedReceiver);
        PLUtil.unregisterReceiver(updateMarqueeReceiver);
        PLUtil.unregisterReceiver(changeDistrictReceiver);
        PLUtil.unregisterReceiver(logoutReceiver);
        PLUtil.unregisterReceiver(loginReceiver);

        OpenHelperManager.releaseHelper();

        super.onDestroy();
    }

    /**
     * The tag is the ButtonInfo that instantiateItem set on every button it draws. Calendar
     * buttons open CalendarWeb unless the "calendar_defaultview_native" setting is true; it
     * defaults to false.
     */
    public void onClick(View v) {
        ButtonInfo bi = (ButtonInfo) v.getTag();
        Intent i = new Intent(this, bi.mTarget);
        if (bi.mTarget == Calendar.class && !PLUtil.getSetting("calendar_defaultview_native", false)) {
            i.setClass(this, CalendarWeb.class);
        }
        i.putExtras(bi.mExtras);
        startActivityForResult(i, 100);
    }

    /**
     * Opens the PLInfo screen; the View argument is not used.
     */
    public void showParentlinkInfo(View v) {
        Intent i = new Intent(this, PLInfo.class);
        this.startActivity(i);
    }

    /**
     * Child i of the flipper shows cursor row i, because populateMarquee creates children by row
     * position, so the displayed child index picks the tapped story. Example: with the third story
     * showing, child 2 selects row 2 and its ID becomes entryID.
     */
    public void showTopStory(View v) {
        this.marqueeItems.moveToPosition(((ViewFlipper) v).getDisplayedChild());

        Intent i = new Intent(this, ArticleViewPager.class);
        i.putExtra("mashID", Constants.MASH_ID_NEWS);
        i.putExtra("entryID", this.marqueeItems.getInt(0));
        i.putExtra("title", getString(R.string.top_stories));

        List<Integer> topStories = Lists.newArrayList();
        // Rewinds before the first row so the loop collects every story ID, in cursor order, as
        // the list the article pager can move through.
        this.marqueeItems.moveToPosition(-1);
        while (this.marqueeItems.moveToNext()) {
            topStories.add(this.marqueeItems.getInt(0));
        }
        i.putExtra("topStories", (ArrayList) topStories);

        this.startActivity(i);
    }

    /**
     * Empties the buttons and drops the adapter, then marks the home screen stale so the task,
     * told not to use the cache, refreshes from the server when online. If nothing comes back, the
     * emptied list makes onPostExecute show the error dialog that finishes the activity.
     */
    public void reloadButtons() {
        ((View) pageIndicator).setVisibility(View.GONE);
        this.buttons.clear();
        this.homeScreenAdapter = null;
        PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);
        loadHomeInfoTask = new LoadHomeInfoTask().execute(false);
    }

    /**
     * Does nothing until instantiateItem has built the marquee page and set marquee. Row i updates
     * flipper child i, creating it when missing, and surplus children are removed after the loop,
     * so the flipper ends with exactly one child per row.
     */
    public void populateMarquee() {
        if (marquee != null) {
            this.marqueeItems.moveToPosition(-1);
            try {
                while (this.marqueeItems.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(this.marqueeItems, cv);

                    View v = marquee.getChildAt(this.marqueeItems.getPosition());
                    if (v == null) {
                        v = PLUtil.GetInflater().inflate(R.layout.marquee_item, marquee, false);
                        MarqueeItemViewHolder tag = new MarqueeItemViewHolder();
                        tag.toggle = (ViewSwitcher) v.findViewById(R.id.toggle);
                        tag.background = (ImageView) v.findViewById(R.id.image);
                        tag.title = (TextView) v.findViewById(R.id.article_title);
                        tag.title.setTypeface(PLUtil.getMarqueeTitleFont());
                        ((TextView) v.findViewById(R.id.top_stories)).setTypeface(PLUtil.getTopStoriesFont());
                        v.setTag(tag);
                        marquee.addView(v);
                    }

                    final MarqueeItemViewHolder tag = (MarqueeItemViewHolder) v.getTag();
                    final Integer entryID = this.marqueeItems.getInt(0);
                    tag.title.setText(this.marqueeItems.getString(1));

                    final String imgUrl = this.marqueeItems.getString(2);
                    // A cached image is shown at once (child 1). Without one, child 0 is shown and
                    // a download starts, unless one for this entry is already in flight; in that
                    // case the view is left as it is.
                    if (PLUtil.validateString(imgUrl)) {
                        final File image = PLUtil.getCachedFile(imgUrl);
                        if (image.exists()) {
                            tag.toggle.setDisplayedChild(1);
                            tag.background.setImageURI(Uri.fromFile(image));
                        } else if (!loadingImages.contains(entryID)) {
                            tag.toggle.setDisplayedChild(0);
                            loadingImages.add(entryID);
                            this.loadMarqueeImageTask = new LoadMarqueeImage();
                            // From Honeycomb on, plain execute runs tasks one after another, so
                            // the thread pool executor is named to let several image downloads run
                            // at the same time.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                this.loadMarqueeImageTask.execute(imgUrl, entryID, tag);
                            } else {
                                this.loadMarqueeImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    imgUrl, entryID, tag);
                            }
                        }
                    } else {

                        // No image URL: child 1 shows an icon for the feed type instead; for any
                        // other feed type typeIcon stays 0.
                        tag.toggle.setDisplayedChild(1);

                        int typeIcon = 0;
                        String feedType = this.marqueeItems.getString(3);
                        if ("RSS".equals(feedType)) {
                            typeIcon = R.drawable.marquee_rss;
                        } else if ("TWITTER".equals(feedType)) {
                            typeIcon = R.drawable.marquee_twitter;
                        } else if ("FACEBOOK".equals(feedType)) {
                            typeIcon = R.drawable.marquee_facebook;
                        } else if ("YOUTUBE".equals(feedType)) {
                            typeIcon = R.drawable.marquee_youtube;
                        }

                        tag.background.setImageResource(typeIcon);
                    }
                }

                // Drops children past the last row. Example: a cursor of 3 rows and a flipper
                // holding 5 children removes 2 views starting at index 3.
                marquee.removeViews(this.marqueeItems.getCount(), this.marquee.getChildCount() - this.marqueeItems.getCount());

                // A single story stays still; two or more flip.
                if (this.marquee.getChildCount() == 1) {
                    this.marquee.stopFlipping();
                } else {
                    this.marquee.startFlipping();
                }
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages slice the shared button list. Six or fewer buttons use 2 columns and 6 per page, more
     * use 3 columns and 9 per page; with the marquee, page 0 holds the marquee plus one row of
     * buttons.
     */
    private class HomeScreenAdapter extends PagerAdapter {

        private int itemsPerPage = 9;
        ViewGroup marqueePage;

        public HomeScreenAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // With the marquee the first page holds one row of buttons and the others a full grid:
            // 3 of 9 with more than six buttons, else 2 of 6. Example: 13 buttons with the marquee
            // gives ceil(10 / 9) + 1 = 3 pages; without it, ceil(13 / 9) = 2.
            return buttons == null ? 0 : showMarquee ? ((int) Math.ceil((buttons.size() - (buttons.size() <= 6 ? 2 : 3))
                / (buttons.size() <= 6 ? 6.0 : 9.0))) + 1 : (int) Math.ceil(buttons.size() / 9.0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page inflates the same layout; pages other than the marquee page hide the
            // marquee view.
            ViewGroup page = (ViewGroup) PLUtil.inflate(HomeScreen.this, R.layout.home_screen_page_marquee, container);
            GridLayout grid = (GridLayout) page.findViewById(R.id.buttons);

            int start, end, cols;
            if (HomeScreen.this.buttons.size() <= 6) {
                cols = 2;
                this.itemsPerPage = 6;
            } else {
                cols = 3;
                this.itemsPerPage = 9;
            }
            grid.setColumns(cols);

            // The marquee page is built once and returned again while marqueePage is set, so the
            // flipper and its children survive the pager recreating page 0; notifyDataSetChanged
            // clears it. Its single row shows the first cols buttons, e.g. 3 when there are more
            // than six.
            if (position == 0 && showMarquee) {
                grid.setRows(1);
                if (this.marqueePage != null) {
                    container.addView(this.marqueePage);
                    return this.marqueePage;
                } else {
                    marqueePage = page;
                    marquee = (ViewFlipper) marqueePage.findViewById(R.id.marquee);
                    marquee.setVisibility(View.VISIBLE);
                    start = 0;
                    end = Math.min(cols, HomeScreen.this.buttons.size());
                }
            } else {
                grid.setRows(3);
                page.findViewById(R.id.marquee).setVisibility(View.GONE);

                if (showMarquee) {
                    // Later pages start after the buttons already placed on page 0. With 9 per
                    // page, start = 9p − 6: page 1 starts at 3, page 2 at 12. With 6 per page,
                    // start = 6p − 4, so page 1 starts at 2; since at most six buttons exist
                    // there, start + 6 always exceeds the count and end becomes the count.
                    start = (position * this.itemsPerPage) - (HomeScreen.this.buttons.size() <= 6 ? 4 : 6);
                    end = start + this.itemsPerPage > HomeScreen.this.buttons.size() ? HomeScreen.this.buttons.size()
                        : start + 9;
                } else {
                    // Page p covers buttons p·n up to p·n + n, clamped to the list size. Example:
                    // 13 buttons with 9 per page gives page 1 buttons 9 to 12.
                    start = position * this.itemsPerPage;
                    end = start + this.itemsPerPage > HomeScreen.this.buttons.size() ? HomeScreen.this.buttons.size()
                        : start + this.itemsPerPage;
                }
            }

            List<ButtonInfo> pageButtons = HomeScreen.this.buttons.subList(start, end);
            for (ButtonInfo bi : pageButtons) {
                View b = PLUtil.GetInflater().inflate(R.layout.home_screen_button, page, false);
                ((TextView) b.findViewById(R.id.label)).setText(bi.mLabel);
                ImageView imageView = ((ImageView) b.findViewById(R.id.icon));
                // Icon order: cached profile picture, then cached custom icon, then the drawable
                // resource. Account buttons left on a resource icon are recorded so
                // ProfilePicLoader can replace it later.
                if (bi.mProfilePic != null && bi.mProfilePic.exists()) {
                    imageView.setImageURI(Uri.fromFile(bi.mProfilePic));
                } else if (bi.mCustomIcon != null && bi.mCustomIcon.exists()) {
                    imageView.setImageURI(Uri.fromFile(bi.mCustomIcon));
                } else {
                    imageView.setImageResource(bi.mIcon);
                    if (bi.mExtras.getInt("accountID", -1) != -1) {
                        HomeScreen.this.profilePicImageViewMap.put(bi.mExtras.getInt("accountID"), imageView);
                    }
                }

                b.setTag(bi);
                b.setOnClickListener(HomeScreen.this);
                grid.addView(b);
            }

            // Pages other than the first are padded with invisible buttons up to itemsPerPage
            // cells. Example: 13 buttons without the marquee put 4 on page 1, followed by 5
            // invisible ones.
            if (pageButtons.size() < this.itemsPerPage && position != 0) {
                for (int i = pageButtons.size(); i < this.itemsPerPage; i++) {
                    View b = PLUtil.GetInflater().inflate(R.layout.home_screen_button, page, false);
                    b.setVisibility(View.INVISIBLE);
                    grid.addView(b);
                }
            }

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object returned by instantiateItem is the page view itself.
            return view.equals(object);
        }

        /**
         * Forgets the cached marquee page so the next instantiateItem for page 0 builds a new one.
         */
        public void notifyDataSetChanged() {
            this.marqueePage = null;
            super.notifyDataSetChanged();
        }
    }

    /**
     * One home button: target activity, label, extras passed to that activity, and an icon that is
     * either a drawable ID or a cached file. mIcon is set to null when a profile picture or custom
     * icon takes its place.
     */
    private class ButtonInfo {

        Class mTarget;
        String mLabel;
        Integer mIcon;
        Bundle mExtras;
        File mProfilePic;
        File mCustomIcon;

        /**
         * Compares target, label, the "url" and "imageUrl" extras, and the drawable icon when
         * there is no profile picture. List.equals in onPostExecute uses it to decide whether a
         * freshly parsed list differs from the shown one.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (o instanceof ButtonInfo) {
                ButtonInfo bi = (ButtonInfo) o;
                if (mTarget != null && mTarget.equals(bi.mTarget)) {
                    equal = mLabel.equals(bi.mLabel);

                    if (equal) {
                        String url1 = mExtras.getString("url");
                        String url2 = bi.mExtras.getString("url");
                        equal = (url1 == null && url2 == null) ||
                            (url1 != null && url1.equals(url2));
                    }

                    if (equal) {
                        String imageUrl1 = mExtras.getString("imageUrl");
                        String imageUrl2 = bi.mExtras.getString("imageUrl");
                        equal = (imageUrl1 == null && imageUrl2 == null) ||
                            (imageUrl1 != null && imageUrl1.equals(imageUrl2));
                    }

                    if (equal && mProfilePic == null) {
                        equal = (mIcon == null && bi.mIcon == null) ||
                            (mIcon != null && mIcon.equals(bi.mIcon));
                    }
                }
            }
            return equal;
        }
    }

    private class ChangeDistrictReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeScreen.this.deleteFile("home_screen.json");

            // A separate helper reference, released right after clearing, so the helper count held
            // by the activity's field is left unchanged.
            DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
            db.clearDB();
            OpenHelperManager.releaseHelper();

            // Cleared only after the delete, which needs the district's host and token, and before
            // the next district is chosen.
            PLUtil.Load(new Runnable() {
                public void run() {
                    Api.GcmTokenDelete(null);
                    PLUtil.clearSettings();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(HomeScreen.this, ChooseDistrict.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            HomeScreen.this.startActivity(i);
                            HomeScreen.this.finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Logout drops the cached buttons, the current account and its token, marks the inbox and home
     * screen stale and deletes non-anonymous messages. If public information is allowed without a
     * forced login the buttons reload in place; otherwise Login opens with the back stack cleared
     * and this activity finishes.
     */
    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeScreen.this.deleteFile("home_screen.json");

            PLUtil.setMyAccountID(0);
            PLUtil.deleteSetting("auth_token");
            // The device's push token no longer reaches this account.
            PLUtil.Load(new Runnable() {
                public void run() {
                    Api.GcmTokenUpdate();
                }
            });
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);

            DataModel.RemoveFromDB("Message", "anonymous = 0");

            if (PLUtil.isPublicInfoEnabled() && !PLUtil.isLoginForced()) {
                HomeScreen.this.reloadButtons();
            } else {
                Intent i = new Intent(HomeScreen.this, Login.class);
                i.putExtra("hideBack", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                HomeScreen.this.startActivity(i);
                HomeScreen.this.finish();
            }
        }
    }

    /**
     * Only records the change; the reload is left to onResume so it runs while the screen is
     * visible.
     */
    private class LocaleUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeScreen.this.localeChanged = true;
        }
    }

    /**
     * Deleting the cached file and calling reloadButtons, which marks the home screen stale, makes
     * the buttons come from a server refresh for the logged-in account.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeScreen.this.deleteFile("home_screen.json");
            HomeScreen.this.reloadButtons();
        }
    }

    /**
     * Input is whether to show the cache first; progress carries the cached list; the result is a
     * list parsed after a server refresh, or null when there is none.
     */
    private class LoadHomeInfoTask extends AsyncTask<Boolean, List, List> {

        /**
         * Hides the pager and shows the loading view; LoadMarquee.onPostExecute shows the content
         * again once the marquee state is known.
         */
        @Override
        protected void onPreExecute() {
            pager.setVisibility(View.INVISIBLE);
            ((View) pageIndicator).setVisibility(View.INVISIBLE);
            viewSwitcher.setDisplayedChild(Constants.CHILD_LOADING);
        }

        @Override
        protected List doInBackground(Boolean[] useCache) {
            List<ButtonInfo> localButtonList = null;

            // Cached buttons are published first so the screen fills before any network work; a
            // null list, meaning no cache, is ignored in onProgressUpdate.
            if (useCache[0]) {
                publishProgress(getButtonsFromCache());
            }

            // Refreshes only when online and stale. After a successful refresh the buttons are
            // parsed from home_screen.json if the file exists; otherwise, or offline, or when
            // fresh or failed, the result stays null.
            if (PLUtil.NetworkOn() && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)) {
                if (DataModel.RefreshHomeScreen()) {
                    // get up-to-date Organization data before the buttons open screens that show them
                    Organization.fetchAllFromServer(HomeScreen.this.db);

                    List<String> fileList = Lists.newArrayList(fileList());
                    if (fileList.contains("home_screen.json")) {
                        localButtonList = getButtonsFromCache();
                    }
                }
            }

            return localButtonList;
        }

        @Override
        protected void onProgressUpdate(List[] buttons) {
            // The cached list replaces the buttons and starts a marquee load, which builds the
            // adapter and shows the pages.
            if (buttons[0] != null) {
                HomeScreen.this.buttons = buttons[0];
                loadMarquee();
            }
        }

        @Override
        protected void onPostExecute(List localButtonList) {

            // Nothing from the server and no cached buttons: the error dialog's OK button finishes
            // the activity.
            if (localButtonList == null && HomeScreen.this.buttons.size() == 0) {
                PLUtil.getAlertDialogBuilder(HomeScreen.this)
                    .setTitle(R.string.error)
                    .setMessage(HomeScreen.this.getString(R.string.unable_to_retrieve,
                        HomeScreen.this.getString(R.string.home_screen_info)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HomeScreen.this.finish();
                        }
                    })
                    .show();
            } else {

                // Still stale after the attempt means the refresh did not succeed; a toast says so
                // while any cached buttons stay on screen.
                if (localButtonList == null && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN)) {
                    Toast.makeText(HomeScreen.this, HomeScreen.this.getString(R.string.unable_to_retrieve,
                        HomeScreen.this.getString(R.string.home_screen_info)), Toast.LENGTH_SHORT).show();
                }

                // Profile pictures are fetched for the new list. The list is swapped in only if it
                // differs by ButtonInfo.equals, and buttonsChanged then makes LoadMarquee build a
                // new adapter.
                if (localButtonList != null) {
                    loadProfilePics(localButtonList);

                    if (!localButtonList.equals(HomeScreen.this.buttons)) {
                        HomeScreen.this.buttons = (List<ButtonInfo>) localButtonList;
                        HomeScreen.this.buttonsChanged = true;
                    }
                }

                loadMarquee();
            }
        }

        /**
         * A running marquee load is cancelled first; a cancelled AsyncTask does not run
         * onPostExecute, so only the newest load hands its state to the screen.
         */
        private void loadMarquee() {
            if (HomeScreen.this.loadMarqueeTask != null &&
                HomeScreen.this.loadMarqueeTask.getStatus() == AsyncTask.Status.RUNNING) {
                HomeScreen.this.loadMarqueeTask.cancel(true);
            }
            HomeScreen.this.loadMarqueeTask = new LoadMarquee();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((LoadMarquee) HomeScreen.this.loadMarqueeTask).execute();
            } else {
                ((LoadMarquee) HomeScreen.this.loadMarqueeTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Only buttons with an "accountID" extra get a picture lookup; if none have one, no task
         * starts.
         */
        private void loadProfilePics(List<ButtonInfo> buttons) {
            ArrayList<ButtonInfo> accountButtonInfos = new ArrayList<ButtonInfo>();

            for (ButtonInfo button : buttons) {
                if (button.mExtras.getInt("accountID", -1) != -1) {
                    accountButtonInfos.add(button);
                }
            }

            if (accountButtonInfos.size() > 0) {
                HomeScreen.this.profilePicLoaderTask = new ProfilePicLoader();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    HomeScreen.this.profilePicLoaderTask.execute(accountButtonInfos.toArray(new ButtonInfo[0]));
                } else {
                    HomeScreen.this.profilePicLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        accountButtonInfos.toArray(new ButtonInfo[0]));
                }
            }
        }

        /**
         * Returns null when the file is missing or is not valid JSON, otherwise a list that may be
         * empty. Lines are joined without their line breaks, which JSON does not need, and buttons
         * of unknown type are skipped.
         */
        private List<ButtonInfo> getButtonsFromCache() {
            List<ButtonInfo> localButtonList = null;
            Scanner s;
            try {
                s = new Scanner(HomeScreen.this.openFileInput("home_screen.json"));
            } catch (FileNotFoundException e) {
                return localButtonList;
            }

            localButtonList = Lists.newArrayList();
            String jsonStr = "";
            while (s.hasNextLine()) {
                jsonStr += s.nextLine();
            }
            s.close();

            JSONObject root;
            try {
                root = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                localButtonList = null;
                return localButtonList;
            }

            JSONArray buttons = root.optJSONArray("buttons");
            for (int i = 0; i < buttons.length(); i++) {


                JSONObject buttonInfo = buttons.optJSONObject(i);
                String type = buttonInfo.optString("type");

                if (ActivityClasses.containsKey(type)) {
                    ButtonInfo currentButton = new ButtonInfo();
                    currentButton.mLabel = buttonInfo.optString("title");

                    String imageID = buttonInfo.optString("imageID", "");
                    // The drawable name is "ic_" plus the lowercased imageID, or the lowercased
                    // type when imageID is empty. Example: type "NEWS" with no imageID looks up
                    // ic_news; getIdentifier returns 0 when no such drawable exists.
                    currentButton.mIcon = HomeScreen.this.getResources().getIdentifier("ic_" +
                            (imageID.length() == 0 ? type.toLowerCase() : imageID.toLowerCase()), "drawable",
                        getPackageName());

                    currentButton.mTarget = ActivityClasses.get(type);
                    currentButton.mExtras = new Bundle();
                    currentButton.mExtras.putString("title", buttonInfo.optString("title"));

                    // A custom image is used only when it is already cached; only then is the
                    // "imageUrl" extra set, which ButtonInfo.equals also compares.
                    String imageUrl = buttonInfo.optString("imageUrl");
                    if (PLUtil.validateString(imageUrl)) {
                        File customImage = PLUtil.getCachedFile(imageUrl);
                        if (customImage.exists()) {
                            currentButton.mExtras.putString("imageUrl", imageUrl);
                            currentButton.mCustomIcon = customImage;
                            currentButton.mIcon = null;
                        }
                    }

                    // Account buttons take a cached profile picture when the Account row names
                    // one, and carry the account ID and a URL built from it: accountID 42 gives
                    // "/m/accounts/42/". optInt yields 0 when the JSON has no accountID.
                    if ("MYACCOUNT".equals(type) || "ACCOUNT".equals(type)) {
                        int accountID = buttonInfo.optInt("accountID");
                        Cursor c = DataModel.SelectFromDB(
                            "SELECT profilePicUrl FROM Account WHERE _id = " + accountID);
                        if (c.moveToFirst()) {
                            File profilePic = PLUtil.getCachedFile(c.getString(0));
                            if (profilePic.exists()) {
                                currentButton.mProfilePic = profilePic;
                                currentButton.mIcon = null;
                            }
                            c.close();
                        }

                        currentButton.mExtras.putInt("accountID", accountID);

                        String url = String.format("/m/accounts/%1$s/",
                            buttonInfo.optInt("accountID"));
                        currentButton.mExtras.putString("url", url);
                    } else if ("CUSTOM".equals(type)) {
                        currentButton.mExtras.putString("url", buttonInfo.optString("url"));
                    } else if ("LOGIN".equals(type)) {
                        currentButton.mExtras.putString("title", currentButton.mLabel);
                        currentButton.mExtras.putBoolean("fromHome", true);
                    } else if (TYPE_BASED_INTENTS.contains(type)) {
                        currentButton.mExtras.putString("type", type);
                    }

                    // Any button type passes its mashID through when the JSON has one.
                    if (buttonInfo.has("mashID")) {
                        int mashID = buttonInfo.optInt("mashID");
                        currentButton.mExtras.putInt("mashID", mashID);
                    }

                    localButtonList.add(currentButton);
                }
            }

            return localButtonList;
        }
    }

    private class UpdateMarqueeItems extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (HomeScreen.this.loadMarqueeTask != null &&
                HomeScreen.this.loadMarqueeTask.getStatus() == AsyncTask.Status.RUNNING) {
                HomeScreen.this.loadMarqueeTask.cancel(true);
            }
            HomeScreen.this.loadMarqueeTask = new LoadMarquee().execute();
        }

    }

    /**
     * Decides whether the marquee shows and which stories it holds. It works on its own copies of
     * the flag and cursor and hands them to the screen in onPostExecute; it returns true when a
     * new cursor was queried.
     */
    private class LoadMarquee extends AsyncTask<Void, Void, Boolean> {

        /**
         * Captured when the task is constructed on the UI thread, before onPostExecute takes the
         * new showMarquee, so onPostExecute can tell whether the marquee appeared or vanished.
         */
        private boolean oldShowMarquee = HomeScreen.this.showMarquee;

        /**
         * The task's own showMarquee and cursor: doInBackground writes only these, and onPostExecute
         * hands them to the screen on the UI thread, the one thread that reads the screen's cursor.
         */
        private boolean showMarquee;
        /**
         * Starts from the screen's current cursor, so the unchanged-items case can hand that same
         * cursor back.
         */
        private Cursor marqueeItems = HomeScreen.this.marqueeItems;
        private List<Integer> currentMarqueeItems = Lists.newArrayList();

        @Override
        protected void onPreExecute() {
            // get current marquee items, on the UI thread
            if (this.marqueeItems != null) {
                this.marqueeItems.moveToPosition(-1);
                while (this.marqueeItems.moveToNext()) {
                    currentMarqueeItems.add(this.marqueeItems.getInt(0));
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            boolean needsUpdate;
            // An empty or invalid "news_selected" setting hides the marquee and drops the cursor.
            if (!PLUtil.validateString(PLUtil.getSetting("news_selected", ""))) {

                // News not included. Do not show the marquee
                this.showMarquee = false;
                this.marqueeItems = null;
                needsUpdate = false;

            } else {
                this.showMarquee = true;

                List<Integer> items = Lists.newArrayList();

                // get marquee items
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TOP_STORIES)) {

                    JSONArray jTopStories = Api.TopStories();

                    if (jTopStories == null) {
                        jTopStories = new JSONArray();
                    }

                    DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
                    try {

                        Dao<Article, Integer> dao = db.getArticles();
                        for (int i = 0; i < jTopStories.length(); i++) {
                            JSONObject jStory = jTopStories.optJSONObject(i);
                            items.add(jStory.optInt("feedEntryID"));
                            dao.createOrUpdate(Article.fromJSON(jStory));
                        }

                    } catch (SQLException e) {
                        PLLog.printStackTrace(e);
                    }

                    PLUtil.addSetting("marquee_entry_ids", PLUtil.join(items));
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES);
                } else {
                    items = PLUtil.getSetting("marquee_entry_ids");
                }

                if (items.size() == 0) {

                    // no top stories exist for this organization. do not show the marquee
                    this.showMarquee = false;
                    this.marqueeItems = null;
                    needsUpdate = false;

                } else {

                    // current marquee items, read in onPreExecute
                    if (this.marqueeItems != null) {
                        // The comparison is order-sensitive; an identical list keeps the current
                        // cursor and showMarquee true and skips the query.
                        if (items.equals(currentMarqueeItems)) {
                            return false;
                        }
                    }

                    // Column order here sets the indexes populateMarquee and showTopStory read: 0
                    // id, 1 title, 2 image URL, 3 feed type. The join to Feed supplies that type;
                    // newest stories come first.
                    String query = "SELECT FeedEntry._id, FeedEntry.title, FeedEntry.imgUrl, Feed.type " +
                        "FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id " +
                        "WHERE FeedEntry._id IN (%1$s) " +
                        "ORDER BY FeedEntry.postedDate DESC";
                    this.marqueeItems = DataModel.SelectFromDB(String.format(query, PLUtil.join(items)));

                    // Stories listed but not stored locally hide the marquee, though the cursor is
                    // still handed over.
                    if (this.marqueeItems.getCount() == 0) {

                        // no news exist locally for top stories. do not show the marquee
                        this.showMarquee = false;
                    }
                    needsUpdate = true;
                }
            }
            return needsUpdate;
        }

        /**
         * Runs on the UI thread and hands over the task's results. A new adapter is built when
         * none exists, the buttons changed, or the marquee appeared or vanished, since page count
         * and page 0 depend on them; the previous page is then restored and the indicator hidden
         * when there is one page.
         */
        protected void onPostExecute(Boolean needsUpdate) {
            HomeScreen.this.showMarquee = this.showMarquee;
            HomeScreen.this.marqueeItems = this.marqueeItems;
            int currentPage = pager.getCurrentItem();

            if (HomeScreen.this.homeScreenAdapter == null ||
                buttonsChanged || this.oldShowMarquee != HomeScreen.this.showMarquee) {

                HomeScreen.this.homeScreenAdapter = new HomeScreenAdapter();
                pager.setAdapter(homeScreenAdapter);
                pageIndicator.setViewPager(pager);
            }
            pager.setVisibility(View.VISIBLE);

            if (HomeScreen.this.showMarquee) {
                populateMarquee();
            }

            pager.setCurrentItem(currentPage);
            ((View) pageIndicator).setVisibility(
                homeScreenAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);
            viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
        }
    }

    /**
     * Tag of each flipper child. toggle shows child 0 while the image downloads and child 1 for
     * the image or feed icon.
     */
    private class MarqueeItemViewHolder {
        ViewSwitcher toggle;
        ImageView background;
        TextView title;
    }

    /**
     * Parameters are the image URL, the entry ID and the marquee item's holder, in that order.
     */
    private class LoadMarqueeImage extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            final String url = (String) params[0];
            Integer id = (Integer) params[1];
            final MarqueeItemViewHolder tag = (MarqueeItemViewHolder) params[2];

            // A downloaded bitmap is saved as PNG to the cache file for its URL, and the view is
            // updated on the UI thread through the holder passed in.
            Bitmap bmp = Api.GetImage(url);
            if (bmp != null) {
                try {
                    final File f = PLUtil.getCachedFile(url);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tag.toggle.setDisplayedChild(1);
                            tag.background.setImageURI(Uri.fromFile(f));
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // No bitmap: the entry's imgUrl is set to null in FeedEntry.
                ContentValues cv = new ContentValues();
                cv.putNull("imgUrl");
                DataModel.UpdateInDB("FeedEntry", cv,
                    "_id = " + id);
                // The failed image URL is cleared and the cursor requeried, so the next populate
                // pass shows the feed-type icon instead of downloading again. The requery runs on
                // the UI thread, which alone reads the cursor; it is gone if the marquee was hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (HomeScreen.this.marqueeItems != null) {
                            HomeScreen.this.marqueeItems.requery();
                        }
                    }
                });
            }

            // Removed in both outcomes, so a later populate pass can start another download for
            // this entry if its file is still missing.
            HomeScreen.this.loadingImages.remove(id);

            return null;
        }

        protected void onPostExecute(Void v) {
        }
    }

    /**
     * Works through account buttons one at a time, publishing each as soon as its picture is
     * known.
     */
    private class ProfilePicLoader extends AsyncTask<ButtonInfo, ButtonInfo, Void> {

        @Override
        protected Void doInBackground(ButtonInfo... values) {

            for (ButtonInfo buttonInfo : values) {
                int accountID = buttonInfo.mExtras.getInt("accountID");
                File profilePic = null;

                // Only when DataModel.LoadAccount succeeds is the Account row read; the picture is
                // downloaded if the URL is valid and not yet cached.
                if (DataModel.LoadAccount(accountID)) {
                    Cursor c = DataModel.SelectFromDB(
                        "SELECT _id, profilePicUrl FROM Account WHERE _id = " + accountID);

                    if (c.moveToFirst()) {
                        String newPicUrl = c.getString(1);
                        profilePic = PLUtil.getCachedFile(c.getString(1));
                        if (PLUtil.validateString(newPicUrl) && !profilePic.exists()) {
                            Bitmap bitmap = Api.GetImage(newPicUrl);

                            try {
                                // A failed download writes no file, so the picture is asked for
                                // again next time.
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                        new FileOutputStream(profilePic));
                                }
                            } catch (Exception e) {
                                PLLog.printStackTrace(e);
                            }
                        }

                        c.close();
                    }
                }

                // A cached picture replaces the icon; otherwise the button falls back to the
                // generic account icon. Either way the ButtonInfo is changed, so pages built later
                // draw the result.
                if (profilePic != null && profilePic.exists()) {
                    buttonInfo.mProfilePic = profilePic;
                    buttonInfo.mIcon = null;
                } else {
                    buttonInfo.mIcon = R.drawable.ic_account;
                    buttonInfo.mProfilePic = null;
                }
                publishProgress(buttonInfo);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ButtonInfo... values) {
            ButtonInfo buttonInfo = values[0];
            int accountID = buttonInfo.mExtras.getInt("accountID");

            if (buttonInfo.mProfilePic != null && profilePicImageViewMap.get(accountID) != null) {
                profilePicImageViewMap.get(accountID).setImageURI(Uri.fromFile(buttonInfo.mProfilePic));
            }
        }
    }

    /**
     * Shows or hides the offline banner whenever connectivity changes.
     */
    private class ConnectionUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            HomeScreen.this.noInternet.setVisibility(PLUtil.NetworkOn() ? View.GONE : View.VISIBLE);
        }
    }
}
