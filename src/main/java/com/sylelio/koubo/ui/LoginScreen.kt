package com.sylelio.koubo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.ShellButton
import com.sylelio.koubo.ui.theme.Danger
import com.sylelio.koubo.ui.theme.Paper
import com.sylelio.koubo.ui.theme.ShellMute
import com.sylelio.koubo.ui.theme.ShellPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(store: DemoStore, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { AuthApi() }
    // The trailing slash is trimmed so that API paths can be appended without producing a double
    // slash.
    val baseUrl = remember { "https://koubo.example".trimEnd('/') }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var hint by remember { mutableStateOf<String?>(null) }
    var cooldown by remember { mutableIntStateOf(0) }
    var showCaptcha by remember { mutableStateOf(false) }
    var captchaProvider by remember { mutableStateOf("aliyun") }
    var screen by remember { mutableStateOf("login") }
    var registerCode by remember { mutableStateOf("") }

    // Counts the resend cooldown down one second at a time
    LaunchedEffect(cooldown) {
        // The effect is keyed on cooldown, so each decrement restarts it. This gives one tick per
        // second until the value reaches 0, where it stops. A fresh positive cooldown starts the
        // count again.
        if (cooldown <= 0) return@LaunchedEffect
        delay(1000)
        cooldown--
    }

    // The code the user already typed is carried over, so the register screen can reuse it instead
    // of asking for it again.
    fun openRegister(newCode: String) {
        registerCode = newCode
        screen = "register"
    }

    // The register branch returns before the login UI is built. State remembered above survives,
    // so going back restores the typed phone and code.
    if (screen == "register") {
        RegisterScreen(
            store = store,
            code = registerCode,
            phone = phone,
            onLoggedIn = onLoggedIn,
            onBack = {
                screen = "login"
            },
        )
        return
    }

    // This runs after a captcha is passed. It mirrors the direct send path but sets busy while the
    // request runs.
    suspend fun sendSmsAfterCaptcha(captchaParam: String) {
        busy = true
        error = null
        val result = api.captchaVerifyAndSendSms(baseUrl, phone, captchaParam)
        busy = false
        if (!result.ok) {
            error = result.error ?: "发送失败"
            return
        }
        cooldown = result.cooldownSec
        // When the server returns a debug code, it is shown in the hint so the flow can be
        // completed without receiving an SMS.
        hint = result.debugCode?.let { "已发送（调试码 $it）" } ?: "验证码已发送"
    }

    if (showCaptcha) {
        // Any provider value other than "tencent" falls back to the Aliyun dialog.
        if (captchaProvider == "tencent") {
            TencentCaptchaDialog(
                baseUrl = baseUrl,
                api = api,
                onDismiss = { showCaptcha = false },
                onVerified = { param ->
                    showCaptcha = false
                    scope.launch { sendSmsAfterCaptcha(param) }
                },
            )
        } else {
            AliyunCaptchaDialog(
                baseUrl = baseUrl,
                api = api,
                onDismiss = { showCaptcha = false },
                onVerified = { param ->
                    showCaptcha = false
                    scope.launch { sendSmsAfterCaptcha(param) }
                },
            )
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF5A84FF),
                            ShellPrimary,
                            Color(0xFF3A62E0),
                        ),
                    ),
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 48.dp)
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f)),
        )

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 36.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color.White.copy(alpha = 0.16f))
                            .border(
                                1.dp,
                                Color.White.copy(alpha = 0.28f),
                                RoundedCornerShape(18.dp),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Cloud,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "宇播",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.8f).sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "示例数字人口播视频工作台",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Paper)
                        .padding(20.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Only digits are kept, and at most 11 of them. A pasted "+86 13800138000" becomes
                // "86138001380", which then fails the login check because it does not start with
                // 1.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(12.dp),
                    label = { Text("手机号") },
                    prefix = {
                        Text("+86", color = ShellMute, fontSize = 14.sp)
                    },
                )

                Spacer(Modifier.height(12.dp))

                // Only digits are kept, and at most 6 of them.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(12.dp),
                    trailingIcon = {
                        TextButton(
                            enabled = !busy && cooldown == 0 && phone.length == 11,
                            onClick = {
                                scope.launch {
                                    error = null
                                    // The offline check comes before any network call, so in demo
                                    // mode the send button only shows an error.
                                    if (!KouboApi.enabled) {
                                        error = "未连接服务器，无法发送验证码"
                                        return@launch
                                    }
                                    val sms = api.sendSms(baseUrl, phone)
                                    // needCaptcha is checked before ok, so a response that asks
                                    // for a captcha opens the dialog whatever its ok flag says.
                                    if (sms.needCaptcha) {
                                        captchaProvider = sms.captchaProvider
                                        showCaptcha = true
                                        return@launch
                                    }
                                    if (!sms.ok) {
                                        error = sms.error ?: "发送失败"
                                        return@launch
                                    }
                                    // A positive value here disables the send button and starts
                                    // the countdown effect above.
                                    cooldown = sms.cooldownSec
                                    hint = sms.debugCode?.let { "已发送（调试码 $it）" } ?: "验证码已发送"
                                }
                            },
                        ) {
                            // During the cooldown the button shows the seconds left, for example
                            // "45s", instead of its label.
                            Text(
                                if (cooldown > 0) "${cooldown}s" else "获取",
                                color = ShellPrimary,
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp,
                            )
                        }
                    },
                    label = { Text("短信验证码") },
                )
                // The error and the hint are separate, and setting one does not clear the other,
                // so both can appear at once.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Danger, fontSize = 13.sp)
                }
                hint?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = ShellMute, fontSize = 12.sp)
                }

                Spacer(Modifier.height(16.dp))

                // While busy, the login button is replaced by a spinner, so a second login cannot
                // start until smsLogin returns.
                if (busy) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = ShellPrimary,
                            strokeWidth = 2.dp,
                        )
                    }
                } else {
                    // The phone must be 1 followed by 10 digits, for example "13800138000". The
                    // code must be 4 to 6 digits, because its field caps it at 6. Offline mode is
                    // checked only after both rules pass, so local login needs the same formats.
                    ShellButton(
                        title = "登录 login",
                        onClick = {
                            error = null
                            if (!phone.matches(Regex("^1\\d{10}$"))) {
                                error = "请输入 11 位手机号"
                                return@ShellButton
                            }
                            if (code.length < 4) {
                                error = "请输入验证码"
                                return@ShellButton
                            }
                            // Offline demo mode: log in locally without the server
                            if (!KouboApi.enabled) {
                                store.login(phone)
                                onLoggedIn()
                                return@ShellButton
                            }
                            scope.launch {
                                busy = true
                                val r = api.smsLogin(baseUrl, phone, code)
                                busy = false
                                if (!r.ok) {
                                    // registerRequired is only looked at when ok is false. The
                                    // typed code is handed to registration.
                                    if (r.registerRequired) {
                                        openRegister(code)
                                        return@launch
                                    }
                                    error = r.error ?: "登录失败"
                                    return@launch
                                }
                                val token = r.token
                                val user = r.user
                                // A response marked ok but missing its token or user is treated as
                                // a failure. This way applySession only ever receives non-null
                                // values.
                                if (token == null || user == null) {
                                    error = "登录失败"
                                    return@launch
                                }
                                // The session is stored before navigation, so the next screen
                                // already sees the logged-in user.
                                store.applySession(token, user)
                                onLoggedIn()
                            }
                        },
                    )
                }

                Spacer(Modifier.height(14.dp))

                Text(
                    text = "新用户？输入手机号验证后自动引导完成注册",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(10.dp))

                Text(
                    text = "示例企业 · 须年满 18 周岁",
                    modifier = Modifier.fillMaxWidth(),
                    color = ShellMute,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
