/*
 * Base login screen. attemptLogin checks both fields and starts a BasicLoginTask, which shows a
 * cancellable progress dialog and calls the login API off the UI thread. The task returns a
 * JSONObject for the user or an error string. onPostExecute shows strings in an error dialog and
 * passes the user to processSuccessfulLogin, which stores the account ID and token and broadcasts
 * BROADCAST_LOG_IN. A new attempt cancels the previous task, and onDestroy cancels a running one
 * and detaches the dialog.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.model.Data;

import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.json.JSONObject;

public class LoginBase extends PLActivity {

	/**
	 * Both must be set before attemptLogin runs, and passwordField before processSuccessfulLogin.
	 */
	protected EditText usernameField, passwordField;
	protected BasicLoginTask basicLoginTask;
	protected ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A caller can pass hideBack to remove up navigation from this screen.
		if (getIntent().getBooleanExtra("hideBack", false)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
		if (PLUtil.validateString(PLUtil.getOrgName()))
			setTitle(PLUtil.getOrgName());
		// Back cancels the dialog but touches outside it don't; onPreExecute ties that cancel to
		// the running task.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.abs__progress_medium_holo));
		loadingDialog.setMessage(getString(R.string.logging_in));
	}

	@Override
	protected void onDestroy() {
		// With cancel(false), doInBackground may finish, but onPostExecute is skipped, so the
		// dismissed dialog is not touched again.
		if (basicLoginTask != null && basicLoginTask.getStatus() == AsyncTask.Status.RUNNING)
			basicLoginTask.cancel(false);

		if (loadingDialog != null) {
			// Clearing the listener drops the dialog's reference to the task before dismissal.
			loadingDialog.setOnCancelListener(null);
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, R.id.menu_change_district, 0, R.string.change_district).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public void attemptLogin(View v) {
		String user = usernameField.getText().toString();
		String password = passwordField.getText().toString();

		// Cancelling the earlier task first means a late result from it never reaches
		// onPostExecute.
		if (PLUtil.validateString(user) && PLUtil.validateString(password)) {
			if (basicLoginTask != null)
				basicLoginTask.cancel(false);
			basicLoginTask = new BasicLoginTask();
			basicLoginTask.execute(user, password);
		} else
			showErrorDialog(getString(R.string.Please_provide_login_info));
	}

	protected void showErrorDialog(String errorMessage) {
		// Dismissed first, because this is also called from onPostExecute paths while the loading
		// state is ending.
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		PLUtil.getAlertDialogBuilder(LoginBase.this).setTitle(R.string.error).setMessage(errorMessage)
				.setNegativeButton(android.R.string.ok, null).show();
	}

	protected class BasicLoginTask extends AsyncTask<String, Void, Object> {

		@Override
		protected void onPreExecute() {
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Backing out of the dialog cancels the task, so its result is dropped.
					cancel(false);
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... userInfo) {
			Object result;
			try {
				// Outside the K12 market the virtual host must be reachable, and its anonymous
				// organization info is processed before the login call; an unreachable host
				// returns a message directly.
				if (!PLUtil.isK12Market()) {
					if (!PLUtil.isHostReachable(PLUtil.getVirtualHost()))
						return "Unable to contact virtual host. Please check the host and try again.";
					else
						Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
				}
				result = Api.UserGet(userInfo[0], userInfo[1]);
				// If cancelled during UserGet, the login ID is not stored and control falls
				// through to loading_error, which onPostExecute never receives.
				if (!isCancelled()) {
					PLUtil.setLoginID(userInfo[0]);
					return result;
				}
			} catch (InvalidCredentialsException e) {
				return getString(R.string.invalid_login_info);
			} catch (HttpException e) {
				e.printStackTrace();
			}
			result = getString(R.string.loading_error);
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String errorMessage = null;
			// A null result also becomes loading_error, and any result that is not a String is
			// cast to JSONObject.
			if (result == null)
				errorMessage = getString(R.string.loading_error);
			else if (result instanceof String)
				errorMessage = (String) result;
			else
				errorMessage = processSuccessfulLogin((JSONObject) result);
			// A null return from processSuccessfulLogin means success, and any other value is
			// shown as an error, which lets an override reject the login.
			if (errorMessage != null)
				showErrorDialog(errorMessage);
		}
	}

	protected String processSuccessfulLogin(JSONObject user) {
		// optInt gives 0 when accountID is missing, and the token is stored only when its key
		// exists.
		PLUtil.setMyAccountID(user.optInt("accountID"));
		if (user.has("token"))
			PLUtil.setAuthToken(user.optString("token"));
		passwordField.clearFocus();
		PLUtil.updateKeyboardVisibility(passwordField);
		LocalBroadcastManager.getInstance(LoginBase.this).sendBroadcast(new Intent("BROADCAST_LOG_IN"));
		return null;
	}

}
