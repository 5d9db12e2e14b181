// A stand-in for the project's release server, which can't be had here: HTTPS on 127.0.0.1:18444
// with the self-signed certificate for ip:127.0.0.1 in stubs/release-server.p12 (password
// changeit). It answers GET /api/v1/public/app-release with the release folder's app-release.json
// and GET /api/v1/public/app-release/android.apk with its android.apk, and 404 for anything else.
// Run from the project's root: java stubs/ReleaseServer.java <release folder>
package pl.alnovo.zamykaczemordy;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    private static final String ROOT = "/api/v1/public/app-release";

    public static HttpsServer start(Path folder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File("stubs/release-server.p12"), password);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18444), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.equals(ROOT) ? "app-release.json" : path.equals(ROOT + "/android.apk") ? "android.apk" : "");
            if (!exchange.getRequestMethod().equals("GET") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(file, output);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " at https://127.0.0.1:18444" + ROOT);
    }
}
