/*
 * Fragment that only inflates the fragment_line_spine layout for its container, without attaching
 * it there, and holds no state of its own.
 */
package pt.beware.buscore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.beware.buscore.R;

public class EmptyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate( pt.beware.buscore.R.layout.fragment_line_spine, container, false);
	}
}
