/*
 * start binds once, and later calls return the same port until stop. Every /ws/ body must be a
 * JSON object, and answer picks its handler by the last path segment. A body that does not parse,
 * an unknown name, or any RuntimeException in a handler (for example a non-numeric field read by
 * number) gives 400 and no syncTime. Every handler shares the players map and lastPlayerIndex:
 * syncUser and player(int) add entries, deleteAccount removes them, and a new player from syncUser
 * always gets an index above every index seen so far. syncEvent ranks only the players that hold
 * that event, by their kept score, and each success carries errorCode, where 0 means no error.
 */
package com.valtetor.sudoku.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's web service and image server, which are not rebuilt: a small HTTP server
 * on this machine (the JDK's com.sun.net.httpserver, no Android). It answers each request that the
 * app's WSMgr posts to /ws/NAME from what the request carries and what it keeps per player in
 * memory, with its own clock as the sync time; it answers every image URL under /img/ with a plain
 * placeholder PNG, one colour per folder. It never grants a purchase.
 */
public class GameServer {

    /** The only build this stand-in serves: older builds are told they are obsolete. */
    private static final int BUILD_NUMBER = 247;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int LEADERBOARD_SIZE = 10;

    private static HttpServer server;
    private static final Map<Integer, Player> players = new HashMap<>();
    private static int lastPlayerIndex;

    private static class Player {
        int index;
        String accountId;
        String aid;
        String email;
        String nickname;
        int coins;
        JsonElement progress;
        JsonElement dcProgress;
        final Map<Integer, JsonObject> events = new HashMap<>();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns the port it bound. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/ws/", GameServer::answerRequest);
            server.createContext("/img/", GameServer::answerImage);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answerRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), JsonParser.parseReader(reader).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            send(exchange, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer.addProperty("syncTime", System.currentTimeMillis());
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The answer to one request, or null for an unknown request. Runs on the one server thread. */
    private static JsonObject answer(String name, JsonObject request) {
        JsonObject answer = new JsonObject();
        int errorCode = 0;
        switch (name) {
            case "handShake":
                if (number(request, "buildNumber") < BUILD_NUMBER) {
                    errorCode = 100;
                }
                answer.addProperty("buildNumber", BUILD_NUMBER);
                break;
            case "syncUser": {
                Player player = findPlayer(request);
                player.accountId = text(request, "accountId", player.accountId);
                player.aid = text(request, "aid", player.aid);
                player.nickname = text(request, "nickname", player.nickname);
                player.coins = number(request, "coins");
                answer.addProperty("playerIndex", player.index);
                answer.addProperty("coins", player.coins);
                break;
            }
            case "syncCoins": {
                Player player = player(request);
                player.coins = number(request, "coins");
                answer.addProperty("coins", player.coins);
                break;
            }
            case "syncGameProgress":
                player(request).progress = request.get("progress");
                break;
            case "syncDailyChallenge":
                player(request).dcProgress = request.get("dcProgress");
                break;
            case "syncEvent":
                answer.add("body", syncEvent(player(request), request.getAsJsonObject("event")));
                break;
            case "newPurchase":
                // Purchases are never granted here: the receipt is not verified.
                errorCode = 3;
                break;
            case "deleteAccount":
                if (players.remove(number(request, "playerIndex")) == null) {
                    errorCode = 20;
                }
                break;
            case "verifyMail":
                // Well-formed addresses are accepted; no mail is sent.
                if (!EMAIL.matcher(text(request, "email", "")).matches()) {
                    errorCode = 70;
                }
                break;
            case "verifyAccount":
                if (!EMAIL.matcher(text(request, "email", "")).matches()) {
                    errorCode = 70;
                } else {
                    answer.add("body", verifyAccount(request));
                }
                break;
            case "linkAccount":
                errorCode = linkAccount(request);
                break;
            default:
                return null;
        }
        answer.addProperty("errorCode", errorCode);
        return answer;
    }

    /** The player that syncUser names: by index, else by e-mail id, else by account, else new. */
    private static Player findPlayer(JsonObject request) {
        if (number(request, "playerIndex") > 0) {
            return player(request);
        }
        String aid = text(request, "aid", null);
        String accountId = text(request, "accountId", null);
        for (Player player : players.values()) {
            if ((aid != null && aid.equals(player.aid)) || (aid == null && accountId != null && accountId.equals(player.accountId))) {
                return player;
            }
        }
        return player(++lastPlayerIndex);
    }

    private static Player player(JsonObject request) {
        return player(number(request, "playerIndex"));
    }

    /** The player of that index, kept anew when the server does not hold it (a restart). */
    private static Player player(int index) {
        Player player = players.get(index);
        if (player == null) {
            player = new Player();
            player.index = index;
            players.put(index, player);
            lastPlayerIndex = Math.max(lastPlayerIndex, index);
        }
        return player;
    }

    /** The player the e-mail is linked to, or (given an aid) the one that synced that e-mail id. */
    private static Player playerByEmail(String email, String aid) {
        for (Player player : players.values()) {
            if (email.equalsIgnoreCase(player.email) || (aid != null && aid.equals(player.aid))) {
                return player;
            }
        }
        return null;
    }

    private static Player playerByAccount(String accountId) {
        for (Player player : players.values()) {
            if (accountId.equals(player.accountId)) {
                return player;
            }
        }
        return null;
    }

    private static JsonObject verifyAccount(JsonObject request) {
        String email = text(request, "email", "");
        Player mailPlayer = playerByEmail(email, text(request, "aid", null));
        Player googlePlayer = null;
        if (number(request, "playerIndex") > 0) {
            googlePlayer = players.get(number(request, "playerIndex"));
        } else if (text(request, "accountId", null) != null) {
            googlePlayer = playerByAccount(text(request, "accountId", null));
        }
        JsonObject body = new JsonObject();
        body.addProperty("google_userID", googlePlayer == null ? 0 : googlePlayer.index);
        body.addProperty("mail_userID", mailPlayer == null ? 0 : mailPlayer.index);
        body.addProperty("google_hasAlternativeID", googlePlayer != null && googlePlayer.email != null
                && !googlePlayer.email.equalsIgnoreCase(email) ? 1 : 0);
        return body;
    }

    /** Links the e-mail to the player: 1402 when there is no such player or another has it. */
    private static int linkAccount(JsonObject request) {
        String email = text(request, "email", "");
        Player player = players.get(number(request, "playerIndex"));
        Player owner = playerByEmail(email, null);
        if (player == null || !EMAIL.matcher(email).matches() || (owner != null && owner != player)) {
            return 1402;
        }
        player.email = email;
        return 0;
    }

    /** Keeps the larger counters and the set flags, and gives back rank and leaderboard. */
    private static JsonObject syncEvent(Player player, JsonObject sent) {
        int eventId = number(sent, "eventId");
        JsonObject kept = player.events.get(eventId);
        if (kept == null) {
            kept = new JsonObject();
            kept.addProperty("eventId", eventId);
            player.events.put(eventId, kept);
        }
        for (String field : new String[]{"levelsCompleted", "stars", "score", "hasTicket", "isCompleted"}) {
            kept.addProperty(field, Math.max(number(kept, field), number(sent, field)));
        }
        List<Player> ranking = new ArrayList<>();
        for (Player other : players.values()) {
            if (other.events.containsKey(eventId)) {
                ranking.add(other);
            }
        }
        ranking.sort((a, b) -> Integer.compare(number(b.events.get(eventId), "score"), number(a.events.get(eventId), "score")));
        JsonArray leaderboard = new JsonArray();
        for (int i = 0; i < ranking.size() && i < LEADERBOARD_SIZE; i++) {
            JsonObject entry = new JsonObject();
            Player other = ranking.get(i);
            entry.addProperty("name", other.nickname != null ? other.nickname : "Player " + other.index);
            entry.addProperty("score", number(other.events.get(eventId), "score"));
            entry.addProperty("position", i + 1);
            leaderboard.add(entry);
        }
        JsonObject body = kept.deepCopy();
        body.addProperty("position", ranking.indexOf(player) + 1);
        body.addProperty("totalPlayers", ranking.size());
        body.add("leaderboardPlayers", leaderboard);
        return body;
    }

    private static void answerImage(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Color colour;
        switch (parts.length > 1 ? parts[parts.length - 2] : "") {
            case "maps":
                colour = new Color(0x7CB342);
                break;
            case "dcmaps":
                colour = new Color(0x42A5F5);
                break;
            case "events":
                colour = new Color(0xFFA726);
                break;
            case "ads":
                colour = new Color(0xAB47BC);
                break;
            default:
                colour = new Color(0x9E9E9E);
                break;
        }
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int number(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String text(JsonObject object, String name, String fallback) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }
}
