/*
 * Stand-in for the app's back end (the *.driverapp.example hosts in data/Constants): a small
 * HTTP server on 127.0.0.1, behind a proxy that answers CONNECT and speaks TLS to the app. The
 * app reaches it through the JVM's https.proxyHost/https.proxyPort, which useProxy() sets, so the
 * URLs in the code stay as they are; useProxy() also makes the JVM trust the server's
 * certificate, which keytool makes for the hosts. It keeps what it is sent and answers from what it holds.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class BackEnd {

    /** reported points: lng, lat, type, driver_id, order_id */
    public final List<Map<String, String>> points = new CopyOnWriteArrayList<Map<String, String>>();
    /** reported devices: alias, driver_id */
    public final List<Map<String, String>> devices = new CopyOnWriteArrayList<Map<String, String>>();
    /** uploaded form fields, with the file's name under "filename" and its size under "size" */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<Map<String, String>>();
    /** driver id to the order given to that driver */
    public final Map<String, String> orders = new ConcurrentHashMap<String, String>();

    private static SSLContext tls;

    private final HttpServer server;
    private final ServerSocket proxy;
    private String offeredVersion;
    private String describe;
    private boolean mustUpdate;
    private byte[] apk;

    public BackEnd() throws IOException {
        tls();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** points this JVM's HTTPS at the server */
    public BackEnd useProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return this;
    }

    /** a key and certificate for the hosts, made once per run */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = new File(System.getProperty("java.io.tmpdir"), "backend-" + ProcessHandle.current().pid() + ".p12");
            char[] password = "backend".toCharArray();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "backend", "-alias", "backend",
                        "-keyalg", "EC", "-validity", "2", "-dname", "CN=driverapp.example", "-ext",
                        "SAN=dns:driver.driverapp.example,dns:admin.driverapp.example,dns:img.driverapp.example,dns:backstage.driverapp.example")
                        .redirectErrorStream(true).start();
                readAll(keytool.getInputStream());
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
                try (InputStream in = new FileInputStream(store)) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keys.init(keyStore, password);
                TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                trust.init(keyStore);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
            }
        }
        return tls;
    }

    /** answers CONNECT: TLS with the client, the plain server behind it */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), false);
            secure.setUseClientMode(false);
            InputStream request = secure.getInputStream();
            Thread up = new Thread(() -> pipe(request, target));
            up.start();
            pipe(target.getInputStream(), secure);
            up.join();
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try (Socket out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    public void offerVersion(String version, String describe, boolean mustUpdate, byte[] apk) {
        this.offeredVersion = version;
        this.describe = describe;
        this.mustUpdate = mustUpdate;
        this.apk = apk;
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            switch (host + path) {
                case "driver.driverapp.example/site/point":
                    points.add(query);
                    reply(exchange, 200, "{\"status\":1}");
                    break;
                case "admin.driverapp.example/api/getdriverdevice":
                    devices.add(query);
                    reply(exchange, 200, "{\"status\":1}");
                    break;
                case "admin.driverapp.example/api/getDriverOrder": {
                    String order = orders.get(String.valueOf(query.get("driver_id")));
                    reply(exchange, 200, new JSONObject().put("order", order == null ? "" : order).toString());
                    break;
                }
                case "img.driverapp.example/uploadImg.php":
                    upload(exchange, body);
                    break;
                case "backstage.driverapp.example/api/updateApp":
                    reply(exchange, 200, offeredVersion == null ? "{}" : new JSONObject().put("appversion", new JSONObject()
                            .put("version", offeredVersion).put("describe", describe).put("mustupdate", mustUpdate)
                            .put("downloadurl", "https://backstage.driverapp.example/download/driver.apk")).toString());
                    break;
                case "backstage.driverapp.example/download/driver.apk":
                    if (apk == null) {
                        reply(exchange, 404, "");
                    } else {
                        exchange.sendResponseHeaders(200, apk.length);
                        exchange.getResponseBody().write(apk);
                        exchange.close();
                    }
                    break;
                default:
                    reply(exchange, 404, "");
            }
        } catch (JSONException e) {
            reply(exchange, 500, "");
        }
    }

    /** multipart/form-data: keeps the fields and the file; without a file the answer fails */
    private void upload(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        Map<String, String> fields = new HashMap<String, String>();
        if (at >= 0) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + contentType.substring(at + 9))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    fields.put("filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                    fields.put("size", String.valueOf(value.length()));
                } else {
                    fields.put(name, value);
                }
            }
        }
        if (!fields.containsKey("filename") || "0".equals(fields.get("size"))) {
            reply(exchange, 200, "{\"success\":false,\"msg\":\"no file\"}");
            return;
        }
        uploads.add(fields);
        reply(exchange, 200, new JSONObject().put("success", true)
                .put("url", "https://img.driverapp.example/upload/" + fields.get("filename")).toString());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        exchange.close();
    }
}
