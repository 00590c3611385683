// Stand-in for the bus operator's servers (not part of the app): the answers of the bus-services
// handler (ProtocolHandler.ashx), computed from the request and a network, in the XML (and, for
// prices, JSON) shapes that the app's response classes read (see FORMATS.md of the project).
package pt.beware.standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Answers {

    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter REQUEST_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    static final DateTimeFormatter VERSION_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    static final String XML = "text/xml; charset=utf-8";
    static final String JSON = "application/json; charset=utf-8";

    private final Map<String, String> q;
    private final Network n;
    private final LocalDateTime now;
    private final String logos;

    /**
     * @param q     the request's fields ([type=X;k=v;...])
     * @param n     the network the request is about (by cicId, else the main one)
     * @param now   the server's current time
     * @param logos the URL that logo file names are appended to
     */
    Answers(Map<String, String> q, Network n, LocalDateTime now, String logos) {
        this.q = q;
        this.n = n;
        this.now = now;
        this.logos = logos;
    }

    int num(String key) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? -1 : Integer.parseInt(v.trim());
    }

    /** {content type, body} for one request type other than GetCICs, or null when the type is unknown. */
    String[] answer() {
        switch (String.valueOf(q.get("type"))) {
            case "GetNetwork": return xml(network());
            case "GetAppInformation": return xml(information());
            case "GetVersions": return xml(versions());
            case "GetContacts": return xml(contacts());
            case "GetTrips2": return xml(trips());
            case "GetNextStopTimes": return xml(nextStopTimes());
            case "GetDestinationsByOrigin": return xml(destinations());
            case "GetStopOrigins": return xml(stopOrigins());
            case "GetPrices": return "json".equalsIgnoreCase(q.get("ReponseMode")) ? new String[]{JSON, pricesJson()} : xml(pricesXml());
            default: return null;
        }
    }

    private static String[] xml(Xml x) { return new String[]{XML, x.toString()}; }

    // ---- GetNetwork ----

    private Xml network() {
        Xml x = new Xml().open("response").open("Network", "ZonesNumber", n.zones.size(), "StopsNumber", n.stops.size(),
                "LinesNumber", n.lines.size(), "CountiesNumber", n.districts.size(), "ContactsNumber", n.contactGroups.size());
        x.open("Counties");
        for (Network.Place d : n.districts) {
            x.open("County", "Id", d.id, "Name", d.name, "Latitude", d.lat, "Longitude", d.lon);
            for (Network.Place c : n.counties) {
                if (c.parentId != d.id) continue;
                x.open("Districts", "Id", c.id, "Name", c.name, "Latitude", c.lat, "Longitude", c.lon);
                for (Network.Place p : n.parishes) {
                    if (p.parentId == c.id) x.leaf("Parishes", "Id", p.id, "Name", p.name, "Latitude", p.lat, "Longitude", p.lon);
                }
                x.close();
            }
            x.close();
        }
        x.close().open("Zones");
        for (Network.Zone z : n.zones.values()) x.leaf("Zone", "Id", z.id, "Name", z.name);
        x.close().open("Stops");
        for (Network.Stop s : n.stops.values()) stop(x, s);
        x.close().open("Lines");
        String version = LocalDate.of(2024, 1, 1).plusDays(n.versions.getOrDefault("Schedules", 0)).atStartOfDay().format(VERSION_TIME);
        for (Network.Line l : n.lines) {
            for (Network.Route r : new Network.Route[]{l.going, l.back}) {
                x.open("LinePrice", "Id", l.id, "LineName", l.name, "IsCircular", false, "CompanyId", l.code, "IdOperator", l.operatorId, "Version", version);
                x.open("StopLines");
                for (int k = 0; k < r.stops.length; k++) {
                    x.leaf("StopLine", "Id", l.id * 100 + (r.going ? 0 : 50) + k + 1, "IdStop", r.stops[k], "ZoneId", n.stops.get(r.stops[k]).zoneId,
                            "OrderPath_I", r.going ? k + 1 : 0, "OrderPath_V", r.going ? 0 : k + 1);
                }
                x.close().close();
            }
        }
        x.close();
        contactGroups(x);
        return x;
    }

    private void stop(Xml x, Network.Stop s) {
        x.leaf("Stop", "Id", s.id, "Name", s.name, "Latitude", s.lat, "Longitude", s.lon, "CodName", s.code, "Observation", s.observation,
                "ZoneId", s.zoneId, "CountyId", s.districtId, "DistrictId", s.countyId, "ParishId", s.parishId);
    }

    private void contactGroups(Xml x) {
        x.open("ContactGroups");
        for (Network.ContactGroup g : n.contactGroups) {
            x.open("ContactGroup", "Id", g.id, "IdCIC", Math.max(num("cicId"), 0), "Name", g.name);
            for (Network.Contact c : g.contacts) x.leaf("Contacts", "Id", c.id, "Type", c.type, "Alias", c.alias, "Description", c.value);
            x.close();
        }
        x.close();
    }

    // ---- GetAppInformation, GetVersions, GetContacts ----

    private Xml information() {
        Xml x = new Xml().open("response").open("Categories");
        for (Network.InfoCategory c : n.info) {
            x.open("Category", "Id", c.id, "Name", c.name).open("Contents");
            for (Network.InfoPage p : c.pages) x.open("Content", "Language", p.language, "Title", p.title).cdata(p.html).close();
            x.close().close();
        }
        return x;
    }

    private Xml versions() {
        Xml x = new Xml().open("response").open("Operators");
        for (Network.Operator o : n.operators) x.leaf("Operator", "Id", o.id, "Name", o.name, "LogoURL", logos + o.logo + ".png");
        x.close().open("Versions");
        for (Map.Entry<String, Integer> v : n.versions.entrySet()) x.leaf("Version", "Entity", v.getKey(), "VersionNumber", v.getValue());
        return x;
    }

    private Xml contacts() {
        Xml x = new Xml().open("response");
        contactGroups(x);
        return x;
    }

    // ---- GetTrips2 ----

    private LocalDateTime requestTime() {
        String t = q.get("dateTime");
        return t == null || t.isEmpty() ? now : LocalDateTime.parse(t.replace("%20", " ").trim(), REQUEST_TIME);
    }

    private Xml trips() {
        List<Network.Trip> trips = n.trips(num("zoneIdStart"), num("zoneIdEnd"), num("stopIdStart"), num("stopIdEnd"),
                Boolean.parseBoolean(q.get("searchLinks")), requestTime());
        Xml x = new Xml().open("response").open("Trips");
        for (Network.Trip t : trips) {
            Network.Leg a = t.first, b = t.second;
            Network.Line la = a.run.route.line;
            String from = n.stops.get(a.fromStop()).name, to = n.stops.get((b != null ? b : a).toStop()).name;
            long minutes = java.time.Duration.between(t.departure(), t.arrival()).toMinutes();
            List<String> notes = new ArrayList<>();
            if (b != null) {
                Network.Line lb = b.run.route.line;
                notes.add("Mudança para a linha " + lb.code + " em " + n.stops.get(b.fromStop()).name + " às " + b.departure().format(HM)
                        + " (" + java.time.Duration.between(a.arrival(), b.departure()).toMinutes() + " min)");
                x.open("Trip", "Name", la.code + " + " + lb.code + " " + from + " - " + to, "StartTime", t.departure().format(HM),
                        "EndTime", t.arrival().format(HM), "Duration", minutes, "HasOverflow", true, "OverflowPosition", a.to - a.from,
                        "FirstLineId", la.id, "FirstCompanyId", la.code, "FirstOperatorId", la.operatorId, "FirstLineName", la.name,
                        "SecondLineId", lb.id, "SecondCompanyId", lb.code, "SecondOperatorId", lb.operatorId, "SecondLineName", lb.name);
                x.open("StopHours");
                for (int i = a.from; i < a.to; i++) x.leaf("StopHour", "StopId", a.run.route.stops[i], "Hour", a.run.at(i).format(HM));
                for (int i = b.from; i <= b.to; i++) x.leaf("StopHour", "StopId", b.run.route.stops[i], "Hour", b.run.at(i).format(HM));
                x.close();
            } else {
                x.open("Trip", "Name", la.code + " " + from + " - " + to, "StartTime", t.departure().format(HM),
                        "EndTime", t.arrival().format(HM), "Duration", minutes, "HasOverflow", false);
                x.leaf("SingleLine", "Id", la.id, "CompanyId", la.code, "IdOperator", la.operatorId, "LineName", la.name);
                x.open("StopTimes");
                for (int i = a.from; i <= a.to; i++) stopTime(x, a.run, i, a.run.at(i), false, 0, 0);
                x.close();
            }
            if (t.departure().getHour() < 6) notes.add("Carreira noturna");
            String observation = n.stops.get(a.fromStop()).observation;
            if (!observation.isEmpty()) notes.add(from + ": " + observation);
            x.open("Notes");
            for (String note : notes) x.element("Note", note);
            x.close().close();
        }
        return x;
    }

    private void stopTime(Xml x, Network.Run run, int i, LocalDateTime hour, boolean eta, double lat, double lon) {
        Network.Route r = run.route;
        x.leaf("StopTime", "Id", run.id(), "LineId", r.line.id, "StopId", r.stops[i], "StopDestinationId", r.last(),
                "Hour", hour.format(HMS), "PlannedHour", run.at(i).format(HMS), "HourPosition", i + 1, "IsGoing", r.going, "IsETA", eta,
                "VehicleLatitude", eta ? lat : null, "VehicleLongitude", eta ? lon : null,
                "VehicleCode", eta ? "V" + r.line.code + "-" + run.start.format(DateTimeFormatter.ofPattern("HHmm")) : null,
                "VehicleName", eta ? "Autocarro " + (10 + run.id() % 90) : null);
    }

    // ---- GetNextStopTimes ----

    private Xml nextStopTimes() {
        Xml x = new Xml().open("response").open("StopTimes");
        for (Network.Departure d : n.departures(num("stopId"), q.get("lineCode"), num("destinationZoneId"), num("destinationStopId"), now)) {
            stopTime(x, d.run, d.index, d.expected, d.eta, d.vehicleLat, d.vehicleLon);
        }
        return x;
    }

    // ---- GetDestinationsByOrigin, GetStopOrigins ----

    private Xml destinations() {
        requestTime(); // every line runs at every hour, so the time only has to be well formed
        boolean stops = Boolean.parseBoolean(q.get("includeStops"));
        Xml x = new Xml().open("response").open("Zones");
        for (Map.Entry<Network.Zone, Set<Network.Stop>> e : n.destinations(num("originZoneId"), stops ? num("originStopId") : -1,
                Boolean.parseBoolean(q.get("searchLinks"))).entrySet()) {
            x.open("Zone", "Id", e.getKey().id, "Name", e.getKey().name);
            if (stops) {
                x.open("Stops");
                for (Network.Stop s : e.getValue()) x.leaf("Stop", "Id", s.id);
                x.close();
            }
            x.close();
        }
        return x;
    }

    private Xml stopOrigins() {
        Xml x = new Xml().open("response").open("Stops");
        for (Network.Stop s : n.origins(num("originZoneId"), num("originStopId"), num("destinationZoneId"), num("destinationStopId"), q.get("lineCode"))) {
            stop(x, s);
        }
        return x;
    }

    // ---- GetPrices ----

    private List<Network.Fares> fares() {
        return n.fares(num("zoneIdStart"), num("stopIdStart"), num("zoneIdEnd"), num("stopIdEnd"), num("lineId"),
                num("secondLineId"), num("overflowZoneId"), num("overflowStopId"));
    }

    /**
     * One ride: one LinePrice. Two lines given: one LinePrice per line (display_order 1 and 2). A
     * line that does not reach the destination by itself: combinations (first ride, second ride,
     * whole trip), found through a change at a transfer stop.
     */
    private String pricesJson() {
        List<Network.Fares> fares = fares();
        boolean combinations = fares.size() == 3 && num("secondLineId") < 0;
        StringBuilder b = new StringBuilder("{\"has_combinations\":").append(combinations);
        if (combinations) {
            b.append(",\"Combinations\":[");
            for (int k = 0; k < fares.size(); k++) {
                Network.Fares f = fares.get(k);
                b.append(k > 0 ? "," : "").append("{\"Origin\":{\"id\":").append(Xml.json(f.origin.code)).append(",\"name\":").append(Xml.json(f.origin.name))
                        .append("},\"Destination\":{\"id\":").append(Xml.json(f.destination.code)).append(",\"name\":").append(Xml.json(f.destination.name))
                        .append("},\"LinePrice\":[").append(linePriceJson(f, 1)).append("]}");
            }
        } else {
            b.append(",\"LinePrice\":[");
            for (int k = 0; k < Math.min(fares.size(), 2); k++) b.append(k > 0 ? "," : "").append(linePriceJson(fares.get(k), k + 1));
        }
        return b.append("]}").toString();
    }

    private String linePriceJson(Network.Fares f, int order) {
        StringBuilder b = new StringBuilder("{\"display_order\":").append(order).append(",\"ref\":").append(Xml.json(lineCodes(f))).append(",\"Price\":[");
        for (int i = 0; i < n.fares.size(); i++) {
            Network.Fare fare = n.fares.get(i);
            b.append(i > 0 ? "," : "").append("{\"name\":").append(Xml.json(fare.name)).append(",\"amount\":").append(f.amounts.get(i));
            if (fare.alternative != null) b.append(",\"alt_amount\":").append(Xml.json(fare.alternative));
            b.append('}');
        }
        return b.append("]}").toString();
    }

    private static String lineCodes(Network.Fares f) {
        StringBuilder b = new StringBuilder();
        for (Network.Line l : f.lines) b.append(b.length() > 0 ? "+" : "").append(l.code);
        return b.toString();
    }

    /** The older XML tariff (PricesResponseXML): one LinePrice, or the combinations. */
    private Xml pricesXml() {
        List<Network.Fares> fares = fares();
        boolean combinations = fares.size() == 3;
        Xml x = new Xml().open("response").open("XML").open("TariffList", "orig_ref", num("zoneIdStart"), "dest_ref", num("zoneIdEnd"), "has_combinations", combinations);
        if (!combinations && !fares.isEmpty()) linePriceXml(x, fares.get(0));
        for (int k = 0; combinations && k < fares.size(); k++) {
            Network.Fares f = fares.get(k);
            x.open("Combinations").open("OriginDestination").leaf("Origin", "id", f.origin.code, "name", f.origin.name)
                    .leaf("Destination", "id", f.destination.code, "name", f.destination.name).close();
            linePriceXml(x, f);
            x.close();
        }
        return x;
    }

    private void linePriceXml(Xml x, Network.Fares f) {
        x.open("LinePrice", "ref", lineCodes(f));
        for (int i = 0; i < n.fares.size(); i++) {
            Network.Fare fare = n.fares.get(i);
            x.leaf("Price", "name", fare.name, "amount", f.amounts.get(i), "alt_amount", fare.alternative);
        }
        x.close();
    }
}
