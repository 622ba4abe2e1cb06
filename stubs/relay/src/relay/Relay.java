package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * STAND-IN for the chat relay, which is an outside server: a small working copy of its WebSocket
 * side, for tests and for running the SDK locally. It is not the real server.
 * <p>
 * Frames are JSON {@code {"event": name, "data": {...}}}. It keeps websites (their settings from
 * {@code websites.json}), sessions and their messages, and answers the SDK from that state:
 * {@code session:join} gets {@code settings} and {@code session:joined} (state, history, messages
 * since the last visit, channels); {@code message:send} is stored and gets {@code message:sent};
 * {@code message:update} gets {@code message:updated}; {@code session:set_email} and
 * {@code session:set_phone} are stored (a malformed email gets the error
 * {@code email:invalid_format}); {@code helpdesk:article:search} gets
 * {@code helpdesk:article:searched} from {@code articles.json}; a {@code session:sync:state} whose
 * state rates the session gets {@code session:feedback:rated}; {@code bucket:url:upload:generate}
 * gets {@code bucket:url:upload:generated} with a URL on this relay's HTTP side that takes a PUT
 * of the file (and serves it back with GET); a content "url" that starts with "/" names a file of
 * {@code files/}, served there too, as are the avatars that {@code websites.json} names
 * ({@code /avatar/operator/USER_ID}: the operator's "avatar", {@code /avatar/website/WEBSITE_ID}:
 * the website's "icon"; 404 where none is named). Every frame received is kept (see
 * {@link #received}).
 * <p>
 * The operator side: one command a line on standard input, or {@link #command(String)} from a
 * test. Commands act on the session that joined last:
 * <pre>
 *   text WORDS...            the operator sends a text message
 *   send TYPE JSON           the operator sends a message of another kind (file, animation,
 *                            audio, picker, field, carousel) with JSON as its content
 *   compose start|stop       the operator starts or stops typing
 *   read                     lists the visitor's messages and acknowledges them read
 *   feedback                 asks the visitor to rate the session
 *   users on|off             operators are available or not
 *   animations               lists the media animations of the website
 *   purge                    erases the session's messages and tells the visitor
 *   ignore on|off            (testing) stores the visitor's messages without acknowledging them
 *   settings JSON            merges JSON into the website's settings and sends them again
 * </pre>
 * Run alone: {@code stubs/relay/run [PORT]} (see README.md, "Relay stand-in").
 */
public final class Relay extends WebSocketServer {

    private static final String HOST = "127.0.0.1";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static final class Session {
        final String id = "session_" + UUID.randomUUID();
        final String token = UUID.randomUUID().toString();
        final String websiteId;
        final List<JsonObject> messages = new ArrayList<>();
        final LinkedHashSet<Long> undelivered = new LinkedHashSet<>();
        final JsonObject profile = new JsonObject();
        final List<WebSocket> sockets = new ArrayList<>();
        JsonObject state = new JsonObject();
        boolean usersAvailable;
        boolean rated;

        Session(String websiteId) {
            this.websiteId = websiteId;
        }
    }

    private final JsonObject websites;
    private final JsonArray articles;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<WebSocket, Session> bySocket = new HashMap<>();
    private final List<JsonObject> received = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final HttpServer http;
    private final Path files;
    private Session current;
    private boolean ignoring;

    private Relay(int port, Path dataDir) throws IOException {
        super(new InetSocketAddress(HOST, port));
        setReuseAddr(true);
        websites = read(dataDir.resolve("websites.json")).getAsJsonObject();
        articles = read(dataDir.resolve("articles.json")).getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/upload/", this::handleUpload);
        files = dataDir.resolve("files");
        http.createContext("/files/", exchange -> serve(exchange, exchange.getRequestURI().getPath()));
        http.createContext("/avatar/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            serve(exchange, parts.length > 3 ? avatar(parts[2], parts[3]) : null);
        });
    }

    /**
     * Answers with the file of files/ that path ("/files/NAME") names, or 404.
     */
    private void serve(HttpExchange exchange, String path) throws IOException {
        Path file = path != null && path.startsWith("/files/") ? files.resolve(path.substring(7)).normalize() : null;
        byte[] body = file != null && file.startsWith(files) && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The image that websites.json names for an operator (its "avatar") or a website (its "icon"), or null.
     */
    private synchronized String avatar(String type, String id) {
        for (Map.Entry<String, JsonElement> entry : websites.entrySet()) {
            JsonObject website = entry.getValue().getAsJsonObject();
            JsonObject operator = website.getAsJsonObject("operator");
            JsonElement image = "website".equals(type) && entry.getKey().equals(id) ? website.get("icon")
                    : "operator".equals(type) && operator.get("user_id").getAsString().equals(id) ? operator.get("avatar") : null;
            if (image != null && !image.isJsonNull()) {
                return image.getAsString();
            }
        }
        return null;
    }

    /**
     * Starts a relay on 127.0.0.1 and the port (0: any free one), with the data files of dataDir.
     */
    public static Relay start(int port, Path dataDir) throws IOException, InterruptedException {
        Relay relay = new Relay(port, dataDir);
        relay.http.start();
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("Relay did not start");
        }
        return relay;
    }

    public static void main(String[] args) throws Exception {
        Relay relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/relay"));
        System.out.println("Relay stand-in listening on " + relay.getUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(relay.command(line));
        }
        relay.shutdown();
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public String getUrl() {
        return "ws://" + HOST + ":" + getPort() + "/";
    }

    /**
     * The address of this relay's HTTP side (files, uploads), with a trailing "/".
     */
    public String getHttpUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    public void shutdown() throws InterruptedException {
        http.stop(0);
        stop(1000);
    }

    /**
     * The data of every frame named name received so far, oldest first.
     */
    public synchronized List<JsonObject> received(String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject frame : received) {
            if (name.equals(frame.get("event").getAsString())) {
                found.add(frame.getAsJsonObject("data"));
            }
        }
        return found;
    }

    /*
     | Operator side
     */

    /**
     * Runs one operator command line (syntax at the top of the class); returns what it prints.
     */
    public synchronized String command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        Session session = current;
        if (session == null) {
            return "no session";
        }
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "text": {
                JsonObject content = new JsonObject();
                content.addProperty("text", line.trim().substring(4).trim());
                return operatorMessage(session, "text", content);
            }
            case "send":
                return operatorMessage(session, arg, local(JsonParser.parseString(words.length > 2 ? words[2] : "{}")).getAsJsonObject());
            case "compose": {
                JsonObject data = new JsonObject();
                data.addProperty("type", arg);
                send(session, "message:compose:received", data);
                return "compose " + arg;
            }
            case "read": {
                StringBuilder out = new StringBuilder();
                JsonArray fingerprints = new JsonArray();
                for (JsonObject message : session.messages) {
                    if ("user".equals(message.get("from").getAsString())) {
                        out.append(message.get("fingerprint")).append(' ').append(message.get("content")).append('\n');
                        if (!message.get("read").getAsBoolean()) {
                            message.addProperty("read", true);
                            fingerprints.add(message.get("fingerprint"));
                        }
                    }
                }
                JsonObject data = new JsonObject();
                data.add("fingerprints", fingerprints);
                send(session, "message:acknowledge:read:send", data);
                return out + "read " + fingerprints.size();
            }
            case "feedback":
                session.rated = false;
                send(session, "session:request:feedback", new JsonObject());
                return "feedback requested";
            case "users": {
                session.usersAvailable = "on".equals(arg);
                JsonObject data = new JsonObject();
                data.addProperty("available", session.usersAvailable);
                send(session, "website:users:available", data);
                return "users " + arg;
            }
            case "animations": {
                JsonObject data = new JsonObject();
                data.add("results", local(website(session).get("animations").deepCopy()));
                send(session, "media:animation:listed", data);
                return "animations listed";
            }
            case "purge":
                session.messages.clear();
                session.undelivered.clear();
                send(session, "session:request:purge", new JsonObject());
                return "purged";
            case "ignore":
                ignoring = "on".equals(arg);
                return "ignore " + arg;
            case "settings": {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(line.trim().substring(8)).getAsJsonObject().entrySet()) {
                    website(session).add(entry.getKey(), entry.getValue());
                }
                send(session, "settings", settings(session));
                return "settings sent";
            }
            default:
                return "unknown command: " + words[0];
        }
    }

    private String operatorMessage(Session session, String type, JsonObject content) {
        JsonObject message = message(ThreadLocalRandom.current().nextLong(1L, 1L << 53), type, content, "operator",
                website(session).getAsJsonObject("operator"));
        message.addProperty("unread", true);
        session.messages.add(message);
        if (session.sockets.isEmpty()) {
            session.undelivered.add(message.get("fingerprint").getAsLong());
        } else {
            send(session, "message:received", wrap("message", message));
        }
        return "sent " + message.get("fingerprint");
    }

    /*
     | Visitor side
     */

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Session session = bySocket.remove(socket);
        if (session != null) {
            session.sockets.remove(socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        received.add(frame);
        String event = frame.get("event").getAsString();
        JsonObject data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data") : new JsonObject();
        if ("session:join".equals(event)) {
            join(socket, data);
            return;
        }
        Session session = bySocket.get(socket);
        if (session == null) {
            error(socket, "session:not_joined");
            return;
        }
        switch (event) {
            case "message:send": {
                JsonObject sent = data.getAsJsonObject("message");
                JsonObject message = message(sent.get("fingerprint").getAsLong(), sent.get("type").getAsString(),
                        sent.getAsJsonObject("content"), "user", new JsonObject());
                session.messages.removeIf(m -> m.get("fingerprint").equals(message.get("fingerprint")));
                session.messages.add(message);
                if (!ignoring) {
                    send(session, "message:sent", wrap("message", message));
                }
                break;
            }
            case "message:update":
                for (JsonObject message : session.messages) {
                    if (message.get("fingerprint").equals(data.get("fingerprint"))) {
                        message.add("content", data.get("content"));
                        send(session, "message:updated", wrap("message", message));
                    }
                }
                break;
            case "session:set_email":
                if (!data.has("email") || !EMAIL.matcher(data.get("email").getAsString()).matches()) {
                    error(socket, "email:invalid_format");
                    break;
                }
                session.profile.add("email", data.get("email"));
                break;
            case "session:set_phone":
            case "session:set_nickname":
            case "session:set_avatar":
            case "session:set_company":
            case "session:set_segments":
                String key = event.substring("session:set_".length());
                session.profile.add(key, data.get(key));
                break;
            case "session:set_data":
                JsonObject stored = session.profile.has("data") ? session.profile.getAsJsonObject("data") : new JsonObject();
                for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("data").entrySet()) {
                    stored.add(entry.getKey(), entry.getValue());
                }
                session.profile.add("data", stored);
                break;
            case "session:sync:state":
                if (data.has("state") && data.get("state").isJsonObject()) {
                    session.state = data.getAsJsonObject("state");
                    JsonElement feedback = session.state.get("feedback");
                    JsonElement rating = session.state.get("rating");
                    if (!session.rated && feedback != null && "rate".equals(feedback.getAsString())
                            && rating != null && rating.getAsInt() > 0) {
                        session.rated = true;
                        send(session, "session:feedback:rated", new JsonObject());
                    }
                }
                break;
            case "message:acknowledge:read":
                for (JsonObject message : session.messages) {
                    if (data.getAsJsonArray("fingerprints").contains(message.get("fingerprint"))) {
                        message.addProperty("unread", false);
                    }
                }
                break;
            case "helpdesk:article:search":
                search(socket, data.get("query").getAsString());
                break;
            case "bucket:url:upload:generate": {
                String id = data.get("id").getAsString();
                String url = getHttpUrl() + "upload/" + id + "/"
                        + data.get("name").getAsString().replaceAll("[^A-Za-z0-9._-]", "_");
                JsonObject answer = new JsonObject();
                answer.addProperty("id", id);
                answer.addProperty("url", url);
                answer.addProperty("resource", url);
                socket.send(frame("bucket:url:upload:generated", answer));
                break;
            }
            default:
                // Acknowledgements, local messages, texts, reports and events are only kept.
                break;
        }
    }

    private void join(WebSocket socket, JsonObject data) {
        String websiteId = data.has("website_id") ? data.get("website_id").getAsString() : "";
        if (!websites.has(websiteId)) {
            error(socket, "website:not_found");
            return;
        }
        JsonElement sessionId = data.get("session_id");
        Session session = sessionId != null && !sessionId.isJsonNull() ? sessions.get(sessionId.getAsString()) : null;
        JsonElement token = data.get("token");
        if (session == null || !session.websiteId.equals(websiteId) || token == null || token.isJsonNull()
                || !session.token.equals(token.getAsString())) {
            session = new Session(websiteId);
            sessions.put(session.id, session);
        }
        Session previous = bySocket.put(socket, session);
        if (previous != null) {
            previous.sockets.remove(socket);
        }
        session.sockets.add(socket);
        current = session;

        JsonObject website = website(session);
        socket.send(frame("settings", settings(session)));

        JsonObject joined = new JsonObject();
        joined.addProperty("session_id", session.id);
        joined.addProperty("token", session.token);
        joined.add("state", session.state);
        joined.add("operator", website.get("operator"));
        joined.add("channels", website.get("channels"));
        joined.addProperty("users_available", session.usersAvailable);
        for (String key : new String[]{"email", "phone", "nickname"}) {
            joined.add(key, session.profile.get(key));
        }
        JsonArray history = new JsonArray();
        JsonArray last = new JsonArray();
        for (JsonObject message : session.messages) {
            (session.undelivered.contains(message.get("fingerprint").getAsLong()) ? last : history).add(message);
        }
        session.undelivered.clear();
        joined.add("history", history);
        joined.add("last_messages", last);
        socket.send(frame("session:joined", joined));
    }

    private void search(WebSocket socket, String query) {
        JsonArray results = new JsonArray();
        String needle = query.toLowerCase(Locale.ROOT);
        for (JsonElement article : articles) {
            String title = article.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT);
            if (title.contains(needle)) {
                results.add(article);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("query", query);
        answer.add("results", results);
        socket.send(frame("helpdesk:article:searched", answer));
    }

    /**
     * Makes each "url" that starts with "/" (a file of the data folder's files/) an address on this relay's HTTP side.
     */
    private JsonElement local(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::local);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if ("url".equals(entry.getKey()) && value.isJsonPrimitive() && value.getAsString().startsWith("/")) {
                    entry.setValue(new JsonPrimitive(getHttpUrl() + value.getAsString().substring(1)));
                } else {
                    local(value);
                }
            }
        }
        return element;
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String id = parts.length > 2 ? parts[2] : "";
        int status;
        byte[] body = new byte[0];
        if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] bytes = readAll(exchange);
            synchronized (this) {
                uploads.put(id, bytes);
            }
            status = 200;
        } else {
            synchronized (this) {
                body = uploads.get(id);
            }
            status = body != null ? 200 : 404;
            body = body != null ? body : new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /*
     | Frames
     */

    private JsonObject website(Session session) {
        return websites.getAsJsonObject(session.websiteId);
    }

    private JsonObject settings(Session session) {
        JsonObject settings = website(session).deepCopy();
        settings.remove("channels");
        settings.remove("operator");
        settings.remove("animations");
        settings.addProperty("website_id", session.websiteId);
        return settings;
    }

    private static JsonObject message(long fingerprint, String type, JsonObject content, String from, JsonElement user) {
        JsonObject message = new JsonObject();
        message.addProperty("fingerprint", fingerprint);
        message.addProperty("type", type);
        message.add("content", content);
        message.addProperty("from", from);
        message.addProperty("origin", "chat");
        message.add("user", user);
        message.addProperty("timestamp", System.currentTimeMillis());
        message.addProperty("read", false);
        return message;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value);
        return data;
    }

    private static String frame(String event, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", data);
        return frame.toString();
    }

    private void send(Session session, String event, JsonObject data) {
        for (WebSocket socket : session.sockets) {
            if (socket.isOpen()) {
                socket.send(frame(event, data));
            }
        }
    }

    private void error(WebSocket socket, String reason) {
        socket.send(frame("error", wrap("reason", new JsonPrimitive(reason))));
    }
}
