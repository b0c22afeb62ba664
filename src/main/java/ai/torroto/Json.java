/*
 * Parses JSON text in a single pass and looks up values by path in the result, and also escapes
 * text for JSON that is built by string concatenation. parse makes one Json whose cursor i walks
 * s. value picks object, array, string, number or literal from the next character. Each of these
 * consumes its token and leaves i just past it, and they call value again for nested content. get,
 * asList, str, string and number sit on top of parse. They turn absent members and wrong types
 * into null or a default instead of exceptions, and string and number do the same for text that
 * does not parse.
 */
package ai.torroto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 内置极简 JSON（零依赖）：转义、解析、按路径取值。
 *
 * 解析结果为普通 Java 值：对象 → Map，数组 → List，字符串 → String，
 * 整数 → Long（超出范围时为 Double），小数/指数 → Double，true/false → Boolean，null → null。
 */
final class Json {

    /**
     * The complete input text; it is only read, never changed.
     */
    private final String s;
    /**
     * Index of the next unread character in s. Each parsing method leaves it just past what it
     * consumed, which is how nested calls hand over to one another.
     */
    private int i;

    /**
     * Instances are made only inside parse, one per input, so the cursor is never shared between
     * texts.
     */
    private Json(String s) { this.s = s; }

    /** 转义为可放在 JSON 双引号之间的文本（引号由调用方自己写）；null 视为空串。 */
    static String esc(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                // Other control characters have no short escape; non-ASCII text is kept as is.
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    /** 解析 JSON 文本；格式错误抛 IllegalArgumentException。 */
    static Object parse(String json) {
        Json p = new Json(json);
        // An empty or all-whitespace input fails inside value, because peek finds nothing to read.
        Object v = p.value();
        p.ws();
        // value stops after the first complete value, so this check is what rejects trailing
        // content such as "{} x". Surrounding whitespace is still allowed.
        if (p.i < p.s.length()) throw p.error("多余内容");
        return v;
    }

    /** 按路径取值：String 取对象成员，Integer 取数组下标；任一步不存在返回 null。 */
    static Object get(Object root, Object... path) {
        Object cur = root;
        // An empty path returns root itself.
        for (Object k : path) {
            // Each step must match the current type: a String on a Map or an Integer on a List. A
            // Long index, a key on a List, a negative or too large index, or a null cur all end in
            // null. Map.get also gives null for a member whose value is JSON null, so absent and
            // null read the same. Example: with one element in "choices", get(root, "choices", 1,
            // "message") stops because idx 1 >= size 1.
            if (k instanceof String key && cur instanceof Map<?, ?> m) cur = m.get(key);
            else if (k instanceof Integer idx && cur instanceof List<?> l && idx >= 0 && idx < l.size()) cur = l.get(idx);
            else return null;
        }
        return cur;
    }

    /** 数组的元素；不是数组（含不存在）时为空列表。 */
    static List<?> asList(Object v) {
        return v instanceof List<?> l ? l : List.of();
    }

    /** 已解析对象的成员转字符串；不存在或为 null 时返回 null。 */
    static String str(Object obj, String key) {
        Object v = get(obj, key);
        // String.valueOf also renders non-strings: a Long 3600 gives "3600" and a Double 3.5 gives
        // "3.5".
        return v == null ? null : String.valueOf(v);
    }

    /** 同 {@link #str}，直接读 JSON 文本；文本无法解析时返回 null。 */
    static String string(String json, String key) {
        Object v = member(json, key);
        return v == null ? null : String.valueOf(v);
    }

    /** JSON 文本中的数值成员（取整）；不存在、不是数值或文本无法解析时返回 def。 */
    static long number(String json, String key, long def) {
        // longValue truncates, so 2.9 gives 2. A quoted "3600" is a String, not a Number, and
        // yields def.
        return member(json, key) instanceof Number n ? n.longValue() : def;
    }

    private static Object member(String json, String key) {
        try {
            // The whole text is parsed on every call, so reading several members of one body
            // parses it once per member.
            return get(parse(json), key);
        } catch (IllegalArgumentException e) {
            // Only parse errors are caught, so malformed or truncated text reads as a missing
            // member.
            return null;
        }
    }

    // ---------- 解析器 ----------

    private Object value() {
        ws();
        char c = peek();
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            // Only the first letter picks the branch; literal checks the rest of the word.
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                // A value that starts with '+' or '.' is rejected here, although number would
                // accept those characters later in the run.
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("非法字符 '" + c + "'");
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Steps over the '{' that value already saw.
        i++;
        ws();
        if (peek() == '}') { i++; return m; }
        while (true) {
            ws();
            // A key must follow every comma, so a trailing comma as in {"a":1,} fails here.
            if (peek() != '"') throw error("应为字符串键");
            String key = string();
            ws();
            expect(':');
            // A duplicate key keeps its last value, while LinkedHashMap keeps the place where the
            // key first appeared.
            m.put(key, value());
            ws();
            if (peek() == ',') { i++; continue; }
            // Anything other than a comma must close the object, so a missing comma as in {"a":1
            // "b":2} fails here.
            expect('}');
            return m;
        }
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        i++;
        ws();
        if (peek() == ']') { i++; return l; }
        while (true) {
            // value runs right after each comma, so [1,] fails there on the ']'.
            l.add(value());
            ws();
            if (peek() == ',') { i++; continue; }
            expect(']');
            return l;
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Steps over the opening quote; the loop returns just past the closing one.
        i++;
        while (true) {
            // peek throws at end of input, so an unterminated string is reported instead of read
            // past.
            char c = peek();
            i++;
            if (c == '"') return sb.toString();
            // Any other character, including a raw newline or control character, is copied
            // unchanged.
            if (c != '\\') { sb.append(c); continue; }
            char e = peek();
            i++;
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    // i already points at the first hex digit, so four more characters must exist.
                    if (i + 4 > s.length()) throw error("\\u 转义不完整");
                    try {
                        // A surrogate pair arrives as two \\u escapes and is joined by appending both halves.
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("\\u 转义非法");
                    }
                    // Moves past the four hex digits only after they parsed.
                    i += 4;
                }
                default -> throw error("非法转义 \\" + e);
            }
        }
    }

    private Object number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        // The scan collects number characters without checking their order, and the parse below
        // validates the run. So "-" or "1-2" becomes a NumberFormatException and then a parse
        // error. The scan stops at the first other character, such as the '}' in "12}".
        String t = s.substring(start, i);
        // Examples: "-12" matches the pattern and becomes Long -12, and "1E2" becomes Double
        // 100.0. The 20-digit "12345678901234567890" does not match, so it becomes Double
        // 1.2345678901234567E19.
        try {
            // Up to 18 digits always fit a long; longer integers, fractions and exponents become Double.
            return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw error("非法数字 " + t);
        }
    }

    private Object literal(String word, Object v) {
        // startsWith with an offset is false when the word would run past the end, so "tru" fails
        // here and not with an index error.
        if (!s.startsWith(word, i)) throw error("非法字面量");
        i += word.length();
        return v;
    }

    /**
     * Character.isWhitespace accepts more than the four JSON whitespace characters, so other
     * separators between tokens are skipped as well.
     */
    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char peek() {
        // value, object, array, string and expect read through here, so running out of input in
        // them is reported as 意外结束 rather than as an index error.
        if (i >= s.length()) throw error("意外结束");
        return s.charAt(i);
    }

    private void expect(char c) {
        if (peek() != c) throw error("应为 '" + c + "'");
        i++;
    }

    private IllegalArgumentException error(String what) {
        // The position is the cursor at the time of the error. After a bad escape it already
        // points past the offending character.
        return new IllegalArgumentException("JSON 解析失败（位置 " + i + "）: " + what);
    }
}
