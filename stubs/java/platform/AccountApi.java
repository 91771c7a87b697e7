/*
 * Registers four routes that read and change the shared server.data in place. A code stored by
 * /sms/send is what /account/bindphone checks and then removes, and /account/third passes a
 * matching token's username to CoreApi.login.
 */
package platform;

import com.google.gson.JsonObject;

import java.util.Random;

/**
 * Stands in for the platform's account endpoints: sign-in with a third-party token it holds (the
 * third-party sign-in service itself is not rebuilt), SMS codes (written to the log), binding a
 * phone and real-name verification.
 */
class AccountApi {

    static void register(final PlatformServer server) {
        server.route("/account/third", false, request -> {
            JsonObject third = server.data.getAsJsonObject("third").getAsJsonObject(request.param("token"));
            if (third == null || !third.get("openid").getAsString().equals(request.param("openid"))
                    || !third.get("logintype").getAsString().equals(request.param("logintype"))) {
                return PlatformServer.error(-7, "授权已失效，请重新登录");
            }
            String username = third.get("username").getAsString();
            return CoreApi.login(server, username, server.account(username), request.param("logintype"));
        });
        server.route("/sms/send", false, request -> {
            String phone = request.param("phone");
            JsonObject answer = PlatformServer.ok();
            if (!phone.matches("1\\d{10}")) {
                answer.addProperty("success", 0);
                return answer;
            }
            String code = String.format("%06d", new Random().nextInt(1000000));
            if (!server.data.has("sms")) {
                server.data.add("sms", new JsonObject());
            }
            server.data.getAsJsonObject("sms").addProperty(phone, code);
            server.log("sms " + phone + " " + code);
            answer.addProperty("success", 1);
            return answer;
        });
        server.route("/account/bindphone", true, request -> {
            String phone = request.param("phone");
            JsonObject sms = server.data.getAsJsonObject("sms");
            if (sms == null || !sms.has(phone) || !sms.get(phone).getAsString().equals(request.param("smscode"))) {
                return PlatformServer.error(-5, "验证码错误");
            }
            sms.remove(phone);
            request.account.addProperty("phone", phone);
            server.log("bindphone " + request.param("username") + " " + phone);
            return PlatformServer.ok();
        });
        server.route("/account/realname", true, request -> {
            String id = request.param("idnumber").toUpperCase();
            if (request.param("name").isEmpty() || !validId(id)) {
                return PlatformServer.error(-8, "身份证号码格式错误");
            }
            request.account.addProperty("truename", request.param("name"));
            request.account.addProperty("idnumber", id);
            request.account.addProperty("realname", true);
            server.log("realname " + request.param("username"));
            return PlatformServer.ok();
        });
    }

    /** 18 characters: 17 digits and the ISO 7064 MOD 11-2 check character (0-9 or X). */
    static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }
}
