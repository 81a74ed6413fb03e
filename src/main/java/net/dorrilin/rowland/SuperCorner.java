/*
 * Shows up to two pager pages, an updates mash feed and a superintendent bio web page, each turned
 * on by its own setting. If updates are on they are page 0 and the bio is page 1; otherwise the
 * bio is page 0. LoadBio fetches the bio HTML in the background. It puts the HTML into the
 * fragment's arguments if the page view isn't built yet, or loads it straight in if it is. When
 * the fetch fails, the error dialog appears at once if the bio page is showing or is the only
 * page. Otherwise errorLoadingBio defers it until onPageSelected reaches page 1. Options menus go
 * to the mash fragment, and menu group 0 is hidden on the bio page.
 */
package net.dorrilin.rowland;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PLPagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.app.AlertDialog;

public class SuperCorner extends PLFragmentActivity implements ViewPager.OnPageChangeListener
{
  private MashFragment updatesMashFragment;
  private WebViewFragment bioWebViewFragment;
  private ViewPager pager;
  private LoadBio mLoadBioTask;
  private AlertDialog bioLoadingError;
  /**
   * Set by LoadBio on failure; read by onPageSelected to show the dialog when the bio page comes
   * into view.
   */
  private boolean errorLoadingBio;

  public SuperCorner()
  {
    bioWebViewFragment = null;
    updatesMashFragment = null;
    errorLoadingBio = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Saved state is not passed on, so no fragments are restored and the pager shows the ones
    // made below.
    super.onCreate(null);

    // Both settings default to false; with both off the pager has no pages.
    boolean hasUpdates = PLUtil.getSetting("super_updates", false);
    boolean hasBio = PLUtil.getSetting("super_bio", false);

    if(hasUpdates)
    {
      Bundle b = new Bundle();
      b.putInt("mash", Constants.MASH_ID_SUPER);
      updatesMashFragment = (MashFragment)Fragment.instantiate(this, MashFragment.class.getName(), b);
    }

    if(hasBio)
    {
      Bundle b = new Bundle();
      b.putBoolean("showAsMobile", true);

      bioWebViewFragment = new WebViewFragment();
      bioWebViewFragment.setArguments(b);

      // onPostExecute runs on the main thread only after onCreate returns, so bioLoadingError is
      // built by then.
      mLoadBioTask = new LoadBio();
      mLoadBioTask.execute();
    }

    setContentView(R.layout.pager);
    SuperCornerPagerAdapter adapter = new SuperCornerPagerAdapter();
    pager = (ViewPager)findViewById(R.id.pager);
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(this);

    ((PLPagerTabStrip)findViewById(R.id.tabs)).setTabIndicatorColorResource(R.color.holo_blue_light);
    pager.setCurrentItem(0);

    // Both OK and cancel go back to the updates page when it exists; otherwise the bio is the only
    // page, so the activity finishes.
    bioLoadingError = PLUtil.getAlertDialogBuilder(this)
        .setTitle(R.string.error)
        .setMessage(getString(R.string.unable_to_retrieve, "superintendent bio"))
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();

            if(updatesMashFragment != null) pager.setCurrentItem(0);
            else finish();
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();

            if(updatesMashFragment != null) pager.setCurrentItem(0);
            else finish();
          }
        }).create();
  }

  @Override
  protected void onDestroy()
  {
    // cancel(true) may interrupt the fetch and stops onPostExecute from running.
    if(mLoadBioTask != null) mLoadBioTask.cancel(true);
    super.onDestroy();
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    // Kept in action_menu, which onPageSelected uses to toggle menu group 0.
    action_menu = menu;

    if(updatesMashFragment != null)
      updatesMashFragment.onCreateOptionsMenu(menu, null);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(updatesMashFragment != null && updatesMashFragment.onOptionsItemSelected(item))
      return true;

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPageScrolled(int i, float v, int i2)
  {

  }

  @Override
  public void onPageSelected(int i)
  {
    // Page 1 exists only when both pages do, and is then the bio page.
    if(i == 1)
    {
      action_menu.setGroupVisible(0, false);

      if(errorLoadingBio) bioLoadingError.show();
    }
    else
    {
      action_menu.setGroupVisible(0, true);
    }
  }

  @Override
  public void onPageScrollStateChanged(int i)
  {

  }

  class LoadBio extends AsyncTask<Void, Void, String>
  {
    @Override
    protected String doInBackground(Void... voids)
    {
      return Api.SuperBioGet();
    }

    @Override
    protected void onPostExecute(String s)
    {
      if(s == null || bioWebViewFragment == null)
      {
        errorLoadingBio = true;

        // If updates exist and another page is showing, the dialog is left to onPageSelected.
        if(updatesMashFragment == null || pager.getCurrentItem() == 1)
          bioLoadingError.show();
      }
      else if(bioWebViewFragment.getView() == null)
      {
        // The bio page has no web view yet; it shows the HTML from its arguments once created.
        bioWebViewFragment.getArguments().putString("content", s);
      }
      else
      {
        // The web view already exists, so the HTML is loaded into it directly.
        bioWebViewFragment.loadData(s);
      }
    }
  }

  private class SuperCornerPagerAdapter extends FragmentPagerAdapter
  {
    public SuperCornerPagerAdapter()
    {
      super(getSupportFragmentManager());
    }

    @Override
    public Fragment getItem(int i)
    {
      Fragment frag = null;

      // With updates on: 0 → updates, 1 → bio. With updates off: 0 → bio. Any other index gives
      // null.
      if(i == 0 && updatesMashFragment != null) frag = updatesMashFragment;
      else if(i == 1 || (i == 0 && updatesMashFragment == null)) frag = bioWebViewFragment;

      return frag;
    }

    @Override
    public int getCount()
    {
      // The count is the number of fragments created in onCreate, from 0 to 2.
      int total = 0;
      if(bioWebViewFragment != null) total++;
      if(updatesMashFragment != null) total++;

      return total;
    }

    @Override
    public CharSequence getPageTitle(int i)
    {
      // The title is chosen by the fragment's class, so it follows the same index mapping as
      // getItem.
      return MashFragment.class.isInstance(getItem(i)) ? getString(R.string.updates) : getString(R.string.bio);
    }
  }
}
