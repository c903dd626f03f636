// Stand-in for the app's update server (https://updates.example/v1/public, see T6Updater), which
// cannot be had here; run as its own process: java UpdateServer.java <folder> <keystore.p12> [port]
// Serves <folder>/version.json, asset/<tag>/<asset>, kennel/kennel.json, kennel/asset/<asset>
// over HTTPS on 127.0.0.1 (keystore password changeit), with "Range: bytes=N-" answered by 206.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class UpdateServer {
    static final String PREFIX = "/v1/public/";

    public static void main(String[] a) throws Exception {
        Path root = Paths.get(a[0]);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = a.length > 2 ? Integer.parseInt(a[2]) : 443;
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", x -> serve(root, x));
        s.start();
        System.out.println("update server: https://127.0.0.1:" + port + PREFIX + " from " + root);
    }

    static void serve(Path root, HttpExchange x) throws IOException {
        try (x) {
            String raw = x.getRequestURI().getRawPath();
            String rel = raw.startsWith(PREFIX) ? raw.substring(PREFIX.length()) : "";
            // the four routes T6Updater uses; each raw segment is decoded on its own (Uri.encode)
            Path f = rel.matches("version\\.json|asset/[^/]+/[^/]+|kennel/kennel\\.json|kennel/asset/[^/]+")
                    ? root : null;
            if (f != null) for (String p : rel.split("/")) f = f.resolve(URLDecoder.decode(p, StandardCharsets.UTF_8));
            String range = x.getRequestHeaders().getFirst("Range");
            System.out.println(x.getRequestMethod() + " " + raw + (range == null ? "" : " " + range));
            if (f == null || !Files.isRegularFile(f)) { x.sendResponseHeaders(404, -1); return; }
            long len = Files.size(f), from = 0;
            int code = 200;
            // T6Updater resumes with "bytes=<have>-" only; other Range forms are ignored (200)
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
                if (from >= len) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            }
            x.sendResponseHeaders(code, len - from == 0 ? -1 : len - from);
            try (InputStream in = Files.newInputStream(f)) {
                in.skipNBytes(from);
                in.transferTo(x.getResponseBody());
            }
        }
    }
}
