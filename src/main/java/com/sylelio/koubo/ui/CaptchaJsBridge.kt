/*
 * Wraps four Kotlin callbacks as methods that a WebView page's JavaScript can call, each
 * forwarding straight to its stored handler with no thread switch.
 */
package com.sylelio.koubo.ui

import android.webkit.JavascriptInterface

/**
 * 供验证码页面调用的 JSInterface。
 *
 * 暴露的方法：onReady / onParam(param) / onCancel / onError(msg)
 *
 * 这些回调可能在 WebView 的工作线程上触发。
 */
internal class CaptchaJsBridge(
    onParam: (String) -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit,
    onReady: () -> Unit
) {
    private val paramHandler = onParam
    private val cancelHandler = onCancel
    private val errorHandler = onError
    private val readyHandler = onReady

    @JavascriptInterface
    fun onReady() {
        readyHandler()
    }

    @JavascriptInterface
    fun onParam(param: String) {
        // A blank credential, such as " ", goes to the error handler with a fixed message, so the
        // param handler is never called with a blank value.
        if (param.isBlank()) {
            errorHandler("未获得验证凭证")
        } else {
            paramHandler(param)
        }
    }

    @JavascriptInterface
    fun onCancel() {
        cancelHandler()
    }

    @JavascriptInterface
    fun onError(msg: String) {
        errorHandler(msg.ifBlank { "验证失败" })
    }
}
