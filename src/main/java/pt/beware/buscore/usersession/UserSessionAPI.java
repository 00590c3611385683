package pt.beware.buscore.usersession;

import io.reactivex.Single;
import pt.beware.buscore.usersession.serverrequest.LoginRequest;
import pt.beware.buscore.usersession.serverrequest.SessionRequest;
import pt.beware.buscore.usersession.serverresponse.LoginResponse;
import pt.beware.buscore.usersession.serverresponse.SessionResponse;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The sign-in service, under the bus services base URL: a session is opened first, and its token
 * goes with the login.
 */
public interface UserSessionAPI {

    @POST("UserSession/Session")
    Single<SessionResponse> getSession(@Body SessionRequest request);

    @POST("UserSession/Login")
    Single<LoginResponse> login(@Header("Token") String sessionToken, @Body LoginRequest request);
}
