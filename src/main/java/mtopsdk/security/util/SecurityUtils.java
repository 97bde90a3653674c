package mtopsdk.security.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SecurityUtils {

  /**
   * Builds the map handed to the signature component: one "INPUT" entry holding the base string,
   * the app key and the request parameters as key=value pairs in key order, joined by "&".
   */
  public static Map<String, String> convertOriginMap2BaseStrMap(HashMap<String, String> params, String appKey) {
    if (params == null) {
      return null;
    }
    // The TreeMap sorts by key, so the base string is the same whatever order the HashMap iterates
    // in.
    TreeMap<String, String> sorted = new TreeMap<String, String>();
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (e.getKey() != null) {
        // Null keys are skipped and null values become "". With appKey k, {b=null, a=1} gives
        // "appKey=k&a=1&b=".
        sorted.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
      }
    }
    // appKey always comes first, before the sorted parameters. A null appKey gives "appKey=null".
    StringBuilder base = new StringBuilder("appKey=").append(appKey);
    for (Map.Entry<String, String> e : sorted.entrySet()) {
      base.append('&').append(e.getKey()).append('=').append(e.getValue());
    }
    Map<String, String> result = new HashMap<String, String>(2);
    result.put("INPUT", base.toString());
    return result;
  }
}
