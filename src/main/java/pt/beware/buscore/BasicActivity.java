/*
 * Base activity whose subclasses share one slot for a custom overlay dialog, plus helpers for
 * alert dialogs, keyboard hiding and location checks. Each show method that takes the shared
 * dialog field dismisses any overlay still showing, builds a new one from R.layout.loading_dialog,
 * then sets which of its four views (message text, image, pie view, progress bar) is visible. The
 * update, change and dismiss methods act on whatever that field holds, so they are meant to run
 * after one of the show methods. DismissDialogTask closes an overlay after a delay in seconds, and
 * onStop clears the field when the activity is finishing.
 */
package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import pt.beware.buscore.misc.LoadingPieView;
import pt.beware.buscore.utils.Utils;

/**
 * Every instance created writes itself into the static context field, so that field always points
 * at the most recently created BasicActivity, even after it has finished.
 */
public class BasicActivity extends AppCompatActivity {
    /**
     * The one overlay this activity tracks; each show method replaces it, so at most one tracked
     * overlay is visible at a time.
     */
    private Dialog dialog;
    public static Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate so that getContext returns null until the first
        // BasicActivity subclass has been created.
        BasicActivity.context = this;
    }

    @Override
    protected void onStop() {

        // Dismissing only when finishing keeps the overlay across a stop caused by navigating
        // away; nulling it means no later call acts on a dialog whose window is gone.
        if (this.isFinishing() && this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        super.onStop();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Runs on every pause, so any transition started from this activity uses fades instead of
        // the default animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Warns but still returns null when no BasicActivity has been created yet; callers must handle
     * that case themselves.
     */
    public static Context getContext() {
        if (BasicActivity.context == null) {
            Log.w("BasicActivity", "Please setup a BasicActivity subclass!");
        }
        return BasicActivity.context;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        if (null != imm) {
            // The token comes from the given view, so the view must be attached to a window for
            // the keyboard to close.
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * @param context      Context to access content resolver
     */
    @SuppressWarnings("deprecation")
	public static boolean isLocationEnabled(Context context) {

        // From KitKat onward the single LOCATION_MODE setting decides; any mode except
        // LOCATION_MODE_OFF counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return !(locationMode == Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

                // A missing setting is read as location being off rather than passed on as an
                // exception.
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat the setting is a comma-separated list of allowed providers, so a null
            // or empty string means no provider is on.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Shows a non-cancelable alert with one button; the Runnable runs after the dialog closes and
     * may be null. Resource ids are used here, strings in the overload below.
     */
    public void showOKDialog(int mTitle, int mMessage, int mOKButton, final Runnable mPositive) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light));
        builder.setTitle(mTitle);
        builder.setCancelable(false);
        builder.setMessage(mMessage);
        builder.setPositiveButton(mOKButton, (dialog, which) -> {

            dialog.dismiss();
            if (mPositive != null) {
                mPositive.run();
            }
        });
        builder.show();
    }

    public void showOKDialog(String mTitle, String mMessage, String mOKButton, final Runnable mPositive) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light));
        builder.setTitle(mTitle);
        builder.setCancelable(false);
        builder.setMessage(mMessage);
        builder.setPositiveButton(mOKButton, (dialog, which) -> {
            dialog.dismiss();

            if (mPositive != null) {
                mPositive.run();
            }
        });
        builder.show();
    }

    /**
     * Neither button nor back press can skip the choice, since the dialog is not cancelable; each
     * button dismisses first, then runs its own Runnable if it is non-null.
     */
    public void showYesNoDialog(String mTitle, String mMessage, String mYes, String mNo, final Runnable mPositive, final Runnable mNegative) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light));
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        builder.setCancelable(false);
        builder.setNegativeButton(mNo, (dialog, which) -> {

            dialog.dismiss();

            if (mNegative != null) {
                mNegative.run();
            }
        });
        builder.setPositiveButton(mYes, (dialog, which) -> {

            dialog.dismiss();

            if (mPositive != null) {
                mPositive.run();
            }
        });
        builder.show();
    }

    public void showYesNoDialog(int mTitle, int mMessage, int mYes, int mNo, final Runnable mPositive, final Runnable mNegative) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light));
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        builder.setCancelable(false);
        builder.setNegativeButton(mNo, (dialog, which) -> {

            dialog.dismiss();

            if (mNegative != null) {
                mNegative.run();
            }
        });
        builder.setPositiveButton(mYes, (dialog, which) -> {

            dialog.dismiss();

            if (mPositive != null) {
                mPositive.run();
            }
        });
        builder.show();
    }

    /**
     * Shows the overlay with the pie view at 0 and the spinner and image hidden; updatePieDialog
     * then moves the pie while this same dialog stays showing.
     */
    public void showPieDialog(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.dialog = new Dialog(BasicActivity.this, R.style.Theme_Dialog_Translucent2);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Window features have to be requested before setContentView, otherwise Android throws, so
        // this order must be kept.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.loading_dialog);

        TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);

        LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);
        pieView.setVisibility(View.VISIBLE);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        pb.setVisibility(View.GONE);

        img.setVisibility(View.GONE);

        loadingMessage.setText(message);

        pieView.updateTo(0);
        this.dialog.show();
    }

    /**
     * Does nothing once the overlay is gone or was never shown. A null message keeps the old text,
     * so callers can advance only the pie.
     */
    public void updatePieDialog(String message, float value) {
        if (dialog != null && dialog.isShowing()) {
            LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);
            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);
            pieView.updateTo(value);
            if (message != null) {
                loadingMessage.setText(message);
            }
        }
    }

    /**
     * Unlike the other variants this hides the message text as well, leaving only the spinner.
     */
    public void showProcessingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.dialog = new Dialog(BasicActivity.this, R.style.Theme_Dialog_Translucent2);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.loading_dialog);

        TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);

        LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        pieView.setVisibility(View.GONE);
        img.setVisibility(View.GONE);
        loadingMessage.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);

        this.dialog.show();
    }

    public void showProcessingDialog(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.dialog = new Dialog(BasicActivity.this, R.style.Theme_Dialog_Translucent2);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.loading_dialog);

        TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);

        LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);
        pieView.setVisibility(View.GONE);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);

        img.setVisibility(View.GONE);

        loadingMessage.setText(message);

        this.dialog.show();
    }

    public void showProcessingDialog(int message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.dialog = new Dialog(BasicActivity.this, R.style.Theme_Dialog_Translucent2);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.loading_dialog);

        TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);

        LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);
        pieView.setVisibility(View.GONE);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);

        img.setVisibility(View.GONE);

        // Uses the setText overload that takes a string resource id, so the argument must be a
        // valid string resource.
        loadingMessage.setText(message);

        this.dialog.show();
        Utils.print("showing dialog");
    }

    /**
     * Shows the cross image with the message and closes itself after one second; the
     * showAndDismiss flag is not read.
     */
    public void showErrorDialog(String message, boolean showAndDismiss) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.dialog = new Dialog(BasicActivity.this, R.style.Theme_Dialog_Translucent2);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.loading_dialog);

        TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);

        LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);
        pieView.setVisibility(View.GONE);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        pb.setVisibility(View.GONE);

        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.cross);

        loadingMessage.setText(message);

        this.dialog.show();

        new DismissDialogTask().execute("1");
    }

    /**
     * Same image-and-message overlay as showErrorDialog, but with a caller-chosen image and delay.
     */
    public void showProcessingDialog(String message, int image, int secondsToClose) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.dialog = new Dialog(BasicActivity.this, R.style.Theme_Dialog_Translucent2);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.loading_dialog);

        TextView loadingMessage = (TextView) dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);

        LoadingPieView pieView = (LoadingPieView) dialog.findViewById(R.id.pie);
        pieView.setVisibility(View.GONE);

        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        pb.setVisibility(View.GONE);

        img.setVisibility(View.VISIBLE);
        img.setImageResource(image);

        loadingMessage.setText(message);

        this.dialog.show();

        // DismissDialogTask multiplies the value by 1000. For example, 3 gives a 3000 ms wait.
        new DismissDialogTask().execute(String.valueOf(secondsToClose));
    }

    /**
     * Expects a dialog built from loading_dialog to be in the field already, since the field is
     * used without a null check. An image of -1 switches back to the spinner and leaves the
     * message alone; any other value shows that image with the message. A delay of zero or less
     * keeps the overlay open.
     */
    public void changeProcessingDialog(int image, String message, int secondsToClose) {

        TextView loadingMessage = (TextView) this.dialog.findViewById(R.id.loading_message);

        ImageView img = (ImageView) this.dialog.findViewById(R.id.image);

        ProgressBar pb = (ProgressBar) this.dialog.findViewById(R.id.progressBar1);

        if (image == -1) {
            pb.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            if (secondsToClose > 0) {
                new DismissDialogTask().execute(String.valueOf(secondsToClose));
            }
        } else {
            img.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            img.setImageResource(image);

            loadingMessage.setText(message);
            loadingMessage.setVisibility(View.VISIBLE);

            if (secondsToClose > 0) {
                new DismissDialogTask().execute(String.valueOf(secondsToClose));
            }
        }
    }

    /**
     * The field still refers to the dismissed dialog, so a later changeProcessingDialog can touch
     * its views without showing it again.
     */
    public void dismissProcessingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Utils.print("dismissing dialog");
    }

    /**
     * Sleeps on a background thread and then dismisses the dialog the field held when the timer
     * started, not a newer dialog shown since.
     */
    private class DismissDialogTask extends AsyncTask<String, Void, String> {

        /**
         * The field initializer runs when the task is created, so it captures the overlay showing
         * at that moment. For example, an error overlay replaced half a second later by a
         * processing overlay does not close the new one when the timer ends.
         */
        private final Dialog timedDialog = dialog;

        @Override
        protected String doInBackground(String... secondsToSleep) {

            // The single argument is a whole number of seconds as a string; "1" becomes 1000 ms.
            int sleepMillies = Integer.parseInt(secondsToSleep[0]);
            sleepMillies *= 1000;

            try {
                Thread.sleep(sleepMillies);
            } catch (InterruptedException e) {
                // An interrupted sleep ends the wait early, and the dialog is still dismissed
                // afterwards.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread; the isShowing check skips dialogs that were already dismissed
            // by other calls.
            if (timedDialog != null && timedDialog.isShowing()) {
                timedDialog.dismiss();
            }
        }
    }
}
