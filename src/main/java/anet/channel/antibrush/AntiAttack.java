/*
 * Runs a verification-code check after the gateway blocks a request. handleAntiAttack stores the
 * listener and starts one check at a time, guarded by isAntiAttacking. startAntiAttack fetches the
 * check headers from the given location on a background executor, turns them into a CheckCodeDO
 * and launches the verification activity with it, while a one-minute task waits to report failure.
 * parseCheckCodeImageData downloads the image, and parseCheckCodeValidateResult sends the entered
 * code to the check path. A validated code with a cookie, the timeout, or bad validation input
 * ends the check through notifyResult, which calls the listener once and clears the guard.
 */
package anet.channel.antibrush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.Session;
import anet.channel.entity.ConnInfo;
import anet.channel.session.HttpSession;
import anet.channel.util.ALog;
import anet.channel.util.HttpUtil;
import anet.channel.util.ThreadPoolExecutorFactory;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AntiAttack {

    public static final String Location = "Location";

    //网关自定义，扩展返回头，包含一些检验用的参数
    public static final String EXT_LOCATION  = "x-location-ext";

    public static final String SUCCESS = "success";
    public static final String SET_COOKIE = "Set-Cookie";

    /**
     * Bundle key under which the CheckCodeDO is passed to the verification activity.
     */
    public static final String CHECK_CODE_DOMAIN_KEY = "checkcode";

    public static final int SC_OK = 200;

    public static final int ANTI_ATTACK_CODE = 419;//拦截码

    /**
     * Boolean put into the same bundle, always true when set by sendAntiBrushIntent.
     */
    public static final String ANTI_ATTACK_FROM_AWCN = "fromawcn";

    /**
     * Intent action of the verification activity; the intent is also limited to the app's own
     * package.
     */
    public static final String ANTI_ATTACK_ACTIVITY_ACTION = "mtopsdk.mtop.antiattack.checkcode.validate.activity_action";

    /**
     * True while a check is running: set by compareAndSet in handleAntiAttack and reset in
     * notifyResult, so further handleAntiAttack calls return false until then.
     */
    private static AtomicBoolean isAntiAttacking = new AtomicBoolean(false);

    /**
     * Written on the caller's thread and read and cleared on the executor threads that run the
     * timeout or the validation.
     */
    private static volatile AntiAttackListener antiAttackListener = null;

    /**
     * Timeout of the current check; cancelled and cleared only after a validation that passed with
     * a cookie.
     */
    private static ScheduledFuture<?> mTimeoutTask;

    /**
     * 触碰反刷，拉起验证码界面
     */
    public static boolean handleAntiAttack(String location, AntiAttackListener listener) {
        // The guard is claimed only after location and listener are checked, so an empty location
        // or null listener never leaves it set; when a check is already running the new listener
        // is not stored.
        if(!TextUtils.isEmpty(location) && listener != null && isAntiAttacking.compareAndSet(false, true)) {
            antiAttackListener = listener;
            startAntiAttack(location);
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAntiAttackHandling() {
        return isAntiAttacking.get();
    }

    private static void startAntiAttack(final String location) {
        // The header request runs on the send executor so the caller is not blocked; if there is
        // no context, or the fetch or launch fails, nothing is reported and only the timeout ends
        // the check.
        ThreadPoolExecutorFactory.getSendScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = GlobalAppRuntimeInfo.getContext();
                    if(context != null) {
                        CheckCodeDO checkCodeDO = syncGetCheckCodeDO(location);
                        sendAntiBrushIntent(checkCodeDO);
                    }
                } catch (Throwable t) {
                    ALog.e("start anti attack failed", null, t);
                }
            }
        });

        // timeout
        mTimeoutTask = ThreadPoolExecutorFactory.getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                ALog.e("anti attack timeout", null);
                notifyResult(false, null);
            }
        }, 1*60*1000, TimeUnit.MILLISECONDS);
    }

    /**
     * 触碰反刷，拉起验证码界面, 验证结果获取
     */
    private static synchronized void notifyResult(boolean ret, String cookie) {
        // The listener is cleared after a single call, so it receives at most one result per
        // verification; the lock keeps the timeout and the validation from both reaching it. The
        // guard is released even when no listener is set.
        if (antiAttackListener != null) {
            antiAttackListener.onAntiAttackResult(ret, cookie);
            antiAttackListener = null;
        }
        isAntiAttacking.compareAndSet(true, false);
    }

    /**
     * 请求block结果
     */
    private static CheckCodeDO syncGetCheckCodeDO(String location) {
        // Stays null for an empty location, a reply other than 200, missing headers or any
        // exception.
        CheckCodeDO checkCodeDO = null;
        if (TextUtils.isEmpty(location)) {
            ALog.e("get getCheckCodeDO param error", null);
        } else {
            try {
                HttpSession httpSession = new HttpSession(GlobalAppRuntimeInfo.getContext(),
                    new ConnInfo(null, null, null));
                HttpUtil.HttpResult result = httpSession.syncRequest(new URL(location), Session.Method.GET, null, null);
                if (result != null && result.httpCode == SC_OK) {
                    checkCodeDO = parseCheckCodeResponseHeaders(result.header);
                }
            } catch (Throwable t) {
                ALog.e("get getCheckCodeDO error", null, t);
            }
        }
        return checkCodeDO;
    }

    /**
     * 触碰反刷，拉起验证码界面
     */
    private static void sendAntiBrushIntent(CheckCodeDO checkCodeDO) {
        // Only a CheckCodeDO that passes isValid launches the activity; otherwise the failure is
        // just logged.
        if (checkCodeDO != null && checkCodeDO.isValid()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable(CHECK_CODE_DOMAIN_KEY, checkCodeDO);
            bundle.putBoolean(ANTI_ATTACK_FROM_AWCN, true);
            intent.putExtras(bundle);
            intent.setAction(ANTI_ATTACK_ACTIVITY_ACTION);
            intent.setPackage(GlobalAppRuntimeInfo.getContext().getPackageName());
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ALog.e("DefaultAntiBrushListener", null, "checkDO", checkCodeDO.toString());
            GlobalAppRuntimeInfo.getContext().startActivity(intent);
        } else {
            ALog.e("handleAntiBrush fail checkCodeDO null or invalid", null);
        }
    }

    /**
     * The "image" and "check" headers become imageUrl and checkPath; every CheckCodeFieldEnum
     * field name is looked up as a header and put into checkParams, even when that header is
     * absent.
     */
    private static CheckCodeDO parseCheckCodeResponseHeaders(Map<String, List<String>> headerFields) {
        if (headerFields == null) {
            return null;
        }
        CheckCodeDO checkCodeDO = new CheckCodeDO();
        checkCodeDO.imageUrl = HttpUtil.getSingleHeaderFieldByKey(headerFields, "image");
        checkCodeDO.checkPath = HttpUtil.getSingleHeaderFieldByKey(headerFields, "check");
        Map<String, String> checkParams = new HashMap<>();
        CheckCodeDO.CheckCodeFieldEnum[] checkCodeFieldEnums = CheckCodeDO.CheckCodeFieldEnum.values();
        for (CheckCodeDO.CheckCodeFieldEnum field : checkCodeFieldEnums) {
            checkParams.put(field.getField(), HttpUtil.getSingleHeaderFieldByKey(headerFields, field.getField()));
        }
        checkCodeDO.checkParams = checkParams;
        return checkCodeDO;
    }

    /**
     * Downloads the image body for display; returns null for an empty URL, a reply other than 200
     * or an exception, and never touches the guard or the listener.
     */
    public static byte[] parseCheckCodeImageData(String imageUrl) {
        byte[] result = null;
        if (TextUtils.isEmpty(imageUrl)) {
            ALog.e("parseCheckCodeImageData url null", null);
        } else {
            try {
                HttpSession httpSession = new HttpSession(GlobalAppRuntimeInfo.getContext(),
                    new ConnInfo(null, null, null));
                HttpUtil.HttpResult ret = httpSession.syncRequest(new URL(imageUrl), Session.Method.GET, null, null);
                if (ret != null && ret.httpCode == SC_OK) {
                    result = ret.out;
                } else {
                    ALog.e("parseCheckCodeImageData get data fail", null, "code", ret.httpCode);
                }
            } catch (Throwable t) {
                ALog.e("get getCheckCodeDO error", null, t);
            }
        }
        return result;
    }

    public static boolean parseCheckCodeValidateResult(String code, CheckCodeDO checkCodeDO) {
        boolean result = false;
        // Bad input ends the whole check at once with a failure result and no cookie, releasing
        // the guard.
        if(TextUtils.isEmpty(code) || checkCodeDO == null || !checkCodeDO.isValid()) {
            ALog.e("parseCheckCodeValidateResult param error", null);
            notifyResult(result, null);
        } else {
            // The entered code is added to the header parameters in place, so it is sent together
            // with them.
            checkCodeDO.checkParams.put("code", code);
            String urlStr = buildValidateUrlStr(checkCodeDO.checkPath, checkCodeDO.checkParams);
            if(TextUtils.isEmpty(urlStr)) {
                ALog.e("parseCheckCodeValidateResult url null", null);
                notifyResult(result, null);
            } else {
                try {
                    HttpSession httpSession = new HttpSession(GlobalAppRuntimeInfo.getContext(),
                            new ConnInfo(null, null, null));
                    HttpUtil.HttpResult ret = httpSession.syncRequest(new URL(urlStr), Session.Method.GET, null, null);
                    // The result is true only for a 200 reply whose "success" header is exactly
                    // "true"; the listener is told only when a Set-Cookie value also came back.
                    if (ret != null && ret.httpCode == SC_OK) {
                        String successRet = HttpUtil.getSingleHeaderFieldByKey(ret.header, SUCCESS);
                        if("true".equals(successRet)) {
                            result = true;
                            String setcookie = HttpUtil.getSingleHeaderFieldByKey(ret.header, SET_COOKIE);
                            if(!TextUtils.isEmpty(setcookie)) {
                                notifyResult(true, setcookie);
                                // The listener has been told, so the timeout has nothing left
                                // to end. cancel(false) lets a timeout that has already started
                                // finish rather than interrupting it.
                                if (mTimeoutTask != null) {
                                    mTimeoutTask.cancel(false);
                                    mTimeoutTask = null;
                                }
                            }
                        }
                        ALog.e("parseCheckCodeValidateResult", null, "ret", result);
                    } else {
                        ALog.e("parseCheckCodeValidateResult fail.", null, "result", ret.httpCode);
                    }
                    // A refused code leaves the timeout running, so the check can be tried again
                    // until it ends.
                } catch (Throwable t) {
                    ALog.e("get getCheckCodeDO error", null, t);
                }
            }
        }
        return result;
    }

    private static String buildValidateUrlStr(String urlstr, Map<String, String> params) {
        StringBuilder urlStringBuilder = new StringBuilder();
        try {
            if (TextUtils.isEmpty(urlstr)) {
                return "";
            }
            //url
            if (!urlstr.startsWith("http://") && !urlstr.startsWith("https://")) {
                urlStringBuilder.append("http://");
            }
            urlStringBuilder.append(urlstr);

            //params
            if (params != null) {
                StringBuilder urlParamsStr = new StringBuilder();
                Set<Map.Entry<String, String>> paramEntrySet = params.entrySet();
                for (Iterator<Map.Entry<String, String>> it = paramEntrySet.iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> paramEntry = it.next();
                    if (!TextUtils.isEmpty(paramEntry.getKey())) {
                        String key = URLEncoder.encode(paramEntry.getKey(), "utf-8");
                        String value = URLEncoder.encode(paramEntry.getValue(), "utf-8");
                        urlParamsStr.append(key).append("=").append(value);
                        //有下个参数
                        if (it.hasNext()) {
                            urlParamsStr.append("&");
                        }
                    }
                }

                if (!TextUtils.isEmpty(urlParamsStr.toString())) {
                    // A check path that already has a query gets the parameters after an '&'.
                    urlStringBuilder.append(urlstr.indexOf("?") == -1 ? "?" : "&").append(urlParamsStr);
                }
            }
        } catch (Throwable t) {
            ALog.e("buildValidateUrlStr build full urlStr error", null, t);
        }
        return urlStringBuilder.toString();
    }


    /**
     * Receives the outcome of a check: true with the Set-Cookie value after a successful
     * validation, or false with null on timeout or bad input.
     */
    public interface AntiAttackListener {
        void onAntiAttackResult(boolean success, String cookie);
    }
}
