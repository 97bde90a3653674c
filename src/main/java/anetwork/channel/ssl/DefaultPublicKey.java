package anetwork.channel.ssl;

/**
 * The public key used before any certificate has been stored. The built-in key material is not
 * part of this tree, so the key it gives carries no modulus or exponent and keeps the error code
 * of an unusable key.
 */
public class DefaultPublicKey {
    private static final DefaultPublicKey instance = new DefaultPublicKey();

    public static DefaultPublicKey instance() {
        return instance;
    }

    public SSLPublickey getPubkey() {
        // A new empty key on each call. Callers must not rely on identity or on key material.
        return new SSLPublickey();
    }
}
