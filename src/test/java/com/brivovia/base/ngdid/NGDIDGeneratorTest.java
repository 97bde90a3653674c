/*
 * Exercises NGDIDGenerator's asynchronous getNgdid against a local stub server, together with the
 * three places NgdidStorage keeps the id: Settings.System under "ngdid", a local config file and a
 * global config file. The two file paths are read from NgdidStorage's private fields. setUp points
 * the generator at the stub server and clears any stored id, and result() turns one listener
 * callback into a value the test can assert on. Tests cover a fresh id from the server, a stored
 * id winning without a request, and failed answers that must leave nothing stored.
 */
package com.brivovia.base.ngdid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.PushRoutes;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class NGDIDGeneratorTest {
    private static HttpServer server;
    private static String base;
    private ContentResolver resolver;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = Server.start(0, new File("stubs/server/data"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // a device-id server that answers without an id
        server.createContext("/empty/base/ngdid/generate", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "{\"code\":200,\"message\":\"ok\",\"data\":{\"ngdid\":\"\"}}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        NGDIDGenerator.getInstance().init(RuntimeEnvironment.getApplication(), "tank", "1.0", base);
        NgdidStorage.getInstance().clearNgdid();
    }

    private static String[] result() throws Exception {
        // Capacity 1 holds the single answer. The callback may run on another thread, and poll
        // waits up to 10 s for it.
        final BlockingQueue<String[]> answers = new ArrayBlockingQueue<String[]>(1);
        NGDIDGenerator.getInstance().getNgdid(new NGDIDGenerator.NgdidListener() {
            @Override
            public void onNgdid(String ngdid) {
                // A one-element array means success. A two-element array with a null id carries
                // the error code as text in index 1.
                answers.add(new String[]{ngdid});
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                answers.add(new String[]{null, "" + errorCode});
            }
        });
        String[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    private static String path(String field) throws Exception {
        // Reflection reads the storage's private path fields, so the assertions check the same
        // files the storage writes.
        Field f = NgdidStorage.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(NgdidStorage.getInstance());
    }

    @Test
    public void generatesFromDeviceFactsSavesAndThenLoads() throws Exception {
        String ngdid = result()[0];
        assertTrue(ngdid, ngdid.startsWith("NG"));
        // Waits up to 5 s for the stub to record a generate request that matches appName=tank.
        PushRoutes.Received request = PushRoutes.await("/base/ngdid/generate", "appName=tank", 5000);
        assertNotNull(request);
        assertEquals("1", request.body.getJSONObject("data").getString("protocolVersion"));
        assertEquals("android", request.body.getJSONObject("client").getString("os"));
        // The new id must be saved in all three places.
        assertEquals(ngdid, Settings.System.getString(resolver, "ngdid"));
        assertEquals(ngdid, ConfigStore.load(path("localConfigFile")).getString("ngdid"));
        assertEquals(ngdid, ConfigStore.load(path("globalConfigFile")).getString("ngdid"));
        // the same device gets the same id from the server
        NgdidStorage.getInstance().clearNgdid();
        assertEquals(ngdid, result()[0]);
    }

    @Test
    public void keptIdWinsAndIsWrittenBackWithoutAsking() throws Exception {
        // Points the generator at an address other than the stub server, so any id must come from
        // storage.
        NGDIDGenerator.getInstance().init(RuntimeEnvironment.getApplication(), "tank", "1.0", "http://127.0.0.1:1");
        ConfigStore.create(path("globalConfigFile")).setString("ngdid", "GLOBAL1");
        // an unreadable local file is passed over
        new File(path("localConfigFile")).mkdirs();
        // With the local file unusable, the global file's id is returned and written to Settings.
        assertEquals("GLOBAL1", result()[0]);
        assertEquals("GLOBAL1", Settings.System.getString(resolver, "ngdid"));
        // Deleting the directory lets ConfigStore create a real local file next.
        new File(path("localConfigFile")).delete();
        NgdidStorage.getInstance().clearNgdid();
        ConfigStore.create(path("localConfigFile")).setString("ngdid", "LOCAL1");
        ConfigStore.create(path("globalConfigFile")).setString("ngdid", "GLOBAL2");
        Settings.System.putString(resolver, "ngdid", "SETTING1");
        // With all three stores holding different ids, the Settings value wins and is copied into
        // both files.
        assertEquals("SETTING1", result()[0]);
        assertEquals("SETTING1", ConfigStore.load(path("localConfigFile")).getString("ngdid"));
        assertEquals("SETTING1", ConfigStore.load(path("globalConfigFile")).getString("ngdid"));
    }

    @Test
    public void serverErrorAndEmptyIdGiveErrorsAndKeepNothing() throws Exception {
        NGDIDGenerator.getInstance().init(RuntimeEnvironment.getApplication(), "tank", "1.0", base + "/missing");
        // The stub answers 404 under this prefix, and that status becomes the error code.
        assertEquals("404", result()[1]);
        NGDIDGenerator.getInstance().init(RuntimeEnvironment.getApplication(), "tank", "1.0", base + "/empty");
        // An HTTP 200 answer with an empty id is still an error, reported with code 200.
        assertEquals("200", result()[1]);
        // Neither failed request may leave an id in Settings or in storage.
        assertNull(Settings.System.getString(resolver, "ngdid"));
        assertEquals("", NgdidStorage.getInstance().loadNgdid());
    }
}
