package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Helper for storing values.
 */
public class Settings {
	/**
	 * Runs when the class is first loaded, so the PLApplication context must exist by then.
	 */
	private static SharedPreferences settings = PLApplication.getContext().
		getSharedPreferences("common", Context.MODE_PRIVATE);

	/**
	 * Add value.
	 * @param key key
	 * @param value value
	 */
	public static void add(String key, String value) {
		// commit() writes synchronously, so the caller waits for the disk write.
		settings.edit().putString(key, value).commit();
	}

	/**
	 * Add value.
	 * @param key key
	 * @param value value
	 */
	public static void add(String key, Boolean value) {
		// value is unboxed, so a null value throws NullPointerException. The same holds for the
		// Integer, Float and Long overloads and for a null default in the matching getters.
		settings.edit().putBoolean(key, value).commit();
	}

	/**
	 * Add value.
	 * @param key key
	 * @param value value
	 */
	public static void add(String key, Integer value) {
		settings.edit().putInt(key, value).commit();
	}

	/**
	 * Add value.
	 * @param key key
	 * @param value value
	 */
	public static void add(String key, Float value) {
		settings.edit().putFloat(key, value).commit();
	}

	/**
	 * Add value.
	 * @param key key
	 * @param value value
	 */
	public static void add(String key, Long value) {
		settings.edit().putLong(key, value).commit();
	}

	/**
	 * Add value.
	 * @param key key
	 * @param value value
	 */
	public static void add(String key, List<Integer> value) {
		// The list is stored as one joined string. get(key) reads it back.
		settings.edit().putString(key, PLUtil.join(value)).commit();
	}

	/**
	 * Get value.
	 * @param key key
	 * @param defaultValue value
	 */
	public static String get(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	/**
	 * Get value.
	 * @param key key
	 * @param defaultValue value
	 */
	public static Boolean get(String key, Boolean defaultValue) {
		return settings.getBoolean(key, defaultValue);
	}

	/**
	 * Get value.
	 * @param key key
	 * @param defaultValue value
	 */
	public static Integer get(String key, Integer defaultValue) {
		return settings.getInt(key, defaultValue);
	}

	/**
	 * Get value.
	 * @param key key
	 * @param defaultValue value
	 */
	public static Float get(String key, Float defaultValue) {
		return settings.getFloat(key, defaultValue);
	}

	/**
	 * Get value.
	 * @param key key
	 * @param defaultValue value
	 */
	public static Long get(String key, Long defaultValue) {
		return settings.getLong(key, defaultValue);
	}

	/**
	 * Get value.
	 * @param key key
	 * @return the value as a list
	 */
	public static List<Integer> get(String key) {
		// A missing key reads as an empty string.
		String value = get(key, "");
		// Lists.transform returns a lazy view, so stringToInt runs on every element access, not
		// once.
		return Lists.transform(
				Lists.newArrayList(PLUtil.split(value)), PLUtil.stringToInt);
	}

	/**
	 * Delete setting.
	 * @param key key
	 */
	public static void delete(String key) {
		settings.edit().remove(key).commit();
	}

	/**
	 * Delete resource.
	 * @param res resource
	 */
	public static void delete(PLUtil.Resource res) {
		 // The key is res.toString(), so it shares the key space with plain string keys.
		 settings.edit().remove(res.toString()).commit();
	}

	/**
	 * Check for key.
	 * @param key key
	 */
	public static Boolean has(String key) {
		return settings.contains(key);
	}

	/**
	 * Set update time for resource.
	 * @param r resource
	 * @param qualifiers
	 */
	public static void setUpdatedTime(PLUtil.Resource r, Object... qualifiers) {
		String key = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.LAST_FETCHED_KEY);
		// Nulls are skipped, including null qualifiers. Example: base "k" with qualifiers 5 and
		// "x" gives "k-5-x". With no qualifiers the key is just "k".
		key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
		// Stored as epoch milliseconds.
		Settings.add(key, DateTime.now().getMillis());
	}

	/**
	 * Get the updated time for resource.
	 * @param r resource
	 * @param qualifiers
	 * @return time updated
	 */
	public static DateTime getUpdateTime(PLUtil.Resource r, Object... qualifiers) {
		String key = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.LAST_FETCHED_KEY);
		key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
		Long storedMillis = Settings.get(key, new Long(0));
		// 0 is the "never set" default and is returned as null. A stored 0 also reads as null.
		return storedMillis != 0 ? new DateTime(storedMillis) : null;
	}

	public static void clearUpdateTime(PLUtil.Resource r, Object... qualifiers) {
		String key = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.LAST_FETCHED_KEY);
		// Must build the key exactly as setUpdatedTime does, or the stored time is not removed.
		delete(Joiner.on("-").skipNulls().join(key, null, qualifiers));
	}
}
