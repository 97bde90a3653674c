package cn.uc.dp.sdk.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UC data-platform SDK's user event: a name, its parameters and the time it was
 * made.
 */
public class UserEvent {

	private final String name;
	private final Map<String, Object> params;
	private final long time;

	public UserEvent(String name, Map<String, Object> params) {
		this.name = name;
		this.params = params == null ? new HashMap<String, Object>() : params;
		this.time = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public long getTime() {
		return time;
	}
}
