/*
 * Stand-in server (test code): a small multipart/form-data parser for the app's uploads; keeps
 * the first file part whatever its field name, and every text field (ref_text, name).
 */
package com.sylelio.koubo.stubs;

import com.sylelio.koubo.stubs.StubServer.Http;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

final class Multipart {
  private static final Pattern PARAM = Pattern.compile("(?i)(name|filename|boundary)=(\"([^\"]*)\"|[^;\\s]*)");
  final Map<String, String> fields = new HashMap<>();
  String fileName;
  byte[] file;

  private static Map<String, String> params(String header) {
    Map<String, String> out = new HashMap<>();
    for (Matcher m = PARAM.matcher(header); m.find(); ) {
      out.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(2));
    }
    return out;
  }

  static Multipart parse(String type, byte[] body) throws Http {
    String boundary = type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") ? null
        : params(type).get("boundary");
    if (boundary == null) throw new Http(400, "需要 multipart/form-data 上传");
    byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    Multipart m = new Multipart();
    // Each part: "--boundary\r\n" headers "\r\n\r\n" data, then "\r\n--boundary" ("--" after the last).
    int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
    while (pos >= 0 && pos + next.length + 1 < body.length && body[pos + next.length - 2] != '-') {
      int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
      int end = head < 0 ? -1 : indexOf(body, next, head + 4);
      if (end < 0) throw new Http(400, "multipart 格式错误");
      String headers = new String(body, pos, head - pos, StandardCharsets.UTF_8);
      Map<String, String> p = params(headers.replaceAll("(?i)content-type:[^\r\n]*", ""));
      // Unlike a full multipart/form-data reader, this one skips any later file parts, and a
      // repeated text field keeps only its last value.
      if (p.containsKey("filename") && m.file == null) {
        m.fileName = p.get("filename");
        m.file = Arrays.copyOfRange(body, head + 4, end);
      } else if (!p.containsKey("filename") && p.containsKey("name")) {
        m.fields.put(p.get("name"), new String(body, head + 4, end - head - 4, StandardCharsets.UTF_8));
      }
      pos = end + 2;
    }
    return m;
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = from; i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }
}
