/*
 * Runs the SMS-code login. It verifies the phone and code, then either logs in with the returned
 * phone proof or sends the user to registration. The checks run in a fixed order: bad code, then
 * blocked, then unregistered. Only after those does it attempt the login. The MutableState holders
 * are the screen's form state, so each write here updates the UI, and store.applyLogin and
 * onLoggedIn run only after a successful login.
 */
package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.demo.DemoStore

/**
 * Every early return clears busy first, so the form never stays locked after a failed
 * step.
 */
internal suspend fun loginScreenLogin(
    api: AuthApi,
    baseUrl: String,
    store: DemoStore,
    onLoggedIn: () -> Unit,
    busy: MutableState<Boolean>,
    phoneText: MutableState<String>,
    codeText: MutableState<String>,
    errorText: MutableState<String?>,
    savedPhoneProof: MutableState<String>,
    stage: MutableState<String>,
) {
    busy.value = true
    val verify = api.smsVerify(baseUrl, phoneText.value, codeText.value)
    // A missing or blank proof counts as a failure even when ok is true, which is what lets the
    // non-null assertion below hold.
    if (!verify.ok || verify.phoneProof.isNullOrBlank()) {
        busy.value = false
        errorText.value = verify.error ?: "验证码不正确"
        return
    }
    if (verify.blocked) {
        busy.value = false
        errorText.value = "未满足年满 18 周岁要求"
        return
    }
    if (verify.needFace || !verify.registered) {
        busy.value = false
        errorText.value = "请先完成注册"
        openRegister(savedPhoneProof, stage, verify.phoneProof!!)
        return
    }
    val result = api.login(baseUrl, verify.phoneProof)
    // Cleared before the result is inspected, so both the failure branches and the success path
    // leave the form unlocked.
    busy.value = false
    if (!result.ok) {
        errorText.value = result.error ?: "登录失败"
        // The server message set above stays unless a code overrides it; need_register keeps it
        // and only opens registration, and an unknown code just shows it.
        when (result.errorCode) {
            "age_unverified" -> {
                errorText.value = "请先完成注册"
                openRegister(savedPhoneProof, stage, verify.phoneProof)
            }
            "blocked_minor" -> errorText.value = "未满足年满 18 周岁要求"
            "need_register", "not_registered" -> {
                openRegister(savedPhoneProof, stage, verify.phoneProof)
            }
            "need_face" -> {
                errorText.value = "请先完成注册"
                openRegister(savedPhoneProof, stage, verify.phoneProof)
            }
        }
        return
    }
    store.applyLogin(
        result.accessToken,
        phoneText.value,
        result.phoneMasked ?: verify.phoneMasked,
        result.displayName,
        result.ageStatus,
        ownerId = result.ownerId,
    )
    onLoggedIn()
}
