/*
 * Checks the mtop request signing of SecuritySignImpl, the RequestSigner and the CommandAdapter
 * commands, comparing each result with an HMAC-SHA1 the test computes itself. The signing key and
 * the index-0 appkey come from system properties set before and cleared after each test. Clearing
 * the key mid-test reaches the null and SecException paths. Teardown also puts the global
 * environment mode back to online, since SDKConfig is a shared singleton that one test switches to
 * test mode.
 */
package mtopsdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.taobao.wireless.security.adapter.command.CommandAdapter;
import com.taobao.wireless.security.adapter.signing.RequestSigner;

import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.xstate.XState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: mtop signing through SecurityGuardManager/RequestSigner, and the SecurityGuard commands. */
@RunWith(RobolectricTestRunner.class)
public class SecurityGuardTest {

    private static final String KEY = "stand-in-key";
    private static final String APPKEY = "12345678";

    @Before
    public void setUp() {
        System.setProperty("securityguard.key", KEY);
        System.setProperty("securityguard.appkey.0", APPKEY);
    }

    @After
    public void tearDown() {
        System.clearProperty("securityguard.key");
        System.clearProperty("securityguard.appkey.0");
        SDKConfig.getInstance().setGlobalEnvMode(EnvModeEnum.ONLINE);
    }

    /**
     * Hex-encodes HMAC-SHA1 of msg under key, both as UTF-8. b & 0xff makes each byte unsigned and
     * %02x pads it, so byte -1 gives "ff" and 10 gives "0a", and the 20-byte MAC becomes 40
     * lowercase characters.
     */
    private static String hmac(String key, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(msg.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void signsRequestsInTestMode() throws Exception {
        SDKConfig.getInstance().setGlobalEnvMode(EnvModeEnum.TEST);
        // umt is cleared so the wait at the end sees a value set after this init, not one left
        // from earlier.
        XState.setValue("umt", null);
        SecuritySignImpl sign = new SecuritySignImpl();
        sign.init(RuntimeEnvironment.getApplication(), 0);

        SignCtx ctx = new SignCtx();
        // A context without an appkey falls back to the configured one, and a set appkey is
        // returned unchanged.
        assertEquals(APPKEY, sign.getAppkey(ctx));
        ctx.appkey = "other";
        assertEquals("other", sign.getAppkey(ctx));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("v", "1.0");
        params.put("api", "mtop.test.get");
        params.put("data", "{}");
        // The expected sign string puts appKey first, then the params in key order as key=value
        // joined with &.
        String base = "appKey=" + APPKEY + "&api=mtop.test.get&data={}&v=1.0";
        // request type 1 reaches native as {1, 1}; 17 as {2, 17} with ATLAS=daily in test mode; 5 as {1, 5}
        String common = hmac(KEY, APPKEY + "&&1&1&" + base);
        assertEquals(common, sign.getMtopApiCommonSign(params, APPKEY));
        assertEquals(common, sign.getMtopSignApi4(params, APPKEY));
        // The WB sign differs from the common one only by the {2, 17} pair and the trailing daily
        // value.
        assertEquals(hmac(KEY, APPKEY + "&&2&17&" + base + "&daily"), sign.getMtopApiWBSign(params, APPKEY));
        HashMap<String, String> resp = new HashMap<String, String>();
        resp.put("INPUT", "response-body");
        // The response sign covers only the INPUT entry of the map.
        assertEquals(hmac(KEY, APPKEY + "&&1&5&response-body"), sign.getMtopRespSign(resp, APPKEY));
        assertEquals(hmac(KEY, APPKEY + "&&1&1&raw"), sign.getCommonHmacSha1Sign("raw", APPKEY));
        String body = hmac(KEY, APPKEY + "&&1&0&body");
        assertEquals(body, sign.getSecBodyData("body", APPKEY));
        assertEquals(body, sign.getSecBodyDataEx("body", APPKEY, 1));

        // umt is set in the background after init; the loop polls every 20 ms for up to 5 seconds
        // before expecting a 32-character value.
        long end = System.currentTimeMillis() + 5000;
        while (XState.getValue("umt") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(32, XState.getValue("umt").length());
    }

    @Test
    public void missingKeysAndEmptyInputGiveNullOrSecException() throws Exception {
        SecuritySignImpl uninitialised = new SecuritySignImpl();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api", "a");
        // An instance never passed to init returns null instead of a sign.
        assertNull(uninitialised.getMtopApiCommonSign(params, APPKEY));

        SecuritySignImpl sign = new SecuritySignImpl();
        sign.init(RuntimeEnvironment.getApplication(), 0);
        SignCtx ctx = new SignCtx();
        ctx.index = 1;
        // Only index 0 has an appkey property, so index 1 resolves to null.
        assertNull(sign.getAppkey(ctx));
        assertNull(sign.getMtopApiCommonSign(params, null));
        assertNull(sign.getMtopRespSign(params, APPKEY)); // no INPUT
        assertNull(sign.getCommonHmacSha1Sign("", APPKEY));
        // Whitespace-only body data is treated like empty input.
        assertNull(sign.getSecBodyDataEx(" ", APPKEY, 0));
        System.clearProperty("securityguard.key");
        assertNull(sign.getCommonHmacSha1Sign("raw", APPKEY));
        System.setProperty("securityguard.key", KEY);

        RequestSigner signer = new RequestSigner();
        SecurityGuardParamContext sg = new SecurityGuardParamContext();
        sg.appKey = APPKEY;
        sg.requestType = 2;
        sg.paramMap = new HashMap<String, String>();
        sg.paramMap.put("INPUT", "x");
        // RequestSigner returns the same HMAC in upper case, with type 2 signed as the pair {1,
        // 2}.
        assertEquals(hmac(KEY, APPKEY + "&&1&2&x").toUpperCase(), signer.sign(sg, null, false));
        sg.appKey = "";
        assertSecException(signer, sg, false, 601);
        sg.appKey = APPKEY;
        sg.requestType = 3; // crash report: API, V, IMEI, IMSI, TIME required
        sg.paramMap.put("API", "a");
        sg.paramMap.put("V", "1");
        sg.paramMap.put("IMEI", "");
        sg.paramMap.put("TIME", "1");
        // IMEI is empty and IMSI absent, so the crash-report type lacks required fields and gives
        // 601 again.
        assertSecException(signer, sg, false, 601);
        sg.requestType = 0; // AES: INPUT and SEEDKEY
        sg.paramMap.clear();
        sg.paramMap.put("INPUT", "x");
        sg.paramMap.put("SEEDKEY", " ");
        // With the AES flag set, a blank SEEDKEY gives error code 606.
        assertSecException(signer, sg, true, 606);
    }

    /**
     * Fails unless sign throws a SecException whose error code equals code.
     */
    private static void assertSecException(RequestSigner signer, SecurityGuardParamContext sg, boolean aes, int code) {
        try {
            signer.sign(sg, null, aes);
            fail("SecException " + code + " expected");
        } catch (SecException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void commandsAnswerThroughNativeLibrary() throws Exception {
        CommandAdapter adapter = new CommandAdapter(RuntimeEnvironment.getApplication());
        // The string command's HMAC is keyed by the key plus the password and covers
        // "<type>&<command>"; an empty command gives null.
        assertEquals(hmac(KEY + "pw", "3&cmd"), adapter.runStringCommand("cmd", "pw", 3));
        assertNull(adapter.runStringCommand("", "pw", 3));

        // A boolean command is "text:" followed by the hex HMAC of the text, so a wrong or empty
        // value is false.
        String good = "text:" + hmac(KEY, "text");
        assertTrue(adapter.runBooleanCommand(good));
        assertFalse(adapter.runBooleanCommand("text:00"));
        assertFalse(adapter.runBooleanCommand(""));

        // duplicates and empty strings are dropped before native counts the valid pairs
        assertEquals(1, adapter.checkStrings(good, good, "", "text:00"));
        assertEquals(0, adapter.checkStrings());
        // Once the key is gone, the string command returns null while checkStrings throws with a
        // message.
        System.clearProperty("securityguard.key");
        assertNull(adapter.runStringCommand("cmd", "pw", 3));
        try {
            adapter.checkStrings(good);
            fail("SecException expected");
        } catch (SecException e) {
            assertNotNull(e.getMessage());
        }
    }
}
