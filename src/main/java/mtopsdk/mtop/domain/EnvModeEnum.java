package mtopsdk.mtop.domain;

/**
 * Server environment the mtop SDK talks to.
 */
public enum EnvModeEnum {
  /**
   * SDKConfig starts in ONLINE until another mode is set.
   */
  ONLINE, PREPARE, TEST, TEST_SANDBOX
}
