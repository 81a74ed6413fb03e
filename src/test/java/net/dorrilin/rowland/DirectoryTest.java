/*
 * Exercises the directory, organization, staff, recents, account, delivery-address and resources
 * screens, and the audio player, under Robolectric at a 1200dp screen height, so more list rows
 * are laid out at once. Each test starts from cleared settings with the district stored and opens
 * a screen as the home screen would. It taps rows by their visible text, checks the shown texts in
 * order, and reads the intents handed to other apps. Some tests store rows through DataModel or
 * the ORM helper and release the helper after each use. The audio tests set a shadow media player
 * property, which they clear in finally.
 */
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.AccountViewBase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.TouchImageView;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ContactInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.common.widget.PLAudioPlayer;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.SeekBar;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The directory (DIRECTORY home button) with its organization, staff and recents screens, and the
 * district resources (RESOURCES home button), against the stand-in server's sample district.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTest {
	/**
	 * The organization's address as its screen shows it, with the double space included. It is
	 * also the text tapped for the map hand-off and part of the expected query.
	 */
	private static final String RHS_ADDRESS = "800 Bulldog Drive\nRowland, NE  69101";
	/**
	 * The staff picture address. The search test and the older staff page test both check its
	 * cached file.
	 */
	private static final String MILLER_PICTURE = "https://rowland.schoolalerts.example/images/people/david-miller.png";

	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/** The district as choosing it leaves it: host and public info (viewStaffDirectory) stored. */
	@Before
	public void district() {
		// Only the settings are cleared here; tests that need a logged-in, fresh state call
		// Host.freshStart() themselves.
		PLUtil.clearSettings();
		Host.district();
	}

	/** As HomeScreen starts a button's screen: its title, and "type" for RESOURCES. */
	private static Activity home(Class<?> screen, String title) throws Exception {
		Intent i = new Intent(PLApplication.getContext(), screen).putExtra("title", title);
		// Only the resources screen also gets the "type" extra with the value RESOURCES; every
		// other screen gets just the title.
		return Host.start(screen == DistrictResources.class ? i.putExtra("type", "RESOURCES") : i);
	}

	/** Taps the list row that shows the text. */
	private static void tap(Activity a, String text) throws Exception {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		View row = Host.find(list, text);
		// The text can sit inside a nested view of a row, so the walk climbs parents until it
		// reaches the list's direct child. The text must be shown, or the lookup fails.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int pos = list.getPositionForView(row);
		// The list maps that child to its adapter position and id, and the click is made with
		// them.
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Host.settle();
	}

	/** Taps the row and returns what the app handed to another app. */
	private static Intent handOff(Activity a, String text) throws Exception {
		tap(a, text);
		// The shadow returns and consumes the next intent that the activity started, or null if
		// the tap started none.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertShows(Activity a, String... texts) {
		List<String> shown = Host.texts(a);
		int from = 0;
		for (String t : texts) {
			// Order is checked, but texts need not be adjacent: each text is searched only after
			// the previous match. For example, shown [A, x, B] with (A, B) passes: A is found at
			// 0, so from becomes 1; B is found at offset 1 of the sublist, so from becomes 3. With
			// (B, A) the check fails.
			int at = shown.subList(from, shown.size()).indexOf(t);
			assertTrue(t + " in order in " + shown, at >= 0);
			from += at + 1;
		}
	}

	private static void search(Directory d, String text) throws Exception {
		// The query listener is called directly, then 700 ms of real time pass before settling, as
		// with typed search text elsewhere.
		d.onQueryTextChange(text);
		Thread.sleep(700);
		Host.settle();
	}

	/** Whether this JVM still has the file open for writing (Linux). */
	private static boolean openForWriting(File file) throws IOException {
		// Each entry under /proc/self/fd is a link to an opened path and is compared with the
		// file's canonical path, so this check works only on Linux.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).toString().equals(file.getCanonicalPath())) {
						// The fdinfo "flags:" value is octal and its two low bits are the access
						// mode. For example, 0100001 & 3 gives 1, which is write-only.
						for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo", fd.getFileName().toString()))) {
							// O_WRONLY, as a FileOutputStream opens it (the host's image decoder opens O_RDWR)
							if (line.startsWith("flags:") && (Integer.parseInt(line.substring(6).trim(), 8) & 3) == 1) {
								return true;
							}
						}
					}
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		// No descriptor for the file is open write-only; descriptors that close during the scan
		// are skipped by the empty catch.
		return false;
	}

	@Test
	public void directoryFiltersOrganizationsAndSearchesStaffOnTheServer() throws Exception {
		Directory d = (Directory) home(Directory.class, "Directory");
		assertShows(d, "Recently Viewed", "District", "Rowland Public Schools", "Elementary School", "Prairie View Elementary School",
				"High School", "Rowland High School", "Preschool", "Rowland Early Learning Center");
		IcsSpinner category = (IcsSpinner) d.findViewById(R.id.search_category);
		assertEquals(View.VISIBLE, category.getVisibility());
		// Position 1 of the category spinner is staff.
		assertEquals("Staff", category.getItemAtPosition(1));

		search(d, "sandhills");
		assertShows(d, "Elementary School", "Sandhills Elementary School");
		// An organization search shows the matching school under its heading and drops the others.
		assertFalse(Host.texts(d).contains("Prairie View Elementary School"));

		search(d, "miller");
		category.setSelection(1);
		Host.settle();
		assertShows(d, "Teachers", "Miller, David", "Math Teacher, Head Football Coach (Rowland High School)");
		// Selecting staff after typing sends the server's account search with the typed string, as
		// the request log shows.
		assertTrue(StandInServer.log().toString().contains("/api/v1/accounts?searchString=miller&directory=1"));
		// the row's picture is downloaded, stored and let go
		assertTrue(PLUtil.getCachedFile(MILLER_PICTURE).length() > 0);
		// The downloaded picture must have bytes and must no longer be held open for writing once
		// the row shows it.
		assertFalse(openForWriting(PLUtil.getCachedFile(MILLER_PICTURE)));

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
		// Recents are grouped by kind, and the organization opened last comes first.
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

		// Each contact row hands on its value: a view intent with a tel address, a sendto intent
		// with a mailto address, a map query with the organization name in parentheses, and the
		// website address unchanged.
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
		// "View all" starts the staff list with the organization id in the orgID extra, 2 here.
		assertEquals(2, staff.getIntExtra("orgID", 0));
	}

	@Test
	public void staffListAndDetailsOpenTheDialerMailAndImageViewer() throws Exception {
		Activity list = Host.start(new Intent(PLApplication.getContext(), DirectoryStaffList.class)
				.putExtra("orgName", "Rowland High School").putExtra("orgID", 2));
		// Staff are grouped under role headings, and each name is shown last name first.
		assertShows(list, "Administrators", "Reed, Thomas", "Principal", "Teachers", "Garcia, Maria", "Spanish Teacher",
				"Miller, David", "Math Teacher, Head Football Coach", "Support Staff", "Hall, Robert", "Head Custodian");

		tap(list, "Miller, David");
		Activity info = Host.follow(list);
		assertShows(info, "David Miller", "Math Teacher, Head Football Coach", "Rowland High School", "PHONE", "(308) 555-0125", "EMAIL",
				"dmiller@rowland-schools.example", "CLASSES", "Algebra II - Period 1", "Geometry - Period 3", "BIO",
				"Coach Miller teaches algebra and geometry and has coached the Bulldogs since 2004.");
		// The detail screen's phone and mail rows hand on tel and mailto addresses like the
		// organization screen's.
		assertEquals("tel:(308) 555-0125", handOff(info, "(308) 555-0125").getDataString());
		assertEquals("mailto:dmiller@rowland-schools.example", handOff(info, "dmiller@rowland-schools.example").getDataString());

		info.findViewById(R.id.staff_image).performClick();
		Intent viewer = shadowOf(info).getNextStartedActivity();
		assertEquals(FullScreenImage.class.getName(), viewer.getComponent().getClassName());
		// Tapping the picture starts the full-screen viewer with a file URI, and that file must
		// hold the downloaded bytes.
		Uri picture = viewer.getParcelableExtra(FullScreenImage.URI_KEY);
		assertTrue(new java.io.File(picture.getPath()).length() > 0);
		Activity shown = Host.start(viewer);
		// The started viewer's content has a TouchImageView as its first child.
		assertTrue(((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0) instanceof TouchImageView);
	}

	/** A staff row stored on an earlier visit is replaced by the details fetched when it went stale. */
	@Test
	public void refreshedStaffDetailsReplaceTheStoredOnes() throws Exception {
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		// Organizations are stored first. A staff row with an older, shorter title is then
		// inserted and marked as recently viewed.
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

		// Opening the info screen refetches the row, so the recents screen shows the fetched title
		// and organization instead of the inserted ones.
		Host.start(new Intent(PLApplication.getContext(), DirectoryStaffInfo.class).putExtra("id", 320).putExtra("name", "David Miller"));
		assertShows(Host.start(new Intent(PLApplication.getContext(), DirectoryRecents.class)), "Staff", "Miller, David",
				"Math Teacher, Head Football Coach (Rowland High School)");
	}

	/** The account screen (twin of ParentWebActivity's My Account): a parent's own account, read from the store. */
	@Test
	public void accountInfoShowsTheCachedPictureAndListsTheRelatives() throws Exception {
		// A fresh start is needed here because this test logs in and stores accounts of its own.
		Host.freshStart();
		Host.district();
		Host.logIn("mgarcia", "Rowland2013");
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		// saveAccount stores the fetched account and returns it for the relationships below.
		Account me = db.saveAccount(Api.AccountGet(101));
		// Lucas's account is stored too, Sofia's is not
		DataModel.SaveAccount(Api.AccountGet(201));
		db.getRelationships().create(new Relationship(me, Relationship.Type.STUDENT, new JSONObject().put("id", 201).put("name", "Lucas Garcia")));
		db.getRelationships().create(new Relationship(me, Relationship.Type.STUDENT, new JSONObject().put("id", 202).put("name", "Sofia Garcia")));
		OpenHelperManager.releaseHelper();
		// A 40x40 PNG is written at the picture's cache path, so the screen finds a cached
		// picture.
		try (FileOutputStream out = new FileOutputStream(PLUtil.getCachedFile(me.getProfilePicUrl()))) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Activity info = Host.start(new Intent(PLApplication.getContext(), AccountInfo.class).putExtra("accountID", 101));
		assertTrue(Host.texts(info).toString(), Host.texts(info).containsAll(Arrays.asList("Lucas Garcia", "Sofia Garcia")));
		// The left compound drawable of the name view has a nonzero height, which shows that the
		// picture was set.
		assertTrue(((TextView) info.findViewById(R.id.name_and_orgs)).getCompoundDrawables()[0].getBounds().height() > 0);
	}

	@Test
	public void editedDeliveryAddressReturnsTheTypedValueAndKeepsACancelledType() throws Exception {
		ContactInfo phone = new ContactInfo(ContactInfo.Type.PHONE, 1001, null, "(308) 555-0142", "Mobile", true, true, true);
		EditDeliveryAddress edit = Host.start(new Intent(PLApplication.getContext(), EditDeliveryAddress.class).putExtra("address", phone));
		edit.changeType(edit.findViewById(R.id.addressType));
		// Email is picked in the type dialog, then Cancel is pressed, so the type must stay phone.
		Host.pick("Email");
		Host.press("Cancel");
		((TextView) edit.findViewById(R.id.addressValue)).setText("(308) 555-0199");
		// Saving through the menu item sets the result intent that is read below.
		edit.onOptionsItemSelected(Host.menu(edit).findItem(R.id.menu_save));

		ContactInfo saved = (ContactInfo) shadowOf(edit).getResultIntent().getSerializableExtra("address");
		assertEquals(ContactInfo.Type.PHONE, saved.getType());
		assertEquals("(308) 555-0199", saved.getValue());
	}

	@Test
	public void resourcesListOrganizationsWithResourcesThenOpenThem() throws Exception {
		// A fresh install: no organizations stored yet.
		Activity r = home(DistrictResources.class, "Resources");
		assertShows(r, "District", "Rowland Public Schools", "Elementary School", "Prairie View Elementary School");
		// Organizations without resources are left out of the list.
		assertFalse(Host.texts(r).contains("Rowland High School"));

		tap(r, "Rowland Public Schools");
		// Tapping an organization lists its resources in the same activity, and Back returns to
		// the organizations.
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
		// The stored image and thumbnail of organization 2 are pointed at these addresses before
		// its screen starts.
		DataModel.UpdateInDB("Organization", pictures, "_id = 2");

		Activity org = Host.start(new Intent(PLApplication.getContext(), DirectoryOrganization.class).putExtra("orgID", 2));
		assertShows(org, "Rowland High School", "PHONE", "(308) 555-0120");
		ImageView picture = (ImageView) org.findViewById(R.id.organization_image);
		// getCreatedFromResId tells which resource the drawable came from, and it must be the
		// default school picture.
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
		// The first start stores the organizations. The links are then marked fresh and the
		// database released again, so the second start reads only what is stored.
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
		// EMULATE makes the shadow player act on calls made in invalid states. The property is
		// cleared in finally, so other tests keep the default.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		// Every source reports a 3000 ms duration and no preparation delay, so the dialog shows
		// 00:03.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		try {
			Activity r = home(DistrictResources.class, "Resources");
			tap(r, "Rowland Public Schools");
			// The loop runs twice, closing the dialog once while paused and once while playing,
			// and each run opens the recording again.
			for (String close : Arrays.asList("paused", "playing")) {
				tap(r, "Board Meeting Recording");
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The player is found from its duration label, two parents up.
				PLAudioPlayer player = (PLAudioPlayer) ((ViewGroup) Host.find(dialog.getWindow().getDecorView(), "00:03").getParent()).getParent();
				assertEquals(Arrays.asList("Board Meeting Recording", "00:00", "00:03", "OK"), Host.dialogTexts());
				View control = player.findViewById(R.id.audio_control);
				control.performClick();
				assertEquals(PLAudioPlayer.State.PLAYING, player.getCurrentState());

				SeekBar bar = (SeekBar) player.findViewById(R.id.audio_seekbar);
				// A seek is done as a drag would do it: start tracking, set 2000 ms, stop
				// tracking. Then 500 ms of main-looper time let the label show 00:02.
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
				// The neutral button closes the dialog in both states.
				assertFalse(dialog.isShowing());
			}
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}

	/** The staff page's older twin, loading the stored person. */
	public static class StaffPage extends AccountViewBase {
		@Override
		protected void loadPerson(int id) {
			// The staff row is read through the ORM helper, and the helper is released before the
			// page is shown. A SQL error is rethrown unchecked, since loadPerson declares no
			// checked exception.
			DataModel db = OpenHelperManager.getHelper(this, DataModel.class);
			try {
				person = db.getStaff().queryForId(id);
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e);
			}
			OpenHelperManager.releaseHelper();
			showInfo();
			// The picture loader runs after showInfo(), with the picture's cache file as its
			// target.
			PLUtil.execute(new ProfileImageLoader(person.getImage(), PLUtil.getCachedFile(person.getImage())));
		}
	}

	@Test
	public void olderStaffPageStartedWithoutATitleShowsTheLoadedOneAndThePicture() throws Exception {
		ContentValues miller = new ContentValues();
		miller.put("_id", 320);
		miller.put("firstName", "David");
		miller.put("lastName", "Miller");
		miller.put("organizationID", 2);
		miller.put("title", "Math Teacher, Head Football Coach");
		miller.put("image", MILLER_PICTURE);
		// The row carries the picture address, so the page downloads it; the cached file must then
		// have bytes and no open writer.
		DataModel.InsertToDB("Staff", miller);

		Activity page = Host.start(new Intent(PLApplication.getContext(), StaffPage.class).putExtra("id", 320));
		assertShows(page, "David Miller", "Math Teacher, Head Football Coach");
		assertTrue(PLUtil.getCachedFile(MILLER_PICTURE).length() > 0);
		assertFalse(openForWriting(PLUtil.getCachedFile(MILLER_PICTURE)));
	}

	/** The audio player on its own, as a layout, a list row or a file download would use it. */
	@Test
	public void audioPlayerFollowsItsModeTargetsAndStates() throws Exception {
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		// The server's JSON, at an address without an extension, never prepares as audio: only the
		// type check decides that player's state, whether its answer or the player comes first.
		DataSource json = DataSource.toDataSource("https://rowland.schoolalerts.example/api/v1/inbox/5001");
		// Only the JSON source gets the preparation delay -1, so it never prepares; every other
		// source prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, source.equals(json) ? -1 : 0));
		// The wav extension is mapped to an audio type before the players check the targets'
		// types.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		try {
			Activity a = Robolectric.buildActivity(PLFragmentActivity.class).setup().get();
			PLAudioPlayer player = new PLAudioPlayer(a);
			player.reset();
			// A reset player with no target reports NO_FILE.
			assertEquals(PLAudioPlayer.State.NO_FILE, player.getCurrentState());

			// a downloaded file named in capitals, with spaces; played, stopped and played at once
			File file = new File(a.getCacheDir(), "Board Meeting.WAV");
			Files.write(file.toPath(), new byte[44]);
			player.setTarget(file);
			Host.settle();
			assertEquals(PLAudioPlayer.State.READY, player.getCurrentState());
			player.play();
			player.stop();
			// Play, stop and play are called with no settling in between, and the player must
			// still be READY after settle().
			player.play();
			Host.settle();
			assertEquals(PLAudioPlayer.State.READY, player.getCurrentState());

			// a layout's stream, then its row recycled for another recording
			String recording = "https://rowland.schoolalerts.example/audio/board-meeting.wav";
			// The attributes give a URI and the stream mode, as a layout would.
			AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.audioUri, recording)
					.addAttribute(R.attr.playbackMode, "stream").build();
			PLAudioPlayer row = new PLAudioPlayer(a, attrs);
			Host.settle();
			assertEquals(PLAudioPlayer.State.READY, row.getCurrentState());
			ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
			content.addView(row);
			// The row is attached and detached as a recycled row would be, then given a new
			// target.
			content.removeView(row);
			row.setTarget(Uri.parse(recording));
			Host.settle();
			assertEquals(PLAudioPlayer.State.READY, row.getCurrentState());

			// addresses without an extension: the server names the type
			Host.logIn("mgarcia", "Rowland2013");
			row.setTarget(Uri.parse("https://rowland.schoolalerts.example/api/v1/inbox/5001"));
			Host.settle();
			// For this address without an extension the server's answer decides the type, and the
			// row ends in ERROR.
			assertEquals(PLAudioPlayer.State.ERROR, row.getCurrentState());
			PLAudioPlayer local = new PLAudioPlayer(a);
			local.setTarget(Uri.parse("https://rowland.schoolalerts.example/api/v1/inbox/5001/audio"));
			Host.settle();
			// A second player on the audio address ends READY_TO_LOAD, while the first row stays
			// in ERROR.
			assertEquals(PLAudioPlayer.State.READY_TO_LOAD, local.getCurrentState());
			// the earlier answer's receiver is gone
			assertEquals(PLAudioPlayer.State.ERROR, row.getCurrentState());
			// a type request that fails leaves no receiver behind for another player's answer
			row.setTarget(Uri.parse("https://offline.schoolalerts.example/audio/recording"));
			Host.settle();
			// The offline host fails the type request, and the row ends READY.
			assertEquals(PLAudioPlayer.State.READY, row.getCurrentState());
			local.setTarget(Uri.parse("https://rowland.schoolalerts.example/api/v1/inbox/5001"));
			Host.settle();
			assertEquals(PLAudioPlayer.State.ERROR, local.getCurrentState());
			// The second player's own answer sets only its state to ERROR; the row stays READY.
			assertEquals(PLAudioPlayer.State.READY, row.getCurrentState());
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}
}
