// Stand-in for the update server behind https://northlight-gallery.example/downloads/: a small HTTPS
// server on this machine that serves the files of a downloads folder at their paths under /downloads/
// (manifest.json, APKs) and answers 404 for what is not there. Its certificate for
// northlight-gallery.example is in the keystore that the build makes with keytool (target/northlight.p12).
// Start: java stubs/update-server/updateserver/UpdateServer.java <downloads folder> [keystore] [port]
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final String PASSWORD = "northlight";

    public static HttpsServer start(Path folder, Path keystore, int port) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "target/northlight.p12"),
            args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("Serving " + args[0] + " at https://northlight-gallery.example/downloads/");
    }
}
