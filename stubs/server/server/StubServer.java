/*
 * Replacement for the app's backend, which can't be had: an HTTP (port 80) and HTTPS (port 443)
 * server on 127.0.0.1, JDK only, that does the work of every command the app POSTs to /device and
 * answers in the format the app's code parses. State is kept in memory. It also serves GET of the
 * campaign image beside it in stubs/server (campagna.png); general-getCampagne answers with the
 * campaigns of campagne.json.
 *
 * Host names (api.example, ads.example, reports.example, speedcam.example,
 * speedcam-service.example) reach it through stubs/hosts (-Djdk.net.hosts.file). The HTTPS key
 * pair is target/server.jks, made by stubs/make-cert.sh. Paths are relative to the working
 * directory, i.e. the project root. Kept to Java 8 source level (the pom compiles with release 8).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each exchange reaches handle, which reads the whole body, parses a POST to /device as
 * URL-encoded or multipart fields and passes the command to answer, which picks one handler per
 * command; a GET only serves a PNG that dataFile accepts. All mutable state (request log,
 * registrations, push states, reports, points, confirmations and the social id counter) is guarded
 * by the instance monitor. handle holds it around record and answer, and the snapshot accessors
 * and reset are synchronized, so tests can read copies while requests run on the daemon pool. Most
 * replies are a status digit, some followed by ';' and data; pushReg and general-getCampagne
 * answer JSON.
 */
public final class StubServer implements HttpHandler {

    /** Directory of the image served by GET and of campagne.json. */
    static final String DATA_DIR = "stubs/server";
    /**
     * Loaded as a JKS store by sslContext; the same password opens both the store and its private
     * key, so the certificate script must use one password for both.
     */
    static final String KEYSTORE = "target/server.jks";
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    /** Suffix GcmAdapter appends to PRI before hashing it into PRIC. */
    static final String PRIC_SALT = "PRIC_SALT_PLACEHOLDER";
    /** Prefix MyHttpAdapter.editPDI puts before lat + vlat when hashing them into RTK. */
    static final String RTK_SECRET = "SECRET_KEY_PLACEHOLDER";
    /** Radius of pdi-get_dynamicPDI, in metres. */
    static final double RAGGIO_METRI = 5000;

    static final Pattern MAIL = Pattern.compile("^[^@\\s;]+@[^@\\s;]+\\.[^@\\s;.]+$");
    /**
     * The letter is group 1 and the number has no leading zero and at most nine digits: "O12" and
     * "F7" match, but "O0", "O012" and "X1" do not.
     */
    static final Pattern ID_PDI = Pattern.compile("^([OF])([1-9][0-9]{0,8})$");

    /**
     * Guarded by the class lock, since start and stop are static synchronized; it is null while no
     * server runs.
     */
    private static StubServer instance;

    /** A camera point as stored by pdi-editPDI; id is "O<n>" (social) or "F<n>" (edit of a fixed one). */
    public static final class Punto {
        /**
         * Text fields are kept exactly as sent, and a missing one is stored as "" through get.
         */
        public final String id, udid, descrizione, vlat, vlng, vvelocity, vaccuracy, vverso;
        public final double lat, lng;
        /**
         * dynamicPDI sends back tipo, verso and limite; sm, udid and the v* strings are only
         * stored and read back through points().
         */
        public final int tipo, limite, verso, sm;
        /** The picture part's bytes, or null if none was ever sent. */
        public final byte[] picture;

        /**
         * Missing or non-numeric lat, lng, type, limit, verso or SM makes parseDouble or parseInt
         * throw NumberFormatException (get turns a missing field into ""), which editPDI turns
         * into the reply "0".
         */
        Punto(String id, Map<String, String> f, byte[] picture) {
            this.id = id;
            this.udid = get(f, "UDID");
            this.lat = Double.parseDouble(get(f, "lat").trim());
            this.lng = Double.parseDouble(get(f, "lng").trim());
            this.tipo = Integer.parseInt(get(f, "type").trim());
            this.limite = Integer.parseInt(get(f, "limit").trim());
            this.verso = Integer.parseInt(get(f, "verso").trim());
            this.sm = Integer.parseInt(get(f, "SM").trim());
            this.descrizione = get(f, "descrizione");
            this.vlat = get(f, "vlat");
            this.vlng = get(f, "vlng");
            this.vvelocity = get(f, "vvelocity");
            this.vaccuracy = get(f, "vaccuracy");
            this.vverso = get(f, "vverso");
            this.picture = picture;
        }
    }

    /**
     * Each line is also printed by record; callers must hold the lock, as the list is not
     * synchronized.
     */
    private final List<String> log = new ArrayList<String>();
    /**
     * Keyed by the id that registrazione generates, so a UDID the server never issued is never a
     * key.
     */
    private final Map<String, String> registrations = new LinkedHashMap<String, String>();
    private final Map<String, String> pushRegistrations = new LinkedHashMap<String, String>();
    /**
     * Key is "<PRI>/<PushType>", value "0" or "1". It is keyed by PRI rather than UDID, so a
     * switch-off made with PRI p survives a later pushReg of p from any UDID.
     */
    private final Map<String, String> pushStates = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    /**
     * Sorted by id as a string, so dynamicPDI lists "O10" before "O2".
     */
    private final Map<String, Punto> points = new TreeMap<String, Punto>();
    private final List<Map<String, String>> confirmations = new ArrayList<Map<String, String>>();
    /**
     * Only editPDI advances it; reset, or a new server after stop, starts again at O1.
     */
    private int nextSocialId = 1;
    /**
     * Set only after both servers have started, which stop relies on.
     */
    private HttpServer http, https;

    private StubServer() {
    }

    /** Starts the server once per JVM (HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443) and returns it. */
    public static synchronized StubServer start() {
        // Repeated calls return the running server without binding again.
        if (instance != null) {
            return instance;
        }
        StubServer s = new StubServer();
        HttpServer http = null;
        try {
            // One cached pool serves both servers; daemon threads let the JVM exit even if stop is
            // never called.
            ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            // stub.address: a loopback address of this machine (default 127.0.0.1), as stubs/hosts names it
            InetAddress lo = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
            // A backlog of 0 means the system default; create binds the port at once.
            http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            http.createContext("/", s);
            http.setExecutor(pool);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            // sslContext throws if the keystore is missing or unreadable, which lands in the catch
            // below.
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", s);
            https.setExecutor(pool);
            http.start();
            https.start();
            s.http = http;
            s.https = https;
        } catch (Exception e) {
            // Port 80 was already bound by create, so it is stopped before the failure is rethrown
            // as one unchecked exception.
            if (http != null) {
                http.stop(0);
            }
            throw new IllegalStateException("StubServer could not start: " + e, e);
        }
        // Set only on success, so a failed start can be retried.
        instance = s;
        return s;
    }

    /** Stops the server, as if the backend were down; start() brings up a new one with no state. */
    public static synchronized void stop() {
        if (instance != null) {
            // A delay of 0 closes open exchanges at once, and dropping the instance discards all
            // stored state.
            instance.http.stop(0);
            instance.https.stop(0);
            instance = null;
        }
    }

    /**
     * Only a key manager is set; the null trust managers mean clients are not asked for
     * certificates, and the null random lets the platform pick its default.
     */
    private static SSLContext sslContext() throws Exception {
        File f = new File(KEYSTORE);
        // Checked first so the message names the file and the script that makes it, instead of a
        // bare stream error.
        if (!f.isFile()) {
            throw new IOException(f.getAbsolutePath() + " missing: run bash stubs/make-cert.sh from the project root");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(f);
        try {
            ks.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- state accessors (snapshots)

    /** Every request, one line each, as printed on stdout. */
    public synchronized List<String> requestLog() {
        // A copy, so later requests don't change what the caller holds and the caller can't change
        // the log.
        return Collections.unmodifiableList(new ArrayList<String>(log));
    }

    /** user-registration: UDID -> mail. */
    public synchronized Map<String, String> registrations() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(registrations));
    }

    /** user-pushReg: UDID -> PRI (push registration id). */
    public synchronized Map<String, String> pushRegistrations() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(pushRegistrations));
    }

    /** user-sendReport: the fields of each report, in arrival order. */
    public synchronized List<Map<String, String>> reports() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(reports));
    }

    /** pdi-editPDI: the points held, by id ("O<n>" or "F<n>"); deleted ones are gone. */
    public synchronized Map<String, Punto> points() {
        // The map is copied, but the Punto objects and their picture arrays are shared with the
        // server.
        return Collections.unmodifiableMap(new TreeMap<String, Punto>(points));
    }

    /** pdi-confermaPDI: the fields of each accepted answer, in arrival order. */
    public synchronized List<Map<String, String>> confirmations() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(confirmations));
    }

    /** Forgets all stored state (between tests). */
    public synchronized void reset() {
        // The sockets stay open; only the data goes, and the next new point is O1 again.
        log.clear();
        registrations.clear();
        pushRegistrations.clear();
        pushStates.clear();
        reports.clear();
        points.clear();
        confirmations.clear();
        nextSocialId = 1;
    }

    // ---------------------------------------------------------------- HTTP

    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            // The body is read whatever the method, before anything is parsed.
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(method) && "/device".equals(path)) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                // The media type is compared case-insensitively; a missing boundary makes
                // parseMultipart return with no fields.
                if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(body, param(ct, "boundary"), fields, files);
                } else {
                    // ISO-8859-1 maps each byte to one char, so percent escapes reach URLDecoder
                    // unchanged and are decoded there as UTF-8.
                    parseForm(new String(body, StandardCharsets.ISO_8859_1), fields);
                }
                // With no command field this is "", which answer rejects with "0" and logLine
                // prints as "(no command)".
                String command = get(fields, "command");
                String reply;
                // Logging and answering under one lock keeps the log order the same as the order
                // of state changes.
                synchronized (this) {
                    record(logLine(command, fields, files));
                    reply = answer(command, fields, files);
                }
                // The type follows the reply's first char: "[" from campagne or "{" from pushReg
                // gives JSON, while "1;O3" or "0" gives text/plain.
                send(ex, 200, reply.startsWith("{") || reply.startsWith("[")
                        ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8",
                        reply.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method)) {
                // Any GET path is tried, but dataFile only accepts a plain .png name in the data
                // directory.
                File f = dataFile(path);
                synchronized (this) {
                    record("[server] GET " + path + (f == null ? " 404" : " 200"));
                }
                if (f == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                }
            } else {
                synchronized (this) {
                    record("[server] " + method + " " + path + " 404");
                }
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            // Any failure becomes a 500 carrying the exception text; if headers were already sent
            // that second send fails and is dropped.
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                // headers already sent
            }
        } finally {
            // Closing in finally frees the exchange on every path, including after an error.
            ex.close();
        }
    }

    private void record(String line) {
        System.out.println(line);
        log.add(line);
    }

    /**
     * A length of -1 tells HttpExchange there is no body, whereas 0 would mean chunked output of
     * unknown length, so empty replies must take -1.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    // ---------------------------------------------------------------- commands

    /** Does the work of one command and returns the reply body. Called holding the lock. */
    String answer(String command, Map<String, String> f, Map<String, byte[]> files) {
        // Unknown commands fall through to "0", the same reply the handlers use for refusal.
        if ("user-registration".equals(command)) {
            return registrazione(f);
        } else if ("user-pushReg".equals(command)) {
            return pushReg(f);
        } else if ("user-pushActivateDeactivate".equals(command)) {
            return pushActivateDeactivate(f);
        } else if ("user-sendReport".equals(command)) {
            // Every report is accepted and stored as an unmodifiable copy of all its fields, the
            // command included.
            reports.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(f)));
            return "1";
        } else if ("pdi-get_dynamicPDI".equals(command)) {
            return dynamicPDI(f);
        } else if ("pdi-editPDI".equals(command)) {
            return editPDI(f, files.get("picture"));
        } else if ("pdi-confermaPDI".equals(command)) {
            return confermaPDI(f);
        } else if ("general-getCampagne".equals(command)) {
            return campagne();
        } else if ("user-facebookTestVersionReg".equals(command)) {
            // The licence server always refuses: MyHttpAdapter.facebookTestVersionReg takes any
            // reply parsed below 10 (or not a number) as refusal and shows dialog 8.
            return "0";
        }
        return "0";
    }

    /**
     * Replies are "3" for a bad mail and "2" when the UDID was issued here, in which case its mail
     * is replaced. Otherwise, an empty or unknown UDID included, the reply is "1;" plus a new id:
     * a random UUID's 32 hex digits, upper case, without dashes.
     */
    private String registrazione(Map<String, String> f) {
        String mail = get(f, "mail").trim();
        if (!MAIL.matcher(mail).matches()) {
            return "3";
        }
        String udid = get(f, "UDID");
        if (udid.length() > 0 && registrations.containsKey(udid)) {
            registrations.put(udid, mail);
            return "2";
        }
        String nuovo = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        registrations.put(nuovo, mail);
        return "1;" + nuovo;
    }

    /**
     * PRIC must be the MD5 hex of PRI followed by PRIC_SALT, compared ignoring case; an empty PRI
     * always fails.
     */
    private static boolean pricOk(Map<String, String> f) {
        String pri = get(f, "PRI");
        return pri.length() > 0 && md5(pri + PRIC_SALT).equalsIgnoreCase(get(f, "PRIC"));
    }

    private String pushReg(Map<String, String> f) {
        if (!pricOk(f)) {
            return "0";
        }
        String pri = get(f, "PRI");
        // One registration id per UDID; a later pushReg from the same UDID replaces it.
        pushRegistrations.put(get(f, "UDID"), pri);
        // General notifications (type 1) are on unless this registration id switched them off.
        int active = "0".equals(pushStates.get(pri + "/1")) ? 0 : 1;
        return "{\"ActiveType1\":" + active + "}";
    }

    private String pushActivateDeactivate(Map<String, String> f) {
        String type = get(f, "PushType");
        String state = get(f, "State");
        // PushType must be 1 to 4 digits and State exactly "0" or "1"; a later call for the same
        // PRI and type overwrites the state.
        if (!pricOk(f) || !type.matches("[0-9]{1,4}") || !(state.equals("0") || state.equals("1"))) {
            return "0";
        }
        pushStates.put(get(f, "PRI") + "/" + type, state);
        return "1";
    }

    /**
     * Unparsable coordinates give "0", and no point in range gives "2". Otherwise the reply is
     * "1;" plus six newline-separated lists joined by '_', in the same order: ids, lats, lngs,
     * tipi, versi, limiti. For one point O1 at 45.0, 9.0 with tipo 2, verso 1 and limite 50 it is
     * "1;O1\n45.0\n9.0\n2\n1\n50".
     */
    private String dynamicPDI(Map<String, String> f) {
        double lat, lng;
        try {
            lat = Double.parseDouble(get(f, "lat").trim());
            lng = Double.parseDouble(get(f, "lng").trim());
        } catch (NumberFormatException e) {
            return "0";
        }
        StringBuilder ids = new StringBuilder(), lats = new StringBuilder(), lngs = new StringBuilder(),
                tipi = new StringBuilder(), versi = new StringBuilder(), limiti = new StringBuilder();
        for (Punto p : points.values()) {
            // Only social points count, F edits never; a point exactly 5000 m away is still
            // included.
            if (!p.id.startsWith("O") || distanzaMetri(lat, lng, p.lat, p.lng) > RAGGIO_METRI) {
                continue;
            }
            // The separator depends only on ids, which gets a value every time the other five
            // lists do, so all six stay aligned.
            String sep = ids.length() == 0 ? "" : "_";
            ids.append(sep).append(p.id);
            lats.append(sep).append(p.lat);
            lngs.append(sep).append(p.lng);
            tipi.append(sep).append(p.tipo);
            versi.append(sep).append(p.verso);
            limiti.append(sep).append(p.limite);
        }
        if (ids.length() == 0) {
            return "2";
        }
        return "1;" + ids + "\n" + lats + "\n" + lngs + "\n" + tipi + "\n" + versi + "\n" + limiti;
    }

    private String editPDI(Map<String, String> f, byte[] picture) {
        // RTK is checked against md5(RTK_SECRET + lat + vlat), built from the raw strings as sent
        // and not trimmed, so the client must hash exactly the text it posts; case is ignored.
        if (!md5(RTK_SECRET + get(f, "lat") + get(f, "vlat")).equalsIgnoreCase(get(f, "RTK"))) {
            return "0";
        }
        String id = get(f, "ID_PDI");
        boolean elimina = "1".equals(get(f, "eliminato"));
        if (id.length() == 0) {
            // New point (from the road or from the edit screen): a social point, O<n>. Created and
            // deleted in one go (never synced before deletion) it still gets its id, and is not kept.
            id = "O" + (nextSocialId++);
        } else {
            // A malformed id is refused; an F id needs no earlier entry, so its first edit creates
            // one.
            Matcher m = ID_PDI.matcher(id);
            if (!m.matches()) {
                return "0";
            }
            // Deleting an O id that is not held still succeeds below and replies with that id.
            if (m.group(1).equals("O") && !points.containsKey(id) && !elimina) {
                return "0"; // editing a social point this server never had
            }
        }
        // remove does nothing when the id is absent; the reply is the same either way.
        if (elimina) {
            points.remove(id);
            return "1;" + id;
        }
        // A new picture part replaces the stored one; with none sent, the previous version's
        // picture is kept.
        Punto old = points.get(id);
        try {
            points.put(id, new Punto(id, f, picture != null ? picture : old != null ? old.picture : null));
        } catch (NumberFormatException e) {
            return "0";
        }
        return "1;" + id;
    }

    private String confermaPDI(Map<String, String> f) {
        String id = get(f, "ID_PDI");
        Matcher m = ID_PDI.matcher(id);
        // Fixed cameras (F<n>) are the app's own catalogue, so any F<n> exists; O<n> must be held here.
        if (!m.matches() || (m.group(1).equals("O") && !points.containsKey(id))) {
            return "0";
        }
        // Both must be integers with an optional minus sign; Verso is not checked.
        if (!get(f, "Presente").matches("-?[0-9]+") || !get(f, "SensoMarcia").matches("-?[0-9]+")) {
            return "0";
        }
        Map<String, String> c = new LinkedHashMap<String, String>();
        // Only these five fields are kept, and each missing one becomes "".
        for (String k : new String[] {"UDID", "ID_PDI", "Verso", "Presente", "SensoMarcia"}) {
            c.put(k, get(f, k));
        }
        confirmations.add(Collections.unmodifiableMap(c));
        return "1";
    }

    /** The JSON array in campagne.json, without its leading // comment lines. */
    private static String campagne() {
        // The file is read again on each request, so edits apply without a restart; any read error
        // gives an empty JSON array and a message on stderr.
        File file = new File(DATA_DIR, "campagne.json");
        try {
            StringBuilder sb = new StringBuilder();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Only whole lines starting with // are dropped. The rest are trimmed and joined
                // with no separator, so a line break inside a JSON string would be lost.
                if (!line.trim().startsWith("//")) {
                    sb.append(line.trim());
                }
            }
            return sb.toString();
        } catch (IOException e) {
            System.err.println("[server] cannot read " + file.getAbsolutePath() + ": " + e);
            return "[]";
        }
    }

    // ---------------------------------------------------------------- helpers

    static String get(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v;
    }

    /**
     * Haversine distance on a sphere with a 6,371 km radius; 0.01 degrees of latitude gives about
     * 1,112 m.
     */
    static double distanzaMetri(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lowercase hex MD5 of the UTF-8 string, 32 characters. */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Backslashes are escaped first, so a real newline (logged as \n) can be told apart from a
     * backslash followed by n (logged as \\n); file parts show only their length.
     */
    private static String logLine(String command, Map<String, String> fields, Map<String, byte[]> files) {
        StringBuilder sb = new StringBuilder("[server] ").append(command.length() == 0 ? "(no command)" : command);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getKey().equals("command")) {
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue()
                        .replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n"));
            }
        }
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=<").append(e.getValue().length).append(" bytes>");
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A pair without '=' becomes a key with value "", empty pairs such as in "a=1&&b=2" are
     * skipped, a repeated key keeps its last value, and '+' decodes to a space.
     */
    private static void parseForm(String body, Map<String, String> fields) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** A parameter of a header value, e.g. boundary of Content-Type; quotes removed. */
    private static String param(String header, String name) {
        // The name must follow the start or a ';', so asking for "name" does not match inside
        // "filename=". In 'form-data; name="picture"; filename="p.jpg"', name gives picture and
        // filename gives p.jpg. Group 2 holds a quoted value, group 1 an unquoted one up to ';' or
        // whitespace.
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /**
     * Each part runs from a "--boundary" line, through its headers up to a blank line, to the next
     * CRLF + "--boundary"; a "--" right after a boundary ends the body. Malformed input stops the
     * walk, keeping the parts already parsed. Parts without a name are dropped, parts with a
     * filename go to files as bytes, and the rest go to fields as decoded text.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       Map<String, byte[]> files) {
        if (boundary == null || boundary.length() == 0) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            return;
        }
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // Skips the rest of the boundary line; when no CRLF is found, indexOf gives -1, so
            // hStart is 1 and the check below stops.
            int hStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            // The search starts at the boundary line's own CRLF, so a part with no headers finds
            // hEnd = hStart - 2 and gets empty headers.
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hStart - 2);
            if (hStart < 2 || hEnd < 0) {
                return;
            }
            String headers = hEnd < hStart ? "" : new String(body, hStart, hEnd - hStart, StandardCharsets.ISO_8859_1);
            int cStart = hEnd + 4;
            // The CRLF before the next boundary belongs to the delimiter, not the content, so it
            // is left out of the part's bytes.
            int cEnd = indexOf(body, next, cStart);
            if (cEnd < 0) {
                return;
            }
            byte[] content = new byte[cEnd - cStart];
            System.arraycopy(body, cStart, content, 0, content.length);
            String disposition = null, partType = null;
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    disposition = h.substring(h.indexOf(':') + 1);
                } else if (lower.startsWith("content-type:")) {
                    partType = h.substring(h.indexOf(':') + 1).trim();
                }
            }
            String name = disposition == null ? null : param(disposition, "name");
            if (name != null) {
                if (param(disposition, "filename") != null) {
                    files.put(name, content);
                } else {
                    String cs = partType == null ? null : param(partType, "charset");
                    fields.put(name, decodeText(content, cs));
                }
            }
            // Moves just past the next boundary, where the loop looks for "--" or another part.
            pos = cEnd + next.length;
        }
    }

    /** Text in the part's declared charset; else UTF-8 if valid, else ISO-8859-1 (httpmime's default). */
    private static String decodeText(byte[] b, String charset) {
        // Charset.forName throws unchecked exceptions for bad or unsupported names, which is why
        // RuntimeException is caught.
        if (charset != null) {
            try {
                return new String(b, Charset.forName(charset));
            } catch (RuntimeException ignored) {
                // unknown charset: fall through
            }
        }
        try {
            // REPORT makes invalid UTF-8 throw instead of becoming replacement chars, so a lone
            // byte 0xE8 falls back to ISO-8859-1 and reads as "è".
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A PNG image directly in stubs/server named by the path, or null. */
    private static File dataFile(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        // The name must start with a letter or digit and hold no '/', so "/campagna.png" passes
        // while "/../x.png" and "/a/b.png" do not.
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.png")) {
            return null;
        }
        File f = new File(DATA_DIR, name);
        // isFile also rejects a directory whose name ends in .png.
        return f.isFile() ? f : null;
    }
}
