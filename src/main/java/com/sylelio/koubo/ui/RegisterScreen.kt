/*
 * Drives a three-stage registration flow in Compose. The user fills a real-name form, the app
 * starts a face verification and opens its URL, then it polls for the result and registers the
 * account. All state lives in remembered variables, and stage takes the values "form", "face" or
 * "done" to decide what the card shows. startFace checks the form, calls faceStart and stores
 * certifyId; that change restarts the LaunchedEffect, which polls faceResult every two seconds. A
 * passed result with a face proof leads to register, and a token goes to store.applyLogin before
 * onDone; every failure path returns to the form with an error.
 */
package com.sylelio.koubo.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.ShellButton
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellMute
import com.sylelio.koubo.ui.theme.shellPrimary
import com.sylelio.koubo.ui.theme.success
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 注册页：实人认证 + 2 秒轮询认证结果，通过后完成注册。
 */
@Composable
fun RegisterScreen(
    store: DemoStore,
    phoneProof: String,
    phone: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // AuthApi is remembered so one instance survives recomposition and is shared by startFace and
    // the polling loop.
    val api = remember { AuthApi() }
    // Resolved once per entry into composition; the literal is passed to HttpClient.baseOr as its
    // fallback argument.
    val baseUrl = remember { HttpClient.baseOr("https://api.service.example") }

    // 阶段
    var stage by remember { mutableStateOf("form") } // form, face, done
    // 实人认证字段
    var realName by remember { mutableStateOf("") }
    // Kept as typed (digits plus X or x); validChinaID uppercases the text before checking it.
    var idNumber by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // Set true while faceStart is in flight and cleared on both its failure and its success path.
    var busy by remember { mutableStateOf(false) }
    // Null means no message. It is drawn only in the form stage, so errors set while polling
    // appear once stage goes back to "form".
    var error by remember { mutableStateOf<String?>(null) }
    var faceProof by remember { mutableStateOf<String?>(null) }
    // Keys the polling effect: assigning a new value here cancels any running loop and starts a
    // fresh one.
    var certifyId by remember { mutableStateOf("") }
    // Kept so the face stage can offer a manual link if the automatic launch opened nothing.
    var certifyUrl by remember { mutableStateOf("") }
    var faceMessage by remember { mutableStateOf("") }

    val gradient = Brush.verticalGradient(listOf(Color(0xFF5A84FF), shellPrimary, Color(0xFF3A62E0)))

    // 轮询人脸结果（仅在 stage=="face" 且 certifyId 非空时启动）
    LaunchedEffect(certifyId) {
        // The effect also runs with the initial empty certifyId at first composition; this guard
        // makes that run, and any run outside the face stage, exit without polling.
        if (stage != "face" || certifyId.isBlank()) return@LaunchedEffect
        var attempts = 0
        while (true) {
            // The wait comes before each query, so the first check happens two seconds after the
            // effect starts.
            delay(2000L)
            attempts += 1
            // The network call runs on the IO dispatcher, and the loop then resumes in the
            // composition's context to update state.
            val result = withContext(Dispatchers.IO) { api.faceResult(baseUrl, certifyId) }
            when (result.status) {
                "passed" -> {
                    val fp = result.faceProof
                    if (!fp.isNullOrBlank()) {
                        faceMessage = "认证通过，正在完成注册…"
                        // 继续注册
                        val reg = api.register(baseUrl, phoneProof, fp, displayName, certifyId)
                        val tk = reg.accessToken
                        if (reg.ok && !tk.isNullOrBlank()) {
                            // The server's masked phone and display name win; otherwise the face
                            // result's masked phone and the trimmed local name are used.
                            store.applyLogin(tk, phone, reg.phoneMasked ?: result.phoneMasked,
                                reg.displayName ?: displayName.trim(), reg.ageStatus, reg.ownerId)
                            stage = "done"
                            // Leaves the done card visible for 800 ms before handing control to
                            // onDone.
                            delay(800L)
                            onDone()
                        } else {
                            stage = "form"
                            faceMessage = ""
                            error = reg.error ?: "注册失败，请重试"
                        }
                        // Both outcomes stop polling.
                        return@LaunchedEffect
                    }
                    // face_proof 为空
                    error = "认证通过但凭证缺失，请重试"
                    stage = "form"
                    return@LaunchedEffect
                }
                "failed", "expired", "blocked_minor" -> {
                    stage = "form"
                    faceMessage = ""
                    // A server message takes precedence; otherwise the fallback depends on the
                    // status, and "failed" gets the generic text.
                    error = result.message ?: when (result.status) {
                        "expired" -> "认证会话已过期，请重新发起"
                        "blocked_minor" -> "未满足年满 18 周岁要求"
                        else -> "实人认证未通过，请重试"
                    }
                    return@LaunchedEffect
                }
                else -> {
                    // Any other status counts as still pending. The elapsed-time hint is attempts
                    // × 2, so the 3rd poll shows 6s, and it appears only when the server sends no
                    // message.
                    faceMessage = result.message ?: "等待微信完成认证…（${attempts * 2}s）"
                    // 超时（5 分钟 = 150 次 × 2s）
                    if (attempts >= 150) {
                        // Reached on the 150th pending poll, about 300 s of delays after the
                        // effect started, not counting time spent in the requests.
                        stage = "form"
                        faceMessage = ""
                        error = "认证超时（5 分钟），请重新发起"
                        return@LaunchedEffect
                    }
                }
            }
        }
    }

    // Checks the form in order and stops at the first failure, so only one error shows at a time;
    // only when all checks pass does it launch the faceStart request.
    fun startFace() {
        error = null; faceProof = null
        if (!validChinaName(realName)) { error = "请填写真实姓名（2-20 个汉字）"; return }
        if (!validChinaID(idNumber)) { error = "请填写正确的 18 位身份证号码"; return }
        // Length is measured on the trimmed text, so a name made only of spaces fails even though
        // the field accepts up to 32 characters.
        if (displayName.trim().isEmpty() || displayName.trim().length > 32) {
            error = "称呼须为 1-32 个字"; return
        }
        if (!agreed) { error = "请阅读并同意实人认证说明"; return }
        scope.launch {
            busy = true
            // Switching to face before the request hides the form and shows the spinner with
            // faceMessage while faceStart runs.
            stage = "face"
            faceMessage = "正在发起实人认证…"
            val resp = api.faceStart(baseUrl, phoneProof, realName, idNumber)
            val cid = resp.certifyId; val curl = resp.certifyUrl
            // The start counts as successful only when ok is true and both the id and the URL are
            // non-blank; otherwise the form returns with the server error or a default.
            if (!resp.ok || cid.isNullOrBlank() || curl.isNullOrBlank()) {
                stage = "form"
                error = resp.error ?: "实人认证发起失败"
                busy = false
                return@launch
            }
            // Setting certifyId after stage is already "face" is what lets the polling effect pass
            // its guard.
            certifyId = cid
            certifyUrl = curl
            faceMessage = resp.hint ?: "请使用微信完成实人认证"
            // runCatching swallows a failed launch, for example when no app handles the URL, and
            // the face stage's manual link reuses certifyUrl. FLAG_ACTIVITY_NEW_TASK lets the
            // start work from a context that is not an Activity.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(curl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            busy = false
        }
    }

    // ── UI ────────────────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxSize().background(gradient)) {
        // Decorative translucent circle drawn behind the scrolling content in the top-right
        // corner.
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 48.dp).size(180.dp)
            .clip(CircleShape).background(Color.White.copy(alpha = 0.12f)))
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 24.dp)) {
            // Top bar
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = Color.White) }
                Text("注册宇播", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
            // Brand
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp))
                    .background(Color.White.copy(alpha = 0.16f)).border(1.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Cloud, null, Modifier.size(28.dp), tint = Color.White)
                }
                Spacer(Modifier.height(10.dp))
                Text("完成实人认证即可开通", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, textAlign = TextAlign.Center)
            }

            // Card
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                .background(paper).padding(20.dp)) {
                // The card's content is chosen only by stage; any other value draws an empty card.
                when (stage) {
                    // ── form ──
                    "form" -> {
                        // Input is capped at 20 characters, the upper bound validChinaName
                        // accepts.
                        OutlinedTextField(value = realName, onValueChange = { realName = it.take(20) },
                            label = { Text("真实姓名") }, singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(12.dp))
                        // Characters other than digits and X or x are dropped as typed, and the
                        // text is cut to 18. On content, the validator can then only reject an X
                        // among the first 17 characters.
                        OutlinedTextField(value = idNumber, onValueChange = { idNumber = it.filter { c -> c.isDigit() || c.uppercaseChar() == 'X' }.take(18) },
                            label = { Text("18 位身份证号码") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                            shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(value = displayName, onValueChange = { displayName = it.take(32) },
                            label = { Text("称呼") }, singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(14.dp))
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Switch(checked = agreed, onCheckedChange = { agreed = it })
                            Spacer(Modifier.size(10.dp))
                            Text("我已阅读并同意完成实人认证（须年满 18 周岁）", color = shellMute, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                        // The error text sits directly above the submit button.
                        error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = danger, fontSize = 13.sp) }
                        Spacer(Modifier.height(18.dp))
                        // The button calls startFace directly, so its checks run on every press.
                        ShellButton("发起实人认证", ::startFace, Modifier.fillMaxWidth())
                    }
                    // ── face polling ──
                    "face" -> {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(Modifier.size(36.dp), color = shellPrimary, strokeWidth = 3.dp)
                                Spacer(Modifier.height(16.dp))
                                Text(faceMessage.ifBlank { "等待微信完成认证…" },
                                    color = shellMute, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
                                Spacer(Modifier.height(8.dp))
                                // certify_url 备选入口
                                if (certifyUrl.isNotBlank()) {
                                    // Shown only once faceStart has stored a URL; tapping it
                                    // repeats the same ACTION_VIEW launch and again swallows
                                    // failures.
                                    Text("未自动跳转？点此打开认证页面",
                                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                            .clickable { runCatching { context.startActivity(
                                                Intent(Intent.ACTION_VIEW, Uri.parse(certifyUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
                                            .padding(4.dp), color = shellPrimary, fontSize = 12.sp)
                                }
                                Spacer(Modifier.height(20.dp))
                                Text("完成认证后此页面会自动继续，无需手动操作",
                                    color = shellMute, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
                            }
                        }
                    }
                    // ── done ──
                    "done" -> {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(modifier = Modifier.size(56.dp).clip(CircleShape).background(success.copy(alpha = 0.15f)),
                                    contentAlignment = Alignment.Center) {
                                    Text("✓", color = success, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.height(14.dp))
                                Text("注册成功", color = shellPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(4.dp))
                                Text("正在进入…", color = shellMute, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The footer sits outside the card, so it shows in every stage.
            Text("示例企业 · 须年满 18 周岁", modifier = Modifier.fillMaxWidth(),
                color = shellMute, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
        }
    }
}

// ── 辅助函数 ──────────────────────────────────────────────────────

private fun validChinaName(s: String): Boolean {
    // Trimmed before measuring, so surrounding spaces neither count toward the length nor fail the
    // character test.
    val t = s.trim()
    if (t.length !in 2..20) return false
    // Every character must fall in the CJK Unified Ideographs range U+4E00–U+9FA5. A two-character
    // Han name passes, while any Latin letter, digit or inner space fails.
    return t.all { c -> c.code in 0x4E00..0x9FA5 }
}

private fun validChinaID(s: String): Boolean {
    // Uppercasing means a trailing x is accepted the same as X.
    val t = s.trim().uppercase()
    if (t.length != 18) return false
    // Checks only the shape: 17 digits, then a digit or X. Seventeen digits followed by x passes,
    // while an X in the first 17 positions fails.
    if (!t.take(17).all { it.isDigit() }) return false
    val last = t.last()
    return last in '0'..'9' || last == 'X'
}
