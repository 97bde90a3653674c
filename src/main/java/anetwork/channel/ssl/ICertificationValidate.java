package anetwork.channel.ssl;

/**
 * A certificate check handed to SslCertcbImpl.
 */
public interface ICertificationValidate {
}
