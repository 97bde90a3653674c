package anet.channel.strategy;

/**
 * How a host's strategies are raced: the mode ("serial", "serialOnly", ...), the time of the last
 * race, the least time between races and how many strategies each race tries.
 */
public interface IHRStrategy {
    String getHRStrategy();

    /**
     * Milliseconds. Zero until this host's first race, as is the interval when the server sent
     * none.
     */
    long getLastHRTime();

    long getHRInterval();

    int getHrNum();
}
