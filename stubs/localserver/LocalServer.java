package localserver;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in for the SDK's own server, run in-process on 127.0.0.1 (port 0) by the example and the
 * tests. It keeps everything in memory: the apps it knows, the receipts it has seen and every
 * request it received, and computes each reply from the request.
 * Protocol: POST to "/" with the GET values (appId and action among them) in the query and the
 * POST values as a JSON body; the reply is one JSON object with "action".
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Function<MRGSMap, MRGSMap>> actions = new HashMap<>();
    private final Map<String, App> apps = new HashMap<>();
    private final Set<String> seenTransactions = new HashSet<>();
    private final List<MRGSMap> received = new ArrayList<>();
    public final SupportApi support;
    public final GraphApi graph;
    /** The MyGames OAuth host. */
    public final MyGamesOAuth myGames;
    /** The MyGames store. */
    public final MyGamesBillingApi myGamesBilling;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        graph = new GraphApi(this);
        myGames = new MyGamesOAuth(this);
        myGamesBilling = new MyGamesBillingApi(this);
        on("event_metrics_add", request -> reply(request));
        on("BankCheckReceipt", this::checkReceipt);
        on("BankFinishReceipt", request -> reply(request));
        on("payLog", request -> reply(request));
        on("checkIntegration", this::checkIntegration);
        on("remoteConfig", request -> reply(request, "config", app(request).config));
        for (String social : new String[]{"socialLogin", "socialUserInfo", "socialFriends", "socialInvite"}) {
            on(social, request -> reply(request));
        }
        support = new SupportApi(this);
    }

    public static LocalServer start() throws IOException {
        LocalServer localServer = new LocalServer();
        localServer.server.start();
        return localServer;
    }

    /**
     * The address to give MRGServiceParams.setServerUrl.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Makes an app known, as the server's dashboard would.
     *
     * @param platform          the platform it is set up for (MRGSPlatform's name)
     * @param hasPaymentsSecret whether its store's payments secret is set
     * @param config            its remote config
     */
    public synchronized void addApp(String appId, String platform, boolean hasPaymentsSecret, MRGSMap config) {
        apps.put(appId, new App(platform, hasPaymentsSecret, config));
    }

    /**
     * Serves another action: the function turns a request {appId, GET, POST} into the reply.
     */
    public synchronized void on(String action, Function<MRGSMap, MRGSMap> handler) {
        actions.put(action, handler);
    }

    /**
     * Serves the paths under this prefix (beside the actions at "/"), as the other hosts the SDK calls.
     */
    public void path(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    /**
     * Every request received with this action, in order: {appId, GET, POST}.
     */
    public synchronized List<MRGSMap> received(String action) {
        List<MRGSMap> result = new ArrayList<>();
        for (MRGSMap request : received) {
            if (action.equals(request.getFromPath("GET", "action"))) {
                result.add(request);
            }
        }
        return result;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        MRGSMap get = new MRGSMap();
        get.putAll(parse(exchange.getRequestURI().getRawQuery()));
        MRGSMap post = MRGSJson.mapWithString(read(exchange.getRequestBody()));
        MRGSMap request = new MRGSMap("GET", get);
        request.put("POST", post == null ? new MRGSMap() : post);
        request.put("appId", get.get("appId"));
        MRGSMap reply;
        synchronized (this) {
            received.add(request);
            Function<MRGSMap, MRGSMap> handler = actions.get(String.valueOf(get.get("action")));
            reply = handler == null ? reply(request, "errorText", "unknown action") : handler.apply(request);
        }
        sendJson(exchange, 200, reply);
    }

    /**
     * The parameters of a query or a form body, their names and values decoded.
     */
    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int status, MRGSMap body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.asJsonString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new transaction id answers status 0 (first validation), one seen before status 1; a receipt
     * without a transaction id, or with empty receipt text, can't be read and answers errorText.
     */
    private MRGSMap checkReceipt(MRGSMap request) {
        MRGSMap post = (MRGSMap) request.get("POST");
        Object transactionId = post.get("transactionId");
        if (transactionId == null || "".equals(post.get("transactionReceipt"))) {
            MRGSMap reply = reply(request, "errorText", "the receipt can't be read");
            reply.put("sq", post.get("productSku"));
            return reply;
        }
        boolean firstValidation = seenTransactions.add(transactionId.toString());
        MRGSMap reply = reply(request, "sq", post.get("productSku"));
        reply.put("response", post);
        reply.put("status", firstValidation ? 0 : 1);
        reply.put("isFirstClientValidation", firstValidation);
        return reply;
    }

    private MRGSMap checkIntegration(MRGSMap request) {
        App app = app(request);
        MRGSMap post = (MRGSMap) request.get("POST");
        MRGSMap reply = reply(request, "ivalid_platform", app.platform.equals(post.get("platform")) ? 0 : 1);
        reply.put("empty_payments_secret", Integer.valueOf(1).equals(post.get("is_using_mrgs_bank")) && !app.hasPaymentsSecret ? 1 : 0);
        // No app here has a notifications certificate.
        reply.put("empty_notifications_certificate", post.get("is_using_mrgs_notifications"));
        return reply;
    }

    private App app(MRGSMap request) {
        App app = apps.get(String.valueOf(request.get("appId")));
        return app != null ? app : new App("", false, new MRGSMap());
    }

    private static MRGSMap reply(MRGSMap request) {
        return new MRGSMap("action", request.getFromPath("GET", "action"));
    }

    private static MRGSMap reply(MRGSMap request, String key, Object value) {
        MRGSMap reply = reply(request);
        reply.put(key, value);
        return reply;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static final class App {
        final String platform;
        final boolean hasPaymentsSecret;
        final MRGSMap config;

        App(String platform, boolean hasPaymentsSecret, MRGSMap config) {
            this.platform = platform;
            this.hasPaymentsSecret = hasPaymentsSecret;
            this.config = config;
        }
    }
}
