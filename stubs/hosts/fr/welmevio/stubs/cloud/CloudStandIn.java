// Stand-in for the maker's cloud service (a sign-in service that can't be had): an HTTPS server on
// the host and port of R.string.urlProd that keeps users, tokens, modules, programs, backups and
// banished serial numbers in memory and answers the calls of com.WebRequest/WebConstants from them,
// in the conventions the app reads. The module calls made through the cloud
// (/api/module/<MID>/<verb>) are handed on over HTTP to the module stand-in registered for that MID.
package fr.welmevio.stubs.cloud;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Use: {@code CloudStandIn cloud = CloudStandIn.start(); ... cloud.stop();}
 * State is public for the tests: add users with {@link #addUser}, banish serials with
 * {@link #banished}, refuse the app with {@link #refuseAppVersion}, register module stand-ins in
 * {@link #relays}.
 */
public class CloudStandIn implements HttpHandler {

    /** The key store (its key and self-signed certificate for localhost/127.0.0.1) and the trust store. */
    public static final String KEY_STORE = "stubs/hosts/cloud-standin.p12";
    public static final String TRUST_STORE = "stubs/hosts/cloud-standin-trust.p12";
    public static final String STORE_PASSWORD = "standin";

    /** Users by id: id, firstName, lastName, addressLine1, city, postalCode, email, password. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** access_token -> user id; "" for a client-credentials token. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Modules by id: the module JSON as sent, with its "programs" and the server's dates. */
    public final Map<String, JSONObject> modules = new LinkedHashMap<>();
    /** Module id -> ids of its users. */
    public final Map<String, Set<String>> moduleUsers = new HashMap<>();
    /** Professional id -> ids of his customers. */
    public final Map<String, Set<String>> customers = new HashMap<>();
    /** Module id -> backups {id, name, createdAt, backup}. */
    public final Map<String, List<JSONObject>> backups = new HashMap<>();
    /** User id -> GCM tokens. */
    public final Map<String, Set<String>> gcmTokens = new HashMap<>();
    /** User id -> avatar image (PNG); none gives 404. */
    public final Map<String, byte[]> avatars = new HashMap<>();
    public final Set<String> banished = new LinkedHashSet<>();
    /** MID -> base URL of the module stand-in, e.g. "http://127.0.0.2". */
    public final Map<String, String> relays = new HashMap<>();
    /** When set, every call is answered {"err":{"code":"deprecated_application_version"}}. */
    public volatile boolean refuseAppVersion;

    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final String mClientCredentials;
    private final SecureRandom mRandom = new SecureRandom();
    private long mLastId;
    private long mLastTime;

    private CloudStandIn(String host, int port, String clientCredentials) throws Exception {
        mClientCredentials = clientCredentials;
        // the default provider, as the client's: under Robolectric it is Conscrypt, and the JDK's
        // own TLS cannot start while Conscrypt is the first provider
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadStore(KEY_STORE), STORE_PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(host, port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this);
        mServer.setExecutor(mExecutor);
    }

    /**
     * Trusts its certificate (see below), then listens on the host:port of R.string.urlProd and
     * takes the Basic credentials of R.string.codeUtf8_prod.
     */
    public static CloudStandIn start() throws Exception {
        trustItsCertificate();
        Context app = RuntimeEnvironment.getApplication();
        String[] hostPort = resString(app, "urlProd").split(":");
        CloudStandIn cloud = new CloudStandIn(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443,
                resString(app, "codeUtf8_prod"));
        cloud.mServer.start();
        return cloud;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * The run's own trust setting: makes the JVM's default SSLContext and HttpsURLConnection's
     * default socket factory (which Volley's HurlStack and the module relay use) trust only the
     * stand-in's certificate. Call it before the first HTTPS connection.
     */
    public static void trustItsCertificate() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadStore(TRUST_STORE));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    // ---------------------------------------------------------------------------------------------
    // State helpers for the tests
    // ---------------------------------------------------------------------------------------------

    /** Adds a user and returns its id. */
    public synchronized String addUser(String firstName, String lastName, String email, String password) {
        String id = newId();
        users.put(id, json("id", id, "firstName", firstName, "lastName", lastName, "addressLine1", "",
                "city", "", "postalCode", "", "email", email, "password", password));
        return id;
    }

    /** Gives a user token, as the password grant would: "Bearer <access_token>", the app's pref "token". */
    public synchronized String giveToken(String userId) {
        String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        tokens.put(token, userId);
        return "Bearer " + token;
    }

    /** Gives the user an avatar: a small PNG made in memory. */
    public synchronized void giveAvatar(String userId) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, 0x4CAF50);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        avatars.put(userId, out.toByteArray());
    }

    /** Adds a module (its JSON as the app sends it) to a user's account, as addModuleToUser does; returns it as kept. */
    public synchronized JSONObject addModule(String userId, JSONObject module) throws JSONException {
        addModuleToUser(userId, module);
        return moduleBySerial(module.getString("serialNumber"));
    }

    /** The module with this serial number, or null. */
    public synchronized JSONObject moduleBySerial(String serial) {
        for (JSONObject module : modules.values()) {
            if (serial.equals(module.optString("serialNumber"))) return module;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (refuseAppVersion) {
                send(exchange, 200, err("deprecated_application_version"));
            } else if (path.startsWith("/api/module/")) {
                relay(exchange, path, body);
            } else if (path.startsWith("/user/avatar/")) {
                byte[] png;
                synchronized (this) {
                    png = avatars.get(path.substring("/user/avatar/".length()));
                }
                if (png == null) {
                    send(exchange, 404, err("not_found"));
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, png.length);
                    exchange.getResponseBody().write(png);
                }
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JSONObject params = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                Reply reply;
                synchronized (this) {
                    reply = answer(path, exchange.getRequestHeaders().getFirst("Authorization"), params);
                }
                send(exchange, reply.status, reply.body);
            }
        } catch (Exception e) {
            send(exchange, 500, err("internal_error"));
        } finally {
            exchange.close();
        }
    }

    private static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private Reply answer(String path, String authorization, JSONObject p) throws JSONException {
        if (path.equals("/oauth2/token")) return token(authorization, p);

        String userId = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (userId == null) return new Reply(401, err("invalid_token"));
        switch (path) {
            case "/api/createCustomer": {
                JSONObject customer = p.optJSONObject("customer");
                if (customer == null || customer.optString("email").isEmpty()) return ok(err("model_validation_error"));
                if (userByEmail(customer.optString("email")) != null) return ok(err("model_validation_error"));
                String id = newId();
                JSONObject user = json("id", id);
                copyUserFields(customer, user);
                users.put(id, user);
                return ok(publicUser(user));
            }
            case "/api/requestNewPassword":
                return ok(userByEmail(p.optString("email")) == null ? err("not_found") : new JSONObject());
            case "/api/getAllBanishedSerialNumbers":
                return ok(new JSONArray(banished));
        }
        // Every other call is made for a signed-in user.
        JSONObject me = users.get(userId);
        if (me == null) return new Reply(403, err("forbidden"));
        Object sentModule = p.opt("module");
        JSONObject module = modules.get(sentModule instanceof JSONObject ? ((JSONObject) sentModule).optString("id") : p.optString("module", p.optString("id")));
        if (module != null && !usersOf(module).contains(userId)) module = null;
        switch (path) {
            case "/api/getUser":
                return ok(publicUser(me));
            case "/api/updateUser": {
                JSONObject sent = p.optJSONObject("user");
                JSONObject user = sent == null ? null : users.get(sent.optString("id").isEmpty() ? userId : sent.optString("id"));
                if (user == null || !(user == me || customersOf(userId).contains(user.getString("id")))) return ok(err("not_found"));
                JSONObject other = userByEmail(sent.optString("email"));
                if (other != null && other != user) return ok(err("model_validation_error"));
                copyUserFields(sent, user);
                return ok(publicUser(user));
            }
            case "/api/addCustomerToProfessional":
            case "/api/removeCustomerFromProfessional": {
                String professional = p.optString("professionalId", userId);
                String customer = p.optString("customerId");
                if (!users.containsKey(professional) || !users.containsKey(customer)) return ok(err("not_found"));
                if (path.startsWith("/api/add")) customersOf(professional).add(customer); else customersOf(professional).remove(customer);
                return ok(new JSONObject());
            }
            case "/api/getUserWithHisCustomers": {
                JSONArray list = new JSONArray();
                for (String id : customersOf(userId)) list.put(publicUser(users.get(id)));
                return ok(publicUser(me).put("customers", list));
            }
            case "/api/getUserWithHisPrograms": {
                JSONArray list = new JSONArray();
                for (JSONObject m : modules.values()) {
                    if (!usersOf(m).contains(userId)) continue;
                    JSONArray programs = m.getJSONArray("programs");
                    for (int i = 0; i < programs.length(); i++) list.put(programs.get(i));
                }
                return ok(publicUser(me).put("programs", list));
            }
            case "/api/addGcmTokenToUser":
            case "/api/removeGcmToken": {
                if (p.optString("token").isEmpty()) return ok(err("model_validation_error"));
                Set<String> set = gcmTokens.get(userId);
                if (set == null) gcmTokens.put(userId, set = new LinkedHashSet<>());
                if (path.equals("/api/addGcmTokenToUser")) set.add(p.optString("token")); else set.remove(p.optString("token"));
                return ok(new JSONObject());
            }
            case "/api/addModuleToUser":
                return addModuleToUser(userId, p.optJSONObject("module"));
            case "/api/removeModuleBackup":
                for (List<JSONObject> list : backups.values()) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        JSONObject backup = list.get(i);
                        JSONObject of = modules.get(backup.getString("module"));
                        if (backup.getString("id").equals(p.optString("moduleBackup")) && of != null && usersOf(of).contains(userId)) {
                            list.remove(i);
                            return ok(new JSONObject());
                        }
                    }
                }
                return ok(err("not_found"));
        }
        // The module calls: the module must be one of the user's.
        if (module == null) return ok(err("not_found"));
        String moduleId = module.getString("id");
        switch (path) {
            case "/api/removeModuleFromUser":
                usersOf(module).remove(p.optString("user", userId));
                return ok(new JSONObject());
            case "/api/updateModule": {
                JSONObject sent = p.getJSONObject("module");
                boolean content = false;
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("id") || key.equals("programs")) continue;
                    module.put(key, sent.get(key));
                    // rssi, battery and the location are reports, not changes of the module's data
                    if (!key.matches("rssi|battery|address|latitude|longitude")) content = true;
                }
                if (content) module.put("realyUpdatedAt", now());
                return ok(module);
            }
            case "/api/reportModuleDatasSent":
                module.put("sentAt", now());
                return ok(module);
            case "/api/getModuleWithHisUsers": {
                JSONArray list = new JSONArray();
                for (String id : usersOf(module)) if (users.containsKey(id)) list.put(publicUser(users.get(id)));
                return ok(new JSONObject(module.toString()).put("users", list));
            }
            case "/api/getPrograms":
                return ok(programsReply(module));
            case "/api/updatePrograms":
                return updatePrograms(module, p);
            case "/api/reportProgramsDatasSent":
                module.put("programmingSentAt", now());
                return ok(programsReply(module));
            case "/api/getModuleBackups":
                return ok(new JSONArray(backupsOf(moduleId)));
            case "/api/addBackupToModule": {
                JSONObject backup = json("id", newId(), "name", p.optString("name", module.optString("name")),
                        "createdAt", now(), "module", moduleId, "backup", new JSONObject(module.toString()));
                backupsOf(moduleId).add(backup);
                return ok(backup);
            }
        }
        return new Reply(404, err("not_found"));
    }

    private Reply token(String authorization, JSONObject p) {
        String basic = authorization == null ? "" : authorization.replaceFirst("^Basic ", "").replaceAll("\\s", "");
        String client;
        try {
            client = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            client = "";
        }
        if (!client.equals(mClientCredentials)) return new Reply(401, err("invalid_client"));
        String userId;
        if ("client_credentials".equals(p.optString("grant_type"))) {
            userId = "";
        } else if ("password".equals(p.optString("grant_type"))) {
            JSONObject user = userByEmail(p.optString("username"));
            // LoginFragment reads a 500 from this call as a wrong e-mail or password
            if (user == null || !user.optString("password").equals(p.optString("password"))) return new Reply(500, err("invalid_grant"));
            userId = user.optString("id");
        } else {
            return new Reply(400, err("unsupported_grant_type"));
        }
        String token = giveToken(userId).substring("Bearer ".length());
        return ok(json("token_type", "Bearer", "access_token", token));
    }

    private Reply addModuleToUser(String userId, JSONObject sent) throws JSONException {
        if (sent == null || sent.optString("manufacturerType").isEmpty()) return ok(err("model_validation_error"));
        JSONObject module = sent.optString("serialNumber").isEmpty() ? null : moduleBySerial(sent.optString("serialNumber"));
        if (module == null) {
            module = new JSONObject(sent.toString());
            String id = newId();
            module.put("id", id);
            // a new module gets its blank programs: 4 lines for a relay module, 3 programs for an
            // irrigation module, none for a hub
            int type = Integer.parseInt(sent.getString("manufacturerType"), 16);
            int count = (type == 66 || type == 67) ? 4 : (type == 1 || type == 9) ? 0 : 3;
            JSONArray programs = new JSONArray();
            for (int i = 0; i < count; i++) {
                programs.put(json("id", newId(), "programCharacteristics", json("programType", count == 4 ? 2 : 1)));
            }
            module.put("programs", programs);
            modules.put(id, module);
        }
        usersOf(module).add(userId);
        return ok(module);
    }

    /**
     * Programs with a known id replace it, the others are created. With programmationType 1 the
     * programs sent become the module's whole list. The reply lists the module's programs in order.
     */
    private Reply updatePrograms(JSONObject module, JSONObject p) throws JSONException {
        JSONArray sent = p.optJSONArray("programs");
        if (sent == null) return ok(err("model_validation_error"));
        JSONArray old = module.getJSONArray("programs");
        List<JSONObject> list = new ArrayList<>();
        boolean whole = p.optInt("programmationType") == 1;
        if (!whole) for (int i = 0; i < old.length(); i++) list.add(old.getJSONObject(i));
        for (int i = 0; i < sent.length(); i++) {
            JSONObject program = new JSONObject(sent.getJSONObject(i).toString());
            int at = -1;
            for (int j = 0; j < old.length(); j++) {
                if (!program.optString("id").isEmpty() && old.getJSONObject(j).optString("id").equals(program.optString("id"))) at = j;
            }
            if (at < 0) program.put("id", newId());
            if (!whole && at >= 0) list.set(at, program); else list.add(program);
        }
        module.put("programs", new JSONArray(list));
        if (p.has("programmationType")) module.put("programmationType", p.get("programmationType"));
        module.put("programmingUpdatedAt", now());
        return ok(programsReply(module).put("updatedPrograms", module.getJSONArray("programs")));
    }

    private JSONObject programsReply(JSONObject module) throws JSONException {
        JSONObject reply = json("module", module.getString("id"), "programs", module.getJSONArray("programs"));
        for (String key : new String[]{"programmingUpdatedAt", "programmingSentAt", "programmationType"}) {
            if (module.has(key)) reply.put(key, module.get(key));
        }
        return reply;
    }

    /** Hands a module call on to the module stand-in of its MID: /api/module/<MID>/<verb> -> <base>/v1/module/<MID>/<verb>. */
    private void relay(HttpExchange exchange, String path, byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String base;
        synchronized (this) {
            String userId = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (userId == null || !users.containsKey(userId)) {
                send(exchange, 401, err("invalid_token"));
                return;
            }
            String rest = path.substring("/api/module/".length());
            base = relays.get(rest.split("/")[0]);
        }
        if (base == null) {
            send(exchange, 404, err("module_not_connected"));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/v1/module/" + path.substring("/api/module/".length())
                + (query == null ? "" : "?" + query)).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(35000);
        conn.setRequestMethod(exchange.getRequestMethod());
        for (String header : new String[]{"Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) conn.setRequestProperty(header, value);
        }
        if (body.length > 0) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        int status;
        byte[] answer;
        try {
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            answer = in == null ? new byte[0] : readAll(in);
        } catch (IOException e) {
            send(exchange, 504, err("module_not_connected"));
            return;
        } finally {
            conn.disconnect();
        }
        if (answer.length == 0) answer = err(status == 200 ? "empty_reply" : "module_error").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------------

    private Set<String> usersOf(JSONObject module) {
        String id = module.optString("id");
        Set<String> set = moduleUsers.get(id);
        if (set == null) moduleUsers.put(id, set = new LinkedHashSet<>());
        return set;
    }

    private Set<String> customersOf(String userId) {
        Set<String> set = customers.get(userId);
        if (set == null) customers.put(userId, set = new LinkedHashSet<>());
        return set;
    }

    private List<JSONObject> backupsOf(String moduleId) {
        List<JSONObject> list = backups.get(moduleId);
        if (list == null) backups.put(moduleId, list = new ArrayList<>());
        return list;
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : users.values()) {
            if (!email.isEmpty() && user.optString("email").equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private static void copyUserFields(JSONObject from, JSONObject to) throws JSONException {
        for (String key : new String[]{"firstName", "lastName", "addressLine1", "city", "postalCode", "email", "password"}) {
            if (from.has(key)) to.put(key, from.getString(key));
            else if (!to.has(key) && !key.equals("password")) to.put(key, "");
        }
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    private String newId() {
        return String.format(Locale.US, "%024x", ++mLastId);
    }

    /** Server time, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' GMT, always later than the one given before. */
    private synchronized String now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(mLastTime));
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return jo;
    }

    private static String err(String code) {
        return json("err", json("code", code)).toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static KeyStore loadStore(String path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    private static String resString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
