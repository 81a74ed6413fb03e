/*
 * List screen for one type of alert, chosen by the "alertType" extra, which also picks the title.
 * LoadAlertsTask shows the loading view, fetches that type's alerts and turns each into a
 * ContentValues row. It then installs AlertListAdapter, shows the content, and passes PLUtil.Load
 * a call that marks the type as read. The adapter picks one of four row layouts according to
 * whether the alert is the user's own and whether it concerns an assignment.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLListActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLListActivity {
	private AlertListAdapter mAlertListAdapter;
	private LoadAlertsTask mLoadAlertsTask;
	private String mAlertType;
	private ViewSwitcher mViewSwitcher;
	private MenuItem mSearchMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		mViewSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
		initialize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the running fetch, and once the task is cancelled
		// onPostExecute does not run.
		if (mLoadAlertsTask != null)
			mLoadAlertsTask.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId())
		{
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	private void initialize() {
		mAlertType = getIntent().getStringExtra("alertType");
		// An unknown or missing type leaves the title empty.
		String title = "";
		if ("ClassGradeUpdate".equals(mAlertType)) {
			title = getString(R.string.alert_description_class_grade_update);
		}
		else if ("AssignmentUpdate".equals(mAlertType)) {
			title = getString(R.string.alert_description_assignment_update);
		}
		else if ("MissingAssignment".equals(mAlertType)) {
			title = getString(R.string.alert_description_missing_assignment);
		}
		else if ("LowAssignmentScore".equals(mAlertType)) {
			title = getString(R.string.alert_description_low_score);
		}
		else if ("ClassGradeDropped".equals(mAlertType)) {
			title = getString(R.string.alert_description_class_grade_drop);
		}

		setTitle(title);

		mLoadAlertsTask = new LoadAlertsTask();
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool keeps this load
		// from queueing behind other tasks; older versions already run execute in parallel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mLoadAlertsTask.execute();

		} else {
			mLoadAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	class AlertListAdapter extends ArrayAdapter {
		ArrayList<Object> rows;

		public AlertListAdapter(List<Object> alerts) {
			// The -1 resource is never inflated because getView builds every row itself.
			super(AlertList.this, -1, alerts);
			rows = new ArrayList<Object>();
			rows.addAll(alerts);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ContentValues cv = (ContentValues)getItem(i);

			// Alerts without a student id were stored as 0.
			boolean isMe = PLUtil.getMyAccountID() == cv.getAsInteger("studentAccountID");
			boolean isAssignment = cv.getAsInteger("isAssignment") == 1;

			if (view == null) {
				LayoutInflater inflater = PLUtil.GetInflater();
				int layoutResId;
				// Own alerts drop the student line. Own without an assignment uses one detail
				// line; own with an assignment, or another student's without one, uses two;
				// another student's with an assignment uses three.
				if (isMe) {
					layoutResId = isAssignment ? R.layout.list_row_two_detail : R.layout.list_row_one_detail;
				}
				else {
					layoutResId = isAssignment ? R.layout.list_row_three_detail : R.layout.list_row_two_detail;
				}
				view = inflater.inflate(layoutResId, viewGroup, false);

				final ViewHolder vh = new ViewHolder();
				vh.courseName = (TextView)view.findViewById(R.id.first_text);
				if (isAssignment) {
					vh.assignmentName = (TextView)view.findViewById(R.id.second_text);
				}
				if (!isMe) {
					// The student name takes the last text line: the third with an assignment, the
					// second without.
					vh.studentName = (TextView)view.findViewById(isAssignment ? R.id.third_text : R.id.second_text);
				}
				vh.score = (TextView)view.findViewById(R.id.detail_text);

				view.setTag(vh);
			}

			ViewHolder vh = (ViewHolder)view.getTag();
			if (vh.studentName != null)
				vh.studentName.setText(cv.getAsString("studentName"));
			vh.courseName.setText(cv.getAsString("courseName"));
			if (vh.assignmentName != null) {
				// An assignment row with no description hides its middle line.
				if (PLUtil.validateString(cv.getAsString("description"))) {
					vh.assignmentName.setVisibility(View.VISIBLE);
					vh.assignmentName.setText(cv.getAsString("description"));
				}
				else {

					vh.assignmentName.setVisibility(View.GONE);
				}
			}
			String score;
			if (isAssignment) {
				// Assignments show the score, falling back to the grade; other alerts show the
				// display grade; an empty result hides the detail text.
				score = PLUtil.validateString(cv.getAsString("score")) ? cv.getAsString("score") : cv.getAsString("grade");
			}
			else {
				score = cv.getAsString("gradeDisplay");
			}
			if (PLUtil.validateString(score)) {
				vh.score.setVisibility(View.VISIBLE);
				vh.score.setText(score);
			}
			else {
				vh.score.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * One view type per layout and holder: own or someone else's alert, with or without an
		 * assignment. A recycled row view then always has the holder its row needs.
		 */
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int i) {
			ContentValues cv = (ContentValues)getItem(i);
			// Example: another student's assignment alert gives 2 + 1 = 3, and the user's own
			// non-assignment alert gives 0 + 0 = 0.
			return (PLUtil.getMyAccountID() == cv.getAsInteger("studentAccountID") ? 0 : 2) + cv.getAsInteger("isAssignment");
		}

		private class ViewHolder {
			TextView studentName;
			TextView courseName;
			TextView assignmentName;
			TextView score;
		}
	}

	private class LoadAlertsTask extends AsyncTask<Void,Void,List<Object>> {
		@Override
		protected void onPreExecute() {
			mViewSwitcher.setDisplayedChild(Constants.CHILD_LOADING);
		}

		@Override
		protected List<Object> doInBackground(Void... s) {
			ArrayList<Object> rows = new ArrayList<Object>();
			JSONObject root = Api.AlertsGet(mAlertType);
			if (root != null) {
				try {
					// Alerts sit under "alerts", keyed by the requested type name; a parse error
					// ends the loop and keeps the rows added so far, which may be none.
					JSONArray alerts = root.getJSONObject("alerts").getJSONArray(mAlertType);
					for (int i = 0; i < alerts.length(); i++) {
						JSONObject alert = alerts.getJSONObject(i);
						ContentValues cv = new ContentValues();
						cv.put("studentName", alert.optString("studentName"));
						cv.put("courseName", alert.optString("courseName"));
						// Stored as 1 or 0 so getItemViewType can add it to the base type.
						cv.put("isAssignment", alert.optBoolean("isAssignment", false) ? 1 : 0);
						cv.put("description", alert.optString("description"));
						cv.put("grade", alert.optString("grade"));
						cv.put("gradeDisplay", alert.optString("gradeDisplay"));
						cv.put("score", alert.optString("score"));
						cv.put("studentAccountID", alert.optInt("studentAccountID"));
						rows.add(cv);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The adapter reaches onPostExecute through the field rather than through the task's
			// result.
			mAlertListAdapter = new AlertListAdapter(rows);
			return null;
		}

		@Override
		protected void onPostExecute(List<Object> v) {
			setListAdapter(mAlertListAdapter);
			mViewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
			if (mSearchMenuItem != null)
				mSearchMenuItem.setVisible(true);
			// The type is marked read only after the list is displayed.
			PLUtil.Load(new Runnable() {
				@Override
				public void run() {
					Api.AlertsMarkAsRead(mAlertType);
				}
			});
		}
	}
}
