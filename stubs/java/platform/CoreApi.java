/*
 * Registers the core routes over the shared server.data. Password and third-party logins both end
 * in login(), which records the session and tells the SDK whether a phone must be bound or an ID
 * verified. Game routes keep per-user id lists under booked and played, turn them into game
 * objects through game(), and filter by name substring or exact category.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's core endpoints: app authentication, the pay-channel list, statistics, install
 * history, login and logout, and the game lists and bookings.
 */
class CoreApi {

    static void register(final PlatformServer server) {
        server.route("/appauth", false, request -> {
            JsonObject answer = PlatformServer.ok();
            for (String key : new String[]{"name", "durationctrl", "path", "rechargeopen", "couponopen"}) {
                answer.add(key, request.app.get(key));
            }
            return answer;
        });
        server.route("/paylist", false, request -> server.data.getAsJsonArray("paylist"));
        server.routeUnsigned("/statistics", request -> {
            server.log("statistics " + request.param("op") + " " + request.param("module") + " type=" + request.param("type"));
            PlatformServer.list(server.data, "statistics").add(new com.google.gson.Gson().toJsonTree(request.params));
            return PlatformServer.ok();
        });
        server.route("/history/add", false, request -> {
            JsonObject account = server.account(request.param("username"));
            if (account == null || !account.get("password").getAsString().equals(request.param("password"))) {
                return PlatformServer.error(-4, "密码错误");
            }
            JsonObject record = new JsonObject();
            record.addProperty("username", request.param("username"));
            record.addProperty("appname", request.param("appname"));
            record.addProperty("packagename", request.param("packagename"));
            PlatformServer.list(account, "history").add(record);
            server.log("history " + request.param("username") + " installed " + request.param("packagename"));
            return PlatformServer.ok();
        });
        server.route("/account", false, request -> {
            String username = request.param("username");
            if ("logout".equals(request.param("action"))) {
                server.sessions.remove(username);
                server.log("logout " + username);
                return PlatformServer.ok();
            }
            JsonObject account = server.account(username);
            if (account == null) {
                return PlatformServer.error(-3, "账号不存在");
            }
            if (!account.get("password").getAsString().equals(request.param("password"))) {
                return PlatformServer.error(-4, "密码错误");
            }
            return login(server, username, account, "password");
        });

        server.route("/game/bookstatus", false, request -> {
            String gameId = request.param("gameid");
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("gameid", gameId);
            answer.addProperty("booked", contains(userGames(server, "booked", request.param("userid")), gameId));
            answer.addProperty("played", contains(userGames(server, "played", request.param("userid")), gameId));
            return answer;
        });
        server.route("/game/played", false, request -> gameList(server, userGames(server, "played", request.param("userid"))));
        server.route("/game/booked", false, request -> gameList(server, userGames(server, "booked", request.param("userid"))));
        server.route("/game/booking/list", false, request -> {
            JsonArray matching = new JsonArray();
            for (JsonElement game : server.data.getAsJsonArray("games")) {
                if ("booking".equals(game.getAsJsonObject().get("status").getAsString()) && matches(game, request.param("filter"))) {
                    matching.add(game);
                }
            }
            int page = Math.max(1, request.intParam("page", 1));
            int size = Math.max(1, request.intParam("pagesize", 10));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(matching.size(), page * size); i++) {
                list.add(matching.get(i));
            }
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("page", page);
            answer.addProperty("total", matching.size());
            answer.add("list", list);
            return answer;
        });
        server.route("/game/autodownload", false, request -> {
            JsonArray list = new JsonArray();
            for (JsonElement game : server.data.getAsJsonArray("games")) {
                if (game.getAsJsonObject().get("autodownload").getAsBoolean() && matches(game, request.param("filter"))) {
                    list.add(game);
                }
            }
            JsonObject answer = PlatformServer.ok();
            answer.add("list", list);
            return answer;
        });
        server.route("/game/book", true, request -> {
            String orgId = request.param("orgid");
            if (game(server, orgId) == null) {
                return PlatformServer.error(-2, "游戏不存在");
            }
            JsonArray booked = userGames(server, "booked", request.param("username"));
            if (!contains(booked, orgId)) {
                booked.add(orgId);
            }
            server.log("book " + request.param("username") + " " + orgId);
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("orgid", orgId);
            answer.addProperty("booked", true);
            return answer;
        });
    }

    /** Starts the session; tells the SDK the account, and whether it must bind a phone or verify its ID first. */
    static JsonObject login(PlatformServer server, String username, JsonObject account, String by) {
        server.sessions.add(username);
        server.log("login " + username + " by " + by);
        JsonObject answer = PlatformServer.ok();
        answer.addProperty("username", username);
        answer.addProperty("phone", account.get("phone").getAsString());
        answer.addProperty("bindphone", account.get("phone").getAsString().isEmpty() ? 1 : 0);
        answer.addProperty("verifyid", account.get("realname").getAsBoolean() ? 0 : 1);
        return answer;
    }

    static JsonObject game(PlatformServer server, String orgId) {
        for (JsonElement game : server.data.getAsJsonArray("games")) {
            if (game.getAsJsonObject().get("orgid").getAsString().equals(orgId)) {
                return game.getAsJsonObject();
            }
        }
        return null;
    }

    /** The ids of the games a user has booked or played ("booked" or "played"), made if missing. */
    private static JsonArray userGames(PlatformServer server, String key, String userId) {
        return PlatformServer.list(server.data.getAsJsonObject(key), userId);
    }

    private static boolean contains(JsonArray ids, String id) {
        for (JsonElement element : ids) {
            if (element.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JsonElement game, String filter) {
        JsonObject object = game.getAsJsonObject();
        return filter.isEmpty() || object.get("name").getAsString().contains(filter)
                || object.get("category").getAsString().equals(filter);
    }

    private static JsonObject gameList(PlatformServer server, JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject game = game(server, id.getAsString());
            if (game != null) {
                list.add(game);
            }
        }
        JsonObject answer = PlatformServer.ok();
        answer.add("list", list);
        return answer;
    }
}
