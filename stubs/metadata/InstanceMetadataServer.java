/*
 * Stand-in for the instance-metadata endpoint, which can't be had here. It listens on loopback
 * and answers GET /latest/meta-data/instance-id with the given id, and 404 to any other path.
 * Start it with: java stubs/metadata/InstanceMetadataServer.java PORT ID
 */
package metadata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class InstanceMetadataServer {
    public static final String PATH = "/latest/meta-data/instance-id";

    public static HttpServer start(int port, String instanceId) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = instanceId.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
