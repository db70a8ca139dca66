// Stand-in for the app's API server (https://service.example/): a small HTTP server on 127.0.0.1
// for the endpoints the app calls, keeping its own data in memory. Answers are JSON text
// {"code":"200","msg":"...","data":...}; tests set up data through the public methods.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    public record User(String userId, String name, String phone, String tmsi) {
    }

    public record AppPackage(int versionCode, String versionName, String description, String url, boolean force) {
    }

    public record VideoClass(String classId, String title, String videoId, String playAuth, String coverURL,
                             double duration, double tryDuration, double endPosition) {
    }

    /** A reported play event; classId is null when the playUid was not issued here. */
    public record VideoEvent(String playUid, String classId, int eventType, long position) {
    }

    public record Upload(String id, String path, Map<String, String> fields, String fileName, byte[] bytes) {
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> loginIds = new ConcurrentHashMap<>();   // loginId -> userId
    private final Map<String, VideoClass> classes = new ConcurrentHashMap<>();
    private final Map<String, String> playUids = new ConcurrentHashMap<>();   // playUid -> classId
    private final List<VideoEvent> videoEvents = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final byte[] apk = makeApk(256 * 1024);
    private volatile AppPackage latest;
    private volatile boolean retired;
    private volatile boolean apkAvailable = true;

    private ApiServer(HttpServer http) {
        this.http = http;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        addUser("u1001", "张三", "13800138000", "1");
        addVideoClass("c1", "课程一", 600, 0, 0);
        addVideoClass("c2", "课程二（试看）", 600, 30, 0);
        setLatestPackage(2022120500, "1.0.4", "当前版本", false);
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- data setup and inspection for tests ----

    public void addUser(String userId, String name, String phone, String tmsi) {
        users.put(userId, new User(userId, name, phone, tmsi));
    }

    /** Adds or replaces a video class; durations in seconds, tryDuration 0 means no trial. */
    public void addVideoClass(String classId, String title, double duration, double tryDuration, double endPosition) {
        classes.put(classId, new VideoClass(classId, title, "vid-" + classId, "auth-" + classId,
            baseUrl + "files/cover-" + classId + ".jpg", duration, tryDuration, endPosition));
    }

    /** The package the update check offers; its url is baseUrl + "omc/apk/train-<versionName>.apk". */
    public void setLatestPackage(int versionCode, String versionName, String description, boolean force) {
        latest = new AppPackage(versionCode, versionName, description,
            baseUrl + "omc/apk/train-" + versionName + ".apk", force);
    }

    public AppPackage latestPackage() {
        return latest;
    }

    /** Retired: every POST answers code "2000" with the latest package. */
    public void setRetired(boolean retired) {
        this.retired = retired;
    }

    /** When false, the APK download answers 404. */
    public void setApkAvailable(boolean available) {
        this.apkAvailable = available;
    }

    public byte[] apkBytes() {
        return apk.clone();
    }

    public List<VideoEvent> videoEvents() {
        return List.copyOf(videoEvents);
    }

    public List<Upload> uploads() {
        return List.copyOf(uploads);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if ("GET".equals(ex.getRequestMethod())) {
                handleGet(ex, path);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || auth.isEmpty()) {
                answer(ex, "401", "未授权的请求", null);
            } else if (retired) {
                answer(ex, "2000", "当前版本已停用，请更新", GSON.toJsonTree(latest));
            } else if (path.endsWith("/upload")) {
                upload(ex, path, body);
            } else {
                JsonObject req;
                try {
                    req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    answer(ex, "400", "请求格式错误", null);
                    return;
                }
                post(ex, path, req);
            }
        } catch (RuntimeException e) {
            answer(ex, "500", "服务器错误：" + e, null);
        } finally {
            ex.close();
        }
    }

    private void handleGet(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("files/")) {
            String id = path.substring("files/".length()).replaceFirst("\\.jpg$", "");
            for (Upload u : uploads) {
                if (u.id().equals(id)) {
                    send(ex, 200, "image/jpeg", u.bytes());
                    return;
                }
            }
        } else if (path.startsWith("omc/apk/") && apkAvailable && latest.url().equals(baseUrl + path)) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void post(HttpExchange ex, String path, JsonObject req) throws IOException {
        switch (path) {
            case "omc/c/install/update" -> {
                long version;
                try {
                    version = Long.parseLong(str(req, "version"));
                } catch (NumberFormatException e) {
                    answer(ex, "400", "版本号错误", null);
                    return;
                }
                AppPackage p = latest;
                if (p.versionCode() > version) {
                    answer(ex, "200", "有新版本", GSON.toJsonTree(p));
                } else {
                    answer(ex, "200", "已是最新版本", null);
                }
            }
            case "ums/convenient/token/get" -> {
                User u = users.get(str(req, "userId"));
                if (u == null) {
                    answer(ex, "601", "用户不存在", null);
                    return;
                }
                String loginId = UUID.randomUUID().toString().replace("-", "");
                loginIds.put(loginId, u.userId());
                JsonObject data = new JsonObject();
                data.addProperty("userId", u.userId());
                data.addProperty("phone", u.phone());
                data.addProperty("loginId", loginId);
                data.addProperty("type", "1");
                answer(ex, "200", "ok", data);
            }
            case "ums/login/token/mobile" -> {
                String loginId = str(req, "loginId");
                String owner = loginIds.get(loginId);
                User u = owner == null ? null : users.get(owner);
                if (u == null || !(u.userId().equals(str(req, "userId")) || u.phone().equals(str(req, "phone")))
                    || !loginIds.remove(loginId, owner)) {
                    answer(ex, "603", "登录凭证无效或已过期", null);
                    return;
                }
                answer(ex, "200", "ok", GSON.toJsonTree(u));
            }
            case "ums/user/sign/livingCheck/app", "ums/user/sign/resign/livingCheck/app" -> {
                String orderNo = str(req, "sysOrderId");
                if (orderNo.isEmpty()) {
                    answer(ex, "605", "订单号不能为空", null);
                    return;
                }
                String verifyId = "v" + nextId.getAndIncrement();
                JsonObject data = new JsonObject();
                // The sign parameter is the fixed text "stub", not an RSA2 signature over the
                // other parameters. The Alipay SDK checks that signature on a real auth string, so
                // this string only lets the app's request and parsing run; the SDK's auth step
                // cannot succeed with it.
                data.addProperty("infoStr", "apiname=com.alipay.account.auth&app_id=2021000000000000"
                    + "&app_name=mc&auth_type=AUTHACCOUNT&biz_no=" + verifyId + "&biz_type=openservice"
                    + "&method=alipay.open.auth.sdk.code.get&pid=2088000000000000&product_id=APP_FAST_LOGIN"
                    + "&scope=kuaijie&sign_type=RSA2&target_id=" + orderNo + "&sign=stub");
                data.addProperty("orderNo", orderNo);
                data.addProperty("verifyId", verifyId);
                answer(ex, "200", "ok", data);
            }
            case "eas/video/play/classPlay" -> {
                VideoClass c = classes.get(str(req, "classId"));
                if (c == null) {
                    answer(ex, "404", "课程不存在", null);
                    return;
                }
                String playUid = UUID.randomUUID().toString();
                playUids.put(playUid, c.classId());
                JsonObject data = new JsonObject();
                data.addProperty("coverURL", c.coverURL());
                data.addProperty("videoId", c.videoId());
                data.addProperty("duration", c.duration());
                data.addProperty("playUid", playUid);
                data.addProperty("playAuth", c.playAuth());
                data.addProperty("title", c.title());
                data.addProperty("jump", 1);
                data.addProperty("classOutline", "");
                data.addProperty("tryDuration", c.tryDuration());
                data.addProperty("endPosition", c.endPosition());
                data.addProperty("accelerate", 1);
                answer(ex, "200", "ok", data);
            }
            case "eas/video/play/event" -> {
                String playUid = str(req, "playUid");
                int eventType;
                long position;
                try {
                    eventType = Integer.parseInt(str(req, "eventType"));
                    position = (long) Double.parseDouble(str(req, "position"));
                } catch (NumberFormatException e) {
                    answer(ex, "400", "参数错误", null);
                    return;
                }
                videoEvents.add(new VideoEvent(playUid, playUids.get(playUid), eventType, position));
                answer(ex, "200", "ok", null);
            }
            default -> answer(ex, "404", "接口不存在", null);
        }
    }

    private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (m == null || !type.startsWith("multipart/form-data") || !m.find()) {
            answer(ex, "400", "请使用multipart/form-data上传", null);
            return;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] bytes = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headEnd < 0 ? -1 : indexOf(body, nextDelim, headEnd + 4);
            if (end < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = PART_NAME.matcher(head);
            Matcher file = PART_FILE.matcher(head);
            String partName = name.find() ? name.group(1) : "";
            if (partName.startsWith("file") && file.find()) {
                fileName = file.group(1);
                bytes = data;
            } else {
                fields.put(partName, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
        if (bytes == null) {
            answer(ex, "400", "缺少上传文件", null);
            return;
        }
        String id = "img" + nextId.getAndIncrement();
        uploads.add(new Upload(id, path, Map.copyOf(fields), fileName, bytes));
        JsonObject data = new JsonObject();
        data.addProperty("fileUrl", baseUrl + "files/" + id + ".jpg");
        data.addProperty("type", fields.get("type"));
        answer(ex, "200", "ok", data);
    }

    private static void answer(HttpExchange ex, String code, String msg, JsonElement data) throws IOException {
        JsonObject resp = new JsonObject();
        resp.addProperty("code", code);
        resp.addProperty("msg", msg);
        if (data != null) {
            resp.add("data", data);
        }
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(resp).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] makeApk(int size) {
        byte[] bytes = new byte[size];
        // The APK here is 256 KiB of seeded random bytes with only the four-byte ZIP local-header
        // signature in front. An APK must be a complete ZIP archive, so this file cannot be
        // installed. Tests can only compare downloaded bytes with apkBytes().
        new Random(42).nextBytes(bytes);
        bytes[0] = 'P';
        bytes[1] = 'K';
        bytes[2] = 3;
        bytes[3] = 4;
        return bytes;
    }
}
