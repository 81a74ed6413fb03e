/*
 * Runs the sign-in screen, with Google and Facebook sign-in shown only when their settings are on.
 * Google goes from an account chooser to an AccountManager token, or to a web view whose auth code
 * GetAuthTokenTask exchanges for a token. Facebook goes through fb.authorize, whose result
 * onActivityResult passes back to the SDK. Both end in ThirdPartyLoginTask, which yields an error,
 * one account, or several accounts for a chooser dialog. A chosen account goes through
 * setAccountData and GetUserData to processSuccessfulLogin. Each task sets the inherited
 * loadingDialog's cancel listener in onPreExecute and clears it in onPostExecute.
 */
package net.dorrilin.rowland;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;

import net.dorrilin.common.LoginBase;
import net.dorrilin.common.PLLog;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends LoginBase {

	/**
	 * Request codes that onActivityResult switches on; REQUEST_CODE_FACEBOOK is also passed to
	 * fb.authorize so that the Facebook result comes back under it.
	 */
	public static final int REQUEST_CODE_FACEBOOK = 32665, REQUEST_CODE_GOOGLE_NORMAL = 46645, REQUEST_CODE_GOOGLE_WEBVIEW = 445;
	/**
	 * Null until facebookLogin runs; onActivityResult and ThirdPartyLoginTask both read this
	 * instance, so they depend on facebookLogin having run first.
	 */
	private Facebook fb;
    /**
     * Kept so thirdPartyAccountSelected can close the chooser once a row is tapped.
     */
    private AlertDialog accountChooserDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);

        // Prefills the username with the stored login ID, but only when validateString accepts it.
        String username = PLUtil.getLoginID();
        if (PLUtil.validateString(username)) {
            usernameField.setText(username);
        }

        // Both settings default to false, so the third-party section stays in its layout state
        // unless one is enabled; each button is then made visible on its own.
        boolean google, facebook;
        google = PLUtil.getSetting("googleLogin", false);
        facebook = PLUtil.getSetting("facebookLogin", false);

        View all3rdParty = findViewById(R.id.third_party_options);
        if (google || facebook) {
            all3rdParty.setVisibility(View.VISIBLE);
            if (google) {
                all3rdParty.findViewById(R.id.login_google).setVisibility(View.VISIBLE);
            }
            if (facebook) {
                all3rdParty.findViewById(R.id.login_facebook).setVisibility(View.VISIBLE);
            }
        }

        final Button loginButton = (Button) findViewById(R.id.loginButton);

		// Pressing Done on the keyboard in the password field clicks the login button; returning
		// false leaves the event unconsumed.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					loginButton.performClick();
				}
				return false;
			}
		});


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With public info enabled or a branded app, the base menu setup is skipped and true is
        // returned.
        if (PLUtil.isPublicInfoEnabled() || PLUtil.isBranded()) {
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Either the change-district item, or Up when neither public info nor branding is on,
        // drops the stored district settings. It then reopens ChooseDistrict above a cleared back
        // stack and finishes this screen.
        if (item.getItemId() == R.id.menu_change_district ||
                (item.getItemId() == android.R.id.home && !PLUtil.isPublicInfoEnabled() && !PLUtil.isBranded())) {
            net.dorrilin.common.PLUtil.deleteSetting("virtual_host");
            net.dorrilin.common.PLUtil.deleteSetting("org_name");
            net.dorrilin.common.PLUtil.deleteSetting("tipline_category");
            Intent i = new Intent(this, ChooseDistrict.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Returns null when the login is accepted, or a message to show when it is not.
	 */
	@Override
	protected String processSuccessfulLogin(JSONObject root) {
		String result = null;
		// A missing canLoginToCommunityApp reads as false, so the refusal path runs unless login
		// is forced. Example: roleTypes ["PARENT","ADMIN"] gives no_access_admin, ["PARENT"] gives
		// no_access, and no roleTypes array gives invalid_login_info.
		if (!root.optBoolean("canLoginToCommunityApp") && !PLUtil.isLoginForced()) {
			JSONArray roleTypes = root.optJSONArray("roleTypes");
			if (roleTypes != null) {
				Boolean userIsAdmin = false;
				for (int i = 0; i < roleTypes.length(); i++) {
					if ("ADMIN".equals(roleTypes.optString(i))) {
						userIsAdmin = true;
					}
				}
				if (userIsAdmin) {
					result = getString(R.string.no_access_admin);
				} else {
					result = getString(R.string.no_access);
				}
			} else {
				result = getString(R.string.invalid_login_info);
			}
		} else {
			// A message from the base class is returned before any setting below is changed.
			result = super.processSuccessfulLogin(root);
			if (result != null) {
				return result;
			}

			JSONObject permissions = root.optJSONObject("permissions");
		
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
			// Stores whether the user may add, edit or remove addresses, taken from the
			// permissions object.
			PLUtil.addSetting("editAddress", permissions.optBoolean("addEditRemoveMyAddresses"));
			PLUtil.setMyAccountID(root.optInt("accountID"));
				
			PLUtil.Load(new Runnable() { public void run() {
				 Api.GcmTokenRegister();
			}});
			// HomeScreen is started only when the fromHome extra is absent or false; this screen
			// finishes either way.
			if (!getIntent().getBooleanExtra("fromHome", false)) {
				Intent i = new Intent(this, HomeScreen.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			finish();
		}
		return result;
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful web view returns an auth code that GetAuthTokenTask exchanges off the
            // main thread. Any other result, such as backing out, reopens the account chooser.
            case REQUEST_CODE_GOOGLE_WEBVIEW:
                if (resultCode == RESULT_OK) {
                    new GetAuthTokenTask().execute(data.getStringExtra("auth_code"));
                    break;
                }
                else {
                    // Go back to the account chooser
                    Intent i = new Intent(this, GoogleAccountChooser.class);
                    startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
                    break;
                }
            case REQUEST_CODE_GOOGLE_NORMAL:
                // Result code 1: the user asked to log in with another account
                if (resultCode == 1) {
                    Intent i = new Intent(this, GoogleLoginWebView.class);
                    i.putExtra("title", getString(R.string.login_with_google));
                    startActivityForResult(i, REQUEST_CODE_GOOGLE_WEBVIEW);
                }
                else if (resultCode == RESULT_OK) {
                    Account account = data.getParcelableExtra("account");

                    // Invalidates the last stored token so that getAuthToken does not hand back a
                    // cached one; "" is used when none was stored.
                    AccountManager.get(this).invalidateAuthToken("com.google", PLUtil.getSetting("google_token", ""));

                    // Requests profile and email scopes for the chosen account. The callback is
                    // given no handler, so it runs on the main thread, where showing dialogs and
                    // starting tasks is allowed.
                    AccountManager.get(this).getAuthToken(
                            account,
                            "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email",
                            new Bundle(),                        // Authenticator-specific options
                            this,
                            new AccountManagerCallback<Bundle>() {
                                @Override
                                public void run(AccountManagerFuture<Bundle> future) {
                                    Bundle result = null;
                                    // Any of the three failures is only logged and leaves result
                                    // null, which leads to the generic error dialog.
                                    try {
                                        result = future.getResult();
                                    } catch (OperationCanceledException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (AuthenticatorException e) {
                                        e.printStackTrace();
                                    }

                                    if (result == null) {
                                        showErrorDialog(getString(R.string.error));
                                    }
                                    else if (result.containsKey(AccountManager.KEY_INTENT)) {
                                        Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
                                        startActivityForResult(intent, 0);
                                    }
                                    else if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                        String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                                        // Saved so that the next Google sign-in can invalidate it
                                        // first.
                                        PLUtil.addSetting("google_token", authToken);
                                        new ThirdPartyLoginTask().execute("GOOGLE", authToken);
                                    }
                                    else {
                                        showErrorDialog(getString(R.string.error_logging_in));
                                    }
                                }
                            },
                            null);
                }
                break;
            case REQUEST_CODE_FACEBOOK:
                // Hands the result to the SDK, which then calls one of the listener methods in
                // facebookLogin.
                fb.authorizeCallback(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Creates a new Facebook instance on every tap and asks for the email permission; the outcome
     * arrives through onActivityResult under REQUEST_CODE_FACEBOOK.
     */
    public void facebookLogin(View v) {
        fb = new Facebook("YOUR_FACEBOOK_APP_ID");
        fb.authorize(this, new String[]{"email"}, REQUEST_CODE_FACEBOOK, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // No token is passed here; ThirdPartyLoginTask reads it from fb.
                new ThirdPartyLoginTask().execute("FACEBOOK");
            }

            @Override
            public void onFacebookError(FacebookError e) {
                // SDK errors and dialog errors show the same message.
                PLUtil.getAlertDialogBuilder(Login.this)
                        .setTitle(R.string.error)
                        .setMessage("Facebook is currently unavailable. Please choose another method or try again later.")
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onError(DialogError e) {
                PLUtil.getAlertDialogBuilder(Login.this)
                        .setTitle(R.string.error)
                        .setMessage("Facebook is currently unavailable. Please choose another method or try again later.")
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onCancel() {
                // A cancel is only logged; no dialog is shown.
                PLLog.error("FACEBOOK LOGIN CANCELLED!!!!");
            }
        });
    }

    public void googleLogin(View v) {
        Intent i = new Intent(this, GoogleAccountChooser.class);
        startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
    }

    /**
     * Each chooser row's container carries its account JSONObject as the tag set in
     * showAccountSelectionDialog.
     */
    public void thirdPartyAccountSelected(View v) {
        if (accountChooserDialog != null) {
            accountChooserDialog.dismiss();
        }

        JSONObject account = (JSONObject) v.getTag();
        setAccountData(account);
    }

    /**
     * The token and login ID are stored before GetUserData starts. If its loading dialog is
     * cancelled, or the account is refused, they are cleared again.
     */
    public void setAccountData(JSONObject account) {
        // optString yields "" when a key is missing, so an empty token or ID is stored rather than
        // null.
        PLUtil.setAuthToken(account.optString("token"));
        PLUtil.setLoginID(account.optString("myID"));
        new GetUserData().execute();
    }

    public void showAccountSelectionDialog(JSONArray accounts, String type) {
        // Hides the loading dialog left open by ThirdPartyLoginTask so the chooser is visible.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        ViewGroup accountSelectionView = (ViewGroup) PLUtil.inflate(R.layout.third_party_account_selection, null);
        ((TextView) accountSelectionView.findViewById(R.id.third_party_note)).setText(getString(R.string.third_party_multiple_account_chooser_description, type));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            // Entries that are not objects are skipped, so the chooser can show fewer rows than
            // the array holds.
            if (account != null) {
                View v = PLUtil.inflate(this, R.layout.list_row_3rd_party_login, accountSelectionView);
                View container = v.findViewById(R.id.content);
                container.setTag(account);
                ((TextView) container.findViewById(R.id.account_name)).setText(account.optString("name"));
                ((TextView) container.findViewById(R.id.account_role)).setText(account.optString("roleType"));
                // Each organisation name becomes one secondary text line appended under the
                // account's name and role.
                JSONArray orgs = account.optJSONArray("orgNames");
                for (int j = 0; j < orgs.length(); j++) {
                    TextView o = (TextView) PLUtil.inflate(R.layout.text_secondary, (ViewGroup) v);
                    o.setText(orgs.optString(j));
                    ((ViewGroup) container).addView(o);
                }
                ((ViewGroup) accountSelectionView.getChildAt(0)).addView(v);
            }
        }

        accountChooserDialog = PLUtil.getAlertDialogBuilder(this)
                .setTitle(getString(R.string.choose_an_account))
                .setView(accountSelectionView)
                .create();
        accountChooserDialog.show();
    }

    /**
     * Turns a web view auth code into an access token, then starts the Google login with it.
     */
    private class GetAuthTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            JSONObject response = Api.GoogleTokenExchange(strings[0]);
            // No response, or one without access_token, counts as failure and produces an error dialog.
            if (response != null && response.has("access_token")) {
                return response.optString("access_token");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                new ThirdPartyLoginTask().execute("GOOGLE", s);
            }
            else {
                showErrorDialog(getString(R.string.error_logging_in));
            }
        }
    }

    /**
     * Fetches the signed-in user's data with the credentials stored by setAccountData, then passes
     * it to processSuccessfulLogin.
     */
    private class GetUserData extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the loading dialog clears the stored credentials as well as
                    // stopping the task.
                    PLUtil.setAuthToken(null);
                    PLUtil.setLoginID(null);
                    cancel(true);
                    dialogInterface.dismiss();
                }
            });
            // The dialog may already be open from ThirdPartyLoginTask when a single account was
            // returned, so it is shown only if hidden.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return Api.UserGet();

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Detached so that a later cancel of the shared dialog does not clear credentials for
            // a login that has already completed.
            loadingDialog.setOnCancelListener(null);
            if (jsonObject != null) {
                // A refusal (no community-app access) is shown, and drops the credentials that
                // setAccountData stored, as a cancel does.
                String error = processSuccessfulLogin(jsonObject);
                if (error != null) {
                    PLUtil.setAuthToken(null);
                    PLUtil.setLoginID(null);
                    showErrorDialog(error);
                }
            }
            else {
                showErrorDialog(getString(R.string.loading_error));
            }
        }
    }

    /**
     * Signs in to the server with a Facebook or Google token. The result is a String error
     * message, a JSONObject for one account, or a JSONArray when there are several.
     */
    private class ThirdPartyLoginTask extends AsyncTask<String, Void, Object> {
        /**
         * Set in doInBackground and read in onPostExecute as the provider name in the chooser's
         * description text.
         */
        String type;
        @Override
        protected void onPreExecute() {
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                    dialogInterface.dismiss();
                }
            });
            // Shown unconditionally; onPostExecute leaves it open, and the next step either closes
            // it or reuses it.
            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(String... parameters) {
            JSONObject response = null;
            if ("FACEBOOK".equals(parameters[0])) {
                String token = fb.getAccessToken();
                type = "Facebook";
                response = Api.FacebookLogin(token);
                // Facebook's web cookies are cleared after the server call.
                Util.clearCookies(Login.this);
            }
            else if ("GOOGLE".equals(parameters[0])) {
                String token = parameters[1];
                type = "Google";
                response = Api.GoogleLogin(token);
            }


            // Example: a SUCCESS array of two accounts is returned whole for the chooser, while
            // one account is returned as its object. An empty array gives null from
            // optJSONObject(0).
            if (response == null) {
                return getString(R.string.error_logging_in);
            }
            else if (response.has("ERROR")) {
                return response.optString("ERROR");
            }
            else {
                JSONArray array = response.optJSONArray("SUCCESS");
                if (array.length() > 1) {
                    return array;
                } else {
                    return array.optJSONObject(0);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            loadingDialog.setOnCancelListener(null);
            String errorMsg = null;
            // Null, including the empty SUCCESS case, is reported as a loading error.
            if (result == null) {
                errorMsg = getString(R.string.loading_error);
            }
            else if (result instanceof String) {
                errorMsg = (String) result;
            }
            else if (result instanceof JSONObject) {
                // One account goes straight on to GetUserData, with the loading dialog still open.
                setAccountData((JSONObject) result);
            }
            else if (result instanceof JSONArray) {
                JSONArray accounts = (JSONArray) result;
                // Several accounts are shown in a chooser; the user's tap continues through
                // thirdPartyAccountSelected.
                showAccountSelectionDialog(accounts, type);
            }
            if (errorMsg != null) {
                showErrorDialog(errorMsg);
            }
        }
    }
}
