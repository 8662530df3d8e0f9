/*
 * Builds the phone-and-SMS-code login screen in Jetpack Compose, along with the step that sends
 * the SMS code once a captcha is passed. LoginScreen keeps all form state in remembered
 * MutableState holders. It passes the holders themselves to helper functions and dialogs, so
 * coroutines started there can change busy, error, hint, cooldown and stage, and the UI
 * recomposes. The stage value swaps the whole screen between this form and RegisterScreen, while
 * showCaptcha and captchaVendor decide which captcha dialog is drawn. A passed captcha calls
 * sendSmsAfterCaptcha, whose cooldown result drives the one-second countdown effect, and
 * openRegister stores the phone proof and flips the stage to register.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.ShellButton
import com.sylelio.koubo.ui.theme.Danger
import com.sylelio.koubo.ui.theme.Paper
import com.sylelio.koubo.ui.theme.ShellMute
import com.sylelio.koubo.ui.theme.ShellPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(store: DemoStore, onLoggedIn: () -> Unit) {
    // This scope belongs to this composition, so login and SMS coroutines launched in it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so one AuthApi instance serves every recomposition, the captcha dialogs and both
    // helper calls.
    val api = remember { AuthApi() }
    // The URL is computed once per composition and reused for every request and dialog, so a later
    // change in HttpClient does not reach an open screen.
    val baseUrl = remember { HttpClient.baseOr("https://koubo.example") }
    val phoneText = remember { mutableStateOf("") }
    // The delegate reads and writes the same holder that is passed to the helpers, so a helper's
    // write and a user's typing land in one place.
    var phone by phoneText
    val codeText = remember { mutableStateOf("") }
    var code by codeText
    val busyState = remember { mutableStateOf(false) }
    // Read-only here because only the helpers write busy, and reading it subscribes this
    // composable to their changes.
    val busy by busyState
    val errorText = remember { mutableStateOf<String?>(null) }
    var error by errorText
    val hintText = remember { mutableStateOf<String?>(null) }
    val hint by hintText
    val cooldownState = remember { mutableIntStateOf(0) }
    var cooldown by cooldownState
    val showCaptchaState = remember { mutableStateOf(false) }
    var showCaptcha by showCaptchaState
    // Any value other than "tencent" falls through to the Aliyun dialog, so "aliyun" is also the
    // default choice.
    val captchaVendor = remember { mutableStateOf("aliyun") }
    // Only "login" and "register" are compared, and "register" replaces the whole form.
    val stage = remember { mutableStateOf("login") }
    // Empty until openRegister stores the proof returned by the SMS check.
    val savedPhoneProof = remember { mutableStateOf("") }

    // Counts the resend cooldown down one second at a time
    LaunchedEffect(cooldown) {
        // The effect is keyed on cooldown, so each decrement restarts it. Starting from 60, it
        // runs 60 times one second apart and stops at 0. A new value set mid-delay cancels the
        // pending run and begins the count again.
        if (cooldown <= 0) return@LaunchedEffect
        delay(1000)
        cooldown--
    }

    // Returning early means nothing else is composed. The remembered phone and code survive
    // because this composable stays in place, so onBack shows them again.
    if (stage.value == "register") {
        RegisterScreen(
            store = store,
            phoneProof = savedPhoneProof.value,
            phone = phone,
            onDone = onLoggedIn,
            onBack = {
                stage.value = "login"
            },
        )
        return
    }

    // Both dialogs close themselves by clearing showCaptcha. Only onVerified goes on to send the
    // SMS, using whatever phone is in the field at that moment.
    if (showCaptcha) {
        if (captchaVendor.value == "tencent") {
            TencentCaptchaDialog(
                baseUrl = baseUrl,
                authApi = api,
                onDismiss = { showCaptcha = false },
                onVerified = { param ->
                    showCaptcha = false
                    sendSmsAfterCaptcha(scope, api, baseUrl, busyState, errorText, phoneText, cooldownState, hintText, param)
                },
            )
        } else {
            // Chosen for every vendor value except "tencent".
            AliyunCaptchaDialog(
                baseUrl = baseUrl,
                authApi = api,
                onDismiss = { showCaptcha = false },
                onVerified = { param ->
                    showCaptcha = false
                    sendSmsAfterCaptcha(scope, api, baseUrl, busyState, errorText, phoneText, cooldownState, hintText, param)
                },
            )
        }
    }

    // A full-screen gradient backdrop drawn behind the decorative circle and the scrolling
    // content.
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
        // A translucent circle in the top-end corner, used for decoration only.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 48.dp)
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f)),
        )

        // The column scrolls so the form can still be reached when the screen is short or the
        // keyboard covers it.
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
                // A 64 dp rounded tile with a translucent fill and border, holding the cloud icon.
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

            // The white card that holds both input fields, the messages and the login control.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Paper)
                        .padding(20.dp),
                verticalArrangement = Arrangement.Top,
            ) {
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

                // The trailing icon is the send-code button. It receives the same state holders,
                // including captchaVendor and showCaptchaState, which control the dialogs above.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(12.dp),
                    trailingIcon = {
                        LoginScreenSendCodeButton(
                            store, baseUrl, scope, api, errorText, hintText, phoneText, cooldownState, busyState,
                            captchaVendor, showCaptchaState,
                        )
                    },
                    label = { Text("短信验证码") },
                )
                // Shown in the danger colour until cleared. Both a login tap and
                // sendSmsAfterCaptcha clear it before they start.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Danger, fontSize = 13.sp)
                }
                // Filled in by sendSmsAfterCaptcha after a successful send, and it carries the
                // debug code when the server returns one.
                hint?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = ShellMute, fontSize = 12.sp)
                }

                Spacer(Modifier.height(16.dp))

                // While busy, the login button is replaced by a spinner, so a second login cannot
                // start until loginScreenLogin returns.
                if (busy) {
                    // The spinner takes the button's place and width, so the layout does not jump
                    // while a request runs.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = ShellPrimary,
                            strokeWidth = 2.dp,
                        )
                    }
                } else {
                    // The phone must be 1 followed by 10 digits, for example "13800138000". The
                    // code must be 4 to 6 digits, because its field caps it at 6.
                    ShellButton(
                        text = "登录 login",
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
                            scope.launch {
                                // Runs in the screen's scope. It receives savedPhoneProof and
                                // stage, the same pair of holders that openRegister writes.
                                loginScreenLogin(
                                    api, baseUrl, store, onLoggedIn, busyState, phoneText, codeText, errorText,
                                    savedPhoneProof, stage,
                                )
                            }
                        },
                    )
                }

                Spacer(Modifier.height(14.dp))

                Text(
                    text = "新用户？输入手机号验证后自动引导完成注册",
                    modifier = Modifier.fillMaxWidth(),
                    color = ShellMute,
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

// The phone proof from the SMS check is carried over, so the register screen can use it instead of
// asking for the code again.
internal fun openRegister(savedPhoneProof: MutableState<String>, stage: MutableState<String>, phoneProof: String) {
    // The proof is stored before the stage changes, so the recomposition that shows RegisterScreen
    // reads the new proof along with the new stage.
    savedPhoneProof.value = phoneProof
    stage.value = "register"
}

// This runs after a captcha is passed (or with "mock:ok" on a local host). It sets busy while the
// request runs.
internal fun sendSmsAfterCaptcha(
    scope: CoroutineScope,
    api: AuthApi,
    baseUrl: String,
    busy: MutableState<Boolean>,
    errorText: MutableState<String?>,
    phoneText: MutableState<String>,
    cooldown: MutableIntState,
    hintText: MutableState<String?>,
    captchaParam: String,
) {
    // The work runs in the caller's scope. The busy flag swaps the login button for the spinner
    // until the response arrives.
    scope.launch {
        busy.value = true
        errorText.value = null
        // The phone is read when the request starts, not when the dialog opened, so any edits made
        // meanwhile are sent.
        val result = api.captchaVerifyAndSendSms(baseUrl, phoneText.value, captchaParam)
        // Busy is cleared before the result is checked, so both the failure path and the success
        // path bring the login button back.
        busy.value = false
        if (!result.ok) {
            // This fallback message is used when the failed result carries no error text of its
            // own.
            errorText.value = result.error ?: "发送失败"
            return@launch
        }
        // A positive value here disables the send button and starts the countdown effect.
        cooldown.intValue = result.cooldownSec
        // With debugCode 123456 the hint reads "已发送（调试码 123456）"; without a debug code it shows
        // the plain sent message.
        hintText.value = result.debugCode?.let { "已发送（调试码 $it）" } ?: "验证码已发送"
    }
}
