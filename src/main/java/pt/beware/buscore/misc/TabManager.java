package pt.beware.buscore.misc;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Drives a TabHost whose tabs are support fragments: each tab's own content is an empty view, and
 * on a tab change the chosen tab's fragment (made once from its class and arguments, then
 * re-attached) is shown in the container view while the previous one is detached. An activity
 * uses its fragment manager, a fragment its child fragment manager.
 */
public class TabManager implements TabHost.OnTabChangeListener {

    private final Context context;
    private final FragmentManager manager;
    private final TabHost tabHost;
    private final int containerId;
    private final HashMap<String, TabInfo> tabs = new HashMap<>();
    private TabInfo lastTab;

    private static final class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * Gives each tab an empty view, since the tab's real content lives in the container.
     */
    private static class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
        this(activity.getSupportFragmentManager(), tabHost, containerId);
    }

    public TabManager(Fragment fragment, TabHost tabHost, int containerId) {
        this(fragment.getChildFragmentManager(), tabHost, containerId);
    }

    private TabManager(FragmentManager manager, TabHost tabHost, int containerId) {
        this.context = tabHost.getContext();
        this.manager = manager;
        this.tabHost = tabHost;
        this.containerId = containerId;
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Adds the tab; its fragment is an instance of clss with args as its arguments. A fragment
     * left from a saved state under the same tag is detached until its tab is chosen. The first
     * tab added becomes the current one, so its fragment is shown at once.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new EmptyTabFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        info.fragment = manager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            manager.beginTransaction().detach(info.fragment).commit();
        }

        tabs.put(tag, info);
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = tabs.get(tabId);
        if (lastTab == newTab) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        if (lastTab != null && lastTab.fragment != null) {
            ft.detach(lastTab.fragment);
        }
        if (newTab != null) {
            if (newTab.fragment == null) {
                newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
                ft.add(containerId, newTab.fragment, newTab.tag);
            } else {
                ft.attach(newTab.fragment);
            }
        }
        lastTab = newTab;
        ft.commit();
        manager.executePendingTransactions();
    }
}
