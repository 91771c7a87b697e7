/*
 * Both popup routes read server.data's popups array: /popup/list links each entry to /popup/page
 * by its id, and an id that matches no entry returns null, which becomes a 404. /qr/info copies
 * the qr object's show and list.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in for the platform's popup and QR endpoints: the popup list (each page served as small
 * HTML by /popup/page) and the QR info (whether to show the QR layer at init, download and service QR).
 */
class FloatApi {

    static void register(final PlatformServer server) {
        server.route("/popup/list", true, request -> {
            JsonArray popups = new JsonArray();
            for (JsonElement element : PlatformServer.list(server.data, "popups")) {
                JsonObject page = element.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("id", page.get("id"));
                item.add("title", page.get("title"));
                item.addProperty("url", server.url() + "/popup/page?id=" + page.get("id").getAsString());
                popups.add(item);
            }
            server.log("popups " + request.param("username") + " " + popups.size());
            JsonObject answer = PlatformServer.ok();
            answer.add("popups", popups);
            return answer;
        });
        server.routeUnsigned("/popup/page", request -> {
            for (JsonElement element : PlatformServer.list(server.data, "popups")) {
                JsonObject page = element.getAsJsonObject();
                if (page.get("id").getAsString().equals(request.param("id"))) {
                    return new JsonPrimitive("<html><body><h3>" + page.get("title").getAsString() + "</h3><p>"
                            + page.get("text").getAsString() + "</p><a href=\"javascript:window['function'].closePage()\">关闭</a></body></html>");
                }
            }
            return null;
        });
        server.route("/qr/info", false, request -> {
            JsonObject qr = server.data.getAsJsonObject("qr");
            JsonObject answer = PlatformServer.ok();
            answer.add("show", qr.get("show"));
            answer.add("list", qr.get("list"));
            return answer;
        });
    }
}
