package mtopsdk.security;

import android.content.Context;

import java.util.HashMap;

/**
 * Signing service of the mtop SDK: request and response signatures and the security body.
 */
public interface ISign {

  void init(Context context, int index);

  String getAppkey(SignCtx ctx);

  String getMtopApiCommonSign(HashMap<String, String> params, String appKey);

  String getMtopApiWBSign(HashMap<String, String> params, String appKey);

  String getSecBodyData(String data, String appkey);

  String getMtopRespSign(HashMap<String, String> params, String appKey);

  String getMtopSignApi4(HashMap<String, String> params, String appKey);

  /**
   * Unlike the map-based signers, this takes one already-built string.
   */
  String getCommonHmacSha1Sign(String data, String appKey);

  String getSecBodyDataEx(String data, String appKey, int flag);
}
