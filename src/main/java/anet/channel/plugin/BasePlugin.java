package anet.channel.plugin;

/**
 * Base of the connection layer's plugins; PluginManager makes one of each by its public no-arg
 * constructor.
 */
public abstract class BasePlugin {
}
