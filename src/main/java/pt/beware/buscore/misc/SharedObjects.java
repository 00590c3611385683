package pt.beware.buscore.misc;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;

/**
 * In-memory cache of the network read from the database by loadAllObjects, plus the objects that
 * one screen hands to the next (trips, the chosen trip, its tariff, an information item, the
 * filtered zones). The maps are keyed by id and give null for an unknown id. The objects are the
 * ones the database returned, so their foreign fields (a stop's zone, distrito...) hold only ids.
 */
public class SharedObjects {

    private static SharedObjects instance;

    private List<Stop> allStops = new ArrayList<>();
    private Map<Integer, Stop> allStopsMap = new HashMap<>();
    private List<OperatorZone> allZones = new ArrayList<>();
    private Map<Integer, OperatorZone> allZonesMap = new HashMap<>();
    private List<Line> allLines = new ArrayList<>();
    private Map<Integer, Line> allLinesMap = new HashMap<>();
    private Map<String, List<StopLine>> stopLinesByLineMap = new HashMap<>();
    private List<Distrito> allDistritos = new ArrayList<>();
    private Map<Integer, Distrito> allDistritosMap = new HashMap<>();
    private Map<Integer, Concelho> allConcelhosMap = new HashMap<>();
    private Map<Integer, Freguesia> allFreguesiasMap = new HashMap<>();

    private List<Trip> trips;
    private Trip trip;
    private Tariff tariff;
    private InfoSecondMenu infoHTML;
    private List<OperatorZone> filterObjects;
    private List<Stop> stopsToShowInMap;

    public static synchronized SharedObjects getInstance() {
        if (instance == null) {
            instance = new SharedObjects();
        }
        return instance;
    }

    /**
     * Reads stops, zones, lines, stop-lines, distritos, concelhos and freguesias through
     * Data.getInstance() (so from the current CIC's database) and replaces the cached ones.
     * Stop-lines are grouped by "<lineId>|<isReturn>", each group in path order.
     */
    public void loadAllObjects() {
        Data data = Data.getInstance();

        List<Stop> stops = orEmpty(data.getAllStops());
        Map<Integer, Stop> stopsMap = new HashMap<>();
        for (Stop stop : stops) {
            stopsMap.put(stop.getId(), stop);
        }

        List<OperatorZone> zones = orEmpty(data.getAllOperatorZones());
        Map<Integer, OperatorZone> zonesMap = new HashMap<>();
        for (OperatorZone zone : zones) {
            zonesMap.put(zone.getId(), zone);
        }

        List<Line> lines = orEmpty(data.getAllLines());
        Map<Integer, Line> linesMap = new HashMap<>();
        for (Line line : lines) {
            linesMap.put(line.getId(), line);
        }

        Map<String, List<StopLine>> stopLinesMap = new HashMap<>();
        for (StopLine stopLine : orEmpty(data.getAllStopLines())) {
            if (stopLine.getLine() == null || stopLine.getStop() == null) {
                continue;
            }
            String key = stopLine.getLine().getId() + "|" + stopLine.isReturn();
            List<StopLine> group = stopLinesMap.get(key);
            if (group == null) {
                group = new ArrayList<>();
                stopLinesMap.put(key, group);
            }
            group.add(stopLine);
        }
        for (List<StopLine> group : stopLinesMap.values()) {
            Collections.sort(group, new Comparator<StopLine>() {
                @Override
                public int compare(StopLine lhs, StopLine rhs) {
                    return Integer.compare(lhs.getOrderPath(), rhs.getOrderPath());
                }
            });
        }

        List<Distrito> distritos = orEmpty(data.getAllDistritos());
        Map<Integer, Distrito> distritosMap = new HashMap<>();
        for (Distrito distrito : distritos) {
            distritosMap.put(distrito.getId(), distrito);
        }

        Map<Integer, Concelho> concelhosMap = new HashMap<>();
        for (Concelho concelho : orEmpty(data.getAllConcelhos())) {
            concelhosMap.put(concelho.getId(), concelho);
        }

        Map<Integer, Freguesia> freguesiasMap = new HashMap<>();
        for (Freguesia freguesia : orEmpty(data.getAllFreguesias())) {
            freguesiasMap.put(freguesia.getId(), freguesia);
        }

        allStops = stops;
        allStopsMap = stopsMap;
        allZones = zones;
        allZonesMap = zonesMap;
        allLines = lines;
        allLinesMap = linesMap;
        stopLinesByLineMap = stopLinesMap;
        allDistritos = distritos;
        allDistritosMap = distritosMap;
        allConcelhosMap = concelhosMap;
        allFreguesiasMap = freguesiasMap;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    public List<Stop> getAllStops() {
        return allStops;
    }

    public Map<Integer, Stop> getAllStopsMap() {
        return allStopsMap;
    }

    public Collection<OperatorZone> getAllZones() {
        return allZones;
    }

    public Map<Integer, OperatorZone> getAllZonesMap() {
        return allZonesMap;
    }

    public Collection<Line> getAllLines() {
        return allLines;
    }

    public Map<Integer, Line> getAllLinesMap() {
        return allLinesMap;
    }

    /**
     * Stop-lines of one line and direction in path order, keyed "<lineId>|<isReturn>", for
     * example "12|false". A key with no stop-lines is absent.
     */
    public Map<String, List<StopLine>> getStopLinesByLineMap() {
        return stopLinesByLineMap;
    }

    public Collection<Distrito> getAllDistritos() {
        return allDistritos;
    }

    public Map<Integer, Distrito> getAllDistritosMap() {
        return allDistritosMap;
    }

    public Map<Integer, Concelho> getAllConcelhosMap() {
        return allConcelhosMap;
    }

    public Map<Integer, Freguesia> getAllFreguesiasMap() {
        return allFreguesiasMap;
    }

    /**
     * The max stops nearest to location, nearest first, each with its distance (metres) set.
     */
    public List<Stop> getNearestStops(int max, Location location) {
        List<Stop> sorted = getStopsByDistance(location);
        return new ArrayList<>(sorted.subList(0, Math.min(max, sorted.size())));
    }

    /**
     * The stops within metres of location, nearest first, each with its distance set; null when
     * there is none.
     */
    public ArrayList<Stop> getNearestStopsByDistance(int metres, Location location) {
        ArrayList<Stop> result = new ArrayList<>();
        for (Stop stop : getStopsByDistance(location)) {
            if (stop.getDistance() > metres) {
                break;
            }
            result.add(stop);
        }
        return result.isEmpty() ? null : result;
    }

    private List<Stop> getStopsByDistance(Location location) {
        List<Stop> sorted = new ArrayList<>(allStops);
        for (Stop stop : sorted) {
            stop.computeDistanceToLocation(location);
        }
        Collections.sort(sorted, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                return Double.compare(lhs.getDistance(), rhs.getDistance());
            }
        });
        return sorted;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public void setTrips(List<Trip> trips) {
        this.trips = trips;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    public InfoSecondMenu getInfoHTML() {
        return infoHTML;
    }

    public void setInfoHTML(InfoSecondMenu infoHTML) {
        this.infoHTML = infoHTML;
    }

    /**
     * The zones (with their accepted stops) that FilterODActivity's last filter kept.
     */
    public void setFilterObjects(List<OperatorZone> filterObjects) {
        this.filterObjects = filterObjects;
    }

    public List<OperatorZone> getFilterObjects() {
        return filterObjects;
    }

    /**
     * Read by OperatorStopList, which finishes when this is null or empty. No screen sets it.
     */
    public List<Stop> getStopsToShowInMap() {
        return stopsToShowInMap;
    }
}
