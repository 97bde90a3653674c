/*
 * Stores flow limits reported by the server and tells callers how long to hold a request back.
 * update records a global flow limit, a global anti-attack limit or a per-tag limit as an entity
 * with a pacing delay and an absolute expiry. getFlowControlInfo drops expired entries and reports
 * the reason and delay of the largest current wait. Both methods are synchronized on the class, so
 * all the static state shares one lock.
 */
package anet.channel.flowcontrol;

import android.text.TextUtils;

import anet.channel.util.ALog;
import anet.channel.util.SimplePair;

import java.util.HashMap;
import java.util.Map;

/**
 * 流控处理模块
 */
public class FlowControl {

	/**
	 * 接口流控
	 */
	public static final int FLOW_LIMIT_API = 420;

	/**
	 * 全局流控
	 */
	public static final int FLOW_LIMIT_GLOBAL = 421;

	/**
	 * 全局防攻击
	 */
	public static final int ANTI_ATTACK_GLOBAL = 422;

	/**
	 * 当前api请求限制的key
	 */
	public static final String X_TMD_API = "x-tmd-api";

	/**
	 * 当前请求的失败码
	 */
	public static final String X_TMD_V = "x-tmd-v";

	/**
	 * 当前请求的延时时间
	 */
	public static final String X_TMD_DELAY = "x-tmd-delay";

	/**
	 * 当前请求的延时过期时间
	 */
	public static final String X_TMD_EXPIRE = "x-tmd-expire";

	private static FlowControlEntity globalFlowLimit = null;
	private static FlowControlEntity globalAntiAttack = null;
	/**
	 * Keyed by tag. A later update for the same tag replaces the entry, and an expired entry is
	 * removed only when its tag is queried.
	 */
	private static Map<String, FlowControlEntity> flowLimitMap = new HashMap<String, FlowControlEntity>();

	/**
	 * 更新某个接口的流数据
	 *
	 * @param code
	 *            错误码
	 * @param tag
	 *            接口流控请求的tag
	 * @param delay
	 *            接口流控延迟时间，毫秒，-1表示永久关闭
	 * @param expire
	 *            接口流控过期时间，毫秒
	 */
	public static synchronized void update(int code, String tag, int delay, int expire) {
		ALog.d("flowControl", null, "code", code, "tag", tag, "delay", delay, "expire", expire);
		// Codes outside 420 to 422 are ignored, as is a per-API code with an empty tag, since it
		// would have no map key.
		if (code < FLOW_LIMIT_API || code > ANTI_ATTACK_GLOBAL || (code == FLOW_LIMIT_API && TextUtils.isEmpty(tag))) {
			return;
		}
		if ((delay < 0 && delay != -1) || expire <= 0) {
			return;
		}

		// Integer.MAX_VALUE is read back as a permanent stop.
		if (delay == -1) {
			// 永久关闭
			delay = Integer.MAX_VALUE;
		}

		// expire is relative: 30000 at time T keeps the entity live until T + 30000 ms.
		long exptime = System.currentTimeMillis() + expire;

		if (code == FLOW_LIMIT_GLOBAL) {
			globalFlowLimit = FlowControlEntity.newInstance(delay, exptime);
		} else if (code == ANTI_ATTACK_GLOBAL) {
			globalAntiAttack = FlowControlEntity.newInstance(delay, exptime);
		} else {
			flowLimitMap.put(tag, FlowControlEntity.newInstance(delay, exptime));
		}
	}

	/**
	 * 获取某个接口的延迟信息，如果没有流控则返回null
	 *
	 * @param tag
	 *            接口流控请求的tag
	 * @return 流控信息，first为流控原因，second为流控延迟时间
	 */
	public static synchronized SimplePair<Integer, Integer> getFlowControlInfo(String tag) {
		int callFailCode = 0;
		int delay = 0;

		// A permanent global limit returns at once, without checking the other limits.
		if (globalFlowLimit != null) {
			if (globalFlowLimit.isExpire()) {
				globalFlowLimit = null;
			} else {
				int curr = globalFlowLimit.getDelay();
				if (curr == Integer.MAX_VALUE) {
					return SimplePair.makePair(FLOW_LIMIT_GLOBAL, curr);
				}
				callFailCode = FLOW_LIMIT_GLOBAL;
				delay = curr;
			}
		}

		if (globalAntiAttack != null) {
			if (globalAntiAttack.isExpire()) {
				globalAntiAttack = null;
			} else {
				int curr = globalAntiAttack.getDelay();
				if (curr == Integer.MAX_VALUE) {
					return SimplePair.makePair(ANTI_ATTACK_GLOBAL, curr);
				}
				if (curr > delay) {
					callFailCode = ANTI_ATTACK_GLOBAL;
					delay = curr;
				}
			}
		}

		if (!TextUtils.isEmpty(tag)) {
			FlowControlEntity entity = flowLimitMap.get(tag);
			if (entity != null) {
				if (entity.isExpire()) {
					flowLimitMap.remove(tag);
				} else {
					int curr = entity.getDelay();
					if (curr > delay) {
						callFailCode = FLOW_LIMIT_API;
						delay = curr;
					}
				}
			}
		}

		// A live limit whose current wait is 0 still yields null.
		if (callFailCode == 0 || delay == 0) {
			return null;
		}
		return SimplePair.makePair(callFailCode, delay);
	}

	static class FlowControlEntity {
		private final int delay;
		private final long expire;
		private long last;

		public static FlowControlEntity newInstance(int delay, long expire) {
			return new FlowControlEntity(delay, expire);
		}

		private FlowControlEntity(int delay, long expire) {
			this.delay = delay;
			this.expire = expire;
			this.last = System.currentTimeMillis();
		}

		boolean isExpire() {
			return System.currentTimeMillis() > expire;
		}

		/**
		 * Spaces calls one delay apart by reserving the next slot. With delay 1000 created at t, a
		 * call at t+200 returns 800 and sets last to t+1000, and a call at t+300 then returns 1700
		 * and sets last to t+2000. A call after last + delay returns 0 and resets last to now.
		 * getFlowControlInfo asks every live entity, so each entity's slot advances even when
		 * another reason is reported.
		 */
		int getDelay() {
			long curr = System.currentTimeMillis();

			int currDelay = 0;
			if (this.delay == Integer.MAX_VALUE) {
				currDelay = this.delay;
			} else {
				if (curr > (last + this.delay)) {
					last = curr;
				} else {
					currDelay = (int) (last + delay - curr);
					last = last + delay;
				}
			}

			return currDelay;
		}
	}
}
