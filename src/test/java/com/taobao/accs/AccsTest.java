package com.taobao.accs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.accs.update.UpdateManager;
import com.taobao.accs.ut.UTAdapterUtil;
import com.taobao.accs.ut.statistics.SendMsgStatistic;
import com.taobao.accs.ut.statistics.SessionStatistic;
import com.taobao.statistic.TBS;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 5: ACCS statistics reach UT once; UpdateManager downloads a newer accs.zip. */
@RunWith(RobolectricTestRunner.class)
public class AccsTest {

    @Test
    public void statisticsCommitOnceToUt() {
        int before = TBS.Ext.getEvents().size();
        SessionStatistic session = new SessionStatistic();
        session.setSessionId("s1");
        session.setDeviceId("d1");
        session.setRet(true);
        session.setCloseReason("timeout");
        session.onSendPing();
        session.commitUT();
        session.commitUT();
        SendMsgStatistic msg = new SendMsgStatistic();
        msg.setDeviceId("d1");
        msg.setDataId("m7");
        msg.setFailReason(-1);
        msg.commitUT();
        msg.commitUT();

        List<Object[]> events = TBS.Ext.getEvents();
        assertEquals(before + 2, events.size());
        Object[] s = events.get(before);
        assertEquals(Arrays.asList("accs.session", 66001, "timeout", "s1", "138"), Arrays.asList(s).subList(0, 5));
        List<String> sArgs = Arrays.asList((String[]) s[5]);
        assertEquals(19, sArgs.size());
        assertTrue(sArgs.containsAll(Arrays.asList("session_id=s1", "ret=y", "ping_send_time=1", "close_reasons=timeout")));
        Object[] m = events.get(before + 1);
        assertEquals(Arrays.asList("accs.sendMsg", 66001, "d1", null, "138"), Arrays.asList(m).subList(0, 5));
        assertTrue(Arrays.asList((String[]) m[5]).containsAll(Arrays.asList("data_id=m7", "ret=n", "fail_reasons=network fail")));

        TreeMap<String, String> args = new TreeMap<String, String>();
        args.put("a", "1");
        assertEquals("eventId=66001;arg1=x;arg2=null;arg3=138;args={a=1}", UTAdapterUtil.getCommitInfo(66001, "x", null, "138", args));
        assertEquals("eventId=1;arg1=x;arg2=y;arg3=z;args=", UTAdapterUtil.getCommitInfo(1, "x", "y", "z"));
    }

    @Test
    public void updateDownloadsNewerVersionOnly() throws Exception {
        final byte[] zip = "PK\u0003\u0004 accs update".getBytes("UTF-8");
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/accs.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                requests.incrementAndGet();
                ex.sendResponseHeaders(200, zip.length);
                ex.getResponseBody().write(zip);
                ex.close();
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences sp = app.getSharedPreferences("ACCS_SDK", 0);
            sp.edit().putBoolean("update_done", true).putInt("update_verion", 140).commit();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/accs.zip";
            UpdateManager manager = UpdateManager.getInstance(app);

            manager.tryUpdate(url, 139);
            manager.tryUpdate(url, 140);
            manager.tryUpdate(url, 141);
            long end = System.currentTimeMillis() + 10000;
            while (sp.getInt("update_verion", 0) != 141 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(141, sp.getInt("update_verion", 0));
            assertEquals("version141", sp.getString("update_folder", null));
            assertTrue(sp.getBoolean("update_done", false));
            assertEquals(1, requests.get());
            assertArrayEquals(zip, Files.readAllBytes(new File(app.getDir("accs", 0), "version141/accs.zip").toPath()));

            // a malformed address fails that try alone; a later offer downloads again
            File dir142 = new File(app.getDir("accs", 0), "version142");
            while (!dir142.exists() && System.currentTimeMillis() < end) {
                manager.tryUpdate("no address", 142);
                Thread.sleep(20);
            }
            while (sp.getInt("update_verion", 0) != 142 && System.currentTimeMillis() < end) {
                manager.tryUpdate(url, 142);
                Thread.sleep(20);
            }
            assertEquals(142, sp.getInt("update_verion", 0));
        } finally {
            server.stop(0);
        }
    }
}
