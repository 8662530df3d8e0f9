/*
 * Stand-in server (test code): a JSONObject whose put throws no checked exception, so the stubs
 * compile against Android's org.json (test class path) and the Maven one alike.
 */
package com.sylelio.koubo.stubs;

import java.util.Iterator;
import org.json.JSONObject;

final class Json extends JSONObject {
  Json p(String key, Object value) {
    try {
      super.put(key, value == null ? JSONObject.NULL : value);
    } catch (Exception e) {
      throw new IllegalStateException("stub: bad JSON value for " + key, e);
    }
    return this;
  }

  /** A deep copy (values parsed anew from its text). */
  static Json copy(JSONObject src) {
    Json out = new Json();
    JSONObject o = read(src.toString());
    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
      String k = it.next();
      out.p(k, o.opt(k));
    }
    return out;
  }

  /** Parses a JSON object; null if the text is not one. */
  static JSONObject read(String text) {
    try {
      return new JSONObject(text);
    } catch (Exception e) {
      return null;
    }
  }
}
