/*
 * Calls each BusServices method, plus NotificationServices, on the test thread by blocking on its
 * Rx result, then checks the returned values or what the call stored in Data.getInstance(). setUp
 * runs Data.init and builds a new BusServices before every test. Most tests call getNetwork(1)
 * first, because the trips, departures, prices and destinations they check rest on stored stops,
 * zones and lines. The expected counts and names are those of the data the server behind
 * WithStandInServer returns.
 */
package pt.beware.buscore.services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.WithStandInServer;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.MyINFOContactItem;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Each bus-services call against the stand-in server, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class BusServicesTest extends WithStandInServer {

    private BusServices services;

    @Before
    public void setUp() {
        // Data.init runs before every test, ahead of any call that stores into Data.getInstance(),
        // which the assertions below read.
        Data.init();
        services = new BusServices(BusCore.getInstance());
    }

    @Test
    public void versionsNetworkInformationAndContactsAreStored() {
        // blockingGet waits for the Single's value, so each step here follows the previous call's
        // storage.
        VersionsUpdate update = services.getVersions(1).blockingGet();
        assertFalse("a first start has everything to download", update.isUpdated());
        assertEquals(3, Data.getInstance().getAllOperators().size());

        // getNetwork completes with no value, so blockingAwait only waits; the result is read back
        // from Data.
        services.getNetwork(1).blockingAwait();
        Data data = Data.getInstance();
        assertEquals(11, data.getAllStops().size());
        assertEquals(8, data.getAllOperatorZones().size());
        assertEquals("Ericeira", data.getOperatorZoneByID(2).getName());
        assertNotNull(data.getLineByCode("12A"));
        // The 12 covers freguesias, concelhos and distritos together, so any split among the three
        // passes.
        assertEquals(12, data.getAllFreguesias().size() + data.getAllConcelhos().size() + data.getAllDistritos().size());

        services.getAppInformation(1).blockingAwait();
        assertFalse(data.getInformations().getMenus().isEmpty());

        services.getContacts(1).blockingAwait();
        List<MyINFOContactItem.CONTACT_TYPE> types = new ArrayList<>();
        // Gathers every contact's type keys, so each of the six types below only has to appear in
        // some contact, not in all of them.
        for (MyINFOContact contact : data.getAllContacts()) types.addAll(contact.getContacts().keySet());
        for (MyINFOContactItem.CONTACT_TYPE type : new MyINFOContactItem.CONTACT_TYPE[]{MyINFOContactItem.CONTACT_TYPE.ADDRESS,
                MyINFOContactItem.CONTACT_TYPE.PHONE, MyINFOContactItem.CONTACT_TYPE.EMAIL, MyINFOContactItem.CONTACT_TYPE.FAX,
                MyINFOContactItem.CONTACT_TYPE.COORDINATES, MyINFOContactItem.CONTACT_TYPE.LINK}) {
            assertTrue("contacts of type " + type, types.contains(type));
        }
    }

    @Test
    public void tripsDirectWithAChangeAndByLineCode() {
        services.getNetwork(1).blockingAwait();

        // With the third argument false, every returned trip is checked to have no overflow; with
        // true, as for 2 to 4 below, the first trip has one and two company ids.
        List<Trip> direct = services.getTrips(2, 1, false, null, null).blockingGet();
        assertFalse(direct.isEmpty());
        for (Trip trip : direct) assertFalse(trip.hasOverflow());

        List<Trip> withChange = services.getTrips(2, 4, true, null, null).blockingGet();
        assertFalse(withChange.isEmpty());
        assertTrue(withChange.get(0).hasOverflow());
        assertEquals("10", withChange.get(0).getFirstCompanyID());
        assertEquals("20", withChange.get(0).getSecondCompanyID());

        // A line code with a letter keeps that line's trips (2 -> 5 changes to line 12A at Mafra)
        List<Trip> byLine = services.getTrips(2, 5, true, "12A", null).blockingGet();
        assertFalse("trips on line 12A", byLine.isEmpty());
        List<Trip> otherLine = services.getTrips(2, 5, true, "20", null).blockingGet();
        assertTrue("no trip from Ericeira to Lourinhã uses line 20", otherLine.isEmpty());
    }

    @Test
    public void nextDeparturesAndFares() {
        services.getNetwork(1).blockingAwait();

        List<StopTime> times = services.getNextStopTimes(101).blockingGet();
        assertFalse(times.isEmpty());
        boolean eta = false;
        for (StopTime time : times) {
            assertEquals(101, time.getStopId());
            // Becomes true, and stays true, once any departure has an ETA and a vehicle latitude.
            eta |= time.isETA() && time.getVehicleLatitude() != null;
        }
        assertTrue("a departure with an ETA and a vehicle position", eta);

        // getPrices takes the line's id, so it is looked up by code from the stored network; -1
        // fills the other slots.
        int line10 = Data.getInstance().getLineByCode("10").getId();
        Tariff direct = services.getPrices(2, -1, 1, -1, line10, -1, -1, -1).blockingGet();
        assertFalse(direct.hasCombinations());
        assertFalse(direct.getLinePriceSparseArray().get(0).getPriceList().isEmpty());
        Tariff directXML = services.getPricesXML(2, 1, line10).blockingGet();
        assertFalse(directXML.hasCombinations());
        assertFalse(directXML.getLinePriceSparseArray().get(0).getPriceList().isEmpty());

        // Line 10 does not reach Torres Vedras: the fare is given per combination of rides
        Tariff combined = services.getPrices(2, -1, 4, -1, line10, -1, -1, -1).blockingGet();
        assertTrue(combined.hasCombinations());
        // The per-combination fare for 2 to 4 comes back as a list of 3 combinations, not as a
        // single line price.
        assertEquals(3, combined.getCombinationList().size());
    }

    @Test
    public void destinationsAndStopsOfOrigin() {
        services.getNetwork(1).blockingAwait();
        pt.beware.buscore.misc.SharedObjects.getInstance().loadAllObjects();

        List<Integer> zones = new ArrayList<>();
        // OperatorZone and Stop are written with full names because they are not imported.
        for (pt.beware.buscore.domain.OperatorZone zone : services.getDestinationsByOrigin(2, -1, true, null).blockingGet()) zones.add(zone.getId());
        assertTrue("line 10 runs from Ericeira to Mafra and Malveira: " + zones, zones.contains(1) && zones.contains(3));
        assertFalse(zones.contains(4));

        List<Integer> stops = new ArrayList<>();
        for (pt.beware.buscore.domain.Stop stop : services.getStopOrigins(false, 2, false, 1, null).blockingGet()) stops.add(stop.getId());
        assertTrue(stops.contains(201) && stops.contains(202));
    }

    @Test
    public void notificationsAreFetched() {
        // NotificationServices is built on its own, with no BusCore; the list has 4 entries, and
        // entry 0 has id -1.
        List<BNotification> notifications = new NotificationServices().getNotifications("1", "1").blockingGet();
        assertEquals("the server's three after the default welcome", 4, notifications.size());
        assertEquals(-1, notifications.get(0).getId());
        assertNotNull(notifications.get(1).getNotification());
    }
}
