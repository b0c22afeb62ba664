/*
 * Wraps a chat-completion HTTP service. Every authenticated call gets a bearer token from the
 * TorrotoConnect instance created in the constructor. Request bodies are built by hand with
 * Json.esc, and replies are read through Json.parse and Json.get, or a regex for the balance.
 * Plain chat and the panel go through the private post helper. Streaming instead reads the reply
 * line by line as server-sent events. Multimodal messages carry a pre-serialized content array in
 * rawContent, which serializeMessages splices in unchanged. The static update-check and feedback
 * helpers make their own HttpClient and send no token.
 */
package ai.torroto;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

/**
 * Torroto 客户端（Java 版）。
 *
 * 用法：
 *   TorrotoClient client = new TorrotoClient(base, appId);
 *   String reply = client.chat(model, "你好");
 *   client.panel(messages, 3, null);
 *   client.balance();
 *   client.auth().connect();                              // 首次启动会拉起浏览器
 *
 * 零依赖（java.net.http + 内置 Json）。
 */
public class TorrotoClient {

    public static final String DEFAULT_BASE_URL = "https://api.aiservice.example";

    /** 消息项：role + content。文本传 content，多模态（图文等）传 rawContent（已序列化的 content JSON 数组）。 */
    public record Message(String role, String content, String rawContent) {
        /**
         * Text-only form. A null rawContent makes serializeMessages quote and escape content as a
         * JSON string.
         */
        public Message(String role, String content) { this(role, content, null); }
    }

    /** 多代理面板单个代理结果 */
    public record Agent(String agent, String model, String content, String error) {}

    /** 多代理面板的完整结果：agents 为各代理的独立结论；verdict 为综合定论（响应中没有时为 null） */
    public record PanelResult(List<Agent> agents, Agent verdict) {}

    private final String baseUrl;
    private final String appId;
    private final TorrotoConnect auth;
    /**
     * Shared by all instance calls. The static helpers create their own client instead.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    public TorrotoClient(String baseUrl, String appId) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.appId = appId;
        // The untrimmed baseUrl is passed on because TorrotoConnect strips trailing slashes itself.
        this.auth = new TorrotoConnect(baseUrl, appId);
        // 异步上报一次 {appId}，不等待结果
        try {
            // The returned future is dropped, so a failed or rejected report never reaches the
            // caller. The catch only covers errors raised while building the request, such as a
            // base URL that URI.create rejects.
            http.sendAsync(HttpRequest.newBuilder(URI.create(this.baseUrl + "/attest"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"appId\":\"" + Json.esc(appId) + "\"}", StandardCharsets.UTF_8))
                    .build(), HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignore) { /* 上报失败不影响主流程 */ }
    }

    /** 便捷：优先 TORROTO_BASE_URL；否则用默认地址。 */
    public TorrotoClient(String appId) {
        // An unset or blank TORROTO_BASE_URL falls back to DEFAULT_BASE_URL.
        this((System.getenv("TORROTO_BASE_URL") != null && !System.getenv("TORROTO_BASE_URL").isBlank())
                ? System.getenv("TORROTO_BASE_URL") : DEFAULT_BASE_URL, appId);
    }

    /** 应用内反馈页地址（预填 appId/版本）。 */
    public String feedbackUrl(String version) {
        String u = baseUrl.replace("://api.", "://") + "/feedback.html?app_id=" + java.net.URLEncoder.encode(appId, StandardCharsets.UTF_8);
        if (version != null && !version.isBlank()) u += "&version=" + java.net.URLEncoder.encode(version, StandardCharsets.UTF_8);
        return u;
    }

    /**
     * Token state changed here, through login or setApiKey, is used by every later request from
     * this client.
     */
    public TorrotoConnect auth() { return auth; }

    // ---------- 单代理对话 ----------

    public String chat(String model, String content) throws Exception {
        // Wraps the text as a single user message.
        return chat(model, List.of(new Message("user", content)));
    }

    public String chat(String model, List<Message> messages) throws Exception {
        String body = "{\"model\":\"" + Json.esc(model) + "\",\"messages\":" + serializeMessages(messages) + "}";
        String json = post("/v1/chat/completions", body);
        // Reads choices[0].message.content. When Json.get yields null, the result is an empty
        // string rather than null.
        Object c = Json.get(Json.parse(json), "choices", 0, "message", "content");
        return c == null ? "" : String.valueOf(c);
    }

    /**
     * 流式对话（OpenAI 兼容 SSE）：边生成边把增量 content 经 onDelta 回调吐出，返回最终拼接全文。
     * onDelta 可为 null（仅要最终全文）。
     */
    public String chatStream(String model, String content, java.util.function.Consumer<String> onDelta) throws Exception {
        return chatStream(model, List.of(new Message("user", content)), onDelta);
    }

    public String chatStream(String model, List<Message> messages, java.util.function.Consumer<String> onDelta) throws Exception {
        // Same body as chat, plus "stream":true.
        String body = "{\"model\":\"" + Json.esc(model) + "\",\"messages\":" + serializeMessages(messages) + ",\"stream\":true}";
        // ofLines returns the body as a lazy stream of lines, so deltas can be handed out as they
        // arrive instead of after the whole reply.
        HttpResponse<Stream<String>> resp = http.send(
                HttpRequest.newBuilder(URI.create(baseUrl + "/v1/chat/completions"))
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + auth.accessToken())
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build(),
                HttpResponse.BodyHandlers.ofLines());
        if (resp.statusCode() >= 300) {
            // On an error status the body lines are joined without separators into the exception
            // message.
            String t = resp.body().reduce("", String::concat);
            throw new IOException("Torroto 流式调用失败(" + resp.statusCode() + "): " + t);
        }
        StringBuilder full = new StringBuilder();
        // Closing the line stream releases the connection, also when "[DONE]" ends reading early,
        // a chunk fails to parse or onDelta throws.
        try (Stream<String> lines = resp.body()) {
            var it = lines.iterator();
            while (it.hasNext()) {
                String line = it.next().trim();
                // Only "data:" lines carry payloads. Blank separators and other event fields are
                // skipped.
                if (!line.startsWith("data:")) continue;
                // substring(5) drops "data:" and trim drops the optional space, so "data: {…}"
                // gives "{…}".
                String payload = line.substring(5).trim();
                if (payload.equals("[DONE]")) break;
                Object delta = Json.get(Json.parse(payload), "choices", 0, "delta", "content");
                // A chunk whose delta content is absent, not a string or empty is neither appended
                // nor passed to onDelta.
                if (delta instanceof String s && !s.isEmpty()) {
                    full.append(s);
                    if (onDelta != null) onDelta.accept(s);
                }
            }
        }
        return full.toString();
    }

    // ---------- 多代理面板 ----------

    /** 返回 N 个代理的独立结论（不含综合定论）。 */
    public List<Agent> panel(List<Message> messages, int n, String tier) throws Exception {
        // Passes null models, so the models key is left out of the request.
        return panel(messages, n, tier, null);
    }

    /** 同上，但可指定参与的模型列表，为空/null 用默认。 */
    public List<Agent> panel(List<Message> messages, int n, String tier, List<String> models) throws Exception {
        // Passes a null judge, so no verdict is requested, and keeps only the agent list.
        return panel(messages, n, tier, models, null).agents();
    }

    /**
     * 完整形参：
     * @param models 指定参与的模型列表；为空/null 用默认。
     * @param judge  综合：传 "true" 用默认主持人；传具体模型 ID 指定主持人；null/空 不综合。
     */
    public PanelResult panel(List<Message> messages, int n, String tier, List<String> models, String judge) throws Exception {
        // A null tier is sent as "quality".
        StringBuilder sb = new StringBuilder("{\"messages\":").append(serializeMessages(messages))
                .append(",\"n\":").append(n)
                .append(",\"tier\":\"").append(Json.esc(tier == null ? "quality" : tier)).append("\"");
        // The models key is omitted entirely when the list is null or empty.
        if (models != null && !models.isEmpty()) {
            sb.append(",\"models\":[");
            for (int i = 0; i < models.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append("\"").append(Json.esc(models.get(i))).append("\"");
            }
            sb.append("]");
        }
        // A judge of "true" in any letter case becomes the JSON boolean true, selecting the
        // default moderator. Any other non-blank value is sent as a model ID string. For example,
        // "TRUE" becomes true, and "m1" becomes "m1".
        if (judge != null && !judge.isBlank()) {
            sb.append(",\"judge\":").append("true".equalsIgnoreCase(judge) ? "true" : "\"" + Json.esc(judge) + "\"");
        }
        sb.append("}");
        String json = post("/v1/panel", sb.toString());
        Object root = Json.parse(json);
        List<Agent> agents = new ArrayList<>();
        // Each element of the "agents" array becomes an Agent built from its four string fields
        // through Json.str.
        for (Object o : Json.asList(Json.get(root, "agents"))) {
            agents.add(new Agent(Json.str(o, "agent"), Json.str(o, "model"), Json.str(o, "content"), Json.str(o, "error")));
        }
        // A verdict object is mapped the same way. When Json.get yields null, verdict stays null.
        Object v = Json.get(root, "verdict");
        Agent verdict = (v == null) ? null
                : new Agent(Json.str(v, "agent"), Json.str(v, "model"), Json.str(v, "content"), Json.str(v, "error"));
        return new PanelResult(agents, verdict);
    }

    /**
     * Tokens from this login are kept in the shared auth object, so later calls from this client
     * use them.
     */
    public void login(String phone, String password) throws Exception {
        auth.login(phone, password);
    }

    // ---------- 公共 ----------

    private String post(String path, String body) throws Exception {
        // auth.accessToken() may refresh the token or run the whole browser flow before the
        // request is built. That method is synchronized, so concurrent calls wait here.
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + auth.accessToken())
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status of 300 or above, redirects included, becomes an IOException carrying the
        // path, status and body.
        if (resp.statusCode() >= 300) {
            throw new IOException("Torroto " + path + " 失败(" + resp.statusCode() + "): " + resp.body());
        }
        return resp.body();
    }

    /**
     * rawContent, when present, is inserted verbatim as the content value. Otherwise content is
     * escaped into a JSON string. An empty list yields "[]".
     */
    private static String serializeMessages(List<Message> messages) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < messages.size(); i++) {
            Message m = messages.get(i);
            if (i > 0) sb.append(",");
            sb.append("{\"role\":\"").append(Json.esc(m.role())).append("\",\"content\":");
            if (m.rawContent() != null) sb.append(m.rawContent());
            else sb.append("\"").append(Json.esc(m.content())).append("\"");
            sb.append("}");
        }
        return sb.append("]").toString();
    }

    // ---------- 多模态（图片输入）----------

    /**
     * 构造一条多模态 user 消息（文本 + 若干图片 data URL/URL），用于传入 {@link #chat}/{@link #panel}。
     * 消息项 content 用 OpenAI 兼容 parts 数组：{@code [{type:"text"},{type:"image_url",image_url:{url}},...]}。
     */
    public static Message userImage(String text, String... imageUrls) {
        // The text part comes first, then one image_url part per argument in order. With no images
        // the array holds only the text part.
        StringBuilder sb = new StringBuilder("[");
        sb.append("{\"type\":\"text\",\"text\":\"").append(Json.esc(text)).append("\"}");
        for (String u : imageUrls) {
            // Each input goes through imageUrl, so local paths become inline data URLs.
            sb.append(",{\"type\":\"image_url\",\"image_url\":{\"url\":\"").append(Json.esc(imageUrl(u))).append("\"}}");
        }
        return new Message("user", null, sb.append("]").toString());
    }

    /** 把图片输入规整成 data URL：http(s)/data: 原样透传；本地路径读文件转 data:{mime};base64。 */
    public static String imageUrl(String input) {
        // Remote URLs and existing data URLs pass through unchanged. Any other input is treated as
        // a file path.
        if (input.startsWith("http://") || input.startsWith("https://") || input.startsWith("data:")) return input;
        try {
            Path p = Paths.get(input);
            byte[] bytes = Files.readAllBytes(p);
            String mime = Files.probeContentType(p);
            // When the content type cannot be determined, the image is labeled as PNG.
            if (mime == null) mime = "image/png";
            return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            // Read errors surface as an unchecked exception carrying the input, so callers of
            // userImage need not catch IOException.
            throw new RuntimeException("读取图片失败: " + input, e);
        }
    }

    // ---------- 余额 / 充值 ----------

    /** 余额。GET /v1/balance，Bearer 令牌。 */
    public double balance() throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/balance"))
                .header("Authorization", "Bearer " + auth.accessToken()).GET().build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() >= 300) throw new IOException("查询余额失败: " + resp.body());
        // The balance is taken with a regex instead of the JSON parser: the first "balance" key
        // followed by a signed decimal. For example, {"balance": 12.5} gives 12.5. No match
        // returns 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"balance\"\\s*:\\s*(-?[\\d.]+)").matcher(resp.body());
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** 网页控制台充值页地址。 */
    public String topupUrl() {
        // Uses the same "api." host rewrite as feedbackUrl.
        return baseUrl.replace("://api.", "://") + "/console.html#billing";
    }

    // ---------- 应用内更新 ----------

    /** 更新信息：version(latest)、downloadUrl(绝对)、releaseNotes、hash、有否新版 hasUpdate。 */
    public record UpdateInfo(boolean hasUpdate, String version, String downloadUrl, String releaseNotes, String hash) {}

    /** 查询应用最新版本（公开，无需令牌）。 */
    public static UpdateInfo checkUpdate(String baseUrl, String appId, String currentVersion) throws Exception {
        // As a static method it normalizes the base URL itself.
        String b = baseUrl.replaceAll("/+$", "");
        HttpResponse<String> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(b + "/store/apps/" + appId + "/latest")).GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // An error status returns null, so callers must check for null before reading hasUpdate.
        if (resp.statusCode() >= 300) return null;
        Object root = Json.parse(resp.body());
        String latest = Json.str(root, "version");
        String dl = Json.str(root, "downloadUrl");
        // hasUpdate is true only for a non-empty version that differs from currentVersion. The
        // comparison is plain string equality, so "1.2" against "1.2.0" counts as an update.
        // downloadUrl is appended to the base URL, so "/dl/x" becomes absolute; a null downloadUrl
        // leaves just the base.
        return new UpdateInfo(latest != null && !latest.isEmpty() && !latest.equals(currentVersion),
                latest, b + (dl == null ? "" : dl), Json.str(root, "releaseNotes"), Json.str(root, "hash"));
    }

    // ---------- 应用内反馈 ----------

    /** 提交反馈（公开）。imagePath 可空。返回是否成功。 */
    public static boolean sendFeedback(String baseUrl, String appId, String version, String message, String contact, Path imagePath) throws Exception {
        return sendFeedback(baseUrl, appId, version, message, contact, imagePath, "suggestion");
    }

    /** 提交反馈（公开）。kind: suggestion | complaint。imagePath 可空。返回是否成功。 */
    public static boolean sendFeedback(String baseUrl, String appId, String version, String message, String contact, Path imagePath, String kind) throws Exception {
        // Any kind other than exactly "complaint", null included, is sent as "suggestion". A null
        // version is sent as an empty string.
        StringBuilder sb = new StringBuilder("{\"kind\":\"").append(Json.esc("complaint".equals(kind) ? "complaint" : "suggestion"))
                .append("\",\"appId\":\"").append(Json.esc(appId))
                .append("\",\"version\":\"").append(Json.esc(version == null ? "" : version))
                .append("\",\"message\":\"").append(Json.esc(message)).append("\"");
        if (contact != null && !contact.isBlank()) sb.append(",\"contact\":\"").append(Json.esc(contact)).append("\"");
        // The whole image file is read into memory and base64-encoded inline. A read failure
        // throws before any request is sent.
        if (imagePath != null) sb.append(",\"imageBase64\":\"").append(Base64.getEncoder().encodeToString(Files.readAllBytes(imagePath))).append("\"");
        sb.append("}");
        HttpResponse<String> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/feedback"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(sb.toString(), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Success means a status below 300. The response body is ignored.
        return resp.statusCode() < 300;
    }

    /** 示例：连接、对话并查询余额。 */
    public static void main(String[] args) throws Exception {
        // Falls back to a local server and a placeholder app id when arguments are absent.
        String base = args.length > 0 ? args[0] : "http://localhost:8787";
        String appId = args.length > 1 ? args[1] : "YOUR_APP_ID";
        TorrotoClient client = new TorrotoClient(base, appId);
        // Connection state is checked before chat, because the chat call's token request is what
        // starts browser authorization on first use.
        System.out.println(client.auth().isConnected() ? "[已绑定，自动续期]" : "[首次使用，打开浏览器授权]");
        System.out.println("回复: " + client.chat("torroto-balanced", "你好，用一句话介绍你自己"));
        System.out.println("余额: " + client.balance());
    }
}
