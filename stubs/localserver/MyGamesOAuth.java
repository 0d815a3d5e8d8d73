/*
 * Fakes an OAuth2 authorization server in memory on the shared LocalServer, where every method
 * locks the same instance. Each authorize call issues a code that is bound to the signed-in user,
 * the client_id and the redirect_uri. The token endpoint accepts that code only with the same
 * client_id and redirect_uri, and removes it on the first try whether or not it matches. Each
 * token grant stores a new access token with an expiry in epoch seconds from the lifetime then
 * set, which userOf checks for the user endpoint. Query and body parameters are merged per request
 * (body wins) and logged.
 */
package localserver;

import games.my.mrgs.MRGSMap;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MyGames OAuth host, served by LocalServer under /mygames/oauth2/ (give getHost()
 * to MyGamesAuthParams.setHost). Users, codes and tokens live in memory:
 * authorize (GET: redirects to redirect_uri with a code for the account signed in at the "browser",
 * or with error=access_denied when none is), token (POST: grant_type authorization_code or
 * refresh_token; a refresh token is good once), user (GET with the bearer access token).
 */
public final class MyGamesOAuth {
    private static final String PREFIX = "/mygames/oauth2/";

    private final LocalServer server;
    private final Map<String, MRGSMap> users = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Long> accessTokenExpiry = new HashMap<>();
    private final Map<String, String> accessTokenUsers = new HashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    private String signedIn;
    private long tokenLifetime = 3600;

    MyGamesOAuth(LocalServer server) {
        this.server = server;
        server.path(PREFIX, this::handle);
    }

    public String getHost() {
        return server.getUrl() + PREFIX.substring(1);
    }

    /**
     * The account that the authorize page signs in from now on, as a user would at the login page.
     */
    public synchronized void signIn(String userId, String nick) {
        users.put(userId, new MRGSMap("id", userId));
        users.get(userId).put("nick", nick);
        signedIn = userId;
    }

    /**
     * Seconds that the tokens issued from now on live.
     */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /**
     * Ends every session: the refresh tokens issued so far are refused.
     */
    public synchronized void revokeTokens() {
        refreshTokens.clear();
    }

    /**
     * The parameters of every request to this endpoint ("authorize", "token", "user"), in order.
     */
    public synchronized List<Map<String, String>> received(String endpoint) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> request : received) {
            if (endpoint.equals(request.get("endpoint"))) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * The user whose access token this is; null for a token unknown here or expired.
     */
    synchronized String userOf(String accessToken) {
        Long expiry = accessTokenExpiry.get(accessToken);
        return expiry == null || expiry <= System.currentTimeMillis() / 1000 ? null : accessTokenUsers.get(accessToken);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalServer.parse(exchange.getRequestURI().getRawQuery());
        params.putAll(LocalServer.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
        params.put("endpoint", endpoint);
        received.add(params);
        if (endpoint.equals("authorize")) {
            String redirectUri = params.get("redirect_uri");
            if (redirectUri == null || params.get("client_id") == null) {
                LocalServer.sendJson(exchange, 400, new MRGSMap("error", "invalid_request"));
                return;
            }
            String code = UUID.randomUUID().toString();
            if (signedIn != null) {
                codes.put(code, new String[]{signedIn, params.get("client_id"), redirectUri});
            }
            String answer = signedIn != null ? "code=" + code : "error=access_denied";
            exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (endpoint.equals("token")) {
            String userId = null;
            if ("authorization_code".equals(params.get("grant_type"))) {
                String[] code = codes.remove(String.valueOf(params.get("code")));
                if (code != null && code[1].equals(params.get("client_id")) && code[2].equals(params.get("redirect_uri"))) {
                    userId = code[0];
                }
            } else if ("refresh_token".equals(params.get("grant_type"))) {
                userId = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
            }
            if (userId == null) {
                LocalServer.sendJson(exchange, 400, new MRGSMap("error", "invalid_grant"));
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            String refreshToken = UUID.randomUUID().toString();
            accessTokenUsers.put(accessToken, userId);
            accessTokenExpiry.put(accessToken, System.currentTimeMillis() / 1000 + tokenLifetime);
            refreshTokens.put(refreshToken, userId);
            MRGSMap tokens = new MRGSMap("access_token", accessToken);
            tokens.put("refresh_token", refreshToken);
            tokens.put("token_type", "bearer");
            tokens.put("expires_in", tokenLifetime);
            LocalServer.sendJson(exchange, 200, tokens);
        } else if (endpoint.equals("user")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String userId = userOf(authorization != null ? authorization.replaceFirst("^Bearer ", "") : "");
            if (userId == null) {
                LocalServer.sendJson(exchange, 401, new MRGSMap("error", "invalid_token"));
            } else {
                LocalServer.sendJson(exchange, 200, users.get(userId));
            }
        } else {
            LocalServer.sendJson(exchange, 404, new MRGSMap("error", "not_found"));
        }
    }
}
