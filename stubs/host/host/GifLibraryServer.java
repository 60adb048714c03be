// Stand-in for the GIF library server (host part): serves the .gif files of a folder on loopback under
// /GifMaker/gif/<name>, with Content-Length, for the app's library setting to point at.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GifLibraryServer {
    private static final String PATH = "/GifMaker/gif";
    private final HttpServer server;

    public GifLibraryServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH + "/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(PATH.length() + 1));
            if (!file.isFile() || !file.getName().endsWith(".gif")
                    || !file.getParentFile().getCanonicalFile().equals(folder.getCanonicalFile())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/gif");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL that the app's library setting takes: files are at baseUrl + "/<n>.gif". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
