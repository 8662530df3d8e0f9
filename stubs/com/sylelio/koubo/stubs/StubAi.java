/*
 * Stand-in server (test code): plain stand-in for the AI text services. Assist rewrites the body
 * sent, deterministically, by mode or message (draft, expand, shorten, colloquial, random emotion,
 * else tidy-up); plan() splits a body into shots.
 */
package com.sylelio.koubo.stubs;

import com.sylelio.koubo.stubs.StubServer.Http;
import java.util.*;
import java.util.regex.*;
import org.json.JSONArray;
import org.json.JSONObject;

final class StubAi {
  static final List<String> EMOTIONS = List.of("calm", "warm", "excited", "serious", "playful");
  private static final String[] SPOKEN = {"因此", "所以", "但是", "不过", "您", "你", "非常", "特别", "进行", "做",
      "是否", "是不是", "如何", "怎么", "例如", "比如", "此外", "还有"};
  private static final String ENDS = "。！？!?；;…";

  static List<String> sentences(String text) {
    List<String> out = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    for (char c : (text + "\n").toCharArray()) {
      boolean br = c == '\n' || c == '\r';
      if (!br) cur.append(c);
      if (!br && ENDS.indexOf(c) < 0) continue;
      String s = cur.toString().trim();
      cur.setLength(0);
      if (!s.isEmpty() && ENDS.indexOf(s.charAt(0)) >= 0 && !out.isEmpty()) out.set(out.size() - 1, out.get(out.size() - 1) + s);
      else if (!s.isEmpty()) out.add(s);
    }
    return out;
  }

  private static String end(String s) {
    return ENDS.indexOf(s.charAt(s.length() - 1)) >= 0 ? s : s + "。";
  }

  private static String join(List<String> parts) {
    StringBuilder b = new StringBuilder();
    parts.forEach(p -> b.append(end(p)));
    return b.toString();
  }

  static Json segment(String text, String emotion) {
    return new Json().p("text", text).p("emotion", emotion).p("style_hint", "").p("portrait_id", "")
        .p("camera_prompt", "").p("world_id", "");
  }

  /** Shots of at least 10 characters, at most 12. */
  static JSONArray plan(String body, String emotion) {
    List<String> shots = new ArrayList<>();
    for (String s : sentences(body)) {
      int last = shots.size() - 1;
      if (last >= 0 && (shots.get(last).length() < 10 || last >= 11)) shots.set(last, shots.get(last) + s);
      else shots.add(s);
    }
    JSONArray a = new JSONArray();
    shots.forEach(s -> a.put(segment(s, emotion)));
    return a;
  }

  static Json assist(JSONObject b) throws Http {
    String msg = b.optString("message").trim(), outline = b.optString("outline").trim(), mode = b.optString("mode");
    if (msg.isEmpty()) throw new Http(400, "请输入要执行的指令");
    String body = b.optString("body").trim();
    List<String> orig = sentences(body), out = new ArrayList<>();
    String action = List.of("draft", "expand", "shorten", "colloquial", "emotion").contains(mode) ? mode
        : msg.contains("情绪") && msg.contains("随机") ? "emotion" : msg.matches(".*(起草|写成|成稿).*") ? "draft"
        : msg.matches(".*(扩写|扩充|加长).*") ? "expand" : msg.matches(".*(精简|缩短|压缩).*") ? "shorten"
        : msg.contains("口语") ? "colloquial" : "tidy";
    if (orig.isEmpty() && !action.equals("draft") && !action.equals("emotion")) throw new Http(400, "正文为空，请先写下正文");
    Matcher sec = Pattern.compile("(\\d+)\\s*秒").matcher(msg);
    int target = 4 * (sec.find() ? Integer.parseInt(sec.group(1)) : action.equals("shorten") ? 20 : 45); // ~4 字/秒
    String emotion = b.optString("emotion").trim(), reply;
    switch (action) {
      case "draft", "emotion" -> {
        List<String> points = new ArrayList<>(new LinkedHashSet<>(sentences(body + "\n" + outline)));
        if (points.isEmpty()) throw new Http(400, "请先在正文或大纲里写下要点");
        // Although the message asks for a random emotion, the choice comes from List.hashCode.
        // Java defines that hash from the strings alone, so the same points always give the same
        // emotion.
        if (action.equals("emotion")) emotion = EMOTIONS.get(Math.floorMod(points.hashCode(), 5));
        if (!points.get(0).startsWith("大家好")) out.add("大家好！");
        out.addAll(points);
        out.add("如果觉得有用，记得点赞关注，我们下次见！");
        reply = action.equals("draft") ? "已按 " + points.size() + " 条要点起草成稿。" : "情绪基调：" + emotion + "，已据此成稿。";
      }
      case "expand" -> {
        out.addAll(orig);
        for (String p : sentences(outline)) if (join(out).length() < target && !body.contains(p)) out.add("另外，" + p);
        if (join(out).length() < target) out.add("说到底，还是那句话：" + orig.get(orig.size() - 1));
        if (join(out).length() < target) out.add("你怎么看？欢迎在评论区聊聊");
        reply = "已扩写到 " + join(out).length() + " 字。";
      }
      case "shorten" -> {
        target = Math.min(target, Math.max(8, body.length() * 2 / 3));
        for (String s : orig) if (out.isEmpty() || join(out).length() + end(s).length() <= target) out.add(s);
        if (join(out).length() > target) out.set(0, join(out).substring(0, target - 1));
        reply = "已精简到 " + join(out).length() + " 字。";
      }
      case "colloquial" -> {
        String t = body;
        for (int i = 0; i < SPOKEN.length; i += 2) t = t.replace(SPOKEN[i], SPOKEN[i + 1]);
        out.addAll(sentences(t));
        reply = "已改得更口语。";
      }
      default -> {
        out.addAll(new LinkedHashSet<>(orig));
        reply = "未识别的指令，已做基础整理（去重、补全标点）。";
      }
    }
    String text = join(out);
    Json o = new Json().p("text", text).p("reply", reply).p("action", action).p("emotion", emotion);
    if (action.equals("emotion")) return o.p("segments", plan(text, emotion));
    return o;
  }
}
