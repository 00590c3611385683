/*
 * Wraps a Retrofit client for the notifications server, whose base URL comes from
 * Config.getProfile(). Each public method builds a bracketed, semicolon-separated key=value string
 * and sends it as the Request query of NotificationServicesAPI. Each method returns a Single whose
 * subscribeActual makes the call, so nothing is sent until someone subscribes, and every
 * subscription sends the request again. Transport errors reach the observer's onError.
 * getNotificationConfiguration reports unusable content as a null success instead.
 */
package pt.beware.buscore.services;

import android.util.Log;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.misc.Config;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NotificationServices {

    private final static String CLASS_NAME = "NotificationServices";

    /**
     * Retrofit proxy created once in the constructor and shared by all three requests.
     */
    private NotificationServicesAPI api;

    public NotificationServices() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs full requests and responses, and the request URL carries the token.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Both read and connect wait up to 60 seconds before the call fails with an error.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(interceptor);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.getProfile().getNotificationsUrl())
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
        api = retrofit.create(NotificationServicesAPI.class);
    }

    /*
        Sends a request to the webserver registering the device's notification token.
    */
    public Single<Boolean> registerNotificationsService(final String token, final String customerID, final String notificationsAppID, final int version) {
        return new Single<Boolean>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super Boolean> observer) {

                // For token "abc", customer "C1", app "A1" and version 12 this gives
                // "[registertoken=true;token=abc;customerid=C1;applicationid=A1;operatingsystem=android;appversion=12]".
                // Retrofit URL-encodes it as a query value.
                String arg = "[registertoken=true" + ";token=" + token + ";customerid=" + customerID + ";applicationid=" + notificationsAppID + ";operatingsystem=" + "android" + ";appversion=" + version + "]";
                api.registerNotifications(arg).subscribe(integer -> {
                    if(integer != null)
                        Log.d("", "");
                    // The integer in the reply is not used for the result: any successful reply
                    // yields true.
                    observer.onSuccess(true);
                }, throwable -> {
                    Log.d(CLASS_NAME, "error");
                    observer.onError(throwable);
                });
            }
        };
    }

    /*
            Sends a request to the webserver requesting the notifications concerning the current app/client.
     */
    public Single<List<BNotification>> getNotifications(final String notificationsAppID, final String customerID) {
        return new Single<List<BNotification>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super List<BNotification>> observer) {

                // The customer key is written customerId here, unlike customerid in the other two
                // requests.
                String arg = "[notifications=true" + ";applicationid=" + notificationsAppID + ";customerId=" + customerID + "]";
                api.getNotificationList(arg).subscribe(response -> {
                    if (response != null && response.getNotificationList() != null) {

                        // When Data has no default notification yet, one made by Data is inserted
                        // at index 0 of the server's own list. The list that is delivered
                        // therefore starts with that entry.
                        if(Data.getInstance().getDefaultNotification() == null){
                            response.getNotificationList().add(0, Data.getInstance().createDefaultNotification());
                        }

                        observer.onSuccess(response.getNotificationList());
                    } else {
                        // A null response or a null list becomes an error rather than an empty
                        // list.
                        observer.onError(new Throwable("notification list is null"));
                    }
                }, throwable -> {
                    Log.d(CLASS_NAME, "error getNotifications");
                    observer.onError(throwable);
                });
            }
        };
    }



    /*
        Sends a request to webserver requesting all the configurations needed to perform notification services
     */
    public Single<Map<String,String>> getNotificationConfiguration(final String customerID, final String notificationsAppID, final String operatingSystem, final int version) {
        return new Single<Map<String,String>>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super Map<String,String>> observer) {

                // Same layout as the registration string, with operatingSystem supplied by the
                // caller instead of fixed to android.
                String arg = "[notificationconfiguration=true" + ";customerid=" + customerID + ";applicationid=" + notificationsAppID + ";operatingsystem=" + operatingSystem + ";appversion=" + version + "]";
                api.getNotificationConfiguration(arg).subscribe(responseBody -> {

                    Map<String,String> map = new HashMap<>();
                    // A null body skips parsing and gives a null success.
                    if(responseBody != null && !responseBody.toString().equals("")){
                        try {
                            // string() reads and consumes the body, so the content can be read
                            // only once.
                            JSONObject json = new JSONObject(responseBody.string());

                            // All four keys must be present. If any one is missing, the observer
                            // gets null rather than a partial map.
                            if(json.has("APIKey") && json.has("DatabaseUrl") && json.has("SenderId") && json.has("ProjectId")){

                                Log.d("LOGS", responseBody.toString());

                                // Server key names are renamed to lower camel case, for example
                                // APIKey becomes apiKey and SenderId becomes senderId.
                                map.put("apiKey", json.getString("APIKey"));
                                map.put("databaseUrl", json.getString("DatabaseUrl"));
                                map.put("senderId", json.getString("SenderId"));
                                map.put("projectId", json.getString("ProjectId"));
                                observer.onSuccess(map);
                            }
                            else{
                                observer.onSuccess(null);
                            }

                        } catch (JSONException e) {
                            Log.d(CLASS_NAME, e.toString());
                            observer.onSuccess(null);
                        }
                    }
                    else{
                        observer.onSuccess(null);
                    }

                }, throwable -> observer.onError(throwable));
            }
        };
    }

}
