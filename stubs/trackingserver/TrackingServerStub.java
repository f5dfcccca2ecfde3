// Stand-in for the tracking server, which can't be had here: it serves the two calls that
// TrackingService makes, from a session state file that it reads again on each request.
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state file holds "session" (the value of the session cookie it accepts), "waybillId",
 * "identity" and "tracking". Start: TrackingServerStub PORT STATE_FILE.
 */
public final class TrackingServerStub {
    private final HttpServer server;
    private final Path stateFile;
    private final List<JSONObject> points = new CopyOnWriteArrayList<>();

    public TrackingServerStub(int port, Path stateFile) throws IOException {
        this.stateFile = stateFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/mobile-location/session", this::session);
        server.createContext("/api/mobile-location/positions", this::positions);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new TrackingServerStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("tracking server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    /** The points accepted so far, in arrival order. */
    public List<JSONObject> points() {
        return points;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject state() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8));
    }

    /**
     * The state, when the request carries the session cookie that it names; otherwise answers
     * 401 (500 for an unreadable state file) and gives null.
     */
    private JSONObject signedInState(HttpExchange exchange) throws IOException {
        JSONObject state;
        try {
            state = state();
        } catch (JSONException e) {
            answer(exchange, 500, "{\"error\":\"bad state file\"}");
            return null;
        }
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";")) {
            if (pair.trim().equals("session=" + state.optString("session"))) return state;
        }
        answer(exchange, 401, "{\"error\":\"unauthenticated\"}");
        return null;
    }

    private void session(HttpExchange exchange) throws IOException {
        JSONObject state = signedInState(exchange);
        if (state == null) return;
        state.remove("session");
        answer(exchange, 200, state.toString());
    }

    private void positions(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        JSONObject state = signedInState(exchange);
        if (state == null) return;
        String waybillId;
        List<JSONObject> batch = new ArrayList<>();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray items = request.getJSONArray("points");
            for (int i = 0; i < items.length(); i++) batch.add(items.getJSONObject(i));
            request.getJSONObject("deviceStatus");
            if (!(request.get("waybillId") instanceof String)) throw new JSONException("waybillId is no string");
            waybillId = request.getString("waybillId");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        if (!waybillId.equals(state.optString("waybillId", ""))) {
            answer(exchange, 409, "{\"error\":\"not the current waybill\"}");
            return;
        }
        for (JSONObject point : batch) System.out.println("point " + waybillId + " " + point);
        points.addAll(batch);
        answer(exchange, 200, "{\"accepted\":" + batch.size() + "}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
