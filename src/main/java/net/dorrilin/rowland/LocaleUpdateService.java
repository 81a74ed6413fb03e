/*
 * Runs on the IntentService worker thread and clears cached data. It clears the database through
 * the DataModel helper, deletes the stored home screen file and clears update times. It then sends
 * a PL_LOCALE_UPDATED local broadcast.
 */
package net.dorrilin.rowland;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.PLLog;

public class LocaleUpdateService extends IntentService {
  public LocaleUpdateService() {
    super("PL_LocaleUpdateService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    PLLog.error("LocaleUpdateService HERE!!!!");
    OpenHelperManager.getHelper(this, DataModel.class).clearDB();
    OpenHelperManager.releaseHelper();
    deleteFile("home_screen.json");
    PLUtil.clearUpdatedTimes();
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
        "PL_LOCALE_UPDATED"));
  }
}
