package org.droidparts.activity.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.droidparts.inner.fragments.SecretFragmentsSupportUtil;

/**
 * {@link Activity} that uses one {@link Fragment}. Extend it to avoid
 * boilerplate code. In {@link #onCreate(android.os.Bundle)} a call to
 * {@link #onCreateFragment()} is made, and the resulting {@link Fragment} is
 * added to a container. When you want to access the {@link Fragment}, use
 * {@link #getFragment()}.
 */
public abstract class SingleFragmentActivity<F extends Fragment> extends
		FragmentActivity {

	/**
	 * Set in onCreate, so this is null until the activity has been created.
	 */
	private F fragment;

	/**
	 * The id of the container that SecretFragmentsSupportUtil adds the
	 * fragment to.
	 */
	private static final int CONTENT_VIEW_ID = 140584;

	@Override
	public void onPreInject() {
		// Runs before injection so that the content view and its fragment container exist first.
		SecretFragmentsSupportUtil.singleFragmentActivitySetContentView(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// The subclass builds the fragment only after super.onCreate has run.
			fragment = onCreateFragment();
			SecretFragmentsSupportUtil
					.singleFragmentActivityAddFragmentToContentView(this, fragment);
		} else {
			// super.onCreate has restored the fragment into its container.
			fragment = (F) getSupportFragmentManager().findFragmentById(
					CONTENT_VIEW_ID);
		}
	}

	protected F getFragment() {
		return fragment;
	}

	/**
	 * @return The fragment to be added to the content view of the activity.
	 */
	protected abstract F onCreateFragment();

}
