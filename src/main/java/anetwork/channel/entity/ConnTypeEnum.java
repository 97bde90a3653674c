/*
 * The two connection kinds, HTTP and SPDY, as plain constants.
 */
package anetwork.channel.entity;

public enum ConnTypeEnum {
    HTTP, SPDY
}
