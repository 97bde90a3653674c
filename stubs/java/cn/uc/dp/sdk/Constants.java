package cn.uc.dp.sdk;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the UC data-platform SDK's constants: the run mode and the white list of app ids
 * whose charge events are reported. The real list ships inside the vendor SDK; it is empty here.
 */
public class Constants {

	public enum Mode {
		DEVELOPMENT, PRODUCTION
	}

	public static final Set<String> whiteList = new HashSet<String>();
}
