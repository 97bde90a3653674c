package cn.uc.dp.sdk.helpers;

import cn.uc.dp.sdk.Constants;
import cn.uc.dp.sdk.SDK;
import cn.uc.dp.sdk.events.UserEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK辅助类， 专门用于方便编写游戏业务相关代码。
 */
public class GameHelper extends BaseHelper {

	/**
	 * All events go through the SDK held by the base helper. Each method builds a fresh parameter
	 * map, so calls share no state.
	 */
	public GameHelper(SDK sdk){
		super(sdk);
	}
	
	/**
	 * 创建用户
	 * 
	 * @param userType 用户类型（渠道名）
	 * @param playerId 玩家账号
	 */
	public void createUser(String userType, String playerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("userType", userType);
		params.put("playerId", playerId);
		
		UserEvent userEvent = new UserEvent("user.create", params);
		sdk.recordEvent(userEvent);
	}
	
	/**
	 * 创建角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 */
	public void createRole(String serverName, String roleName) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		// The server and role names are put even when null or empty. Only the event name and these
		// two fields are reported.
		params.put("serverName", serverName);
		params.put("roleName", roleName);
		
		UserEvent userEvent = new UserEvent("role.create", params);
		sdk.recordEvent(userEvent);

	}
	
	/**
	 * 删除角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 */
	public void deleteRole(String serverName, String roleName, int roleLevel, int vipLevel) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		
		// A negative VIP level means "unknown" and leaves the key out entirely. The shorter
		// overloads pass -1 for this. A real level of 0 is still sent.
		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}

		UserEvent userEvent = new UserEvent("role.delete", params);
		sdk.recordEvent(userEvent);

	}
	
	/**
	 * 删除角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 */
	@Deprecated
	public void deleteRole(String serverName, String roleName, int roleLevel) {
		deleteRole(serverName, roleName, roleLevel, -1);
	}
	
	
	/**
	 * 登陆角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 */
	public void onlineRole(String serverName, String roleName, int roleLevel, int vipLevel) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);
		params.put("roleLevel", roleLevel);
		
		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}

		UserEvent userEvent = new UserEvent("role.online", params);
		sdk.recordEvent(userEvent);

	}
	
	/**
	 * 登陆角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 */
	@Deprecated
	public void onlineRole(String serverName, String roleName, int roleLevel) {
		onlineRole(serverName, roleName, roleLevel, -1);
	}
	
	
	/**
	 * 退出角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param onlineTime 在线时间(秒)
	 * @param scene 角色所在地图(场景)
	 * @param axis 2D/3D的角色所在的坐标,格式为x,y,z
	 * @param lastOp 最后操作
	 */
	public void offlineRole(String serverName, String roleName, int roleLevel, int vipLevel, int onlineTime, String scene, String axis, String lastOp) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);
		params.put("roleLevel", roleLevel);
		
		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		// Zero online time is still sent. Only negative values, such as the -1 passed by the short
		// overload, are left out.
		if (onlineTime >= 0) {
			params.put("onlineTime", onlineTime);
		}
		
		// Null and empty strings are both left out, so an empty scene, axis or lastOp never shows
		// up as an empty field.
		if (scene != null && scene.length() > 0) {
			params.put("scene", scene);
		}
		
		if (axis != null && axis.length() > 0) {
			params.put("axis", axis);
		}
		
		if (lastOp != null && lastOp.length() > 0) {
			// The parameter lastOp is sent under the key "lastOperation".
			params.put("lastOperation", lastOp);
		}

		UserEvent userEvent = new UserEvent("role.offline", params);
		sdk.recordEvent(userEvent);

	}
	
	/**
	 * 退出角色
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 */
	@Deprecated
	public void offlineRole(String serverName, String roleName, int roleLevel) {
		// Passes -1 and null for every optional field, so only server, role name and level are
		// reported.
		offlineRole(serverName, roleName, roleLevel, -1, -1, null, null, null);
	}

	/**
	 * 充值成功
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param orderId 充值订单编号
	 * @param payment 支付方式
	 * @param currency 货币种类
	 * @param amount 金额
	 */
	@Deprecated
	public void chargeOk(String serverName, String roleName, int roleLevel, int vipLevel, String payment, boolean chFlag, String orderId, String chOrderId, String currency, double amount) {
		// 仅白名单中的应用上报充值事件
		if (Constants.whiteList.contains(SDK.getInstance().getAppId())) {
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("serverName", serverName);
			params.put("roleName", roleName);		
			params.put("roleLevel", roleLevel);
			params.put("payment", payment);
			params.put("currency", currency);
			params.put("amount", amount);
			
			if (vipLevel >= 0) {
				params.put("vipLevel", vipLevel);
			}
			// The order flag is only sent when at least one of the two order ids is non-empty.
			// With no order id, chFlag is dropped even when it is true.
			if ((orderId != null && orderId.length() > 0) || (chOrderId != null && chOrderId.length() > 0)) {
				params.put("chFlag", chFlag);
			}
			
			if (orderId != null && orderId.length() > 0) {
				params.put("orderId", orderId);
			}
			if (chOrderId != null && chOrderId.length() > 0) {
				params.put("chOrderId", chOrderId);
			}
			
			UserEvent userEvent = new UserEvent("account.charge.success", params);
			sdk.recordEvent(userEvent);
		}
	}
	
	/**
	 * 充值成功
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 * @param payment 支付方式
	 * @param currency 货币种类
	 * @param amount 金额
	 */
	@Deprecated
	public void chargeOk(String serverName, String roleName, int roleLevel, String payment, String currency, double amount) {
		// chFlag false with no order ids means the chFlag key is never sent from this overload.
		chargeOk(serverName, roleName, roleLevel, -1, payment, false, null, null, currency, amount);
	}

	/**
	 * 充值失败
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param payment 支付方式
	 * @param currency 货币种类
	 * @param amount 金额
	 * @param reason 原因
	 */
	@Deprecated
	public void chargeFailed(String serverName, String roleName, int roleLevel, int vipLevel, String payment, String currency, double amount, String reason) {
		// 仅白名单中的应用上报充值事件
		if (Constants.whiteList.contains(SDK.getInstance().getAppId())) {
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("serverName", serverName);
			params.put("roleName", roleName);		
			params.put("roleLevel", roleLevel);
			params.put("payment", payment);
			params.put("currency", currency);
			params.put("amount", amount);
			// The reason is always put, even when it is null or empty, unlike the optional strings
			// in offlineRole.
			params.put("reason", reason);
			
			if (vipLevel >= 0) {
				params.put("vipLevel", vipLevel);
			}
			
			UserEvent userEvent = new UserEvent("account.charge.failed", params);
			sdk.recordEvent(userEvent);
		}
	}
	
	/**
	 * 充值失败
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称 
	 * @param roleLevel 角色等级
	 * @param payment 支付方式
	 * @param currency 货币种类
	 * @param amount 金额
	 * @param reason 原因
	 */
	@Deprecated
	public void chargeFailed(String serverName, String roleName, int roleLevel, String payment, String currency, double amount, String reason) {
		chargeFailed(serverName, roleName, roleLevel, -1, payment, currency, amount, reason);
	}

	/**
	 *　充值并获得内置货币
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param amount 支付的金额
	 * @param coinType 所获得的内置货币的种类
	 * @param number 所获得的内置货币的数量
	 */
	public void payForCoins(String serverName, String roleName, int roleLevel, int vipLevel, double amount, String coinType, int number, int coins) {
		// Records account.pay first and then coins.gain with the fixed source "buy". The coin
		// type, number and coins go only into the second event, and the amount paid goes only into
		// the first.
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("amount", amount);
		
		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		UserEvent userEventPay = new UserEvent("account.pay", params);
		sdk.recordEvent(userEventPay);
		
		// The coins value is passed through unchanged, so -1 from the shorter overload leaves it
		// out of coins.gain.
		gainCoins(serverName, roleName, roleLevel, vipLevel, coinType, "buy", number, coins);
	}
	
	/**
	 *　充值并获得内置货币
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param amount 支付的金额
	 * @param coinType 所获得的内置货币的种类
	 * @param number 所获得的内置货币的数量
	 */
	@Deprecated
	public void payForCoins(String serverName, String roleName, int roleLevel, double amount, String coinType, int number) {
		// Passes -1 for both vipLevel and coins, so neither key reaches account.pay or coins.gain.
		payForCoins(serverName, roleName, roleLevel, -1, amount, coinType, number, -1);
	}
	
	/**
	 * 获得内置货币
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param source 来源
	 * @param coinType 所获得的内置货币的种类
	 * @param number 所获得的内置货币的数量
	 */
	public void gainCoins(String serverName, String roleName, int roleLevel, int vipLevel, String coinType, String source, int number, int coins) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("coinType", coinType);
		params.put("source", source);
		// The number is always sent, and a negative value is passed through as is.
		params.put("number", number);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}

		// A negative coins value leaves the key out, and 0 is still sent. Callers that do not know
		// the balance pass -1.
		if (coins >= 0) {
			params.put("coins", coins);
		}

		UserEvent userEventCoins = new UserEvent("coins.gain", params);
		sdk.recordEvent(userEventCoins);
	}
	
	/**
	 * 获得内置货币
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param source 来源
	 * @param coinType 所获得的内置货币的种类
	 * @param number 所获得的内置货币的数量
	 */
	@Deprecated
	public void gainCoins(String serverName, String roleName, int roleLevel, String coinType, String source, int number) {
		gainCoins(serverName, roleName, roleLevel, -1, coinType, source, number, -1);
	}
	
	/**
	 * 消费内置货币
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param destination 发生场景
	 * @param coinType 消费的货币种类
	 * @param number 消费的货币数量
	 */
	public void consumeCoins(String serverName, String roleName, int roleLevel, int vipLevel, String destination, String coinType, int number, int coins) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("destination", destination);
		params.put("coinType", coinType);
		// The number is always sent, and a negative value is passed through as is.
		params.put("number", number);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}

		// A negative coins value leaves the key out, and 0 is still sent.
		if (coins >= 0) {
			params.put("coins", coins);
		}

		UserEvent userEventCoins = new UserEvent("coins.consume", params);
		sdk.recordEvent(userEventCoins);
	}
	
	/**
	 * 消费内置货币
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param destination 发生场景
	 * @param coinType 消费的货币种类
	 * @param number 消费的货币数量
	 */
	@Deprecated
	public void consumeCoins(String serverName, String roleName, int roleLevel, String destination, String coinType, int number) {
		consumeCoins(serverName, roleName, roleLevel, -1, destination, coinType, number, -1);
	}
	
	/**
	 * 消费内置货币购买道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param place 发生场景
	 * @param coinType 消费的货币种类
	 * @param number 消费的货币数量
	 * @param itemType 购买的道具类型
	 * @param item 购买的道具名称
	 * @param amount 购买的道具数量
	 */
	public void consumeForItems(String serverName, String roleName, int roleLevel, int vipLevel, String place, String coinType, int number, String itemType, String item, int amount, int coins) {
		// One call records three events in this order: items.pay, then coins.consume, then
		// items.gain. Code that also calls consumeCoins or gainItems for the same purchase counts
		// the spend or the items twice.
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		// The place is only reported in items.pay. The coins.consume event always uses the fixed
		// destination "item", and items.gain always uses the fixed source "consume".
		params.put("place", place);
		params.put("coinType", coinType);
		params.put("number", number);
		params.put("item", item);
		// Here the item count stays under "amount", while the items.gain event that follows
		// reports the same value under "number".
		params.put("amount", amount);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		if (itemType != null && itemType.length() > 0) {
			params.put("itemType", itemType);
		}

		UserEvent userEventPay = new UserEvent("items.pay", params);
		sdk.recordEvent(userEventPay);
		
		// The vipLevel and coins rules (negative means leave out) carry over to this call
		// unchanged.
		consumeCoins(serverName, roleName, roleLevel, vipLevel, "item", coinType, number, coins);
		gainItems(serverName, roleName, roleLevel, vipLevel, "consume", itemType, item, amount);
	}
	
	/**
	 * 消费内置货币购买道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param place 发生场景
	 * @param coinType 消费的货币种类
	 * @param number 消费的货币数量
	 * @param item 购买的道具名称
	 * @param amount 购买的道具数量
	 */
	@Deprecated
	public void consumeForItems(String serverName, String roleName, int roleLevel, int vipLevel, String place, String coinType, int number, String item, int amount, int coins) {
		// Passes a null itemType, so itemType is absent from items.pay and items.gain.
		consumeForItems(serverName, roleName, roleLevel, vipLevel, place, coinType, number, null, item, amount, coins);
	}
	
	/**
	 * 消费内置货币购买道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param place 发生场景
	 * @param coinType 消费的货币种类
	 * @param number 消费的货币数量
	 * @param item 购买的道具名称
	 * @param amount 购买的道具数量
	 */
	@Deprecated
	public void consumeForItems(String serverName, String roleName, int roleLevel, String place, String coinType, int number, String item, int amount) {
		// Delegates through the ten-argument overload with -1 for vipLevel and coins, so both are
		// left out of all three events.
		consumeForItems(serverName, roleName, roleLevel, -1, place, coinType, number, item, amount, -1);
	}
	
	/**
	 * 获得道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param source 来源
	 * @param itemType 道具类型
	 * @param item 所获得的道具名称
	 * @param amount 所获得的道具数量
	 */
	public void gainItems(String serverName, String roleName, int roleLevel, int vipLevel, String source, String itemType, String item, int amount) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("source", source);
		params.put("item", item);
		// The item count is sent under the key "number", not "amount". Keep this key when renaming
		// the parameter, or the reported field changes.
		params.put("number", amount);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		if (itemType != null && itemType.length() > 0) {
			params.put("itemType", itemType);
		}

		UserEvent userEventItems = new UserEvent("items.gain", params);
		sdk.recordEvent(userEventItems);
	}
	
	/**
	 * 获得道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param source 来源
	 * @param item 所获得的道具名称
	 * @param amount 所获得的道具数量
	 */
	@Deprecated
	public void gainItems(String serverName, String roleName, int roleLevel, int vipLevel, String source, String item, int amount) {
		// Passes a null itemType, so the itemType key is left out.
		gainItems(serverName, roleName, roleLevel, vipLevel, source, null, item, amount);
	}
	
	/**
	 * 获得道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param source 来源
	 * @param item 所获得的道具名称
	 * @param amount 所获得的道具数量
	 */
	@Deprecated
	public void gainItems(String serverName, String roleName, int roleLevel, String source, String item, int amount) {
		gainItems(serverName, roleName, roleLevel, -1, source, item, amount);
	}
	
	/**
	 * 消耗道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param destination 消费场景
	 * @param itemType 道具类型 
	 * @param item 用于消费的道具名称
	 * @param number 道具数量
	 */
	public void useItems(String serverName, String roleName, int roleLevel, int vipLevel, String destination, String itemType, String item, int number) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("destination", destination);
		params.put("item", item);
		params.put("number", number);
		
		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		if (itemType != null && itemType.length() > 0) {
			params.put("itemType", itemType);
		}

		UserEvent userEventItems = new UserEvent("items.consume", params);
		sdk.recordEvent(userEventItems);
	}
	
	/**
	 * 消耗道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param destination 消费场景
	 * @param item 用于消费的道具名称
	 * @param number 道具数量
	 */
	@Deprecated
	public void useItems(String serverName, String roleName, int roleLevel, int vipLevel, String destination, String item, int number) {
		// Passes a null itemType, so the itemType key is left out.
		useItems(serverName, roleName, roleLevel, vipLevel, destination, null, item, number);
	}
	
	/**
	 * 消耗道具
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param destination 消费场景
	 * @param item 用于消费的道具名称
	 * @param number 道具数量
	 */
	@Deprecated
	public void useItems(String serverName, String roleName, int roleLevel, String destination, String item, int number) {
		useItems(serverName, roleName, roleLevel, -1, destination, item, number);
	}
	
	/**
	 * 开始活动/任务
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param missionType 活动/任务类型
	 * @param mission 活动/任务名称
	 */
	public void startActivity(String serverName, String roleName, int roleLevel, int vipLevel, String missionType, String mission) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("mission", mission);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		// Null or empty missionType is left out. The mission name itself is always put, even when
		// null.
		if (missionType != null && missionType.length() > 0) {
			params.put("missionType", missionType);
		}
		
		UserEvent userEvent = new UserEvent("activity.start", params);
		sdk.recordEvent(userEvent);
	}
	
	/**
	 * 开始活动/任务
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param mission 活动/任务名称
	 */
	@Deprecated
	public void startActivity(String serverName, String roleName, int roleLevel, String mission) {
		// Passes -1 and null, so vipLevel and missionType are both left out.
		startActivity(serverName, roleName, roleLevel, -1, null, mission);
	}
	
	/**
	 * 完成活动/任务
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param missionType 活动/任务类型
	 * @param mission 活动/任务名称
	 * @param passed 是否通过
	 * @param duration 耗费时间(秒)
	 */
	public void finishActivity(String serverName, String roleName, int roleLevel, int vipLevel, String missionType, String mission, boolean passed, int duration) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("mission", mission);
		params.put("passed", passed);
		// The duration is always sent as given, including 0 or negative values. Only vipLevel and
		// missionType are optional here.
		params.put("duration", duration);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		if (missionType != null && missionType.length() > 0) {
			params.put("missionType", missionType);
		}
		
		UserEvent userEvent = new UserEvent("activity.finish", params);
		sdk.recordEvent(userEvent);
	}
	
	/**
	 * 完成活动/任务
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param mission 活动/任务名称
	 * @param passed 是否通过
	 * @param duration 耗费时间(秒)
	 */
	@Deprecated
	public void finishActivity(String serverName, String roleName, int roleLevel, String mission, boolean passed, int duration) {
		// Passes -1 and null, so vipLevel and missionType are both left out.
		finishActivity(serverName, roleName, roleLevel, -1, null, mission, passed, duration);
	}
	
	/**
	 * 角色升级
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色升级到
	 */
	public void levelUpTo(String serverName, String roleName, int roleLevel, int vipLevel) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);
		// The level sent is the new level after the upgrade, not the previous one.
		params.put("roleLevel", roleLevel);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		UserEvent userEvent = new UserEvent("role.levelup", params);
		sdk.recordEvent(userEvent);
	}
	
	/**
	 * 角色升级
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色升级到
	 */
	@Deprecated
	public void levelUpTo(String serverName, String roleName, int roleLevel) {
		levelUpTo(serverName, roleName, roleLevel, -1);
	}
	
	/**
	 * 获得经验
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param source 来源
	 * @param number 获得的经验数值
	 */
	public void gainExp(String serverName, String roleName, int roleLevel, int vipLevel, String source, int number) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("source", source);
		// The experience number is always sent as given, and there is no range check.
		params.put("number", number);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}

		UserEvent userEvent = new UserEvent("exp.gain", params);
		sdk.recordEvent(userEvent);
	}

	/**
	 * 获得经验
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param source 来源
	 * @param number 获得的经验数值
	 */
	@Deprecated
	public void gainExp(String serverName, String roleName, int roleLevel, String source, int number) {
		gainExp(serverName, roleName, roleLevel, -1, source, number);
	}
	
	/**
	 * 消耗经验
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param vipLevel VIP等级
	 * @param destination 发生场景
	 * @param number 消耗的经验数值
	 */
	public void consumeExp(String serverName, String roleName, int roleLevel, int vipLevel, String destination, int number) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("serverName", serverName);
		params.put("roleName", roleName);		
		params.put("roleLevel", roleLevel);
		params.put("destination", destination);
		// The experience number is always sent as given, and there is no range check.
		params.put("number", number);

		if (vipLevel >= 0) {
			params.put("vipLevel", vipLevel);
		}
		
		UserEvent userEvent = new UserEvent("exp.consume", params);
		sdk.recordEvent(userEvent);
	}
	
	/**
	 * 消耗经验
	 * 
	 * @param serverName 服务器名称
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param destination 发生场景
	 * @param number 消耗的经验数值
	 */
	@Deprecated
	public void consumeExp(String serverName, String roleName, int roleLevel, String destination, int number) {
		consumeExp(serverName, roleName, roleLevel, -1, destination, number);
	}
}
