/*
 * Covers the Login activity and the app's launch routing under Robolectric, against the server run
 * by the class rule. Each test starts fresh with a district chosen; login starts Login with
 * whatever extras the caller sets, and assertLoggedInAs checks the stored account id, a changed
 * auth token, and that Login finished into HomeScreen. Google sign-in goes through googleChooser,
 * which answers the account chooser, and googleWebSignIn, which drives the web page by loading an
 * approval page that carries a code. Facebook's answer is fed in directly as a result intent.
 * Results from started activities are handed back with receiveResult, as the system would.
 */
package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

import java.util.List;

import net.dorrilin.common.PLApplication;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login: the start's routing by login need, password login, Google and Facebook sign-in, and the
 * change of district.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/** A district chosen as ChooseDistrict does: its host and its school info. */
	@Before
	public void district() {
		Host.freshStart();
		Host.district();
	}

	private Login login(Intent intent) throws Exception {
		return Host.start(intent.setClass(PLApplication.getContext(), Login.class));
	}

	private void assertLoggedInAs(int account, Login login) throws Exception {
		assertEquals(account, PLUtil.getMyAccountID());
		// "YOUR_DEFAULT_AUTH_TOKEN" is the value left when no login succeeds, as the refused
		// sign-in test shows, so a changed token means a session was stored.
		assertFalse(PLUtil.getAuthToken().equals("YOUR_DEFAULT_AUTH_TOKEN"));
		assertTrue(login.isFinishing());
		assertTrue(Host.follow(login) instanceof HomeScreen);
	}

	@Test
	public void startGoesToLoginOnlyWhenLoginIsNeeded() throws Exception {
		// With public information off, the app cannot open without an account, so launch routes to
		// Login with hideBack set.
		PLUtil.addSetting("publicInfoEnabled", false);
		Intent launch = Host.launchIntent();
		Activity screen = Host.follow(Host.start(launch));
		assertTrue(screen instanceof Login);
		assertTrue(screen.getIntent().getBooleanExtra("hideBack", false));
		assertEquals("Rowland Public Schools", screen.getTitle().toString());

		// With an account id stored, the same launch intent goes straight to the home screen.
		PLUtil.setMyAccountID(101);
		assertTrue(Host.follow(Host.start(launch)) instanceof HomeScreen);
	}

	@Test
	public void anObsoleteBuildIsSentToTheStore() throws Exception {
		android.content.Context app = PLApplication.getContext();
		// Sets the installed version code to 0, so the launch treats the build as obsolete.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		Activity splash = Host.start(Host.launchIntent());
		List<String> dialog = Host.dialogTexts();
		assertTrue(dialog.containsAll(List.of("Obsolete Version", "Exit", "Play Store")));
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The positive button opens the app's store page and finishes the splash screen.
		assertEquals("market://details?id=net.dorrilin.rowland", shadowOf(splash).getNextStartedActivity().getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void passwordLoginKeepsTheAccountAndOpensHome() throws Exception {
		Login login = login(new Intent());
		Host.logInOnScreen(login, "mgarcia", "Rowland2013");
		assertLoggedInAs(101, login);
		assertEquals("mgarcia", PLUtil.getLoginID());
	}

	@Test
	public void passwordLoginRefusals() throws Exception {
		Login login = login(new Intent());
		// Each case holds the login, the password and the name of the string resource whose text
		// the error dialog must show.
		String[][] cases = { { "", "", "Please_provide_login_info" }, { "mgarcia", "wrong", "invalid_login_info" },
				{ "lgarcia", "Student2013", "no_access" }, { "admin", "Admin2013", "no_access_admin" } };
		for (String[] c : cases) {
			Host.logInOnScreen(login, c[0], c[1]);
			// Looks up the resource by its name, so each case names its expected message directly.
			int message = login.getResources().getIdentifier(c[2], "string", login.getPackageName());
			assertEquals(List.of("Error", login.getString(message), "OK"), Host.dialogTexts());
			assertFalse(PLUtil.isLoggedIn());
		}
		// No refusal starts any activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Taps the Google button and answers the account chooser with the given row. */
	private Login googleChooser(String row) throws Exception {
		Login login = login(new Intent());
		login.findViewById(R.id.login_google).performClick();
		IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		// The shadow also records the request among plain started activities; this takes it off so
		// later follows do not pick it up.
		shadowOf(login).getNextStartedActivity();
		Activity chooser = Host.start(asked.intent);
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// Only laid-out children are searched. Each one whose texts include the row is clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(row)) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertTrue(chooser.isFinishing());
		shadowOf(login).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Host.settle();
		return login;
	}

	@Test
	public void googleSignInWithAnAccountOfTheDevice() throws Exception {
		Account maria = new Account("maria.garcia@gmail.example", "com.google");
		AccountManager accounts = AccountManager.get(PLApplication.getContext());
		shadowOf(accounts).addAccount(maria);
		// Stores a token for the profile and email scopes on the device account, so choosing it
		// yields a token without the web page.
		accounts.setAuthToken(maria,
				"oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", "ya29.garcia");
		Login login = googleChooser("maria.garcia@gmail.example");
		assertEquals("ya29.garcia", PLUtil.getSetting("google_token", ""));
		assertLoggedInAs(101, login);
	}

	/** "Other" opens Google's sign-in page; the host plays Google's answer, the page whose title holds the code. */
	private Login googleWebSignIn(String code) throws Exception {
		Login login = googleChooser("Other");
		IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).getNextStartedActivity();
		Activity page = Host.start(asked.intent);
		// The page's WebView is the first child of its content view.
		WebView browser = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(browser).getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/auth?response_type=code&client_id="));
		shadowOf(browser).performSuccessfulPageLoadClientCallbacks();
		browser.loadUrl("https://accounts.google.com/o/oauth2/approval#Success code=" + code);
		Host.settle();
		assertTrue(page.isFinishing());
		// Clears recorded dialogs, so the dialog read afterwards is one the login shows for its
		// answer.
		ShadowDialog.reset();
		shadowOf(login).receiveResult(asked.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Host.settle();
		return login;
	}

	@Test
	public void googleSignInWithAnotherAccountTradesTheCode() throws Exception {
		// Google accepts this code, but it is linked to no account in the district.
		Login login = googleWebSignIn("4/stranger-code");
		assertEquals("This Google account is not linked to an account at Rowland Public Schools.", Host.dialogTexts().get(1));
		assertFalse(PLUtil.isLoggedIn());
		// a code that Google refuses (expired or mistyped)
		googleWebSignIn("4/expired-code");
		assertEquals(login.getString(R.string.error_logging_in), Host.dialogTexts().get(1));

		// This code is linked to account 102.
		assertLoggedInAs(102, googleWebSignIn("4/carter-code"));
	}

	@Test
	public void facebookSignInLinkedToTwoAccountsAsksWhichOne() throws Exception {
		Login login = login(new Intent());
		login.findViewById(R.id.login_facebook).performClick();
		IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(Login.REQUEST_CODE_FACEBOOK, asked.requestCode);
		// Supplies the Facebook result directly with an access token, without Facebook's own
		// screen.
		shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb.garcia"));
		Host.settle();

		Dialog chooser = ShadowDialog.getLatestDialog();
		List<String> texts = Host.texts(chooser.getWindow().getDecorView());
		// The token is linked to two accounts, so a chooser lists each with its role and schools.
		assertEquals(List.of("Choose an account", login.getString(R.string.third_party_multiple_account_chooser_description, "Facebook"),
				"Maria Garcia", "Parent", "Rowland High School", "Prairie View Elementary School",
				"Maria Garcia", "Staff", "Rowland High School"), texts);
		View teacher = null;
		// The last touchable with the content id wins, which is the second account's row.
		for (View row : chooser.getWindow().getDecorView().findViewById(R.id.third_party_note).getRootView().getTouchables()) {
			teacher = row.getId() == R.id.content ? row : teacher;
		}
		teacher.performClick();
		Host.settle();
		// Choosing the second row logs in as account 301.
		assertLoggedInAs(301, login);
	}

	@Test
	public void signInAnswerForAnAccountWithoutAccessIsRefused() throws Exception {
		Login login = login(new Intent());
		// the provider's answer: one account, a student's, which the server keeps out of the app
		String token = Api.UserGet("lgarcia", "Student2013").getString("token");
		ShadowDialog.reset();
		// Hands Login the account data the way a sign-in provider's answer would arrive.
		login.setAccountData(new org.json.JSONObject().put("token", token).put("myID", "lgarcia"));
		Host.settle();
		assertEquals(List.of("Error", login.getString(R.string.no_access), "OK"), Host.dialogTexts());
		// The refusal leaves no token, login id or account behind.
		assertEquals("YOUR_DEFAULT_AUTH_TOKEN", PLUtil.getAuthToken());
		assertEquals("", PLUtil.getLoginID());
		assertFalse(PLUtil.isLoggedIn());
	}

	@Test
	public void changeDistrictFromLogin() throws Exception {
		PLUtil.addSetting("publicInfoEnabled", false);
		Login login = login(new Intent().putExtra("hideBack", true));
		Menu menu = Host.menu(login);
		assertEquals("Change District", menu.findItem(R.id.menu_change_district).getTitle().toString());
		login.onOptionsItemSelected(menu.findItem(R.id.menu_change_district));

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ChooseDistrict.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		// Choosing another district clears the stored host and organization name before
		// ChooseDistrict opens.
		assertFalse(PLUtil.checkForSetting("virtual_host"));
		assertFalse(PLUtil.checkForSetting("org_name"));
	}
}
