/*
 * Checks the heartbeat cycle under Robolectric. Once a session to a local server is in use, an
 * elapsed-realtime alarm is pending, and firing that alarm's PendingIntent makes the session send
 * a ping. The test then confirms that the ping sets the alarm again, later in time, and that
 * cancel leaves no alarm behind. SessionCenter is initialised only after the manager's singleton
 * is cleared, so the manager that serves the session is built around this test's application.
 */
package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.EventType;
import anet.channel.heartbeat.HeartbeatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 6: HeartbeatManager sets its alarm; the alarm's broadcast pings every live session. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void alarmPingsLiveSessions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the manager keeps the first application it was given; an earlier test's one is gone
        Field instance = HeartbeatManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Setting the static field to null lets the next getInstance build a manager around this
        // test's application, whose AlarmManager shadow is the one inspected below.
        instance.set(null, null);
        SessionCenter.init(app, "testKey");
        try (LocalServer server = new LocalServer()) {
            FlowControlTest.strategy("hb.test", server.port(), "spdy");
            Session s = SessionCenter.getInstance().getThrowsException("http://hb.test/", 5000);
            final CountDownLatch pinged = new CountDownLatch(1);
            s.registerEventcb(EventType.PING_SEND.getType(), new EventCb() {
                public void onEvent(Session session, EventType eventType, Event event) {
                    pinged.countDown();
                }
            });

            // a session in use sets the alarm; each ping sets it again
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
            // Idling advances Robolectric's paused clock by 5 s, so any alarm set after the ping
            // is measured from a later now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            // Sending the PendingIntent delivers the alarm's broadcast; idle then runs the
            // receiver work queued on the main looper.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pinged.await(10, TimeUnit.SECONDS));
            // The clock moved 5 s before the ping, so with an unchanged interval an alarm first
            // due at T is set again for T + 5000 ms or later.
            assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() >= alarm.getTriggerAtMs() + 5000);

            HeartbeatManager.getInstance(app).cancel();
            // Finding no alarm shows that cancel removed the pending one.
            assertNull(alarms.getNextScheduledAlarm());
        }
    }
}
