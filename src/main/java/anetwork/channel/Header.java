package anetwork.channel;

/**
 * One request header.
 */
public interface Header {
    String getName();

    String getValue();
}
