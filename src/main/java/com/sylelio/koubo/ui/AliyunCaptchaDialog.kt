/*
 * Shows a full-screen dialog that runs the Aliyun captcha inside a WebView and returns the
 * verification parameter to Compose. On entry it fetches the captcha config from AuthApi. A usable
 * "aliyun" config renders the WebView, and anything else shows an error panel with a close button.
 * The page built by buildCaptchaHtml talks to Kotlin through the "XiaoyuCaptcha" JavaScript
 * interface. onReady makes Kotlin call __xyCaptchaShow, onParam is answered with __xyCaptchaDone
 * and then onVerified, onCancel dismisses the dialog, and onError switches to the error panel.
 */
package com.sylelio.koubo.ui

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import org.json.JSONObject

/**
 * Hosts the captcha flow. onVerified receives the page's captcha parameter as a string, already
 * JSON-stringified when the widget passes a non-string. onDismiss runs on back press, on the error
 * panel's close button and on the widget's own close button.
 */
@Composable
fun AliyunCaptchaDialog(
    baseUrl: String,
    authApi: AuthApi,
    onDismiss: () -> Unit,
    onVerified: (captchaParam: String) -> Unit
) {
    // A non-null errorMessage takes priority over captchaConfig in the layout below, so any error
    // replaces the WebView even after it has loaded.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var captchaConfig by remember { mutableStateOf<AuthApi.CaptchaConfig?>(null) }
    // Held only so onDispose can stop and destroy the WebView; it is set inside the AndroidView
    // factory.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Pre-fetch captcha config
    LaunchedEffect(baseUrl) {
        // Keyed on baseUrl, so the config is fetched again only if the base URL changes.
        val cfg = authApi.captchaConfig(baseUrl)
        // All four checks must pass. For example, ok=true with a blank prefix still falls to the
        // error branch, because both sceneId and prefix are put into the page script.
        if (cfg.ok && cfg.vendor == "aliyun" && !cfg.sceneId.isNullOrBlank() && !cfg.prefix.isNullOrBlank()) {
            captchaConfig = cfg
        } else {
            // Uses the server's error text when present, otherwise a fixed fallback message.
            errorMessage = cfg.error ?: "安全验证未配置"
        }
    }

    // Back press dismisses, but taps outside are ignored so a stray tap does not cancel a
    // half-finished slide. Platform width is disabled so the WebView can fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
        ) {
            // Error display
            if (errorMessage != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(paper)
                        .padding(24.dp)
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = errorMessage!!,
                            color = danger,
                        )
                        TextButton(onClick = onDismiss) {
                            Text("关闭")
                        }
                    }
                }
            }

            // WebView
            else if (captchaConfig != null) {
                // Read once into a local so the factory lambda below captures a non-null config.
                val cfg = captchaConfig!!

                // The factory runs once per composition entry and update is empty, so later state
                // changes never reload the page.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        WebView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            // The transparent background lets only the captcha popup show over the
                            // dialog.
                            setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Skipping the cache makes each dialog fetch the widget script and
                                // challenge fresh.
                                cacheMode = WebSettings.LOAD_NO_CACHE
                                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            }
                            isVerticalScrollBarEnabled = false
                            isHorizontalScrollBarEnabled = false

                            // Captured so the bridge callbacks can run script on this same
                            // WebView.
                            val localRef = this
                            // Every bridge callback is posted to the main looper, because
                            // evaluateJavascript and Compose state writes belong on the UI thread.
                            addJavascriptInterface(
                                CaptchaJsBridge(
                                    onParam = { param ->
                                        Handler(Looper.getMainLooper()).post {
                                            // Resolves the pending verify Promise in the captcha page
                                            localRef.evaluateJavascript("window.__xyCaptchaDone&&window.__xyCaptchaDone(true);", null)
                                            // The page installs its real __xyCaptchaDone inside
                                            // captchaVerifyCallback before it calls onParam, so by
                                            // the time this posted block runs the call resolves
                                            // the widget's promise with true. The parameter is
                                            // then handed to the caller.
                                            onVerified(param)
                                        }
                                    },
                                    onCancel = {
                                        Handler(Looper.getMainLooper()).post { onDismiss() }
                                    },
                                    onError = { err ->
                                        Handler(Looper.getMainLooper()).post {
                                            // A blank error gets a fallback message, and setting
                                            // the state swaps the WebView for the error panel.
                                            errorMessage = err.ifBlank { "验证失败" }
                                        }
                                    },
                                    onReady = {
                                        Handler(Looper.getMainLooper()).post {
                                            // Runs only after the page reports that it has its
                                            // widget instance, so show() has something to open.
                                            localRef.evaluateJavascript(
                                                "window.__xyCaptchaShow&&window.__xyCaptchaShow();",
                                                null
                                            )
                                        }
                                    }
                                ),
                                "XiaoyuCaptcha"
                            )

                            // Installing a client, even an empty one, keeps navigations inside
                            // this WebView instead of handing them to an external browser.
                            webViewClient = object : WebViewClient() {}

                            // Exposes the WebView to the DisposableEffect below.
                            webViewRef = this

                            loadDataWithBaseURL(
                                baseUrl.trimEnd('/') + "/",
                                buildCaptchaHtml(cfg),
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                    },
                    update = {}
                )
            }
        }
    }

    // Cleanup WebView on dispose
    DisposableEffect(Unit) {
        // Registered once with the Unit key, so cleanup runs only when the whole dialog leaves
        // composition.
        onDispose {
            webViewRef?.stopLoading()
            webViewRef?.destroy()
            webViewRef = null
        }
    }
}

/**
 * Builds the inline page. It polls every 50 ms until the loaded script defines initAliyunCaptcha,
 * then starts it in popup mode against a hidden off-screen button. captchaVerifyCallback returns a
 * promise that stays pending until Kotlin calls __xyCaptchaDone. A MutationObserver rebinds the
 * widget's close button to onCancel whenever the DOM changes, and the dataset flag prevents
 * duplicate listeners.
 */
private fun buildCaptchaHtml(cfg: AuthApi.CaptchaConfig): String {
    // JSONObject.quote yields a quoted, escaped string literal, so quotes or backslashes in the
    // values cannot break out of the script.
    val sceneIdJson = JSONObject.quote(cfg.sceneId)
    val prefixJson = JSONObject.quote(cfg.prefix)
    // A missing region falls back to "cn" both in the global config and in the init call.
    val regionSafe = cfg.region ?: "cn"
    val regionJson = JSONObject.quote(regionSafe)

    // The URL goes inside a double-quoted src attribute, so & and " become entities. & is replaced
    // first so the &quot; produced next is not escaped again. For example, a?x=1&y=2 becomes
    // a?x=1&amp;y=2.
    val scriptUrl = (cfg.scriptUrl
        ?: "https://o.alicdn.com/captcha-frontend/aliyunCaptcha/AliyunCaptcha.js")
        .replace("&", "&amp;").replace("\"", "&quot;")

    // syncGeomOnce pins the image to its natural size and sizes the slider track so that slider
    // travel equals puzzle travel. For example, a 300 px image, a 52 px piece and a 40 px slider
    // give a 288 px track: 288-40=248 matches 300-52=248. Any difference over 0.5 px is then
    // subtracted from the track. Syncing is skipped while a transform shows a drag in progress. It
    // retries every 50 ms up to 61 times, then runs again at 120, 320 and 800 ms and on each image
    // load.
    return """
<!DOCTYPE html>
<html><head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no"/>
<style>
html,body{margin:0;padding:0;background:transparent;}
img{max-width:none!important;max-height:none!important;}
</style>
<script>window.AliyunCaptchaConfig={region:$regionJson,prefix:$prefixJson};</script>
<script src="$scriptUrl"></script>
</head><body>
<div id="captcha-element"></div>
<button type="button" id="captcha-button" style="position:absolute;left:-9999px;width:1px;height:1px;opacity:0" tabindex="-1" aria-hidden="true"></button>
<script>
(function(){
  var inst=null;
  function strParam(p){
    if(p==null)return '';
    if(typeof p==='string')return p;
    try{return JSON.stringify(p);}catch(e){return String(p);}
  }
  function bindClose(){
    var btn=document.getElementById('aliyunCaptcha-btn-close');
    if(btn&&!btn.dataset.xyBound){
      btn.dataset.xyBound='1';
      btn.addEventListener('click',function(){XiaoyuCaptcha.onCancel();});
    }
  }
  function isDragging(){
    var s=document.getElementById('aliyunCaptcha-sliding-slider');
    var p=document.getElementById('aliyunCaptcha-puzzle');
    function moved(el){if(!el)return false;var t=getComputedStyle(el).transform;return t&&t!=='none';}
    return moved(s)||moved(p);
  }
  function syncGeomOnce(){
    if(isDragging())return false;
    var img=document.getElementById('aliyunCaptcha-img');
    var box=document.getElementById('aliyunCaptcha-img-box');
    var sliding=document.getElementById('aliyunCaptcha-sliding-body');
    var puzzle=document.getElementById('aliyunCaptcha-puzzle');
    var slider=document.getElementById('aliyunCaptcha-sliding-slider');
    if(!img||!img.naturalWidth||!puzzle||!puzzle.naturalWidth)return false;
    var w=img.naturalWidth,h=img.naturalHeight;
    var pieceW=puzzle.naturalWidth||52;
    var sliderW=(slider&&slider.offsetWidth)||40;
    img.style.setProperty('width',w+'px','important');
    img.style.setProperty('height',h+'px','important');
    if(box){box.style.setProperty('width',w+'px','important');box.style.setProperty('height',h+'px','important');}
    if(sliding){
      sliding.style.setProperty('width',(w-pieceW+sliderW)+'px','important');
      var tS=sliding.offsetWidth-sliderW;
      var tP=img.offsetWidth-puzzle.offsetWidth;
      if(isFinite(tS)&&isFinite(tP)&&Math.abs(tS-tP)>0.5){
        sliding.style.setProperty('width',(sliding.offsetWidth-(tS-tP))+'px','important');
      }
    }
    return true;
  }
  function scheduleSync(){
    var n=0;function tick(){
      if(syncGeomOnce()){
        ['aliyunCaptcha-img','aliyunCaptcha-puzzle'].forEach(function(id){
          var el=document.getElementById(id);
          if(el&&!el.dataset.xySyncBound){
            el.dataset.xySyncBound='1';
            el.addEventListener('load',function(){syncGeomOnce();});
          }
        });
        [120,320,800].forEach(function(ms){setTimeout(function(){syncGeomOnce();},ms);});
        return;
      }
      if(n++<60)setTimeout(tick,50);
    }tick();
  }
  window.__xyCaptchaShow=function(){
    try{
      if(inst&&typeof inst.show==='function')inst.show();
      else document.getElementById('captcha-button').click();
      bindClose();
      scheduleSync();
    }catch(e){XiaoyuCaptcha.onError(String(e&&e.message||e));}
  };
  window.__xyCaptchaDone=function(ok){};
  function boot(){
    if(typeof window.initAliyunCaptcha!=='function'){setTimeout(boot,50);return;}
    try{
      window.initAliyunCaptcha({
        SceneId:$sceneIdJson,
        prefix:$prefixJson,
        region:$regionJson,
        mode:'popup',
        element:'#captcha-element',
        button:'#captcha-button',
        language:'cn',
        captchaVerifyCallback:function(p){
          return new Promise(function(resolve){
            window.__xyCaptchaDone=function(ok){
              resolve({captchaResult:!!ok,bizResult:!!ok});
            };
            try{XiaoyuCaptcha.onParam(strParam(p));}
            catch(e){resolve({captchaResult:false,bizResult:false});}
          });
        },
        onBizResultCallback:function(){},
        getInstance:function(instance){
          inst=instance;
          new MutationObserver(function(){bindClose();}).observe(document.body,{childList:true,subtree:true});
          bindClose();
          XiaoyuCaptcha.onReady();
        }
      });
    }catch(e){XiaoyuCaptcha.onError(String(e&&e.message||e));}
  }
  boot();
})();
</script>
</body></html>
""".trimIndent()
}
