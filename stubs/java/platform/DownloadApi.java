/*
 * Answers game-info and update queries from server.data and serves the files they point to. An
 * update counts as newer only when its stored versioncode exceeds the request's, and a missing or
 * non-numeric versioncode counts as 0. File bytes are rebuilt on each request from a Random seeded
 * by the name's hashCode, so repeated and ranged downloads of one name get identical bytes.
 */
package platform;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

/** Stands in for the platform's download endpoints: a game's download info, the app update check and the files they point to. */
class DownloadApi {

    static void register(PlatformServer server) {
        server.route("/game/info", false, request -> {
            JsonObject game = CoreApi.game(server, request.param("orgid"));
            server.log("game info " + request.param("orgid") + (game == null ? " unknown" : ""));
            if (game == null) {
                return PlatformServer.error(-2, "游戏不存在");
            }
            JsonObject answer = PlatformServer.ok();
            for (String key : new String[]{"orgid", "name", "packagename", "size"}) {
                answer.add(key, game.get(key));
            }
            answer.addProperty("url", server.url() + game.get("url").getAsString());
            answer.addProperty("icon", server.url() + game.get("icon").getAsString());
            return answer;
        });
        server.route("/app/update", false, request -> {
            JsonObject update = update(server, request.param("appid"));
            boolean newer = update != null && update.get("versioncode").getAsInt() > request.intParam("versioncode", 0);
            server.log("update " + request.param("appid") + " " + request.param("versioncode") + (newer ? " -> " + update.get("versioncode") : " latest"));
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("versioncode", newer ? update.get("versioncode").getAsString() : request.param("versioncode"));
            answer.addProperty("downloadUrl", newer ? server.url() + "/download/app?appid=" + request.param("appid") : "");
            return answer;
        });
        server.routeFile("/download/game", request -> {
            JsonObject game = CoreApi.game(server, request.param("orgid"));
            if (game == null) {
                return null;
            }
            byte[] bytes = content(game.get("packagename").getAsString(), game.get("size").getAsInt());
            // a dropped connection (set by a test): only the first dropafter bytes arrive, once
            return game.has("dropafter") ? Arrays.copyOf(bytes, game.remove("dropafter").getAsInt()) : bytes;
        });
        server.routeFile("/download/app", request -> {
            JsonObject update = update(server, request.param("appid"));
            return update == null ? null : content(request.param("appid"), update.get("size").getAsInt());
        });
        server.routeFile("/download/icon", request -> Files.readAllBytes(Paths.get("sdk/src/main/res/drawable/xysdk_icon.png")));
    }

    private static JsonObject update(PlatformServer server, String appid) {
        JsonObject updates = server.data.getAsJsonObject("updates");
        return updates.has(appid) ? updates.getAsJsonObject(appid) : null;
    }

    /** A file's generated content: size bytes derived from its name. */
    static byte[] content(String name, int size) {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }
}
