package net.dorrilin.rowland;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.common.collect.Sets;

import net.dorrilin.common.PLApplication;

import org.json.JSONObject;

/*
 * Main class to receive messages from Google Cloud Messaging.
 */

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Constructor for GCM service needed
     */
    public GCMIntentService(){
        super("YOUR_GCM_SENDER_ID");
    }


    /**
     * Called when a GCM message is received and bridges between activities on the
     * stack and the background thread to process the message.
     *
     * @param context
     * @param intent
     */
    @Override
    protected void onMessage(Context context, Intent intent){
        PLUtil.Log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> GCM Message received...");

        String alertBody = intent.getStringExtra("alertBody");
        String alertType = intent.getStringExtra("alertType");
        String virtualHost = intent.getStringExtra("virtualHost");
        String accountID = intent.getStringExtra("accountID");

        /* Make sure this push notification was for this virtual host AND this account ID.  The user may have
         * multiple personas under this vhost.  First make sure that this notification was received for this
         * virtual host.  If not, then inform the server that we couldn't process the notification so that it
         * can handle that.  E.g., pass back the tokenID so the server can delete it
         */
        String curVirtualHost = PLUtil.getVirtualHost();
        // A missing or empty virtual host skips this check. A different host means the token
        // belongs elsewhere, so it is deleted there and no notification is shown.
        if (virtualHost != null && !"".equals(virtualHost) && !virtualHost.equals(curVirtualHost)){
            String tokenID = intent.getStringExtra("tokenID");
            PLUtil.Log(new StringBuilder().append(">>>>>>>>>> VIRTUAL HOST DIFFERENT IN GCMIntentService.  current VH: ")
                .append(curVirtualHost)
                .append(". vh from notification: ")
                .append(virtualHost)
                .append(". tokenID: ")
                .append(tokenID)
                .toString());

            // Temporarily set the vhost in order to complete this request
            PLUtil.setVirtualHost(virtualHost);
            // Runs against the notification's virtual host, which is set just before and restored
            // right after.
            Api.GcmTokenDelete(tokenID);
            // Now set it back to the original vhost
            PLUtil.setVirtualHost(curVirtualHost);
        }

        // Next make sure that this notification was received for the correct account, since a push notification
        // can come in for a different one
        else if (accountID != null && (!PLUtil.isLoggedIn() || Integer.parseInt(accountID) != PLUtil.getMyAccountID())){
            // Reached only when the virtual host matches or is absent. If no one is logged in or
            // the account differs, nothing is shown and the token is registered again for the
            // current account.
            PLUtil.Log(new StringBuilder().append(">>>>>>>>>> Received push for person not logged in. curAccountID: ")
                .append(PLUtil.getMyAccountID())
                .append(". account from notification: ")
                .append(accountID)
                .toString());

            // Register the GCM token again for the current account
            Api.GcmTokenRegister();
        }

        // There's a different path of execution for new messages since it actually has more data than originally
        // sent in the push message.  We need to either fetch that data, or send a broadcast if the inbox is open
        // in the foreground
        else if ("NewMessage".equals(alertType)){
            // A NewMessage push without a messageID shows nothing.
            if (intent.hasExtra("messageID")){
                // Look to see if the inbox is in the foreground.
                // Send a broadcast to the inbox if that's the case to have it refresh.
                if (Inbox.isOnScreen){
                    // With the inbox open, only a local broadcast is sent so the inbox refreshes
                    // itself; no status bar notification is made.
                    Intent i = new Intent("BROADCAST_INBOX_CHANGED");
                    LocalBroadcastManager.getInstance(GCMIntentService.this).sendBroadcast(i);
                }
                else {
                    // The id arrives as a string extra.
                    int messageID = Integer.parseInt(intent.getStringExtra("messageID"));
                    JSONObject msg = Api.InboxMessageGet(messageID);

                    if (msg != null){
                        // Stored before the notification is built, so the message is already saved
                        // when the user opens it.
                        DataModel.insertInboxMessage(msg);

                        // Create an intent on click and a notification in the panel
                        Intent messageIntent = new Intent(this, MessageViewPager.class);
                        messageIntent.putExtra("id", messageID);
                        messageIntent.putExtra("fromNotification", true);

                        // The id of the notification. Must be unique in order to persist multiple
                        // notifications on the status bar.
                        int notificationID = 1;

                        // The request code equals the notification id, and with
                        // FLAG_UPDATE_CURRENT a later message replaces this pending intent's
                        // extras.
                        PendingIntent contentIntent = TaskStackBuilder
                            .from(PLApplication.getContext())
                            .addParentStack(MessageViewPager.class)
                            .addNextIntent(messageIntent)
                            .getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_statusbar).setTicker(alertBody)
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                            .setContentTitle(PLUtil.getOrgName()).setContentText(msg.optString("subject"))
                            .setContentIntent(contentIntent).getNotification();

                        NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE
                        );
                        // With the fixed id 1, a new message replaces the previous message
                        // notification instead of adding another.
                        notificationManager.notify(notificationID, notification);
                    }
                }
            }
        }
        else {
            // Create an intent to display the alert; the notification is cancelled
            // on the status bar when touched.
            Intent alertIntent = new Intent();
            alertIntent.setClass(this, AlertList.class);
            // AlertList receives the alert type to show and a flag saying it was opened from a
            // notification.
            alertIntent.putExtra("alertType",alertType);
            alertIntent.putExtra("fromNotification", true);

            // The id of the notification. Must be unique in order to persist multiple
            // notifications on the status bar.
            int pushID = 2;
            // Each alert type gets its own id from 2 to 6, so a new alert replaces the earlier one
            // of the same type. Unknown types share 2 with ClassGradeUpdate.
            if ("ClassGradeUpdate".equals(alertType)) {
                pushID = 2;
            }
            else if ("AssignmentUpdate".equals(alertType)) {
                pushID = 3;
            }
            else if ("MissingAssignment".equals(alertType)) {
                pushID = 4;
            }
            else if ("LowAssignmentScore".equals(alertType)) {
                pushID = 5;
            }
            else if ("ClassGradeDropped".equals(alertType)) {
                pushID = 6;
            }

            PendingIntent contentIntent = TaskStackBuilder
                .from(PLApplication.getContext())
                .addParentStack(MessageViewPager.class)
                .addNextIntent(alertIntent)
                .getPendingIntent(pushID, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_statusbar).setTicker(alertBody)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(PLUtil.getOrgName()).setContentText(alertBody)
                .setContentIntent(contentIntent).getNotification();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(pushID, notification);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        PLUtil.Log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> GCM ERROR !!!!!!! " + errorId);
    }

    /**
     * Called once GCM has issued a registration id; the server is then told through
     * Api.GcmTokenRegister.
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        // Register ourselves with the server
        Api.GcmTokenRegister();
        // The home screen refresh defers the anonymous alert triggers until GCM has registered.
        if (PLUtil.getSetting("alert_triggers_need_updating", false)) {
            PLUtil.deleteSetting("alert_triggers_need_updating");
            Api.AlertTriggersDeleteAnonymous();
            if (PLUtil.isPublicInfoEnabled()) {
                Api.AlertTriggersPutAnonymous(Sets.newHashSet(PLUtil.getSetting("login_organization", 0)), true);
            }
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        PLUtil.Log("UNREGISTERED!");
    }
}
