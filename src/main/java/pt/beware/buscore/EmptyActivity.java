/*
 * Activity that keeps the behavior of BasicActivity and only prints a message at each lifecycle
 * step.
 */
package pt.beware.buscore;

import android.os.Bundle;

import pt.beware.buscore.utils.Utils;

public class EmptyActivity extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each override calls super first, so BasicActivity's fade transition and dialog cleanup
        // have already run when the message prints.
        Utils.print("Destroying!");
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.print("Stopping!");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.print("Resuming!");
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.print("Pausing!");
    }

}
