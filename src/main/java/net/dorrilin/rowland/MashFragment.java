/*
 * Shows one mash of articles as a paged grid that loads more as the user scrolls to the end.
 * loadFeedIDs decides whether to fetch a fresh ID list (FetchArticleIDs), whose onPostExecute
 * calls loadFeedEntries, or to use the stored list directly. loadFeedEntries starts FetchArticles,
 * which pulls up to 20 articles per page from the server into the local database and appends them
 * to the MashAdapter. MashAdapter queues an ImageLoader per missing picture, and each ImageLoader
 * writes cache files and asks the adapter to redraw. The loading flag, nextOffset, articleIDs and
 * imageLoadingSet are shared between these steps, and the UI-thread callbacks of both tasks read
 * them.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.rowland.model.Article;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class MashFragment extends Fragment implements AbsListView.OnScrollListener {
  private MenuItem refresh;
  /**
   * Obtained from OpenHelperManager in the constructor and released in onDestroy, so each fragment
   * holds one reference to the helper.
   */
  private DataModel db;
  /**
   * True from a task's onPreExecute until stopLoading; onScroll will not start another page while
   * it is set.
   */
  private boolean loading = false;
  /**
   * Set to false when a page comes back empty; after that onScroll stops asking for pages.
   */
  private boolean keepLoading = true;
  /**
   * URLs whose download is queued or running, so that rebinding the same cell does not start a
   * second ImageLoader.
   */
  private Set<String> imageLoadingSet;
  private ViewSwitcher viewSwitcher;
  private AsyncTask loadArticles;
  private AsyncTask loadArticleIDs;
  private GridView gridView;
  /**
   * The full ordered ID list for this mash, read from the stored setting in loadFeedEntries; pages
   * are slices of it.
   */
  private List<Integer> articleIDs;
  
  private PLArrayAdapter articleAdapter;
  // Where the next page starts in articleIDs. A page can show fewer articles than it covers IDs, so
  // the adapter's count is not that place.
  private int nextOffset;
  /**
   * Shown in the empty-result message for news and sports mashes.
   */
  private String maxAge;
  private int mashID;
  private String mashName;
  private int itemWidth;
  private int itemHeight;
  private ViewGroup bottomLoadingBar;
  
  public MashFragment() {
    db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
    imageLoadingSet = Sets.newHashSet();
    articleIDs = Lists.newArrayList();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // User may pass in a specific mash to show
    // If no mash was passed, then choose a random one
    mashID = getArguments().getInt("mash", new Random().nextInt(3));
    mashName = PLUtil.MashName(mashID);
    
    // 4:3 ratio
    itemWidth = PLUtil.toDP(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2);
    // itemWidth is half the display width passed through PLUtil.toDP, and the height follows from
    // it: a width of 300 gives 225.
    itemHeight = (int)(itemWidth * 0.75);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    viewSwitcher = (ViewSwitcher)inflater.inflate(R.layout.mash, container, false);
    // Child 1 holds the grid; it stays hidden until a load begins.
    viewSwitcher.setDisplayedChild(0);
    
    bottomLoadingBar = (ViewGroup)viewSwitcher.findViewById(R.id.mash_loading);
    bottomLoadingBar.setVisibility(View.VISIBLE);

    gridView = (GridView)viewSwitcher.findViewById(R.id.mash);
    gridView.setOnItemClickListener(new OnArticleSelectedListener());
    gridView.setOnScrollListener(this);
    
    // Runs on every view creation, so a recreated view starts a fresh ID check. The adapter of a
    // retained fragment belonged to its old grid, so the new grid starts a new one.
    articleAdapter = null;
    loadFeedIDs();
    
    return viewSwitcher;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The refresh item is added unless the caller passes "refresh" as false.
    if (getArguments().getBoolean("refresh", true)) {
      refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
      refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // If a load is already running, the item starts out showing the spinner.
      updateRefreshMenuItem();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    
    switch (item.getItemId()) {
      case R.id.ab_refresh:
        // Clearing both times makes the ID list and the existing entries count as stale, so
        // loadFeedIDs refetches the IDs when online and the first page re-requests entries already
        // stored.
        PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);
        PLUtil.clearUpdatedTime(Resource.FEED_ENTRIES, "refreshExisting");
        loadFeedIDs();
        break;
      
      default:
        handled = false;
    }
    
    return handled;
  }

  @Override
  public void onDestroy() {
    // Cancelling keeps a task from touching this fragment's views after it is gone.
    if (loadArticleIDs != null) { loadArticleIDs.cancel(true); }
    if (loadArticles != null) { loadArticles.cancel(true); }
    
    OpenHelperManager.releaseHelper();
    
    // A NullPointerException from the superclass is printed rather than thrown.
    try {
      super.onDestroy();
    } catch(NullPointerException npe) { npe.printStackTrace(); }
  }
  
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // nothing
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Fires only when the last item is visible: with 20 items, first visible 14 and 6 visible, 14
    // + 6 == 20 starts the next page.
    if (totalItemCount != 0 && totalItemCount >= visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount
    && !loading && keepLoading) {
      // A null adapter means nothing is loaded yet; otherwise fetch only while some IDs are not
      // paged yet.
      if (articleAdapter == null || nextOffset < articleIDs.size()) {
        // Any earlier page task is cancelled so only one FetchArticles runs at a time.
        if (loadArticles != null) { loadArticles.cancel(true); }
        loadArticles = new FetchArticles().execute();
      }
    }
  }
  
  public void loadFeedIDs() {
    // Both tasks are cancelled first, so an older ID or page load cannot finish after this one and
    // overwrite its result.
    if (loadArticles != null) { loadArticles.cancel(true); }
    if (loadArticleIDs != null) { loadArticleIDs.cancel(true); }
    
    // The feed IDs the user selected for this mash; with none, no request is made.
    Set<Integer> feedIDs = Sets.newHashSet(PLUtil.getSetting(mashName + "_selected"));
    
    if (feedIDs.isEmpty()) {
      viewSwitcher.setDisplayedChild(0);
      // The super mash gets a "try again later" text instead of "select a source".
      if (mashID == Constants.MASH_ID_SUPER) {
        ((TextView)viewSwitcher.findViewById(android.R.id.text1)).setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
      }
      else {
        ((TextView)viewSwitcher.findViewById(android.R.id.text1)).setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
      } 
    }
    else if (PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, mashName) && PLUtil.NetworkOn()) {
      // Dropping the adapter makes the next FetchArticles start again at offset 0 with a new
      // MashAdapter.
      if (articleAdapter != null) {
        gridView.setAdapter(null);
        gridView.postInvalidate();
        articleAdapter = null;
      }
      
      viewSwitcher.setDisplayedChild(1);
      
      loadArticleIDs = new FetchArticleIDs().execute();
    } else {
      // Not stale, or offline: the stored ID list is used as it is.
      loadFeedEntries();
    }
  }
  
  public void loadFeedEntries() {
      // The list stored by FetchArticleIDs under "<mashName>_entries".
      articleIDs = PLUtil.getSetting(mashName + "_entries");
      
      if (articleIDs.isEmpty()) {
        // Nothing will load, so the bottom bar and spinner are cleared here.
        stopLoading();
        viewSwitcher.setDisplayedChild(0);
        if (PLUtil.NetworkOn()) {
          // maxAge is only set by FetchArticleIDs, from an answer. Mash 1 is labelled news and any other sports.
          if (mashID == Constants.MASH_ID_SUPER || maxAge == null) {
            ((TextView)viewSwitcher.findViewById(android.R.id.text1)).setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
          }
          else {
            ((TextView)viewSwitcher.findViewById(android.R.id.text1)).setText(getString(R.string.no_articles_from_selected_sources, mashID == Constants.MASH_ID_NEWS
                                                                                                                                     ? getString(R.string.news)
                                                                                                                                     : getString(R.string.sports), maxAge));
          }
        }
        else {
          ((TextView)viewSwitcher.findViewById(android.R.id.text1)).setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
        }
      }
      else {
        viewSwitcher.setDisplayedChild(1);
        
        if (loadArticles != null) { loadArticles.cancel(true); }
        // If an adapter already exists, this page starts at nextOffset and is appended; otherwise
        // it starts at 0.
        loadArticles = new FetchArticles().execute();
      }
  }
  
  /**
   * Lets the hosting screen supply its own refresh item, which then mirrors the loading state at
   * once.
   */
  public void setRefreshMenuItem(MenuItem refresh) {
    this.refresh = refresh;
    updateRefreshMenuItem();
  }
  
  private void startLoading() {
    // Only the first call acts, so nested starts do not redo the view changes; stopLoading always
    // resets.
    if (!loading) {
      loading = true;
      bottomLoadingBar.setVisibility(View.VISIBLE);
      updateRefreshMenuItem();
    }
  }
  
  private void stopLoading() {
    loading = false;
    bottomLoadingBar.setVisibility(View.GONE);
    updateRefreshMenuItem();
  }
  
  private void updateRefreshMenuItem() {
    if (refresh != null) {
      if (loading) {
        // While loading, the menu item shows the abs_refresh layout in place of its icon.
        refresh.setActionView(R.layout.abs_refresh);
      }
      else {
        refresh.setActionView(null);
      }
    }
  }
  
  private class OnArticleSelectedListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Intent intent = new Intent(getActivity(), ArticleViewPager.class);
      // The id comes from MashAdapter.getItemId, which is the article's database id.
      intent.putExtra("entryID", (int)id);
      intent.putExtra("mashID", mashID);
      intent.putExtra("title", getActivity().getTitle());
      getActivity().startActivity(intent);
    }
  }
  
  /**
   * Holds the child views of one grid cell so a recycled cell skips the findViewById lookups.
   */
  private class Tag {
    ViewSwitcher switcher;
    ImageView image;
    ImageView type;
    TextView title;
    TextView age;
    Integer feedEntryID;
  }
  
  private class MashAdapter extends PLArrayAdapter {
    public MashAdapter(List<Article> items) {
      super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Tag tag = null;
      // A new cell is inflated only when no recycled view is offered; otherwise its Tag is reused.
      if (convertView == null) {
        convertView = PLUtil.inflate(R.layout.mash_entry, parent);
        
        tag = new Tag();
        tag.switcher = (ViewSwitcher)convertView.findViewById(R.id.me_switcher);
        tag.image = (ImageView)convertView.findViewById(R.id.background);
        tag.type = (ImageView)convertView.findViewById(R.id.me_type);
        tag.title = (TextView)convertView.findViewById(R.id.me_title);
        tag.age = (TextView)convertView.findViewById(R.id.me_age);

        convertView.setTag(tag);
      }
      else {
        tag = (Tag)convertView.getTag();
      }
          
      Article article = (Article)getItem(position);
      
      tag.title.setText(article.getTitle());
      
      boolean hasImageURL = PLUtil.validateString(article.getImageURL());
      boolean hasThumbURL = PLUtil.validateString(article.getThumbnailURL());
      
      String age = "";
      try {
        // Any failure while reaching the organisation, such as a missing feed, falls back to the
        // age alone.
        age =  article.getFeed().getOrganization().getShortName() + " - " + PLUtil.calculateAge(article.getPosted());
      } catch (Exception e) {
        age = PLUtil.calculateAge(article.getPosted());
      }
      tag.age.setText(age);
      
      String type = "RSS";
      try {
        // The type stays "RSS" when the article has no feed, and that choice also picks the badge
        // and the default picture below.
        type = article.getFeed().getType();
      } catch(NullPointerException e) {
        PLLog.error("FeedEntry has no feed. feedEntryID: " + article.getId() + ". feedentry: " + article);
      }
      File thumbFile = null;
      // The thumbnail URL is preferred; ImageLoader picks its URL by the same rule.
      String targetURL = hasThumbURL ? article.getThumbnailURL() : article.getImageURL();
      if (hasImageURL) {
        tag.type.setVisibility(View.VISIBLE);
        int typeResID = 0;
        if ("RSS".equals(type)) { typeResID = R.drawable.ic_rss_small; }
        else if ("YOUTUBE".equals(type)) { typeResID = R.drawable.ic_youtube_small; }
        else if ("TWITTER".equals(type)) { typeResID = R.drawable.ic_twitter_small; }
        else if ("FACEBOOK".equals(type)) { typeResID = R.drawable.ic_facebook_small; }
        if (typeResID != 0) { tag.type.setImageResource(typeResID); } else { tag.type.setVisibility(View.INVISIBLE); }
        // With only a full image URL, the cached thumbnail is the file named "<url>_thumb", which
        // ImageLoader writes. With a thumbnail URL but no image URL, thumbFile stays null and the
        // default picture is shown.
        thumbFile = PLUtil.getCachedFile(hasThumbURL ? targetURL : targetURL + "_thumb");
      }
      else {
        // Without an image URL the badge is removed entirely and the age label loses its
        // background.
        tag.age.setBackgroundColor(0x00000000);
        tag.type.setVisibility(View.GONE);
      }
      
      // Three cases in order: a cached thumbnail, then a download when online, then a default
      // picture for the feed type.
      if (thumbFile != null && thumbFile.exists()) {
        // load cached image
        tag.switcher.setVisibility(View.VISIBLE);
        tag.image.setImageURI(Uri.fromFile(thumbFile));
        tag.switcher.setDisplayedChild(1);
      }
      else if (hasImageURL && PLUtil.NetworkOn()) {
        // load image for the first time
        tag.switcher.setDisplayedChild(0);
        
        // if we're not already downloading the file, download it
        if (!imageLoadingSet.contains(targetURL)) {
          // The URL leaves the set only after a successful save, so a failed download is not
          // retried by later rebinds.
          imageLoadingSet.add(targetURL);
          
          PLUtil.Load(new ImageLoader(article));
        }
      }
      else {
        // no image, load default
        int imageResID = 0;
        // An unrecognised type leaves imageResID at 0.
        if ("RSS".equals(type)) { imageResID = R.drawable.mash_rss; }
        else if ("FACEBOOK".equals(type)) { imageResID = R.drawable.mash_facebook; }
        else if ("TWITTER".equals(type)) { imageResID = R.drawable.mash_twitter; }
        else if ("YOUTUBE".equals(type)) { imageResID = R.drawable.mash_youtube; }
        tag.image.setImageResource(imageResID);
        tag.switcher.setDisplayedChild(1);
      }
      
      return convertView;
    }
    
    @Override
    public long getItemId(int position) {
      // This id is what OnArticleSelectedListener receives and sends as "entryID".
      return ((Article)getItem(position)).getId();
    }
  }
  
  /**
   * Downloads one article's picture, writes it to the cache (plus a scaled "_thumb" copy for
   * full-size images) and then asks the adapter to redraw.
   */
  private class ImageLoader implements Runnable {
    
    private Article article;
    
    public ImageLoader(Article article) {
      this.article = article;
    }
    
    @Override
    public void run() {
      try {
        String url;
        if (PLUtil.validateString(article.getThumbnailURL())) {
          url = article.getThumbnailURL();
        } else {
          url = article.getImageURL();
        }
        Bitmap bmp = Api.GetImage(url);
        
        if (bmp != null) {
          File f = PLUtil.getCachedFile(url);
          // when the full-size image (from ImageURL) was downloaded, also write a scaled thumbnail file
          if (!url.equals(article.getThumbnailURL())) {
            float height = bmp.getHeight();
            float width = bmp.getWidth();
            
            float maxImageH = itemHeight;
            float maxImageW = itemWidth;
            
            float ratioH = maxImageH / height;
            float ratioW = maxImageW / width;
            // The smaller ratio makes the image fit both the cell's width and height: 800×600 into
            // 300×225 gives 0.375, so 300×225.
            float ratio = Math.min(ratioH, ratioW);
            
            // Images that would need to grow 1.5 times or more keep their size: 150×100 gives
            // ratios 2.25 and 2, so min 2, and it stays 150×100.
            if (ratio < 1.5) {
              width = (int) (width * ratio);
              height = (int) (height * ratio);
            }
            
            try {
              // This name matches the file getView looks for when only a full image URL exists.
              File thumbFile = PLUtil.getCachedFile(url + "_thumb");
              Bitmap newBitmap = Bitmap.createScaledBitmap(bmp, (int)width, (int)height, false);
              newBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(thumbFile));
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            } catch (OutOfMemoryError e) {
              e.printStackTrace();
            }
          }
          
          bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
          
          // Removed only here, so a failed download keeps its URL in the set.
          imageLoadingSet.remove(url);
        } else {
          try {
            // No picture came back, so both URLs are cleared on this article and in the database,
            // and the next bind shows the default picture.
            article.setImageURL(null);
            article.setThumbnailURL(null);
            db.getArticles().update(article);
          } catch (SQLException e) {
            PLLog.printStackTrace(e);
          }
        }
        
        // The activity can be gone by the time the download ends; then no redraw is posted.
        final Activity activity = (Activity)getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A refresh drops the adapter while pictures are still downloading.
              if (articleAdapter != null) {
                articleAdapter.notifyDataSetChanged();
              }
            }
          });
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
  }
  
  /**
   * Loads one page of articles: it asks the server for entries missing locally (and, on a stale
   * first page, for updates to stored ones), then reads the page back from the database in posted
   * order.
   */
  private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {
    // The end of this page in articleIDs, which becomes nextOffset once the page is shown.
    private int end;

    @Override
    protected void onPreExecute() {
      startLoading();
    }

    @Override
    protected List<Article> doInBackground(Void... nothing) {
      final int BATCH = 20;
      
      // A null adapter means the first page, whatever nextOffset still holds from before.
      int offset = articleAdapter == null ? 0 : nextOffset;
      // The page is 20 IDs or what is left: with 45 IDs and offset 40, max is 5 and end is 45.
      int max = offset + BATCH > articleIDs.size() ? articleIDs.size() - offset : BATCH;
      end = offset + max;
      // Refreshing existing entries happens only on the first page and only when that resource is
      // stale.
      boolean refreshExisting = offset == 0 && PLUtil.isResourceStale(Resource.FEED_ENTRIES, "refreshExisting");
      // When refreshing, the whole ID list is checked, not just this page.
      List<Integer> batch = Lists.newArrayList(refreshExisting ? articleIDs : articleIDs.subList(offset, offset + max));
      
      Dao<Article, Integer> dao;
      try {
        dao = db.getArticles();
      } catch (SQLException e) {
        PLLog.printStackTrace(e);
        return null;
      }
      
      final Map<String, String> requestMap = Maps.newHashMap();
      List<Article> results;
      Map<Integer, Article> existingArticles;
      
      try {
        // One query finds which IDs in the batch are already stored.
        results = dao.queryBuilder().where().in("_id", batch).query();
        
        existingArticles = new HashMap<Integer, Article>(results.size());
        for (Article fe : results) {
          existingArticles.put(fe.getId(), fe);
        }
      } catch (SQLException e) {
        PLLog.printStackTrace(e);
        return null;
      }
      
      for (int i = 0; i < batch.size(); i++) {
        Integer feID = batch.get(i);
        Article fe = existingArticles != null ? existingArticles.get(feID) : null;
        String modified = fe == null ? "0" : fe.getModified().toString(PLUtil.getApiDateFormat());
        
        // Stored entries are sent with their modified date only when refreshing; missing ones are
        // sent with "0" only if they fall within the page, since i < max covers just the first max
        // positions of the batch.
        if ((fe != null && refreshExisting) ||
            (fe == null && i < max)) {
          requestMap.put(String.valueOf(feID), modified);
        }
      }
      
      if (!requestMap.isEmpty()) {
        // Each returned entry is inserted or updated; an SQLException ends the loop but the page
        // is still read back below.
        JSONArray arr = Api.FeedEntriesGet(requestMap);
        if (arr != null && arr.length() != 0) {
          try {
            for (int i = 0; i < arr.length(); i++){
              // A cancelled task returns null, so onPostExecute leaves the grid unchanged.
              if (isCancelled()) { return null; }
              JSONObject fe = arr.optJSONObject(i);
              
              Article fedEntry = Article.fromJSON(fe);
            
              dao.createOrUpdate(fedEntry);
            }
          } catch (SQLException e) {
            PLLog.printStackTrace(e);
          }
        }
      }
      
      // the timestamp is updated whether or not the request succeeded
      if (refreshExisting) {
        PLUtil.setUpdatedTime(Resource.FEED_ENTRIES, "refreshExisting");
      }
      
      results = null;
      try {
        // IDs the server never delivered have no row and drop out here, so a page can hold fewer
        // than max articles.
        results = dao.queryBuilder().orderBy("postedDate", false).where().in("_id", articleIDs.subList(offset, offset + max)).query();
      } catch (SQLException e) {
        PLLog.printStackTrace(e);
      }
      
      return results;
    }
    
    @Override
    protected void onPostExecute(List<Article> updates) {
      stopLoading();

      // On null nothing changes and nextOffset stays put, so the next scroll asks for the same
      // page again.
      if (updates != null) {
        if (articleAdapter == null) {
          articleAdapter = new MashAdapter(updates);
          gridView.setAdapter(articleAdapter);
        } else {
          articleAdapter.addAll(updates);
          articleAdapter.notifyDataSetChanged();
        }
        // nextOffset moves by the IDs covered, not by how many articles were shown.
        nextOffset = end;

        // An empty page stops further paging through keepLoading.
        if (updates.size() == 0)
          keepLoading = false;
      }
    }
  }
  
  /**
   * Fetches the current ID list for this mash, stores it, deletes local entries of this mash that
   * are no longer listed, then hands over to loadFeedEntries.
   */
  private class FetchArticleIDs extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
      startLoading();
    }
    
    @Override
    protected Void doInBackground(Void... nothing) {
      JSONObject response = Api.FeedEntryIDsGet(mashID);
      // With no response nothing is stored, but onPostExecute still runs and shows the stored
      // list.
      if (response == null) { return null; }
      final JSONArray jArticleIDs = response.optJSONArray("feedEntryIDs");
      maxAge = response.optString("maxAge");
      List<Integer> newArticlesIDs = Lists.newArrayList();
      
      if (jArticleIDs != null) {
        for (int i = 0; i < jArticleIDs.length(); i++) {
          newArticlesIDs.add(jArticleIDs.optInt(i));
        }
        
        // The list and its timestamp are saved only when the response holds "feedEntryIDs", so it
        // counts as fresh from then on.
        PLUtil.addSetting(mashName + "_entries", newArticlesIDs);
        PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);
        
        // Deletes entries of this mash's feeds whose IDs are not in the new list, keeping the
        // local table in step with the server.
        String sql = String.format("DELETE FROM FeedEntry WHERE _id IN " +
                        "(SELECT FeedEntry._id FROM FeedEntry " + 
                            "JOIN Feed ON FeedEntry.feedID = Feed._id " +
                            "AND Feed.mashID = %1$s " +
                          "WHERE FeedEntry._id NOT IN (%2$s))", mashID, PLUtil.join(newArticlesIDs));
        
        // execSQL runs the statement; rawQuery would only compile it.
        db.getWritableDatabase().execSQL(sql);
      }
      
      // articleIDs still holds the previous list here, because loadFeedEntries replaces it only
      // after this task. List.equals also counts a reordering as a change.
      if (mashID == Constants.MASH_ID_NEWS && newArticlesIDs.size() != 0 && articleIDs.size() != 0 && !newArticlesIDs.equals(articleIDs)) {
        Intent refresh = new Intent("BROADCAST_NEWS_CHANGED");
        PLUtil.sendBroadcast(refresh);
      }
      
      return null;
    }
    
    @Override
    protected void onPostExecute(Void v) {
      // The adapter was dropped in loadFeedIDs, so the list loads again from its first page.
      loadFeedEntries();
    }
  }
  
}
