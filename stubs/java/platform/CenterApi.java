/*
 * Registers user-center routes, each reading or changing the session account's JSON
 * (request.account) or server.data in place. /user/info takes the next level's experience from the
 * levels table. /user/phone and /account/cancel accept only the code /sms/send last stored for
 * that phone, checked through smsChecked. A successful cancel also drops the account and its
 * session.
 */
package platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;

/**
 * Stand-in for the platform's user-center account endpoints: account info, gifts and their codes,
 * messages, bills, password and phone change, and account cancel.
 */
class CenterApi {

    static void register(final PlatformServer server) {
        server.route("/user/info", true, request -> {
            JsonObject account = request.account, answer = PlatformServer.ok();
            for (String key : new String[]{"xyb", "level", "experience", "points"}) {
                answer.add(key, account.get(key));
            }
            // experience of the next level in the level table; at the top level the account's own
            int next = account.get("experience").getAsInt();
            String nextLevel = String.valueOf(Integer.parseInt(account.get("level").getAsString()) + 1);
            for (JsonElement level : PlatformServer.list(server.data, "levels")) {
                if (level.getAsJsonObject().get("level").getAsString().equals(nextLevel)) {
                    next = level.getAsJsonObject().get("experience").getAsInt();
                }
            }
            answer.addProperty("nextlevelexperience", next);
            return answer;
        });
        server.route("/user/gifts", true, request -> ok("data", PlatformServer.list(request.account, "gifts")));
        server.route("/user/gift/get", true, request -> {
            for (JsonElement element : PlatformServer.list(request.account, "gifts")) {
                JsonObject gift = element.getAsJsonObject();
                if (gift.get("giftId").getAsString().equals(request.param("giftid"))) {
                    if (!gift.has("code") || gift.get("code").getAsString().isEmpty()) {
                        gift.addProperty("code", gift.get("giftId").getAsString().toUpperCase() + (100000 + new Random().nextInt(900000)));
                        server.log("gift " + request.param("username") + " " + gift.get("code").getAsString());
                    }
                    return PlatformServer.ok();
                }
            }
            return PlatformServer.error(-2, "礼包不存在");
        });
        server.route("/user/messages", true, request -> ok("list", PlatformServer.list(request.account, "messages")));
        server.route("/user/bills", true, request -> ok("list", PlatformServer.list(request.account, "bills")));
        server.route("/user/password", true, request -> {
            if (!request.account.get("password").getAsString().equals(request.param("password"))) {
                return PlatformServer.error(-4, "原密码错误");
            }
            request.account.addProperty("password", request.param("newpassword"));
            server.log("password " + request.param("username"));
            return PlatformServer.ok();
        });
        server.route("/user/phone", true, request -> {
            String phone = request.param("phone");
            if (!smsChecked(server, phone, request.param("smscode"))) {
                return PlatformServer.error(-8, "验证码错误");
            }
            request.account.addProperty("phone", phone);
            server.log("phone " + request.param("username") + " " + phone);
            return PlatformServer.ok();
        });
        server.route("/account/cancel", true, request -> {
            JsonObject account = request.account;
            if (!account.get("password").getAsString().equals(request.param("password"))) {
                return PlatformServer.error(-4, "密码错误");
            }
            if (!smsChecked(server, account.get("phone").getAsString(), request.param("smscode"))) {
                return PlatformServer.error(-8, "验证码错误");
            }
            if (account.get("xyb").getAsInt() > 0) {
                return PlatformServer.error(-19, "账号内还有逍遥币");
            }
            server.data.getAsJsonObject("accounts").remove(request.param("username"));
            server.sessions.remove(request.param("username"));
            server.log("cancel " + request.param("username"));
            return PlatformServer.ok();
        });
    }

    /** rc 0 with one more field. */
    static JsonObject ok(String key, JsonElement value) {
        JsonObject answer = PlatformServer.ok();
        answer.add(key, value);
        return answer;
    }

    /** The code /sms/send last made for the phone. */
    private static boolean smsChecked(PlatformServer server, String phone, String code) {
        JsonObject sms = server.data.getAsJsonObject("sms");
        return !phone.isEmpty() && sms != null && sms.has(phone) && sms.get(phone).getAsString().equals(code);
    }
}
