// Stand-in for the bus operator's servers (not part of the app): one network of the stand-in server,
// read from a data file in stubs/data, and the answers computed from it (trips, departures, fares,
// destinations, stops of origin).
package pt.beware.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Network {

    /** How far ahead trips are looked for, in minutes. */
    static final int SEARCH_WINDOW = 6 * 60;
    static final int MAX_TRIPS = 10;
    static final int DEPARTURES_PER_DIRECTION = 3;

    static final class Operator { int id; String name, logo; }
    static final class Place { int id, parentId; String name; double lat, lon; }
    static final class Zone { int id; String name; }
    static final class Stop { int id, zoneId, parishId, countyId, districtId; String name, code, observation; double lat, lon; }
    static final class Fare { int base, perZone; String name, alternative; }
    static final class Contact { int id; String type, alias, value; }
    static final class ContactGroup { int id; String name; final List<Contact> contacts = new ArrayList<>(); }
    static final class InfoPage { String language, title, html; }
    static final class InfoCategory { int id; String name; final List<InfoPage> pages = new ArrayList<>(); }

    static final class Line {
        int id, operatorId;
        String code, name;
        Route going, back;
    }

    /** One direction of a line: its stops in order, the minutes from the first stop, the departures. */
    static final class Route {
        Line line;
        boolean going;
        int[] stops;
        int[] offsets;
        int[] minutes;

        int indexOf(int stopId) {
            for (int i = 0; i < stops.length; i++) if (stops[i] == stopId) return i;
            return -1;
        }

        int last() { return stops[stops.length - 1]; }
    }

    /** One bus of a route, leaving its first stop at a given time. */
    static final class Run {
        final Route route;
        final LocalDateTime start;

        Run(Route route, LocalDateTime start) { this.route = route; this.start = start; }

        LocalDateTime at(int index) { return start.plusMinutes(route.offsets[index]); }

        /** Stable for one bus on one day: lineId, direction, day of month and minute of the day. */
        int id() {
            return route.line.id * 100000 + (route.going ? 0 : 50000) + start.getDayOfMonth() * 1440 + start.getHour() * 60 + start.getMinute();
        }

        /** A late run's delay in minutes, from its id so that it holds from one request to the next. */
        int delay() { return id() % 4; }
    }

    /** One ride on one run, from stop index from to stop index to. */
    static final class Leg {
        final Run run;
        final int from, to;

        Leg(Run run, int from, int to) { this.run = run; this.from = from; this.to = to; }

        LocalDateTime departure() { return run.at(from); }
        LocalDateTime arrival() { return run.at(to); }
        int fromStop() { return run.route.stops[from]; }
        int toStop() { return run.route.stops[to]; }
    }

    /** A trip: one leg, or two legs with a change. */
    static final class Trip {
        final Leg first, second;

        Trip(Leg first, Leg second) { this.first = first; this.second = second; }

        LocalDateTime departure() { return first.departure(); }
        LocalDateTime arrival() { return (second != null ? second : first).arrival(); }
    }

    /** A departure at a stop, with an estimate for the next bus of each direction. */
    static final class Departure {
        Run run;
        int index;
        boolean eta;
        LocalDateTime planned, expected;
        double vehicleLat, vehicleLon;
    }

    /** The prices of one ride (or of a trip with a change, as one ride). */
    static final class Fares {
        Stop origin, destination;
        final List<Line> lines = new ArrayList<>();
        final Set<Integer> zones = new LinkedHashSet<>();
        /** One amount in cents per fare of the network, in the same order. */
        final List<Integer> amounts = new ArrayList<>();
    }

    final Map<String, Integer> versions = new LinkedHashMap<>();
    final List<Operator> operators = new ArrayList<>();
    final List<Place> districts = new ArrayList<>(), counties = new ArrayList<>(), parishes = new ArrayList<>();
    final Map<Integer, Zone> zones = new LinkedHashMap<>();
    final Map<Integer, Stop> stops = new LinkedHashMap<>();
    final List<Line> lines = new ArrayList<>();
    final Map<Integer, Integer> transfers = new LinkedHashMap<>();
    final List<Fare> fares = new ArrayList<>();
    final List<ContactGroup> contactGroups = new ArrayList<>();
    final List<InfoCategory> info = new ArrayList<>();

    static Network load(Path file) throws IOException {
        Network n = new Network();
        for (String[] f : records(file)) {
            switch (f[0]) {
                case "version":
                    n.versions.put(f[1], Integer.parseInt(f[2]));
                    break;
                case "operator": {
                    Operator o = new Operator();
                    o.id = Integer.parseInt(f[1]);
                    o.name = f[2];
                    o.logo = f[3];
                    n.operators.add(o);
                    break;
                }
                case "district":
                    n.districts.add(place(f[1], "0", f[2], f[3], f[4]));
                    break;
                case "county":
                    n.counties.add(place(f[1], f[2], f[3], f[4], f[5]));
                    break;
                case "parish":
                    n.parishes.add(place(f[1], f[2], f[3], f[4], f[5]));
                    break;
                case "zone": {
                    Zone z = new Zone();
                    z.id = Integer.parseInt(f[1]);
                    z.name = f[2];
                    n.zones.put(z.id, z);
                    break;
                }
                case "stop": {
                    Stop s = new Stop();
                    s.id = Integer.parseInt(f[1]);
                    s.name = f[2];
                    s.code = f[3];
                    s.zoneId = Integer.parseInt(f[4]);
                    s.parishId = Integer.parseInt(f[5]);
                    s.lat = Double.parseDouble(f[6]);
                    s.lon = Double.parseDouble(f[7]);
                    s.observation = f[8];
                    s.countyId = n.place(n.parishes, s.parishId).parentId;
                    s.districtId = n.place(n.counties, s.countyId).parentId;
                    n.stops.put(s.id, s);
                    break;
                }
                case "line": {
                    Line l = new Line();
                    l.id = Integer.parseInt(f[1]);
                    l.code = f[2];
                    l.name = f[3];
                    l.operatorId = Integer.parseInt(f[4]);
                    int[] stops = ints(f[5]);
                    int[] gaps = ints(f[6]);
                    int[] gapsBack = new int[gaps.length];
                    for (int i = 0; i < gaps.length; i++) gapsBack[i] = gaps[gaps.length - 1 - i];
                    int[] stopsBack = new int[stops.length];
                    for (int i = 0; i < stops.length; i++) stopsBack[i] = stops[stops.length - 1 - i];
                    l.going = route(l, true, stops, gaps, ints(f[7]));
                    l.back = route(l, false, stopsBack, gapsBack, ints(f[8]));
                    n.lines.add(l);
                    break;
                }
                case "transfer":
                    n.transfers.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                    break;
                case "fare": {
                    Fare fare = new Fare();
                    fare.name = f[1];
                    fare.base = Integer.parseInt(f[2]);
                    fare.perZone = Integer.parseInt(f[3]);
                    fare.alternative = f[4].isEmpty() ? null : f[4];
                    n.fares.add(fare);
                    break;
                }
                case "contactgroup": {
                    ContactGroup g = new ContactGroup();
                    g.id = Integer.parseInt(f[1]);
                    g.name = f[2];
                    n.contactGroups.add(g);
                    break;
                }
                case "contact": {
                    Contact c = new Contact();
                    c.id = Integer.parseInt(f[2]);
                    c.type = f[3];
                    c.alias = f[4];
                    c.value = f[5];
                    for (ContactGroup g : n.contactGroups) if (g.id == Integer.parseInt(f[1])) g.contacts.add(c);
                    break;
                }
                case "info": {
                    int id = Integer.parseInt(f[1]);
                    InfoCategory category = null;
                    for (InfoCategory c : n.info) if (c.id == id) category = c;
                    if (category == null) {
                        category = new InfoCategory();
                        category.id = id;
                        category.name = f[2];
                        n.info.add(category);
                    }
                    InfoPage page = new InfoPage();
                    page.language = f[3];
                    page.title = f[4];
                    page.html = f[5];
                    category.pages.add(page);
                    break;
                }
                default:
                    throw new IOException("unknown record " + f[0] + " in " + file);
            }
        }
        return n;
    }

    /** The non-comment lines of a data file, split at '|' (trailing empty fields kept). */
    static List<String[]> records(Path file) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            list.add(line.split("\\|", -1));
        }
        return list;
    }

    private static Place place(String id, String parent, String name, String lat, String lon) {
        Place p = new Place();
        p.id = Integer.parseInt(id);
        p.parentId = Integer.parseInt(parent);
        p.name = name;
        p.lat = Double.parseDouble(lat);
        p.lon = Double.parseDouble(lon);
        return p;
    }

    private Place place(List<Place> list, int id) {
        for (Place p : list) if (p.id == id) return p;
        throw new IllegalArgumentException("no place " + id);
    }

    private static Route route(Line line, boolean going, int[] stops, int[] gaps, int[] minutes) {
        Route r = new Route();
        r.line = line;
        r.going = going;
        r.stops = stops;
        r.minutes = minutes;
        r.offsets = new int[stops.length];
        for (int i = 1; i < stops.length; i++) r.offsets[i] = r.offsets[i - 1] + gaps[i - 1];
        return r;
    }

    private static int[] ints(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
    }

    List<Route> routes() {
        List<Route> list = new ArrayList<>();
        for (Line l : lines) {
            list.add(l.going);
            list.add(l.back);
        }
        return list;
    }

    Line line(int id) {
        for (Line l : lines) if (l.id == id) return l;
        return null;
    }

    /** A line code as the app sends it: the company id itself, or only its digits and dots. */
    static boolean codeMatches(Line line, String code) {
        return code == null || line.code.equalsIgnoreCase(code) || line.code.replaceAll("[^\\d.]", "").equals(code);
    }

    /** True when the stop is the given stop, or (with no stop given) lies in the given zone. */
    private boolean in(int stopId, int zoneId, int wantedStop) {
        return wantedStop > -1 ? stopId == wantedStop : stops.get(stopId).zoneId == zoneId;
    }

    /** The runs of a route that reach stop index i at or after t, in time order, within the window. */
    List<Run> runsAt(Route route, int i, LocalDateTime t, int window) {
        List<Run> list = new ArrayList<>();
        LocalDateTime day = t.toLocalDate().atStartOfDay().minusDays(1);
        for (int d = 0; d < 3; d++, day = day.plusDays(1)) {
            for (int h = 0; h < 24; h++) {
                for (int m : route.minutes) {
                    Run run = new Run(route, day.plusHours(h).plusMinutes(m));
                    LocalDateTime at = run.at(i);
                    if (!at.isBefore(t) && at.isBefore(t.plusMinutes(window))) list.add(run);
                }
            }
        }
        list.sort(Comparator.comparing(r -> r.at(i)));
        return list;
    }

    /** Index of the first stop from index start on that is the wanted stop or lies in the zone, or -1. */
    private int find(Route route, int start, int zoneId, int wantedStop) {
        for (int i = Math.max(start, 0); i < route.stops.length; i++) if (in(route.stops[i], zoneId, wantedStop)) return i;
        return -1;
    }

    /**
     * Trips from a zone (or one of its stops) to another zone (or stop) leaving at or after t: on
     * one line, and with links also with one change at a transfer stop outside both zones.
     */
    List<Trip> trips(int zoneStart, int zoneEnd, int stopStart, int stopEnd, boolean links, LocalDateTime t) {
        List<Trip> list = new ArrayList<>();
        for (Route r : routes()) {
            int i = find(r, 0, zoneStart, stopStart);
            int j = i < 0 ? -1 : find(r, i + 1, zoneEnd, stopEnd);
            if (j < 0) continue;
            for (Run run : runsAt(r, i, t, SEARCH_WINDOW)) list.add(new Trip(new Leg(run, i, j), null));
        }
        if (links) {
            for (Route a : routes()) {
                int i = find(a, 0, zoneStart, stopStart);
                if (i < 0) continue;
                for (int k = i + 1; k < a.stops.length; k++) {
                    int change = a.stops[k];
                    Stop changeStop = stops.get(change);
                    if (in(change, zoneEnd, stopEnd)) break;
                    if (!transfers.containsKey(change) || changeStop.zoneId == zoneStart || changeStop.zoneId == zoneEnd) continue;
                    for (Route b : routes()) {
                        int m = b.indexOf(change);
                        int n = m < 0 || b.line == a.line ? -1 : find(b, m + 1, zoneEnd, stopEnd);
                        if (n < 0) continue;
                        for (Run first : runsAt(a, i, t, SEARCH_WINDOW)) {
                            LocalDateTime ready = first.at(k).plusMinutes(transfers.get(change));
                            List<Run> next = runsAt(b, m, ready, 24 * 60);
                            if (!next.isEmpty()) list.add(new Trip(new Leg(first, i, k), new Leg(next.get(0), m, n)));
                        }
                    }
                }
            }
        }
        // A trip is left out when another one leaves no earlier and arrives no later.
        List<Trip> kept = new ArrayList<>();
        for (Trip trip : list) {
            boolean worse = false;
            for (Trip o : list) {
                worse |= !o.departure().isBefore(trip.departure()) && !o.arrival().isAfter(trip.arrival())
                        && (o.departure().isAfter(trip.departure()) || o.arrival().isBefore(trip.arrival()));
            }
            if (!worse) kept.add(trip);
        }
        kept.sort(Comparator.comparing(Trip::departure).thenComparing(Trip::arrival));
        return kept.size() > MAX_TRIPS ? new ArrayList<>(kept.subList(0, MAX_TRIPS)) : kept;
    }

    /**
     * The next departures at a stop after now, for every direction of every line that leaves from
     * it (optionally only one line, and only towards a zone or stop). The first bus of each
     * direction carries an estimate: its delay and where it is now.
     */
    List<Departure> departures(int stopId, String lineCode, int destinationZone, int destinationStop, LocalDateTime now) {
        List<Departure> list = new ArrayList<>();
        for (Route r : routes()) {
            int i = r.indexOf(stopId);
            if (i < 0 || i == r.stops.length - 1 || !codeMatches(r.line, lineCode)) continue;
            if ((destinationZone > -1 || destinationStop > -1) && find(r, i + 1, destinationZone, destinationStop) < 0) continue;
            List<Run> runs = runsAt(r, i, now, 24 * 60);
            for (int k = 0; k < Math.min(DEPARTURES_PER_DIRECTION, runs.size()); k++) {
                Departure d = new Departure();
                d.run = runs.get(k);
                d.index = i;
                d.planned = d.run.at(i);
                d.eta = k == 0;
                d.expected = d.eta ? d.planned.plusMinutes(d.run.delay()) : d.planned;
                if (d.eta) position(d, now);
                list.add(d);
            }
        }
        list.sort(Comparator.comparing((Departure d) -> d.expected));
        return list;
    }

    /** Where the bus of an estimated departure is now: along its route, by its delayed schedule. */
    private void position(Departure d, LocalDateTime now) {
        Route r = d.run.route;
        double minutes = java.time.Duration.between(d.run.start.plusMinutes(d.run.delay()), now).getSeconds() / 60.0;
        int seg = 0;
        while (seg < r.stops.length - 2 && minutes >= r.offsets[seg + 1]) seg++;
        double span = r.offsets[seg + 1] - r.offsets[seg];
        double f = Math.max(0, Math.min(1, (minutes - r.offsets[seg]) / span));
        Stop a = stops.get(r.stops[seg]), b = stops.get(r.stops[seg + 1]);
        d.vehicleLat = a.lat + (b.lat - a.lat) * f;
        d.vehicleLon = a.lon + (b.lon - a.lon) * f;
    }

    /**
     * A ride on a line from a zone or stop to another, as {route, from index, to index}, or null when
     * the line does not go there.
     */
    int[] ride(Line line, int zoneStart, int stopStart, int zoneEnd, int stopEnd) {
        if (line == null) return null;
        for (Route r : new Route[]{line.going, line.back}) {
            int i = find(r, 0, zoneStart, stopStart);
            int j = i < 0 ? -1 : find(r, i + 1, zoneEnd, stopEnd);
            if (j > -1) return new int[]{r.going ? 1 : 0, i, j};
        }
        return null;
    }

    static Route route(Line line, int[] ride) { return ride[0] == 1 ? line.going : line.back; }

    /**
     * Prices of the rides of a trip. With a second line (or when the first line does not reach the
     * destination and a change at a transfer stop does) the answer has three combinations: each
     * ride and the whole trip; otherwise one ride. Each price grows with the zones crossed.
     */
    List<Fares> fares(int zoneStart, int stopStart, int zoneEnd, int stopEnd, int lineId, int secondLineId, int changeZone, int changeStop) {
        Line first = line(lineId);
        List<Fares> list = new ArrayList<>();
        if (secondLineId < 0) {
            int[] direct = ride(first, zoneStart, stopStart, zoneEnd, stopEnd);
            if (direct != null) {
                list.add(priced(new Line[]{first}, new int[][]{direct}));
                return list;
            }
            // The first line does not get there: find where to change to a line that does.
            if (first == null) return list;
            for (Route r : new Route[]{first.going, first.back}) {
                int i = find(r, 0, zoneStart, stopStart);
                for (int k = i + 1; i > -1 && k < r.stops.length && secondLineId < 0; k++) {
                    if (!transfers.containsKey(r.stops[k])) continue;
                    for (Line l : lines) {
                        if (l != first && ride(l, -1, r.stops[k], zoneEnd, stopEnd) != null) {
                            secondLineId = l.id;
                            changeStop = r.stops[k];
                            break;
                        }
                    }
                }
                if (secondLineId > -1) break;
            }
            if (secondLineId < 0) return list;
        }
        Line second = line(secondLineId);
        int[] a = ride(first, zoneStart, stopStart, changeZone, changeStop);
        if (a == null) return list;
        int change = route(first, a).stops[a[2]];
        int[] b = ride(second, -1, change, zoneEnd, stopEnd);
        if (b == null) return list;
        list.add(priced(new Line[]{first}, new int[][]{a}));
        list.add(priced(new Line[]{second}, new int[][]{b}));
        list.add(priced(new Line[]{first, second}, new int[][]{a, b}));
        return list;
    }

    private Fares priced(Line[] rideLines, int[][] rides) {
        Fares f = new Fares();
        for (int k = 0; k < rides.length; k++) {
            Route r = route(rideLines[k], rides[k]);
            f.lines.add(rideLines[k]);
            for (int i = rides[k][1]; i <= rides[k][2]; i++) f.zones.add(stops.get(r.stops[i]).zoneId);
            if (k == 0) f.origin = stops.get(r.stops[rides[k][1]]);
            f.destination = stops.get(r.stops[rides[k][2]]);
        }
        for (Fare fare : fares) f.amounts.add(fare.base + fare.perZone * (f.zones.size() - 1));
        return f;
    }

    /**
     * The zones reachable from a zone (or one of its stops): on one line, and with links also with
     * one change at a transfer stop. Each zone comes with the stops of it that can be reached.
     */
    Map<Zone, Set<Stop>> destinations(int zoneStart, int stopStart, boolean links) {
        Map<Zone, Set<Stop>> reach = new LinkedHashMap<>();
        for (Route a : routes()) {
            int i = find(a, 0, zoneStart, stopStart);
            if (i < 0) continue;
            for (int k = i + 1; k < a.stops.length; k++) {
                add(reach, a.stops[k], zoneStart);
                if (!links || !transfers.containsKey(a.stops[k])) continue;
                for (Route b : routes()) {
                    int m = b.indexOf(a.stops[k]);
                    if (b.line == a.line || m < 0) continue;
                    for (int n = m + 1; n < b.stops.length; n++) add(reach, b.stops[n], zoneStart);
                }
            }
        }
        return reach;
    }

    private void add(Map<Zone, Set<Stop>> reach, int stopId, int zoneStart) {
        Stop s = stops.get(stopId);
        if (s.zoneId == zoneStart) return;
        reach.computeIfAbsent(zones.get(s.zoneId), z -> new LinkedHashSet<>()).add(s);
    }

    /**
     * The stops where a trip can start: the given stop, or the stops of the given zone, that a line
     * (optionally only the given one) leaves from towards the destination zone or stop, if given.
     */
    List<Stop> origins(int originZone, int originStop, int destinationZone, int destinationStop, String lineCode) {
        List<Stop> list = new ArrayList<>();
        for (Stop s : stops.values()) {
            if (!in(s.id, originZone, originStop)) continue;
            for (Route r : routes()) {
                int i = r.indexOf(s.id);
                if (i < 0 || i == r.stops.length - 1 || !codeMatches(r.line, lineCode)) continue;
                if ((destinationZone > -1 || destinationStop > -1) && find(r, i + 1, destinationZone, destinationStop) < 0) continue;
                list.add(s);
                break;
            }
        }
        return list;
    }
}
