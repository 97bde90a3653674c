/*
 * Applies client-side flow control and anti-attack handling around outgoing requests.
 * handleFlowControl runs before a request and either fails it asynchronously, delays it on the
 * scheduled executor, or runs it at once, depending on AntiAttack state and the FlowControl entry
 * looked up by a tag from the URL path. hookCb wraps the callback for ACCS hosts so that certain
 * response codes update FlowControl or start anti-attack handling before the original callback
 * sees them. Later handleFlowControl calls therefore act on state that earlier responses recorded.
 */
package anet.channel.plugin;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import anet.channel.RequestCb;
import anet.channel.antibrush.AntiAttack;
import anet.channel.flowcontrol.FlowControl;
import anet.channel.strategy.StrategyUtils;
import anet.channel.util.ALog;
import anet.channel.util.HttpUtil;
import anet.channel.util.SimplePair;
import anet.channel.util.ThreadPoolExecutorFactory;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class STDFrameFlowCtrlPlugin extends BasePlugin {

    /**
     * Returns the second path segment of a "/gw/" path, or null. For example, "/gw/api.name/1.0"
     * splits into ["", "gw", "api.name", "1.0"] and gives "api.name". Because split drops trailing
     * empty strings, "/gw/api.name/" has only three parts and gives null.
     */
    private String getTag(URL url) {
        String path = url.getPath();
        String tag = null;
        if (path.startsWith("/gw/")) {
            String[] pathSplit = path.split("/");
            if (pathSplit.length >= 4) {
                tag = pathSplit[2];
            }
        }
        return tag;
    }

    public void handleFlowControl(final URL url, final RequestCb cb, Runnable mainProcess) {
        try {
            if (AntiAttack.isAntiAttackHandling()) {
                // The failure is posted to the executor, so onException arrives after this method
                // has returned rather than during the call.
                ThreadPoolExecutorFactory.getScheduledExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        cb.onException(AntiAttack.ANTI_ATTACK_CODE, "anti attack handling.");
                    }
                });
                return;
            }
            // A null pair means no flow-control entry applies, and the request runs at once on the
            // calling thread.
            final SimplePair<Integer, Integer> pair = FlowControl.getFlowControlInfo(getTag(url));
            if(pair != null) {
                // Integer.MAX_VALUE as the delay marks a hard block: the request is failed with
                // the error code held in pair.first.
                if(pair.second == Integer.MAX_VALUE) {
                    ThreadPoolExecutorFactory.getScheduledExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            cb.onException(pair.first, "global flow control.");
                        }
                    });
                } else if(pair.second > 0) {
                    // A positive value is a delay in milliseconds before mainProcess runs on the
                    // scheduled executor.
                    ThreadPoolExecutorFactory.getScheduledExecutor().schedule(mainProcess, pair.second, TimeUnit.MILLISECONDS);
                }
            } else {
                mainProcess.run();
            }
        } catch (Exception e) {
            // Exceptions from the lookup or from scheduling are logged here and not rethrown.
            ALog.e("error happened in flow control.", null, e);
        }
    }

    public RequestCb hookCb(final URL url, final RequestCb cb) {
        // Only ACCS hosts get the wrapper; for any other host the original callback is returned
        // unchanged.
        if (StrategyUtils.isACCSHost(url.getHost())) {
            return new RequestCb() {

                @Override
                public void onResponseCode(int code, Map<String, List<String>> headers) {
                    if (code == FlowControl.FLOW_LIMIT_GLOBAL || code == FlowControl.ANTI_ATTACK_GLOBAL || code == FlowControl.FLOW_LIMIT_API) {
                        int delay = 0, expire = 0;
                        // A missing header makes parseInt(null) throw NumberFormatException, so a
                        // value stays 0. If the delay fails to parse, the expire header is not
                        // read at all.
                        try {
                            delay = Integer.parseInt(HttpUtil.getSingleHeaderFieldByKey(headers, FlowControl.X_TMD_DELAY));
                            expire = Integer.parseInt(HttpUtil.getSingleHeaderFieldByKey(headers, FlowControl.X_TMD_EXPIRE));
                        } catch (NumberFormatException e) {
                            // ignore
                        }

                        // Records the limit for the API named in the header, so that later
                        // handleFlowControl lookups delay or block matching requests.
                        FlowControl.update(code, HttpUtil.getSingleHeaderFieldByKey(headers, FlowControl.X_TMD_API), delay, expire);
                    } else if (code == AntiAttack.ANTI_ATTACK_CODE) {
                        String location = HttpUtil.getSingleHeaderFieldByKey(headers, AntiAttack.Location);
                        String extLocation = HttpUtil.getSingleHeaderFieldByKey(headers, AntiAttack.EXT_LOCATION);
                        // The extra location value is joined to the main one with "&" to form a
                        // single location string.
                        if(extLocation != null) {
                            location = location + "&" + extLocation;
                        }
                        AntiAttack.handleAntiAttack(location, new AntiAttack.AntiAttackListener() {
                            @Override
                            public void onAntiAttackResult(boolean success, String cookie) {
                                if(success) {
                                    // The cookie returned by anti-attack handling is stored only
                                    // on success, and only for this request's URL, then synced to
                                    // storage.
                                    CookieManager.getInstance().setCookie(url.toString(), cookie);
                                    CookieSyncManager.getInstance().sync();
                                }
                            }
                        });
                    }
                    // The wrapped callback always gets the response code after any flow-control or
                    // anti-attack handling, whichever branch was taken.
                    cb.onResponseCode(code, headers);
                }

                @Override
                public void onDataReceive(byte[] data, long len, boolean fin) {
                    cb.onDataReceive(data, len, fin);
                }

                @Override
                public void onException(int errorId, String detail) {
                    cb.onException(errorId, detail);
                }
            };
        }
        return cb;
    }
}
