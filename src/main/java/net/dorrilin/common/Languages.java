/*
 * Static registry of selectable languages, held in a two-way map so lookups work by display name
 * or by code. setup fills the map once and applies the saved locale setting to the app's
 * resources. setCurrentLocale and useDefaultLocale change the current locale and save its code.
 * setup, or useDefaultLocale, which calls it when the map is empty, must run before
 * setCurrentLocale or getCurrentLocaleName, because both read current.
 */
package net.dorrilin.common;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Languages {
	/**
	 * Keys are display names and values are codes; a HashBiMap rejects a value already bound to
	 * another key, so each code may appear only once.
	 */
	private static final BiMap<String, String> available = HashBiMap.create();
	/**
	 * Null until setup or useDefaultLocale assigns it.
	 */
	private static Locale current;

	public static void setup() {
		// Filled only on the first call; later calls just reload the saved setting.
		if (available.isEmpty()) {
			available.put("Afrikaans", "af");
			available.put("Albanian", "sq-al");
			available.put("Arabic", "ar");
			available.put("Armenian", "hy");
			available.put("Azerbaijani", "az");
			available.put("Basque", "eu");
			available.put("Belarusian", "be");
			available.put("Bengali", "bn");
			available.put("Bulgarian", "bg");
			available.put("Cantonese (Traditional)", "zh-hk");
			available.put("Catalan", "ca");
			available.put("Croatian", "hr");
			available.put("Czech", "cs");
			available.put("Danish", "da");
			available.put("Dutch", "nl");
			available.put("English (US)", "en-us");
			available.put("English (UK)", "en-uk");
			available.put("Esperanto", "eo");
			available.put("Estonian", "et");
			available.put("Finnish", "fi");
			available.put("French", "fr");
			available.put("Galacian", "gl");
			available.put("Georgian", "ka");
			available.put("German", "de");
			available.put("Greek", "el");
			available.put("Gujarati", "gu");
			available.put("Haitian Creole", "ht");
			available.put("Hebrew", "iw");
			available.put("Hindi", "hi");
			available.put("Hmong", "hmn");
			available.put("Hungarian", "hu");
			available.put("Indonesian", "id");
			available.put("Irish", "ga");
			available.put("Italian", "it");
			available.put("Japanese", "ja");
			available.put("Kannada", "kn");
			available.put("Korean", "ko");
			available.put("Lao", "lo");
			available.put("Latin", "la");
			available.put("Latvian", "lv");
			available.put("Lithuanian", "lt");
			available.put("Macedonian", "mk");
			available.put("Malay", "ms");
			available.put("Mandarin (simplified)", "zh-cn");
			available.put("Mandarin (traditional)", "zh-tw");
			available.put("Norwegian", "nb");
			available.put("Persian", "fa");
			available.put("Polish", "pl");
			available.put("Portuguese", "pt");
			available.put("Romanian", "ro");
			available.put("Russian", "ru");
			available.put("Serbian", "sr");
			available.put("Slovak", "sk");
			available.put("Slovenian", "sl");
			available.put("Spanish", "es");
			available.put("Swedish", "sv");
			available.put("Tagalog", "tl");
			available.put("Tamil", "ta");
			available.put("Telugu", "te");
			available.put("Thai", "th");
			available.put("Turkish", "tr");
			available.put("Ukrainian", "uk");
			available.put("Urdu", "ur");
			available.put("Vietnamese", "vi");
			available.put("Welsh", "cy");
			available.put("Yiddish", "yi");
		}

		// A saved code wins over the device configuration; with none saved, current comes from the
		// configuration only if nothing has set it yet.
		String lang = PLUtil.getSetting("locale", (String) null);
		if (lang != null) {
			current = new Locale(lang);
			updateConfiguration();
		}

		else if (current == null)
			current = PLApplication.getContext().getResources().getConfiguration().locale;

	}

	private static void updateConfiguration() {
		Configuration currentConfig = PLApplication.getContext().getResources().getConfiguration();
		// The resources are updated only when the locale actually differs, and the new
		// Configuration carries just that locale.
		if (!current.equals(currentConfig.locale)) {
			Configuration newConfig = new Configuration();
			newConfig.locale = current;
			DisplayMetrics dm = PLApplication.getContext().getResources().getDisplayMetrics();
			PLApplication.getContext().getResources().updateConfiguration(newConfig, dm);
		}
	}

	public static void setCurrentLocale(String name) {
		// Does nothing when the name maps to the language already in use; name must be a key of
		// available. Otherwise the cached home_screen.json and its update time are discarded,
		// PL_LOCALE_CHANGE is broadcast and the code is saved. Resources are not reconfigured
		// here; setup applies the saved code the next time it runs.
		if (!current.getLanguage().equals(available.get(name))) {
			PLApplication.getContext().deleteFile("home_screen.json");
			PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);
			current = new Locale(available.get(name));
			PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
			PLUtil.addSetting("locale", available.get(name));
		}
	}

	public static void useDefaultLocale() {
		if (available.isEmpty())
			setup();
		final Locale locale = Locale.getDefault();
		// The device default is adopted only if its language is one of the codes and it differs
		// from current; e.g. fr qualifies. Only the language code is saved.
		if (available.containsValue(locale.getLanguage()) && !current.equals(locale)) {
			current = locale;
			PLUtil.addSetting("locale", locale.getLanguage());
		}
	}

	public static Locale getCurrent() {
		return current;
	}

	public static List<String> getLanguageNames() {
		List<String> names = Lists.newArrayList(available.keySet());
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// English (US) sorts first, then Spanish, then the rest by String.compareTo. For
				// example, Welsh, Spanish, Arabic and English (US) become English (US), Spanish,
				// Arabic, Welsh.
				int result = -1;
				if ("English (US)".equals(lhs))
					result = -1;
				else if ("English (US)".equals(rhs))
					result = 1;
				else if ("Spanish".equals(lhs))
					result = -1;
				else if ("Spanish".equals(rhs))
					result = 1;
				else
					result = lhs.compareTo(rhs);
				return result;
			}
		});
		return names;
	}

	public static String getCurrentLocaleName() {
		// Looks the name up by code through the inverse view. It returns null when the language is
		// not one of the codes, e.g. a configuration locale of plain en, since the map holds only
		// en-us and en-uk.
		return available.inverse().get(current.getLanguage());
	}

}
