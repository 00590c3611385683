package pt.beware.buscore;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run under Robolectric (robolectric.properties names them).
 * Robolectric's default shadows keep the tabs themselves and add their indicators to the TabHost,
 * where they pile up in the middle of the screen, instead of to the TabWidget, where Android lines
 * them up.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }
}
