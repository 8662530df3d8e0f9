/*
 * Stand-in server (test code): one user's state and every /v1/koubo call on it: profile, reference
 * audio (transcription stand-in: the stored ref_text or a text from the file), presets, portrait
 * variant session (AI stand-in: candidates are copies of the upload), gallery, backgrounds, script
 * and assist, jobs (renderer stand-in). In-memory storage; uploads are served back. Public methods:
 * read access (copies) for tests.
 */
package com.sylelio.koubo.stubs;

import static com.sylelio.koubo.stubs.StubServer.ok;
import static com.sylelio.koubo.stubs.StubServer.bytes;
import com.sylelio.koubo.stubs.StubServer.Http;
import com.sylelio.koubo.stubs.StubServer.Reply;
import com.sylelio.koubo.stubs.StubServer.Req;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubUser {
  record Blob(byte[] data, String type, String name) {
    Blob copy() {
      return new Blob(data.clone(), type, name);
    }
  }

  /** A gallery portrait or a background plate. */
  record Item(String id, String name, String source, Blob file) {}

  /** The portrait variant session. */
  static final class Session {
    final String id;
    final Blob source;
    final int count;
    final List<Blob> candidates = new ArrayList<>();
    String status = "queued", phase = "queued", sub = "排队等待生成", stage = "";
    int progress = 5, selected = -1;

    Session(String id, Blob source, int count) {
      this.id = id;
      this.source = source;
      this.count = count;
    }

    void set(String st, String ph, int pr, String sb) {
      status = st;
      phase = ph;
      progress = pr;
      sub = sb;
    }

    /** One step per GET session: queued -> generating -> variants_ready; enhancing -> beauty_ready. */
    void advance() {
      if (phase.equals("queued")) set("running", "generating", 45, "AI 正在生成候选 0/" + count);
      else if (phase.equals("generating")) {
        for (int i = 0; i < count; i++) candidates.add(source.copy());
        set("ready", "variants_ready", 100, "已生成 " + count + " 张候选");
      } else if (phase.equals("enhancing")) {
        candidates.set(selected, candidates.get(selected).copy());
        set("ready", "beauty_ready", 100, "增强完成（" + stage + "）");
      }
    }

    int index(Object raw) throws Http {
      if (raw instanceof Integer n && n >= 0 && n < candidates.size()) return n;
      throw new Http(400, "候选序号无效：" + raw + "（0–" + (candidates.size() - 1) + "）");
    }

    Json view(String base) {
      JSONArray urls = new JSONArray();
      for (int i = 0; i < candidates.size(); i++) urls.put(base + "/v1/koubo/profile/portrait/variants/" + i + "?s=" + id);
      return new Json().p("session_id", id).p("status", status).p("phase", phase).p("sub", sub).p("message", sub)
          .p("progress", progress).p("count", count).p("variant_count", candidates.size()).p("selected", selected)
          .p("variant_urls", urls).p("stage", stage);
    }
  }

  /**
   * A video job; the renderer is a plain stand-in (result: files/result.mp4). Keeps the create body
   * as sent. Each GET that returns it moves it one step: queued -> running 30 "tts" -> running 65
   * "render" -> succeeded 100 "done". Shots whose text has "#fail" fail on the first render (status
   * failed, failed_slices 1-based) until retried.
   */
  static final class Job {
    final String id, title, at, createdAt = OffsetDateTime.now().toString();
    final JSONObject request;
    final JSONArray segments;
    private final Set<Integer> failing = new TreeSet<>(), retried = new TreeSet<>();
    private final List<Integer> failed = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    String status = "queued", phase = "queued", sub = "排队中", error = "";
    private int progress, step;

    Job(String id, JSONObject request, JSONArray segments, String body) {
      this.id = id;
      this.request = request;
      this.segments = segments;
      at = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
      title = body.isEmpty() ? "口播视频 " + at : body.length() > 16 ? body.substring(0, 16) + "…" : body;
      for (int i = 0; i < segments.length(); i++) {
        if (segments.optJSONObject(i).optString("text").toLowerCase(Locale.ROOT).contains("#fail")) failing.add(i + 1);
      }
      logs.add("已提交，排队中（" + segments.length() + " 个镜头）");
    }

    boolean active() {
      return status.equals("queued") || status.equals("running");
    }

    private void set(String st, String ph, int pr, String sb) {
      status = st;
      phase = ph;
      progress = pr;
      sub = sb;
      logs.add(sb);
    }

    void advance() {
      if (!active()) return;
      if (step++ == 0) set("running", "tts", 30, "合成配音");
      else if (step == 2) set("running", "render", 65, "渲染镜头 1–" + segments.length());
      else {
        failed.clear();
        failing.stream().filter(f -> !retried.contains(f)).forEach(failed::add);
        error = failed.isEmpty() ? "" : "镜头 " + failed + " 生成失败，可单独重试";
        if (failed.isEmpty()) set("succeeded", "done", 100, "已完成");
        else set("failed", "render", 90, "部分镜头失败");
      }
    }

    void cancel() throws Http {
      if (!active()) throw new Http(409, "任务已结束，无法取消");
      set("cancelled", "cancelled", progress, "已取消");
    }

    void retry(Object index) throws Http {
      if (!status.equals("failed")) throw new Http(409, "任务未失败，无需重试");
      if (!(index instanceof Integer i) || !failed.contains(i)) {
        throw new Http(400, "第 " + index + " 镜无需重试（index 取 failed_slices 中的 1 起编号）");
      }
      retried.add(i);
      failed.remove(i);
      error = "";
      step = 2;
      set("running", "render", 85, "重试第 " + i + " 镜");
    }

    Json view(String base, int queueAhead) {
      boolean queued = status.equals("queued");
      JSONObject script = request.optJSONObject("script");
      return new Json().p("id", id).p("title", title).p("status", status).p("at", at).p("created_at", createdAt)
        .p("progress", progress).p("phase", phase).p("sub", sub).p("error", error)
        .p("result_url", status.equals("succeeded") ? base + "/v1/koubo/jobs/" + id + "/result" : "")
        .p("script_body", script == null ? "" : script.optString("body")).p("logs", new JSONArray(logs))
        .p("failed_slices", new JSONArray(failed)).p("segments", segments)
        .p("queue_ahead", queued ? queueAhead : 0).p("eta_sec", active() ? (3 - step) * 8 + (queued ? queueAhead * 24 : 0) : 0)
        .p("request", Json.copy(request));
    }
  }

  private static final String P = "/v1/koubo/profile", PS = "/v1/koubo/profile/portrait/";

  private final StubServer srv;
  final String phone, ownerId;
  String displayName, ageStatus = "adult";
  private String cameraPrompt = "", refText = "", voiceSource = "", activeId = "";
  private boolean onboardingCompleted, onboardingSkippedVoice;
  private Blob refAudio, lastUpload;
  private final List<Item> portraits = new ArrayList<>(), backgrounds = new ArrayList<>(); // newest first
  private final List<Job> jobs = new ArrayList<>(); // newest first
  private Json script = new Json().p("body", "").p("outline", "").p("emotion", "").p("segments", new JSONArray()).p("updated_at", "");
  private Session session;

  StubUser(StubServer srv, String phone, String ownerId, String displayName) {
    this.srv = srv;
    this.phone = phone;
    this.ownerId = ownerId;
    this.displayName = displayName;
  }

  // read access for tests

  private <T> T locked(Supplier<T> s) {
    synchronized (srv.lock) {
      return s.get();
    }
  }

  public String phone() { return phone; }

  public String ownerId() { return ownerId; }

  public String displayName() { return locked(() -> displayName); }

  public String activePortraitId() { return locked(() -> activeId); }

  /** The uploaded or preset reference audio, or null. */
  public byte[] refAudio() { return locked(() -> refAudio == null ? null : refAudio.data.clone()); }

  /** As GET /v1/koubo/profile replies. */
  public JSONObject profile() { return locked(() -> profile(srv.baseUrl())); }

  public List<JSONObject> portraits() { return locked(() -> items(portraits, srv.baseUrl(), true)); }

  public List<JSONObject> backgrounds() { return locked(() -> items(backgrounds, srv.baseUrl(), false)); }

  public JSONObject script() { return locked(() -> Json.copy(script)); }

  /** Each job's create body exactly as sent, in creation order (last = newest). */
  public List<JSONObject> jobs() { return oldestFirst(j -> Json.copy(j.request)); }

  /** Each job as GET shows it now (without moving it on), in creation order. */
  public List<JSONObject> jobViews() { return oldestFirst(j -> jobView(j, srv.baseUrl())); }

  private List<JSONObject> oldestFirst(Function<Job, JSONObject> f) {
    List<JSONObject> out = new ArrayList<>();
    synchronized (srv.lock) {
      for (int i = jobs.size() - 1; i >= 0; i--) out.add(f.apply(jobs.get(i)));
    }
    return out;
  }

  // views and helpers

  private Json profile(String base) {
    Item a = find(portraits, activeId);
    return new Json().p("owner_id", ownerId).p("display_name", displayName).p("camera_prompt", cameraPrompt)
        .p("ref_text", refText).p("onboarding_completed", onboardingCompleted).p("onboarding_skipped_voice", onboardingSkippedVoice)
        .p("has_portrait", !portraits.isEmpty()).p("has_ref_audio", refAudio != null)
        .p("portrait_source", a == null ? "" : a.source).p("voice_source", refAudio == null ? "" : voiceSource)
        .p("portrait_url", a == null ? "" : base + "/v1/koubo/portraits/" + a.id + "/file").p("active_portrait_id", activeId)
        .p("ref_audio_url", refAudio == null ? "" : base + P + "/files/ref-audio")
        .p("scene_id", jobs.isEmpty() ? "" : jobs.get(0).request.optString("world_id"));
  }

  private Json item(Item it, String base, boolean portrait) {
    Json o = new Json().p("id", it.id).p("name", it.name).p("source", it.source)
        .p("url", base + (portrait ? "/v1/koubo/portraits/" : "/v1/koubo/backgrounds/") + it.id + "/file");
    return portrait ? o.p("active", it.id.equals(activeId)) : o;
  }

  private List<JSONObject> items(List<Item> list, String base, boolean portrait) {
    return list.stream().map(it -> (JSONObject) item(it, base, portrait)).toList();
  }

  private Json jobView(Job j, String base) {
    return j.view(base, (int) jobs.subList(jobs.indexOf(j) + 1, jobs.size()).stream().filter(Job::active).count());
  }

  private static Item find(List<Item> list, String id) {
    return list.stream().filter(it -> it.id.equals(id)).findFirst().orElse(null);
  }

  private static Item need(List<Item> list, String id, String what) throws Http {
    Item it = find(list, id);
    if (it == null) throw new Http(404, what + "不存在：" + id);
    return it;
  }

  /** A field of the given type, null when absent; 400 when of another type or a longer string. */
  private static <T> T get(JSONObject b, String key, Class<T> type, int max) throws Http {
    Object v = b.isNull(key) ? null : b.opt(key);
    if (v != null && !type.isInstance(v)) throw new Http(400, key + " 类型不对，需为 " + type.getSimpleName());
    if (v instanceof String s && s.length() > max) throw new Http(400, key + " 不能超过 " + max + " 个字");
    return type.cast(v);
  }

  private static String str(JSONObject b, String key) throws Http {
    return get(b, key, String.class, 500);
  }

  private static String name(String n) throws Http {
    if (n == null || n.isBlank() || n.trim().length() > 32) throw new Http(400, "名称需为 1–32 个字符");
    return n.trim();
  }

  private static String emotion(String e) throws Http {
    if (e != null && !e.isBlank() && !StubAi.EMOTIONS.contains(e)) throw new Http(400, "未知的情绪：" + e + "，可选 " + StubAi.EMOTIONS);
    return e == null ? "" : e;
  }

  /** A segment in the reply shape (snake_case keys; emotion defaults to warm). */
  static Json normSegment(JSONObject s) throws Http {
    Json o = new Json().p("emotion", emotion(s.optString("emotion")).isBlank() ? "warm" : s.optString("emotion"));
    for (String k : new String[] {"text", "style_hint", "portrait_id", "camera_prompt", "world_id"}) o.p(k, s.optString(k));
    return o;
  }

  private static JSONArray segments(Object raw) throws Http {
    JSONArray out = new JSONArray();
    if (raw == null || JSONObject.NULL.equals(raw)) return out;
    if (!(raw instanceof JSONArray a) || a.length() > 50) throw new Http(400, "segments 需为数组（至多 50 个镜头）");
    for (int i = 0; i < a.length(); i++) {
      if (a.optJSONObject(i) == null) throw new Http(400, "segments[" + i + "] 需为对象");
      out.put(normSegment(a.optJSONObject(i)));
    }
    return out;
  }

  /** The uploaded file; an image must be PNG, JPEG or WebP (by its first bytes). */
  private static Blob upload(Multipart m, boolean image) throws Http {
    byte[] f = m.file;
    if (f == null || f.length < 12) throw new Http(400, "缺少上传的文件或文件过小");
    String type = f[0] == (byte) 0x89 && f[1] == 'P' ? "image/png" : f[0] == (byte) 0xFF && f[1] == (byte) 0xD8 ? "image/jpeg"
        : f[8] == 'W' && f[9] == 'E' ? "image/webp" : f[8] == 'W' && f[9] == 'A' ? "audio/wav" : "audio/mp4";
    if (image && !type.startsWith("image/")) throw new Http(400, "仅支持 PNG / JPEG / WebP 图片");
    return new Blob(f, type, m.fileName);
  }

  private Item addPortrait(String name, Blob img, String source, boolean activate) {
    Item p = new Item(srv.nextId("p_"), name, source, img);
    portraits.add(0, p);
    if (activate || activeId.isEmpty()) activeId = p.id;
    return p;
  }

  private Blob preset(String g, String ext) throws Http {
    String f = "preset-" + StubServer.gender(g) + ext;
    return new Blob(srv.file(f), ext.equals(".png") ? "image/png" : "audio/wav", f);
  }

  private static Reply file(Blob b) {
    return bytes(b.data, b.type, null);
  }

  // routes (null: no such route)

  Reply route(Req q) throws Http {
    Reply r = profileRoutes(q);
    if (r == null) r = sessionRoutes(q);
    if (r == null) r = libraryRoutes(q);
    return r != null ? r : jobRoutes(q);
  }

  private Reply profileRoutes(Req q) throws Http {
    String[] w;
    boolean put = q.match("PUT", P) != null, apply = q.match("POST", P + "/apply-preset") != null;
    if (put || apply) {
      JSONObject b = q.json();
      String dn = get(b, "display_name", String.class, 32), cam = str(b, "camera_prompt"), ref = str(b, "ref_text");
      String portrait = apply ? str(b, "portrait") : null, voice = apply ? str(b, "voice") : null;
      Boolean done = get(b, "onboarding_completed", Boolean.class, 0), skip = get(b, "onboarding_skipped_voice", Boolean.class, 0);
      if (apply && portrait == null && voice == null && dn == null && cam == null && ref == null) {
        throw new Http(400, "未指定要应用的预设内容");
      }
      Blob img = portrait == null ? null : preset(portrait, ".png"), wav = voice == null ? null : preset(voice, ".wav");
      if (img != null) addPortrait(dn != null && !dn.isBlank() ? dn.trim() : portrait.equals("male") ? "系统男生" : "系统女生", img, "preset", true);
      if (wav != null) {
        refAudio = wav;
        voiceSource = "preset";
        onboardingSkippedVoice = false;
      }
      if (put && done != null) onboardingCompleted = done;
      if (put && skip != null) onboardingSkippedVoice = skip;
      if (dn != null && !dn.isBlank()) displayName = dn.trim();
      if (cam != null) cameraPrompt = cam;
      if (ref != null) refText = ref;
    } else if (q.match("POST", P + "/portrait") != null) {
      lastUpload = upload(q.multipart(), true);
      addPortrait("上传形象 " + (portraits.size() + 1), lastUpload, "upload", true);
    } else if (q.match("POST", P + "/ref-audio") != null) {
      Multipart m = q.multipart();
      String ref = m.fields.getOrDefault("ref_text", "");
      if (ref.length() > 500) throw new Http(400, "ref_text 不能超过 500 个字");
      refAudio = upload(m, false);
      voiceSource = "upload";
      onboardingSkippedVoice = false;
      if (!ref.isBlank()) refText = ref;
    } else if (q.match("DELETE", P + "/ref-audio") != null || q.match("GET", P + "/files/ref-audio") != null) {
      if (refAudio == null) throw new Http(404, "尚未上传参考音频");
      if (q.method.equals("DELETE")) {
        refAudio = null;
        voiceSource = "";
      } else {
        return file(refAudio);
      }
    } else if (q.match("POST", P + "/ref-audio/transcribe") != null) {
      if (refAudio == null) throw new Http(400, "尚未上传参考音频");
      String src = refText.isBlank() ? "derived" : "stored";
      if (refText.isBlank()) refText = "（转写替身）参考音频 " + refAudio.name + "，" + refAudio.data.length / 1024 + " KB。";
      return ok(new Json().p("ok", true).p("text", refText).p("ref_text", refText).p("source", src));
    } else if ((w = q.match("GET", "/v1/koubo/presets/*/portrait")) != null) {
      return file(preset(w[0], ".png"));
    } else if (q.match("GET", P) == null) {
      return null;
    }
    return ok(profile(q.base));
  }

  private Reply sessionRoutes(Req q) throws Http {
    String[] w;
    Session s = session;
    if (q.match("POST", PS + "variants") != null) {
      JSONObject b = q.json();
      int count = b.optInt("count", 2);
      if (count < 1 || count > 8) throw new Http(400, "候选数量需在 1–8 之间");
      for (String k : new String[] {"clothing", "background", "pose", "expression", "extra", "system_prompt"}) str(b, k);
      Item active = find(portraits, activeId);
      Blob src = lastUpload != null ? lastUpload : active == null ? null : active.file;
      if (src == null) throw new Http(400, "请先上传人像照片");
      session = new Session(srv.nextId("ps_"), src, count);
      return ok(session.view(q.base));
    }
    boolean cancel = q.match("POST", PS + "cancel") != null, get = q.match("GET", PS + "session") != null;
    if (cancel) session = null;
    if (cancel || get && s == null) {
      Json idle = new Session("", null, 0).view(q.base).p("status", "idle").p("phase", "idle").p("sub", "").p("message", "");
      return ok(idle.p("progress", 0).p("ok", true));
    }
    if (get) {
      s.advance();
      return ok(s.view(q.base));
    }
    if ((w = q.match("GET", PS + "variants/*")) != null) {
      if (s == null || !w[0].matches("\\d{1,2}") || Integer.parseInt(w[0]) >= s.candidates.size()) {
        throw new Http(404, "候选不存在：" + w[0]);
      }
      return file(s.candidates.get(Integer.parseInt(w[0])));
    }
    String act = null;
    for (String a : new String[] {"select", "enhance", "commit", "commit-batch"}) if (q.match("POST", PS + a) != null) act = a;
    if (act == null) return null;
    if (s == null) throw new Http(409, "没有进行中的生成任务");
    if (!List.of("variants_ready", "select", "beauty_ready").contains(s.phase)) {
      throw new Http(409, "候选尚未生成完成（当前：" + s.phase + "）");
    }
    JSONObject b = q.json();
    int sel = Math.max(0, s.selected);
    if (act.equals("select")) {
      s.selected = s.index(b.opt("index"));
      s.set("ready", "select", 100, "已选择第 " + (s.selected + 1) + " 张");
    } else if (act.equals("enhance")) {
      s.selected = b.has("index") ? s.index(b.opt("index")) : sel;
      s.stage = b.optString("stage").isBlank() ? "both" : b.optString("stage");
      s.set("running", "enhancing", 70, "AI 正在增强第 " + (s.selected + 1) + " 张（" + s.stage + "）");
    } else {
      boolean one = act.equals("commit");
      return commit(q, s, one ? new JSONArray().put(sel) : b.optJSONArray("indexes"), one ? sel : b.isNull("activate") ? null : b.opt("activate"));
    }
    return ok(s.view(q.base));
  }

  /** Candidates -> new gallery portraits; activate (a candidate index) must be among indexes. */
  private Reply commit(Req q, Session s, JSONArray idx, Object activate) throws Http {
    if (idx == null || idx.length() == 0) throw new Http(400, "请至少选择一张候选（indexes）");
    List<Integer> chosen = new ArrayList<>();
    for (int i = 0; i < idx.length(); i++) if (!chosen.contains(s.index(idx.opt(i)))) chosen.add(s.index(idx.opt(i)));
    Integer act = activate == null ? null : s.index(activate);
    if (act != null && !chosen.contains(act)) throw new Http(400, "activate 需是 indexes 中的一项");
    JSONArray made = new JSONArray();
    for (int k : chosen) {
      Item p = addPortrait("形象 " + (portraits.size() + 1), s.candidates.get(k).copy(), "variant", act != null && act == k);
      made.put(item(p, q.base, true));
    }
    s.set("committed", "committed", 100, "已保存 " + chosen.size() + " 张至形象库");
    return ok(new Json().p("ok", true).p("saved", chosen.size()).p("items", made).p("active_id", activeId));
  }

  private Reply libraryRoutes(Req q) throws Http {
    String[] w;
    for (boolean portrait : new boolean[] {true, false}) {
      String root = portrait ? "/v1/koubo/portraits" : "/v1/koubo/backgrounds", what = portrait ? "形象" : "空镜";
      List<Item> list = portrait ? portraits : backgrounds;
      if (q.match("GET", root) != null) {
        Json o = new Json().p("items", new JSONArray(items(list, q.base, portrait)));
        return ok(portrait ? o.p("active_id", activeId) : o.p("system", new JSONArray()));
      }
      if ((w = q.match("PATCH", root + "/*")) != null) {
        Item it = need(list, w[0], what);
        list.set(list.indexOf(it), it = new Item(it.id, name(get(q.json(), "name", String.class, 64)), it.source, it.file));
        return ok(item(it, q.base, portrait));
      }
      if ((w = q.match("DELETE", root + "/*")) != null) {
        list.remove(need(list, w[0], what));
        if (activeId.equals(w[0])) activeId = portraits.isEmpty() ? "" : portraits.get(0).id;
        Json o = new Json().p("ok", true).p("deleted", w[0]);
        return ok(portrait ? o.p("active_id", activeId) : o);
      }
      if ((w = q.match("GET", root + "/*/file")) != null) return file(need(list, w[0], what).file);
    }
    if ((w = q.match("POST", "/v1/koubo/portraits/*/activate")) != null) {
      activeId = need(portraits, w[0], "形象").id;
      return ok(new Json().p("ok", true).p("active_id", activeId).p("item", item(find(portraits, activeId), q.base, true)));
    }
    if (q.match("POST", "/v1/koubo/backgrounds") == null) return null;
    Multipart m = q.multipart();
    String n = m.fields.getOrDefault("name", "");
    Item bg = new Item(srv.nextId("bg_"), n.isBlank() ? "我的空镜 " + (backgrounds.size() + 1) : name(n), "upload", upload(m, true));
    backgrounds.add(0, bg);
    return ok(item(bg, q.base, false));
  }

  private Reply jobRoutes(Req q) throws Http {
    if (q.match("GET", "/v1/koubo/scripts") != null) return ok(Json.copy(script));
    if (q.match("PUT", "/v1/koubo/scripts") != null) {
      JSONObject b = q.json();
      String body = get(b, "body", String.class, 5000), outline = str(b, "outline");
      if (body == null) throw new Http(400, "缺少 body");
      script = new Json().p("body", body).p("outline", outline == null ? "" : outline).p("emotion", emotion(str(b, "emotion")))
          .p("segments", segments(b.opt("segments"))).p("updated_at", OffsetDateTime.now().toString());
      return ok(Json.copy(script).p("ok", true));
    }
    if (q.match("POST", "/v1/koubo/scripts/assist") != null) {
      JSONObject b = q.json();
      emotion(str(b, "emotion"));
      segments(b.opt("segments"));
      return ok(StubAi.assist(b));
    }
    if (q.match("GET", "/v1/koubo/jobs") != null) {
      for (int i = jobs.size() - 1; i >= 0; i--) jobs.get(i).advance();
      return ok(new Json().p("items", new JSONArray(jobs.stream().map(j -> jobView(j, q.base)).toList())));
    }
    if (q.match("POST", "/v1/koubo/jobs") != null) return ok(jobView(createJob(q.json()), q.base));
    Job j = null;
    for (String p : new String[] {"", "/cancel", "/retry-slice", "/result"}) {
      String[] id = q.match(q.method, "/v1/koubo/jobs/*" + p);
      if (id != null) j = jobs.stream().filter(x -> x.id.equals(id[0])).findFirst().orElseThrow(() -> new Http(404, "任务不存在：" + id[0]));
    }
    if (j == null) return null;
    if (q.match("GET", "/v1/koubo/jobs/*") != null) j.advance();
    else if (q.match("POST", "/v1/koubo/jobs/*/cancel") != null) j.cancel();
    else if (q.match("POST", "/v1/koubo/jobs/*/retry-slice") != null) j.retry(q.json().opt("index"));
    else if (q.match("DELETE", "/v1/koubo/jobs/*") != null) {
      if (j.active()) throw new Http(409, "任务进行中，请先取消");
      jobs.remove(j);
      return ok(new Json().p("ok", true).p("deleted", j.id));
    } else if (q.match("GET", "/v1/koubo/jobs/*/result") != null) {
      if (!j.status.equals("succeeded")) throw new Http(409, "成片尚未生成（当前：" + j.status + "）");
      return bytes(srv.file("result.mp4"), "video/mp4", "1".equals(q.query.get("download")) ? "koubo-" + j.id + ".mp4" : null);
    } else {
      return null;
    }
    return ok(jobView(j, q.base));
  }

  private Job createJob(JSONObject b) throws Http {
    for (String k : new String[] {"skip_tts", "subtitles", "auto_plan"}) get(b, k, Boolean.class, 0);
    JSONObject sc = Objects.requireNonNullElse(get(b, "script", JSONObject.class, 0), new Json());
    String body = Objects.requireNonNullElse(get(sc, "body", String.class, 5000), "").trim(), emo = emotion(str(b, "emotion"));
    JSONArray segs = segments(b.has("segments") ? b.opt("segments") : sc.opt("segments"));
    if (body.isEmpty() && segs.length() == 0) throw new Http(400, "口播稿为空，请先填写脚本");
    String pid = Objects.requireNonNullElse(str(b, "portrait_id"), "").trim(), world = Objects.requireNonNullElse(str(b, "world_id"), "");
    if (pid.isEmpty() && activeId.isEmpty()) throw new Http(400, "请先设置形象");
    need(portraits, pid.isEmpty() ? activeId : pid, "所选形象");
    if (world.startsWith("bg_")) need(backgrounds, world, "所选空镜");
    for (String k : new String[] {"camera_prompt", "camera_preset", "pipeline", "transition"}) str(b, k);
    String e = emo.isBlank() ? "warm" : emo;
    if (segs.length() == 0) segs = b.optBoolean("auto_plan", true) ? StubAi.plan(body, e) : new JSONArray().put(StubAi.segment(body, e));
    StringBuilder text = new StringBuilder(body);
    for (int i = 0; body.isEmpty() && i < segs.length(); i++) text.append(segs.optJSONObject(i).optString("text").trim()).append("。");
    Job j = new Job(srv.nextId("job_"), Json.copy(b), segs, text.toString());
    jobs.add(0, j);
    return j;
  }
}
