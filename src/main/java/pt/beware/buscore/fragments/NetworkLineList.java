/*
 * Shows the network's lines in a ListView, with a message panel that holds text and an optional
 * progress bar for empty results and filtering. The list's adapter is taken from the live
 * NetworkFragment instance, both at view creation and in refreshCICInfo. refreshList and onResume
 * choose between the no-results message and the visible list based on the adapter's item count.
 * showSearch, changeMessage and hideSearch switch the visibility of the panel and the list.
 */
package pt.beware.buscore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.profiles.BusProfile;

/**
 * Shows a list of lines.
 */
public class NetworkLineList extends Fragment {

    public static WeakReference<NetworkLineList> instance = null;
    public LinearLayout layoutMessage;
    /**
     * Static, so all instances share it and the last view created overwrites it.
     */
    private static String fromFragment;
    private static final String FROM = "fromFragment";
    private ProgressBar progressBar;
    private TextView textMessage;
    private ListView list;
    private List<Line> myLines;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle extras) {
        View v = inflater.inflate(R.layout.near_list, parent, false);

        // getArguments() must not be null here or this throws; a missing FROM key leaves
        // fromFragment null.
        fromFragment = getArguments().getString(FROM);
        list = (ListView) v.findViewById(R.id.list);

        layoutMessage = (LinearLayout) v.findViewById(R.id.loading_messsage);
        textMessage = (TextView) v.findViewById(R.id.info);
        progressBar = (ProgressBar) v.findViewById(R.id.prog);
        layoutMessage.setVisibility(View.GONE);

        // Copying keeps the sort for TRANSDEV from reordering the shared lines list.
        myLines = new ArrayList<>(SharedObjects.getInstance().getAllLines());
        if (Config.getProfile().getOperatorID() == BusProfile.TRANSDEV) {
            Collections.sort(myLines);
        }

        // NetworkFragment.instance must be set and its fragment still alive, or get() returns null
        // and this throws.
        NetworkFragment.LinesAdapter adapter = NetworkFragment.instance.get().getLinesAdapter();

        list.setAdapter(adapter);

        instance = new WeakReference<>(this);
        return v;
    }

    public void refreshCICInfo() {
        myLines = new ArrayList<>(SharedObjects.getInstance().getAllLines());
        if (Config.getProfile().getOperatorID() == BusProfile.TRANSDEV) {
            Collections.sort(myLines);
        }

        NetworkFragment.LinesAdapter adapter = NetworkFragment.instance.get().getLinesAdapter();

        list.setAdapter(adapter);
    }

    public void refreshList() {
        if (list != null && list.getAdapter() != null) {
            // The count comes from the adapter, so an empty adapter shows the no-results text with
            // no progress bar.
            if (list.getCount() == 0) {
                changeMessage(R.string.message_no_results, false);
            } else {
                hideMessages();
                hideSearch();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (list != null && list.getAdapter() != null) {
            if (list.getCount() == 0) {
                changeMessage(R.string.message_no_results, false);
            } else {
                hideMessages();
                hideSearch();
            }
        }
    }

    public void showSearch() {
        changeMessage(R.string.filtering_wait, true);
        layoutMessage.setVisibility(View.VISIBLE);
        list.setVisibility(View.INVISIBLE);
    }

    /**
     * Always hides the list behind the message panel, and shows the progress bar only when asked.
     */
    public void changeMessage(int res, boolean showProgressbar) {
        textMessage.setText(res);

        if (showProgressbar) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        layoutMessage.setVisibility(View.VISIBLE);
        layoutMessage.setVisibility(View.VISIBLE);
        list.setVisibility(View.INVISIBLE);
    }

    private void hideMessages() {
        layoutMessage.setVisibility(View.GONE);
    }

    /**
     * The panel becomes INVISIBLE, which keeps its space, whereas hideMessages uses GONE;
     * refreshList calls both, so INVISIBLE is the final state.
     */
    public void hideSearch() {
        layoutMessage.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
    }
}
