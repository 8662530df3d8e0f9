/*
 * Shows a full-screen dialog that fetches the captcha configuration and then hosts a WebView that
 * runs a Tencent captcha popup from generated HTML. The LaunchedEffect fills either cfg or err,
 * and the when block renders whichever is set. Once cfg is set, the WebView is built a single
 * time, the JS bridge is registered and the page is loaded. The page calls onReady, Kotlin then
 * calls the show hook, and the result comes back through onParam (to onVerified), onCancel (to
 * onDismiss) or onError (sets err). wvHolder lets the DisposableEffect destroy the WebView when
 * the dialog leaves composition.
 */
package com.sylelio.koubo.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper

/**
 * 腾讯验证码弹窗：拉取服务端配置后在 WebView 内嵌 TJCaptcha（`type:'popup'` 浮层），
 * 回桥得 ticket/randstr 后交 [onVerified]；用户取消走 [onDismiss]。
 */
@Composable
fun TencentCaptchaDialog(
    baseUrl: String,
    authApi: AuthApi,
    onDismiss: () -> Unit,
    onVerified: (String) -> Unit,
) {
    var cfg by remember { mutableStateOf<AuthApi.CaptchaConfig?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // This is held as a bare MutableState rather than a delegate so that onDispose can read and
    // clear it outside composition.
    val wvHolder = remember { mutableStateOf<WebView?>(null) }

    // 拉取验证码配置
    LaunchedEffect(baseUrl) {
        // The effect is keyed on baseUrl, so a changed baseUrl fetches the config again. For
        // example, a response with vendor "tencent" but a blank captchaAppId goes to err, using
        // c.error or the fallback text.
        val c = authApi.captchaConfig(baseUrl)
        if (c.ok && c.vendor == "tencent" && !c.captchaAppId.isNullOrBlank()) {
            cfg = c
        } else {
            err = c.error ?: "安全验证未配置"
        }
    }

    // Back press calls onDismiss, while taps outside the content are ignored because
    // dismissOnClickOutside is false.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Transparent)) {
            when {
                // err is checked before cfg. An onError from a loaded page therefore replaces the
                // AndroidView with this panel, and the WebView leaves composition.
                err != null -> {
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .background(paper)
                            .padding(24.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The !! is needed because a delegated var cannot be smart-cast after
                            // the null check.
                            Text(err!!, color = danger)
                            TextButton(onClick = onDismiss) { Text("关闭") }
                        }
                    }
                }
                // While neither value is set, the transparent Box renders nothing.
                cfg != null -> {
                    val c = cfg!!
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                layoutParams = android.view.ViewGroup.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                setBackgroundColor(Color.Transparent.toArgb())
                                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // With LOAD_NO_CACHE, every load fetches the captcha script again
                                // instead of reading it from the WebView cache.
                                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                isVerticalScrollBarEnabled = false
                                isHorizontalScrollBarEnabled = false
                                // The name "KouboCaptcha" must match the global that the generated
                                // page calls. Bridge methods run off the main thread, so param,
                                // cancel, error and ready post to the main looper before touching
                                // state or the WebView.
                                addJavascriptInterface(
                                    CaptchaJsBridge(
                                        onParam = { p -> Handler(Looper.getMainLooper()).post { onVerified(p) } },
                                        onCancel = {
                                            Handler(Looper.getMainLooper()).post { onDismiss() }
                                        },
                                        onError = { m ->
                                            Handler(Looper.getMainLooper()).post {
                                                // An empty or whitespace-only message from the page
                                                // is shown as "验证失败".
                                                err = m.ifBlank { "验证失败" }
                                            }
                                        },
                                        onReady = {
                                            // 脚本就绪后在主线程调起验证浮层
                                            Handler(Looper.getMainLooper()).post {
                                                // The && guard makes this a no-op if the page never
                                                // defined __kbCaptchaShow.
                                                evaluateJavascript("window.__kbCaptchaShow&&window.__kbCaptchaShow();", null)
                                            }
                                        },
                                    ),
                                    "KouboCaptcha",
                                )
                                webViewClient = object : WebViewClient() {}
                                // The WebView is stored before loading so that disposal can reach
                                // it even if the page never finishes.
                                wvHolder.value = this
                                loadDataWithBaseURL(
                                    baseUrl.trimEnd('/') + "/",
                                    buildTencentCaptchaHtml(c),
                                    "text/html",
                                    "UTF-8",
                                    null,
                                )
                            }
                        },
                        update = { /* 不重复 load */ },
                    )
                }
            }
        }
    }

    // 退出时销毁 WebView，避免资源泄漏
    DisposableEffect(Unit) {
        // Loading is stopped before destroy, and the holder is cleared so it never points at a
        // destroyed view.
        onDispose {
            wvHolder.value?.let {
                it.stopLoading()
                it.destroy()
            }
            wvHolder.value = null
        }
    }
}

/**
 * Builds the page that loads the captcha script, creates the popup on demand and reports results
 * through the KouboCaptcha bridge.
 */
private fun buildTencentCaptchaHtml(cfg: AuthApi.CaptchaConfig): String {
    // The appId is placed inside a single-quoted JS string. Backslashes are escaped first so the
    // backslash added before a quote is not doubled; for example, a'b becomes a\'b.
    val appId = (cfg.captchaAppId ?: "").replace("\\", "\\\\").replace("'", "\\'")
    // The URL goes inside a double-quoted HTML attribute. & is escaped first so the &quot;
    // produced next is not turned into &amp;quot;.
    val script = (cfg.scriptUrl ?: "https://turing.captcha.qcloud.com/TJCaptcha.js")
        .replace("&", "&amp;").replace("\"", "&quot;")
    // In the page, ensure() creates the TencentCaptcha instance only once. A result with ret 0 and
    // a ticket sends JSON of ticket and randstr (randstr defaults to ''). Any other result reports
    // a cancel. onReady is called last, after __kbCaptchaShow exists. trimIndent only drops the
    // blank first and last lines, since the body has no common indent.
    return """
<!DOCTYPE html>
<html><head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no"/>
<style>
html,body{margin:0;padding:0;background:transparent;}
img{max-width:none!important;max-height:none!important;}
</style>
<script src="$script"></script>
</head><body>
<script>
(function(){
  var captcha=null;
  function ensure(){
    if(captcha)return captcha;
    captcha=new TencentCaptcha('$appId',function(res){
      if(res.ret===0&&res.ticket){
        try{
          KouboCaptcha.onParam(JSON.stringify({ticket:res.ticket,randstr:res.randstr||''}));
        }catch(e){KouboCaptcha.onError(String(e&&e.message||e));}
      }else{
        KouboCaptcha.onCancel();
      }
    },{type:'popup'});
    return captcha;
  }
  window.__kbCaptchaShow=function(){
    try{ensure().show();}
    catch(e){KouboCaptcha.onError(String(e&&e.message||e));}
  };
  KouboCaptcha.onReady();
})();
</script>
</body></html>
""".trimIndent()
}
