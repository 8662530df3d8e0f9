/*
 * Shows the send-code button and decides, on each tap, how a code is requested for the entered
 * phone. The phone is validated first. Demo mode only simulates the send and starts the cooldown.
 * A live backend either sends the SMS at once with a fixed captcha token or loads the captcha
 * settings and shows the captcha. The button stays disabled while a request is busy or the
 * cooldown is running.
 */
package com.sylelio.koubo.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.theme.shellMute
import com.sylelio.koubo.ui.theme.shellPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LoginScreenSendCodeButton(
    store: DemoStore,
    baseUrl: String,
    scope: CoroutineScope,
    authApi: AuthApi,
    errorText: MutableState<String?>,
    hintText: MutableState<String?>,
    phoneText: MutableState<String>,
    cooldown: MutableIntState,
    busy: MutableState<Boolean>,
    captchaVendor: MutableState<String>,
    showCaptcha: MutableState<Boolean>,
) {
    // The state holders are read when tapped, not captured as values, so each tap sees
    // the current phone and cooldown.
    val onSend: () -> Unit = remember(store, scope, authApi, baseUrl) {
        send@{
            errorText.value = null
            hintText.value = null
            // The number must be eleven digits starting with 1: 13800138000 passes, while
            // 1380013800 or 23800138000 is rejected before any request is made.
            if (!Regex("^1\\d{10}$").matches(phoneText.value)) {
                errorText.value = "请输入正确的手机号"
                return@send
            }
            // Demo mode: no SMS is sent, any code is accepted
            if (!KouboApi.enabled) {
                store.showToast("演示模式：任意 6 位验证码")
                // A positive cooldown disables the button and switches its label to the seconds
                // count.
                cooldown.intValue = 60
                hintText.value = "演示验证码已就绪"
                return@send
            }
            // Backends that allow it skip the captcha with a fixed token
            if (AuthApi.allowsDevCaptcha(baseUrl)) {
                sendSmsAfterCaptcha(scope, authApi, baseUrl, busy, errorText, phoneText, cooldown, hintText, "mock:ok")
            } else {
                scope.launch {
                    val config = authApi.captchaConfig(baseUrl)
                    // A blank vendor from the server falls back to aliyun; this branch sends no
                    // SMS and only shows the captcha.
                    captchaVendor.value = config.vendor.ifBlank { "aliyun" }
                    showCaptcha.value = true
                }
            }
        }
    }
    // A tap does nothing during a request or while the cooldown is 1 or more.
    TextButton(
        onClick = onSend,
        enabled = !busy.value && cooldown.intValue <= 0,
    ) {
        // With the cooldown at 42 the label reads 42s in the muted colour; at 0 or below it shows
        // the send prompt in the primary colour.
        Text(
            text = if (cooldown.intValue > 0) "${cooldown.intValue}s" else "获取验证码",
            color = if (cooldown.intValue > 0) shellMute else shellPrimary,
            fontSize = 12.sp,
        )
    }
}
