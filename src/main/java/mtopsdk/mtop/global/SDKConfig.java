/*
 * Holds one shared SDKConfig whose global environment mode starts as ONLINE. setGlobalEnvMode
 * ignores null and returns the instance so calls can be chained.
 */
package mtopsdk.mtop.global;

import mtopsdk.mtop.domain.EnvModeEnum;

/**
 * Process-wide settings of the mtop SDK.
 */
public class SDKConfig {

  private static final SDKConfig config = new SDKConfig();

  private volatile EnvModeEnum globalEnvMode = EnvModeEnum.ONLINE;

  public static SDKConfig getInstance() {
    return config;
  }

  public EnvModeEnum getGlobalEnvMode() {
    return globalEnvMode;
  }

  public SDKConfig setGlobalEnvMode(EnvModeEnum envMode) {
    if (envMode != null) {
      globalEnvMode = envMode;
    }
    return this;
  }
}
