/*
 * Declares three GET calls to the same JsonProtocolHandler.ashx endpoint, told apart only by the
 * Request query string. Gson converts the first two replies, and the configuration call returns
 * the raw body.
 */
package pt.beware.buscore.services;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import pt.beware.buscore.services.serverresponse.NotificationResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

interface NotificationServicesAPI {

    @GET("JsonProtocolHandler.ashx")
    Single<Integer> registerNotifications(@Query("Request") String request);

    @GET("JsonProtocolHandler.ashx")
    Single<NotificationResponse> getNotificationList(@Query("Request") String request);

    @GET("JsonProtocolHandler.ashx")
    Single<ResponseBody> getNotificationConfiguration(@Query("Request") String request);


}
