package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.TouchImageView;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLAudioPlayer;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.SeekBar;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The directory (DIRECTORY home button) with its organization, staff and recents screens, and the
 * district resources (RESOURCES home button), against the stand-in server's sample district.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTest {
	private static final String RHS_ADDRESS = "800 Bulldog Drive\nRowland, NE  69101";

	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/** The district as choosing it leaves it: host and public info (viewStaffDirectory) stored. */
	@Before
	public void district() {
		PLUtil.clearSettings();
		Host.district();
	}

	/** As HomeScreen starts a button's screen: its title, and "type" for RESOURCES. */
	private static Activity home(Class<?> screen, String title) throws Exception {
		Intent i = new Intent(PLApplication.getContext(), screen).putExtra("title", title);
		return Host.start(screen == DistrictResources.class ? i.putExtra("type", "RESOURCES") : i);
	}

	/** Taps the list row that shows the text. */
	private static void tap(Activity a, String text) throws Exception {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		View row = Host.find(list, text);
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Host.settle();
	}

	/** Taps the row and returns what the app handed to another app. */
	private static Intent handOff(Activity a, String text) throws Exception {
		tap(a, text);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertShows(Activity a, String... texts) {
		List<String> shown = Host.texts(a);
		int from = 0;
		for (String t : texts) {
			int at = shown.subList(from, shown.size()).indexOf(t);
			assertTrue(t + " in order in " + shown, at >= 0);
			from += at + 1;
		}
	}

	private static void search(Directory d, String text) throws Exception {
		d.onQueryTextChange(text);
		Thread.sleep(700);
		Host.settle();
	}

	@Test
	public void directoryFiltersOrganizationsAndSearchesStaffOnTheServer() throws Exception {
		Directory d = (Directory) home(Directory.class, "Directory");
		assertShows(d, "Recently Viewed", "District", "Rowland Public Schools", "Elementary School", "Prairie View Elementary School",
				"High School", "Rowland High School", "Preschool", "Rowland Early Learning Center");
		IcsSpinner category = (IcsSpinner) d.findViewById(R.id.search_category);
		assertEquals(View.VISIBLE, category.getVisibility());
		assertEquals("Staff", category.getItemAtPosition(1));

		search(d, "sandhills");
		assertShows(d, "Elementary School", "Sandhills Elementary School");
		assertFalse(Host.texts(d).contains("Prairie View Elementary School"));

		search(d, "miller");
		category.setSelection(1);
		Host.settle();
		assertShows(d, "Teachers", "Miller, David", "Math Teacher, Head Football Coach (Rowland High School)");
		assertTrue(StandInServer.log().toString().contains("/api/v1/accounts?searchString=miller&directory=1"));

		tap(d, "Miller, David");
		assertShows(Host.follow(d), "Miller, David", "Math Teacher, Head Football Coach", "Rowland High School", "(308) 555-0125");
	}

	@Test
	public void recentlyViewedListsTheLastOpenedNewestFirst() throws Exception {
		Activity d = home(Directory.class, "Directory");
		tap(d, "Rowland High School");
		Activity org = Host.follow(d);
		tap(org, "Thomas Reed");
		assertShows(Host.follow(org), "Thomas Reed", "Principal", "(308) 555-0121");
		tap(d, "Prairie View Elementary School");
		Host.follow(d);

		tap(d, "Recently Viewed");
		Activity recents = Host.follow(d);
		assertTrue(recents instanceof DirectoryRecents);
		assertShows(recents, "Schools", "Prairie View Elementary School", "Rowland High School", "Staff", "Reed, Thomas",
				"Principal (Rowland High School)");
	}

	@Test
	public void organizationInfoShowsItsContactsAndHandsTheLinksOn() throws Exception {
		Activity d = home(Directory.class, "Directory");
		tap(d, "Rowland High School");
		Activity org = Host.follow(d);
		assertShows(org, "Rowland High School", "PHONE", "(308) 555-0120", "EMAIL", "rhs-office@rowland-schools.example", "ADDRESS",
				RHS_ADDRESS, "WEBSITE", "https://rhs.rowland-schools.example/", "STAFF", "View all", "Thomas Reed", "Principal");

		Intent phone = handOff(org, "(308) 555-0120");
		assertEquals(Intent.ACTION_VIEW, phone.getAction());
		assertEquals("tel:(308) 555-0120", phone.getDataString());
		Intent mail = handOff(org, "rhs-office@rowland-schools.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:rhs-office@rowland-schools.example", mail.getDataString());
		assertEquals("http://maps.google.com/maps?q=" + RHS_ADDRESS + " (Rowland High School)", handOff(org, RHS_ADDRESS).getDataString());
		assertEquals("https://rhs.rowland-schools.example/", handOff(org, "https://rhs.rowland-schools.example/").getDataString());

		Intent staff = handOff(org, "View all");
		assertEquals(DirectoryStaffList.class.getName(), staff.getComponent().getClassName());
		assertEquals(2, staff.getIntExtra("orgID", 0));
	}

	@Test
	public void staffListAndDetailsOpenTheDialerMailAndImageViewer() throws Exception {
		Activity list = Host.start(new Intent(PLApplication.getContext(), DirectoryStaffList.class)
				.putExtra("orgName", "Rowland High School").putExtra("orgID", 2));
		assertShows(list, "Administrators", "Reed, Thomas", "Principal", "Teachers", "Garcia, Maria", "Spanish Teacher",
				"Miller, David", "Math Teacher, Head Football Coach", "Support Staff", "Hall, Robert", "Head Custodian");

		tap(list, "Miller, David");
		Activity info = Host.follow(list);
		assertShows(info, "David Miller", "Math Teacher, Head Football Coach", "Rowland High School", "PHONE", "(308) 555-0125", "EMAIL",
				"dmiller@rowland-schools.example", "CLASSES", "Algebra II - Period 1", "Geometry - Period 3", "BIO",
				"Coach Miller teaches algebra and geometry and has coached the Bulldogs since 2004.");
		assertEquals("tel:(308) 555-0125", handOff(info, "(308) 555-0125").getDataString());
		assertEquals("mailto:dmiller@rowland-schools.example", handOff(info, "dmiller@rowland-schools.example").getDataString());

		info.findViewById(R.id.staff_image).performClick();
		Intent viewer = shadowOf(info).getNextStartedActivity();
		assertEquals(FullScreenImage.class.getName(), viewer.getComponent().getClassName());
		Uri picture = viewer.getParcelableExtra(FullScreenImage.URI_KEY);
		assertTrue(new java.io.File(picture.getPath()).length() > 0);
		Activity shown = Host.start(viewer);
		assertTrue(((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0) instanceof TouchImageView);
	}

	/** A staff row stored on an earlier visit is replaced by the details fetched when it went stale. */
	@Test
	public void refreshedStaffDetailsReplaceTheStoredOnes() throws Exception {
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		Organization.fetchAllFromServer(db);
		OpenHelperManager.releaseHelper();
		ContentValues old = new ContentValues();
		old.put("_id", 320);
		old.put("firstName", "David");
		old.put("lastName", "Miller");
		old.put("organizationID", 2);
		old.put("title", "Teacher");
		DataModel.InsertToDB("Staff", old);
		PLUtil.updateRecent("directory_recent_staff", 320);

		Host.start(new Intent(PLApplication.getContext(), DirectoryStaffInfo.class).putExtra("id", 320).putExtra("name", "David Miller"));
		assertShows(Host.start(new Intent(PLApplication.getContext(), DirectoryRecents.class)), "Staff", "Miller, David",
				"Math Teacher, Head Football Coach (Rowland High School)");
	}

	@Test
	public void resourcesListOrganizationsWithResourcesThenOpenThem() throws Exception {
		// A fresh install: no organizations stored yet.
		Activity r = home(DistrictResources.class, "Resources");
		assertShows(r, "District", "Rowland Public Schools", "Elementary School", "Prairie View Elementary School");
		assertFalse(Host.texts(r).contains("Rowland High School"));

		tap(r, "Rowland Public Schools");
		assertShows(r, "Rowland Public Schools", "Student Handbook", "Bus Routes Map", "Board Meeting Recording");
		assertEquals("http://docs.google.com/viewer?embedded=true&url=https://rowland.schoolalerts.example/files/student-handbook.pdf",
				handOff(r, "Student Handbook").getDataString());
		Intent image = handOff(r, "Bus Routes Map");
		assertEquals("image/*", image.getType());
		assertEquals("https://rowland.schoolalerts.example/images/resources/bus-routes-800x600.png", image.getDataString());

		r.onBackPressed();
		Host.settle();
		tap(r, "Prairie View Elementary School");
		assertShows(r, "Prairie View Elementary School", "School Supply List", "Lunch Menu");
	}

	/** The organization's pictures can't be downloaded: its header shows the default picture. */
	@Test
	public void organizationWhosePicturesFailToDownloadShowsTheDefault() throws Exception {
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		Organization.fetchAllFromServer(db);
		OpenHelperManager.releaseHelper();
		ContentValues pictures = new ContentValues();
		pictures.put("image", "https://rowland.schoolalerts.example/images/orgs/rhs-640x360.jpg");
		pictures.put("thumbnail", "https://rowland.schoolalerts.example/images/orgs/rhs-thumb.jpg");
		DataModel.UpdateInDB("Organization", pictures, "_id = 2");

		Activity org = Host.start(new Intent(PLApplication.getContext(), DirectoryOrganization.class).putExtra("orgID", 2));
		assertShows(org, "Rowland High School", "PHONE", "(308) 555-0120");
		ImageView picture = (ImageView) org.findViewById(R.id.organization_image);
		assertEquals(R.drawable.school_default, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Organizations stored and the resource links fresh from an earlier visit; the screen is the
	 * first to take the database (as in a process that Android has just started for it). (The
	 * database that earlier tests opened is closed first, so this test's data stays in one.)
	 */
	@Test
	public void resourcesListTheStoredOrganizationsWhenTheLinksAreFresh() throws Exception {
		Host.noScreenHoldsTheDatabase();
		home(DistrictResources.class, "Resources");
		PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "RESOURCES");
		Host.noScreenHoldsTheDatabase();

		Activity r = home(DistrictResources.class, "Resources");
		assertShows(r, "District", "Rowland Public Schools", "Elementary School", "Prairie View Elementary School");
		tap(r, "Prairie View Elementary School");
		assertShows(r, "Prairie View Elementary School", "School Supply List", "Lunch Menu");
	}

	/** The host's media player, as strict about released players as Android's. */
	@Test
	public void audioResourcePlaysPausesSeeksClosesAndOpensAgain() throws Exception {
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		try {
			Activity r = home(DistrictResources.class, "Resources");
			tap(r, "Rowland Public Schools");
			for (String close : Arrays.asList("paused", "playing")) {
				tap(r, "Board Meeting Recording");
				Dialog dialog = ShadowDialog.getLatestDialog();
				PLAudioPlayer player = (PLAudioPlayer) ((ViewGroup) Host.find(dialog.getWindow().getDecorView(), "00:03").getParent()).getParent();
				assertEquals(Arrays.asList("Board Meeting Recording", "00:00", "00:03", "OK"), Host.dialogTexts());
				View control = player.findViewById(R.id.audio_control);
				control.performClick();
				assertEquals(PLAudioPlayer.State.PLAYING, player.getCurrentState());

				SeekBar bar = (SeekBar) player.findViewById(R.id.audio_seekbar);
				player.onStartTrackingTouch(bar);
				bar.setProgress(2000);
				player.onStopTrackingTouch(bar);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				assertTrue(Host.dialogTexts().contains("00:02"));
				if (close.equals("paused")) {
					control.performClick();
					assertEquals(PLAudioPlayer.State.PAUSED, player.getCurrentState());
				}
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				Host.settle();
				assertFalse(dialog.isShowing());
			}
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}
}
