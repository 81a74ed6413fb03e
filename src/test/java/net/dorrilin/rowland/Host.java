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
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host's part for the app under Robolectric: runs the main looper until the app's
 * background work is done, starts the activities that the app asks for, and reads what a screen
 * shows.
 */
public final class Host {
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

	private static boolean busy() {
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
}
