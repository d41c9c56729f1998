// Stand-in for the local device API of an Amino player (http://localhost:8090/api/v2/...), which
// the app's AminoDevice helper calls. Answers the MAC address and serial number it is started with,
// and keeps and prints the state the commands change (screen, muted, last snapshot and install).
// Start: mvn -q exec:java -Dexec.mainClass=stubs.AminoApiServer -Dexec.args="[port] [macAddress] [serialNumber]"
// (defaults: 8090 00:11:22:33:44:55 AMINO0001). Listens on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AminoApiServer {
    static String macAddress, serialNumber, screen = "on", lastInstall = "", lastSnapshot = "";
    static boolean muted;
    static int reboots;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        macAddress = args.length > 1 ? args[1] : "00:11:22:33:44:55";
        serialNumber = args.length > 2 ? args[2] : "AMINO0001";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", AminoApiServer::handle);
        server.start();
        System.out.println("Amino API stand-in on http://127.0.0.1:" + port + "/api/v2/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring("/api/v2".length());
        String query = ex.getRequestURI().getQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "{}";
        synchronized (AminoApiServer.class) {
            String route = method + " " + path;
            if (route.equals("GET /device/macAddress")) {
                answer = "{\"macAddress\": \"" + macAddress + "\"}";
            } else if (route.equals("GET /device/serialNumber")) {
                answer = "{\"serialNumber\": \"" + serialNumber + "\"}";
            } else if (route.equals("POST /device/reboot")) {
                reboots++;
            } else if (route.equals("POST /device/screenOff")) {
                screen = "off";
            } else if (route.equals("POST /device/screenOn")) {
                screen = "on";
            } else if (route.equals("POST /device/takeSnapshot")) {
                lastSnapshot = new java.util.Date().toString();
            } else if (route.equals("PUT /device/mute")) {
                muted = body.replace(" ", "").contains("\"mute\":true");
            } else if (route.equals("PUT /app/installPackage") && query != null && query.startsWith("fileUri=")) {
                lastInstall = query.substring("fileUri=".length()) + " " + body;
            } else {
                send(ex, 404, "{\"error\": \"not found\"}");
                return;
            }
            if (!method.equals("GET"))
                System.out.println(route + " -> screen=" + screen + " muted=" + muted + " reboots=" + reboots
                        + " lastSnapshot=" + lastSnapshot + " lastInstall=" + lastInstall);
        }
        send(ex, 200, answer);
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
