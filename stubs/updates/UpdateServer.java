package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update service at https://updates.example/updates/, which can't be had here:
 * HTTPS on this machine's loopback, port 443 (the app's origin check allows no port), serving
 * GET /updates/<path> from a folder. The hosts file beside it sends updates.example here, and its
 * certificate (stubs/updates.p12, also the JVM's trust store in the build) names that host.
 */
public final class UpdateServer implements AutoCloseable {
    private static final char[] PASSWORD = "updates".toCharArray();
    private final HttpsServer server;

    public UpdateServer(Path folder) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/updates.p12")) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/updates/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(9)).normalize();
            // Only files inside the folder are served; anything else is 404.
            if (exchange.getRequestMethod().equals("GET") && file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            } else exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @Override public void close() { server.stop(0); }
}
