/*
 * Obtains and keeps bearer tokens for one app. The constructor loads a saved refresh token or
 * manual key from a per-app JSON file under the user's home directory. accessToken then either
 * returns the manual key, runs the browser authorization-code flow with PKCE, refreshes near
 * expiry, or reuses the cached token. connect starts a loopback HTTP server on a free port, opens
 * the authorize page, waits up to five minutes for the callback code, and exchanges it together
 * with the verifier. Every token response passes through saveFromResponse, which updates the
 * fields and rewrites the file; only the refresh token and manual key are written, so the access
 * token is fetched again after a restart.
 */
package ai.torroto;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Torroto 客户端自动连接。
 *
 * 用法：
 *   TorrotoConnect auth = new TorrotoConnect(base, appId);
 *   String token = auth.accessToken();          // 已连接直接返回；未连接拉起浏览器授权
 *
 * 流程：OAuth 2.0 授权码 + PKCE。本地起回环服务等授权回传 code，互换得
 * access token + refresh token（自动续期）。
 * 零依赖（java.net.http.HttpClient + com.sun.net.httpserver.HttpServer + 内置 Json）。
 */
public class TorrotoConnect {

    private final String baseUrl;
    private final String appId;
    private final Path store;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Kept only in memory. After load, expiresAtSec is 0, which forces a refresh on first use.
     */
    private String accessToken;
    private long expiresAtSec;   // epoch 秒
    private String refreshToken;
    private String manualKey;    // 开发者开关"手动填写 Key"：设了则永不触发连接

    public TorrotoConnect(String baseUrl, String appId) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.appId = appId;
        // There is one token file per appId: "a1" maps to ~/.torroto/a1.json.
        this.store = Paths.get(System.getProperty("user.home"), ".torroto", appId + ".json");
        // Read failures are ignored, so an unreadable file just means starting disconnected.
        load();
    }

    /** 返回有效 access token；手动填写 Key 优先（原样返回，永不触发授权）；否则走自动连接。 */
    public synchronized String accessToken() throws Exception {
        // A manual key takes precedence over any stored token.
        if (manualKey != null) return manualKey;
        // With no refresh token, the full browser flow runs and this call blocks until it finishes
        // or times out.
        if (refreshToken == null) { connect(); return accessToken; }
        long now = System.currentTimeMillis() / 1000;
        // Refreshes 30 seconds before expiry: with expiresAtSec 1000, a refresh happens from now
        // 970 on. If the refresh fails, stored tokens are dropped and the browser flow runs again.
        if (now >= expiresAtSec - 30) {
            try { refresh(); } catch (Exception e) { disconnect(); connect(); }
        }
        return accessToken;
    }

    /**
     * Only checks that a key or refresh token is present, not that the server still accepts it.
     */
    public boolean isConnected() { return manualKey != null || refreshToken != null; }

    /** 开发者开关：手动填写 Key。传 null/空则清除，回到自动连接。 */
    public synchronized void setApiKey(String key) throws IOException {
        // The key is trimmed and a blank value clears it. Saving right away keeps the choice
        // across restarts, and any refresh token is written alongside it.
        this.manualKey = (key == null || key.isBlank()) ? null : key.trim();
        save();
    }

    public synchronized String getApiKey() { return manualKey; }

    /** 拉起浏览器授权，完成 PKCE 换 token。 */
    public synchronized void connect() throws Exception {
        // 48 random bytes give a 64-character verifier. The challenge is its SHA-256 digest,
        // base64url-encoded without padding. The 16-byte state gives 22 characters.
        String verifier = randomB64url(48);
        String challenge = b64url(sha256(verifier));
        String state = randomB64url(16);

        // Hands the callback result from the server's handler thread to the caller waiting below.
        CompletableFuture<String> codeFuture = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String code = param(q, "code");
            String got = param(q, "state");
            // The code is accepted only when the callback echoes back the state generated in this
            // call.
            boolean ok = code != null && state.equals(got);
            String page = "<html><meta charset='utf-8'><body style='font-family:sans-serif;text-align:center;padding-top:80px'>"
                    + (ok ? "<h2>&#10003; 已连接 Torroto</h2><p>可以关闭此页面，回到应用。</p>"
                          : "<h2>连接失败</h2><p>请重试。</p>") + "</body></html>";
            byte[] b = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The page is sent before the future completes, so the browser shows the result even
            // while the exchange is still running.
            ex.sendResponseHeaders(ok ? 200 : 400, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            if (ok) codeFuture.complete(code);
            else codeFuture.completeExceptionally(new IOException("授权被拒绝或 state 不匹配"));
        });
        server.start();
        int port = server.getAddress().getPort();
        String redirectUri = "http://127.0.0.1:" + port + "/cb";

        // Only the challenge leaves this process here. The verifier stays local until the token
        // exchange.
        String url = baseUrl + "/authorize.html?app_id=" + enc(appId)
                + "&redirect_uri=" + enc(redirectUri)
                + "&code_challenge=" + enc(challenge) + "&state=" + enc(state);
        System.out.println("[Torroto] 正在打开浏览器完成注册/登录授权，完成后会自动返回应用…");
        openBrowser(url);

        try {
            // A timeout, or a callback that completed exceptionally, throws from get.
            String code = codeFuture.get(5, TimeUnit.MINUTES);
            String body = "{\"grant_type\":\"authorization_code\",\"code\":\"" + Json.esc(code)
                    + "\",\"code_verifier\":\"" + Json.esc(verifier) + "\"}";
            String resp = post("/oauth/token", body);
            saveFromResponse(resp);
        } finally {
            // Stopping in finally frees the port whether the exchange succeeds or fails.
            server.stop(0);
        }
    }

    /** 开发者登录（手机号+密码）：校验 → session → 授权 → access + refresh token。 */
    public synchronized void login(String phone, String password) throws Exception {
        // The password check returns a session. That session is then sent as the bearer for the
        // grant call, which returns the token set.
        String loginResp = post("/auth/login-password",
                "{\"phone\":\"" + Json.esc(phone) + "\",\"password\":\"" + Json.esc(password) + "\"}");
        String session = Json.string(loginResp, "session");
        if (session == null) throw new IOException("登录失败：未返回 session");

        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/oauth/grant"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + session)
                .POST(HttpRequest.BodyPublishers.ofString("{\"appId\":\"" + Json.esc(appId) + "\"}", StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() >= 300) throw new IOException("授权失败: " + resp.body());
        // 走密码登录即退出"手动填写 Key"模式，持久化的是这次的 refresh token
        this.manualKey = null;
        saveFromResponse(resp.body());
    }

    public synchronized void refresh() throws Exception {
        // The server's reply replaces the access token, the refresh token and the expiry.
        String body = "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + Json.esc(refreshToken) + "\"}";
        saveFromResponse(post("/oauth/token", body));
    }

    public synchronized void disconnect() throws IOException {
        // Clears both file and memory, so the next accessToken call starts the browser flow.
        Files.deleteIfExists(store);
        this.manualKey = null;
        this.accessToken = null; this.refreshToken = null; this.expiresAtSec = 0;
    }

    /** 换号 = 解绑 + 重走授权流程。 */
    public synchronized void switchAccount() throws Exception {
        disconnect(); connect();
    }

    // ---------- 内部 ----------

    private void saveFromResponse(String json) throws IOException {
        this.accessToken = Json.string(json, "access_token");
        this.refreshToken = Json.string(json, "refresh_token");
        // expires_in defaults to 900 seconds when absent. For example, now 1000 plus 900 gives an
        // expiry of 1900.
        long expiresIn = Json.number(json, "expires_in", 900L);
        this.expiresAtSec = System.currentTimeMillis() / 1000 + expiresIn;
        save();
    }

    /**
     * The file is rewritten in full with only the fields that are set. With neither set it becomes
     * "{}".
     */
    private void save() throws IOException {
        Files.createDirectories(store.getParent());
        StringBuilder sb = new StringBuilder("{");
        if (refreshToken != null) sb.append("\"refresh_token\":\"").append(Json.esc(refreshToken)).append("\"");
        if (manualKey != null) {
            // A comma is needed only when a refresh token was already written after the opening
            // brace.
            if (sb.length() > 1) sb.append(",");
            sb.append("\"api_key\":\"").append(Json.esc(manualKey)).append("\"");
        }
        sb.append("}");
        Files.writeString(store, sb.toString(), StandardCharsets.UTF_8);
    }

    private void load() {
        try {
            if (!Files.exists(store)) return;
            String s = Files.readString(store, StandardCharsets.UTF_8);
            this.refreshToken = Json.string(s, "refresh_token");
            this.manualKey = Json.string(s, "api_key");
        } catch (IOException e) { /* 忽略 */ }
    }

    /**
     * Unlike the client's post, this sends no bearer header. It is used for the login and token
     * endpoints.
     */
    private String post(String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() >= 300) throw new IOException("Torroto " + path + " 失败: " + resp.body());
        return resp.body();
    }

    private void openBrowser(String url) {
        try {
            // Prints the URL for the user when desktop browsing is unavailable, as in a headless
            // setup, or when opening the browser fails.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                System.out.println("请在浏览器打开以连接 Torroto：\n" + url);
            }
        } catch (Exception e) {
            System.out.println("请在浏览器打开以连接 Torroto：\n" + url);
        }
    }

    // ---------- PKCE 工具 ----------

    private static String randomB64url(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return b64url(b);
    }

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Splits the raw query on "&" and matches the exact name before the first "=", then decodes
     * the value. For example, "code=a%2Bb&state=x" gives "a+b" for code. Parts with no "=" or an
     * empty name are skipped, and the first match wins. Returns null when the name is absent or
     * the query is null.
     */
    private static String param(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            int i = part.indexOf('=');
            if (i > 0 && part.substring(0, i).equals(name)) {
                return URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
