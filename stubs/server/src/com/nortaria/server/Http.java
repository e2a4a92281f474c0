/*
 * STAND-IN for the airport dispatch server, written for this project (stubs/server).
 * It is not the real server: it only answers the app's requests from its own data file.
 *
 * Http: request parsing (query, form, multipart, raw body) and reply helpers shared by the
 * dispatch port and the work-card port.
 */
package com.nortaria.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

final class Http {
    static final Charset UTF8 = Charset.forName("UTF-8");

    /** One parsed request: params (keys compared without case), raw body, uploaded file if any. */
    static final class Req {
        final Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        byte[] file;          // multipart file part, or the raw body of an octet-stream upload
        String fileName = "";
        String path;
        String method;

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A reply: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        static Reply json(JSONObject o) {
            return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
        }

        static Reply html(String s) {
            return new Reply(200, "text/html; charset=utf-8", s.getBytes(UTF8));
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        addQuery(r.p, ex.getRequestURI().getRawQuery());
        r.body = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype == null) ctype = "";
        String lc = ctype.toLowerCase();
        if (r.body.length > 0) {
            if (lc.startsWith("application/x-www-form-urlencoded")) {
                addQuery(r.p, new String(r.body, UTF8));
            } else if (lc.startsWith("multipart/")) {
                multipart(r, ctype);
            } else if (!lc.startsWith("application/json") && !lc.startsWith("text/")) {
                r.file = r.body;   // octet-stream upload: params are in the query
            }
        }
        return r;
    }

    static void addQuery(Map<String, String> m, String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;   // the work-card client appends values without encoding them
        }
    }

    /** Splits a multipart body: text fields go to params, the first file part to r.file. */
    static void multipart(Req r, String ctype) {
        int bi = ctype.indexOf("boundary=");
        if (bi < 0) return;
        String boundary = ctype.substring(bi + 9).trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        if (boundary.startsWith("\"")) boundary = boundary.replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int next = indexOf(b, delim, start);
            if (next < 0) next = b.length;
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(UTF8), start);
            if (hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(b, start, hdrEnd - start, UTF8);
            int dataStart = hdrEnd + 4;
            int dataEnd = next;
            if (dataEnd - 2 >= dataStart && b[dataEnd - 2] == '\r' && b[dataEnd - 1] == '\n') dataEnd -= 2;
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(b, dataStart, data, 0, data.length);
            String name = attr(headers, "name");
            String filename = attr(headers, "filename");
            if (filename != null) {
                if (r.file == null) {
                    r.file = data;
                    r.fileName = filename;
                }
            } else if (name != null) {
                r.p.put(name, new String(data, UTF8));
            }
            pos = next < b.length ? next : -1;
        }
    }

    private static String attr(String headers, String key) {
        String k = " " + key + "=\"";
        int i = headers.indexOf(k);
        if (i < 0) k = ";" + key + "=\"";
        i = headers.indexOf(k);
        if (i < 0) return null;
        int e = headers.indexOf('"', i + k.length());
        return e < 0 ? null : headers.substring(i + k.length(), e);
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.data.length == 0 ? -1 : r.data.length);
        OutputStream os = ex.getResponseBody();
        if (r.data.length > 0) os.write(r.data);
        os.close();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private Http() {
    }
}
