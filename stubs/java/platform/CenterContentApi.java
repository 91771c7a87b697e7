/*
 * Registers content routes over server.data and the session account. /user/coupons keeps coupons
 * whose status equals the status parameter, which is 1 when absent. /events and /banners return
 * copies whose relative URLs absolute() has made absolute. /page and /monthlycard answer with HTML
 * as a JSON string, or null when nothing matches; the monthly-card HTML embeds the card JSON plus
 * the app's secret for openPayPanel.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in for the platform's user-center content: the account's coupons by status, welfare events,
 * home banners, VIP levels and level groups, points, the event/banner pages and the monthly-card
 * page (whose script uses the SDK's JS bridge "function").
 */
class CenterContentApi {

    static void register(final PlatformServer server) {
        server.route("/user/coupons", true, request -> {
            JsonArray tickets = new JsonArray();
            for (JsonElement coupon : PlatformServer.list(request.account, "coupons")) {
                if (coupon.getAsJsonObject().get("status").getAsInt() == request.intParam("status", 1)) {
                    tickets.add(coupon);
                }
            }
            return CenterApi.ok("tickets", tickets);
        });
        // events for every game, and those for the asking game's package
        server.route("/events", false, request -> {
            JsonArray list = new JsonArray();
            for (JsonElement event : server.data.getAsJsonArray("events")) {
                JsonElement pkg = event.getAsJsonObject().get("packagename");
                if (pkg == null || pkg.getAsString().equals(request.param("packagename"))) {
                    list.add(absolute(server, event, "activityUrl"));
                }
            }
            return CenterApi.ok("list", list);
        });
        server.route("/banners", false, request -> {
            JsonArray list = new JsonArray();
            for (JsonElement banner : server.data.getAsJsonArray("banners")) {
                list.add(absolute(server, banner, "linkurl"));
            }
            return CenterApi.ok("list", list);
        });
        server.route("/levels", false, request -> {
            JsonObject answer = CenterApi.ok("levellist", server.data.get("levels"));
            answer.add("levelgroup", server.data.get("levelgroups"));
            return answer;
        });
        server.route("/user/points", true, request -> {
            JsonObject answer = CenterApi.ok("points", request.account.get("points"));
            answer.add("list", PlatformServer.list(request.account, "pointslog"));
            return answer;
        });
        // the page of an event or a banner, by its id
        server.routeUnsigned("/page", request -> {
            for (String key : new String[]{"events", "banners"}) {
                for (JsonElement item : server.data.getAsJsonArray(key)) {
                    JsonObject object = item.getAsJsonObject();
                    if (object.get("id").getAsString().equals(request.param("id"))) {
                        String title = object.get("title").getAsString();
                        return new JsonPrimitive("<html><head><title>" + title + "</title></head><body><h3>"
                                + title + "</h3><p>" + (object.has("content") ? object.get("content").getAsString() : "") + "</p></body></html>");
                    }
                }
            }
            return null;
        });
        server.routeUnsigned("/monthlycard", request -> {
            JsonObject card = server.data.getAsJsonObject("monthlycard");
            JsonObject app = server.data.getAsJsonObject("apps").getAsJsonObject(request.param("appid"));
            if (app == null || !card.get("appid").getAsString().equals(request.param("appid"))) {
                return null;
            }
            JsonObject order = card.deepCopy();
            order.add("appsecret", app.get("secret"));
            return new JsonPrimitive("<html><head><title>" + card.get("subject").getAsString() + "</title></head><body>"
                    + "<h3>" + card.get("subject").getAsString() + " " + card.get("price").getAsInt() / 100 + "元</h3><p>" + card.get("body").getAsString() + "</p>"
                    + "<p id='user'></p><button onclick='buy()'>购买</button><button onclick=\"window['function'].closePage()\">关闭</button><script>"
                    + "var user = JSON.parse(window['function'].getUserInfo());"
                    + "document.getElementById('user').innerText = user.username;"
                    + "function buy() { if (!user.username) { window['function'].userLogin(); return; }"
                    + " window['function'].openPayPanel('" + order + "'); }"
                    + "</script></body></html>");
        });
    }

    /** A copy of item whose URL field, when it is a path on this server, is made absolute. */
    private static JsonObject absolute(PlatformServer server, JsonElement item, String key) {
        JsonObject copy = item.getAsJsonObject().deepCopy();
        String url = copy.has(key) ? copy.get(key).getAsString() : "";
        if (url.startsWith("/")) {
            copy.addProperty(key, server.url() + url);
        }
        return copy;
    }
}
