/*
 * Mobile network generations, with NET_NO for unrecognised subtypes.
 */
package mtopsdk.xstate;

public enum NetworkClassEnum {
    NET_NO, NET_2G, NET_3G, NET_4G
}
