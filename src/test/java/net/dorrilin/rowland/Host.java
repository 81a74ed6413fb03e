package net.dorrilin.rowland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host's part for the app under Robolectric: runs the main looper until the app's
 * background work is done, starts the activities that the app asks for, and reads what a screen
 * shows; and the user's part that many tests share: the district chosen, a login, taps.
 */
public final class Host {
	/** The sample district's virtual host on the stand-in server. */
	public static final String DISTRICT_HOST = "rowland.schoolalerts.example";

	private Host() {
	}

	/** Starts the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		forgetEarlierTests();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	private static Context application;

	/**
	 * The app's local broadcasts have one receiver list for the whole JVM, where the activities of
	 * earlier tests stay registered: at a test's first start or settle they are taken off it, so
	 * that they don't react to this test's broadcasts.
	 */
	private static void forgetEarlierTests() {
		if (application == RuntimeEnvironment.getApplication()) {
			return;
		}
		application = RuntimeEnvironment.getApplication();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(application);
		try {
			Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
			receivers.setAccessible(true);
			for (Object receiver : new ArrayList<Object>(((Map<?, ?>) receivers.get(lbm)).keySet())) {
				for (Field outer : receiver.getClass().getDeclaredFields()) {
					if (outer.getName().startsWith("this$")) {
						outer.setAccessible(true);
						Object owner = outer.get(receiver);
						if (owner instanceof Activity && ((Activity) owner).getApplication() != application) {
							lbm.unregisterReceiver((BroadcastReceiver) receiver);
						}
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the activities that the app starts from this one, and returns the last. */
	public static Activity follow(Activity activity) throws Exception {
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
			activity = start(next);
		}
		return activity;
	}

	/** Runs the main looper until no thread is running the app's code. */
	public static void settle() throws InterruptedException {
		forgetEarlierTests();
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
		}
	}

	static boolean busy() {
		// A task handed to a pool may not have started running the app's code yet (a busy machine)
		for (Object pool : new Object[] { AsyncTask.THREAD_POOL_EXECUTOR, PLUtil.loader }) {
			if (((ThreadPoolExecutor) pool).getActiveCount() > 0 || !((ThreadPoolExecutor) pool).getQueue().isEmpty()) {
				return true;
			}
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				// the stand-in server's output reader is not the app's code
				if (frame.getClassName().startsWith("net.dorrilin.") && !frame.getClassName().startsWith(StandInServer.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The texts that a view tree shows. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the dialog that is showing, or an empty list. */
	public static List<String> dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<String>();
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file (needs native graphics). */
	public static void savePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// ------------------------------------------------------------------ the district and its user

	/** A class rule that starts the stand-in server before the class's tests. */
	public static TestRule standInServer() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				StandInServer.start();
			}
		};
	}

	/**
	 * The app keeps its settings and its database helper in static fields, which outlive a test:
	 * each test that calls this starts from no settings and an empty database.
	 */
	public static void freshStart() {
		PLUtil.clearSettings();
		OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class).clearDB();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * No screen holds the database any more, as in a process that Android has just started for a
	 * screen: the helper's holders are released, which closes it.
	 */
	public static void noScreenHoldsTheDatabase() throws ReflectiveOperationException {
		Field holders = OpenHelperManager.class.getDeclaredField("instanceCount");
		holders.setAccessible(true);
		for (int i = (Integer) holders.get(null); i > 0; i--) {
			OpenHelperManager.releaseHelper();
		}
	}

	/** The sample district chosen as ChooseDistrict does: its host and its school info stored. */
	public static void district() {
		PLUtil.setVirtualHost(DISTRICT_HOST);
		Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
	}

	/** What the home screen loads before its buttons show: its info and the organizations. */
	public static void refreshHomeScreenData() {
		DataModel.RefreshHomeScreen();
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class));
		OpenHelperManager.releaseHelper();
	}

	/** As LoginBase keeps a successful login. */
	public static void logIn(String user, String password) throws Exception {
		JSONObject answer = Api.UserGet(user, password);
		PLUtil.setMyAccountID(answer.getInt("accountID"));
		PLUtil.setAuthToken(answer.getString("token"));
	}

	/** Types the user and password into the login screen and taps its button. */
	public static void logInOnScreen(Login login, String user, String password) throws Exception {
		ShadowDialog.reset();
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		settle();
	}

	/** The launcher's intent, the program's start. */
	public static Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN).setClassName(PLApplication.getContext(), SplashScreen.class.getName());
	}

	/** The home screen, as the district choice and the login start it. */
	public static HomeScreen home() throws Exception {
		return start(new Intent(PLApplication.getContext(), HomeScreen.class));
	}

	// ------------------------------------------------------------------ the user's taps

	/** The first shown view that shows this text, or null. */
	public static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The views of this type in a view tree, in the tree's order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return out;
	}

	/** Taps the view that shows this text (or its parent that takes the tap), and settles. */
	public static void click(Activity activity, String text) throws Exception {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " in " + texts(activity));
		}
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}

	/** Taps the view with this id, and settles. */
	public static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	/** The action bar's menu, as PLActivity and PLListActivity keep it. */
	public static Menu menu(Activity activity) throws Exception {
		for (Class<?> c = activity.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField("action_menu");
				f.setAccessible(true);
				return (Menu) f.get(activity);
			} catch (NoSuchFieldException e) {
			}
		}
	}

	/** Taps the button of the dialog that is showing, and settles. */
	public static void press(String button) throws Exception {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
		settle();
	}

	/** The items of the list dialog that is showing. */
	public static List<String> dialogItems() {
		ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	/** Taps an item of the list dialog that is showing, and settles. */
	public static void pick(String item) throws Exception {
		ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		int position = dialogItems().indexOf(item);
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		settle();
	}
}
