/*
 * Keeps support state per "project/user" key, and a conversation is created the first time a key
 * is touched. Any page request therefore gets one, even without parameters, in which case the key
 * holds "null". answer appends HTML paragraphs and raises the unread count, and the plain GET page
 * resets that count to zero. Deletion tickets take ids from a counter that only grows and map them
 * to "appId/userId", so each owner has at most one open ticket. Every action reply echoes the
 * request's GET action, and all entry points lock the same instance.
 */
package localserver;

import games.my.mrgs.MRGSMap;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support backend, part of LocalServer: the support pages under "/support/" and
 * the SDK server's support actions. It keeps in memory each project user's messages from support
 * (read or not) and whether the user is in support (has written or been answered), and the open
 * account deletion tickets.
 * - GET /support/api/unread?project=&user= answers {"unread": n, "hasUser": bool}.
 * - GET /support/?project=&user=&… is the support page: it shows the user's messages and marks
 *   them read, with a file input and a link that downloads the messages; POST
 *   /support/?project=&user= with a message (or the form's file) as the body is the user writing.
 * - GET /support/messages?project=&user= is that download: the user's messages as a file.
 * - support_deleteProfile (POST userId, openUDID) opens a ticket, or answers the user's open one;
 *   support_cancelProfileDeletion (POST userId, ticketId) closes it, errorText for a ticket that is
 *   not the user's open one.
 */
public final class SupportApi {
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<Long, String> tickets = new HashMap<>();
    private long lastTicketId = 0;

    SupportApi(LocalServer server) {
        server.path("/support/", this::handle);
        server.on("support_deleteProfile", this::deleteProfile);
        server.on("support_cancelProfileDeletion", this::cancelProfileDeletion);
    }

    /**
     * Support answers the user of a project, as a support agent would: one more unread message, and
     * the user is in support from then on.
     */
    public synchronized void answer(String project, String user, String message) {
        conversation(project, user).fromSupport.append("<p>").append(message).append("</p>");
        conversation(project, user).unread++;
        conversation(project, user).hasUser = true;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = LocalServer.parse(exchange.getRequestURI().getRawQuery());
        Conversation conversation = conversation(query.get("project"), query.get("user"));
        String body;
        if (exchange.getRequestURI().getPath().equals("/support/api/unread")) {
            MRGSMap unread = new MRGSMap("unread", conversation.unread);
            unread.put("hasUser", conversation.hasUser);
            body = unread.asJsonString();
        } else if (exchange.getRequestURI().getPath().equals("/support/messages")) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"messages.html\"");
            body = "<html><body>" + conversation.fromSupport + "</body></html>";
        } else if ("POST".equals(exchange.getRequestMethod())) {
            conversation.hasUser = true;
            body = "<html><body><p>Sent.</p></body></html>";
        } else {
            conversation.unread = 0;
            body = "<html><body><h1>Support for " + query.get("user") + "</h1>" + conversation.fromSupport
                    + "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\">"
                    + "<input type=\"submit\"></form><a href=\"messages?" + exchange.getRequestURI().getRawQuery()
                    + "\" download>Messages</a></body></html>";
        }
        LocalServer.send(exchange, 200, body.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    private Conversation conversation(String project, String user) {
        return conversations.computeIfAbsent(project + "/" + user, key -> new Conversation());
    }

    private synchronized MRGSMap deleteProfile(MRGSMap request) {
        Object userId = request.getFromPath("POST", "userId");
        if (userId == null) {
            return reply(request, "errorText", "no userId");
        }
        String owner = request.get("appId") + "/" + userId;
        for (Map.Entry<Long, String> ticket : tickets.entrySet()) {
            if (ticket.getValue().equals(owner)) {
                return reply(request, "ticketId", ticket.getKey());
            }
        }
        tickets.put(++lastTicketId, owner);
        return reply(request, "ticketId", lastTicketId);
    }

    private synchronized MRGSMap cancelProfileDeletion(MRGSMap request) {
        Object ticketId = request.getFromPath("POST", "ticketId");
        String owner = request.get("appId") + "/" + request.getFromPath("POST", "userId");
        if (!(ticketId instanceof Number) || !owner.equals(tickets.get(((Number) ticketId).longValue()))) {
            return reply(request, "errorText", "ticket not found");
        }
        tickets.remove(((Number) ticketId).longValue());
        return reply(request, null, null);
    }

    private static MRGSMap reply(MRGSMap request, String key, Object value) {
        MRGSMap reply = new MRGSMap("action", request.getFromPath("GET", "action"));
        if (key != null) {
            reply.put(key, value);
        }
        return reply;
    }

    private static final class Conversation {
        final StringBuilder fromSupport = new StringBuilder();
        int unread;
        boolean hasUser;
    }
}
