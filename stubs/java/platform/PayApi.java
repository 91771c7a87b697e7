/*
 * Pricing, orders and results all work on the logged-in account's JSON inside server.data.
 * /pay/order prices the request through price() and appends a bill to the account's bills list.
 * For coins (mode 0) the bill is marked paid and the coins are deducted at once. Other modes leave
 * status 0 and answer with a credential, page or QR URL on this server. /pay/result looks a bill
 * up by order number or charge id and runs settle(), which acts only on a paid bill that is not
 * yet settled: it marks that bill's coupon used (status 2) and credits a recharge's price in
 * coins, and the settled flag stops a second credit.
 */
package platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the platform's pay service: orders per pay mode (coins are deducted here; the other
 * modes stay unpaid, as no billing happens), the price after the internal rebate and a coupon, the
 * recharge price list and rebates, the VIP rebate, order results, the H5 pay page, the channel's
 * order status for the charge-page stand-in, and the protocol and disclaimer pages.
 */
class PayApi {

    static void register(final PlatformServer server) {
        server.route("/pay/internalrebate", true, request -> {
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("rebate", internalRebate(request.account));
            return answer;
        });
        server.route("/pay/calprice", true, request -> price(request));
        server.route("/pay/order", true, request -> {
            JsonObject account = request.account;
            int mode = request.intParam("mode", -1);
            if (mode != 0 && mode != 1 && mode != 3 && mode != 6) {
                return PlatformServer.error(-7, "不支持的支付方式");
            }
            if (!account.get("realname").getAsBoolean()) {
                return PlatformServer.error(-18, "未实名认证");
            }
            JsonObject price = price(request);
            if (price.get("rc").getAsInt() != 0) {
                return PlatformServer.error(3030, "代金券暂不可用");
            }
            int pay = price.get("payamount").getAsInt();
            if (mode == 0 && account.get("xyb").getAsInt() < pay) {
                return PlatformServer.error(-5, "逍遥币余额不足");
            }
            String orderno = "XY" + System.currentTimeMillis() + PlatformServer.list(account, "bills").size();
            String chargeid = "ch_" + PlatformServer.md5(orderno).substring(0, 16);
            JsonObject bill = new JsonObject();
            bill.addProperty("orderid", orderno);
            bill.addProperty("appid", request.param("appid"));
            bill.addProperty("chargeid", chargeid);
            bill.addProperty("productname", request.param("productname"));
            bill.addProperty("amount", pay);
            bill.addProperty("price", price.get("amount").getAsInt());
            bill.addProperty("couponid", request.param("couponid"));
            bill.addProperty("custominfo", request.param("custominfo"));
            bill.addProperty("status", mode == 0 ? 1 : 0);
            bill.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            PlatformServer.list(account, "bills").add(bill);
            if (mode == 0) {
                account.addProperty("xyb", account.get("xyb").getAsInt() - pay);
                bill.addProperty("settled", true);
            }
            server.log("order " + orderno + " " + chargeid + " mode=" + mode + " amount=" + pay + " status=" + bill.get("status"));
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("orderno", orderno);
            answer.addProperty("chargeid", chargeid);
            String page = server.url() + "/pay/h5?chargeid=" + chargeid;
            if (mode == 1) {
                JsonObject charge = new JsonObject();
                charge.addProperty("amount", pay);
                charge.addProperty("credential", server.url() + "/pay/channel?chargeid=" + chargeid);
                answer.add("charge", charge);
            } else if (mode == 3) {
                answer.addProperty("url", page);
            } else if (mode == 6) {
                answer.addProperty("qrcode", page);
            }
            return answer;
        });
        server.route("/pay/result", true, request -> {
            String id = request.params.containsKey("orderno") ? request.param("orderno") : request.param("chargeid");
            JsonObject bill = bill(request.account, id);
            if (bill == null) {
                return PlatformServer.error(-2, "订单不存在");
            }
            settle(request.account, bill);
            server.log("payresult " + id + " paid=" + bill.get("status"));
            JsonObject data = new JsonObject();
            data.add("paid", bill.get("status"));
            JsonObject answer = PlatformServer.ok();
            answer.add("data", data);
            return answer;
        });
        // what the payment channel knows of a charge (read by the charge-page stand-in)
        server.routeUnsigned("/pay/channel", request -> {
            JsonObject bill = anyBill(server, request.param("chargeid"));
            if (bill == null) {
                return PlatformServer.error(-2, "订单不存在");
            }
            JsonObject answer = PlatformServer.ok();
            answer.add("paid", bill.get("status"));
            return answer;
        });
        server.routeUnsigned("/pay/h5", request -> {
            JsonObject bill = anyBill(server, request.param("chargeid"));
            if (bill == null) {
                return new JsonPrimitive("<html><body>订单不存在</body></html>");
            }
            return new JsonPrimitive("<html><body><h3>" + bill.get("productname").getAsString() + "</h3><p>￥"
                    + bill.get("amount").getAsInt() / 100.0 + "</p><p id=\"s\">等待支付</p>"
                    + "<button onclick=\"h5Pay.getPayResult()\">我已完成支付</button><script>"
                    + "function getCharge(c){document.getElementById('s').innerText='订单 '+c.chargeid+' 等待支付';}"
                    + "</script></body></html>");
        });
        server.route("/rebate", true, request -> {
            JsonObject recharge = server.data.getAsJsonObject("recharge");
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("firstpaid", !paidRecharge(request.account, false));
            answer.add("festival", recharge.get("festival"));
            answer.add("pricelist", recharge.get("pricelist"));
            answer.add("stages", recharge.get("stages"));
            return answer;
        });
        server.route("/user/level", true, request -> {
            float proportion = 0;
            for (JsonElement level : server.data.getAsJsonArray("levels")) {
                if (level.getAsJsonObject().get("level").getAsString().equals(request.account.get("level").getAsString())) {
                    proportion = level.getAsJsonObject().get("rebate").getAsFloat();
                }
            }
            JsonObject answer = PlatformServer.ok();
            answer.addProperty("proportion", proportion);
            answer.addProperty("used", paidRecharge(request.account, true) ? 1 : 0);
            return answer;
        });
        server.routeUnsigned("/protocol", request -> page(server, "protocol_" + request.param("type")));
        server.routeUnsigned("/disclaimer", request -> page(server, "disclaimer_" + request.param("type")));
    }

    private static JsonElement page(PlatformServer server, String name) {
        JsonElement text = server.data.getAsJsonObject("agreements").get(name);
        return text == null ? PlatformServer.error(-2, "没有这个页面")
                : new JsonPrimitive("<html><body><p>" + text.getAsString() + "</p></body></html>");
    }

    /** The percentage of the price an account pays (0: no internal rebate). */
    private static int internalRebate(JsonObject account) {
        return account.has("internalrebate") ? account.get("internalrebate").getAsInt() : 0;
    }

    private static boolean isRecharge(String customInfo) {
        return customInfo.equals("recharge_rebate") || customInfo.equals("month_recharge_privilege")
                || customInfo.equals("newuser_recharge_privilege");
    }

    /**
     * The price in cents: the internal rebate first, then the coupon against the price after it
     * (discount: the share off, capped by reduceamount; voucher: its face value; the payer pays at
     * least 1). Custom-app and recharge orders get neither. A coupon that does not apply: rc -21.
     */
    private static JsonObject price(PlatformServer.Request request) {
        int amount = request.intParam("amount", 0);
        boolean plain = !request.param("customappid").isEmpty() || isRecharge(request.param("custominfo"));
        int rate = plain ? 0 : internalRebate(request.account);
        int base = amount;
        JsonObject answer = PlatformServer.ok();
        answer.addProperty("amount", amount);
        if (rate > 0 && rate < 100) {
            base = amount * rate / 100;
            JsonObject rebate = new JsonObject();
            rebate.addProperty("rate", "内部优惠 " + rate / 10.0 + "折");
            rebate.addProperty("deduct", amount - base);
            answer.add("rebate", rebate);
        }
        String couponId = request.param("couponid");
        if (!couponId.isEmpty() && !couponId.equals("0")) {
            JsonObject coupon = null;
            for (JsonElement c : PlatformServer.list(request.account, "coupons")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(couponId)) {
                    coupon = c.getAsJsonObject();
                }
            }
            int deduct = plain || coupon == null ? 0 : deduct(coupon, base);
            if (deduct <= 0) {
                return PlatformServer.error(-21, "优惠券不可用");
            }
            JsonObject ticket = new JsonObject();
            ticket.addProperty("deduct", deduct);
            answer.add("ticket", ticket);
            base -= deduct;
        }
        answer.addProperty("payamount", base);
        return answer;
    }

    private static int deduct(JsonObject coupon, int base) {
        if (coupon.get("status").getAsInt() != 1 || base < coupon.get("overamount").getAsInt()
                || (coupon.has("locktime") && coupon.get("locktime").getAsLong() > System.currentTimeMillis() / 1000)) {
            return 0;
        }
        int reduce = coupon.get("reduceamount").getAsInt();
        int deduct = reduce;
        if ("discount".equals(coupon.get("category").getAsString())) {
            deduct = (int) Math.round(base * (100 - coupon.get("rate").getAsInt()) / 100.0);
            if (reduce > 0) {
                deduct = Math.min(deduct, reduce);
            }
        }
        return Math.min(deduct, base - 1);
    }

    private static JsonObject bill(JsonObject account, String id) {
        for (JsonElement bill : PlatformServer.list(account, "bills")) {
            JsonObject b = bill.getAsJsonObject();
            if (b.get("orderid").getAsString().equals(id) || b.get("chargeid").getAsString().equals(id)) {
                return b;
            }
        }
        return null;
    }

    static JsonObject anyBill(PlatformServer server, String chargeId) {
        for (Map.Entry<String, JsonElement> account : server.data.getAsJsonObject("accounts").entrySet()) {
            JsonObject bill = bill(account.getValue().getAsJsonObject(), chargeId);
            if (bill != null) {
                return bill;
            }
        }
        return null;
    }

    /** Once an order is seen paid: its coupon is used, a recharge credits its coins. */
    private static void settle(JsonObject account, JsonObject bill) {
        if (bill.get("status").getAsInt() != 1 || bill.has("settled")) {
            return;
        }
        bill.addProperty("settled", true);
        for (JsonElement c : PlatformServer.list(account, "coupons")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(bill.get("couponid").getAsString())) {
                c.getAsJsonObject().addProperty("status", 2);
            }
        }
        if (isRecharge(bill.get("custominfo").getAsString())) {
            account.addProperty("xyb", account.get("xyb").getAsInt() + bill.get("price").getAsInt());
        }
    }

    /** Whether the account has a paid recharge (this month only: a paid month-privilege recharge). */
    private static boolean paidRecharge(JsonObject account, boolean monthPrivilegeThisMonth) {
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        for (JsonElement bill : PlatformServer.list(account, "bills")) {
            JsonObject b = bill.getAsJsonObject();
            if (b.get("status").getAsInt() == 1 && isRecharge(b.get("custominfo").getAsString())
                    && (!monthPrivilegeThisMonth || (b.get("custominfo").getAsString().equals("month_recharge_privilege")
                    && b.get("time").getAsString().startsWith(month)))) {
                return true;
            }
        }
        return false;
    }
}
