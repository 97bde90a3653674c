package cn.uc.dp.sdk.helpers;

import cn.uc.dp.sdk.SDK;

/**
 * Stand-in for the UC data-platform SDK's base helper: holds the SDK that helpers record through.
 */
public class BaseHelper {

	protected SDK sdk;

	public BaseHelper(SDK sdk) {
		this.sdk = sdk;
	}
}
