/*
 * Stand-in for the NativeX ad server (tracking, offer wall, balance, rich media services), which
 * can't be had here. A local HTTP server on 127.0.0.1 answers the endpoints the com.nativex code
 * calls, from what each request asks: sessions are opened per call, balances follow what was
 * credited (credit()) and redeemed (a redeem of more than the device holds gets an error message
 * and changes nothing), offers come from a small catalog paged by the request's
 * Start/Stop, clicks are kept for the history. start() points ServerConfig at it through the
 * system property "nativex.server.url". Offer icons are plain coloured squares. Every request is
 * recorded (requests()).
 */
package stubs.nativex;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class NativeXServer
{
    public static final String PROPERTY = "nativex.server.url";

    /** One received call: method, path (with query) and body. */
    public static class Call
    {
        public final String method;
        public final String path;
        public final String body;

        Call(String method, String path, String body)
        {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JsonObject json()
        {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString()
        {
            return method + " " + path + " " + body;
        }
    }

    private static final int CATALOG_SIZE = 3;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<Call> calls = new ArrayList<Call>();
    private final AtomicInteger counter = new AtomicInteger();
    /** Credited, not yet redeemed amounts per currency id: {display name, amount}. */
    private final Map<String, Object[]> credits = new LinkedHashMap<String, Object[]>();
    private final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
    private final List<String> knownDevices = new ArrayList<String>();
    private boolean offerWallEnabled = true;
    /** Replies a test set for the next call whose path contains the key: {status, body}. */
    private final Map<String, Object[]> replyOnce = new LinkedHashMap<String, Object[]>();

    private NativeXServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on a free port and points the SDK at it.
     */
    public static NativeXServer start()
    {
        try
        {
            NativeXServer s = new NativeXServer();
            System.setProperty(PROPERTY, s.baseUrl());
            return s;
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        System.clearProperty(PROPERTY);
        server.stop(0);
    }

    /** Credits an amount of a currency to the device; the next balance call offers it. */
    public synchronized void credit(String currencyId, String displayName, int amount)
    {
        Object[] current = credits.get(currencyId);
        int total = (current == null ? 0 : (Integer) current[1]) + amount;
        credits.put(currencyId, new Object[] { displayName, total });
    }

    /** Whether new sessions have the offer wall enabled (true unless a test sets otherwise). */
    public synchronized void setOfferWallEnabled(boolean enabled)
    {
        offerWallEnabled = enabled;
    }

    /** The next call whose path contains pathPart gets this status and body instead. */
    public synchronized void replyOnce(String pathPart, int status, String body)
    {
        replyOnce.put(pathPart, new Object[] { status, body });
    }

    public synchronized List<Call> requests()
    {
        return new ArrayList<Call>(calls);
    }

    /** The recorded calls whose path contains the given text. */
    public synchronized List<Call> requests(String pathPart)
    {
        List<Call> result = new ArrayList<Call>();
        for (Call call : calls)
        {
            if (call.path.contains(pathPart))
            {
                result.add(call);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().toString().substring(1);
        String method = exchange.getRequestMethod();
        synchronized (this)
        {
            calls.add(new Call(method, path, body));
        }
        if (method.equals("HEAD"))
        {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        Object[] once = null;
        synchronized (this)
        {
            for (String key : replyOnce.keySet())
            {
                if (path.contains(key))
                {
                    once = replyOnce.remove(key);
                    break;
                }
            }
        }
        if (once != null)
        {
            send(exchange, (Integer) once[0], "text/plain", ((String) once[1]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("icons/") && path.endsWith(".png"))
        {
            send(exchange, 200, "image/png", icon(path));
            return;
        }
        Object reply;
        String contentType = "application/json";
        try
        {
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            reply = answer(path, request);
        }
        catch (RuntimeException e)
        {
            reply = null;
        }
        if (reply == null)
        {
            send(exchange, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply instanceof String)
        {
            contentType = ((String) reply).startsWith("<") ? "text/html" : "text/plain";
            send(exchange, 200, contentType, ((String) reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Object answer(String path, JsonObject request)
    {
        String sessionId = string(request, "SessionId");
        if (path.endsWith("MobileTrackingApiRestV1.svc/Session/Get"))
        {
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            String deviceId = string(request, "DeviceId");
            reply.put("SessionId", "session-" + request.get("AppId") + "-" + counter.incrementAndGet());
            reply.put("DeviceId", deviceId != null ? deviceId : "device-" + udidsKey(request));
            reply.put("SdkPerformanceUrl", null);
            reply.put("IsOfferWallEnabled", offerWallEnabled);
            return reply;
        }
        if (path.endsWith("Session/End/Put") || path.endsWith("ActionTaken/Put") || path.endsWith("InAppPurchase/Put"))
        {
            return new LinkedHashMap<String, Object>();
        }
        if (path.endsWith("AppWasRunV2/Put"))
        {
            String device = string(request, "DeviceId") != null ? string(request, "DeviceId") : udidsKey(request);
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("IsNewDevice", !knownDevices.contains(device));
            reply.put("ExternalTrackingTimeout", 7);
            knownDevices.add(device);
            return reply;
        }
        if (path.endsWith("Device/Balance/Available/Get"))
        {
            requireSession(sessionId);
            List<Map<String, Object>> balances = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Object[]> credit : credits.entrySet())
            {
                Map<String, Object> balance = new LinkedHashMap<String, Object>();
                balance.put("Id", credit.getKey());
                balance.put("DisplayName", credit.getValue()[0]);
                balance.put("Amount", String.valueOf(credit.getValue()[1]));
                balances.add(balance);
            }
            Map<String, Object> reply = lists();
            reply.put("Balances", balances);
            reply.put("BalanceDateTime", "/Date(" + System.currentTimeMillis() + ")/");
            return reply;
        }
        if (path.endsWith("Device/Balance/Redeem/Put"))
        {
            requireSession(sessionId);
            Map<String, Object> reply = lists();
            List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
            for (JsonElement element : request.getAsJsonArray("Balances"))
            {
                JsonObject balance = element.getAsJsonObject();
                String id = string(balance, "Id");
                Object[] credit = credits.get(id);
                int amount = Integer.parseInt(string(balance, "Amount"));
                Map<String, Object> message = new LinkedHashMap<String, Object>();
                // Only what the device holds is paid; anything else is refused and left as it is.
                if (credit == null || amount > (Integer) credit[1])
                {
                    message.put("Name", "PaymentError");
                    message.put("Text", "The device holds no " + amount + " of " + id);
                    messages.add(message);
                    continue;
                }
                int left = (Integer) credit[1] - amount;
                if (left > 0)
                {
                    credits.put(id, new Object[] { credit[0], left });
                }
                else
                {
                    credits.remove(id);
                }
                message.put("Name", "PaymentSuccess");
                message.put("Text", "You earned " + amount + " " + credit[0]);
                messages.add(message);
            }
            reply.put("Messages", messages);
            reply.put("ReceiptId", "receipt-" + counter.incrementAndGet());
            return reply;
        }
        if (path.endsWith("AfppApiRestV1.svc/Offer/Qualified/Get"))
        {
            requireSession(sessionId);
            int start = request.has("Start") ? request.get("Start").getAsInt() : 0;
            int stop = Math.min(request.has("Stop") ? request.get("Stop").getAsInt() : CATALOG_SIZE, CATALOG_SIZE);
            List<Map<String, Object>> offers = new ArrayList<Map<String, Object>>();
            for (int i = start; i < stop; i++)
            {
                offers.add(offer(i));
            }
            Map<String, Object> reply = lists();
            reply.put("Offers", offers);
            reply.put("TotalOfferCount", String.valueOf(CATALOG_SIZE));
            return reply;
        }
        if (path.endsWith("Offer/Featured/Get"))
        {
            requireSession(sessionId);
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("OfferFull", offer(0));
            return reply;
        }
        if (path.endsWith("Device/Offer/History/Get"))
        {
            requireSession(sessionId);
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("OfferHistories", new ArrayList<Map<String, Object>>(history));
            reply.put("TotalOfferCount", history.size());
            return reply;
        }
        if (path.endsWith("AfppApiRestV1.svc/Device/Offer/Click/Put") || path.endsWith("MaapApiRestV1.svc/Device/Offer/Click/Put"))
        {
            requireSession(sessionId);
            long offerId = request.get("OfferId").getAsLong();
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("Id", offerId);
            entry.put("Status", "Pending");
            entry.put("RedirectUrl", market(offerId));
            entry.put("DisplayName", "Offer " + offerId);
            entry.put("Reward", "10");
            entry.put("Date", "/Date(" + System.currentTimeMillis() + ")/");
            history.add(entry);
            Map<String, Object> reply = lists();
            reply.put(path.startsWith("PublicServices/Afpp") ? "RedirectURL" : "RedirectUrl", market(offerId));
            return reply;
        }
        if (path.endsWith("CtaApiRestV1.svc/Offer/Qualified/Get"))
        {
            requireSession(sessionId);
            long parent = request.get("OfferId").getAsLong();
            List<Map<String, Object>> offers = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < CATALOG_SIZE; i++)
            {
                if (1000 + i != parent)
                {
                    Map<String, Object> cta = new LinkedHashMap<String, Object>();
                    cta.put("OfferId", 1000 + i);
                    cta.put("ParentOfferId", parent);
                    cta.put("DisplayName", "Offer " + (1000 + i));
                    cta.put("ShortMessage", "Install Offer " + (1000 + i));
                    cta.put("SmallIconUrl", baseUrl() + "icons/" + (1000 + i) + ".png");
                    offers.add(cta);
                }
            }
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("Offers", offers);
            return reply;
        }
        if (path.endsWith("CtaApiRestV1.svc/Device/Offer/Click/Put"))
        {
            requireSession(sessionId);
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("RedirectUrl", market(request.get("OfferId").getAsLong()));
            return reply;
        }
        if (path.endsWith("MaapApiRestV1.svc/Offer/Featured/Get"))
        {
            requireSession(sessionId);
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("OfferFull", offer(CATALOG_SIZE - 1));
            return reply;
        }
        if (path.startsWith("Richmedia/TrackUrlRiderect") || path.startsWith("Richmedia/TrackVideo"))
        {
            return string(request, "OfferId") != null ? "SUCCESS" : "FAILED";
        }
        if (path.startsWith("Richmedia/Interstitial/Get"))
        {
            String placement = string(request, "Placement");
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("OfferId", String.valueOf(2000 + Math.abs(placement.hashCode() % 1000)));
            reply.put("Html", "<html><body><h1>" + placement + "</h1></body></html>");
            reply.put("Url", null);
            return reply;
        }
        if (path.startsWith("action/"))
        {
            return "{}";
        }
        if (path.startsWith("Afpp?") || path.startsWith("Maap?"))
        {
            return "<html><body>Offer wall " + path + "</body></html>";
        }
        return null;
    }

    private Map<String, Object> offer(int index)
    {
        long id = 1000 + index;
        Map<String, Object> currency = new LinkedHashMap<String, Object>();
        currency.put("Id", "coins");
        currency.put("DisplayName", "Coins");
        currency.put("IsDefault", true);
        currency.put("Amount", String.valueOf(10 * (index + 1)));
        List<Map<String, Object>> currencies = new ArrayList<Map<String, Object>>();
        currencies.add(currency);
        Map<String, Object> offer = new LinkedHashMap<String, Object>();
        offer.put("Id", id);
        offer.put("DisplayName", "Offer " + id);
        offer.put("Description", "Install and open Offer " + id);
        offer.put("SmallIconUrl", baseUrl() + "icons/" + id + ".png");
        offer.put("PublisherCurrencies", currencies);
        return offer;
    }

    /** A plain 48x48 square, its colour taken from the icon's name. */
    private static byte[] icon(String path) throws IOException
    {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x808080 ^ (path.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String market(long offerId)
    {
        return "market://details?id=example.offer" + offerId;
    }

    private static Map<String, Object> lists()
    {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("Messages", new ArrayList<Object>());
        reply.put("Violations", new ArrayList<Object>());
        return reply;
    }

    private static void requireSession(String sessionId)
    {
        if (sessionId == null)
        {
            throw new IllegalArgumentException("no session");
        }
    }

    private static String udidsKey(JsonObject request)
    {
        JsonElement udids = request.get("UDIDs");
        return Integer.toHexString(udids == null ? 0 : udids.toString().hashCode());
    }

    private static String string(JsonObject object, String key)
    {
        JsonElement value = object.get(key);
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
