package ai.torroto;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** 内置 Json：客户端读取的几种响应形状。 */
class JsonTest {

    @Test
    void chatReplyWithEscapesAndNonAscii() {
        String reply = "{\"id\":\"x\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\","
                + "\"content\":\"你好\\n\\\"引号\\\" \\\\ \\u4e16\\u754c \\ud83d\\ude00 a\\/b\"}}]}";
        assertEquals("你好\n\"引号\" \\ 世界 \uD83D\uDE00 a/b",
                Json.get(Json.parse(reply), "choices", 0, "message", "content"));
        // A missing step anywhere on the path gives null instead of an exception.
        assertNull(Json.get(Json.parse(reply), "choices", 1, "message"));
        assertNull(Json.get(Json.parse(reply), "choices", "message"));
    }

    @Test
    void streamedChunks() {
        assertNull(Json.get(Json.parse("{\"choices\":[{\"delta\":{\"role\":\"assistant\"}}]}"), "choices", 0, "delta", "content"));
        assertEquals(" 片段", Json.get(Json.parse(" {\"choices\" : [ {\"delta\":{\"content\":\" 片段\"}} ] } "), "choices", 0, "delta", "content"));
    }

    @Test
    void panelWithVerdictAndNumbers() {
        Object root = Json.parse("{\"agents\":[{\"agent\":\"a1\",\"model\":\"m\",\"content\":\"c\"},"
                + "{\"agent\":\"a2\",\"model\":\"x\",\"error\":\"未知模型\"}],"
                + "\"verdict\":{\"agent\":\"judge\",\"content\":\"定论\"},"
                + "\"n\":[-12,3.5,-2.5e-3,1E2,12345678901234567890,true,false,null]}");
        List<?> agents = Json.asList(Json.get(root, "agents"));
        assertEquals(2, agents.size());
        assertEquals("未知模型", Json.str(agents.get(1), "error"));
        assertNull(Json.str(agents.get(1), "content"));
        assertEquals("定论", Json.str(Json.get(root, "verdict"), "content"));
        assertEquals(List.of(), Json.asList(Json.get(root, "missing")));
        assertEquals(java.util.Arrays.asList(-12L, 3.5, -2.5e-3, 100.0, 1.2345678901234567e19, true, false, null),
                Json.get(root, "n"));
    }

    @Test
    void tokenReplyTextMembers() {
        String tok = "{\"access_token\":\"at\\u002b1\",\"refresh_token\":\"rt\",\"expires_in\":3600}";
        assertEquals("at+1", Json.string(tok, "access_token"));
        assertEquals(3600L, Json.number(tok, "expires_in", 900L));
        assertEquals(900L, Json.number("{\"access_token\":\"a\"}", "expires_in", 900L));
        assertNull(Json.string(tok, "session"));
        // A body that is no JSON reads as absent, like a missing key.
        assertNull(Json.string("<html>502</html>", "session"));
    }

    @Test
    void escapedTextParsesBack() {
        String text = "引号\" 反斜杠\\ 换行\n 制表\t \u0001 😀";
        assertEquals(text, Json.parse("\"" + Json.esc(text) + "\""));
        assertEquals("", Json.esc(null));
    }

    @Test
    void malformedJsonIsRejected() {
        for (String bad : new String[]{"{\"a\":1", "{\"a\" 1}", "[1,]", "\"\\x\"", "tru", "{} x", "-", ""}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
