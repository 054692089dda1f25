// Stand-in for the servers the app talks to, which can't be had here: the auth server (login,
// registration and the credentials check, over https), the picture upload endpoint (https) and the
// MDS that takes finished exercises. One store of users serves both auth URLs. The names the app
// uses reach it through stubs/hosts. Run: java stubs/StubServer.java DIR MDS_USER MDS_PASSWORD
// (stubs/start.sh does that); DIR holds the https key store and what is uploaded.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Map<String, String> users = new ConcurrentHashMap<>();
    static Path dir;
    static String mdsUser, mdsPassword;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[0]);
        mdsUser = args[1];
        mdsPassword = args[2];
        Files.createDirectories(dir.resolve("uploads"));
        Files.createDirectories(dir.resolve("mds"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServer::handle);
        http.start();

        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("stub.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.start();
        System.out.println("stub servers on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        boolean secure = ex instanceof HttpsExchange;
        String reply;
        int code = 200;
        try {
            if (path.equals("/request/android_auth.php") && secure) {
                reply = androidAuth(form(body));
            } else if (path.equals("/ftp/auth.php") && secure) {
                reply = "{\"authUser\":" + check(form(body)) + "}";
            } else if (path.equals("/ftp/upload.php") && secure) {
                reply = upload(contentType, body);
            } else if (path.startsWith("/mds/")) {
                reply = mds(form(body));
            } else {
                code = 404;
                reply = "not found: " + path;
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = "bad request: " + e.getMessage();
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** authUser: 1 a match, 2 unknown email, 0 wrong password. registerUser: 1 stored, 0 email taken. */
    static String androidAuth(Map<String, String> form) {
        String email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
        switch (form.getOrDefault("requestType", "")) {
        case "authUser":
            int status = check(form);
            return "{\"authCode\":" + (status == 1 ? 1 : status == 3 ? 2 : 0) + "}";
        case "registerUser":
            boolean stored = !email.isEmpty() && users.putIfAbsent(email, password) == null;
            return "{\"registerCode\":" + (stored ? 1 : 0) + ",\"registerMessage\":\""
                    + (stored ? "registered" : "email taken") + "\"}";
        default:
            throw new IllegalArgumentException("unknown requestType");
        }
    }

    /** 1 valid, 2 wrong password, 3 unknown email. */
    static int check(Map<String, String> form) {
        String known = users.get(form.getOrDefault("email", ""));
        return known == null ? 3 : known.equals(form.get("password")) ? 1 : 2;
    }

    /** Stores the posted picture under its posted name. */
    static String upload(String contentType, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(contentType, body);
        String name = new String(parts.get("name"), StandardCharsets.UTF_8);
        Path file = dir.resolve("uploads").resolve(Path.of(name).getFileName());
        Files.write(file, parts.get("pic"));
        return "Stored " + file.getFileName() + " (" + parts.get("pic").length + " bytes)";
    }

    /** Checks the MDS account, then stores the exercise. */
    static String mds(Map<String, String> form) throws IOException {
        if (!mdsUser.equals(form.get("username")) || !mdsPassword.equals(form.get("password"))) {
            return "{\"status\":\"FAILURE\",\"code\":\"401\",\"data\":\"wrong MDS account\"}";
        }
        String name = form.getOrDefault("phone", "") + "-" + form.getOrDefault("savedproc_id", "") + ".json";
        Files.writeString(dir.resolve("mds").resolve(Path.of(name).getFileName()), form.getOrDefault("procedure", ""));
        return "{\"status\":\"SUCCESS\",\"code\":\"200\",\"data\":\"" + name + "\"}";
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))
                .getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int end = indexOf(body, boundary, headersStart);
            if (end < 0) {
                break;
            }
            byte[] crlf2 = { '\r', '\n', '\r', '\n' };
            int headersEnd = indexOf(body, crlf2, headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, end - 2 - (headersEnd + 4));
            parts.put(name, content.toByteArray());
            start = end;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
