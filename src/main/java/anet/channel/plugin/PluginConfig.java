/*
 * Maps each plugin tag to the class that PluginManager instantiates for it. Session and
 * AccsSession look plugins up by these tags and skip their step when the lookup returns null.
 */
package anet.channel.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugins PluginManager loads, by tag.
 */
public class PluginConfig {
    public static final String STD_FLOW_CONTROL = "stdFlowControl";
    public static final String CST_FLOW_CONTROL = "cstFlowControl";
    public static final String FAIL_OVER = "failOver";
    public static final String LOCAL_DNS = "localDns";
    public static final String MOCK_STRATEGY = "mockStrategy";

    /**
     * Filled once when the class loads, with five entries, one for each tag constant above.
     */
    public static final Map<String, Class<? extends BasePlugin>> pluginConfig =
            new HashMap<String, Class<? extends BasePlugin>>();

    static {
        pluginConfig.put(STD_FLOW_CONTROL, STDFrameFlowCtrlPlugin.class);
        pluginConfig.put(CST_FLOW_CONTROL, CSTFrameFlowCtrlPlugin.class);
        pluginConfig.put(FAIL_OVER, FailOverPlugin.class);
        pluginConfig.put(LOCAL_DNS, LocalDnsPlugin.class);
        pluginConfig.put(MOCK_STRATEGY, MockStrategyPlugin.class);
    }
}
