/*
 * Signing in is one RxJava chain: a session request stamped with the device's local time, then a
 * login carrying that session's token, with the results handled on the main thread. The chain is
 * kept in signIn so onDestroy can dispose it. While it runs, the button is disabled and a
 * processing dialog is shown. A success parses the account JSON inside the login answer and stores
 * a User. A failure, whether a network error or a refused answer, brings back the button and shows
 * a message.
 */
package pt.beware.buscore.usersession.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.WelcomeActivity;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.usersession.User;
import pt.beware.buscore.usersession.UserSessionAPI;
import pt.beware.buscore.usersession.serverrequest.LoginRequest;
import pt.beware.buscore.usersession.serverrequest.SessionRequest;
import pt.beware.buscore.usersession.serverresponse.DefaultResponse;
import pt.beware.buscore.usersession.serverresponse.LoginResponse;
import pt.beware.buscore.usersession.serverresponse.UserAccountResponse;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sign-in screen, shown when the flavor has user login and no user is stored. The e-mail and
 * password go to the sign-in service (a session, then the login); the signed-in User is stored
 * with SPManger and the app goes on as after the tutorial. An empty field or a refused sign-in
 * shows an error and the screen stays.
 */
public class AuthenticationActivity extends BasicActivity {

    private EditText emailText;
    private EditText passwordText;
    private TextView errorText;
    private Button signInButton;

    private UserSessionAPI api;
    /**
     * Holds the sign-in in progress. Disposing it in onDestroy stops results from reaching a
     * destroyed activity.
     */
    private Disposable signIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        emailText = (EditText) findViewById(R.id.auth_email);
        passwordText = (EditText) findViewById(R.id.auth_password);
        errorText = (TextView) findViewById(R.id.auth_error);
        signInButton = (Button) findViewById(R.id.auth_sign_in);

        errorText.setVisibility(View.GONE);
        signInButton.setOnClickListener(v -> signInAction());

        // Each call made through this Retrofit instance subscribes on the io scheduler and has its
        // body converted by Gson.
        api = new Retrofit.Builder()
                .baseUrl(Config.getProfile().getServicesBaseURL())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(UserSessionAPI.class);
    }

    @Override
    protected void onDestroy() {
        // Stays null when the button was never used, or was pressed only with an empty field.
        if (signIn != null)
            signIn.dispose();
        super.onDestroy();
    }

    private void signInAction() {
        final String email = emailText.getText().toString().trim();
        final String password = passwordText.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.label_auth_error_empty));
            return;
        }

        hideKeyboard(signInButton);
        errorText.setVisibility(View.GONE);
        // Disabling the button stops a second press from starting a new chain that would replace
        // signIn. signInFailed enables it again; after a success the activity finishes.
        signInButton.setEnabled(false);
        showProcessingDialog(R.string.label_auth_signing_in);

        final LoginRequest loginRequest = new LoginRequest(email, password,
                String.valueOf(Config.getProfile().getOperatorID()), Config.getProfile().getAppCodeName(), Build.MODEL);
        // Locale.US keeps the digits ASCII on any device locale. The time is local and carries no
        // zone.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());

        // A refused session ends the sign-in with the session's own answer.
        signIn = api.getSession(new SessionRequest(now))
                .<DefaultResponse>flatMap(session -> session.isSuccess()
                        ? api.login(session.getToken(), loginRequest)
                        : Single.just(session))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::signInResponse, e -> signInFailed(getString(R.string.label_auth_error_connection)));
    }

    /**
     * Gets either the login answer or, when the session was refused, the session answer itself.
     * That is why the instanceof check is needed even when isSuccess is true.
     */
    private void signInResponse(DefaultResponse response) {
        if (!response.isSuccess() || !(response instanceof LoginResponse)) {
            // A missing error object, or a null or empty message, falls back to the generic
            // refused text.
            String message = response.getErrorMessage() == null ? null : response.getErrorMessage().getMessageToUser();
            signInFailed(message == null || message.isEmpty() ? getString(R.string.label_auth_error_refused) : message);
            return;
        }

        LoginResponse login = (LoginResponse) response;
        // The account comes as a JSON string inside the login answer, so it is parsed in a second
        // step.
        UserAccountResponse account = new Gson().fromJson(login.getJSONUserAccount(), UserAccountResponse.class);
        SPManger.setUserData(new User(account, login.getIDSession(), login.getToken()));

        dismissProcessingDialog();

        // The same next screen as after the tutorial.
        if (Config.getProfile().hasWelcomeActivity())
            startActivity(new Intent(this, WelcomeActivity.class));
        else
            startActivity(new Intent(this, HomeTabsActivity.class));
        // Finishing removes this screen, so Back from the next screen does not return to it.
        finish();
    }

    /**
     * Used only after the dialog was shown and the button disabled. The empty-field check calls
     * showError directly, since neither has happened yet.
     */
    private void signInFailed(String message) {
        dismissProcessingDialog();
        signInButton.setEnabled(true);
        showError(message);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
