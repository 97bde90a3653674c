/*
 * Schedules a one-shot alarm that makes SessionCenter send a ping when it fires. A single
 * instance, built from the first context passed to getInstance, holds the AlarmManager and one
 * lazily built broadcast PendingIntent. set arms the alarm heartbeat milliseconds ahead on the
 * elapsed-realtime clock, cancel disarms it, and the nested Receiver handles the broadcast. The
 * static setAlarm flag is true from set until the broadcast arrives.
 */
package anet.channel.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import anet.channel.SessionCenter;
import anet.channel.util.ALog;

import java.util.Calendar;

public class HeartbeatManager {
    private static final long UPGRADE_TIME = 7199000L;
    private static HeartbeatManager sInstance = null;
    private static final int[] INTERVALS = {20,65,70};
    private static boolean setAlarm = false;

    private boolean justUpgrade = false;
    private int[] upgradeFailTimes = {0,0,0};

    private long setLevelTime;
    private int nowLevel;
    private Context mContext;

    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmPendingIntent;
    /**
     * If the system service lookup throws, mAlarmManager stays null and set does nothing.
     */
    private HeartbeatManager(Context context){
        try {
            this.mContext = context;

            this.nowLevel = 0;
            this.setLevelTime = System.currentTimeMillis();
            this.mAlarmManager = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
        }catch (Throwable throwable){
            ALog.e("HeartbeatManager", null, throwable);
        }
    }

    /**
     * Once the instance exists, the context given on later calls is ignored.
     */
    public static synchronized HeartbeatManager getInstance(Context context){
        if (sInstance == null){
            sInstance = new HeartbeatManager(context);
        }
        return sInstance;
    }

    public synchronized void set(int heartbeat) {
        if (mAlarmManager == null){
            return;
        }

        if (setLevelTime < 0){
            setLevelTime = System.currentTimeMillis();
        }

        // The same PendingIntent is reused, so each set replaces the alarm armed before it instead
        // of adding another.
        if (mAlarmPendingIntent == null) {
            Intent intent = new Intent(mContext, Receiver.class);
            intent.setAction("anetwork.channel.intent.action.COMMAND");
            intent.putExtra("command", 1);
            // From API 31 on a pending intent must say whether it is mutable.
            mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        }
        if (ALog.isPrintLog(ALog.LEVEL_D)) {
            ALog.d("heartbeat interval:" + heartbeat + " ms", null);
        }
        // Calendar serves only for millisecond arithmetic: an elapsedRealtime of 50000 plus a
        // heartbeat of 20000 gives a trigger of 70000 on the ELAPSED_REALTIME clock.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(SystemClock.elapsedRealtime());
        c.add(Calendar.MILLISECOND, heartbeat);

        // From KitKat on, the system may defer an alarm armed with set, so setExact is tried
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean exactSet = false;
            try {
                mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME, c.getTimeInMillis(), mAlarmPendingIntent);
                exactSet = true;
            } catch (Exception e) {
                ALog.e(e.toString(), null);
                e.printStackTrace();
            } finally {
                // fall back to an inexact alarm when the exact one could not be set
                if (!exactSet) {
                    mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, c.getTimeInMillis(),
                            mAlarmPendingIntent);
                }
            }
        } else {
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, c.getTimeInMillis(), mAlarmPendingIntent);
        }
        setAlarm = true;
    }

    public int getInterval(){
        // The constructor sets nowLevel to 0, so this returns the first entry.
        return INTERVALS[nowLevel];
    }

    /**
     * Does nothing before the first set, because the PendingIntent does not exist yet.
     */
    public void cancel() {
        if (mAlarmManager != null && mAlarmPendingIntent != null) {
            mAlarmManager.cancel(mAlarmPendingIntent);
        }
    }

    public static class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            ALog.d("[onReceive]", null);
            setAlarm = false;
            // Only command 1 on this action triggers a ping; any other broadcast just clears
            // setAlarm.
            if ("anetwork.channel.intent.action.COMMAND".equals(intent.getAction())) {
                int command = intent.getIntExtra("command", -1);
                if (command == 1) {
                    SessionCenter.getInstance().onPing();
                }
            }
        }
    }
}
