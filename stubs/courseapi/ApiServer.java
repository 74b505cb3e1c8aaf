/*
 * Stand-in for the course API server and its file host, which can't be had. It answers the five
 * requests of app.net.ApiUrls in the shapes the app parses and serves the pictures, videos and
 * zips the data names, all from the address in ApiUrls.BASE.
 *
 * Data: stubs/courseapi/ relative to the working directory (the project root under Maven):
 *   courses.json   levels with their courses, and practice groups (paths, not addresses)
 *   files/         pictures and videos, served as BASE + "files/<path>"
 *   zips/<name>/   served as BASE + "files/<name>.zip", zipped at request time without a
 *                  top-level folder; "{{BASE}}" inside its .json files becomes ApiUrls.BASE
 * State (tokens per device, progress per token) lives in the running instance only.
 */
package courseapi;

import app.net.ApiUrls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {

    /** Folder of the data file, the media and the zip sources. */
    private static final Path DATA_DIR = Paths.get("stubs", "courseapi");
    /** Written in the zipped JSON files where the server's address belongs. */
    private static final String BASE_PLACEHOLDER = "{{BASE}}";

    private static ApiServer running;

    private final HttpServer server;
    private final String filesPath;
    private final String filesUrl = ApiUrls.BASE + "files/";
    /** deviceCode → token */
    private final Map<String, String> tokens = new HashMap<>();
    /** token → lessonId → {"step": int, "score": String} */
    private final Map<String, Map<String, JSONObject>> progress = new HashMap<>();

    private ApiServer() throws IOException {
        URI base = URI.create(ApiUrls.BASE);
        filesPath = base.getPath() + "files/";
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort() < 0 ? 80 : base.getPort()), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on the host and port of ApiUrls.BASE, or returns the one running. */
    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on " + ApiUrls.BASE, e);
            }
            running.server.start();
        }
        return running;
    }

    /** Stops the server; its tokens and progress are dropped. */
    public void stop() {
        synchronized (ApiServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("course API stand-in on " + ApiUrls.BASE + " (data " + DATA_DIR.toAbsolutePath() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(filesPath)) {
                serveFile(exchange, path.substring(filesPath.length()));
                return;
            }
            Map<String, String> params = readForm(exchange);
            String token = exchange.getRequestHeaders().getFirst("token");
            JSONObject answer;
            synchronized (this) {
                if (path.equals(pathOf(ApiUrls.DEVICE_TOKEN))) {
                    answer = deviceToken(params.get("deviceCode"));
                } else if (path.equals(pathOf(ApiUrls.LEVELS))) {
                    answer = levels(token);
                } else if (path.equals(pathOf(ApiUrls.COURSE_DETAIL))) {
                    answer = courseDetail(token);
                } else if (path.equals(pathOf(ApiUrls.UPDATE_STEP))) {
                    answer = updateStep(token, params);
                } else if (path.equals(pathOf(ApiUrls.PRACTICE_LIST))) {
                    answer = practiceList();
                } else {
                    send(exchange, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject deviceToken(String deviceCode) {
        JSONObject data = new JSONObject();
        boolean ok = deviceCode != null && !deviceCode.isEmpty();
        if (ok) {
            data.put("token", tokens.computeIfAbsent(deviceCode, code -> {
                String token = UUID.randomUUID().toString().replace("-", "");
                progress.put(token, new HashMap<>());
                return token;
            }));
        } else {
            data.put("token", "");
        }
        return result("status", ok, data);
    }

    private JSONObject levels(String token) throws IOException {
        Map<String, JSONObject> done = progress.get(token);
        if (done == null) {
            return result("status", false, null);
        }
        JSONArray levels = readData().getJSONArray("levels");
        for (int i = 0; i < levels.size(); i++) {
            JSONArray courses = levels.getJSONObject(i).getJSONArray("courseList");
            for (int j = 0; j < courses.size(); j++) {
                course(courses.getJSONObject(j), done);
            }
        }
        return result("status", true, levels);
    }

    private JSONObject courseDetail(String token) throws IOException {
        Map<String, JSONObject> done = progress.get(token);
        if (done == null) {
            return result("status", false, null);
        }
        JSONArray levelList = new JSONArray();
        JSONObject current = null;
        JSONArray levels = readData().getJSONArray("levels");
        for (int i = 0; i < levels.size(); i++) {
            JSONObject level = levels.getJSONObject(i);
            JSONArray courses = level.getJSONArray("courseList");
            int levelTopScore = 0;
            int stuTopScore = 0;
            for (int j = 0; j < courses.size(); j++) {
                JSONObject course = course(courses.getJSONObject(j), done);
                levelTopScore += course.getIntValue("topScore");
                stuTopScore += toInt(course.getString("score"));
                // The current course is the first open one not finished yet, else the last open one.
                if (!course.getBooleanValue("mapIsLock") && level.getBooleanValue("canUse")
                        && (current == null || current.getIntValue("step") >= 6)) {
                    current = course;
                }
            }
            JSONObject item = new JSONObject();
            item.put("title", level.getString("title"));
            item.put("canUse", level.getBooleanValue("canUse"));
            item.put("levelTopScore", levelTopScore);
            item.put("stuTopScore", stuTopScore);
            levelList.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("levelList", levelList);
        if (current != null) {
            data.put("course", current);
        }
        return result("status", true, data);
    }

    private JSONObject updateStep(String token, Map<String, String> params) throws IOException {
        Map<String, JSONObject> done = progress.get(token);
        String lessonId = params.get("lessonId");
        if (done == null || lessonId == null || findCourse(lessonId) == null) {
            return result("status", false, null);
        }
        JSONObject entry = new JSONObject();
        entry.put("step", toInt(params.get("step")));
        entry.put("score", String.valueOf(toInt(params.get("score"))));
        done.put(lessonId, entry);
        JSONObject data = new JSONObject();
        data.put("lessonId", lessonId);
        data.putAll(entry);
        return result("status", true, data);
    }

    private JSONObject practiceList() throws IOException {
        JSONArray groups = readData().getJSONArray("practice");
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            toUrl(group, "headerImage");
            JSONArray list = group.getJSONArray("list");
            for (int j = 0; j < list.size(); j++) {
                toUrl(list.getJSONObject(j), "zipUrl");
                toUrl(list.getJSONObject(j), "leftImage");
                toUrl(list.getJSONObject(j), "rightImage");
            }
        }
        return result("code", "000000", groups);
    }

    /** Fills a course of the data file with addresses and the token's progress. */
    private JSONObject course(JSONObject course, Map<String, JSONObject> done) {
        toUrl(course, "mapZipUrl");
        toUrl(course, "picHome");
        toUrl(course, "picList");
        JSONObject entry = done.get(course.getString("lessonId"));
        course.put("step", entry == null ? course.getIntValue("step") : entry.getIntValue("step"));
        course.put("score", entry == null ? String.valueOf(course.getIntValue("score")) : entry.getString("score"));
        return course;
    }

    private JSONObject findCourse(String lessonId) throws IOException {
        for (Object level : readData().getJSONArray("levels")) {
            for (Object course : ((JSONObject) level).getJSONArray("courseList")) {
                if (lessonId.equals(((JSONObject) course).getString("lessonId"))) {
                    return (JSONObject) course;
                }
            }
        }
        return null;
    }

    private void toUrl(JSONObject object, String key) {
        String value = object.getString(key);
        if (value != null && !value.isEmpty()) {
            object.put(key, filesUrl + value);
        }
    }

    /** Files under files/, or a zip built from zips/<name>/. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path zips = DATA_DIR.resolve("zips");
        Path zipDir = zips.resolve(name.replaceFirst("\\.zip$", "")).normalize();
        Path file = DATA_DIR.resolve("files").resolve(name).normalize();
        if (name.endsWith(".zip") && zips.equals(zipDir.getParent()) && Files.isDirectory(zipDir)) {
            send(exchange, 200, "application/zip", zip(zipDir));
        } else if (file.startsWith(DATA_DIR.resolve("files")) && Files.isRegularFile(file)) {
            send(exchange, 200, contentType(name), Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The folder's contents as zip entries without a top-level folder. */
    private byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            List<Path> paths = walk.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
            for (Path p : paths) {
                String entry = dir.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    out.putNextEntry(new ZipEntry(entry + "/"));
                } else {
                    out.putNextEntry(new ZipEntry(entry));
                    byte[] content = Files.readAllBytes(p);
                    if (entry.endsWith(".json")) {
                        content = new String(content, StandardCharsets.UTF_8).replace(BASE_PLACEHOLDER, ApiUrls.BASE)
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    out.write(content);
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private static JSONObject readData() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(DATA_DIR.resolve("courses.json")), StandardCharsets.UTF_8));
    }

    private static JSONObject result(String key, Object value, Object data) {
        JSONObject result = new JSONObject();
        result.put(key, value);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    private static String pathOf(String url) {
        return URI.create(url).getPath();
    }

    private static int toInt(String value) {
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** Fields of the form-encoded body. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
