/*
 * Stand-in for the Facebook sign-in client (the served SDKs lack Util.clearCookies, which the app
 * calls). authorize() asks for the sign-in as an activity result with the given request code; the
 * host answers it (RESULT_OK with an "access_token" extra, or RESULT_CANCELED), and
 * authorizeCallback() hands that answer to the listener.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	public static final String TOKEN = "access_token";
	static final String ACTION_SIGN_IN = "com.facebook.android.SIGN_IN";

	private final String appId;
	private String accessToken;
	private DialogListener listener;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", permissions);
		activity.startActivityForResult(intent, activityCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(TOKEN)) {
			accessToken = data.getStringExtra(TOKEN);
			listener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onFacebookError(new FacebookError("No access token"));
		} else {
			listener.onCancel();
		}
	}

	public String getAccessToken() {
		return accessToken;
	}
}
