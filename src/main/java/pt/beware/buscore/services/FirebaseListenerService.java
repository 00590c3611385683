/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into a system notification
 * that opens SplashScreen. It also reports every newly issued device token to the notifications
 * server. onMessageReceived chooses the icon and title and hands them to sendBasicNotification,
 * which builds the notification and posts it. onNewToken stores the token through SPManger first
 * and then calls registerNotificationService, which sends it through NotificationServices.
 */
package pt.beware.buscore.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.SplashScreen;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.misc.Config;

public class FirebaseListenerService extends FirebaseMessagingService {

    public static final String TAG = "Firebase";
    /**
     * Fixed id used by every notify call, so a newer message replaces the notification already on
     * screen instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        int idImage;
        //if the build is new then use 'app_icon_white', if its old than just use 'app_icon'
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            idImage = R.drawable.app_icon_white;
        } else {
            idImage = R.drawable.app_icon;
        }
        // Only the data map is read, not a notification payload. Any of the three values is null
        // when its key is absent, and a null body is passed on as the message unchanged.
        String surveyID = remoteMessage.getData().get("survey_id");
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");

        // A non-empty survey_id overrides any title that was sent. For example, data {survey_id:
        // "7", title: "Hi"} is shown under the notification_title string, not under "Hi".
        if(surveyID != null && !surveyID.equals("")){
            title = getString(R.string.notification_title);
        }

        // A title that is null or empty at this point falls back to the app name, so the
        // notification always has a title.
        if(title == null || title.equals(""))
            title = getString(R.string.app_name);


        sendBasicNotification(message, surveyID,SplashScreen.class, title, idImage, R.color.notification_color);

    }

    @Override
    public void onNewToken(String s) {
        // The token is saved locally before the server call, so it is kept even when registration
        // fails.
        SPManger.setStoreRegistrationID(s);
        registerNotificationService(s);
        super.onNewToken(s);
    }


    protected void sendBasicNotification(String message, String surveyID, Class cls, String title, int idImage, int colorNotificationIcon) {

        // NEW_TASK together with CLEAR_TASK starts cls in a fresh task and discards any activities
        // of the app that are already open.
        Intent resultIntent = new Intent(this, cls);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // An empty survey_id is still attached here, although onMessageReceived treats an empty id
        // as no survey.
        if(surveyID != null)
            resultIntent.putExtra("survey_id", surveyID);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // and its extras are overwritten by the latest message, so the newest survey_id wins.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle lets the full message expand past the single line that setContentText
        // shows.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);

        // This channel id must match the channel created below on Android O and later. Older
        // releases ignore it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chanel_id_001")
                .setSmallIcon(idImage)
                .setColor(getResources().getColor(colorNotificationIcon))
                .setContentTitle(title)
                .setStyle(bigText)
                .setContentText(message)
                .setAutoCancel(true)
                // Set the pending intent to be initiated when the user touches the notification.
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel with an id that already exists on each message keeps a single
            // channel rather than making duplicates.
            NotificationChannel channel = new NotificationChannel("chanel_id_001", "Channel", importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            //have to create the channel before notifying the user
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        else{
            // get an instance of the NotificationManager service
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Build the notification and issues it with notification manager.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }



    /**
     * Sends the token with the customer id and app id from Config.getProfile() and the installed
     * versionCode. The outcome is only logged, and nothing here retries a failed registration.
     */
    protected void registerNotificationService(String token) {
        // 6 is the version that gets sent if the package lookup below throws.
        int version = 6; // just in case

        try {
            version = BusCore.getInstance().getPackageManager().getPackageInfo(BusCore.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "Firebase initialized, registering new token");

        // register the new token on the server
        NotificationServices services = new NotificationServices();

        // subscribeOn(io) keeps the network call off the calling thread, and observeOn(mainThread)
        // runs both log callbacks on the UI thread.
        services.registerNotificationsService(token, Config.getProfile().getCustomerID(), Config.getProfile().getNotificationsAppID(), version).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(result -> {
            Log.v(TAG, "Firebase token registered on server");
        }, error -> {
            Log.v(TAG, "Firebase token NOT registered on server");

        });
    }



}
