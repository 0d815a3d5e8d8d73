package localserver;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Facebook Graph API, served by LocalServer under "/graph" (the Graph base address
 * the SDK is pointed at is getUrl()). It keeps users, friendships, access tokens and game requests in
 * memory and answers: me, a user by id, me/friends, me/apprequests, DELETE of a request (by its
 * sender or recipient), me/permissions, the token refresh (oauth/access_token) and {id}/picture as a
 * PNG. Errors come as Graph does: an HTTP 400 with {"error":{"message"}}.
 */
public final class GraphApi {
    private static final String VERSION = "/graph/v11.0/";

    private final LocalServer server;
    private final Map<String, MRGSMap> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, MRGSMap> requests = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private int nextRequestId = 1000;

    GraphApi(LocalServer server) {
        this.server = server;
        server.path("/graph/", this::handle);
    }

    /**
     * The Graph base address to point the SDK at.
     */
    public String getUrl() {
        return server.getUrl() + "graph";
    }

    public synchronized void addUser(String id, String firstName, String lastName) {
        MRGSMap user = new MRGSMap("id", id);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("name", firstName + " " + lastName);
        users.put(id, user);
        friends.put(id, new LinkedHashSet<>());
    }

    public synchronized void befriend(String userId, String friendId) {
        friends.get(userId).add(friendId);
        friends.get(friendId).add(userId);
    }

    /**
     * Signs the user in, as the OAuth dialog does: a new access token with these permissions.
     */
    public synchronized String issueToken(String userId, List<String> permissions) {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Session(userId, permissions));
        return token;
    }

    /**
     * The user revokes the app: the token is refused from now on.
     */
    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    /**
     * A game request from one user to another, as the request dialog sends it; returns its id.
     */
    public synchronized String sendRequest(String fromId, String toId, String message) {
        String id = String.valueOf(nextRequestId++);
        MRGSMap request = new MRGSMap("id", id);
        request.put("from", users.get(fromId));
        request.put("to", users.get(toId));
        request.put("message", message);
        requests.put(id, request);
        return id;
    }

    /**
     * Every request received, as "METHOD path" (e.g. "GET me/friends").
     */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LocalServer.parse(exchange.getRequestURI().getRawQuery());
        Object reply;
        synchronized (this) {
            path = path.startsWith(VERSION) ? path.substring(VERSION.length()) : path;
            received.add(exchange.getRequestMethod() + " " + path);
            reply = reply(exchange.getRequestMethod(), path.split("/"), query);
        }
        if (reply instanceof BufferedImage) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write((BufferedImage) reply, "png", png);
            LocalServer.send(exchange, 200, "image/png", png.toByteArray());
        } else {
            LocalServer.sendJson(exchange, ((MRGSMap) reply).containsKey("error") ? 400 : 200, (MRGSMap) reply);
        }
    }

    private Object reply(String method, String[] path, Map<String, String> query) {
        if (path.length == 2 && "picture".equals(path[1]) && users.containsKey(path[0])) {
            // The PNG bytes come straight back, whereas the Graph API's picture edge answers with
            // a redirect to the image unless the request asks it not to redirect.
            return picture(path[0], query);
        }
        if (path.length == 2 && path[0].equals("oauth") && path[1].equals("access_token")) {
            return refresh(query);
        }
        Session session = tokens.get(query.get("access_token"));
        if (session == null) {
            return error("Invalid OAuth access token.");
        }
        String id = path[0].equals("me") ? session.userId : path[0];
        if (path.length == 2 && path[1].equals("friends")) {
            // Every stored friend is listed here, whereas the Graph API lists only those friends
            // who also use the app.
            return data(friendsOf(id));
        } else if (path.length == 2 && path[1].equals("apprequests")) {
            return data(requestsTo(id));
        } else if (path.length == 2 && path[1].equals("permissions")) {
            MRGSList permissions = new MRGSList();
            for (String permission : session.permissions) {
                MRGSMap entry = new MRGSMap("permission", permission);
                // Every permission in the session is reported as granted; the Graph API also lists
                // declined permissions, with status "declined".
                entry.put("status", "granted");
                permissions.add(entry);
            }
            return new MRGSMap("data", permissions);
        } else if (path.length == 1 && method.equals("DELETE")) {
            MRGSMap request = requests.get(id);
            if (request == null || !session.userId.equals(((MRGSMap) request.get("from")).get("id"))
                    && !session.userId.equals(((MRGSMap) request.get("to")).get("id"))) {
                return error("Unsupported delete request. Object with ID '" + id + "' does not exist, cannot be loaded"
                        + " due to missing permissions, or does not support this operation.");
            }
            requests.remove(id);
            return new MRGSMap("success", true);
        } else if (path.length == 1 && users.containsKey(id)) {
            // Every stored field comes back whatever the fields parameter asks for, whereas the
            // Graph API returns only id and name for a user unless fields names more.
            return users.get(id);
        }
        return error("Unknown path " + String.join("/", path));
    }

    /**
     * The token is exchanged for a new one that lasts 60 days; the old one stops working.
     */
    private MRGSMap refresh(Map<String, String> query) {
        Session session = tokens.remove(query.get("access_token"));
        if (session == null || !"fb_extend_sso_token".equals(query.get("grant_type"))) {
            return error("Error validating access token: the session has been invalidated.");
        }
        String token = issueToken(session.userId, session.permissions);
        MRGSMap reply = new MRGSMap("access_token", token);
        reply.put("expires_at", (int) (System.currentTimeMillis() / 1000 + 60L * 24 * 3600));
        return reply;
    }

    private MRGSList friendsOf(String id) {
        MRGSList result = new MRGSList();
        for (String friendId : friends.getOrDefault(id, new LinkedHashSet<>())) {
            result.add(users.get(friendId));
        }
        return result;
    }

    private MRGSList requestsTo(String id) {
        MRGSList result = new MRGSList();
        for (MRGSMap request : requests.values()) {
            if (id.equals(((MRGSMap) request.get("to")).get("id"))) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * A solid square (50 px unless asked otherwise) whose colour comes from the user id.
     */
    private static BufferedImage picture(String id, Map<String, String> query) {
        int width = Integer.parseInt(query.getOrDefault("width", "50"));
        int height = Integer.parseInt(query.getOrDefault("height", "50"));
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    private static MRGSMap data(MRGSList list) {
        return new MRGSMap("data", list);
    }

    private static MRGSMap error(String message) {
        // Errors carry only a message here; Graph API errors also carry a type and a code, such as
        // code 190 for an invalid access token.
        return new MRGSMap("error", new MRGSMap("message", message));
    }

    private static final class Session {
        final String userId;
        final List<String> permissions;

        Session(String userId, List<String> permissions) {
            this.userId = userId;
            this.permissions = new ArrayList<>(permissions);
        }
    }
}
