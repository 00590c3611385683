/*
 * Lists the app's information menus, taken from Data, as buttons in a LinearLayout. onCreateView
 * stores the layout and inflater, publishes a static weak reference to the fragment and builds the
 * default flat list through refreshMenus. showFirstMenus and showSecondMenus offer a two-level
 * view instead, and canGoBack is true only while second-level entries are shown. Tapping an entry
 * stores it in SharedObjects before starting InformationItemActivity.
 */
package pt.beware.buscore.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.InformationItemActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.TutorialActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.AppInformations;
import pt.beware.buscore.domain.InfoFirstMenu;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class InfoFragment extends Fragment {

	private LinearLayout layout;
	private LayoutInflater inflater;

	private ImageView icons_iv;

	private AppInformations info;

	/**
	 * Set to true only by showSecondMenus and reset by both other builders.
	 */
	public boolean canGoBack = false;

	/**
	 * Reassigned on each view creation. The weak reference lets other code reach the current
	 * fragment without keeping it alive.
	 */
	public static WeakReference<InfoFragment> instance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);
		layout = (LinearLayout) view.findViewById(R.id.layout);
		icons_iv = (ImageView) view.findViewById(R.id.icons);

		if (BusCore.isTransdev()) {
			icons_iv.setVisibility(View.VISIBLE);
			icons_iv.setImageResource(R.drawable.logos);
		} else {
			icons_iv.setVisibility(View.GONE);
		}

		// Kept because the show methods inflate their buttons after onCreateView has returned.
		this.inflater = inflater;

		instance = new WeakReference<InfoFragment>(this);
		((HomeTabsActivity) getActivity()).changeToNoMenu();

		// Runs after layout and inflater are set, because showMenus needs both.
		refreshMenus();

		if (Config.getProfile().hasTutorial()) {
			final LinearLayout layoutTutorial = (LinearLayout) view.findViewById(R.id.layout_tutorial);
			final View b = inflater.inflate(R.layout.info_button, layoutTutorial, false);
			((TextView) b.findViewById(R.id.text)).setText(R.string.tutorial_repeat_title);
			b.setOnClickListener(v -> startActivity(new Intent(getActivity(), TutorialActivity.class)));

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
			lp.topMargin = 10;
			b.setLayoutParams(lp);
			layoutTutorial.addView(b);

			layoutTutorial.setVisibility(View.VISIBLE);
		}

		return view;
	}

	public void refreshMenus() {
		// Skips the rebuild when the fragment is not attached, leaving info and the buttons
		// unchanged.
		if (!isDetached() && isAdded()) {
			info = Data.getInstance().getInformations();
			showMenus();
		}
	}

	public void showMenus() {
		// Clearing first keeps repeated refreshes from stacking duplicate buttons.
		layout.removeAllViews();
		canGoBack = false;
		if (info == null)
			Utils.print("INFORMATIONS ARE NULL!!!!!");
		else {
			Utils.print("Got informations with " + info.getMenus().size() + " main categories");
			for (final InfoFirstMenu m : info.getMenus()) {
				Utils.print("Got informations with " + m.getMenus().size() + " secondary categories");
				// Builds a flat list with one button per displayable second-level entry, each
				// labelled with the entry's own title.
				for (final InfoSecondMenu im : m.getDisplayMenus()) {
					final View b = inflater.inflate(R.layout.info_button, layout, false);
					((TextView) b.findViewById(R.id.text)).setText(im.getTitle());
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedObjects.getInstance().setInfoHTML(im);
							startActivity(new Intent(getActivity(), InformationItemActivity.class));
						}
					});

					// The margin is 10 raw pixels, not dp, so its visible size depends on screen
					// density.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
					lp.topMargin = 10;
					b.setLayoutParams(lp);
					layout.addView(b);
				}
			}
		}

	}

	public void showFirstMenus() {
		layout.removeAllViews();
		canGoBack = false;
		if (info == null)
			Utils.print("INFORMATIONS ARE NULL!!!!!");
		else
			Utils.print("Got informations with " + info.getMenus().size());
		if (info != null) {
			int i = 0;
			for (final InfoFirstMenu m : info.getMenus()) {
				final View b = inflater.inflate(R.layout.info_button, layout, false);
				// The tag holds the entry's position in info.getMenus(), which the click hands to
				// showSecondMenus.
				b.setTag(i);
				((TextView) b.findViewById(R.id.text)).setText(m.getTitle());
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSecondMenus((Integer) b.getTag());
					}
				});

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
				lp.topMargin = 10;
				b.setLayoutParams(lp);
				layout.addView(b);

				i++;
			}
		}

	}

	/**
	 * first must be a valid index into info.getMenus(). Taps from showFirstMenus always pass one.
	 */
	public void showSecondMenus(int first) {
		canGoBack = true;
		layout.removeAllViews();

		if (info == null) {
			Utils.print("INFORMATIONS ARE NULL!!!!!");
		}

		if (info != null)
			for (final InfoSecondMenu m : info.getMenus().get(first).getMenus()) {
				final View b = inflater.inflate(R.layout.info_button, layout, false);
				((TextView) b.findViewById(R.id.text)).setText(m.getTitle());
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedObjects.getInstance().setInfoHTML(m);
						startActivity(new Intent(getActivity(), InformationItemActivity.class));
					}
				});

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
				lp.topMargin = 10;
				b.setLayoutParams(lp);
				layout.addView(b);
			}

	}
}
