/*
 * Stand-in server (test code): sign-in as api/AuthApi.kt calls it (/auth/*, camelCase keys). Plain
 * stand-ins for SMS (a fresh random 6-digit code per send, returned as debugCode), captcha (only
 * "mock:ok" with allowInsecureDev true passes) and face check (certifyUrl is a page here; the result
 * passes on the 2nd poll, or at once after the page was opened; born < 18 years ago by the ID
 * number: blocked_minor). Real bookkeeping of codes, phone/face proofs, users and tokens.
 */
package com.sylelio.koubo.stubs;

import static com.sylelio.koubo.stubs.StubServer.ok;
import static com.sylelio.koubo.stubs.StubServer.bytes;
import com.sylelio.koubo.stubs.StubServer.Http;
import com.sylelio.koubo.stubs.StubServer.Reply;
import com.sylelio.koubo.stubs.StubServer.Req;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import org.json.JSONObject;

final class StubAuth {
  private record Code(String value, long sentAt) {}

  private record Proof(String phone, long expires) {}

  private static final class Cert {
    String id, phone, faceProof;
    boolean adult, opened, used;
    int polls;
  }

  private final StubServer srv;
  int cooldownSec = 60;
  private final Map<String, Code> codes = new HashMap<>(); // phone -> last code
  private final Map<String, Proof> proofs = new HashMap<>(); // phoneProof -> phone
  private final Map<String, Cert> certs = new HashMap<>(); // certifyId -> face check
  private final Map<String, String> tokens = new HashMap<>(); // accessToken -> phone
  private final Set<String> minors = new HashSet<>();

  StubAuth(StubServer srv) {
    this.srv = srv;
  }

  String pendingCode(String phone) {
    return codes.containsKey(phone) ? codes.get(phone).value : null;
  }

  String newToken(String phone) {
    String t = "tk_" + StubServer.hex(16);
    tokens.put(t, phone);
    return t;
  }

  private String token(Req q) {
    String h = q.header("Authorization");
    return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : "";
  }

  /** The signed-in user of a request, or 401. */
  StubUser requireUser(Req q) throws Http {
    StubUser u = srv.users.get(tokens.getOrDefault(token(q), ""));
    if (u == null) throw new Http(401, "未登录或登录已失效，请重新登录");
    return u;
  }

  private static Http fail(int status, String error, String code) {
    return new Http(status, new Json().p("ok", false).p("error", error).p("errorCode", code));
  }

  static String mask(String phone) {
    return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
  }

  Reply route(Req q) throws Http {
    String[] w;
    if (q.match("GET", "/auth/captcha-config") != null) { // a local base skips the captcha (allowsDevCaptcha)
      return ok(new Json().p("ok", true).p("vendor", "aliyun").p("sceneId", "stub").p("prefix", "stub").p("region", "cn"));
    }
    if (q.match("POST", "/auth/captcha-sms") != null) return sendCode(q.json());
    if (q.match("POST", "/auth/sms-verify") != null) return verifyCode(q.json());
    if (q.match("POST", "/auth/face-start") != null) return faceStart(q.json(), q.base);
    if (q.match("GET", "/auth/face-result") != null) return faceResult(cert(q.query.getOrDefault("certifyId", "")));
    if ((w = q.match("GET", "/face/*")) != null) {
      Cert c = cert(w[0]);
      c.opened = true;
      String html = "<!doctype html><meta charset=utf-8><p>实人认证（本地替身）：" + mask(c.phone) + " 已完成，请返回 App。";
      return bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8", null);
    }
    if (q.match("POST", "/auth/register") != null) return register(q.json());
    if (q.match("POST", "/auth/login") != null) return login(q.json());
    boolean out = q.match("POST", "/auth/logout") != null, patch = q.match("PATCH", "/auth/me") != null;
    if (!out && !patch && q.match("GET", "/auth/me") == null) return null;
    StubUser u = srv.users.get(tokens.getOrDefault(token(q), ""));
    if (u == null) throw fail(401, "登录已失效，请重新登录", "token_invalid");
    if (out) tokens.remove(token(q));
    if (patch) u.displayName = displayName(q.json());
    return ok(out ? new Json().p("ok", true) : owner(u));
  }

  private Reply sendCode(JSONObject b) throws Http {
    String phone = b.optString("phone").trim();
    if (!phone.matches("1\\d{10}")) throw fail(400, "手机号格式不正确", "phone_invalid");
    if (!b.optBoolean("allowInsecureDev") || !"mock:ok".equals(b.optString("captchaVerifyParam"))) {
      throw fail(400, "人机验证未通过，请重试", "captcha_failed");
    }
    long now = System.currentTimeMillis(), left = 0;
    if (codes.containsKey(phone)) left = (codes.get(phone).sentAt + cooldownSec * 1000L - now + 999) / 1000;
    if (left > 0) {
      throw new Http(429, new Json().p("ok", false).p("error", "发送太频繁，请 " + left + " 秒后再试")
          .p("errorCode", "too_frequent").p("cooldownSec", left));
    }
    Code c = new Code(String.format("%06d", StubServer.RNG.nextInt(1_000_000)), now);
    codes.put(phone, c);
    System.out.println("stub: SMS to " + mask(phone) + ": " + c.value);
    return ok(new Json().p("ok", true).p("cooldownSec", cooldownSec).p("debugCode", c.value));
  }

  private Reply verifyCode(JSONObject b) throws Http {
    String phone = b.optString("phone").trim();
    Code c = codes.get(phone);
    if (c == null || System.currentTimeMillis() - c.sentAt > 5 * 60_000) throw fail(400, "验证码已失效，请重新获取", "code_expired");
    if (!c.value.equals(b.optString("code").trim())) throw fail(400, "验证码错误", "code_wrong");
    codes.remove(phone);
    String proof = "pp_" + StubServer.hex(16);
    proofs.put(proof, new Proof(phone, System.currentTimeMillis() + 10 * 60_000));
    boolean registered = srv.users.containsKey(phone);
    return ok(new Json().p("ok", true).p("phoneProof", proof).p("expiresAt", Instant.ofEpochMilli(proofs.get(proof).expires).toString())
        .p("needFace", !registered).p("phoneMasked", mask(phone)).p("registered", registered).p("blocked", minors.contains(phone)));
  }

  private String proofPhone(JSONObject b) throws Http {
    Proof p = proofs.get(b.optString("phoneProof"));
    if (p == null || p.expires < System.currentTimeMillis()) throw fail(401, "短信凭证无效或已过期，请重新获取验证码", "phone_proof_invalid");
    return p.phone;
  }

  private Reply faceStart(JSONObject b, String base) throws Http {
    String phone = proofPhone(b), name = b.optString("realName").trim(), id = b.optString("idNumber").trim().toUpperCase();
    if (name.length() < 2 || name.length() > 20) throw fail(400, "请填写真实姓名", "name_invalid");
    // Only the shape and the birth year are checked. The check digit that ends a real resident ID
    // number is not verified, so any final digit or X passes here.
    int year = id.matches("\\d{6}(19|20)\\d{9}[\\dX]") ? Integer.parseInt(id.substring(6, 10)) : 0;
    if (year == 0 || year > LocalDate.now().getYear()) throw fail(400, "身份证号格式不正确", "id_invalid");
    Cert c = new Cert();
    c.id = "cf_" + StubServer.hex(10);
    c.phone = phone;
    c.adult = LocalDate.now().getYear() - year >= 18; // by birth year
    certs.put(c.id, c);
    return ok(new Json().p("ok", true).p("certifyId", c.id).p("certifyUrl", base + "/face/" + c.id)
        .p("vendor", "stub").p("hint", "本地替身：稍候自动通过"));
  }

  private Cert cert(String id) throws Http {
    if (!certs.containsKey(id)) throw fail(404, "认证记录不存在", "certify_not_found");
    return certs.get(id);
  }

  private Reply faceResult(Cert c) {
    Json o = new Json().p("ok", true).p("certifyId", c.id).p("phoneMasked", mask(c.phone)).p("ageOk", c.adult);
    if (!c.opened && ++c.polls < 2) return ok(o.p("status", "pending").p("ageOk", false).p("message", "等待完成实人认证"));
    if (!c.adult) minors.add(c.phone);
    if (!c.adult) return ok(o.p("status", "blocked_minor").p("message", "未满足年满 18 周岁要求"));
    if (c.used) return ok(o.p("status", "expired").p("message", "认证结果已使用，请重新认证"));
    if (c.faceProof == null) c.faceProof = "fp_" + StubServer.hex(16);
    return ok(o.p("status", "passed").p("faceProof", c.faceProof).p("message", "认证通过"));
  }

  private static String displayName(JSONObject b) throws Http {
    String name = b.optString("displayName").trim();
    if (name.isEmpty() || name.length() > 32) throw fail(400, "昵称需为 1–32 个字符", "display_name_invalid");
    return name;
  }

  private Reply register(JSONObject b) throws Http {
    String phone = proofPhone(b), fp = b.optString("faceProof"), cid = b.optString("certifyId");
    Cert c = certs.values().stream().filter(x -> fp.equals(x.faceProof)).findFirst().orElse(null);
    if (c == null || c.used || !c.phone.equals(phone) || !cid.isBlank() && !cid.equals(c.id)) {
      throw fail(400, "实人认证未完成或已失效，请重新认证", "face_proof_invalid");
    }
    if (srv.users.containsKey(phone)) throw fail(409, "该手机号已注册，请直接登录", "already_registered");
    String name = displayName(b);
    c.used = true;
    srv.addUser(phone, name);
    return session(b, phone);
  }

  private Reply login(JSONObject b) throws Http {
    String phone = proofPhone(b);
    if (minors.contains(phone)) throw fail(403, "未满足年满 18 周岁要求", "blocked_minor");
    if (!srv.users.containsKey(phone)) throw fail(403, "未找到账号，请先完成注册", "not_registered");
    return session(b, phone);
  }

  /** Uses up the phone proof and opens a session. */
  private Reply session(JSONObject b, String phone) {
    proofs.remove(b.optString("phoneProof"));
    return ok(owner(srv.users.get(phone)).p("accessToken", newToken(phone))
        .p("expiresAt", Instant.now().plusSeconds(30L * 24 * 3600).toString()));
  }

  private static Json owner(StubUser u) {
    return new Json().p("ok", true).p("ownerId", u.ownerId).p("displayName", u.displayName)
        .p("phoneMasked", mask(u.phone)).p("ageStatus", u.ageStatus);
  }
}
