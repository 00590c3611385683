// Stand-in for the app's servers (not part of the app): bus services, notifications, sign-in,
// surveys and logo images, on http://127.0.0.1:8089, answering from the data in stubs/data.
// Tests start it with StandInServer.start() and stop it with stop(); main() runs it on its own,
// from the project folder (it needs only the JDK):
//   javac -d target/standin stubs/src/pt/beware/standin/*.java && java -cp target/standin pt.beware.standin.StandInServer
// or, once the app compiles: mvn -q compile exec:java -Dexec.mainClass=pt.beware.standin.StandInServer
package pt.beware.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StandInServer {

    public static final int PORT = 8089;
    public static final String URL = "http://127.0.0.1:" + PORT + "/";
    static final String LOGOS = URL + "logos/";
    static final String SURVEYS = URL + "surveys/Default.aspx";

    /** A region (CIC) of the regions flavor, with its own network. */
    static final class Cic {
        int id, operatorId;
        String name, code, logo, descriptionPT, descriptionEN;
        final Map<String, Integer> versions = new LinkedHashMap<>();
        Network network;
    }

    /** One set of answers as the server received it (see submissions()). */
    public static final class Submission {
        public final int surveyId;
        public final String asset, date, language, appVersion;
        /** The decoded Request parameter as it arrived. */
        public final String request;
        /** Answer id to the value sent for it, in the order sent. */
        public final Map<Integer, String> answers;
        /** Answer id to "groupId/questionId", in the order sent. */
        public final Map<Integer, String> questions;

        Submission(Map<String, String> q, String request, Map<Integer, String> answers, Map<Integer, String> questions) {
            this.surveyId = q.containsKey("IDSurvey") ? Integer.parseInt(q.get("IDSurvey")) : -1;
            this.asset = q.get("IDAsset");
            this.date = q.get("Date");
            this.language = q.get("Language");
            this.appVersion = q.get("APPVersion");
            this.request = request;
            this.answers = Collections.unmodifiableMap(answers);
            this.questions = Collections.unmodifiableMap(questions);
        }

        @Override
        public String toString() {
            return "Submission{survey=" + surveyId + ", asset=" + asset + ", answers=" + answers + "}";
        }
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static boolean verbose;

    private static Network main;
    private static final List<Cic> cics = new ArrayList<>();
    private static final Map<String, String> pushConfig = new LinkedHashMap<>();
    private static final List<String[]> notifications = new ArrayList<>();
    private static String[] user;
    private static Surveys surveys;

    private static final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Submission> submissions = Collections.synchronizedList(new ArrayList<Submission>());
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static volatile String refused;
    private static volatile long surveysLate;

    private StandInServer() {
    }

    /** Starts the server with the data in stubs/data (or the folder named by -Dstandin.data); does nothing if it runs. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        load(Paths.get(System.getProperty("standin.data", "stubs/data")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The push tokens registered through registertoken, in order. */
    public static List<String> registeredTokens() {
        synchronized (tokens) {
            return new ArrayList<>(tokens);
        }
    }

    /** The survey answers received, in order. */
    public static List<Submission> submissions() {
        synchronized (submissions) {
            return new ArrayList<>(submissions);
        }
    }

    /** Forgets the recorded tokens, submissions and sign-in sessions. */
    public static void clearRecords() {
        tokens.clear();
        submissions.clear();
        sessions.clear();
    }

    /** Answers the bus-services requests of this type (e.g. "GetAppInformation") with a server error; null answers them again. */
    public static void refuse(String type) {
        refused = type;
    }

    /** Answers the survey requests this many milliseconds late (0: at once). */
    public static void answerSurveysLate(long ms) {
        surveysLate = ms;
    }

    /** Raises every data version by one (of the main network and of each region), as a data update would. */
    public static synchronized void bumpVersions() {
        main.versions.replaceAll((k, v) -> v + 1);
        for (Cic c : cics) {
            c.versions.replaceAll((k, v) -> v + 1);
            c.network.versions.replaceAll((k, v) -> v + 1);
        }
    }

    public static void main(String[] args) throws IOException {
        verbose = true;
        start();
        System.out.println("Stand-in server on " + URL + " (data: " + Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath() + "); Ctrl-C stops it.");
    }

    private static void load(Path dir) throws IOException {
        main = Network.load(dir.resolve("network-main.txt"));
        surveys = Surveys.load(dir.resolve("surveys.txt"));
        cics.clear();
        pushConfig.clear();
        notifications.clear();
        for (String[] f : Network.records(dir.resolve("common.txt"))) {
            switch (f[0]) {
                case "cic": {
                    Cic c = new Cic();
                    c.id = Integer.parseInt(f[1]);
                    c.operatorId = Integer.parseInt(f[2]);
                    c.name = f[3];
                    c.code = f[4];
                    c.logo = f[5];
                    c.descriptionPT = f[6];
                    c.descriptionEN = f[7];
                    c.network = Network.load(dir.resolve(f[8]));
                    for (String v : f[9].split(",")) c.versions.put(v.split("=")[0], Integer.parseInt(v.split("=")[1]));
                    cics.add(c);
                    break;
                }
                case "pushconfig":
                    pushConfig.put(f[1], f[2]);
                    break;
                case "notification":
                    notifications.add(new String[]{f[1], f[2], f[3]});
                    break;
                case "user":
                    user = f;
                    break;
                default:
                    throw new IOException("unknown record " + f[0] + " in common.txt");
            }
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String request = param(ex.getRequestURI().getRawQuery(), "Request");
        if (verbose) System.out.println(ex.getRequestMethod() + " " + path + (request != null ? " " + request : ""));
        try {
            if (path.equals("/busservices/ProtocolHandler.ashx")) busServices(ex, fields(request));
            else if (path.equals("/busservices/UserSession/Session")) session(ex);
            else if (path.equals("/busservices/UserSession/Login")) login(ex);
            else if (path.equals("/notifications/JsonProtocolHandler.ashx")) notifications(ex, fields(request));
            else if (path.startsWith("/surveys/") || path.startsWith("/MA_4SURVEY_SENDINFO/")) surveys(ex, fields(request), request);
            else if (path.startsWith("/logos/") && path.endsWith(".png") && logoNames().contains(path.substring(7, path.length() - 4))) {
                send(ex, 200, "image/png", png(path.substring(7, path.length() - 4)));
            } else send(ex, 404, "text/plain", "not found: " + path);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** The value of one query parameter, decoded once (so a %20 sent as %2520 stays %20). */
    static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return null;
    }

    /** The fields of a request "[k=v;k=v;...]"; a survey's Answers field is last and takes the rest. */
    static Map<String, String> fields(String request) {
        Map<String, String> m = new LinkedHashMap<>();
        if (request == null) return m;
        String s = request.trim();
        if (s.startsWith("[")) s = s.substring(1);
        int answers = s.indexOf(";Answers=");
        if (answers > -1) {
            m.put("Answers", s.substring(answers + 9));
            s = s.substring(0, answers);
        } else if (s.endsWith("]")) {
            s = s.substring(0, s.length() - 1);
        }
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- bus services ----

    private static void busServices(HttpExchange ex, Map<String, String> q) throws IOException {
        if (refused != null && refused.equals(q.get("type"))) {
            send(ex, 500, "text/plain", "refused: " + refused);
            return;
        }
        if ("GetCICs".equals(q.get("type"))) {
            Xml x = new Xml().open("response").open("CICs");
            for (Cic c : cics) {
                if (!String.valueOf(c.operatorId).equals(q.get("operatorCastorId"))) continue;
                x.open("CIC", "Id", c.id, "OperatorId", c.operatorId, "Name", c.name, "Code", c.code, "LogoURL", LOGOS + c.logo + ".png",
                        "DescriptionPT", c.descriptionPT, "DescriptionEN", c.descriptionEN).open("Versions");
                for (Map.Entry<String, Integer> v : c.versions.entrySet()) x.leaf("Version", "Entity", v.getKey(), "VersionNumber", v.getValue());
                x.close().close();
            }
            send(ex, 200, Answers.XML, x.toString());
            return;
        }
        Network n = main;
        // GetPrices names no region: its line does (line ids are unique across the networks)
        if (!q.containsKey("cicId") && q.containsKey("lineId")) {
            int line = Integer.parseInt(q.get("lineId"));
            if (main.line(line) == null) for (Cic c : cics) if (c.network.line(line) != null) n = c.network;
        }
        if (q.containsKey("cicId")) {
            n = null;
            for (Cic c : cics) if (String.valueOf(c.id).equals(q.get("cicId"))) n = c.network;
            if (n == null) {
                send(ex, 404, "text/plain", "no region " + q.get("cicId"));
                return;
            }
        }
        String[] answer = new Answers(q, n, LocalDateTime.now(), LOGOS).answer();
        if (answer == null) send(ex, 400, "text/plain", "unknown request " + q);
        else send(ex, 200, answer[0], answer[1]);
    }

    // ---- sign-in (usersession.UserSessionAPI) ----

    private static void session(HttpExchange ex) throws IOException {
        String when = jsonField(body(ex), "DateTimeRequest");
        if (when == null || when.isEmpty()) {
            send(ex, 200, Answers.JSON, failure("SESSION", "DateTimeRequest missing", "Não foi possível iniciar a sessão."));
            return;
        }
        String token = "S" + Integer.toHexString((when + System.nanoTime()).hashCode());
        sessions.add(token);
        send(ex, 200, Answers.JSON, "{\"Success\":true,\"ErrorMessage\":null,\"Token\":" + Xml.json(token) + "}");
    }

    /** The one account of common.txt; the session token of /Session must come in the Token header. */
    private static void login(HttpExchange ex) throws IOException {
        String body = body(ex);
        String token = ex.getRequestHeaders().getFirst("Token");
        if (token == null || !sessions.contains(token)) {
            send(ex, 200, Answers.JSON, failure("SESSION", "Unknown session token", "A sessão expirou. Tente de novo."));
            return;
        }
        String email = jsonField(body, "Email"), password = jsonField(body, "Password");
        if (email == null || !email.trim().equalsIgnoreCase(user[2]) || !user[3].equals(password)) {
            send(ex, 200, Answers.JSON, failure("LOGIN", "Wrong email or password", "Email ou palavra-passe errados."));
            return;
        }
        String idSession = "L" + Integer.toHexString((token + email).hashCode());
        String userToken = "T" + Integer.toHexString((idSession + System.nanoTime()).hashCode());
        StringBuilder cards = new StringBuilder();
        for (String card : user[9].split(",")) {
            String[] c = card.split(":");
            cards.append(cards.length() > 0 ? "," : "").append("{\"CardNumber\":").append(Xml.json(c[0]))
                    .append(",\"Profile\":{\"Name\":").append(Xml.json(c[1])).append(",\"RedCode\":").append(Xml.json(c[2])).append("}}");
        }
        String account = "{\"IDUser\":" + Xml.json(user[1]) + ",\"Name\":" + Xml.json(user[4]) + ",\"Email\":" + Xml.json(user[2])
                + ",\"Locality\":" + Xml.json(user[5]) + ",\"FiscalNumber\":" + Xml.json(user[6]) + ",\"MobilePhone\":" + user[7]
                + ",\"BirthDate\":" + Xml.json(user[8]) + ",\"UserCards\":[" + cards + "],\"IDSession\":" + Xml.json(idSession)
                + ",\"SessionToken\":" + Xml.json(userToken) + "}";
        send(ex, 200, Answers.JSON, "{\"Success\":true,\"ErrorMessage\":null,\"IDSession\":" + Xml.json(idSession) + ",\"Token\":" + Xml.json(userToken)
                + ",\"JSONUserAccount\":" + Xml.json(account) + "}");
    }

    private static String failure(String type, String message, String toUser) {
        return "{\"Success\":false,\"ErrorMessage\":{\"ErrorType\":" + Xml.json(type) + ",\"Message\":" + Xml.json(message)
                + ",\"MessageToUser\":" + Xml.json(toUser) + "}}";
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int r; (r = in.read(buffer)) > 0; ) out.write(buffer, 0, r);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A string field of a flat JSON object (as Gson writes it, \\uXXXX escapes included), or null. */
    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder b = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        return b.toString();
    }

    // ---- notifications (NotificationServicesAPI) ----

    private static void notifications(HttpExchange ex, Map<String, String> q) throws IOException {
        if ("true".equals(q.get("registertoken"))) {
            String token = q.get("token");
            if (token == null || token.isEmpty()) {
                send(ex, 400, Answers.JSON, "0");
                return;
            }
            tokens.add(token);
            send(ex, 200, Answers.JSON, String.valueOf(tokens.size()));
        } else if ("true".equals(q.get("notifications"))) {
            StringBuilder b = new StringBuilder("{\"Notifications\":[");
            for (String[] n : notifications) {
                b.append(n == notifications.get(0) ? "" : ",").append("{\"Id\":").append(n[0]).append(",\"Date\":").append(Xml.json(n[1]))
                        .append(",\"Notification\":").append(Xml.json(n[2])).append('}');
            }
            send(ex, 200, Answers.JSON, b.append("]}").toString());
        } else if ("true".equals(q.get("notificationconfiguration"))) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, String> e : pushConfig.entrySet()) {
                b.append(b.length() > 1 ? "," : "").append(Xml.json(e.getKey())).append(':').append(Xml.json(e.getValue()));
            }
            send(ex, 200, Answers.JSON, b.append('}').toString());
        } else {
            send(ex, 400, "text/plain", "unknown request " + q);
        }
    }

    // ---- surveys ----

    private static void surveys(HttpExchange ex, Map<String, String> q, String request) throws IOException {
        try {
            Thread.sleep(surveysLate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String id = q.get("IDSurvey");
        if ("true".equals(q.get("surveylist"))) {
            if ("JSON".equals(q.get("RFormat"))) send(ex, 200, Answers.JSON, surveys.list(SURVEYS));
            else send(ex, 200, Answers.XML, surveys.listXml(SURVEYS));
        } else if ("true".equals(q.get("survey")) || "7".equals(q.get("IDType"))) {
            String xml = id == null ? null : "7".equals(q.get("IDType")) ? surveys.item(Integer.parseInt(id), SURVEYS) : surveys.content(Integer.parseInt(id));
            if (xml == null) send(ex, 404, "text/plain", "no survey " + id);
            else send(ex, 200, Answers.XML, xml);
        } else if ("true".equals(q.get("surveyanswers"))) {
            Submission s = Surveys.submission(q, request);
            submissions.add(s);
            send(ex, 200, Answers.XML, Surveys.submitted(surveys.survey(s.surveyId) != null));
        } else {
            send(ex, 400, "text/plain", "unknown request " + q);
        }
    }

    // ---- logos ----

    /** The logo names that the answers point to. */
    private static Set<String> logoNames() {
        Set<String> names = ConcurrentHashMap.newKeySet();
        for (Network.Operator o : main.operators) names.add(o.logo);
        for (Cic c : cics) {
            names.add(c.logo);
            for (Network.Operator o : c.network.operators) names.add(o.logo);
        }
        return names;
    }

    /** A plain 64x64 PNG of one colour, chosen from the name. */
    static byte[] png(String name) throws IOException {
        int size = 64, rgb = 0x303030 + (name.hashCode() & 0x9f9f9f);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
