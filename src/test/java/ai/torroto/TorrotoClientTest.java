/*
 * Runs TorrotoClient and TorrotoConnect end to end against one TorrotoApiStub server on a free
 * loopback port, shared by the whole class, with one test per feature. Chat-style tests share the
 * static client, which gets the server's API key up front. Tests that need their own authorization
 * state build a fresh client or TorrotoConnect under an appId that ends in RUN. withBrowser drives
 * browser authorization: it captures standard output and follows the printed authorize link the
 * way a user's browser would. The server, its balance and its attested and feedback lists are
 * shared across tests. So assertions filter by appId and check the balance only as a change.
 */
package ai.torroto;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** 每个作业一个测试：经 TorrotoClient / TorrotoConnect 调用进程内的 API 替身。 */
@Timeout(20)
class TorrotoClientTest {

    /**
     * Started once in start and stopped in stop, so every test talks to the same server state.
     */
    static TorrotoApiStub stub;
    /**
     * Has no trailing slash; tests append "/" or "//" themselves to check trimming.
     */
    static String base;
    /** 已填写替身 API Key 的客户端，对话类测试共用。 */
    static TorrotoClient client;
    /** appId 带本次运行的后缀，不会读到上次运行留下的令牌文件。 */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Must be one of TorrotoApiStub.MODELS, or the server answers 404.
     */
    static final String MODEL = "torroto-balanced";
    /**
     * Panel replies quote this text, as in "agent-2: torroto-balanced 收到: 1+1?".
     */
    static final List<TorrotoClient.Message> QUESTION = List.of(new TorrotoClient.Message("user", "1+1?"));

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back through stub.port().
        stub = new TorrotoApiStub(0);
        base = "http://localhost:" + stub.port();
        // This appId, key-RUN, is also what pageUrls expects in the feedback link.
        client = new TorrotoClient(base, "key-" + RUN);
        client.auth().setApiKey(TorrotoApiStub.API_KEY);
    }

    @AfterAll
    static void stop() { stub.stop(); }

    /** 像用户那样：等 connect() 打印授权地址，打开它并跟随跳转回到本地回调；返回期间打印的内容。 */
    static String withBrowser(Callable<?> call) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped before call runs, so the browser thread can see what gets printed.
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        Thread browser = new Thread(() -> {
            try {
                // Matches the first URL containing /authorize.html up to the next whitespace.
                Pattern url = Pattern.compile("http\\S+/authorize\\.html\\S+");
                while (true) {
                    // ByteArrayOutputStream methods are synchronized, so this thread can poll the
                    // buffer every 50 ms while call prints into it.
                    Matcher m = url.matcher(out.toString(StandardCharsets.UTF_8));
                    if (m.find()) {
                        // The authorize page answers with a 302 to the redirect_uri taken from the
                        // link. Following redirects carries this request on to that local
                        // callback.
                        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                                .send(HttpRequest.newBuilder(URI.create(m.group())).build(), HttpResponse.BodyHandlers.discarding());
                        // The thread ends after the first link, so one withBrowser call completes
                        // at most one authorization.
                        return;
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e) { /* the test's own timeout reports it */ }
        });
        browser.start();
        // finally restores System.out even if call throws, and interrupts a thread that may still
        // be polling because no link appeared.
        try {
            call.call();
        } finally {
            System.setOut(old);
            browser.interrupt();
        }
        // Returns everything printed, not just the link; callers search it for messages.
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The per-appId file under the user's home that these tests read, overwrite and expect to be
     * deleted.
     */
    static Path tokenFile(String appId) {
        return Path.of(System.getProperty("user.home"), ".torroto", appId + ".json");
    }

    // ---------- TorrotoClient ----------

    @Test
    void createReportsAppIdAndTrimsBase() throws Exception {
        // The trailing "//" checks that the base is trimmed. The client is built only for the
        // appId it reports to /attest.
        new TorrotoClient(base + "//", "attest-" + RUN);
        // Waits up to 100 × 50 ms = 5 s for the report to arrive.
        for (int i = 0; i < 100 && !stub.attested.contains("attest-" + RUN); i++) Thread.sleep(50);
        // The count must be exactly 1, so the constructor reports this appId once and not
        // repeatedly.
        assertEquals(1, stub.attested.stream().filter(("attest-" + RUN)::equals).count());
        // TORROTO_BASE_URL is set by the build (pom.xml) with a trailing slash, which is trimmed.
        assertEquals("http://127.0.0.1:9/console.html#billing", new TorrotoClient("env-" + RUN).topupUrl());
    }

    @Test
    void chatAnswersTheLastUserMessage() throws Exception {
        // The reply echoes the text unchanged, including the quotes and the trailing newline.
        assertEquals(MODEL + " 收到: 你好 \"世界\"\n", client.chat(MODEL, "你好 \"世界\"\n"));
        // Only the last user message is echoed; the system, assistant and earlier user turns do
        // not appear.
        assertEquals(MODEL + " 收到: 第二问", client.chat(MODEL, List.of(
                new TorrotoClient.Message("system", "简短回答"), new TorrotoClient.Message("user", "第一问"),
                new TorrotoClient.Message("assistant", "答"), new TorrotoClient.Message("user", "第二问"))));
    }

    @Test
    void chatStreamHandsOnDeltasInOrder() throws Exception {
        List<String> deltas = new ArrayList<>();
        // The server splits its reply after each space. "torroto-balanced 收到: 一 二 三" therefore
        // arrives as the five deltas below.
        String full = client.chatStream(MODEL, "一 二 三", deltas::add);
        assertEquals(List.of(MODEL + " ", "收到: ", "一 ", "二 ", "三"), deltas);
        assertEquals(String.join("", deltas), full);

        // A server may keep the stream open after "[DONE]"; the client still releases the connection.
        CompletableFuture<Void> released = new CompletableFuture<>();
        // A separate server is needed here because TorrotoApiStub closes its stream right after
        // [DONE].
        HttpServer open = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives the endless handler its own thread.
        open.setExecutor(Executors.newCachedThreadPool());
        open.createContext("/v1/chat/completions", ex -> {
            // A length of 0 means a chunked body with no declared size, so it ends only when the
            // handler stops writing.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("data: {\"choices\":[{\"delta\":{\"content\":\"好\"}}]}\n\ndata: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
                // ": ping" lines are SSE comments that keep the stream alive after [DONE].
                while (true) {
                    out.write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // Writing fails only after the connection is closed from the client side, so
                // completing here shows the client let go of the stream.
                released.complete(null);
            }
        });
        open.start();
        try {
            TorrotoClient c = new TorrotoClient("http://localhost:" + open.getAddress().getPort(), "stream-" + RUN);
            c.auth().setApiKey(TorrotoApiStub.API_KEY);
            // The call has to return on [DONE] even though the body never ends; null is passed as
            // the delta consumer.
            assertEquals("好", c.chatStream(MODEL, "hi", null));
            // Waits up to 5 s; a TimeoutException fails the test.
            released.get(5, TimeUnit.SECONDS);
        } finally {
            open.stop(0);
        }
    }

    @Test
    void panelTakesModelsInTurnAndJudges() throws Exception {
        // With n=3 and two models the server takes them by i % 2: fast, balanced, fast. The
        // verdict model is asserted to be MODERATOR, so the judge argument "true" reaches the
        // server as the JSON boolean and not as a model name.
        TorrotoClient.PanelResult r = client.panel(QUESTION, 3, "quality", List.of("torroto-fast", MODEL), "true");
        assertEquals(List.of("torroto-fast", MODEL, "torroto-fast"), r.agents().stream().map(TorrotoClient.Agent::model).toList());
        assertEquals("agent-2: " + MODEL + " 收到: 1+1?", r.agents().get(1).content());
        assertEquals(TorrotoApiStub.MODERATOR, r.verdict().model());

        // An unknown model fails only its own agent; a non-blank judge string names the verdict
        // model.
        TorrotoClient.PanelResult named = client.panel(QUESTION, 2, "fast", List.of("no-such-model", MODEL), "torroto-fast");
        assertNull(named.agents().get(0).content());
        assertEquals("未知模型: no-such-model", named.agents().get(0).error());
        assertEquals("torroto-fast", named.verdict().model());

        // Without models the tier's default is used; without a judge there is no verdict.
        assertNull(client.panel(QUESTION, 1, "fast", null, null).verdict());
        // The short overload returns the agent list directly. With no models the server builds
        // "torroto-" + tier, which is torroto-fast here.
        assertEquals("torroto-fast", client.panel(QUESTION, 1, "fast").get(0).model());
    }

    @Test
    void imageInputSendsLocalFilesAsDataUrls(@TempDir Path dir) throws Exception {
        // Starts with the PNG signature and is 11 bytes long, a count that shows up in the reply
        // below.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        Path file = Files.write(dir.resolve("pic.png"), png);
        // A local file becomes an image/png data URL holding its bytes in Base64.
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(png), TorrotoClient.imageUrl(file.toString()));
        assertEquals("https://x.example/a.png", TorrotoClient.imageUrl("https://x.example/a.png"));
        // The server counts both images but decodes bytes only from data URLs, so the remote link
        // adds an image and no bytes: 2 images and 11 bytes.
        assertEquals(MODEL + " 收到: 这是什么？（2 张图片，11 字节）", client.chat(MODEL,
                List.of(TorrotoClient.userImage("这是什么？", file.toString(), "https://x.example/a.png"))));
        // A missing file surfaces as an unchecked exception.
        assertThrows(RuntimeException.class, () -> TorrotoClient.imageUrl(dir.resolve("missing.png").toString()));
    }

    @Test
    void balanceFallsWithEachReply() throws Exception {
        // Read first because other tests may already have spent from the shared balance.
        double before = client.balance();
        assertTrue(before <= 0, "unpaid: starts at 0 and only falls");
        client.chat(MODEL, "hi");
        client.panel(QUESTION, 2, "fast");
        // The chat costs 1 cent and the two panel agents 1 cent each with no judge, so 3 cents =
        // 0.03. The delta 1e-9 absorbs double rounding.
        assertEquals(before - 0.03, client.balance(), 1e-9);
    }

    @Test
    void pageUrls() {
        // The space in the version is form-encoded as '+'.
        assertEquals(base + "/feedback.html?app_id=key-" + RUN + "&version=1.0+beta", client.feedbackUrl("1.0 beta"));
        // A blank version leaves the version parameter out.
        assertEquals(base + "/feedback.html?app_id=key-" + RUN, client.feedbackUrl(" "));
        assertEquals(base + "/console.html#billing", client.topupUrl());
    }

    @Test
    void checkUpdate() throws Exception {
        // The server reads versions from stubs/apps.json relative to the working directory, so
        // this expects to run from the project root.
        TorrotoClient.UpdateInfo info = TorrotoClient.checkUpdate(base + "/", "demo-app", "1.0.0");
        assertTrue(info.hasUpdate());
        assertEquals("1.2.0", info.version());
        assertEquals(base + "/downloads/demo-app-1.2.0.zip", info.downloadUrl());
        assertFalse(TorrotoClient.checkUpdate(base, "demo-app", "1.2.0").hasUpdate());
        // An app the server does not know (404) gives null rather than an exception.
        assertNull(TorrotoClient.checkUpdate(base, "no-such-app", "1.0.0"));
    }

    @Test
    void sendFeedback(@TempDir Path dir) throws Exception {
        // The bytes 1, 2, 3 encode in Base64 as "AQID", checked below.
        Path shot = Files.write(dir.resolve("shot.png"), new byte[]{1, 2, 3});
        assertTrue(TorrotoClient.sendFeedback(base, "fb-" + RUN, "1.0", "卡住了", "a@b.c", shot, "complaint"));
        // Null version, email and screenshot are accepted; this overload's kind arrives as
        // suggestion and the version as "".
        assertTrue(TorrotoClient.sendFeedback(base, "fb-" + RUN, null, "建议", null, null));
        // A blank message gives false and is not recorded, so only two entries carry this appId.
        assertFalse(TorrotoClient.sendFeedback(base, "fb-" + RUN, "1.0", " ", null, null));
        // The shared list keeps arrival order, so entry 0 is the complaint and entry 1 the
        // suggestion.
        List<Object> mine = stub.feedback.stream().filter(f -> ("fb-" + RUN).equals(Json.str(f, "appId"))).toList();
        assertEquals(2, mine.size());
        assertEquals("complaint", Json.str(mine.get(0), "kind"));
        assertEquals("AQID", Json.str(mine.get(0), "imageBase64"));
        assertEquals("suggestion", Json.str(mine.get(1), "kind"));
        assertEquals("", Json.str(mine.get(1), "version"));
    }

    @Test
    void errorsSurfaceWithTheirStatus() throws Exception {
        TorrotoClient wrongKey = new TorrotoClient(base, "wrong-" + RUN);
        wrongKey.auth().setApiKey("sk-wrong");
        IOException e = assertThrows(IOException.class, () -> wrongKey.chat(MODEL, "hi"));
        // The error message carries the HTTP status in parentheses.
        assertTrue(e.getMessage().contains("(401)"), e.getMessage());
        // A streaming call reports an unknown model's 404 the same way.
        e = assertThrows(IOException.class, () -> client.chatStream("no-such-model", "hi", null));
        assertTrue(e.getMessage().contains("(404)"), e.getMessage());
        // n=0 is refused by the server's n check with 400.
        e = assertThrows(IOException.class, () -> client.panel(QUESTION, 0, "fast"));
        assertTrue(e.getMessage().contains("(400)"), e.getMessage());
    }

    @Test
    void exampleMainConnectsChatsAndPrintsBalance() throws Exception {
        // No API key is given, so main goes through browser authorization.
        String out = withBrowser(() -> { TorrotoClient.main(new String[]{base, "main-" + RUN}); return null; });
        assertTrue(out.contains("[首次使用，打开浏览器授权]"), out);
        assertTrue(out.contains("回复: " + MODEL + " 收到: 你好，用一句话介绍你自己"), out);
        // main's own chat costs a cent, so the printed balance is negative whatever ran before.
        // (?s) lets .* span lines.
        assertTrue(out.matches("(?s).*余额: -\\d+\\.\\d+.*"), out);
    }

    // ---------- TorrotoConnect ----------

    @Test
    void passwordLogin() throws Exception {
        TorrotoClient c = new TorrotoClient(base, "login-" + RUN);
        // Uses the server's fixed phone and password.
        c.login(TorrotoApiStub.PHONE, TorrotoApiStub.PASSWORD);
        assertTrue(c.auth().isConnected());
        assertEquals(MODEL + " 收到: hi", c.chat(MODEL, "hi"));
        // A wrong password throws from auth().login itself.
        assertThrows(IOException.class, () -> c.auth().login(TorrotoApiStub.PHONE, "wrong"));
    }

    @Test
    void browserConnectSavesRefreshesAndReconnects() throws Exception {
        String appId = "connect-" + RUN;
        // The RUN suffix means no token file exists yet, so the instance starts disconnected.
        TorrotoConnect auth = new TorrotoConnect(base, appId);
        assertFalse(auth.isConnected());
        String[] token = new String[1];
        // accessToken has to run the browser flow; the array carries the token out of the lambda.
        String out = withBrowser(() -> token[0] = auth.accessToken());
        assertTrue(out.contains(base + "/authorize.html?app_id=" + appId), out);
        assertNotNull(token[0]);
        // Called without withBrowser, so a second browser flow would find no link to follow and
        // hang until the timeout. The server issues tokens with expires_in 900.
        assertEquals(token[0], auth.accessToken(), "a fresh token is reused until it nears expiry");

        // A new instance restores the refresh token and refreshes it without the browser.
        TorrotoClient restored = new TorrotoClient(base, appId);
        assertTrue(restored.auth().isConnected());
        // The restored instance must trade the saved refresh token for a new access token before
        // it can chat.
        assertEquals(MODEL + " 收到: hi", restored.chat(MODEL, "hi"));

        // A refresh token that the server no longer knows starts the browser flow again.
        Files.writeString(tokenFile(appId), "{\"refresh_token\":\"forgotten\"}");
        // The server rejects "forgotten" with invalid_grant, which makes this client fall back to
        // the browser.
        TorrotoClient stale = new TorrotoClient(base, appId);
        assertTrue(withBrowser(() -> stale.chat(MODEL, "hi")).contains("/authorize.html"));
        // The new login overwrote the saved file.
        assertFalse(Files.readString(tokenFile(appId)).contains("forgotten"));
    }

    @Test
    void manualApiKeyIsUsedKeptAndCleared() throws Exception {
        String appId = "manual-" + RUN;
        TorrotoClient c = new TorrotoClient(base, appId);
        // Surrounding spaces are trimmed, as the next assertion shows.
        c.auth().setApiKey(" " + TorrotoApiStub.API_KEY + " ");
        // A manual key is returned as the access token itself.
        assertEquals(TorrotoApiStub.API_KEY, c.auth().accessToken());
        assertEquals(MODEL + " 收到: hi", c.chat(MODEL, "hi"));

        // A new instance for the same appId reads the key saved by c.
        TorrotoConnect again = new TorrotoConnect(base, appId);
        assertEquals(TorrotoApiStub.API_KEY, again.getApiKey());
        assertTrue(again.isConnected());
        // A blank key clears it.
        again.setApiKey(" ");
        assertNull(again.getApiKey());
        // The clearing also reached the saved file.
        assertFalse(new TorrotoConnect(base, appId).isConnected());
    }

    @Test
    void disconnectAndSwitchAccount() throws Exception {
        String appId = "switch-" + RUN;
        TorrotoConnect auth = new TorrotoConnect(base, appId);
        // Logging in saves the tokens, so a second instance sees them.
        auth.login(TorrotoApiStub.PHONE, TorrotoApiStub.PASSWORD);
        assertTrue(new TorrotoConnect(base, appId).isConnected());

        auth.disconnect();
        assertFalse(auth.isConnected());
        // disconnect deletes the token file, not only the in-memory state.
        assertFalse(Files.exists(tokenFile(appId)));
        assertFalse(new TorrotoConnect(base, appId).isConnected());

        // switchAccount runs the browser flow again, and the new tokens are saved (checked below).
        assertTrue(withBrowser(() -> { auth.switchAccount(); return null; }).contains("/authorize.html"));
        assertTrue(auth.isConnected());
        assertTrue(new TorrotoConnect(base, appId).isConnected());
    }
}
