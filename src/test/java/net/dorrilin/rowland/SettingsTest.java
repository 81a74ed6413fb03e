package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Checkable;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil.Resource;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings, opened from the home screen's menu or its SETTINGS button: alert settings on the
 * server, follow, rate, share, log out, change district, and the translation language; and the
 * device's language change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	@Before
	public void fresh() {
		// Gives each test no settings and an empty database, so nothing carries over from the test
		// before.
		Host.freshStart();
	}

	/** The chosen language would outlive the test in PLUtil's static settings. */
	@After
	public void defaultLanguage() {
		PLUtil.clearSettings();
	}

	/** The home screen's menu item. */
	static Settings settings(HomeScreen home) throws Exception {
		// Selects the menu item; Host.follow then starts the screen the home screen asked for, and
		// the cast fails if that screen is not Settings.
		home.onOptionsItemSelected(Host.menu(home).findItem(R.id.menu_settings));
		return (Settings) Host.follow(home);
	}

	static boolean checked(Activity a, int id) {
		// The view must implement Checkable, or the cast throws ClassCastException.
		return ((Checkable) a.findViewById(id)).isChecked();
	}

	static boolean shown(Activity a, int id) {
		// isShown is false unless the view and every one of its ancestors are visible, so a row
		// inside a hidden group counts as not shown.
		return a.findViewById(id).isShown();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void alertSettingsAreReadFromAndSavedToTheServer() throws Exception {
		// The test saves alert changes, so the server restarts with its sample data; otherwise a
		// value saved in an earlier run would be read here.
		StandInServer.restart();
		Host.district();
		Host.logIn("mgarcia", "Rowland2013");
		HomeScreen home = Host.home();
		Settings settings = settings(home);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(checked(settings, R.id.new_message) && checked(settings, R.id.missing_assignment) && checked(settings, R.id.class_grade_drop));
		assertFalse(checked(settings, R.id.low_score) || checked(settings, R.id.class_grade_update));
		assertEquals("C", text(settings, R.id.threshold_cgd_value));
		// The low-score threshold row stays hidden while low_score is unchecked.
		assertFalse(shown(settings, R.id.threshold_ls));

		// Unchecking missing_assignment and checking low_score each save at once; checking
		// low_score also shows the threshold_ls row that the next click opens.
		Host.click(settings, R.id.missing_assignment);
		Host.click(settings, R.id.low_score);
		Host.click(settings, R.id.threshold_ls);
		Host.pick("85%");
		Host.click(settings, R.id.threshold_cgd);
		// The grade thresholds are listed from A down to D-.
		assertEquals("[A, A-, B+, B, B-, C+, C, C-, D+, D, D-]", Host.dialogItems().toString());
		Host.pick("B-");
		// log() waits 200 ms, because a separate thread copies the server's output into the log
		// file.
		List<String> log = StandInServer.log();
		// Each log entry names the alert type, mobile=0 for off and 1 for on, the threshold if one
		// applies, and the account it was saved as, 101.
		assertTrue(log.contains("PUT " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers {alertType=MissingAssignment, mobile=0} as 101 -> 200"));
		assertTrue(log.contains("PUT " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers {alertType=LowAssignmentScore, mobile=1, threshold=85} as 101 -> 200"));
		assertTrue(log.contains("PUT " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers {alertType=ClassGradeDropped, mobile=1, threshold=B-} as 101 -> 200"));

		// Opened again, the screen shows what the server now holds.
		settings.finish();
		// The screen is built again, so its values come back from the server and not from the
		// screen that was just finished.
		settings = settings(home);
		assertFalse(checked(settings, R.id.missing_assignment));
		assertTrue(checked(settings, R.id.low_score));
		assertEquals("85%", text(settings, R.id.threshold_ls_value));
		assertEquals("B-", text(settings, R.id.threshold_cgd_value));
	}

	@Test
	public void loggedOutTheNewMessageChoiceStaysOnTheDevice() throws Exception {
		// No one logs in, so only the new-message row and the device-wide rows are shown.
		Host.district();
		HomeScreen home = Host.home();
		// The home screen's SETTINGS button is clicked by its text, rather than going through the
		// menu.
		Host.click(home, "Settings");
		Settings settings = (Settings) Host.follow(home);
		assertTrue(checked(settings, R.id.new_message));
		for (int row : new int[] { R.id.missing_assignment, R.id.class_grade_drop, R.id.low_score, R.id.class_grade_update, R.id.assignment_update, R.id.logout }) {
			assertFalse(shown(settings, row));
		}
		Host.click(settings, R.id.new_message);
		settings.finish();
		// The choice survives the screen being reopened with no server account, so it is kept on
		// the device.
		assertFalse(checked(settings(home), R.id.new_message));
	}

	@Test
	public void followRateAndShareOpenTheirScreens() throws Exception {
		Host.district();
		Settings settings = settings(Host.home());
		Host.click(settings, R.id.follow_schools);
		Intent follow = shadowOf(settings).getNextStartedActivity();
		// One string joins three values: the screen class, the "title" extra, and the "types"
		// extra, which holds every SourceType.
		assertEquals(SourceSelection.class.getName() + " Follow Schools " + EnumSet.allOf(SourceSelection.SourceType.class),
				follow.getComponent().getClassName() + " " + follow.getStringExtra("title") + " " + follow.getSerializableExtra("types"));

		Host.click(settings, R.id.rateApp);
		assertEquals("market://details?id=net.dorrilin.rowland", shadowOf(settings).getNextStartedActivity().getDataString());

		Host.click(settings, R.id.shareApp);
		// Share opens a chooser, and the send Intent itself is the chooser's EXTRA_INTENT.
		Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "Check out the Rowland Schools app", "https://play.google.com/store/apps/details?id=net.dorrilin.rowland"),
				Arrays.asList(share.getAction(), share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void logOutAndChangeDistrictAskFirst() throws Exception {
		Host.district();
		Host.logIn("mgarcia", "Rowland2013");
		HomeScreen home = Host.home();
		Settings settings = settings(home);
		Host.click(settings, R.id.logout);
		// The dialog's texts come in this order: title, message, then the Cancel and OK buttons.
		assertEquals("[Are you sure?, Are you sure you want to log out?, Cancel, OK]", Host.dialogTexts().toString());
		Host.press("OK");
		assertTrue(settings.isFinishing());
		assertFalse(PLUtil.isLoggedIn());
		assertFalse(shown(settings(home), R.id.logout));

		// Change district is opened from a fresh Settings screen, now logged out; ChooseDistrict
		// is started by the home screen, not by Settings.
		settings = settings(home);
		Host.click(settings, R.id.change_district);
		assertEquals("[Are you sure?, Are you sure you want to change districts?, Cancel, OK]", Host.dialogTexts().toString());
		Host.press("OK");
		assertTrue(settings.isFinishing());
		assertEquals(ChooseDistrict.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherTranslationLanguageReloadsTheHomeScreenInIt() throws Exception {
		Host.district();
		// The home screen is built through a controller so that the test can pause and resume it
		// around the Settings screen.
		ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class,
				new Intent(PLApplication.getContext(), HomeScreen.class)).setup();
		Host.settle();
		HomeScreen home = controller.get();
		assertTrue(Host.texts(home).contains("Tip Line"));

		controller.pause();
		Settings settings = settings(home);
		assertEquals("Default", text(settings, R.id.languageName));
		Host.click(settings, R.id.languageTranslation);
		assertEquals("[Default - English, Español, Tiếng Việt, 中文, Français, Soomaali]", Host.dialogItems().toString());
		Host.pick("Español");
		assertTrue(settings.isFinishing());

		// Resuming the home screen is what reloads it in the chosen language.
		controller.resume();
		Host.settle();
		// If the check fails, its message lists the texts that were on the screen.
		assertTrue(Host.texts(home).toString(), Host.texts(home).containsAll(Arrays.asList("Noticias", "Línea de denuncias", "Configuración")));
		assertEquals("Español", text(settings(home), R.id.languageName));
	}

	@Test
	public void deviceLanguageChangeClearsTheCachedContent() throws Exception {
		Host.district();
		Host.home();
		// getHelper takes a counted reference to the database helper, and releaseHelper at the end
		// gives it back.
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		assertTrue(db.getOrganizations().countOf() > 0);

		PLApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		Host.settle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records that the service was started, so the test builds it from that
		// Intent and runs handleIntent itself.
		Robolectric.buildIntentService(LocaleUpdateService.class, service).create().handleIntent();

		assertEquals(0, db.getOrganizations().countOf());
		// The cached home screen file is deleted, and the resource is marked stale so that it is
		// fetched again.
		assertFalse(Arrays.asList(PLApplication.getContext().fileList()).contains("home_screen.json"));
		assertTrue(PLUtil.isResourceStale(Resource.HOME_SCREEN));
		OpenHelperManager.releaseHelper();
	}
}
