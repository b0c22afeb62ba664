/*
 * Serves a small HTTP API on the loopback address and keeps all its state in memory: one-time
 * codes mapped to their challenges, login sessions, access and refresh tokens, a balance in cents,
 * and the attested app ids and feedback bodies it has received. A client goes from
 * /authorize.html, which stores a code and redirects with it, to /oauth/token. There the code and
 * a SHA-256 S256 verifier check give tokens, and a refresh token can be spent once for a new pair.
 * An issued access token or the fixed API key then opens chat, panel and balance. Every handler
 * runs through route, so a RuntimeException becomes a 400 reply.
 */
package ai.torroto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Torroto 服务 API 的替身（stand-in），不是真实服务，仅供本地示例与测试使用。
 *
 * 登录页与计费不重建：授权页立即以替身账号同意；余额从 0 起、每次回复扣费（未付费）。
 * 回复不来自任何模型，而是由请求算出（模型名 + 最后一条 user 消息的文字与图片）。
 * 启动：java -cp target/classes:target/test-classes ai.torroto.TorrotoApiStub [端口，默认 8787]
 */
public final class TorrotoApiStub {

    /** 替身账号（手机号、密码、API Key）与模型目录。 */
    static final String PHONE = "13800000000", PASSWORD = "torroto-pass", API_KEY = "sk-torroto-stub";
    static final List<String> MODELS = List.of("torroto-fast", "torroto-balanced", "torroto-quality");
    static final String MODERATOR = "torroto-quality";
    /** 每个回复扣 0.01（以分计）。 */
    static final long PRICE_CENTS = 1;
    /** 各应用最新版本的数据文件（相对项目根目录）。 */
    static final Path APPS = Path.of("stubs", "apps.json");

    final List<String> attested = new CopyOnWriteArrayList<>();
    final List<Object> feedback = new CopyOnWriteArrayList<>();
    private final AtomicLong balanceCents = new AtomicLong();
    private final Map<String, String> codes = new ConcurrentHashMap<>();   // one-time code -> code_challenge
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public TorrotoApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/attest", ex -> {
            attested.add(Json.str(body(ex), "appId"));
            send(ex, 200, "{}");
        });
        route("/authorize.html", this::authorize);
        route("/oauth/token", this::token);
        route("/auth/login-password", ex -> {
            Object req = body(ex);
            if (!PHONE.equals(Json.str(req, "phone")) || !PASSWORD.equals(Json.str(req, "password"))) {
                send(ex, 401, error("手机号或密码错误"));
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            send(ex, 200, "{\"session\":\"" + session + "\"}");
        });
        route("/oauth/grant", ex -> {
            if (!sessions.contains(bearer(ex)) || Json.str(body(ex), "appId") == null) send(ex, 401, error("未登录"));
            else send(ex, 200, issueTokens());
        });
        route("/v1/chat/completions", this::chat);
        route("/v1/panel", this::panel);
        route("/v1/balance", ex -> {
            if (authorized(ex)) send(ex, 200, "{\"balance\":" + BigDecimal.valueOf(balanceCents.get(), 2).toPlainString() + "}");
        });
        route("/store/apps/", this::latest);
        route("/feedback", ex -> {
            Object req = body(ex);
            String image = Json.str(req, "imageBase64");
            if (isBlank(Json.str(req, "appId")) || isBlank(Json.str(req, "message"))) {
                send(ex, 400, error("appId 与 message 不能为空"));
                return;
            }
            // An image that is not valid base64 throws here and is answered 400 by route.
            if (image != null) Base64.getDecoder().decode(image);
            feedback.add(req);
            send(ex, 200, "{\"ok\":true}");
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new TorrotoApiStub(port);
        System.out.println("Torroto API 替身已启动: http://localhost:" + port
                + "（账号 " + PHONE + " / " + PASSWORD + "，API Key " + API_KEY + "）");
    }

    // ---------- 授权 ----------

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri"), challenge = q.get("code_challenge"), state = q.get("state");
        if (q.get("app_id") == null || redirect == null || challenge == null || state == null) {
            send(ex, 400, error("缺少 app_id / redirect_uri / code_challenge / state"));
            return;
        }
        // Sign-in is not rebuilt: the stand-in's account approves at once.
        String code = UUID.randomUUID().toString();
        codes.put(code, challenge);
        ex.getResponseHeaders().set("Location", redirect + "?code=" + enc(code) + "&state=" + enc(state));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex) throws IOException {
        Object req = body(ex);
        String grant = Json.str(req, "grant_type");
        boolean ok = false;
        if ("authorization_code".equals(grant)) {
            String code = Json.str(req, "code"), verifier = Json.str(req, "code_verifier");
            // A code is spent on its first use, whether or not the verifier matches.
            String challenge = code == null ? null : codes.remove(code);
            ok = challenge != null && verifier != null && challenge.equals(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(sha256().digest(verifier.getBytes(StandardCharsets.UTF_8))));
        } else if ("refresh_token".equals(grant)) {
            String rt = Json.str(req, "refresh_token");
            ok = rt != null && refreshTokens.remove(rt);
        }
        if (ok) send(ex, 200, issueTokens());
        else send(ex, 400, error("invalid_grant"));
    }

    private String issueTokens() {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        // Access tokens stay valid until the server stops, because nothing removes them from
        // accessTokens; the expires_in of 900 is only reported.
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":900}";
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String token = bearer(ex);
        if (API_KEY.equals(token) || accessTokens.contains(token)) return true;
        send(ex, 401, error("令牌无效"));
        return false;
    }

    // ---------- 对话 / 面板 ----------

    private void chat(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        Object req = body(ex);
        String model = Json.str(req, "model");
        if (!MODELS.contains(model)) {
            send(ex, 404, error("未知模型: " + model));
            return;
        }
        String reply = answer(model, Json.get(req, "messages"));
        balanceCents.addAndGet(-PRICE_CENTS);
        if (!Boolean.TRUE.equals(Json.get(req, "stream"))) {
            send(ex, 200, "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\""
                    + Json.esc(reply) + "\"}}]}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            event(out, "{\"choices\":[{\"delta\":{\"role\":\"assistant\"}}]}");
            // The reply goes out word by word, each piece keeping its trailing space.
            for (String piece : reply.split("(?<= )")) {
                event(out, "{\"choices\":[{\"delta\":{\"content\":\"" + Json.esc(piece) + "\"}}]}");
            }
            event(out, "{\"choices\":[{\"delta\":{}}]}");
            event(out, "[DONE]");
        }
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void panel(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        Object req = body(ex);
        int n = Json.get(req, "n") instanceof Number x ? x.intValue() : 0;
        if (n < 1) {
            send(ex, 400, error("n 至少为 1"));
            return;
        }
        Object messages = Json.get(req, "messages");
        List<?> models = Json.asList(Json.get(req, "models"));
        StringBuilder sb = new StringBuilder("{\"agents\":[");
        for (int i = 0; i < n; i++) {
            // Listed models are taken in turn; without a list every agent uses the tier's default.
            String model = models.isEmpty() ? "torroto-" + Json.str(req, "tier") : String.valueOf(models.get(i % models.size()));
            if (i > 0) sb.append(",");
            sb.append(agent("agent-" + (i + 1), model, messages));
        }
        sb.append("]");
        Object judge = Json.get(req, "judge");
        String moderator = Boolean.TRUE.equals(judge) ? MODERATOR : judge instanceof String s && !s.isBlank() ? s : null;
        if (moderator != null) sb.append(",\"verdict\":").append(agent("verdict", moderator, messages));
        send(ex, 200, sb.append("}").toString());
    }

    private String agent(String name, String model, Object messages) {
        String head = "{\"agent\":\"" + Json.esc(name) + "\",\"model\":\"" + Json.esc(model) + "\",";
        if (!MODELS.contains(model)) return head + "\"error\":\"" + Json.esc("未知模型: " + model) + "\"}";
        balanceCents.addAndGet(-PRICE_CENTS);
        return head + "\"content\":\"" + Json.esc(name + ": " + answer(model, messages)) + "\"}";
    }

    /** 由请求算出的回复：模型名 + 最后一条 user 消息的文字，带图片时注明张数与字节数。 */
    private static String answer(String model, Object messages) {
        List<?> list = Json.asList(messages);
        Object content = null;
        for (int i = list.size() - 1; i >= 0 && content == null; i--) {
            if ("user".equals(Json.str(list.get(i), "role"))) content = Json.get(list.get(i), "content");
        }
        StringBuilder text = new StringBuilder();
        int images = 0, bytes = 0;
        if (content instanceof String s) text.append(s);
        for (Object part : Json.asList(content)) {
            if ("text".equals(Json.str(part, "type"))) text.append(Json.str(part, "text"));
            if ("image_url".equals(Json.str(part, "type"))) {
                images++;
                String url = Json.str(Json.get(part, "image_url"), "url");
                if (url != null && url.startsWith("data:")) bytes += Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)).length;
            }
        }
        return model + " 收到: " + text + (images > 0 ? "（" + images + " 张图片，" + bytes + " 字节）" : "");
    }

    // ---------- 更新 ----------

    private void latest(HttpExchange ex) throws IOException {
        // The path is /store/apps/{appId}/latest.
        String rest = ex.getRequestURI().getPath().substring("/store/apps/".length());
        Object app = rest.endsWith("/latest") ? Json.get(Json.parse(Files.readString(APPS, StandardCharsets.UTF_8)),
                rest.substring(0, rest.length() - "/latest".length())) : null;
        if (app == null) {
            send(ex, 404, error("没有这个应用"));
            return;
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : List.of("version", "downloadUrl", "releaseNotes", "hash")) {
            if (sb.length() > 1) sb.append(",");
            sb.append("\"").append(key).append("\":\"").append(Json.esc(Json.str(app, key))).append("\"");
        }
        send(ex, 200, sb.append("}").toString());
    }

    // ---------- 公共 ----------

    private void route(String path, HttpHandler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (RuntimeException e) {
                // Malformed requests (bad JSON, bad base64) end here.
                send(ex, 400, error(String.valueOf(e.getMessage())));
            }
        });
    }

    private static Object body(HttpExchange ex) throws IOException {
        return Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static String error(String message) {
        return "{\"error\":\"" + Json.esc(message) + "\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) m.putIfAbsent(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
