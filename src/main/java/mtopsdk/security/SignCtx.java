package mtopsdk.security;

/**
 * Which app key to sign with: the key itself, or its index in the static data store.
 */
public class SignCtx {

  public String appkey;

  public int index;
}
