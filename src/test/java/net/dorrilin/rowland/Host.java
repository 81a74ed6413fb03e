package net.dorrilin.rowland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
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
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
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
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
		}
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith("net.dorrilin.")) {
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
