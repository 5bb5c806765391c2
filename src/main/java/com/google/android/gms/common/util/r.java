package com.google.android.gms.common.util;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Utils for JSON manipulation.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class r {

  /**
   * Appends a map into the given StringBuilder in JSON format. It
   * assumes the maps provided by the developer is flat, i.e all values in the
   * map must be strings.
   */
  @com.google.android.gms.common.annotation.KeepForSdk
  public static void writeStringMapToJson(
      @NonNull StringBuilder json, @NonNull HashMap<String, String> map) {
    json.append("{");
    boolean first = true;
    for (String key : map.keySet()) {
      if (!first) {
        json.append(",");
      }
      first = false;

      String value = map.get(key);

      json.append("\"");
      json.append(key);
      json.append("\":");

      if (value == null) {
        json.append("null");
      } else {
        json.append("\"");
        json.append(value);
        json.append("\"");
      }
    }
    json.append("}");
  }
}
