@file:JvmName("ProduceScreensKt")

package com.sylelio.koubo.ui.produce

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.BrandTopBar
import com.sylelio.koubo.ui.theme.studioBg

private val assistChips: List<Pair<String, String>> = listOf(
    "\u8d77\u8349\u6210\u7a3f" to
        "\u6309\u6211\u4e0a\u9762\u8bf4\u7684\u8981\u70b9\uff0c\u5199\u6210\u7ea6 45 \u79d2\u53e3\u8bed\u53e3\u64ad\u7a3f",
    "\u6269\u5199" to
        "\u628a\u6b63\u6587\u6269\u5199\u5230\u7ea6 45 \u79d2\u53e3\u64ad\u91cf\uff0c\u4fdd\u6301\u53e3\u8bed\u81ea\u7136",
    "\u7cbe\u7b80" to
        "\u7cbe\u7b80\u6b63\u6587\u5230\u7ea6 20 \u79d2\uff0c\u53ea\u4fdd\u7559\u6838\u5fc3\u4fe1\u606f",
    "\u66f4\u53e3\u8bed" to
        "\u628a\u6b63\u6587\u6539\u5f97\u66f4\u53e3\u8bed\u3001\u66f4\u9002\u5408\u5bf9\u7740\u955c\u5934\u8bf4",
    "\u60c5\u7eea\u968f\u673a" to
        "\u8bf7\u968f\u673a\u9009\u4e00\u79cd\u60c5\u7eea\u57fa\u8c03\uff08\u6e29\u6696\u6cbb\u6108 / \u6fc0\u6602\u632f\u594b / \u51b7\u9759\u7406\u6027 / \u4fcf\u76ae\u8f7b\u677e / \u5e84\u91cd\u611f\u6069 \u4e4b\u4e00\uff09\uff0c\u636e\u6b64\u5199\u4e00\u7bc7\u7ea6 40 \u79d2\u7ad6\u5c4f\u53e3\u64ad\u7a3f\uff0c\u53e3\u8bed\u81ea\u7136\uff0c\u6709\u5f00\u573a\u3001\u4e00\u4e2a\u5c0f\u6545\u4e8b\u6216\u91d1\u53e5\u3001\u7b80\u77ed\u6536\u5c3e\u3002\u76f4\u63a5\u7ed9\u51fa\u6210\u7a3f\uff0c\u4e0d\u8981\u89e3\u91ca\u9009\u9898\u8fc7\u7a0b\u3002",
)

@Composable
fun ProduceScreen(
    store: DemoStore,
    onSetup: () -> Unit,
    onJobCreated: (String) -> Unit,
    onBack: () -> Unit = {},
) {
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Lifecycle hook for this screen, re-registered when the owner changes.
    DisposableEffect(owner) {
        // DisposableEffect needs an onDispose result as the block's last value, and it runs when
        // the owner changes or the screen leaves composition.
        produceScreenEffect(owner, scope, store)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBg),
    ) {
        BrandTopBar(onBack)
        // Receives the step the user tapped on the rail, which may skip ahead of the current one.
        ProduceStepRail(store.produceStep, store.produceMaxStep()) { target ->
            if (!store.canJumpProduceStep(target)) {
                store.showToast(
                    when (target) {
                        2 -> "\u5148\u9009\u4e00\u5f20\u5f62\u8c61\u5427"
                        3 -> "\u9009\u597d\u5f62\u8c61\u548c\u573a\u666f\u518d\u6765"
                        4 -> "\u5199\u597d\u6587\u6848\u5c31\u80fd\u51fa\u7247\u4e86"
                        else -> "\u6309\u987a\u5e8f\u5f80\u524d\u8d70\u54e6"
                    }
                )
                return@ProduceStepRail
            }
            // Prerequisite checks are cumulative: a target of 4 must pass the portrait, scene and
            // body checks in that order, and the first one that fails shows its toast and cancels
            // the jump.
            if (target >= 2 && store.produceDraft.portraitId.isBlank()) {
                store.showToast("\u5148\u9009\u4e00\u5f20\u5f62\u8c61\u5427")
                return@ProduceStepRail
            }
            if (target >= 3) {
                if (!store.hasProduceScene()) {
                    store.showToast("\u5148\u9009\u4e00\u4e2a\u573a\u666f\u5427")
                    return@ProduceStepRail
                }
                // This runs before the body check, so a jump to step 4 that is then refused for a
                // blank body has still applied it.
                store.ensureProduceSceneForScript()
            }
            if (target >= 4 && store.body.isBlank()) {
                store.showToast("\u5148\u5199\u597d\u6587\u6848\u5427")
                return@ProduceStepRail
            }
            // Reached only after every check above has passed.
            store.goToProduceStep(target)
        }
        AnimatedContent(
            targetState = store.produceStep,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            transitionSpec = {
                val spec = tween<IntOffset>(durationMillis = 300, easing = FastOutSlowInEasing)
                // Forward steps slide in from the right, backward steps from the left.
                if (targetState >= initialState) {
                    // A step equal to the current one counts as forward, so it slides in from the
                    // right.
                    slideInHorizontally(spec) { it } togetherWith slideOutHorizontally(spec) { -it }
                } else {
                    slideInHorizontally(spec) { -it } togetherWith slideOutHorizontally(spec) { it }
                }
            },
            label = "produce-step",
        ) { step ->
            when (step) {
                // Each step's continue callback advances by exactly one, and any step outside 1 to
                // 3 renders the confirm step.
                1 -> ProducePortraitStep(store, onSetup) { store.goToProduceStep(2) }
                2 -> ProduceSceneStep(store) { store.goToProduceStep(3) }
                3 -> ProduceScriptStep(store) { store.goToProduceStep(4) }
                else -> ProduceConfirmStep(store, onJobCreated)
            }
        }
    }
}
