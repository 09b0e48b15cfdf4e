// Replacement server (stand-in for the app's backend, see ReplacementServer): one parsed HTTPS
// request with its query, JSON body and multipart parts.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {

    /** An answer other than 200, thrown from anywhere in a handler. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    static final class Part {
        final String name, fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final String method, path;
    private final HttpExchange exchange;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final byte[] body;
    private JsonObject json;
    private List<Part> parts;

    Req(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        body = exchange.getRequestBody().readAllBytes();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    List<String> queryAll(String key) {
        return query.getOrDefault(key, List.of());
    }

    String query(String key) {
        List<String> values = queryAll(key);
        return values.isEmpty() ? null : values.get(0);
    }

    long queryLong(String key) {
        return toLong(query(key));
    }

    /** The JSON body; an empty body (body-less PATCH, DELETE) reads as {}. */
    JsonObject json() {
        if (json == null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                json = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400);
            }
        }
        return json;
    }

    boolean has(String key) {
        return json().has(key) && !json().get(key).isJsonNull();
    }

    String string(String key) {
        return has(key) ? json().get(key).getAsString() : null;
    }

    long jsonLong(String key) {
        try {
            return json().get(key).getAsLong();
        } catch (RuntimeException e) {
            throw new Fail(400);
        }
    }

    JsonElement element(String key) {
        return has(key) ? json().get(key) : null;
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(400);
        }
    }

    List<Part> parts() {
        if (parts != null) return parts;
        parts = new ArrayList<>();
        String type = header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF in front of it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, Math.max(headEnd, start));
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            parts.add(new Part(attribute(head, "name"), attribute(head, "filename"),
                    Arrays.copyOfRange(body, headEnd + 4, next)));
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String head, String name) {
        // OkHttp writes: Content-Disposition: form-data; name="image"; filename="0.jpg"
        String marker = " " + name + "=\"";
        int i = head.indexOf(marker);
        if (i < 0) return null;
        int end = head.indexOf('"', i + marker.length());
        return head.substring(i + marker.length(), end);
    }

    Part part(String name) {
        for (Part p : parts()) if (name.equals(p.name)) return p;
        return null;
    }

    String partText(String name) {
        Part p = part(name);
        return p == null ? null : p.text();
    }

    List<String> partTexts(String name) {
        List<String> values = new ArrayList<>();
        for (Part p : parts()) if (name.equals(p.name)) values.add(p.text());
        return values;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
