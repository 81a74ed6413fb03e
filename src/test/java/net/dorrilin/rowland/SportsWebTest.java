package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sports, social media, web calendars, custom links and the account pages, each started from the
 * Intent that its home screen button builds, against the stand-in server. What a web view shows is
 * what it was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SportsWebTest {
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/**
	 * No settings and an empty database: an earlier test class may leave a login whose session the
	 * restarted server no longer knows, and no home screen here logs it out.
	 */
	@Before
	public void fresh() {
		Host.freshStart();
	}

	/** The sample district chosen and its home data loaded, as ChooseDistrict and HomeScreen do. */
	private static void district() throws Exception {
		Host.district();
		Host.refreshHomeScreenData();
		Host.settle();
	}

	/** The Intent that HomeScreen.onClick builds for a button. */
	private static Intent button(Class<?> target, String title) {
		return new Intent(PLApplication.getContext(), target).putExtra("title", title);
	}

	/** Taps an action bar item. */
	private static void tap(Activity screen, int id) throws Exception {
		((PLActivity) screen).onOptionsItemSelected(Host.menu(screen).findItem(id));
		Host.settle();
	}

	/** The texts of a list's rows, read through its adapter. */
	private static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** The texts of a row that is not on screen. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** Taps the list row that shows this text. */
	private static void pick(Activity screen, String text) throws Exception {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				Host.settle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows(screen));
	}

	/** Starts the picker that the screen asked for, as Android does. */
	private static Activity picker(Activity screen) throws Exception {
		return Host.start(shadowOf(screen).peekNextStartedActivityForResult().intent);
	}

	/** Hands the finished picker's result back to the screen that started it. */
	private static void answer(Activity screen, Activity picker) throws Exception {
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Host.settle();
	}

	/** The URLs that the screen's web views were last asked to load. */
	private static List<String> loaded(Activity screen) {
		List<String> out = new ArrayList<String>();
		for (WebView w : Host.views(screen.getWindow().getDecorView(), WebView.class)) {
			out.add(shadowOf(w).getLastLoadedUrl());
		}
		return out;
	}

	private static Activity sports() throws Exception {
		return Host.start(button(Sports.class, "Sports").putExtra("mashID", 2));
	}

	@Test
	public void sportsShowsSportsNewsScoresAndSites() throws Exception {
		district();
		Activity sports = sports();

		assertTrue(Host.texts(sports).containsAll(List.of("News", "Scores", "Sites", "Activity schedules are posted")));
		assertEquals(List.of("https://rhs.rowland-schools.example/athletics/scores", "https://rhs.rowland-schools.example/athletics/"),
				loaded(sports));
	}

	@Test
	public void sportsKeepsOneFragmentPerTabWhenRecreated() throws Exception {
		district();
		ActivityController<Sports> c = Robolectric.buildActivity(Sports.class, button(Sports.class, "Sports")).setup();
		Host.settle();
		c.recreate();
		Host.settle();

		assertEquals(3, ((ViewGroup) c.get().findViewById(R.id.root)).getChildCount());
		assertTrue(Host.texts(c.get()).contains("Activity schedules are posted"));
	}

	/** Before the home screen has stored any sports setting there is no tab: an error, which closes the screen. */
	@Test
	public void sportsWithoutAnyTabShowsAnErrorAndCloses() throws Exception {
		Host.district();
		ActivityController<Sports> c = Robolectric.buildActivity(Sports.class, button(Sports.class, "Sports")).setup();
		Host.settle();
		assertEquals(List.of("Error", "An error has occurred. Please try again later.", "OK"), Host.dialogTexts());

		c.saveInstanceState(new Bundle());
		Host.press("OK");
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		Field receiver = Sports.class.getDeclaredField("sportsChangedReceiver");
		receiver.setAccessible(true);
		assertFalse(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(PLApplication.getContext()))).containsKey(receiver.get(c.get())));
	}

	@Test
	public void scoresPickerChoosesAnotherSchoolsPageAndKeepsIt() throws Exception {
		district();
		Activity sports = sports();
		Host.click(sports, "Scores");
		tap(sports, R.id.ab_settings);

		Activity picker = picker(sports);
		assertEquals(List.of("Recently Viewed", "Rowland High School", "RHS Scoreboard", "High School", "Rowland High School",
				"Middle School", "Rowland Middle School"), rows(picker));
		assertFalse(((ListView) picker.findViewById(android.R.id.list)).getAdapter().isEnabled(0));
		pick(picker, "Rowland Middle School");
		assertEquals(List.of("RMS Scores"), rows(picker));
		pick(picker, "RMS Scores");
		answer(sports, picker);
		assertEquals("https://rms.rowland-schools.example/athletics/scores", loaded(sports).get(0));

		assertEquals("https://rms.rowland-schools.example/athletics/scores", loaded(sports()).get(0));
		tap(sports, R.id.ab_settings);
		assertEquals(List.of("Recently Viewed", "Rowland Middle School", "RMS Scores", "Rowland High School", "RHS Scoreboard"),
				rows(picker(sports)).subList(0, 5));
	}

	@Test
	public void facebookShowsTheChosenPage() throws Exception {
		district();
		Activity fb = Host.start(button(SocialMedia.class, "Facebook").putExtra("type", "FACEBOOK"));
		assertEquals(List.of("https://m.facebook.com/RowlandPublicSchools"), loaded(fb));

		tap(fb, R.id.ab_settings);
		Activity picker = picker(fb);
		assertEquals("Facebook Pages", picker.getTitle());
		assertEquals(List.of("Recently Viewed", "Rowland Public Schools", "Rowland Public Schools on Facebook", "District",
				"Rowland Public Schools", "Rowland Public Schools on Facebook", "High School", "Rowland High School",
				"RHS Bulldogs on Facebook"), rows(picker));
		pick(picker, "RHS Bulldogs on Facebook");
		answer(fb, picker);
		assertEquals(List.of("https://m.facebook.com/RowlandBulldogs"), loaded(fb));

		fb = Host.start(button(SocialMedia.class, "Facebook").putExtra("type", "FACEBOOK"));
		assertEquals(List.of("https://m.facebook.com/RowlandBulldogs"), loaded(fb));
	}

	/**
	 * The picker started by Android in a process of its own: no other screen has taken the database
	 * yet. (The database that earlier tests opened is closed first, so this test's data stays in one.)
	 */
	@Test
	public void pickerIsTheFirstScreenToTakeTheDatabase() throws Exception {
		Host.noScreenHoldsTheDatabase();
		district();
		Host.noScreenHoldsTheDatabase();
		Activity picker = Host.start(button(WebViewSelector.class, "Facebook Pages").putExtra("type", "facebook"));
		assertTrue(rows(picker).toString(), rows(picker).containsAll(List.of("Rowland High School", "RHS Bulldogs on Facebook")));
	}

	@Test
	public void youtubeOpensTheChannelInAnotherApp() throws Exception {
		// Before the home screen has stored a channel there is nothing to open.
		Host.district();
		Activity none = Host.start(button(SocialMedia.class, "YouTube").putExtra("type", "YOUTUBE"));
		assertTrue(none.isFinishing());
		assertNull(shadowOf(none).getNextStartedActivity());

		district();
		Activity yt = Host.start(button(SocialMedia.class, "YouTube").putExtra("type", "YOUTUBE"));

		Intent out = shadowOf(yt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://m.youtube.com/user/RowlandSchoolsTV", out.getDataString());
		assertTrue(yt.isFinishing());
	}

	/** The CALENDAR button, with the native view off as the native calendar's switch leaves it. */
	private static Activity webCalendar() throws Exception {
		PLUtil.addSetting("calendar_defaultview_native", false);
		return Host.start(button(CalendarWeb.class, "Calendar"));
	}

	@Test
	public void webCalendarShowsTheChosenCalendarAndPdfsThroughTheViewer() throws Exception {
		district();
		Activity cal = webCalendar();
		assertEquals(List.of("https://calendar.google.com/calendar/embed?src=rms.rowland.schools%40calendar.example&ctz=America/Chicago"),
				loaded(cal));

		tap(cal, R.id.ab_settings);
		Activity picker = picker(cal);
		assertEquals(List.of("Recently Viewed", "Rowland Middle School", "RMS Calendar", "District", "Rowland Public Schools",
				"District School Year Calendar (PDF)", "Middle School", "Rowland Middle School", "RMS Calendar"), rows(picker));
		pick(picker, "District School Year Calendar (PDF)");
		answer(cal, picker);
		String viewer = "http://docs.google.com/viewer?embedded=true&url="
				+ "https%3A%2F%2Frowland.schoolalerts.example%2Ffiles%2Fdistrict-school-year-calendar.pdf";
		assertEquals(List.of(viewer), loaded(cal));
		assertEquals(List.of(viewer), loaded(webCalendar()));
	}

	@Test
	public void webCalendarSwitchesToTheNativeCalendar() throws Exception {
		district();
		Activity cal = webCalendar();
		tap(cal, R.id.ab_switch_calendars);

		assertEquals(Calendar.class.getName(), shadowOf(cal).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cal.isFinishing());
		assertTrue(PLUtil.getSetting("calendar_defaultview_native", false));
	}

	@Test
	public void customLinkShowsItsPdfThroughTheViewerAndRefreshes() throws Exception {
		district();
		Activity link = Host.start(button(CustomLink.class, "Lunch Menu")
				.putExtra("url", "https://rowland.schoolalerts.example/files/lunch-menu.pdf"));
		assertEquals(List.of("http://docs.google.com/viewer?embedded=true&url="
				+ "https%3A%2F%2Frowland.schoolalerts.example%2Ffiles%2Flunch-menu.pdf"), loaded(link));

		tap(link, R.id.ab_refresh);
		assertEquals(1, shadowOf(Host.views(link.getWindow().getDecorView(), WebView.class).get(0)).getReloadInvocations());
	}

	@Test
	public void myAccountShowsTheAccountPageSignedInAndHandsLinksOut() throws Exception {
		StandInServer.restart();
		district();
		Login login = Host.start(button(Login.class, "Log In").putExtra("fromHome", true));
		Host.logInOnScreen(login, "mgarcia", "Rowland2013");

		Activity account = Host.start(button(ParentWebActivity.class, "My Account")
				.putExtra("accountID", 101).putExtra("url", "/m/accounts/101/"));
		String url = "https://rowland.schoolalerts.example/m/accounts/101/";
		assertEquals(List.of(url), loaded(account));
		String cookie = CookieManager.getInstance().getCookie(url);
		assertEquals("authToken=" + PLUtil.getAuthToken(), cookie);

		// The renderer's part: the page that this request gets, and its links handed back to the app.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setRequestProperty("Cookie", cookie);
		String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Maria Garcia"));
		WebView view = Host.views(account.getWindow().getDecorView(), WebView.class).get(0);
		List<String> handed = new ArrayList<String>();
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (links.find()) {
			String link = links.group(1).replace("&amp;", "&");
			assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
			Intent out = shadowOf(account).getNextStartedActivity();
			handed.add(out.getAction() + " " + out.getDataString());
		}
		assertEquals(List.of(Intent.ACTION_DIAL + " tel:(308) 555-0142", Intent.ACTION_DIAL + " tel:(308) 555-0177",
				Intent.ACTION_VIEW + " mailto:maria.garcia@mail.test",
				Intent.ACTION_VIEW + " http://maps.google.com/maps?q=418+Cottonwood+Drive%2C+Rowland%2C+NE+69101"), handed);
	}
}
