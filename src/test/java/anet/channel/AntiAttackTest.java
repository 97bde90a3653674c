/*
 * Drives the AntiAttack check-code flow under Robolectric. A local server answers the gateway path
 * with 419 and a Location header, then serves the check details as headers, a PNG image, and a
 * validator that accepts only the code right with the matching session and identity. The first
 * test follows the started activity through an empty code, a wrong code and the right one, then
 * checks the cookie and the handling flag. The second test calls the validator directly with a
 * check path that already has a query.
 */
package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import anet.channel.antibrush.AntiAttack;
import anet.channel.antibrush.CheckCodeDO;
import anet.channel.antibrush.CheckCodeValidateActivity;
import anet.channel.strategy.StrategyUtils;

import com.jalronex.tank.uc.R;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;

/** Job 3: a 419 answer opens the check-code screen; a wrong code is refused, a right one stores the cookie. */
@RunWith(RobolectricTestRunner.class)
public class AntiAttackTest {

    @Test
    public void checkCodeScreenValidatesTheTypedCode() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SessionCenter.init(app, "testKey");
        // try-with-resources closes the server after the test, even when an assertion fails.
        try (final LocalServer server = new LocalServer()) {
            final String base = "http://127.0.0.1:" + server.port();
            // A 4x2 PNG gives the screen a real image to decode, so its ImageView gets a drawable.
            Bitmap bmp = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
            final byte[] image = png.toByteArray();
            server.route("/gw/", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    // The 419 answer carries only a Location header, which points at the route
                    // that returns the check details.
                    LocalServer.send(ex, 419, null, "Location", base + "/check/location");
                }
            }).route("/check/location", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    // The check details travel as response headers: image URL, validation URL,
                    // session id and identity.
                    LocalServer.send(ex, 200, null, "image", base + "/check/image", "check", base + "/check/validate",
                            "sessionid", "s1", "identity", "me");
                }
            }).route("/check/image", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    LocalServer.send(ex, 200, image);
                }
            }).route("/check/validate", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    String q = ex.getRequestURI().getQuery();
                    // Counts as right only when the typed code and both echoed values are in the
                    // query, which proves the screen forwards sessionid and identity.
                    boolean right = q.contains("code=right") && q.contains("sessionid=s1") && q.contains("identity=me");
                    if (right) {
                        LocalServer.send(ex, 200, null, "success", "true", "Set-Cookie", "passed=1");
                    } else {
                        LocalServer.send(ex, 200, null, "success", "false");
                    }
                }
            });
            // Registered as an ACCS host, so requests to it fall under the rule that holds ACCS
            // requests while a check is open.
            StrategyUtils.addACCSHost("anti.test");
            FlowControlTest.strategy("anti.test", server.port(), "http");
            URL url = new URL("http://anti.test/gw/api/1.0");
            Session s = SessionCenter.getInstance().getThrowsException(url.toString(), 5000);
            LocalServer.Cb cb = new LocalServer.Cb();
            s.request(url, Session.Method.GET, null, null, cb);
            assertTrue(cb.await());
            assertEquals(419, cb.code);
            // The flag is already set once the 419 callback has run.
            assertTrue(AntiAttack.isAntiAttackHandling());

            final Intent[] started = new Intent[1];
            // The activity start is polled through the shadow application until an intent appears.
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    started[0] = shadowOf(app).getNextStartedActivity();
                    return started[0] != null;
                }
            }));
            assertEquals(AntiAttack.ANTI_ATTACK_ACTIVITY_ACTION, started[0].getAction());
            CheckCodeDO checkCode = (CheckCodeDO) started[0].getSerializableExtra("checkcode");
            assertEquals(base + "/check/image", checkCode.imageUrl);

            // while the check is open, requests to ACCS hosts are refused with 419
            LocalServer.Cb held = new LocalServer.Cb();
            s.request(url, Session.Method.GET, null, null, held);
            assertTrue(held.await());
            // The held request is refused on the client side: the /gw/ count stays at 1.
            assertEquals(419, held.errorCode);
            assertEquals(1, server.count("/gw/"));

            final CheckCodeValidateActivity activity =
                    Robolectric.buildActivity(CheckCodeValidateActivity.class, started[0]).setup().get();
            final ImageView imageView = activity.findViewById(R.id.anet_checkcode_image);
            // The image is loaded and then shown through the main looper, so each poll idles the
            // looper before it looks for a drawable.
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    shadowOf(Looper.getMainLooper()).idle();
                    return imageView.getDrawable() != null;
                }
            }));

            EditText input = activity.findViewById(R.id.anet_checkcode_input);
            final TextView tip = activity.findViewById(R.id.anet_checkcode_tip);
            // an empty field is a wrong code: the check stays open
            activity.findViewById(R.id.anet_checkcode_submit).performClick();
            // The wrong-code tip is set right after the click, with no waiting.
            assertEquals(activity.getString(R.string.anet_checkcode_wrong), tip.getText().toString());
            assertTrue(AntiAttack.isAntiAttackHandling());
            input.setText("wrong");
            activity.findViewById(R.id.anet_checkcode_submit).performClick();
            // The wrong code goes to the validator and its reply is applied later, so the test
            // idles the main looper until the tip shows.
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    shadowOf(Looper.getMainLooper()).idle();
                    return activity.getString(R.string.anet_checkcode_wrong).equals(tip.getText().toString());
                }
            }));
            assertFalse(activity.isFinishing());
            assertTrue(AntiAttack.isAntiAttackHandling());

            input.setText("right");
            activity.findViewById(R.id.anet_checkcode_submit).performClick();
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    shadowOf(Looper.getMainLooper()).idle();
                    // Success finishes the activity, clears the handling flag and stores the
                    // Set-Cookie value for the request URL.
                    return activity.isFinishing();
                }
            }));
            assertFalse(AntiAttack.isAntiAttackHandling());
            String cookie = CookieManager.getInstance().getCookie(url.toString());
            assertNotNull(cookie);
            assertTrue(cookie.contains("passed=1"));
            // Two validation calls reached the server, the wrong code and the right one, so the
            // empty submit never did.
            assertEquals(2, server.count("/check/validate"));
        }
    }

    @Test
    public void checkPathWithQueryKeepsTheCode() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.route("/check/validate", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    String q = ex.getRequestURI().getQuery();
                    LocalServer.send(ex, 200, null, "success", String.valueOf(q.contains("from=app") && q.contains("code=right")),
                            "Set-Cookie", "passed=1");
                }
            });
            CheckCodeDO checkCode = new CheckCodeDO();
            checkCode.imageUrl = "img";
            // The check path has no scheme and already carries a query. The server reports success
            // only when both from=app and code=right arrive, so the code must be added without
            // losing that query.
            checkCode.checkPath = "127.0.0.1:" + server.port() + "/check/validate?from=app";
            // No extra check parameters, so the result depends only on the path's query and the
            // typed code.
            checkCode.checkParams = new java.util.HashMap<String, String>();
            assertTrue(AntiAttack.parseCheckCodeValidateResult("right", checkCode));
        }
    }
}
