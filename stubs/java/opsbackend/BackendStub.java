// Stand-in for the OpsManager backend server, which can't be had here: serves the app's API on
// loopback from in-memory state that starts from seed.json. Run alone: java opsbackend.BackendStub [port]
package opsbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Seed hour offsets become timestamps relative to startup, and the highest seeded ids set where
 * new task and log ids continue. Every request enters handle, which reads the body and then runs
 * route under the instance lock, the same lock the public accessors take, so tests read consistent
 * state; a RuntimeException is turned into a 500 JSON result. Login, forgot-password, version,
 * crash reports and /files/ downloads need no token, while every other path needs a Bearer token
 * issued by login. Form fields and uploads come from the multipart parser, and uploaded files are
 * kept in memory and served back under /files/.
 */
public class BackendStub {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String DEPARTMENTS = "ABCDEF";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String url;
    private final JsonArray users;
    private final JsonArray tasks;
    private final JsonArray logs;
    private final JsonArray notifications;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> crashReports = new ArrayList<>();
    private String version = "1.0";
    private String versionUrl;
    private int nextTaskId;
    private int nextLogId;
    private int nextFileId;

    private static class Part {
        String name;
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        versionUrl = url + "download/app.apk";
        JsonObject seed;
        try (Reader r = new InputStreamReader(BackendStub.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(r, JsonObject.class);
        }
        LocalDateTime now = LocalDateTime.now();
        users = seed.getAsJsonArray("users");
        for (JsonElement e : users) {
            e.getAsJsonObject().add("avatar", JsonNull.INSTANCE);
        }
        tasks = seed.getAsJsonArray("tasks");
        for (JsonElement e : tasks) {
            JsonObject t = e.getAsJsonObject();
            String created = now.plusHours(t.remove("created_hours").getAsLong()).format(FMT);
            String deadline = now.plusHours(t.remove("deadline_hours").getAsLong()).format(FMT);
            t.addProperty("created_at", created);
            t.addProperty("updated_at", created);
            t.addProperty("given_deadline", deadline);
            t.addProperty("deadline_time", deadline);
            t.addProperty("file_links", "");
            nextTaskId = Math.max(nextTaskId, t.get("id").getAsInt());
        }
        logs = seed.getAsJsonArray("logs");
        for (JsonElement e : logs) {
            JsonObject l = e.getAsJsonObject();
            String created = now.plusHours(l.remove("created_hours").getAsLong()).format(FMT);
            l.addProperty("link_if_any", "");
            l.addProperty("created_at", created);
            l.addProperty("updated_at", created);
            nextLogId = Math.max(nextLogId, l.get("id").getAsInt());
        }
        notifications = seed.getAsJsonArray("notifications");
        for (JsonElement e : notifications) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("updated_at", now.plusHours(n.remove("updated_hours").getAsLong()).format(FMT));
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setVersion(String version, String url) {
        this.version = version;
        this.versionUrl = url;
    }

    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    public synchronized JsonArray tasks() {
        return tasks.deepCopy();
    }

    public synchronized JsonArray logs() {
        return logs.deepCopy();
    }

    public static void main(String[] args) {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                route(ex, path, body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, result(false, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, byte[] body) throws IOException {
        switch (path) {
            case "/api/v1/login": {
                JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                JsonObject user = userByEmail(str(req, "email"));
                if (user == null || !user.get("password").getAsString().equals(str(req, "password"))) {
                    send(ex, 401, result(false, "Invalid credentials"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("id").getAsInt());
                JsonObject res = result(true, "Login successful");
                res.addProperty("token", token);
                send(ex, 200, res);
                return;
            }
            case "/api/v1/forgot-password": {
                JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                if (userByEmail(str(req, "email")) == null) {
                    send(ex, 404, result(false, "Email not found"));
                } else {
                    send(ex, 200, result(true, "Password reset link sent"));
                }
                return;
            }
            case "/api/v1/version": {
                JsonObject res = new JsonObject();
                res.addProperty("version", version);
                res.addProperty("url", versionUrl);
                send(ex, 200, res);
                return;
            }
            case "/bugs/api/crash-report.php":
                crashReports.add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, result(true, "Report stored"));
                return;
            default:
                break;
        }
        if (path.startsWith("/files/")) {
            byte[] data = files.get(path.substring("/files/".length()));
            if (data == null) {
                send(ex, 404, result(false, "Not found"));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (userId == null) {
            send(ex, 401, result(false, "Unauthenticated"));
            return;
        }
        JsonObject me = user(userId);
        List<Part> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        switch (path) {
            case "/api/v1/user/get": {
                JsonObject res = new JsonObject();
                for (String key : new String[]{"id", "name", "email", "role", "avatar"}) {
                    res.add(key, me.get(key));
                }
                res.add("email_verified_at", JsonNull.INSTANCE);
                send(ex, 200, res);
                return;
            }
            case "/api/v1/task/list": {
                JsonArray res = new JsonArray();
                for (JsonElement e : tasks) {
                    JsonObject t = e.getAsJsonObject().deepCopy();
                    if (t.get("from_user").getAsInt() == userId || t.get("to_user").getAsInt() == userId) {
                        t.add("from_user_name", user(t.get("from_user").getAsInt()).get("name"));
                        t.add("to_user_name", user(t.get("to_user").getAsInt()).get("name"));
                        res.add(t);
                    }
                }
                send(ex, 200, res);
                return;
            }
            case "/api/v1/task/log-list": {
                JsonArray res = new JsonArray();
                for (JsonElement e : logs) {
                    JsonObject t = task(e.getAsJsonObject().get("task_id").getAsInt());
                    if (t != null && (t.get("from_user").getAsInt() == userId || t.get("to_user").getAsInt() == userId)) {
                        res.add(e);
                    }
                }
                send(ex, 200, res);
                return;
            }
            case "/api/v1/notification/list": {
                JsonArray res = new JsonArray();
                for (JsonElement e : notifications) {
                    if (e.getAsJsonObject().get("user_id").getAsInt() == userId) {
                        res.add(e);
                    }
                }
                send(ex, 200, res);
                return;
            }
            case "/api/v1/team": {
                JsonObject res = new JsonObject();
                for (char d : DEPARTMENTS.toCharArray()) {
                    JsonArray members = new JsonArray();
                    for (JsonElement e : users) {
                        JsonObject u = e.getAsJsonObject();
                        if (u.get("department").getAsString().equals(String.valueOf(d))) {
                            JsonObject m = new JsonObject();
                            m.add("id", u.get("id"));
                            m.add("name", u.get("name"));
                            m.add("designation", u.get("designation"));
                            m.add("profile_url", u.get("avatar"));
                            m.add("availability", u.get("availability"));
                            m.add("status", u.get("status"));
                            members.add(m);
                        }
                    }
                    if (members.size() > 0) {
                        res.add(String.valueOf(d), members);
                    }
                }
                send(ex, 200, res);
                return;
            }
            case "/api/v1/get-departmentwise-data": {
                JsonArray res = new JsonArray();
                for (char d : DEPARTMENTS.toCharArray()) {
                    int total = 0;
                    int completed = 0;
                    boolean present = false;
                    for (JsonElement e : users) {
                        present |= e.getAsJsonObject().get("department").getAsString().equals(String.valueOf(d));
                    }
                    for (JsonElement e : tasks) {
                        JsonObject t = e.getAsJsonObject();
                        if (user(t.get("to_user").getAsInt()).get("department").getAsString().equals(String.valueOf(d))) {
                            total++;
                            completed += t.get("status").getAsInt() == 1 ? 1 : 0;
                        }
                    }
                    if (present) {
                        JsonObject s = new JsonObject();
                        s.addProperty("id", DEPARTMENTS.indexOf(d) + 1);
                        s.addProperty("name", String.valueOf(d));
                        s.addProperty("totalTask", total);
                        s.addProperty("pendingTask", total - completed);
                        s.addProperty("completedTask", completed);
                        res.add(s);
                    }
                }
                send(ex, 200, res);
                return;
            }
            case "/api/v1/task/add":
            case "/api/v1/task/add/multiple":
                addTasks(ex, userId, parts, path.endsWith("multiple"));
                return;
            case "/api/v1/task-log/add":
            case "/api/v1/alarm-reply/add": {
                JsonObject t = task(parseInt(field(parts, "task_id")));
                if (t == null) {
                    send(ex, 404, result(false, "Task not found"));
                    return;
                }
                String action = path.contains("alarm-reply") ? "REPLY" : field(parts, "action_type");
                String now = LocalDateTime.now().format(FMT);
                JsonObject l = new JsonObject();
                l.addProperty("id", ++nextLogId);
                l.add("task_id", t.get("id"));
                l.addProperty("user_id", userId);
                l.addProperty("link_if_any", "");
                l.addProperty("description", field(parts, "log_message"));
                l.addProperty("action_type", action);
                l.addProperty("created_at", now);
                l.addProperty("updated_at", now);
                logs.add(l);
                if ("TASK_COMPLETED".equals(action)) {
                    t.addProperty("status", 1);
                    t.addProperty("updated_at", now);
                }
                send(ex, 200, result(true, "Log added"));
                return;
            }
            case "/api/v1/profile/edit": {
                String newPassword = field(parts, "newpassword");
                if (newPassword != null && !newPassword.isEmpty()) {
                    if (!me.get("password").getAsString().equals(field(parts, "password"))) {
                        send(ex, 403, result(false, "Current password is incorrect"));
                        return;
                    }
                    me.addProperty("password", newPassword);
                }
                for (String key : new String[]{"name", "email"}) {
                    String value = field(parts, key);
                    if (value != null && !value.isEmpty()) {
                        me.addProperty(key, value);
                    }
                }
                for (Part p : parts) {
                    if (p.filename != null) {
                        me.addProperty("avatar", storeFile(p));
                    }
                }
                send(ex, 200, result(true, "Profile updated"));
                return;
            }
            default:
                send(ex, 404, result(false, "Not found"));
        }
    }

    private void addTasks(HttpExchange ex, int userId, List<Part> parts, boolean multiple) throws IOException {
        List<Integer> assignees = new ArrayList<>();
        for (Part p : parts) {
            if (p.name.equals(multiple ? "employees[]" : "member")) {
                Integer id = parseInt(p.text());
                if (id != null && user(id) != null) {
                    assignees.add(id);
                }
            }
        }
        String title = field(parts, "title");
        if (title == null || title.isEmpty() || assignees.isEmpty()) {
            send(ex, 422, result(false, "Title and member are required"));
            return;
        }
        List<String> links = new ArrayList<>();
        for (Part p : parts) {
            if (p.filename != null) {
                links.add(storeFile(p));
            }
        }
        String deadline = "";
        String epoch = field(parts, "deadline_time");
        String given = field(parts, "deadline");
        if (epoch != null && !epoch.trim().isEmpty()) {
            deadline = LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(epoch.trim())), ZoneId.systemDefault()).format(FMT);
        } else if (given != null && !given.isEmpty()) {
            deadline = LocalDateTime.parse(given).format(FMT);
        }
        String priority = field(parts, "priority");
        int prio = "High".equalsIgnoreCase(priority) ? 0
                : "Intermediate".equalsIgnoreCase(priority) || "Medium".equalsIgnoreCase(priority) ? 1 : 2;
        String group = "g" + (nextTaskId + 1);
        String now = LocalDateTime.now().format(FMT);
        for (int to : assignees) {
            JsonObject t = new JsonObject();
            t.addProperty("id", ++nextTaskId);
            t.addProperty("created_at", now);
            t.addProperty("updated_at", now);
            t.addProperty("from_user", userId);
            t.addProperty("to_user", to);
            t.addProperty("title", title);
            t.addProperty("description", field(parts, "description"));
            t.addProperty("link_if_any", field(parts, "link"));
            t.addProperty("given_deadline", deadline);
            t.addProperty("deadline_time", deadline);
            t.addProperty("status", 0);
            t.addProperty("file_links", String.join(",", links));
            t.addProperty("priority", prio);
            t.addProperty("group_id", group);
            tasks.add(t);
        }
        send(ex, 200, result(true, "Task added"));
    }

    private String storeFile(Part p) {
        String key = (++nextFileId) + "/" + p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(key, p.data);
        return url + "files/" + key;
    }

    private JsonObject user(int id) {
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject task(Integer id) {
        for (JsonElement e : tasks) {
            if (id != null && e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o == null || o.get(key) == null || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject result(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", ok);
        o.addProperty("message", message);
        return o;
    }

    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String field(List<Part> parts, String name) {
        for (Part p : parts) {
            if (p.name.equals(name) && p.filename == null) return p.text();
        }
        return null;
    }

    /** Splits a multipart/form-data body into its parts; other bodies give none. */
    private static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) return parts;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attribute(headers, "name");
            p.filename = attribute(headers, "filename");
            p.data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (p.name != null) parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
