/*
 * Static helpers shared across the app, built on the common PLUtil. It covers lazily cached fonts,
 * preferences and inflater, network and host checks, and pixel scaling. It also has relative-age
 * text, a background executor, news and sports names, a recent-IDs list kept in settings, GCM
 * registration and two-line styled text. The cached objects are static and are created on first
 * use from the application context.
 */
package net.dorrilin.rowland;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrilin.common.PLApplication;

import org.holoeverywhere.LayoutInflater;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class PLUtil extends net.dorrilin.common.PLUtil {

	private static Typeface GeorgiaItalic, LeagueGothic;
	private static SharedPreferences Settings;
	private static LayoutInflater Inflater;
	/**
	 * A cached thread pool for Load, which reuses idle threads and creates new ones as needed.
	 */
	static ExecutorService loader = Executors.newCachedThreadPool();
	public static final IntentFilter CALENDAR_FILTER = new IntentFilter("Calendar");
	public static final IntentFilter SPORTS_FILTER = new IntentFilter("Sports");
	/**
	 * Integer.parseInt throws NumberFormatException for text that is not a number.
	 */
	public static Function<String, Integer> StringToInt = new Function<String, Integer>() {

		public Integer apply(String instance) {
			return Integer.parseInt(instance);
		}
	};
	
	/**
	 * Typeface.createFromFile needs a file, so the raw font is copied into the cache directory
	 * once. The created Typeface is then kept in a static field.
	 */
	public static Typeface getMarqueeTitleFont() {

		if (GeorgiaItalic == null) {

			Context ctx = PLApplication.getContext();
			String filename = ctx.getResources().getResourceEntryName(R.raw.georgia_italic);
			File font = new File(ctx.getCacheDir(), filename);

			if (!font.exists()) {

				try {

					InputStream is = ctx.getResources().openRawResource(R.raw.georgia_italic);
					byte[] bytes = new byte[is.available()];
					is.read(bytes);
					new FileOutputStream(font).write(bytes);
				}
				catch(Exception e) {

					Log.e(ctx.getPackageName(), "Unable to load font from resource.");
					// On failure nothing is cached, so the next call tries the copy again.
					return Typeface.DEFAULT;
				}
			}

			GeorgiaItalic = Typeface.createFromFile(font);
		}

		return GeorgiaItalic;
	}

	public static Typeface getTopStoriesFont() {

		if (LeagueGothic == null) {

			Context ctx = PLApplication.getContext();
			String filename = ctx.getResources().getResourceEntryName(R.raw.league_gothic);
			File font = new File(ctx.getCacheDir(), filename);

			if (!font.exists()) {

				try {

					InputStream is = ctx.getResources().openRawResource(R.raw.league_gothic);
					byte[] bytes = new byte[is.available()];
					is.read(bytes);
					new FileOutputStream(font).write(bytes);
				}
				catch(Exception e) {

					// As with the title font, a failure returns the default typeface and leaves
					// the field null for a retry.
					Log.e(ctx.getPackageName(), "Unable to load font from resource.");
					return Typeface.DEFAULT;
				}
			}

			LeagueGothic = Typeface.createFromFile(font);
		}

		return LeagueGothic;
	}

	/**
	 * The "app_settings" preferences are opened on first call and then reused.
	 */
	public static SharedPreferences GetSettings() {

		if (Settings == null) {

			Settings = PLApplication.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		}

		return Settings;
	}
	
	public static SharedPreferences GetUpdatedTimes() {
		return PLUtil.getUpdatedTimes();
	}

	public static LayoutInflater GetInflater() {

		if (Inflater == null) {

			Inflater = LayoutInflater.from(PLApplication.getContext());
		}

		return Inflater;
	}

	public static boolean NetworkOn() {

		boolean good2go = false;
		ConnectivityManager cm = (ConnectivityManager)PLApplication.getContext().getSystemService
			(Context.CONNECTIVITY_SERVICE);
		// Returns true if any network reports connected or connecting.
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {

			if (ni.isConnectedOrConnecting()) {

				good2go = true;
			}
		}

		return good2go;
	}
	
	/* Checks whether the virtual host is reachable within one second.
	 * 
	 * Returns false if no virtual host is set or it cannot be reached.
	 */
	public static boolean PingVirtualHost() {
		
		boolean reached = false;
		String vh = PLUtil.getVirtualHost();
	    
	    if (PLUtil.validateString(vh)) {
	    
		    try {
				// Waits up to 1000 ms. Any exception leaves reached false.
				reached = InetAddress.getByName(vh).isReachable(1000);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    return reached;
	}

	public static int toDP(int valueInPixels) {

		float scale = PLApplication.getContext().getResources().getDisplayMetrics().density;
		// Multiplies by screen density. For example, 10 at density 2.0 gives 20, and the cast cuts
		// off any fraction.
		return (int)(valueInPixels * scale);
	}

	/**
	 * Uses the absolute gap to now and keeps only the largest unit that applies. For example, 400
	 * days gives "1 year", 20 days gives "2 weeks" and 5 hours gives "5 hours". Anything under a
	 * minute reads "1 minute".
	 */
	public static String calculateAge(DateTime instance) {

		DateTime now = DateTime.now();
		Interval interval;
		if (instance.isAfterNow()) {

			interval = new Interval(now.toInstant(), instance.toInstant());
		}
		else {

			interval = new Interval(instance.toInstant(), now.toInstant());
		}

		Duration duration = interval.toDuration();
		int count;
		String units;
		if (duration.getStandardDays() >= 365) {

			// Integer division rounds down, so 729 days is still 1 year.
			count = (int)duration.getStandardDays() / 365;
			units = "year";

		}
		else if (duration.getStandardDays() >= 7) {

			count = (int)duration.getStandardDays() / 7;
			units = "week";
		}
		else if (duration.getStandardDays() > 0) {

			count = (int)duration.getStandardDays();
			units = "day";
		}
		else if (duration.getStandardHours() > 0) {

			count = (int)duration.getStandardHours();
			units = "hour";
		}
		else {

			count = (int)duration.getStandardMinutes();
			if (count == 0) {

				count = 1;
			}

			units = "minute";
		}

		return count + " " + units + (count > 1 ? "s" : "");
	}

	public static void Load(Runnable r) {

		loader.execute(r);
	}

	/**
	 * An ID with no matching case gives the empty string.
	 */
	public static String MashName(int mashID) {

		String s = "";
		switch (mashID) {
		case Constants.MASH_ID_NEWS:
			s = "news";
			break;
		case Constants.MASH_ID_SPORTS:
			s = "sports";
			break;
		case Constants.MASH_ID_SUPER:
			s = "super";
		}

		return s;
	}
	
	public static Boolean isPublicInfoEnabled() {
		return getSetting("publicInfoEnabled", false);
	}
	
	/**
	 * Moves id to the front of the stored list, with no duplicates, and keeps at most five. For
	 * example, [3,7,9] with 7 becomes [7,3,9].
	 */
	public static void updateRecent(String key, int id) {
		
		LinkedList<Integer> recent = Lists.newLinkedList(getSetting(key));
		if (recent.contains(id)) {
			// The cast to Integer calls remove(Object) rather than remove(int index).
			recent.remove((Integer)id);
		}
		
		recent.addFirst(id);
		
		while (recent.size() > 5)
			recent.removeLast();
		addSetting(key, recent);
	}

    public static String substringAfterLast(String input, String separator) {

        // split takes a regular expression, and the whole input is returned when the separator is
        // absent. For example, "a/b/c" with "/" gives "c".
        List<String> parts = Lists.newArrayList(input.split(separator));
        return parts.get(parts.size() - 1);
    }
    
    public static String getOrganizationsTitle() {
    	
    	return PLApplication.getContext().getString((isK12Market()) ? R.string.schools : R.string.organizations);
    }
    
    public static void GCMRegister() {
		try {
			GCMRegistrar.checkDevice(PLApplication.getContext());
			GCMRegistrar.checkManifest(PLApplication.getContext());
			
			GCMRegistrar.register(PLApplication.getContext(), "YOUR_GCM_SENDER_ID");
		} catch (UnsupportedOperationException e) {
			PLUtil.Log(">>>>>>>>>>>>>>>>>>>>>>>>> Device does not support Google Cloud Messaging.");
		}
	}
    
    public static Boolean isNewMessageAlertOn() {
    	return getSetting("newMessageAlert", true);
    }
    
    public static CharSequence apply2LineStyle(String line1, String line2) {
    	return apply2LineStyle(line1, line2, false);
    }
    
    /**
     * bold2 only swaps the order, so the chosen line gets 18dip text and the other gets 14dip,
     * both black. No bold style is applied.
     */
    public static CharSequence apply2LineStyle(String line1, String line2, boolean bold2) {
    	
    	SpannableString mainText = new SpannableString((bold2) ? line2 : line1);
    	mainText.setSpan(new AbsoluteSizeSpan(18, true), 0, mainText.length(), 0);
    	mainText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mainText.length(), 0);
    	
    	SpannableString subText = new SpannableString((bold2) ? line1 : line2);
    	subText.setSpan(new AbsoluteSizeSpan(14, true), 0, subText.length(), 0);
    	subText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, subText.length(), 0);
    	return TextUtils.concat(mainText, "\n", subText);
    }
}
