/*
 * Koubo stand-in server (test code, never shipped) for the app's backend (/v1/koubo, /auth, /health,
 * update feed), with plain stand-ins for SMS, captcha, face check, AI and renderer; written from
 * api/KouboApi.kt and api/AuthApi.kt. In-memory state per user. Files in
 * stubs/files: result.mp4 (every job's video), preset-{male,female}.png/.wav, update.apk (a zip).
 * /v1/koubo calls and file URLs need "Authorization: Bearer <token>" (else 401), except GET
 * /v1/koubo/presets/{male|female}/ref-audio. Errors: 4xx {"error":"<中文>"} (/auth/* adds "ok":false,
 * "errorCode"). URLs in replies are absolute (from the Host header).
 *
 * Reply shapes. /auth/*: the camelCase keys AuthApi reads (ageStatus "adult"). /v1/koubo:
 *  Profile (GET/PUT profile, apply-preset, POST profile/portrait, POST/DELETE profile/ref-audio):
 *   {owner_id, display_name, camera_prompt, ref_text, portrait_source (""|upload|preset|variant),
 *   voice_source (""|upload|preset), portrait_url, active_portrait_id, ref_audio_url, scene_id: str,
 *   onboarding_completed, onboarding_skipped_voice, has_portrait, has_ref_audio: bool}
 *  Portrait {id, name, url, source: str, active: bool}; GET /portraits {items, active_id};
 *   PATCH: portrait; DELETE {ok, deleted, active_id}; activate {ok, active_id, item}.
 *  Variant session (GET session, POST variants/select/enhance/cancel): {session_id, status, phase,
 *   sub, message, stage: str, progress, count, variant_count, selected (-1): int, variant_urls: [str];
 *   phase per GET session: queued, generating, variants_ready; select; enhancing, beauty_ready}.
 *   commit, commit-batch: {ok, saved: int, items: [portrait], active_id}.
 *  Background {id "bg_…", name, url, source "upload"}; GET {items, system: []}.
 *  Script (GET/PUT) {body, outline, emotion, updated_at: str, segments: [segment]}; segment {text,
 *   emotion, style_hint, portrait_id, camera_prompt, world_id: str}. Assist {text, reply, action,
 *   emotion: str, segments (action "emotion" only)}. Transcribe {ok, text, ref_text, source: str}.
 *  Job (create, GET, cancel, retry-slice {index: 1-based}; GET /jobs {items}, newest first): {id,
 *   title, status (queued|running|succeeded|failed|cancelled), at "MM-dd HH:mm", created_at, phase,
 *   sub, error, result_url, script_body: str, progress, queue_ahead, eta_sec: int, logs: [str],
 *   failed_slices: [int, 1-based], segments: [segment], request: {body as sent}}; each GET that
 *   returns a job moves it one step (StubUser.Job). DELETE {ok, deleted}.
 *  GET /health {ok, service, uptime_sec}. GET /update/manifest.json (no auth): {versionCode,
 *   minVersionCode: int, versionName, notes, apkUrl: str, size: int}.
 */
package com.sylelio.koubo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;

public final class StubServer {
  /** An error reply. */
  static final class Http extends Exception {
    private static final long serialVersionUID = 1L;
    final int status;
    final transient JSONObject body;

    Http(int status, String message) {
      this(status, new Json().p("error", message));
    }

    Http(int status, JSONObject body) {
      super(body.optString("error"));
      this.status = status;
      this.body = body;
    }
  }

  record Reply(int status, String type, byte[] data, String download) {}

  /** One request, read whole. */
  static final class Req {
    final String method, path, base;
    final Map<String, String> query = new HashMap<>();
    final HttpExchange ex;
    final byte[] body;

    Req(HttpExchange ex, byte[] body, String fallbackBase) {
      this.ex = ex;
      this.body = body;
      method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
      path = ex.getRequestURI().getRawPath();
      String q = ex.getRequestURI().getRawQuery();
      for (String kv : q == null ? new String[0] : q.split("&")) {
        int e = kv.indexOf('=');
        query.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
      }
      String host = header("Host");
      base = host == null || host.isBlank() ? fallbackBase : "http://" + host;
    }

    String header(String name) {
      return ex.getRequestHeaders().getFirst(name);
    }

    JSONObject json() throws Http {
      String s = new String(body, StandardCharsets.UTF_8).trim();
      JSONObject o = s.isEmpty() ? new Json() : Json.read(s);
      if (o == null) throw new Http(400, "请求体不是合法的 JSON 对象");
      return o;
    }

    Multipart multipart() throws Http {
      return Multipart.parse(header("Content-Type"), body);
    }

    /** Matches "/a/*\/b" ("*" = one segment, returned decoded); HEAD counts as GET. */
    String[] match(String m, String pattern) {
      String[] want = pattern.split("/", -1), got = path.split("/", -1);
      if (want.length != got.length) return null;
      List<String> caps = new ArrayList<>();
      for (int i = 0; i < want.length; i++) {
        if (want[i].equals("*") && !got[i].isEmpty()) caps.add(dec(got[i]));
        else if (!want[i].equals(got[i])) return null;
      }
      return m.equals(method) || m.equals("GET") && method.equals("HEAD") ? caps.toArray(new String[0]) : null;
    }

    private static String dec(String s) {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
  }

  static final SecureRandom RNG = new SecureRandom();
  final Object lock = new Object();
  final Map<String, StubUser> users = new LinkedHashMap<>();
  final StubAuth auth = new StubAuth(this);
  final Path filesDir;
  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "koubo-stub");
    t.setDaemon(true);
    return t;
  });
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final long startedAt = System.currentTimeMillis();
  private int seq;
  private Json update = new Json().p("versionCode", 81).p("minVersionCode", 1).p("versionName", "0.5.74")
      .p("notes", "本地替身更新源：修复若干问题，提升稳定性。");

  private StubServer(int port) throws Exception {
    filesDir = findFiles();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  // public API

  /** Starts on 127.0.0.1:port (0 or no argument = a free port). */
  public static StubServer start(int port) {
    try {
      return new StubServer(port);
    } catch (Exception e) {
      throw new IllegalStateException("stub: cannot start: " + e, e);
    }
  }

  public static StubServer start() { return start(0); }

  /** e.g. "http://127.0.0.1:54321", no trailing slash. */
  public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  /** What GET /update/manifest.json announces (default 81, 1, "0.5.74"). */
  public void setUpdate(int versionCode, int minVersionCode, String versionName, String notes) {
    synchronized (lock) {
      update = new Json().p("versionCode", versionCode).p("minVersionCode", minVersionCode)
          .p("versionName", versionName).p("notes", notes);
    }
  }

  /** The registered user with this phone, or null. */
  public StubUser user(String phone) { synchronized (lock) { return users.get(phone); } }

  /** Every request so far as "METHOD /path" (no query), in order. */
  public List<String> requests() { return new ArrayList<>(requests); }

  /** The SMS code pending for this phone, or null. */
  public String lastSmsCode(String phone) { synchronized (lock) { return auth.pendingCode(phone); } }

  /** Seconds between two codes for one phone (default 60). */
  public void setSmsCooldown(int seconds) { synchronized (lock) { auth.cooldownSec = seconds; } }

  /** Registers a user at once, as a finished /auth/register would. */
  public StubUser addUser(String phone, String displayName) {
    synchronized (lock) {
      return users.computeIfAbsent(phone, p -> new StubUser(this, p, nextId("owner_"), displayName));
    }
  }

  /** A fresh access token for a registered user, as /auth/login would give. */
  public String issueToken(String phone) {
    synchronized (lock) {
      if (!users.containsKey(phone)) throw new IllegalArgumentException("no user " + phone);
      return auth.newToken(phone);
    }
  }

  // plumbing

  String nextId(String prefix) { return prefix + (++seq) + hex(3); }

  static String hex(int bytes) {
    byte[] b = new byte[bytes];
    RNG.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  byte[] file(String name) {
    try {
      return Files.readAllBytes(filesDir.resolve(name));
    } catch (IOException e) {
      throw new IllegalStateException("stub: missing placeholder " + name, e);
    }
  }

  /** -Dkoubo.stubs.files, else stubs/files found upwards from the working directory. */
  private static Path findFiles() {
    String set = System.getProperty("koubo.stubs.files");
    if (set != null) return Paths.get(set);
    for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
      if (Files.exists(p.resolve("stubs/files/result.mp4"))) return p.resolve("stubs/files");
    }
    throw new IllegalStateException("stub: stubs/files not found; set -Dkoubo.stubs.files=<dir>");
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply r;
    String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
    try (InputStream in = ex.getRequestBody()) {
      byte[] body = in.readNBytes(25 << 20);
      if (in.read() >= 0) throw new Http(413, "上传内容过大（上限 25 MB）");
      Req q = new Req(ex, body, baseUrl());
      synchronized (lock) {
        r = route(q);
      }
    } catch (Http e) {
      r = json(e.status, e.body);
    } catch (RuntimeException e) {
      e.printStackTrace();
      r = json(500, new Json().p("error", "替身服务器内部错误：" + e));
    }
    requests.add(line);
    System.out.println("stub: " + line + " " + r.status());
    ex.getResponseHeaders().set("Content-Type", r.type());
    if (r.download() != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.download() + "\"");
    boolean head = ex.getRequestMethod().equals("HEAD");
    ex.sendResponseHeaders(r.status(), head || r.data().length == 0 ? -1 : r.data().length);
    if (!head) ex.getResponseBody().write(r.data());
    ex.close();
  }

  static Reply json(int status, JSONObject o) {
    return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
  }

  static Reply ok(JSONObject o) { return json(200, o); }

  static Reply bytes(byte[] data, String type, String download) { return new Reply(200, type, data, download); }

  private Reply route(Req q) throws Http {
    String[] w;
    String apk = "koubo-" + update.optInt("versionCode") + ".apk";
    if (q.match("GET", "/health") != null) {
      return ok(new Json().p("ok", true).p("service", "koubo-stub").p("uptime_sec", (System.currentTimeMillis() - startedAt) / 1000));
    }
    Reply r = q.path.startsWith("/auth/") || q.path.startsWith("/face/") ? auth.route(q) : null;
    if (r != null) return r;
    if (q.match("GET", "/update/manifest.json") != null) {
      return ok(Json.copy(update).p("apkUrl", q.base + "/update/" + apk).p("size", file("update.apk").length));
    }
    if ((w = q.match("GET", "/update/*")) != null) {
      if (!w[0].equals(apk)) throw new Http(404, "安装包不存在");
      return bytes(file("update.apk"), "application/vnd.android.package-archive", apk);
    }
    if ((w = q.match("GET", "/v1/koubo/presets/*/ref-audio")) != null) return bytes(file("preset-" + gender(w[0]) + ".wav"), "audio/wav", null);
    r = q.path.startsWith("/v1/koubo/") ? auth.requireUser(q).route(q) : null;
    if (r == null) throw new Http(404, "接口不存在：" + q.method + " " + q.path);
    return r;
  }

  static String gender(String g) throws Http {
    if (!g.equals("male") && !g.equals("female")) throw new Http(404, "未知的预设：" + g + "（可选 male / female）");
    return g;
  }
}
