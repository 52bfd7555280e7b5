/*
 * Stand-in for the Voxel ad server and its stream machines that com.belriza.api.ApiClient,
 * com.belriza.sdk.AssetManager and the vxlnative stand-in talk to. Local HTTP on 127.0.0.1 on a
 * free port (point the SDK at it with useForSdk(): system property voxel.api_url = baseUrl()),
 * plus one TCP stream port on 127.0.0.1.
 *  - POST init, ad, session, event, latency, session/metrics: JSON in, JSON out. Campaigns are
 *    built from the asked id (any id > 0 exists unless a test refuses it); the init reply names
 *    this server's own port as the test machine; a session points at the stream port.
 *  - GET assets/*.png, creative/<id>/<type>.png, icon/<id>.png: plain placeholder images.
 *  - Stream: reads the connection line, answers the stream size (the asked width and height, or
 *    720x1280), records every further line, and closes on {"action":"close"}.
 * Every request is recorded for the tests to read. Failures happen only where a test sets one
 * (refuseCampaign, refuseSessions).
 */
package com.belriza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoxelAdServer {

    /** One recorded request: its path and JSON body (null for a GET). */
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ServerSocket streamSocket;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<String> streamLines = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Long, JSONObject> campaignSettings = new ConcurrentHashMap<Long, JSONObject>();
    private final Set<Long> refused = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextSession = new AtomicLong(1);
    private final AtomicLong nextCampaign = new AtomicLong(9001);
    private volatile boolean closed;
    private volatile boolean refuseSessions;

    public VoxelAdServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        streamSocket = new ServerSocket(0, 8, local);
        server = HttpServer.create(new InetSocketAddress(local, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        Thread acceptor = new Thread("voxel-stream-server") {
            @Override
            public void run() {
                acceptStreams();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the SDK at this server. */
    public VoxelAdServer useForSdk() {
        System.setProperty("voxel.api_url", baseUrl());
        System.clearProperty("voxel.asset_url");
        return this;
    }

    /** Sets a field of the campaign with this id, e.g. ("preroll_type", 1). */
    public void setCampaign(long id, String key, Object value) {
        try {
            campaignSettings.computeIfAbsent(id, k -> new JSONObject()).put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** From now on the ad request for this id is answered 404. */
    public void refuseCampaign(long id) {
        refused.add(id);
    }

    /** From now on every session request is answered 503 (no machine free). */
    public void refuseSessions() {
        refuseSessions = true;
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public List<String> streamLines() {
        synchronized (streamLines) {
            return new ArrayList<String>(streamLines);
        }
    }

    public void stop() {
        closed = true;
        server.stop(0);
        try {
            streamSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("GET".equals(exchange.getRequestMethod())) {
            requests.add(new Request(path, null));
            image(exchange, path);
            return;
        }
        JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        requests.add(new Request(path, body));
        JSONObject reply = new JSONObject();
        int status = 200;
        switch (path) {
            case "init":
                reply.put("enabled", true);
                reply.put("fetch_ads", true);
                reply.put("blur_enabled", true);
                reply.put("latency_test", true);
                reply.put("test_machines", new JSONArray().put(new JSONObject()
                        .put("datacenter", "local").put("host", "127.0.0.1").put("port", server.getAddress().getPort())));
                reply.put("campaigns", new JSONArray());
                reply.put("disabled_campaigns", new JSONArray());
                break;
            case "ad": {
                long id = body.optLong("campaign_id", 0);
                if (id == 0) {
                    id = nextCampaign.getAndIncrement();
                }
                if (refused.contains(id)) {
                    status = 404;
                } else {
                    reply = campaign(id);
                }
                break;
            }
            case "session": {
                long id = body.optLong("campaign_id", 0);
                if (id == 0 || refused.contains(id)) {
                    status = 404;
                    break;
                }
                if (refuseSessions) {
                    status = 503;
                    break;
                }
                long session = nextSession.getAndIncrement();
                JSONObject campaign = campaign(id);
                reply.put("session_id", session);
                reply.put("host", "127.0.0.1");
                reply.put("start_port", streamSocket.getLocalPort());
                reply.put("session_token", "session-" + session + "-campaign-" + id);
                reply.put("end_user_id", body.optString("device_id", "user"));
                reply.put("app", campaign.getJSONObject("app"));
                reply.put("campaign", campaign);
                break;
            }
            default:
                // event, latency, session/metrics: recorded, nothing to answer
                break;
        }
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject campaign(long id) throws JSONException {
        String base = baseUrl();
        JSONObject creatives = new JSONObject();
        for (String type : new String[] {"phone_portrait", "phone_landscape"}) {
            boolean portrait = type.endsWith("portrait");
            creatives.put(type, new JSONObject().put("creative_type", type)
                    .put("width", portrait ? 320 : 480).put("height", portrait ? 480 : 320)
                    .put("image_url", base + "creative/" + id + "/" + type + ".png"));
        }
        long appId = id * 10;
        JSONObject app = new JSONObject()
                .put("id", appId)
                .put("bundle_id", "trial.app" + appId)
                .put("name", "Trial App " + appId)
                .put("category", "Puzzle")
                .put("orientation", 0)
                .put("content_aspect", 0.5625)
                .put("rating", 4.5)
                .put("icon", new JSONObject().put("width", 64).put("height", 64)
                        .put("url", base + "icon/" + appId + ".png"));
        JSONObject campaign = new JSONObject()
                .put("campaign_id", id)
                .put("duration", 3)
                .put("close_delay", 0)
                .put("preroll_type", 2)
                .put("postroll_type", 2)
                .put("preroll_close_delay", 0)
                .put("preroll_button", "Play Now")
                .put("preroll_description", "Play Trial App " + appId + " now")
                .put("postroll_overlay_text", "Get it")
                .put("store", "google_play")
                .put("store_id", "trial.app" + appId)
                .put("creatives", creatives)
                .put("app", app);
        JSONObject settings = campaignSettings.get(id);
        if (settings != null) {
            for (java.util.Iterator<String> it = settings.keys(); it.hasNext(); ) {
                String key = it.next();
                campaign.put(key, settings.get(key));
            }
        }
        return campaign;
    }

    /** A placeholder PNG: a solid shape in a colour of its kind, sized from the path. */
    private void image(HttpExchange exchange, String path) throws IOException {
        int width = 64;
        int height = 64;
        Color color;
        if (path.startsWith("creative/")) {
            color = new Color(0x1565C0);
            boolean portrait = path.endsWith("portrait.png");
            width = portrait ? 320 : 480;
            height = portrait ? 480 : 320;
        } else if (path.startsWith("icon/")) {
            color = new Color(0xF9A825);
        } else if (path.startsWith("assets/")) {
            color = new Color(0xC62828);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        if (path.startsWith("assets/")) {
            // close buttons: a filled circle with a white cross
            g.fillOval(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.setStroke(new java.awt.BasicStroke(6));
            g.drawLine(18, 18, width - 18, height - 18);
            g.drawLine(width - 18, 18, 18, height - 18);
        } else {
            g.fillRect(0, 0, width, height);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void acceptStreams() {
        while (!closed) {
            final Socket socket;
            try {
                socket = streamSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread("voxel-stream") {
                @Override
                public void run() {
                    stream(socket);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    private void stream(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line = in.readLine();
            if (line == null) {
                return;
            }
            streamLines.add(line);
            JSONObject start = new JSONObject(line);
            if (!"start".equals(start.optString("action")) || start.optString("session_token", "").isEmpty()) {
                return;
            }
            int width = start.optInt("width", 720);
            int height = start.optInt("height", 1280);
            out.write((new JSONObject().put("width", width).put("height", height) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            while ((line = in.readLine()) != null) {
                streamLines.add(line);
                if ("close".equals(new JSONObject(line).optString("action"))) {
                    break;
                }
            }
        } catch (IOException | JSONException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
