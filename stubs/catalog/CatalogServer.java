/*
 * Stand-in for the app's music catalogue and track host, which can't be had here: an HTTPS server
 * on this machine that lists the audio files of a folder ("Artist - Title.wav") in the catalogue
 * JSON that JsonUtil.getMusics reads, {"response":{"items":[{"artist":..,"title":..,"url":..}]}},
 * and serves each file at its url. Its certificate is the self-signed one that the build makes
 * (target/stub.jks); the JVM that runs the app trusts it through javax.net.ssl.trustStore.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer {

    private final HttpsServer server;
    private final File folder;

    public CatalogServer(File folder, int port, File keyStore, String password) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/catalogo", this::catalogue);
        server.createContext("/musicas/", this::track);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The listing is made anew for each request and sent chunked, with no length. */
    private void catalogue(HttpExchange exchange) throws IOException {
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/musicas/";
        StringBuilder items = new StringBuilder();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dash = name.indexOf(" - ");
            int dot = name.lastIndexOf('.');
            if (dash < 0 || dot < dash) {
                continue;
            }
            items.append(items.length() == 0 ? "" : ",")
                    .append("{\"artist\":").append(quote(name.substring(0, dash)))
                    .append(",\"title\":").append(quote(name.substring(dash + 3, dot)))
                    .append(",\"url\":").append(quote(base + URLEncoder.encode(name, "UTF-8").replace("+", "%20")))
                    .append('}');
        }
        byte[] body = ("{\"response\":{\"items\":[" + items + "]}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/musicas/".length()), "UTF-8");
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Arguments: the folder of audio files, the port, the key store and its password. */
    public static void main(String[] args) throws Exception {
        new CatalogServer(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3]);
        System.out.println("Catalogue on https://localhost:" + args[1] + "/catalogo");
    }
}
