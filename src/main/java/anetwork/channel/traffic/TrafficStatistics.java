/*
 * Keeps per-day traffic totals from TrafficStatsManager across restarts and uploads a finished
 * day's totals. The constructor stamps today's date and starts an async recovery. That recovery
 * either reloads today's saved totals into the manager or uploads a saved earlier day.
 * persistTrafficStats, triggered every PERSIST_TRAFFIC_THRESHOLD requests by
 * TrafficStatsManager.count, snapshots the live counters to a file. On a date change it instead
 * uploads them under the old date and resets the manager. The stored date item and the
 * "trafficStats" file in the app files dir are the state both paths share.
 */
package anetwork.channel.traffic;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.ConfigStoreManager;
import mtopsdk.common.util.MtopUtils;
import mtopsdk.common.util.RemoteConfig;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

/**
 * 流量统计模块
 *
 */
public class TrafficStatistics {
    private static final String				TAG						= "ANet.TrafficStatistics";

	private static final String				STORE_ITEM_DATE_STR	  = "ITEM_DATE_STR";

	private Context							mContext;
	private ConfigStoreManager				storeMgr 				= ConfigStoreManager.getInstance();
	/**
	 * Starts at 30 requests between persists. It is replaced by the remote config value when this
	 * object is built and after each persist, and TrafficStatsManager.count reads it.
	 */
	public static int						PERSIST_TRAFFIC_THRESHOLD	= 30;
	private IUploadTrafficStats				uploadStats;
	private String							mDateStr;

	/**
	 * 持久化流量统计数据类
	 */
	static class TrafficStatsDO implements Serializable {

        private static final long serialVersionUID = 826010711592549463L;
	    /**
	     * 日期字符串，格式：年-月-日（不补零）
	     */
	    private String              dataStr;
	    /**
	     * Map<a$b$c,流量大小> a：bizId b:后台标志 0/1
	     * c：域名地址 流量单位为byte
	     */
	    public Map<String, Long>	bizIdDomainStats	= null;



		public TrafficStatsDO(){
		}

        /**
         * @return the dataStr
         */
        public String getDataStr() {
            return dataStr;
        }

        /**
         * @param dataStr the dataStr to set
         */
        public void setDataStr(String dataStr) {
            this.dataStr = dataStr;
        }



        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("TrafficStatsDO [");
            builder.append(" dateStr=").append(this.dataStr);
            builder.append(", bizIdDomainStats=").append(this.bizIdDomainStats);
            builder.append("]");
            return builder.toString();
        }

        /**
         * The uploader checks this, so a record with a blank date or no counters is skipped; the
         * empty record written after a day change is therefore never sent.
         */
        public boolean isValid(){
            boolean isValid = true;
            if(StringUtils.isBlank(this.dataStr) || this.bizIdDomainStats == null || this.bizIdDomainStats.isEmpty()){
                isValid = false;
            }
            return isValid;
        }

	}

	/**
	 * 上传流量统计功能接口定义类
	 */
	interface IUploadTrafficStats {
		void upload(TrafficStatsDO trafficStatsDO);
	}


	/**
	 * Initialize the traffic statistics module
	 */
	public TrafficStatistics(Context context) {
		if (context == null) {
            throw new IllegalArgumentException("[TrafficStatistics] mContext can not be null.");
        }
		// The application context is kept rather than the caller's, since this object and its
		// background tasks outlive any single screen.
		this.mContext = context.getApplicationContext();
		uploadStats = new UTUploadTrafficStats();
		mDateStr = getCurrentDateStr();
		initPersistTrafficThreshold();
		// 将ConfigStoreMgr再异步，先保存mDateStr
		new AsyncTrafficTask().execute(false);
	}

	/**
	 * 异步统计流量，存储、上传等任务
	 */
	class AsyncTrafficTask extends AsyncTask<Boolean, Void, Void> {
		@Override
        protected Void doInBackground(Boolean... params) {
		    try {

		        // true runs a persist and false a recovery. Any exception is swallowed, so a
		        // failed save or read leaves the counters as they are.
		        boolean isPersist = params[0];
				if (isPersist) {
                    persistTrafficStatsTask();
                } else {
                    recoveryTrafficStatsTask();
                }
            } catch (Exception e) {
            	// ignore
            }

			return null;
		}
	}

	/**
	 * 持久化流量统计信息
	 */
	public void persistTrafficStats() {
		// Runs on an AsyncTask, so the snapshot is taken in the background some time after this
		// call returns.
		new AsyncTrafficTask().execute(true);
	}

	/**
	 * 持久化流量统计数据
	 */
	private void persistTrafficStatsTask() {
        TBSdkLog.d(TAG, "[persistTrafficStatsTask] called");
		mDateStr = getCurrentDateStr();
		Map<String, Long> tempStats = new HashMap<String, Long>();
		// Copies the current values into a plain map, since the entities keep changing and are not
		// Serializable themselves.
		for (Map.Entry<String, TrafficStatsManager.TrafficStatsEntity> entry : TrafficStatsManager.getTrafficStatsMap().entrySet()) {
			tempStats.put(entry.getKey(), entry.getValue().get());
		}

		TrafficStatsDO trafficStatsDO = new TrafficStatsDO();

		trafficStatsDO.bizIdDomainStats = tempStats;
		// 判断是否需要备份 和 清空
		String lastDateStr = storeMgr.getConfigItem(mContext, "MtopConfigStore", "TRAFFIC_STATS_STORE.", STORE_ITEM_DATE_STR);
		// A blank stored date means nothing was persisted yet. That case is treated as the same
		// day, and the date is only recorded.
		if (StringUtils.isNotBlank(lastDateStr) && !lastDateStr.equals(mDateStr)) {
			storeMgr.saveConfigItem(mContext, "MtopConfigStore", "TRAFFIC_STATS_STORE.", STORE_ITEM_DATE_STR, mDateStr);

			// Resetting replaces the map; the old map is read again after it, so counts added
			// since the snapshot are uploaded too.
			Map<String, TrafficStatsManager.TrafficStatsEntity> lastStats = TrafficStatsManager.getTrafficStatsMap();
			TrafficStatsManager.reset();
			for (Map.Entry<String, TrafficStatsManager.TrafficStatsEntity> entry : lastStats.entrySet()) {
				tempStats.put(entry.getKey(), entry.getValue().get());
			}
			trafficStatsDO.setDataStr(lastDateStr);

			uploadTrafficStats(trafficStatsDO);
			// The uploaded counts are not kept: the file gets today's empty stats instead.
			trafficStatsDO = new TrafficStatsDO();
			trafficStatsDO.setDataStr(mDateStr);
		} else {
			trafficStatsDO.setDataStr(mDateStr);
			if (StringUtils.isBlank(lastDateStr)) {
				storeMgr.saveConfigItem(mContext, "MtopConfigStore", "TRAFFIC_STATS_STORE.", STORE_ITEM_DATE_STR, mDateStr);
			}
		}
		// The file is always overwritten: with the snapshot, or after an upload with empty stats.
		MtopUtils.writeObject(trafficStatsDO, mContext.getFilesDir(), "trafficStats");
		initPersistTrafficThreshold();
	}

	/**
	 * Recover traffic statistics  traffic statistics data
	 */
	private void recoveryTrafficStatsTask() {
        TBSdkLog.d(TAG, "[recoveryTrafficStatsTask] called");
		String lastDateStr = storeMgr.getConfigItem(mContext, "MtopConfigStore", "TRAFFIC_STATS_STORE.", STORE_ITEM_DATE_STR);
		// With no stored date there is nothing to recover.
		if (StringUtils.isBlank(lastDateStr)) {
            return;
        }
		// The stored date moves to today first, so a later persist sees the same day and does not
		// upload the old file again.
		if (!lastDateStr.equals(mDateStr)) {
            storeMgr.saveConfigItem(mContext, "MtopConfigStore", "TRAFFIC_STATS_STORE.", STORE_ITEM_DATE_STR, mDateStr);
        }

		TrafficStatsDO trafficStatsDO = null;
		try {
			trafficStatsDO = (TrafficStatsDO) MtopUtils.readObject(mContext.getFilesDir(), "trafficStats");
		} catch (Exception e) {
            TBSdkLog.e(TAG, "[recoveryTrafficStats] deserialization trafficStatsDO error. ---" + e.toString());
		}

		if (trafficStatsDO != null) {
			// A file from an earlier day is uploaded under its own saved date. A file from today
			// is added back into the live counters.
			if (!lastDateStr.equals(mDateStr)) {
				// upload ut data
                uploadTrafficStats(trafficStatsDO);
			} else {
				//recovery
				if (trafficStatsDO.bizIdDomainStats != null) {
					for (Map.Entry<String, Long> entry : trafficStatsDO.bizIdDomainStats.entrySet()) {
						try {
							// Adds to whatever was counted before recovery ran, rather than
							// overwriting it.
							TrafficStatsManager.addAndGet(entry.getKey(), entry.getValue());
                        } catch (Exception e) {
						    // ignore Exception
                        }
					}
				}
			}
		}
	}

	/**
	 * upload traffic statistics
	 */
	private void uploadTrafficStats(TrafficStatsDO trafficStatsDO) {
		if (uploadStats != null) {
            uploadStats.upload(trafficStatsDO);
        }
	}

	private void initPersistTrafficThreshold() {
		PERSIST_TRAFFIC_THRESHOLD = RemoteConfig.getInstance().persistTrafficThreshold;
	}


	private String getCurrentDateStr() {
		// Time's month is zero-based, hence the +1, and no field is padded, so month index 2 and
		// day 5 give "year-3-5".
		Time t = new Time("GMT+8");
		t.setToNow();
		StringBuilder dateStr = new StringBuilder();
		dateStr.append(t.year).append("-").append(t.month + 1).append("-").append(t.monthDay);

		return dateStr.toString();
	}
}
