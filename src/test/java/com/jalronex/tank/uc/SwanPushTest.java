/*
 * Exercises the push and reporting integration under Robolectric against a local HTTP server that
 * is started once for the class on a free port. The server's base URL is published through the
 * SwanApplication log-server system property, and PushRoutes.await collects the requests that
 * reach it. Each test triggers an SDK action, such as an app start, a bind call or a delivered
 * intent, and then waits for a request whose path and query contain the expected fragment. Tests
 * that must reach the SDK's own fixed hosts route plain HTTP through the local server with the JVM
 * proxy properties. They undo those properties, and reset the mode and log URL, in finally blocks,
 * because this state is static and shared by every test in the JVM.
 */
package com.jalronex.tank.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.brivovia.base.common.http.JsonResponseHandler;
import com.brivovia.base.swan.ISwanLoginInfo;
import com.brivovia.base.swan.SwanManager;
import com.brivovia.base.swan.enums.SwanMode;
import com.brivovia.base.swan.service.SwanMsgPushService;
import com.sun.net.httpserver.HttpServer;
import com.taobao.accs.ACCSManager;
import com.ucweb.db.xlib.swan.SwanApplication;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.PushRoutes;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class SwanPushTest {
    /**
     * Shared by all tests in the class; created in startServer and stopped in stopServer.
     */
    private static HttpServer server;
    private static String logServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, so the real port is read back from getAddress()
        // below.
        server = Server.start(0, new File("stubs/server/data"));
        logServer = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any test runs, so SDK code reading this property sends its reports to the
        // local server.
        System.setProperty(SwanApplication.SWAN_LOG_SERVER_SETTING, logServer);
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before the server stops, so later test classes in the same JVM do not see a dead
        // address.
        System.clearProperty(SwanApplication.SWAN_LOG_SERVER_SETTING);
        server.stop(0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A null result from await means no request with this path and fragment arrived within the
     * 10000 timeout, and the test then fails with a message naming both.
     */
    private static PushRoutes.Received report(String path, String match) throws Exception {
        PushRoutes.Received r = PushRoutes.await(path, match, 10000);
        assertNotNull(path + " with " + match + " did not reach the server", r);
        return r;
    }

    // Points the SDK's own fixed hosts (modes' log servers, push server) at the stand-in, as a proxy setting.
    private static void proxyToStandIn(boolean on) {
        if (on) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        } else {
            // Clearing both properties restores direct connections; every caller does this in a
            // finally block.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void appStartBindsAndReportsTheDevice() throws Exception {
        // No bind call is made here, so the register report comes from application start; it is
        // matched by the utdid sent as sdkToken.
        String utdid = SwanManager.getUtdid(app());
        JSONObject client = report("/report/device/register", "sdkToken=" + utdid).body.getJSONObject("client");
        assertEquals(SwanApplication.SWAN_APP_KEY, client.getString("appKey"));
        assertEquals(utdid, client.getString("dt"));
        assertEquals(SwanApplication.SWAN_TTID, client.getString("ttid"));
        assertEquals(SwanApplication.SWAN_APP_KEY, ACCSManager.getAppKey());
    }

    @Test
    public void userAliasModesAndServicesReachAccsAndLogServer() throws Exception {
        // bindUser sets the ACCS user and sends a setAlias report; unbindUser then clears the ACCS
        // user to null while SwanManager reports an empty string.
        SwanManager.bindUser(app(), "player1");
        assertEquals("player1", ACCSManager.getUserId());
        report("/report/user/setAlias", "alias=player1");
        SwanManager.unbindUser(app());
        assertNull(ACCSManager.getUserId());
        assertEquals("", SwanManager.getUserId(app()));
        assertEquals("player1", report("/report/user/removeAlias", "alias=player1").body.getJSONObject("data")
                .getString("alias"));

        // The login info object is passed through to ACCSManager, which is checked by reading two
        // of its getters back.
        SwanManager.setLoginInfoImpl(app(), new ISwanLoginInfo() {
            public String getUserId() { return "u9"; }
            public String getSsoToken() { return "sso"; }
            public String getSid() { return "sid"; }
            public String getNick() { return "nick"; }
            public String getHeadPicLink() { return ""; }
            public String getEcode() { return "e"; }
            public boolean getCommentUsed() { return true; }
        });
        assertEquals("u9", ACCSManager.getLoginInfo().getUserId());
        assertTrue(ACCSManager.getLoginInfo().getCommentUsed());
        SwanManager.bindService(app(), "game");
        assertTrue(ACCSManager.getServices().contains("game"));
        SwanManager.unbindService(app(), "game");
        assertFalse(ACCSManager.getServices().contains("game"));
        // unbindApp clears the ACCS app key, so the bindApp calls below bind the app again with
        // new keys.
        SwanManager.unbindApp(app());
        assertNull(ACCSManager.getAppKey());

        // without an address set, a mode picks its own log server; the proxy setting points it at the stand-in
        proxyToStandIn(true);
        try {
            // With an empty log URL the preview mode picks its own log server, and the proxy
            // carries that request to the local server.
            SwanManager.setLogServerURL("");
            SwanManager.setMode(app(), SwanMode.PREVIEW);
            assertEquals(3, ACCSManager.getMode());
            SwanManager.bindApp(app(), "200000", "secret", "uc", new NullReceiver());
            // The recorded host is the one the request was addressed to, so it names the mode's
            // server even though the local server received it.
            assertEquals("preview.staging-server.example:8072", report("/report/device/register", "appKey=200000").host);
            SwanManager.setLogServerURL(logServer);
            SwanManager.bindApp(app(), "300000", "uc", new NullReceiver());
            assertEquals("127.0.0.1:" + server.getAddress().getPort(),
                    report("/report/device/register", "appKey=300000").host);
        } finally {
            proxyToStandIn(false);
            // Puts back online mode and the local log URL so later tests report as the class
            // set-up expects.
            SwanManager.setMode(app(), SwanMode.ONLINE);
            SwanManager.setLogServerURL(logServer);
        }
    }

    @Test
    public void withoutTheSettingReportsGoToSwansOwnServer() throws Exception {
        // The property and the SDK's stored URL are both cleared, so neither points reports at the
        // local server.
        System.clearProperty(SwanApplication.SWAN_LOG_SERVER_SETTING);
        SwanManager.setLogServerURL(null);
        proxyToStandIn(true);
        try {
            // Running onCreate again makes the application start without the setting.
            app().onCreate();
            deliver(new Intent().putExtra("command", "registration").putExtra("device_token", "tok-own"));
            assertEquals("log.report-server.example:8090", report("/report/device/register", "sdkToken=tok-own").host);
        } finally {
            proxyToStandIn(false);
            System.setProperty(SwanApplication.SWAN_LOG_SERVER_SETTING, logServer);
        }
    }

    @Test
    public void registrationEventsSendReports() throws Exception {
        // The "registration" command leads to a register report and "unregistered" to a
        // disregister report, both matched by the token in the intent.
        deliver(new Intent().putExtra("command", "registration").putExtra("device_token", "tok-1"));
        report("/report/device/register", "sdkToken=tok-1");
        deliver(new Intent().putExtra("command", "unregistered").putExtra("device_token", "tok-1"));
        report("/report/device/disregister", "sdkToken=tok-1");
    }

    @Test
    public void pushMessageIsReportedShownAndItsTapReportedByTheLauncher() throws Exception {
        // The exts object carries message id 77, type 2 and tag t1; the msgArrive report must
        // repeat type 2 and tag t1.
        deliver(new Intent().putExtra("command", "message").putExtra("body", "{\"title\":\"Tank\",\"text\":\"Battle!\","
                + "\"exts\":{\"swanMsgId\":\"77\",\"swanMsgType\":\"2\",\"Job_Tag\":\"t1\"}}"));
        JSONObject arrived = report("/report/msg/msgArrive", "msgId=77").body.getJSONObject("data");
        assertEquals(2, arrived.getInt("type"));
        assertEquals("t1", arrived.getString("msgTag"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 77, the same number as swanMsgId.
        Notification shown = shadowOf(manager).getNotification(77);
        assertEquals("Tank", shown.extras.getString(Notification.EXTRA_TITLE));

        // the tap opens the launcher (its control server is the stand-in too)
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Written where the launcher reads control_ip; logServer plus "/" makes the launcher send
        // its tap report to the local server.
        File cfg = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalronex.tank.uc/set.cfg");
        cfg.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cfg);
        out.write(("{\"control_ip\":\"" + logServer + "/\"}").getBytes("UTF-8"));
        out.close();
        // Creating LauncherActivity with the tap intent is what sends the msgOp report, with type
        // 2.
        Robolectric.buildActivity(LauncherActivity.class, tap).create();
        assertEquals(2, report("/report/msg/msgOp", "msgId=77").body.getJSONObject("data").getInt("type"));
    }

    /**
     * handleIntent runs the intent service's work on the calling thread, so the SDK has handled
     * the intent before deliver returns.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildIntentService(SwanPushService.class, intent).create().handleIntent();
    }

    @Test
    public void pushServerGetsSignedMessagesAndAnswers() throws Exception {
        // The push server is one of the SDK's fixed hosts, so the proxy is needed for it to reach
        // the local server.
        proxyToStandIn(true);
        try {
            // Capacity 1 is enough because each answer is polled before the next send; poll
            // returns null after 10 seconds, and the chained call then throws.
            BlockingQueue<String> answers = new ArrayBlockingQueue<String>(1);
            SwanMsgPushService.sendMsgByDeviceId("100000", "tok-2", "Hello", app(), handler(answers));
            // "ok 200" is the success message followed by the HTTP status, as formatted by
            // handler.
            assertTrue(answers.poll(10, TimeUnit.SECONDS).startsWith("ok 200"));
            PushRoutes.Received sent = report("/agoo/sendMessage", "tbDeviceToken=tok-2");
            // The recorded host shows the message was addressed to the push server's own host.
            assertEquals("push-test.example:9358", sent.host);
            SwanMsgPushService.sendMsgByUserId("100000", "player2", "Hello", app(), handler(answers));
            assertTrue(answers.poll(10, TimeUnit.SECONDS).startsWith("ok 200"));
            report("/agoo/sendMessage", "alias=player2");
            // a message to nobody is refused, and the refusal reaches the caller
            SwanMsgPushService.sendMsgByUserId("100000", "", "Hello", app(), handler(answers));
            // An empty user id is answered with status 400, which reaches onFailure.
            assertEquals("failed 400", answers.poll(10, TimeUnit.SECONDS));
        } finally {
            proxyToStandIn(false);
        }
    }

    /**
     * Turns each callback into one queue entry: on success "message status data", on failure
     * "failed status".
     */
    private static JsonResponseHandler handler(final BlockingQueue<String> answers) {
        return new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, int statusCode, String message) {
                answers.add(message + " " + statusCode + " " + response.optJSONObject("data"));
            }

            @Override
            public void onFailure(JSONObject errorResponse, int statusCode, String errorMsg, Throwable error) {
                answers.add("failed " + statusCode);
            }
        };
    }

    /**
     * Ignores every callback and returns null for service lookups; bindApp only needs a receiver
     * to call.
     */
    private static class NullReceiver implements com.brivovia.base.swan.ISwanAppReceiver {
        public void onBindUser(String userId, int errorCode) { }
        public String getService(String service) { return null; }
        public java.util.Map<String, String> getAllServices() { return null; }
        public void onData(String userId, String dataId, byte[] data) { }
        public void onBindApp(int errorCode) { }
        public void onUnbindUser(int errorCode) { }
        public void onUnbindApp(int errorCode) { }
        public void onSendData(String dataId, int errorCode) { }
    }
}
