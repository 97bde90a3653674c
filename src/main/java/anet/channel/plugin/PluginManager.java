/*
 * Keeps plugin instances by tag in a single, lazily created manager. The holder class builds the
 * manager and, in its static block, instantiates every class in PluginConfig.pluginConfig through
 * its no-argument constructor, logging and skipping any that fail. registerPlugin and
 * unregisterPlugin change the map afterwards, and getPlugin looks up entries in it.
 */
package anet.channel.plugin;

import android.text.TextUtils;

import anet.channel.util.ALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
	private ConcurrentHashMap<String, BasePlugin> pluginMap;

	private PluginManager(){
		this.pluginMap = new ConcurrentHashMap<String, BasePlugin>();
	}

	private void loadPlugin(){
		for (Map.Entry<String, Class<? extends BasePlugin>> entry : PluginConfig.pluginConfig.entrySet()) {
			try {
				BasePlugin plugin = entry.getValue().newInstance();
				this.pluginMap.put(entry.getKey(), plugin);
			} catch (Exception e) {
				ALog.e("instantiate plugin failed.", null, e);
			}
		}
	}

	public void registerPlugin(String tag, Class<? extends BasePlugin> pluginCls){
		if(TextUtils.isEmpty(tag)){
			throw new IllegalArgumentException("invalid tag");
		}

		if(pluginCls == null){
			throw new IllegalArgumentException("plugin class is null");
		}

		try{
			// The first plugin registered for a tag wins; putIfAbsent also keeps a plugin added by
			// another thread between the check and the put.
			if(!this.pluginMap.containsKey(tag)){
				BasePlugin plugin = pluginCls.newInstance();
				this.pluginMap.putIfAbsent(tag, plugin);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void unregisterPlugin(String tag){
		this.pluginMap.remove(tag);
	}

	public <T extends BasePlugin> T getPlugin(String tag) {
		// Unchecked cast: a wrong target type fails with ClassCastException at the caller's
		// assignment.
		return (T) this.pluginMap.get(tag);
	}

	public static PluginManager getInstance(){
		return StaticHolder.instance;
	}

	private static class StaticHolder{
		static PluginManager instance = new PluginManager();

		static {
			instance.loadPlugin();
		}
	}
}
