/*
 * Shows a list of stops through an adapter it takes from elsewhere. The fromFragment argument
 * picks the parent NetworkFragment or the hosting OperatorStopList or PriceOperatorStopList
 * activity; with no recognised value it uses the live NetworkFragment instance. A message panel
 * with an optional progress bar covers loading, filtering and empty results. setupList attaches
 * the adapter when the view is created and again on each onResume, and onStop removes it.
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

import pt.beware.buscore.OperatorStopList;
import pt.beware.buscore.PriceOperatorStopList;
import pt.beware.buscore.R;
import pt.beware.buscore.utils.Utils;

public class NetworkStopList extends Fragment {

    /**
     * Argument key for the name of the adapter source; onCreateView reads it and expects an
     * arguments Bundle to be set.
     */
    private static final String FROM = "fromFragment";
    private ListView list;
    private String previous;
    /**
     * The source of this instance's adapter, set when its view is created.
     */
    private String fromFragment;
    /**
     * Handle to the visible list for other classes; onDestroyView may clear it, so get() can
     * return null.
     */
    public static WeakReference<NetworkStopList> instance;
    private LinearLayout layoutMessage;
    private TextView textMessage;
    private ProgressBar progressBar;

    public NetworkStopList() {

    }

    /**
     * Shows the panel with the string resource id as its text, and shows the progress bar only
     * when withProgress is true.
     */
    public void changeMessage(int id, boolean withProgress) {
        textMessage.setText(id);
        if (withProgress)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);

        layoutMessage.setVisibility(View.VISIBLE);
    }

    private void hideMessages() {
        layoutMessage.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.print("begin method");
        View view = inflater.inflate(R.layout.near_list, container, false);

        Bundle b = getArguments();
        fromFragment = b.getString(FROM);

        layoutMessage = view.findViewById(R.id.loading_messsage);
        textMessage = view.findViewById(R.id.info);
        progressBar = view.findViewById(R.id.prog);
        list = (ListView) view.findViewById(R.id.list);

        instance = new WeakReference<>(this);

        // Price stop lists start without the loading message.
        if (fromFragment != null && fromFragment.equals("PriceOperatorStopList")) {
            layoutMessage.setVisibility(View.GONE);
        }

        Utils.print("begin setupList");
        setupList();
        Utils.print("finish setupList");

        Utils.print("finish method");

        return view;
    }

    public void showSearch() {
        changeMessage(R.string.filtering_wait, true);
        layoutMessage.setVisibility(View.VISIBLE);
        list.setVisibility(View.INVISIBLE);
    }

    public void hideSearch() {
        layoutMessage.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches the source's adapter. From the network parent it does so only once the parent has
     * its stops, then updates the message for the new count.
     */
    public void setupList() {

        if (fromFragment != null && fromFragment.equals("NetworkFragment")) {
            Utils.print("fromFragment NetworkFragment");
            if (((NetworkFragment) getParentFragment()).getAllStops() != null) {

                Utils.print("begin getStopsAdapter");
                NetworkFragment.StopsAdapter adapter = ((NetworkFragment) getParentFragment()).getStopsAdapter();
                Utils.print("finish getStopsAdapter");
                list.setAdapter(adapter);

                Utils.print("begin refreshList");
                refreshList();
                Utils.print("finish refreshList");
            }
        } else if (fromFragment != null && fromFragment.equals("OperatorStopList")) {
            OperatorStopList.StopsAdapter adapter = ((OperatorStopList) getActivity()).getAdapter();
            list.setAdapter(adapter);
        } else if (fromFragment != null && fromFragment.equals("PriceOperatorStopList")) {
            PriceOperatorStopList.StopsAdapter2 adapter = ((PriceOperatorStopList) getActivity()).getAdapter();
            list.setAdapter(adapter);
        } else {
            // With no recognised source it goes through NetworkFragment.instance, which must hold
            // a live fragment here; when that fragment has no adapter yet, it is asked to load
            // stops and the list stays empty.
            if (NetworkFragment.instance.get().getStopsAdapter() == null) {
                NetworkFragment.instance.get().loadStops();
            } else {
                NetworkFragment.StopsAdapter adapter = NetworkFragment.instance.get().getStopsAdapter();
                list.setAdapter(adapter);
                refreshList();
            }
        }
    }

    /**
     * Does nothing until an adapter is set. An empty list shows the no-results message without
     * progress; otherwise the message panel is hidden and the list is shown.
     */
    public void refreshList() {
        if (list != null && list.getAdapter() != null) {
            if(list.getCount() == 0) {
                changeMessage(R.string.message_no_results, false);
            }
            else {
                hideMessages();
                hideSearch();
            }
        }
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.print("NetworkStop onStop");
        // Removes the adapter so the list does not keep the shared adapter; onResume sets it
        // again.
        list.setAdapter(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A list without its view (its screen closed) takes no more calls through the handle,
        // which then reads as a collected one.
        if (instance != null && instance.get() == this)
            instance.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visible list again, with the adapter that onStop removed.
        instance = new WeakReference<>(this);
        setupList();
    }

}
