package anet.channel.strategy;

/**
 * The strategies known for one host.
 */
public interface IStrategyList {
    /**
     * Also true when the host has no strategies at all.
     */
    boolean isAllUnavailable();
}
