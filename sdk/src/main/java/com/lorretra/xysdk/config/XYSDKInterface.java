/*
 * Wraps the platform's HTTP endpoints. postAs builds the shared parameter list, signs it and posts
 * it on the caller's thread. call runs post on a new thread, turns a reply with rc 0 into the
 * requested bean, passes it to an optional Keep hook and then to the listener. Most public methods
 * are one-line wrappers over call that differ only in path, bean type, extra key/value pairs and
 * whether a Keep hook writes the result into shared static state. getPayResultInfo and createOrder
 * post on the caller's thread, while cancelAccount, downloadGame and getGameBookingList start
 * their own threads around post. Every request reads XYSDKConfig's channel, current username,
 * server address and game parameters at the moment it is built.
 */
package com.lorretra.xysdk.config;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.bean.AccountResultBean;
import com.lorretra.xysdk.bean.AppUpdateBean;
import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.bean.BillResultBean;
import com.lorretra.xysdk.bean.CalPriceResult;
import com.lorretra.xysdk.bean.CouponOwnedInfo;
import com.lorretra.xysdk.bean.HomeBannerBean;
import com.lorretra.xysdk.bean.LevelListResultBean;
import com.lorretra.xysdk.bean.LevelResultBean;
import com.lorretra.xysdk.bean.PointsResultBean;
import com.lorretra.xysdk.bean.MessageResultBean;
import com.lorretra.xysdk.bean.QrInfoResultBean;
import com.lorretra.xysdk.bean.RebateResultBean;
import com.lorretra.xysdk.bean.SmsInfoBean;
import com.lorretra.xysdk.bean.WelfareActivityBean;
import com.lorretra.xysdk.bean.WelfareGiftBean;
import com.lorretra.xysdk.bean.XyPayResultBean;
import com.lorretra.xysdk.download.DownloadInfo;
import com.lorretra.xysdk.download.DownloadService;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.BasicNameValuePair;
import com.lorretra.xysdk.tools.FunctionHelper;
import com.lorretra.xysdk.tools.Http;
import com.lorretra.xysdk.tools.NameValuePair;

import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台服务器接口。每个请求在后台线程上执行，带 appid、渠道、当前用户名和签名，
 * 应答 rc 为 0 时解析为 bean 并保存到 XYSDKConfig / XYSDKAccountData，再回调 onSuccess，
 * 否则回调 onFailure(rc, msg)；连不上服务器时为 onFailure(NETWORK_ERROR, ...)
 */
public class XYSDKInterface {
    /**
     * Error code given to onFailure when postAs returns null, meaning there was no reply or the
     * reply could not be parsed as JSON.
     */
    public static final int NETWORK_ERROR = 1;

    /**
     * Raw JSON replies of /game/booking/list, keyed by page, page size and filter. Request threads
     * and callers share the map, so every access locks on the map itself. Entries are dropped only
     * when a caller passes removeCache.
     */
    private static final Map<String, String> bookingListCache = new HashMap<>();

    /**
     * Hook that runs on the request thread with the parsed bean, after rc 0 is confirmed and
     * before listener.onSuccess. Any state it stores is therefore already updated when the
     * listener sees the result.
     */
    private interface Keep<T> {
        void keep(T bean);
    }

    /**
     * 以 appid 和 secret 签名并发送，返回应答；连不上服务器或应答不是 JSON 时返回 null
     */
    public static JSONObject postAs(String path, String appid, String secret, String... keyValues) {
        // The fixed parameters are added first, in this order, and the signature is computed over
        // them together with the caller's pairs.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", appid));
        params.add(new BasicNameValuePair("channel", XYSDKConfig.Channel));
        params.add(new BasicNameValuePair("hostchannel", XYSDKConfig.lorretraChannel));
        params.add(new BasicNameValuePair("username", XYSDKConfig.currUsername));
        // keyValues alternate key and value, and a trailing unpaired key is dropped: ("a","1","b")
        // sends only a=1. A null value is passed on as it is.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        // The signature covers every parameter added above and is made with the given secret.
        // clientversion is appended afterwards, so it is not in the list getContentSignature
        // receives.
        params.add(new BasicNameValuePair("sign", FunctionHelper.getContentSignature(params, secret)));
        params.add(new BasicNameValuePair("clientversion", "576"));
        try {
            String answer = Http.requestHttp(new URI(XYSDKConfig.serverAddr + path), params);
            // A null reply from Http.requestHttp gives null rather than an empty object.
            return answer == null ? null : new JSONObject(answer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以游戏的 appid 和 appsecret 签名并发送
     */
    public static JSONObject post(String path, String... keyValues) {
        // The game's credentials are read here with no null check, so gameParamInfo has to be set
        // before any request is made.
        return postAs(path, XYSDKConfig.gameParamInfo.getAppid(), XYSDKConfig.gameParamInfo.getAppsecret(), keyValues);
    }

    /**
     * Each call starts a new thread, so the listener is never invoked on the caller's thread. The
     * outcome is onFailure for a null reply or a nonzero rc; otherwise Keep runs and then
     * onSuccess.
     */
    private static <T> void call(final String path, final Class<T> type, final BaseRequestListener<T> listener,
                                 final Keep<T> keep, final String... keyValues) {
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                JSONObject answer = post(path, keyValues);
                if (answer == null) {
                    listener.onFailure(NETWORK_ERROR, "网络连接失败");
                    return;
                }
                // A reply with no rc reads as -1 and is reported as a failure. Its msg is passed
                // along, or an empty string if msg is absent.
                int rc = answer.optInt("rc", -1);
                if (rc != 0) {
                    listener.onFailure(rc, answer.optString("msg"));
                    return;
                }
                // For String.class the whole reply JSON is handed over unparsed. Any other type is
                // built by Gson from the full reply, so bean fields map to the reply's top-level
                // keys.
                T bean = type == String.class ? (T) answer.toString() : new Gson().fromJson(answer.toString(), type);
                if (keep != null) {
                    keep.keep(bean);
                }
                listener.onSuccess(bean);
            }
        }).start();
    }

    // ---------------- 游戏列表 ----------------

    public static void getGameBookStatus(String gameId, String userId, String gameUserId, BaseRequestListener<String> listener) {
        // The raw reply is passed through and nothing is stored locally.
        call("/game/bookstatus", String.class, listener, null, "gameid", gameId, "userid", userId, "gameuserid", gameUserId);
    }

    public static void getUserGame(String userId, BaseRequestListener<String> listener) {
        // Not cached, unlike the booking list, so each call goes to the server.
        call("/game/played", String.class, listener, null, "userid", userId);
    }

    public static void getUserBooked(String userId, BaseRequestListener<String> listener) {
        call("/game/booked", String.class, listener, null, "userid", userId);
    }

    /**
     * 同一页的列表只请求一次，removeCache 为 true 时先清空缓存
     */
    public static void getGameBookingList(int page, int pageSize, String filter,
                                          final BaseRequestListener<String> listener, boolean removeCache) {
        // Cache key example: page 2, pageSize 20 and filter "hot" give "2_20_hot". A null filter
        // becomes the text "null" in the key.
        final String key = page + "_" + pageSize + "_" + filter;
        final String cached;
        // Clearing and the lookup share one lock, so a concurrent Keep cannot store an entry
        // between them.
        synchronized (bookingListCache) {
            if (removeCache) {
                bookingListCache.clear();
            }
            cached = bookingListCache.get(key);
        }
        // A cache hit is still delivered on a new thread, so the listener sees the same threading
        // as it does for a network reply.
        if (cached != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(cached);
                }
            }).start();
            return;
        }
        // Only rc 0 replies reach Keep. Failures are never cached, and the next call for that key
        // tries the server again.
        call("/game/booking/list", String.class, listener, new Keep<String>() {
            @Override
            public void keep(String response) {
                synchronized (bookingListCache) {
                    bookingListCache.put(key, response);
                }
            }
        }, "page", String.valueOf(page), "pagesize", String.valueOf(pageSize), "filter", filter);
    }

    public static void getGameAutoDownloadList(String filter, BaseRequestListener<String> listener) {
        // The filter is sent as given, and the raw reply goes to the listener.
        call("/game/autodownload", String.class, listener, null, "filter", filter);
    }

    public static void bookGame(String orgId, BaseRequestListener<String> listener) {
        // The reply is not checked beyond rc, and the booking-list cache is not cleared here.
        call("/game/book", String.class, listener, null, "orgid", orgId);
    }

    // ---------------- 账号 ----------------

    /**
     * 以 name 登录（请求的 username 取自 XYSDKConfig.currUsername），失败时恢复原来的用户名
     */
    public static void accountLogin(String name, String password, final BaseRequestListener<String> listener) {
        // postAs takes the request's username from XYSDKConfig.currUsername, so the value is
        // switched to name before the call. It is restored only on failure; after a success the
        // new name stays.
        final String previousUsername = XYSDKConfig.currUsername;
        XYSDKConfig.currUsername = name;
        call("/account", String.class, new BaseRequestListener<String>() {
            @Override
            public void onSuccess(String response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                XYSDKConfig.currUsername = previousUsername;
                listener.onFailure(errorCode, errorMessage);
            }
        }, null, "action", "login", "password", password);
    }

    public static void thirdPartyLogin(String token, String openId, String loginType, BaseRequestListener<String> listener) {
        // The third-party credentials are sent as given and nothing is saved here. Persisting them
        // is left to the caller.
        call("/account/third", String.class, listener, null, "token", token, "openid", openId, "logintype", loginType);
    }

    /**
     * 发送短信验证码，type 为用途（6：注销账号）
     */
    public static void sendChangeSms(String phone, String type, BaseRequestListener<SmsInfoBean> listener) {
        call("/sms/send", SmsInfoBean.class, listener, null, "phone", phone, "type", type);
    }

    /**
     * 注销账号。服务器的结果码由 BaseResultBean.getRc() 交给调用者，只有连不上服务器时回调 onFailure
     */
    public static void cancelAccount(final String username, final String password, final String smsCode,
                                     final BaseRequestListener<BaseResultBean> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Goes around call, so rc is not checked and the caller reads the result from the
                // bean.
                JSONObject answer = post("/account/cancel", "password", password, "smscode", smsCode);
                if (answer == null) {
                    listener.onFailure(NETWORK_ERROR, "网络连接失败");
                } else {
                    // Gson parses the whole reply into BaseResultBean whatever its rc, and no
                    // local state is changed.
                    listener.onSuccess(new Gson().fromJson(answer.toString(), BaseResultBean.class));
                }
            }
        }).start();
    }

    /**
     * 用短信验证码绑定手机，成功后记入 XYSDKConfig
     */
    public static void bindPhone(final String phone, String code, BaseRequestListener<BaseResultBean> listener) {
        // setPhoneBound runs on the request thread before onSuccess, and only for rc 0.
        call("/account/bindphone", BaseResultBean.class, listener, new Keep<BaseResultBean>() {
            @Override
            public void keep(BaseResultBean bean) {
                XYSDKConfig.setPhoneBound(phone);
            }
        }, "phone", phone, "smscode", code);
    }

    /**
     * 实名认证：姓名和身份证号码由服务器检查，通过后不再要求认证
     */
    public static void verifyId(String name, String idNumber, BaseRequestListener<BaseResultBean> listener) {
        // Local verification state changes only on rc 0, so a rejected name or number leaves it as
        // it was.
        call("/account/realname", BaseResultBean.class, listener, new Keep<BaseResultBean>() {
            @Override
            public void keep(BaseResultBean bean) {
                XYSDKConfig.setVerified();
            }
        }, "name", name, "idnumber", idNumber);
    }

    // ---------------- 用户中心 ----------------

    public static void getAccountInfo(BaseRequestListener<AccountResultBean> listener) {
        // The whole account bean replaces what XYSDKAccountData holds, before the listener runs.
        call("/user/info", AccountResultBean.class, listener, new Keep<AccountResultBean>() {
            @Override
            public void keep(AccountResultBean bean) {
                XYSDKAccountData.setAccount(bean);
            }
        });
    }

    public static void getCoupons(int page, int status, BaseRequestListener<CouponOwnedInfo> listener) {
        // Only the tickets list is stored, and it overwrites the previous list whatever page or
        // status was requested.
        call("/user/coupons", CouponOwnedInfo.class, listener, new Keep<CouponOwnedInfo>() {
            @Override
            public void keep(CouponOwnedInfo bean) {
                XYSDKAccountData.setCouponsList(bean.getTickets());
            }
        }, "page", String.valueOf(page), "status", String.valueOf(status));
    }

    public static void getWelfareGift(BaseRequestListener<WelfareGiftBean> listener) {
        // No extra parameters are sent; the user is identified only by the common username
        // parameter.
        call("/user/gifts", WelfareGiftBean.class, listener, null);
    }

    public static void getWelfareEventActivity(String packageName, BaseRequestListener<WelfareActivityBean> listener) {
        call("/events", WelfareActivityBean.class, listener, null, "packagename", packageName);
    }

    public static void getHomeBanner(BaseRequestListener<HomeBannerBean> listener) {
        call("/banners", HomeBannerBean.class, listener, null);
    }

    public static void getLevelListNew(BaseRequestListener<LevelListResultBean> listener) {
        // Only the level list is kept from the reply bean.
        call("/levels", LevelListResultBean.class, listener, new Keep<LevelListResultBean>() {
            @Override
            public void keep(LevelListResultBean bean) {
                XYSDKAccountData.setLevelList(bean.getLevellist());
            }
        });
    }

    public static void getLevelInfo(BaseRequestListener<LevelResultBean> listener) {
        // Proportion and used amount are copied into static XYSDKAccountData fields on the request
        // thread.
        call("/user/level", LevelResultBean.class, listener, new Keep<LevelResultBean>() {
            @Override
            public void keep(LevelResultBean bean) {
                XYSDKAccountData.previlegeRebateProportion = bean.getProportion();
                XYSDKAccountData.previlegeRebateUsed = bean.getUsed();
            }
        });
    }

    public static void getRechargeRebate(BaseRequestListener<RebateResultBean> listener) {
        // The whole rebate bean is stored before onSuccess.
        call("/rebate", RebateResultBean.class, listener, new Keep<RebateResultBean>() {
            @Override
            public void keep(RebateResultBean bean) {
                XYSDKAccountData.setRebate(bean);
            }
        });
    }

    public static void getMessages(BaseRequestListener<MessageResultBean> listener) {
        // Messages and bills are passed through without being stored.
        call("/user/messages", MessageResultBean.class, listener, null);
    }

    public static void getBills(BaseRequestListener<BillResultBean> listener) {
        call("/user/bills", BillResultBean.class, listener, null);
    }

    /**
     * 领取礼包：服务器为它分配礼包码，礼包列表里可见
     */
    public static void getGift(String giftId, BaseRequestListener<BaseResultBean> listener) {
        call("/user/gift/get", BaseResultBean.class, listener, null, "giftid", giftId);
    }

    public static void changePassword(String password, String newPassword, BaseRequestListener<BaseResultBean> listener) {
        // The locally saved password is not updated here. AccountManage.updatePassword is separate
        // and has to be called for that.
        call("/user/password", BaseResultBean.class, listener, null, "password", password, "newpassword", newPassword);
    }

    /**
     * 更换绑定手机，smsCode 为发到新号码的验证码
     */
    public static void changePhone(final String phone, String smsCode, BaseRequestListener<BaseResultBean> listener) {
        call("/user/phone", BaseResultBean.class, listener, new Keep<BaseResultBean>() {
            @Override
            public void keep(BaseResultBean bean) {
                XYSDKConfig.setPhoneBound(phone);
            }
        }, "phone", phone, "smscode", smsCode);
    }

    public static void getPoints(BaseRequestListener<PointsResultBean> listener) {
        // Only the points value is kept.
        call("/user/points", PointsResultBean.class, listener, new Keep<PointsResultBean>() {
            @Override
            public void keep(PointsResultBean bean) {
                XYSDKAccountData.points = bean.getPoints();
            }
        });
    }

    // ---------------- 支付 ----------------

    /**
     * 服务器计算使用优惠券 couponId（"0" 为不用券）与内部返利后的价格，requestTime 原样带回
     */
    public static void getCalPrice(PaymentInfo paymentInfo, String couponId, final long requestTime,
                                   BaseRequestListener<CalPriceResult> listener) {
        // Keep stamps the caller's requestTime on the bean, so a listener can pair a reply with
        // its request and tell it apart from an older reply that arrives later.
        call("/pay/calprice", CalPriceResult.class, listener, new Keep<CalPriceResult>() {
            @Override
            public void keep(CalPriceResult bean) {
                bean.setRequestTime(requestTime);
            }
        }, "amount", String.valueOf(paymentInfo.getAmount()), "couponid", couponId,
                "custominfo", paymentInfo.getCustomInfo(), "customappid", paymentInfo.getCustomAppId());
    }

    /**
     * 内部充值优惠：实付的百分比，0 表示没有优惠
     */
    public static void getInternalRebate(final BaseRequestListener<Double> listener) {
        // The reply is fetched as a raw String and only the rebate field is read through
        // JSONRebate; all other reply keys are ignored.
        call("/pay/internalrebate", String.class, new BaseRequestListener<String>() {
            @Override
            public void onSuccess(String response) {
                // A reply with no rebate key gives 0.0, the default of the double field.
                listener.onSuccess(new Gson().fromJson(response, JSONRebate.class).rebate);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                listener.onFailure(errorCode, errorMessage);
            }
        }, null);
    }

    /**
     * Gson fills this field by reflection, so it needs neither a setter nor a public modifier.
     */
    private static class JSONRebate {
        double rebate;
    }

    /**
     * 同步查询订单是否已支付，在调用者的线程上执行；失败时返回 null
     */
    public static XyPayResultBean getPayResultInfo(String chargeId, String appId) {
        // Signs with the given appId but with the game's appsecret.
        JSONObject answer = postAs("/pay/result", appId, XYSDKConfig.gameParamInfo.getAppsecret(), "chargeid", chargeId);
        // A missing reply and a nonzero rc both give null, so the caller cannot tell a network
        // failure from a server refusal.
        if (answer == null || answer.optInt("rc", -1) != 0) {
            return null;
        }
        return new Gson().fromJson(answer.toString(), XyPayResultBean.class);
    }

    /**
     * 下单（mode：0 逍遥币，1 支付渠道，3 H5，6 扫码），在调用者的线程上执行；连不上服务器时返回 null
     */
    public static JSONObject createOrder(int mode, PaymentInfo info, String couponId) {
        // Returns the raw reply without checking rc. The caller reads rc and the payment fields
        // for the chosen mode.
        return post("/pay/order", "mode", String.valueOf(mode), "amount", String.valueOf(info.getAmount()),
                "couponid", couponId, "custominfo", info.getCustomInfo(), "customappid", info.getCustomAppId(),
                "tradeno", info.getTradeno(), "productname", info.getProductName(), "productbody", info.getProductBody(),
                "roleid", info.getRoleId(), "rolename", info.getRoleName(), "serverid", info.getServerId());
    }

    // ---------------- 浮窗、弹窗与二维码 ----------------

    /**
     * 弹窗页面列表：{"popups":[{"id","title","url"}]}
     */
    public static void getPopupList(BaseRequestListener<String> listener) {
        // Raw JSON is returned in the shape described above, and the caller parses it.
        call("/popup/list", String.class, listener, null);
    }

    public static void getQrInfo(BaseRequestListener<QrInfoResultBean> listener) {
        call("/qr/info", QrInfoResultBean.class, listener, null);
    }

    // ---------------- 下载与更新 ----------------

    public static void checkAppUpdate(String versionCode, BaseRequestListener<AppUpdateBean> listener) {
        // The server compares against versionCode; the bean is returned without being stored.
        call("/app/update", AppUpdateBean.class, listener, null, "versioncode", versionCode);
    }

    /**
     * 向服务器取游戏的下载信息，交给 DownloadService 下载
     */
    public static void downloadGame(final String orgId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null reply or a nonzero rc is only logged. There is no listener, so the caller
                // gets no failure notice.
                JSONObject game = post("/game/info", "orgid", orgId);
                if (game == null || game.optInt("rc", -1) != 0) {
                    Log.e("XYSDKInterface", "downloadGame: no download info for " + orgId + ": " + game);
                    return;
                }
                // Starts at current size 0 with the server-reported size, which is 0 if absent,
                // and is tagged FROM_RECOMMEND.
                DownloadInfo info = new DownloadInfo(game.optString("packagename"), game.optString("name"), game.optString("icon"),
                        game.optString("url"), 0, game.optLong("size"), DownloadService.FROM_RECOMMEND);
                // DownloadInfo is Parcelable, so it travels in the intent extra.
                // XYSDKConfig.activity is used as the Context and has to be set.
                Intent intent = new Intent(XYSDKConfig.activity, DownloadService.class);
                intent.setAction("com.lorretra.xysdk.startdownload");
                intent.putExtra("downloadInfo", info);
                XYSDKConfig.activity.startService(intent);
            }
        }).start();
    }

}
