package localserver;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MyGames store, served by LocalServer under billing/ of the MyGames host
 * (MyGamesOAuth's getHost()). The buyer is the MyGames user whose access token it is (for the payment
 * page, its access_token parameter), as the same LocalServer's MyGamesOAuth knows it; a token unknown
 * there or expired is answered 401. The run gives the catalogue ({@link #addProduct}); orders live in
 * memory: products (GET, ids=a,b: the catalogue's products among them), pay (the payment page:
 * unpaid, it only shows the product, and the user closes it; after a test's own
 * {@link #payNextPurchase()} the user pays, and it redirects to redirect_uri with the order_id),
 * purchases (GET: the buyer's orders not consumed) and consume (POST order_id: a consumable's order
 * is no longer owned).
 */
public final class MyGamesBillingApi {
    private static final String PREFIX = "/mygames/oauth2/billing/";

    private final Map<String, MRGSMap> catalog = new HashMap<>();
    private final Map<String, MRGSMap> orders = new LinkedHashMap<>();
    private final MyGamesOAuth oauth;
    private boolean payNext;

    MyGamesBillingApi(LocalServer server) {
        oauth = server.myGames;
        server.path(PREFIX, this::handle);
    }

    /**
     * The run's catalogue: a product that the store sells.
     */
    public synchronized void addProduct(String productId, boolean consumable, long priceMicros, String currency, String title) {
        MRGSMap product = new MRGSMap("productId", productId);
        product.put("type", consumable ? "cons" : "noncons");
        product.put("price", String.format(java.util.Locale.US, "%.2f %s", priceMicros / 1e6, currency));
        product.put("price_amount_micros", String.valueOf(priceMicros));
        product.put("price_currency_code", currency);
        product.put("title", title);
        product.put("description", "A " + title);
        catalog.put(productId, product);
    }

    /**
     * A test's own call: the user pays on the next payment page.
     */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalServer.parse(exchange.getRequestURI().getRawQuery());
        params.putAll(LocalServer.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String buyer = oauth.userOf(authorization != null ? authorization.replaceFirst("^Bearer ", "") : params.get("access_token"));
        if (buyer == null) {
            LocalServer.sendJson(exchange, 401, new MRGSMap("error", "invalid_token"));
        } else if (endpoint.equals("products")) {
            MRGSList products = new MRGSList();
            for (String productId : String.valueOf(params.get("ids")).split(",")) {
                if (catalog.containsKey(productId)) {
                    products.add(catalog.get(productId));
                }
            }
            LocalServer.sendJson(exchange, 200, new MRGSMap("products", products));
        } else if (endpoint.equals("pay")) {
            pay(exchange, params, buyer);
        } else if (endpoint.equals("purchases")) {
            MRGSList purchases = new MRGSList();
            for (MRGSMap order : orders.values()) {
                if (buyer.equals(order.get("buyer"))) {
                    MRGSMap purchase = new MRGSMap();
                    purchase.putAll(order);
                    purchase.remove("buyer");
                    purchases.add(purchase);
                }
            }
            LocalServer.sendJson(exchange, 200, new MRGSMap("purchases", purchases));
        } else if (endpoint.equals("consume")) {
            MRGSMap order = orders.get(String.valueOf(params.get("order_id")));
            if (order == null || !buyer.equals(order.get("buyer")) || !"cons".equals(catalog.get(order.get("productId")).get("type"))) {
                LocalServer.sendJson(exchange, 404, new MRGSMap("error", "not_found"));
                return;
            }
            orders.remove(order.get("orderId").toString());
            LocalServer.sendJson(exchange, 200, new MRGSMap("result", "ok"));
        } else {
            LocalServer.sendJson(exchange, 404, new MRGSMap("error", "not_found"));
        }
    }

    private void pay(HttpExchange exchange, Map<String, String> params, String buyer) throws IOException {
        MRGSMap product = catalog.get(String.valueOf(params.get("product_id")));
        String redirectUri = params.get("redirect_uri");
        if (product == null || redirectUri == null) {
            LocalServer.sendJson(exchange, 404, new MRGSMap("error", "not_found"));
            return;
        }
        if (!payNext) {
            LocalServer.send(exchange, 200, "text/html; charset=utf-8",
                    ("<html><body>Pay " + product.get("price") + " for " + product.get("title") + "</body></html>")
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        payNext = false;
        MRGSMap order = new MRGSMap("orderId", UUID.randomUUID().toString());
        order.put("productId", product.get("productId"));
        order.put("developerPayload", params.getOrDefault("payload", ""));
        order.put("purchaseTime", System.currentTimeMillis());
        order.put("buyer", buyer);
        orders.put(order.get("orderId").toString(), order);
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "order_id=" + order.get("orderId"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
