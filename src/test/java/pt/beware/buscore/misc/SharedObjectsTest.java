package pt.beware.buscore.misc;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pt.beware.buscore.AppRunner;
import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.WithStandInServer;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.fragments.NetworkFragment;
import pt.beware.buscore.fragments.NetworkLineList;
import pt.beware.buscore.fragments.NetworkStopList;
import pt.beware.buscore.services.BusServices;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The in-memory cache the screens read, and the tab manager that shows their fragments. */
@RunWith(RobolectricTestRunner.class)
public class SharedObjectsTest extends WithStandInServer {

    @Test
    public void loadedFromTheDatabase() {
        Data.init();
        new BusServices(BusCore.getInstance()).getNetwork(1).blockingAwait();
        SharedObjects cache = SharedObjects.getInstance();
        // Loading is explicit: the maps are read only after this call.
        cache.loadAllObjects();

        assertEquals("Ericeira Praia", cache.getAllStopsMap().get(202).getName());
        assertEquals("Torres Vedras", cache.getAllZonesMap().get(4).getName());
        assertEquals("Lourinhã", cache.getAllConcelhosMap().get(1108).getName());
        // An unknown id gives null from the map.
        assertNull(cache.getAllStopsMap().get(999));

        // Stop-lines by "<lineId>|<isReturn>", in path order: line 10 runs 202-201-102-101-301 going
        Line line10 = Data.getInstance().getLineByCode("10");
        // Keys are "<lineId>|<isReturn>", so one line has a separate list for each direction.
        List<StopLine> going = cache.getStopLinesByLineMap().get(line10.getId() + "|false");
        List<StopLine> back = cache.getStopLinesByLineMap().get(line10.getId() + "|true");
        assertEquals(202, going.get(0).getStop().getId());
        assertEquals(301, going.get(going.size() - 1).getStop().getId());
        // The return trip starts at the stop where the outward trip ends.
        assertEquals(301, back.get(0).getStop().getId());

        // Nearest stops: in order of distance, within the limit
        Location atMafraTerminal = new Location("test");
        atMafraTerminal.setLatitude(38.9410);
        atMafraTerminal.setLongitude(-9.3320);
        // Asks for the 3 closest stops; the list is sorted by distance, nearest first.
        List<Stop> nearest = cache.getNearestStops(3, atMafraTerminal);
        assertEquals(3, nearest.size());
        assertEquals(101, nearest.get(0).getId());
        assertEquals(102, nearest.get(1).getId());
        assertTrue(nearest.get(1).getDistance() <= nearest.get(2).getDistance());
        List<Stop> within = cache.getNearestStopsByDistance(1000, atMafraTerminal);
        // The distance query keeps only stops within 1000 m, here the two Mafra stops.
        assertEquals("the two Mafra stops lie within 1 km", 2, within.size());
        Location atSea = new Location("test");
        atSea.setLatitude(38.5);
        atSea.setLongitude(-10.5);
        // With no stop in range the query gives null, not an empty list.
        assertNull(cache.getNearestStopsByDistance(1000, atSea));
    }

    @Test
    public void eachTabShowsItsFragmentWithItsArguments() {
        HomeTabsActivity home = new AppRunner().toHome();
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("network");
        // Switching tabs commits a fragment transaction that is not yet run; executing it now lets
        // the fragment be looked up.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment network = home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertTrue(network instanceof NetworkFragment);

        // The network fragment has its own tab host and child fragment manager, and uses the same
        // container id as home.
        FragmentManager children = network.getChildFragmentManager();
        children.executePendingTransactions();
        Fragment list = children.findFragmentById(R.id.realtabcontent);
        assertTrue(list instanceof NetworkStopList);
        // Each list fragment is told which fragment opened it through the fromFragment argument.
        assertEquals("NetworkFragment", list.getArguments().getString("fromFragment"));

        ((TabHost) network.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag("lines");
        // Pending transactions must be flushed again after the inner tab switch.
        children.executePendingTransactions();
        Fragment lines = children.findFragmentById(R.id.realtabcontent);
        assertTrue(lines instanceof NetworkLineList);
        assertEquals("NetworkFragment", lines.getArguments().getString("fromFragment"));
    }
}
