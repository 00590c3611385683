package org.droidparts.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Both single-fragment activity bases: a recreated activity goes on with the one fragment it restored. */
@RunWith(RobolectricTestRunner.class)
public class SingleFragmentActivityTest {

    public static class Page extends Fragment {
    }

    public static class SupportActivity extends org.droidparts.activity.support.SingleFragmentActivity<Page> {
        @Override
        protected Page onCreateFragment() {
            return new Page();
        }

        Page fragment() {
            return getFragment();
        }
    }

    public static class SherlockActivity extends org.droidparts.activity.sherlock.SingleFragmentActivity<Page> {
        @Override
        protected Page onCreateFragment() {
            return new Page();
        }

        Page fragment() {
            return getFragment();
        }
    }

    @Test
    public void recreationKeepsTheRestoredFragment() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().recreate().get();
        assertOneFragment(support, support.fragment());
        SherlockActivity sherlock = Robolectric.buildActivity(SherlockActivity.class).setup().recreate().get();
        assertOneFragment(sherlock, sherlock.fragment());
    }

    private static void assertOneFragment(FragmentActivity activity, Page fragment) {
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertSame(activity.getSupportFragmentManager().getFragments().get(0), fragment);
    }
}
