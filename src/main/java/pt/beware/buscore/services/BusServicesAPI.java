/*
 * Declares, for Retrofit, the calls to the bus data service. Each is a GET on one path and returns
 * an RxJava Single that emits the body read into its response class, or fails with the network or
 * parsing error. The caller builds the whole Request value, and Retrofit URL-encodes it as the
 * query parameter.
 */
package pt.beware.buscore.services;

import io.reactivex.Single;

import pt.beware.buscore.services.serverresponse.AppInformationResponse;
import pt.beware.buscore.services.serverresponse.CICsResponse;
import pt.beware.buscore.services.serverresponse.ContactsResponse;
import pt.beware.buscore.services.serverresponse.DestinationsByOriginResponse;
import pt.beware.buscore.services.serverresponse.NetworkResponse;
import pt.beware.buscore.services.serverresponse.NextStopTimesResponse;
import pt.beware.buscore.services.serverresponse.PricesResponse;
import pt.beware.buscore.services.serverresponse.PricesResponseXML;
import pt.beware.buscore.services.serverresponse.StopOriginsResponse;
import pt.beware.buscore.services.serverresponse.TripsResponse;
import pt.beware.buscore.services.serverresponse.VersionsResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Every call hits the same handler; the Request query parameter ("[type=...;...]") alone chooses
 * the operation. All answers are XML except getPrices, which asks for JSON.
 */
interface BusServicesAPI {

    /**
     * The answer is read into CICsResponse, and no request is sent until the Single is subscribed.
     */
    @GET("ProtocolHandler.ashx")
    Single<CICsResponse> getCICList(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<NetworkResponse> getNetwork(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<AppInformationResponse> getAppInformation(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<VersionsResponse> getVersions(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<ContactsResponse> getContacts(@Query("Request") String request);

    /**
     * Read into TripsResponse, whose trips are either direct or have one change.
     */
    @GET("ProtocolHandler.ashx")
    Single<TripsResponse> getTrips(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<DestinationsByOriginResponse> getDestinationsByOrigin(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<StopOriginsResponse> getStopOrigins(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<NextStopTimesResponse> getNextStopTimes(@Query("Request") String request);

    /**
     * Uses the same path and the same kind of Request as getPricesXML and differs only in its
     * return type, so the Request must ask for the body format that PricesResponse expects.
     */
    @GET("ProtocolHandler.ashx")
    Single<PricesResponse> getPrices(@Query("Request") String request);

    @GET("ProtocolHandler.ashx")
    Single<PricesResponseXML> getPricesXML(@Query("Request") String request);
}
