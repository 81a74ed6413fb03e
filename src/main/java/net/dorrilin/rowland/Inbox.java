/*
 * Shows a list that mixes alert-type rows with inbox message rows, lets the user open them, and in
 * editing mode lets the user tick rows and delete them. getInboxRows builds ContentValues rows,
 * each tagged with a key_type, from an alerts count call and the local Message table.
 * LoadInboxTask runs it off the UI thread and hands the rows to InboxArrayAdapter, whose getView
 * picks a layout for each type. Messages with no plainText are fetched on a thread pool by
 * GetMessage, which fills in the row and the database and then refreshes the list. The refresh
 * item and a local broadcast both rebuild the list through reloadInbox.
 */
package net.dorrilin.rowland;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLListActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends PLListActivity {
  /**
   * Request codes passed to startActivityForResult; onActivityResult handles only these two, and
   * only when result data is present.
   */
  private final static int REQUEST_INBOX_DETAIL = 10;
  private final static int REQUEST_ALERT_DETAIL = 11;
  /**
   * Set true in onResume and false in onPause. It is static, so every Inbox instance shares it.
   */
  static boolean isOnScreen = false;

  private LoadInboxTask mLoadInboxTask;
  /**
   * The list given to the adapter. onListItemClick reads rows from it by position, so it has to
   * match what the adapter shows.
   */
  private ArrayList mRows;
  private ViewSwitcher mViewSwitcher;
  private MenuItem mEditMenuItem;
  private MenuItem mRefreshMenuItem;
  private InboxArrayAdapter mInboxAdapter;
  /**
   * Up to five message bodies are fetched at once; extra GetMessage tasks wait in the pool's
   * queue.
   */
  private ExecutorService mMessageLoader = Executors.newFixedThreadPool(5);
  /**
   * While true, getView shows a checkbox on alert and message rows, and a tap ticks the row
   * instead of opening it.
   */
  private boolean editing = false;
  /**
   * Rows ticked for deletion while editing. It holds the same ContentValues objects that are in
   * the adapter, so adapter.remove() finds them. They are told apart by identity: a preview that
   * arrives later changes a row's contents, and with them its hash.
   */
  private Set<ContentValues> toBeDeleted = Collections.newSetFromMap(new IdentityHashMap<ContentValues, Boolean>());
  /**
   * Ids of messages whose fetch has been submitted, so repeated getView calls for one row queue
   * only one GetMessage. Ids are never removed, so each message is fetched at most once for each
   * activity instance, even when the fetch returns nothing.
   */
  private Set<Integer> mInboxLoadingSet = new HashSet<Integer>();
  private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver =
      new ReloadInboxBroadcastReceiver();
  private ConnectionUpdateReceiver connectionUpdateReceiver =
      new ConnectionUpdateReceiver();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list);
    getListView().setDrawSelectorOnTop(true);
    setEmptyText(getString(R.string.no_messages));
    mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
    // The list stays on the switcher's other child until onPostExecute switches to the content.
    mLoadInboxTask = new LoadInboxTask();
    mLoadInboxTask.execute(new Void[0]);
    // Registered here and unregistered in onDestroy, so reload requests are handled even while the
    // activity is paused.
    LocalBroadcastManager.getInstance(this).registerReceiver(
        reloadInboxBroadcastReceiver, new IntentFilter(
                "BROADCAST_INBOX_CHANGED"));
    // Connectivity changes show or hide the edit and refresh items. Opening the inbox also cancels
    // all of the app's notifications.
    registerReceiver(connectionUpdateReceiver, new IntentFilter(
        ConnectivityManager.CONNECTIVITY_ACTION));
    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).
        cancelAll();
  }

  @Override
  protected void onResume() {
    super.onResume();
    isOnScreen = true;
  }

  @Override
  protected void onPause() {
    isOnScreen = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Cancelling the task keeps its onPostExecute from running, because AsyncTask skips
    // onPostExecute once cancelled.
    if (mLoadInboxTask != null)
      mLoadInboxTask.cancel(true);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(
        reloadInboxBroadcastReceiver);
    unregisterReceiver(connectionUpdateReceiver);
    super.onDestroy();
  }

  private class InboxArrayAdapter extends ArrayAdapter<ContentValues> {
    public InboxArrayAdapter(ArrayList rows) {
      super(Inbox.this, -1, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reusing convertView is safe only because getItemViewType and getViewTypeCount make the
      // list recycle a view for rows of the same type. Header and empty rows are bare TextViews,
      // while alert and message rows keep their child views in a Tag.
      ContentValues item = getItem(position);
      int rowType = getItemViewType(position);
      View v = convertView;
      if (v == null) {
        switch (rowType) {
          case TYPE_HEADER:
            v = PLUtil.GetInflater().inflate(R.layout.list_header_simple, parent,
                false);
            break;
          case TYPE_EMPTY:
            v = PLUtil.GetInflater().inflate(R.layout.list_row_simple, parent, false);
            break;
          case TYPE_ALERT:
            v = PLUtil.GetInflater().inflate(R.layout.list_row_alert, parent, false);
            Tag tag = new Tag();
            tag.alertType = (TextView)v.findViewById(R.id.alert_type);
            tag.detail = (TextView)v.findViewById(R.id.alert_new_count);
            tag.selected = (CheckBox)v.findViewById(R.id.msg_selected);
            v.setTag(tag);
            break;
          case TYPE_MESSAGE:
            v = PLUtil.GetInflater().inflate(R.layout.list_row_inbox, parent, false);
            tag = new Tag();
            tag.subject = (TextView)v.findViewById(R.id.msg_subject);
            tag.regarding = (TextView)v.findViewById(R.id.msg_regarding);
            tag.preview = (TextView)v.findViewById(R.id.msg_preview);
            tag.date = (TextView)v.findViewById(R.id.msg_date);
            tag.selected = (CheckBox)v.findViewById(R.id.msg_selected);
            v.setTag(tag);
            break;
        }
      }
      switch (rowType) {
        // Header and empty rows only show their key_title.
        case TYPE_HEADER:
        case TYPE_EMPTY:
          ((TextView)v).setText(item.getAsString("key_title"));
          break;
        case TYPE_ALERT:
          Tag t = (Tag)v.getTag();
          t.alertType.setText(item.getAsString("description"));
          // unviewedCount holds the JSON string from getInboxRows, or the integer 0 set by
          // onListItemClick; getAsInteger reads either one. A count of 0 shows a blank instead of
          // "0".
          if (item.getAsInteger("unviewedCount") != 0)
            t.detail.setText(item.getAsString("unviewedCount"));
          else
            t.detail.setText("");
          // The checkbox is set from toBeDeleted on every bind, because a recycled view may still
          // show another row's tick.
          if (editing) {
            t.selected.setChecked(toBeDeleted.contains(item));
            t.selected.setVisibility(View.VISIBLE);
          } else {
            t.selected.setVisibility(View.GONE);
            t.selected.setChecked(false);
          }
          break;
        case TYPE_MESSAGE:
          // Rows arrive from the database without a body, so the first bind of each one queues a
          // fetch; GetMessage later fills plainText and the preview appears.
          if (!PLUtil.validateString(item.getAsString("plainText"))
              && !mInboxLoadingSet.contains(item.getAsInteger("_id"))) {
            mInboxLoadingSet.add(item.getAsInteger("_id"));
            mMessageLoader.submit(new GetMessage(item));
          }
          t = (Tag)v.getTag();
          t.subject.setText(item.getAsString("subject"));
          if (PLUtil.validateString(item.getAsString("regarding"))) {
            t.regarding.setText(item.getAsString("regarding"));
            t.regarding.setVisibility(View.VISIBLE);
          } else {
            t.regarding.setVisibility(View.GONE);
          }
          t.preview.setText(item.getAsString("plainText"));
          // The date is parsed in the API format and shown as month and day, e.g. "Mar 5".
          DateTime sent = DateTime.parse(item.getAsString("date"),
                  PLUtil.getApiDateFormat());
          t.date.setText(sent.toString("MMM d"));
          // Read rows get a normal subject and a fixed background color; unread rows get a bold
          // subject and the row background drawable.
          if (item.getAsInteger("read") == 1) {
            t.subject.setTypeface(null, Typeface.NORMAL);
            v.setBackgroundColor(getResources().getColor(
                    R.color.InboxReadRowColor));
          } else {
            t.subject.setTypeface(null, Typeface.BOLD);
            v.setBackgroundResource(R.drawable.list_row_background);
          }
          if (editing) {
            t.selected.setChecked(toBeDeleted.contains(item));
            t.selected.setVisibility(View.VISIBLE);
          } else {
            t.selected.setVisibility(View.GONE);
            t.selected.setChecked(false);
          }
          break;
      }
      return v;
    }

    @Override
    public int getItemViewType(int index) {
      // Every row carries key_type, one of the TYPE_ constants, which stays below TYPE_COUNT as
      // the list's view-type contract requires.
      return getItem(index).getAsInteger("key_type");
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int index) {
      int type = getItemViewType(index);
      // Header and empty rows cannot be clicked, which is why areAllItemsEnabled returns false.
      return type != TYPE_HEADER && type != TYPE_EMPTY;
    }

    @Override
    public int getViewTypeCount () {
      return TYPE_COUNT;
    }
  }

  private class Tag {
    public TextView subject;
    public TextView regarding;
    public TextView preview;
    public TextView date;
    public TextView alertType;
    public TextView detail;
    public CheckBox selected;
  }

  /**
   * Fetches one message body on a pool thread and writes it into the row shown in the list.
   */
  private class GetMessage implements Runnable {
    private ContentValues mCV;

    public GetMessage(ContentValues cv) {
      mCV = cv;
    }

    /**
     * The three fields go into the shared row, so the list shows them, and into a separate
     * ContentValues that updates only those columns of the Message row with the same _id. If the
     * call returns null, nothing changes and the id stays in mInboxLoadingSet, so no retry
     * happens.
     */
    public void run() {
      JSONObject msg = Api.InboxMessageGet(mCV.getAsInteger("_id"));
      if (msg != null) {
        ContentValues cv = new ContentValues();
        mCV.put("content", msg.optString("message"));
        cv.put("content", msg.optString("message"));
        mCV.put("plainText", msg.optString("plaintext"));
        cv.put("plainText", msg.optString("plaintext"));
        mCV.put("audioLength", msg.optDouble("audioLength", 0));
        cv.put("audioLength", msg.optDouble("audioLength", 0));
        DataModel.UpdateInDB("Message", cv,
            "_id=" + mCV.getAsInteger("_id"));
        // The adapter has to be notified on the UI thread.
        runOnUiThread(new Runnable() {
          public void run() {
            mInboxAdapter.notifyDataSetChanged();
          }
        });
      }
    }
  }

  private class LoadInboxTask extends AsyncTask<Void, Void, ArrayList> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ArrayList doInBackground(Void... voids) {
      // getInboxRows makes network calls and database queries, so it runs here and not on the UI
      // thread.
      return getInboxRows();
    }

    @Override
    protected void onPostExecute(ArrayList rows) {
      mRows = rows;
      mInboxAdapter = new InboxArrayAdapter(mRows);
      setListAdapter(mInboxAdapter);
      // Shows the list, and clears the spinner that reloadInbox set on the refresh item.
      mViewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
      if (mRefreshMenuItem != null)
        mRefreshMenuItem.setActionView(null);
      if (mEditMenuItem != null)
        mEditMenuItem.setVisible(rows.size() == 0 ? false : true);
    }
  }

  private class ConnectionUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The edit and refresh items exist only if the network was on when the menu was built, so
      // they may be null here.
      boolean networkOn = PLUtil.NetworkOn();
      if (mEditMenuItem != null)
        mEditMenuItem.setVisible(networkOn);
      if (mRefreshMenuItem != null)
        mRefreshMenuItem.setVisible(networkOn);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    action_menu = menu;
    // Edit and refresh are added only when the network is available as the menu is built; the edit
    // item is hidden until the adapter has rows.
    if (PLUtil.NetworkOn()) {
      mEditMenuItem = menu.add(Menu.NONE, R.id.ab_edit, Menu.NONE,
          R.string.edit).setIcon(R.drawable.ic_menu_edit);
      mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      mRefreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE,
          R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
      mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      mEditMenuItem.setVisible(mInboxAdapter == null
          || mInboxAdapter.getCount() == 0 ? false : true);
    }
    // Logged-in users allowed to configure alerts go to Settings. Otherwise, if public info is
    // enabled, SourceSelection opens limited to notification sources. In any other case no
    // settings item is added.
    Intent i = null;
    if (PLUtil.isLoggedIn()
        && PLUtil.getSetting("can_configure_alerts", false)) {
      i = new Intent(this, Settings.class);
      i.putExtra("fromInbox", true);
    } else if (PLUtil.isPublicInfoEnabled()) {
      i = new Intent(this, SourceSelection.class);
      i.putExtra("types",
          EnumSet.of(SourceSelection.SourceType.NOTIFICATIONS));
    }
    if (i != null) {
      i.putExtra("title", getString(R.string.setup_notifications));
      menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE,
          R.string.Settings).setIcon(R.drawable.ic_menu_preferences)
          .setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.ab_refresh:
        reloadInbox();
        return true;
      case R.id.ab_settings:
        startActivity(item.getIntent());
        return true;
      case R.id.ab_edit:
        // A second tap on edit leaves editing mode, first asking for confirmation if any rows are
        // ticked.
        if (editing) {
          if (toBeDeleted.size() > 0) {
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.are_you_sure)
                .setMessage(toBeDeleted.size() == 1
                    ? R.string.delete_notification_confirmation_message
                    : R.string.delete_notifications_confirmation_message)
                .setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Alert rows are deleted only through the server. Message rows are collected for a
                // local soft delete, and are deleted on the server only when not anonymous, so
                // anonymous messages are just marked deleted in the database.
                HashSet<Integer> idsToDelete = new HashSet<Integer>();
                for (final ContentValues contentValues : toBeDeleted) {
                  if (contentValues.getAsString("alertType") != null) {
                    PLUtil.Load(new Runnable() {
                      public void run() {
                        Api.AlertTypeDelete(
                            contentValues.getAsString("alertType"));
                      }
                    });
                  } else {
                    idsToDelete.add(contentValues.getAsInteger("_id"));
                    if (contentValues.getAsInteger("anonymous") == 0) {
                      PLUtil.Load(new Runnable() {
                        public void run() {
                          Api.InboxMessageDelete(contentValues
                              .getAsInteger("_id"));
                        }
                      });
                    }
                  }
                  mInboxAdapter.remove(contentValues);
                }
                // All ticked messages are marked deleted=1 in a single UPDATE, which keeps them
                // out of getInboxQuery's results on later loads.
                if (idsToDelete.size() != 0) {
                  ContentValues cv = new ContentValues();
                  cv.put("deleted", 1);
                  DataModel.UpdateInDB("Message", cv,
                      "_id IN ("
                      + PLUtil.join(idsToDelete) + ")");
                }
                cancelEditing();
              }
            }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    cancelEditing();
                  }
                }).create().show();
          } else {
            cancelEditing();
          }
        } else {
          // Entering editing mode turns the icon into a delete icon and redraws rows so their
          // checkboxes appear.
          item.setIcon(R.drawable.ic_menu_delete);
          editing = true;
          mInboxAdapter.notifyDataSetChanged();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if ((requestCode == REQUEST_INBOX_DETAIL
        || requestCode == REQUEST_ALERT_DETAIL)
        && data != null) {
      // A null adapter means the first load has not finished, so the whole list is reloaded
      // instead of patched.
      if (mInboxAdapter == null) {
        reloadInbox();
      } else {
        // The indices returned count from the first message row, so the offset turns them into
        // adapter positions. For example, with an alerts header, two alert rows and an inbox
        // header, the offset is 4, and read index 0 marks position 4.
        int offset = getInboxOffset();
        ArrayList<Integer> readIndices = (ArrayList<Integer>)data.
            getSerializableExtra("readIndices");
        if (readIndices != null) {
          for (Integer index : readIndices) {
            ContentValues cv = mInboxAdapter.getItem(
                index + offset);
            cv.put("read", 1);
          }
          mInboxAdapter.notifyDataSetChanged();
        }
        // -1 means the detail screen deleted nothing.
        Integer deletedRow = data.getIntExtra("deletedIndex", -1);
        if (deletedRow != -1) {
          mInboxAdapter.remove(mInboxAdapter.getItem(deletedRow + offset));
          mInboxAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Alert rows are told apart from message rows by having an alertType.
    ContentValues cv = (ContentValues)mRows.get(position);
    if (!editing) {
      if (cv.getAsString("alertType") != null) {
        Intent i = new Intent(this, AlertList.class);
        i.putExtra("alertType", cv.getAsString("alertType"));
        startActivityForResult(i, Inbox.REQUEST_ALERT_DETAIL);
        // The unviewed count is reset to 0 locally as soon as the alert list opens.
        cv.put("unviewedCount", 0);
        mInboxAdapter.notifyDataSetChanged();
      } else {
        Intent i = new Intent(this, MessageViewPager.class);
        i.putExtra("id", cv.getAsInteger("_id"));
        startActivityForResult(i, Inbox.REQUEST_INBOX_DETAIL);
      }
    } else {
      // In editing mode a tap toggles both the checkbox and the row's membership in toBeDeleted.
      Tag t = ((Tag)v.getTag());
      if (t.selected.isChecked()) {
        t.selected.setChecked(false);
        toBeDeleted.remove(cv);
      } else {
        t.selected.setChecked(true);
        toBeDeleted.add(cv);
      }
    }
  }

  public void cancelEditing() {
    // Does nothing when not editing. mEditMenuItem is set, because editing is only turned on
    // through that item.
    if (editing) {
      toBeDeleted.clear();
      mEditMenuItem.setIcon(R.drawable.ic_menu_edit);
      editing = false;
      mInboxAdapter.notifyDataSetChanged();
    }
  }

  private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Inbox.this.reloadInbox();
    }
  }

  public void reloadInbox() {
    // Requests that arrive while a load is running are dropped rather than queued.
    if (mLoadInboxTask.getStatus() != AsyncTask.Status.RUNNING) {
      if (mRefreshMenuItem != null)
        mRefreshMenuItem.setActionView(R.layout.abs_refresh);
      PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
      mLoadInboxTask = new LoadInboxTask();
      mLoadInboxTask.execute(new Void[0]);
    }
  }

  public static String getInboxQuery() {
    // Soft-deleted messages are hidden, logged-out users see only anonymous messages, and the
    // newest messages come first.
    String query = "SELECT * FROM Message WHERE deleted = 0";
    if (!PLUtil.isLoggedIn())
      query += " AND anonymous = 1";
    query += " ORDER BY date DESC";
    return query;
  }

  public ArrayList getInboxRows() {
    ArrayList items = new ArrayList();
    // The alerts section is built only for logged-in users allowed to configure alerts.
    if (PLUtil.isLoggedIn()
        && PLUtil.getSetting("can_configure_alerts", false)) {
      ContentValues cv = new ContentValues();
      cv.put("key_type", TYPE_HEADER);
      cv.put("key_title", PLApplication.getContext().
          getString(R.string.alerts));
      items.add(cv);
      // Alert rows are fetched only when the alerts count is stale; otherwise the section is just
      // its header plus the "no alerts" row.
      if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERTS_COUNT)) {
        try {
          JSONObject alertsObject = Api.AlertsCountGet();
          if (alertsObject == null)
            throw new JSONException("Alerts JSONArray was null.");
          JSONArray alerts = alertsObject.getJSONArray("alertDetail"); 
          for (int i=0;i<alerts.length();i++) {
            JSONObject alert = alerts.getJSONObject(i);
            ContentValues alertCv = new ContentValues();
            alertCv.put("key_type", TYPE_ALERT);
            alertCv.put("alertType", alert.getString("alertType"));
            alertCv.put("description", alert.getString("description"));
            alertCv.put("unviewedCount", alert.getString("unviewedCount"));
              items.add(alertCv);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            ContentValues errorCv = new ContentValues();
            errorCv.put("key_type", TYPE_EMPTY);
            errorCv.put("key_title", PLApplication.getContext().
                getString(R.string.unable_to_retrieve,
                PLApplication.getContext().
                getString(R.string.academic_alerts)));
            items.add(errorCv);
          }
        }
        // A size of 1 means only the alerts header was added: no alert rows and no error row.
        if (items.size() == 1) {
          ContentValues emptyCv = new ContentValues();
          emptyCv.put("key_type", TYPE_EMPTY);
          emptyCv.put("key_title", PLApplication.getContext().
              getString(R.string.no_alerts));
          items.add(emptyCv);
        }
    }
    // A failed inbox update still shows the cached messages, with an error row above them.
    Boolean updated = DataModel.UpdateInbox();
    Cursor c= DataModel.SelectFromDB(getInboxQuery());
    // The inbox header and its empty row appear only when an alerts section exists; otherwise
    // message rows start at position 0 and the list's own empty text covers no messages.
    if (items.size() != 0) {
      ContentValues cv = new ContentValues();
      cv.put("key_type", TYPE_HEADER);
      cv.put("key_title", PLApplication.getContext().getString(R.string.inbox));
      items.add(cv);
      if (c.getCount() == 0) {
        ContentValues emptyCv = new ContentValues();
        emptyCv.put("key_type", TYPE_EMPTY);
        emptyCv.put("key_title", PLApplication.getContext().
            getString(R.string.no_messages));
        items.add(emptyCv);
      }
    }
    if (!updated) {
      ContentValues cv = new ContentValues();
      cv.put("key_type", TYPE_EMPTY);
      cv.put("key_title", PLApplication.getContext().
          getString(R.string.unable_to_retrieve,
          PLApplication.getContext().getString(R.string.new_messages)));
      items.add(cv);
    }
    // Each database row keeps all its columns and is tagged TYPE_MESSAGE.
    while (c.moveToNext()) {
      ContentValues cv = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(c,cv);
      cv.put("key_type", TYPE_MESSAGE);
      items.add(cv);
    }
    c.close();
    return items;
  }

  public int getInboxOffset() {
    // The first row with a subject is the first message row; alert, header and empty rows have
    // none. Returns 0 when no such row exists.
    for (int i=0; i < mInboxAdapter.getCount(); i++) {
      Object item = mInboxAdapter.getItem(i);
      if (ContentValues.class.isInstance(item) &&
          ((ContentValues)item).getAsString("subject") != null) {
        return i;
      }
    }
    return 0;
  }

  /**
   * View type ids for rows; TYPE_COUNT must stay greater than each of them.
   */
  private final static int TYPE_HEADER = 0;
  private final static int TYPE_EMPTY = 1;
  private final static int TYPE_ALERT = 2;
  private final static int TYPE_MESSAGE = 3;
  private final static int TYPE_COUNT = 4;
}
