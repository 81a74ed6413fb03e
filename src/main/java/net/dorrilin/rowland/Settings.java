/*
 * Drives a settings screen for alert triggers, translation language, account actions and app
 * sharing. onCreate hides rows that don't apply, then starts two AsyncTasks. FetchAlertTriggers
 * fills alertTriggers keyed by alert type, and displayAlertSettings draws the toggles from it.
 * FetchLanguages fills languages, which the language picker reads. Each toggle or threshold
 * handler edits the shared trigger JSONObject in place and passes it to UpdateTrigger, which sends
 * its current state through Api.AlertTriggersPut. Picking a different language clears cached data,
 * broadcasts PL_LOCALE_CHANGE and finishes the activity.
 */
package net.dorrilin.rowland;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Checkable;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil.Resource;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends PLActivity implements IcsAdapterView.OnItemSelectedListener {
    /**
     * Both links are built once, when the class loads, from the application context's package
     * name, so PLApplication's context must exist before this class is first touched.
     */
    private static final String MARKET_LINK = "market://details?id=" + PLApplication.getContext().getPackageName();
    private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName();

    /**
     * Filled on the background thread by FetchAlertTriggers and read on the UI thread after
     * onPostExecute. The same JSONObject instances are then mutated by the handlers, so the map
     * always reflects the latest local choice.
     */
    private Map<String, JSONObject> alertTriggers = Maps.newHashMap();
    /**
     * Each entry holds "id" and "name" strings. Dialog item n in changeLanguage maps to entry n-1,
     * because item 0 is the default language.
     */
    private List<Map> languages;
    /**
     * Task handles are kept so onDestroy can cancel them.
     */
    private AsyncTask fetchTriggers;
    private AsyncTask fetchLanguages;
    private IcsSpinner spinner;
    private BroadcastReceiver receiver;
    private TextView languageNameTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        languages = Lists.newArrayList();

        languageNameTextView = (TextView) findViewById(R.id.languageName);
        // The receiver instance is kept in a field so onDestroy can unregister exactly this
        // object.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new LocaleUpdated(), new IntentFilter("PL_LOCALE_UPDATED"));
        // Rows are hidden by app mode: logout needs a logged-in user, branded builds can't switch
        // district, and following needs public info enabled.
        if (!PLUtil.isLoggedIn()) findViewById(R.id.logout).setVisibility(View.GONE);
        if (PLUtil.isBranded()) findViewById(R.id.change_district).setVisibility(View.GONE);
        if (!PLUtil.isPublicInfoEnabled()) findViewById(R.id.follow_schools).setVisibility(View.GONE);
        // When opened from the inbox, only alert and follow settings remain; this overrides the
        // visibility chosen above.
        if (getIntent().hasExtra("fromInbox")) {
            findViewById(R.id.logout).setVisibility(View.GONE);
            findViewById(R.id.change_district).setVisibility(View.GONE);
            findViewById(R.id.languageTranslationHeader).setVisibility(View.GONE);
            findViewById(R.id.languageTranslation).setVisibility(View.GONE);
            findViewById(R.id.miscHeader).setVisibility(View.GONE);
            findViewById(R.id.rateApp).setVisibility(View.GONE);
            findViewById(R.id.shareApp).setVisibility(View.GONE);
        }
        // Outside the K12 market the same row is relabelled for organizations; followSchools picks
        // its title by the same test.
        if (!PLUtil.isK12Market()) {
            TextView follow_schools = (TextView) findViewById(R.id.follow_schools);
            follow_schools.setText(R.string.follow_organizations);
        }

        // With no network a non-dismissable-by-touch error dialog is shown, and closing it ends
        // the activity. The fetch tasks below still start.
        if (! PLUtil.NetworkOn()) {
            final Dialog dlg = PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.settings_not_available_without_internet))
                    .setNeutralButton(R.string.ok, null).show();
            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // Sets the label before FetchLanguages runs, so the label only shows "loading" if that
        // task actually downloads.
        setLanguageName();

        fetchTriggers = new FetchAlertTriggers().execute();
        fetchLanguages = new FetchLanguages().execute();
    }

    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (fetchTriggers != null) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
            // onPostExecute, so no views are touched after destroy.
            fetchTriggers.cancel(false);
        }
        if (fetchLanguages != null) {
            fetchLanguages.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Each known alert type gets a row that is visible only if the server returned that type. Its
     * checked state comes from the trigger's "mobile" flag, missing meaning false. Rows are
     * handled top to bottom, so lastVisibleView ends up as the lowest visible row.
     */
    public void displayAlertSettings() {
        JSONObject trigger;
        CheckedTextView newMessage = null;
        CheckedTextView missingAssignment = null;
        CheckedTextView classGradeDrop = null;
        CheckedTextView lowScore = null;
        CheckedTextView classGradeUpdate = null;
        CheckedTextView assignmentUpdate = null;
        CheckedTextView lastVisibleView = null;

        trigger = alertTriggers.get("NewMessage");
        newMessage = (CheckedTextView) findViewById(R.id.new_message);
        if (trigger != null) {
            // When logged out, the locally stored new-message preference replaces the server flag,
            // and it is written into the shared trigger so later toggles start from it.
            if (!PLUtil.isLoggedIn()) {
                try {
                    trigger.put("mobile", PLUtil.isNewMessageAlertOn());
                } catch (JSONException e) {
                    // Not possible
                    e.printStackTrace();
                }
            }
            newMessage.setChecked(trigger.optBoolean("mobile"));
            newMessage.setVisibility(View.VISIBLE);
            lastVisibleView = newMessage;
        } else {
            newMessage.setVisibility(View.GONE);
        }

        trigger = alertTriggers.get("MissingAssignment");
        missingAssignment = (CheckedTextView) findViewById(R.id.missing_assignment);
        if (trigger != null) {
            missingAssignment.setVisibility(View.VISIBLE);
            missingAssignment.setChecked(trigger.optBoolean("mobile"));
            lastVisibleView = missingAssignment;
        } else {
            missingAssignment.setVisibility(View.GONE);
        }

        trigger = alertTriggers.get("ClassGradeDropped");
        classGradeDrop = (CheckedTextView) findViewById(R.id.class_grade_drop);
        if (trigger != null) {
            boolean checked = trigger.optBoolean("mobile");
            classGradeDrop.setChecked(checked);
            classGradeDrop.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.threshold_cgd_value)).setText(trigger.optString("threshold"));
            if (checked) {
                findViewById(R.id.threshold_cgd).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.threshold_cgd).setVisibility(View.GONE);;
            }
            lastVisibleView = classGradeDrop;
        } else {
            classGradeDrop.setVisibility(View.GONE);
        }

        trigger = alertTriggers.get("LowAssignmentScore");
        lowScore = (CheckedTextView) findViewById(R.id.low_score);
        if (trigger != null) {
            boolean checked = trigger.optBoolean("mobile");
            lowScore.setChecked(checked);
            lowScore.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.threshold_ls_value)).setText(trigger.optString("threshold") + "%");
            if (checked) {
                findViewById(R.id.threshold_ls).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.threshold_ls).setVisibility(View.GONE);;
            }
            lastVisibleView = lowScore;
        } else {
            lowScore.setVisibility(View.GONE);
        }

        trigger = alertTriggers.get("ClassGradeUpdate");
        classGradeUpdate = (CheckedTextView) findViewById(R.id.class_grade_update);
        if (trigger != null) {
            classGradeUpdate.setChecked(trigger.optBoolean("mobile"));
            classGradeUpdate.setVisibility(View.VISIBLE);
            lastVisibleView = classGradeUpdate;
        } else {
            classGradeUpdate.setVisibility(View.GONE);
        }

        trigger = alertTriggers.get("AssignmentUpdate");
        assignmentUpdate = (CheckedTextView) findViewById(R.id.assignment_update);
        if (trigger != null) {
            assignmentUpdate.setChecked(trigger.optBoolean("mobile"));
            assignmentUpdate.setVisibility(View.VISIBLE);
            lastVisibleView = assignmentUpdate;
        } else {
            assignmentUpdate.setVisibility(View.GONE);
        }

        // Strips the background from the lowest visible row only; if no trigger was found, no row
        // is changed.
        if (lastVisibleView != null) {
            lastVisibleView.setBackgroundResource(0);
        }
    }
    
    /**
     * From the inbox, only notification sources are offered; otherwise every SourceType is.
     */
    public void followSchools(View v) {
    	Intent i = new Intent(this, SourceSelection.class);
    	if (getIntent().hasExtra("fromInbox")) {
    		i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NOTIFICATIONS));
    	} else {
    		i.putExtra("types", EnumSet.allOf(SourceSelection.SourceType.class));
    	}
      	i.putExtra("title", getString(PLUtil.isK12Market() ? R.string.follow_schools : R.string.follow_organizations));
    	startActivity(i);
    }

    public void logout(View v) {
        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.Are_you_sure_you_want_to_log_out)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Logout itself is done by whoever receives this broadcast; this screen only
                    // confirms and closes.
                    PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
                    finish();
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }

    public void changeDistrict(View v) {
        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.Are_you_sure_you_want_change_districts)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // As with logout, the change is left to the broadcast receiver after the user
                    // confirms.
                    PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
                    finish();
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * An empty stored name means no explicit choice, and it is shown as the localized "Default"
     * string.
     */
    public void setLanguageName() {
        String languageName = PLUtil.getSetting("selectedLanguageName", "");

        if (languageName.length() == 0) languageName = getString(R.string.Default);
        languageNameTextView.setText(languageName);
    }

    public void changeLanguage(View v) {
        // An empty list means either a download still running or a failed or empty fetch. The
        // label text, set to "loading" only by FetchLanguages.onProgressUpdate, tells the two
        // apart.
        if (languages.size() == 0) {
            // Only report an error when the languages are no longer loading.
            if (! ((TextView) findViewById(R.id.languageName)).getText().equals(getString(R.string.loading))) {
                PLUtil.getAlertDialogBuilder(this)
                        .setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        } else {
            // The current UI locale supplies both the default entry's display name and the id used
            // for "Default".
            final Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;
            List<String> languageNames = Lists.newArrayList();
            // Item 0 is always the default entry, so list item n is languages entry n-1. For
            // example, with two languages the dialog has three items, and tapping item 2 selects
            // languages.get(1).
            languageNames.add(getString(R.string.Default) + " - " + curLocale.getDisplayLanguage(curLocale));
            for (Map map : languages) {
                languageNames.add((String) map.get("name"));
            }

            PLUtil.getAlertDialogBuilder(this)
                .setTitle(getString(R.string.Select_language))
                .setItems(languageNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String oldLanguageID = PLUtil.getSetting("selectedLanguageID", "");
                        // With no saved choice, the old id is taken as the locale's language, so
                        // choosing Default then counts as no change.
                        if (oldLanguageID.length() == 0) oldLanguageID = curLocale.getLanguage();
                        String newLanguageID;
                        // Choosing Default removes both saved settings rather than storing the
                        // locale id.
                        if (item == 0) {
                            newLanguageID = curLocale.getLanguage();
                            PLUtil.deleteSetting("selectedLanguageID");
                            PLUtil.deleteSetting("selectedLanguageName");
                        } else {
                            Map<String, String> selectedLanguage = languages.get(item - 1);
                            newLanguageID = selectedLanguage.get("id");
                            PLUtil.addSetting("selectedLanguageID", newLanguageID);
                            PLUtil.addSetting("selectedLanguageName", selectedLanguage.get("name"));
                        }
                        // Cached content is only reset when the id really changes. The DB, home
                        // screen JSON and update times are cleared so they are fetched again in
                        // the new language, then PL_LOCALE_CHANGE is broadcast and the screen
                        // closes.
                        if (! oldLanguageID.equals(newLanguageID)) {
                            setLanguageName();
                            OpenHelperManager.getHelper(Settings.this, DataModel.class).clearDB();
                            OpenHelperManager.releaseHelper();
                            PLApplication.getContext().deleteFile("home_screen.json");
                            PLUtil.clearUpdatedTimes();
                            PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
                            finish();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
        }
    }

    /**
     * Tries the market: scheme first. If no installed activity handles it, startActivity throws
     * ActivityNotFoundException and the web store URL is opened instead.
     */
    public void rateThisApp(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK)));
        }
    }

    public void shareThisApp(View v) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        // Shares the web store link, not market:, so any receiving app can open it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Check_out_app, getString(R.string.app_name)));
        i.putExtra(Intent.EXTRA_TEXT, PLAY_STORE_LINK);
        startActivity(Intent.createChooser(i, getString(R.string.Share_using)));
    }

    /**
     * The view's checked state and the trigger's "mobile" flag are flipped separately. They stay
     * matched because displayAlertSettings set both from the same value. The trigger must exist,
     * which holds because the row is only visible when it does.
     */
    public void toggleNewMessage(View v) {
        ((Checkable) v).toggle();
        final JSONObject trigger = alertTriggers.get("NewMessage");
        try {
            trigger.put("mobile", !trigger.optBoolean("mobile"));
            // The new value is also stored locally, which is the value displayAlertSettings uses
            // when the user is logged out.
            PLUtil.addSetting("newMessageAlert", trigger.optBoolean("mobile"));
        } catch (JSONException e) {
            // Couldn't happen
        }
        // Sends the whole updated trigger; UpdateTrigger reads its fields when it runs.
        PLUtil.execute(new UpdateTrigger(trigger));
    }

    public void toggleMissingAssignment(View v) {
        ((Checkable) v).toggle();
        final JSONObject trigger = alertTriggers.get("MissingAssignment");
        try {
            trigger.put("mobile", !trigger.optBoolean("mobile"));
        } catch (JSONException e) {
            // Couldn't happen
        }
        PLUtil.execute(new UpdateTrigger(trigger));
    }

    public void toggleClassGradeDrop(View v) {
        ((Checkable) v).toggle();
        final JSONObject trigger = alertTriggers.get("ClassGradeDropped");
        // The new state is computed once and used both for the JSON flag and for showing or hiding
        // the threshold row.
        boolean enabled = !trigger.optBoolean("mobile");
        try {
            trigger.put("mobile", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (enabled) {
            findViewById(R.id.threshold_cgd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.threshold_cgd).setVisibility(View.GONE);;
        }
        PLUtil.execute(new UpdateTrigger(trigger));
    }

    public void setClassGradeDropThreshold(View v) {
        final JSONObject trigger = alertTriggers.get("ClassGradeDropped");
        // The index chosen in the dialog picks the letter grade directly; for example, item 3
        // stores and shows "B".
        final String[] thresholds = {"A", "A-", "B+", "B", "B-", "C+", "C", "C-", "D+", "D", "D-"};

        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.threshold_grade)
            .setNegativeButton(android.R.string.cancel, null)
            .setItems(thresholds, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        // The grade is stored without a suffix, and displayAlertSettings shows it
                        // as is.
                        trigger.put("threshold", thresholds[item]);
                        ((TextView) findViewById(R.id.threshold_cgd_value)).setText(thresholds[item]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PLUtil.execute(new UpdateTrigger(trigger));
                }
            })
            .show();
    }

    public void toggleLowScore(View v) {
        ((Checkable) v).toggle();
        final JSONObject trigger = alertTriggers.get("LowAssignmentScore");
        boolean enabled = !trigger.optBoolean("mobile");
        try {
            trigger.put("mobile", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (enabled) {
            findViewById(R.id.threshold_ls).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.threshold_ls).setVisibility(View.GONE);;
        }
        PLUtil.execute(new UpdateTrigger(trigger));
    }

    public void setLowScoreThreshold(View v) {
        final JSONObject trigger = alertTriggers.get("LowAssignmentScore");
        List<String> thresholds = Lists.newArrayList();
        // Builds 51 entries from "100%" down to "50%", so item i means 100 - i percent; for
        // example, item 5 is "95%".
        for (int i = 100; i >= 50; i--) {
            thresholds.add(i + "%");
        }
        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.threshold_score)
            .setNegativeButton(android.R.string.cancel, null)
            .setItems(thresholds.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String threshold = thresholds.get(item);
                    try {
                        // The percent sign is removed before storing, so "95%" becomes "95",
                        // matching how displayAlertSettings adds it back.
                        trigger.put("threshold", threshold.replace("%", ""));
                        ((TextView) findViewById(R.id.threshold_ls_value)).setText(threshold);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PLUtil.execute(new UpdateTrigger(trigger));
                }
            })
            .show();
    }

    public void toggleClassGradeUpdate(View v) {
        ((Checkable) v).toggle();
        final JSONObject trigger = alertTriggers.get("ClassGradeUpdate");
        try {
            trigger.put("mobile", !trigger.optBoolean("mobile"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PLUtil.execute(new UpdateTrigger(trigger));
    }

    public void toggleAssignmentUpdate(View v) {
        ((Checkable) v).toggle();
        final JSONObject trigger = alertTriggers.get("AssignmentUpdate");
        try {
            trigger.put("mobile", !trigger.optBoolean("mobile"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PLUtil.execute(new UpdateTrigger(trigger));
    }

    // -----------------------------------------------------------------------
    // Listener
    // -----------------------------------------------------------------------
    @Override
    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
    }

    public void onNothingSelected(IcsAdapterView<?> parent) {
        // NOP
    }
    // -----------------------------------------------------------------------

    private class FetchAlertTriggers extends AsyncTask<Void, Void, Boolean> {
        /**
         * Uses the server when the cached resource is stale or the cached "alertTriggers" string
         * can't be made into an array. A null result from the server means failure.
         */
        protected Boolean doInBackground(Void... v) {
            JSONArray triggers;
            if (PLUtil.isResourceStale(Resource.ALERT_TRIGGERS)) {
                triggers = Api.AlertTriggersGet();
            } else {
                triggers = Api.MakeJSONArray(PLUtil.getSetting("alertTriggers", (String) null));
                if (triggers == null) {
                    triggers = Api.AlertTriggersGet();
                }
            }
            if (triggers == null) {
                return false;
            } else {
                // Entries are keyed by "alertType", so a later entry with the same type replaces
                // an earlier one.
                for (int i=0; i < triggers.length(); i++) {
                    JSONObject t = triggers.optJSONObject(i);
                    alertTriggers.put(t.optString("alertType"), t);
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread after the map is filled. It hides the spinner, then either draws
         * the rows or shows the error view.
         */
        protected void onPostExecute(Boolean success) {
            findViewById(R.id.alert_loading).setVisibility(View.GONE);
            if (success) {
                displayAlertSettings();
            } else {
                findViewById(R.id.alert_error).setVisibility(View.VISIBLE);
            }
        }
    }

    private class UpdateTrigger implements Runnable {
        JSONObject trigger;

        public UpdateTrigger(JSONObject obj) {
            trigger = obj;
        }

        public void run() {
            // The threshold is sent only when the trigger has that key, which is the case for the
            // two threshold alerts; otherwise null is passed.
            Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"),
                trigger.has("threshold") ? trigger.optString("threshold") : null);
        }
    }

    private class FetchLanguages extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... v) {
            // Reads the cached language list. A parse failure, for example from a missing or empty
            // file, leaves source null and forces a download.
            File cachedFile = PLUtil.getCachedFile("translationLanguages");
            JSONArray source = null;
            try {
                source = new JSONArray(PLUtil.getStringFromFile(cachedFile));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // publishProgress runs before the request, so the label reads "loading" only while a
            // network fetch is in progress.
            if (source == null || PLUtil.isResourceStale(Resource.TRANSLATION_LANGUAGES)) {
                publishProgress();
                source = Api.TranslationLanguages();
                if (source == null) {
                    // On failure languages stays as it was, and onPostExecute still restores the
                    // label, so changeLanguage will then report an error.
                    return false;
                } else {
                    try {
                        // Writes the fresh list to the cache and marks the resource updated, so
                        // the next run can skip the download until it goes stale.
                        new FileOutputStream(cachedFile).write(source.toString().getBytes());
                        PLUtil.setUpdatedTime(Resource.TRANSLATION_LANGUAGES);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (source != null) {
                // A new list is built and assigned once filled; each map keeps only "id" and
                // "name" from the JSON entry.
                languages = Lists.newArrayList();
                for (int i=0; i < source.length(); i++) {
                    JSONObject jLanguage = source.optJSONObject(i);
                    Map<String, String> language = Maps.newHashMap();
                    language.put("id", jLanguage.optString("id"));
                    language.put("name", jLanguage.optString("name"));

                    languages.add(language);
                }
            }

            return true;
        }
        protected void onProgressUpdate(Void... v) {
            // This will only be called once, at the beginning, IF we're downloading
            // stuff.  If we're not downloading stuff and using internal cache, we
            // won't call onProgressUpdate.
            super.onProgressUpdate(v);
            languageNameTextView.setText(R.string.loading);
        }
        /**
         * Always restores the saved language name over "loading", whatever the result.
         */
        protected void onPostExecute(Boolean res) {
            setLanguageName();
        }
    }

    private class LocaleUpdated extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
