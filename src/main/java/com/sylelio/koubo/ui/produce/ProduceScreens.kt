/*
 * Drives a four-step video production wizard (portrait, scene, script, confirm) on top of a shared
 * DemoStore, which holds the draft, the body text, the portraits and the backgrounds.
 * ProduceScreen draws a step rail and an AnimatedContent keyed on store.produceStep, and each step
 * moves forward by calling store.goToProduceStep with the next number. Rail taps pass through
 * ordered gate checks before the step changes. A lifecycle observer launches a refresh on every
 * resume, and the step screens also refresh backgrounds when they enter composition. The helpers
 * at the end wrap MutableState reads and writes and the script-assist calls, and they back a
 * storyboard-style confirm screen that binds portraits to individual shots.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sylelio.koubo.demo.CameraModes
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import com.sylelio.koubo.demo.ScriptEmotions
import com.sylelio.koubo.demo.WorldPacks
import com.sylelio.koubo.ui.components.AbstractPhoneFrame
import com.sylelio.koubo.ui.components.AccentCard
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.BrandTopBar
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.components.previewWidthFor
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioNavy
import com.sylelio.koubo.ui.theme.studioTeal
import com.sylelio.koubo.ui.theme.studioTealSoft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one equal-width tab per label and derives each tab's look from step and reachedStep. Every
 * tap is passed to onSelect, even on tabs that cannot be reached yet, so the caller decides
 * whether to move. For example, with step=2 and reachedStep=3, tab 1 is completed (navy), tab 2 is
 * current, tab 3 is reachable (muted) and tab 4 is faded.
 */
@Composable
private fun ProduceStepRail(
    step: Int,
    reachedStep: Int,
    onSelect: (Int) -> Unit,
) {
    // The label order must match the step numbers that ProduceScreen's when block maps to screens:
    // position i is step i+1.
    val labels = listOf("形象", "场景", "文案", "制作")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(shellStone)
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { index, label ->
                // Steps are numbered from 1.
                val target = index + 1
                val current = target == step
                // Reachability is capped by reachedStep, so a step after the furthest one reached
                // is drawn faded but can still be tapped.
                val reachable = target <= reachedStep
                // A tab counts as completed only if it is reachable and comes before the current
                // step; the current tab itself is never marked completed.
                val completed = reachable && target < step
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (current) paper else Color.Transparent)
                        .then(
                            if (current) {
                                // Only the current tab gets a border, which sets it apart from the
                                // transparent tabs on the shared stone background.
                                Modifier.border(1.dp, studioBorder.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                            } else {
                                Modifier
                            },
                        )
                        .clickable { onSelect(target) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = when {
                            // The when order matters: current wins over completed, and completed
                            // wins over plain reachable.
                            current -> studioInk
                            completed -> studioNavy
                            reachable -> studioMuted
                            else -> studioMuted.copy(alpha = 0.38f)
                        },
                        fontSize = 12.sp,
                        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Each pair is the chip label shown to the user and the instruction text passed unchanged to
 * store.assist together with the current body when that chip is tapped.
 */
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
    onSettings: () -> Unit = {},
) {
    // The owner is read from the composition so the resume observer is attached to the lifecycle
    // that hosts this screen.
    val owner = LocalLifecycleOwner.current
    // This scope is tied to ProduceScreen's composition, so refreshes launched by the observer are
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Lifecycle hook for this screen, re-registered when the owner changes.
    DisposableEffect(owner) {
        // produceScreenEffect returns the DisposableEffectResult directly, so the removal it
        // carries runs when the owner changes or the screen leaves.
        produceScreenEffect(owner, scope, store)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBg),
    ) {
        BrandTopBar(onSettings)
        // Rail taps run ordered gates and stop at the first one that fails, with a toast. For
        // example, for target 4 with a portrait and a scene chosen but a blank body,
        // ensureProduceSceneForScript still runs before the body check fails and the step stays
        // unchanged.
        ProduceStepRail(store.produceStep, store.produceMaxStep()) { target ->
            if (!store.canJumpProduceStep(target)) {
                // When canJumpProduceStep refuses, the toast text depends on the target: steps 2,
                // 3 and 4 each get their own message, and any other target, such as 1, gets the
                // last one.
                store.showToast(
                    when (target) {
                        2 -> "\u5148\u9009\u4e00\u5f20\u5f62\u8c61\u5427"
                        3 -> "\u9009\u597d\u5f62\u8c61\u548c\u573a\u666f\u518d\u6765"
                        4 -> "\u5199\u597d\u6587\u6848\u5c31\u80fd\u51fa\u7247\u4e86"
                        else -> "\u6309\u987a\u5e8f\u5f80\u524d\u8d70\u54e6"
                    }
                )
                // The labelled return leaves only this onSelect lambda, so goToProduceStep below
                // is skipped.
                return@ProduceStepRail
            }
            // This re-checks the draft portrait even after canJumpProduceStep has passed, so a
            // blank portraitId blocks every step from 2 onward.
            if (target >= 2 && store.produceDraft.portraitId.isBlank()) {
                store.showToast("\u5148\u9009\u4e00\u5f20\u5f62\u8c61\u5427")
                return@ProduceStepRail
            }
            if (target >= 3) {
                if (!store.hasProduceScene()) {
                    store.showToast("\u5148\u9009\u4e00\u4e2a\u573a\u666f\u5427")
                    return@ProduceStepRail
                }
                // The scene is normalised for the script before the step moves; this runs for
                // every target of 3 or more, including 4.
                store.ensureProduceSceneForScript()
            }
            // Step 4 reads store.body, not the local editor text of the script step; that text
            // reaches store.body through setBody on every keystroke.
            if (target >= 4 && store.body.isBlank()) {
                store.showToast("\u5148\u5199\u597d\u6587\u6848\u5427")
                return@ProduceStepRail
            }
            // This is reached only after every applicable gate has passed, so the rail never sets
            // a step whose prerequisites are missing.
            store.goToProduceStep(target)
        }
        // The animation is keyed on produceStep, so any call to goToProduceStep, from the rail or
        // from a step's own button, triggers the slide.
        AnimatedContent(
            targetState = store.produceStep,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            transitionSpec = {
                val spec = tween<IntOffset>(durationMillis = 300, easing = FastOutSlowInEasing)
                // Forward steps slide in from the right, backward steps from the left.
                if (targetState >= initialState) {
                    // The offset lambdas receive the full width. Going from 1 to 2, the new screen
                    // enters from +width and the old one leaves to -width. An equal target counts
                    // as forward.
                    slideInHorizontally(spec) { it } togetherWith slideOutHorizontally(spec) { -it }
                } else {
                    // This mirrors the forward case, so going back to an earlier step moves the
                    // content the other way.
                    slideInHorizontally(spec) { -it } togetherWith slideOutHorizontally(spec) { it }
                }
            },
            label = "produce-step",
        ) { step ->
            when (step) {
                // Each step's onNext advances by exactly one. Step 4 and any other value fall into
                // the else branch and show the confirm screen.
                1 -> ProducePortraitStep(store, onSetup) { store.goToProduceStep(2) }
                2 -> ProduceSceneStep(store) { store.goToProduceStep(3) }
                3 -> ProduceScriptStep(store) { store.goToProduceStep(4) }
                else -> ProduceConfirmStep(store, onJobCreated)
            }
        }
    }
}

// Refreshes portraits, backgrounds and the script each time the screen resumes (including the
// first time it shows); the returned result removes the observer.
private fun produceScreenEffect(owner: LifecycleOwner, scope: CoroutineScope, store: DemoStore): DisposableEffectResult {
    // Only ON_RESUME triggers work. Each resume launches a new produceRefreshOnScreen coroutine in
    // the screen's scope, and nothing waits for an earlier one to finish.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) scope.launch { produceRefreshOnScreen(store) }
    }
    // Lifecycle delivers the events up to the owner's current state to a newly added observer,
    // which is why an already resumed owner also triggers a refresh at once.
    owner.lifecycle.addObserver(observer)
    return ProduceScreenLifecycleDisposable(owner, observer)
}

// Portrait selection step: the pull-to-refresh wrapper, the portrait grid in two
// columns, and the action buttons.
@Composable
private fun ProducePortraitStep(
  store: DemoStore,
  onSetup: () -> Unit,
  onNext: () -> Unit,
) {
  // This scope belongs to the portrait step, so leaving step 1 cancels a pull-to-refresh that is
  // still running.
  val scope = rememberCoroutineScope()
  // The refreshing flag is kept as a MutableState object, not with a by delegate, because
  // launchPortraitRefresh needs the state holder itself to set and clear it.
  val refreshingState = remember { mutableStateOf(false) }
  val isRefreshing = refreshingState.value
  // The remember is keyed on scope and store, so the same refresh lambda instance survives
  // recompositions until one of them changes.
  val onRefresh = remember(scope, store) {
    {
      launchPortraitRefresh(
        scope,
        refreshingState,
        store,
      )
    }
  }
  KouboPullRefreshBox(
    refreshing = isRefreshing,
    onRefresh = onRefresh,
    modifier = Modifier.fillMaxSize(),
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(18.dp),
    ) {
      PageHeader(
        title = "选择形象",
      )
      // With no portraits, only the empty card with the setup action is shown; the Next button is
      // not composed, so the user cannot advance from this branch.
      if (store.portraits.isEmpty()) {
        AccentCard {
          ProducePortraitEmptyContent(
            onSetup = onSetup,
          )
        }
      } else {
        // chunked(2) builds the grid rows. For example, 5 portraits give rows of 2, 2 and 1, and
        // the single last item gets a spacer, as handled below.
        store.portraits.chunked(2).forEach { row ->
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
          ) {
            row.forEach { portrait ->
              val selected = store.produceDraft.portraitId == portrait.id
              // Tapping a card only records the choice in the store; moving on needs the Next
              // button, which is enabled by the same portraitId this card compares against.
              Column(
                modifier = Modifier
                  .weight(1f)
                  .clip(RoundedCornerShape(16.dp))
                  .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) studioTeal else studioBorder,
                    RoundedCornerShape(16.dp),
                  )
                  .background(paper)
                  .clickable { store.selectProducePortrait(portrait.id) },
              ) {
                // The 3:4 box uses Crop with TopCenter alignment, so a taller image loses its
                // bottom and keeps its top.
                AuthAsyncImage(
                  url = portrait.url,
                  contentDescription = portrait.name,
                  modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                  scale = ContentScale.Crop,
                  alignment = Alignment.TopCenter,
                )
                Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
                  Text(
                    portrait.name,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                  )
                  // Portraits flagged active get a small teal badge under the name.
                  if (portrait.active) {
                    Text(
                      "默认",
                      color = studioTeal,
                      fontSize = 10.sp,
                    )
                  }
                }
              }
            }
            // Keep a lone portrait at half width.
            if (row.size == 1) {
              // The spacer takes the second weight slot, so a single card keeps half the row
              // instead of stretching across it.
              Spacer(Modifier.weight(1f))
            }
          }
          Spacer(Modifier.height(10.dp))
        }
        // Reinitialising hands control back to the caller's onSetup and does not touch the draft
        // here.
        GhostButton(text = "重新初始化形象", onClick = onSetup, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        // The button stays disabled until a portrait has been chosen, the same condition the rail
        // checks for steps 2 and later.
        TealButton(
          text = "下一步",
          onClick = onNext,
          enabled = store.produceDraft.portraitId.isNotBlank(),
          modifier = Modifier.fillMaxWidth(),
        )
      }
      Spacer(Modifier.height(24.dp))
    }
  }
}

/**
 * These accessors read and write the flag passed in as a state holder; setPortraitBusy is
 * internal, so other files in the module can call it.
 */
private fun isPortraitBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setPortraitBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Wrapping the body in a named class lets the refresh be started with the store and flag it needs
 * and nothing else.
 */
private fun launchPortraitRefresh(scope: CoroutineScope, busy: MutableState<Boolean>, store: DemoStore) {
    // The refresh runs in scope, so cancelling scope cancels it.
    scope.launch(block = ProducePortraitRefreshLaunch(busy, store))
}

// The launched body of a portrait refresh: the refreshing flag is set and cleared around it.
private class ProducePortraitRefreshLaunch(
    private val busy: MutableState<Boolean>,
    private val store: DemoStore,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The launching CoroutineScope parameter is ignored; the work is handed to
     * produceRefreshPortraits with the store and the busy flag.
     */
    override suspend fun invoke(scope: CoroutineScope) = produceRefreshPortraits(store, busy)
}

// Shows a background plate bundled in the app's assets, cropped to fill the given bounds.
@Composable
private fun StudioPlateImage(plate: String, modifier: Modifier = Modifier) {
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current).data("file:///android_asset/$plate").crossfade(true).build(),
        contentDescription = "背景预览",
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * Scene step: it shows system studios filtered by an indoor/outdoor pill and, if any exist, the
 * user's own backgrounds. The highlighted card comes from selectedId, which falls back through
 * several sources when the draft has no world yet.
 */
@Composable
private fun ProduceSceneStep(store: DemoStore, onNext: () -> Unit) {
    val scope = rememberCoroutineScope()
    // This runs each time step 2 enters composition, including a return from step 3. runCatching
    // swallows a failed refresh, so the scene normalisation and the fallback below still run.
    LaunchedEffect(Unit) {
        runCatching { store.refreshBackgrounds() }
        store.ensureProduceSceneForScript()
        // && binds tighter than ||, so classic is forced when worldId is blank, or when it is
        // neither a known world nor a user background id. For example, a user background id that
        // findWorld cannot resolve is kept.
        if (store.produceDraft.worldId.isBlank() || store.findWorld(store.produceDraft.worldId) == null && !WorldPacks.isUserBackgroundId(store.produceDraft.worldId)) {
            store.setProduceClassicWorld(true)
        }
    }

    // Fallback chain: the draft's worldId, then a world matching the draft's gameGenre, then the
    // first system studio, then the CLASSIC pack id. Each ifBlank runs only if everything before
    // it produced an empty string.
    val selectedId: String =
        store.produceDraft.worldId.ifBlank { store.findWorldByGenre(store.produceDraft.gameGenre)?.id.orEmpty() }
            .ifBlank { store.systemStudios.firstOrNull()?.id.orEmpty() }
            .ifBlank { WorldPacks.CLASSIC.id }
    // The filter key is one of "all", "indoor" or "outdoor"; it lives in remember, so it resets to
    // "all" whenever the step leaves composition.
    var sceneFilter by remember { mutableStateOf("all") }
    // Genres counted as indoor by the scene filter.
    val indoorGenres = remember { setOf("cafe", "library", "studio", "office") }
    // The list is recomputed only when the studios or the filter change. An empty store list falls
    // back to the bundled WorldPacks.studios, and any genre outside indoorGenres, blank included,
    // counts as outdoor.
    val filteredStudios = remember(store.systemStudios, sceneFilter) {
        val list = store.systemStudios.ifEmpty { WorldPacks.studios }
        when (sceneFilter) {
            "indoor" -> list.filter { it.genre in indoorGenres }
            "outdoor" -> list.filter { it.genre !in indoorGenres }
            else -> list
        }
    }
    // Unlike the LaunchedEffect refresh, a manual pull reports failure with a toast, and finally
    // resets the spinner flag whether or not the refresh threw.
    var refreshing by remember { mutableStateOf(false) }
    fun refresh() {
        scope.launch {
            try {
                refreshing = true
                store.refreshBackgrounds()
                store.appendEvent("已刷新空镜与青鸾场景")
                store.showToast("已刷新")
            } catch (e: Exception) {
                store.showToast(e.message ?: "刷新失败")
            } finally {
                refreshing = false
            }
        }
    }

    // ::refresh passes the local function as the refresh callback; it captures this composition's
    // scope and store.
    KouboPullRefreshBox(
        refreshing = refreshing,
        onRefresh = ::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            PageHeader("选择场景")
            Text("选系统空镜或我的空镜；制作时再与形象合成。", fontSize = 12.sp, color = studioMuted)
            Spacer(Modifier.height(12.dp))
            Text("系统空镜", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = studioInk)
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a pill only changes sceneFilter, which re-keys filteredStudios; the
                // current selection is kept even if its card is filtered out.
                listOf("all" to "全部", "indoor" to "户内", "outdoor" to "户外").forEach { (key, label) ->
                    val on = sceneFilter == key
                    val pillShape = RoundedCornerShape(999.dp)
                    Box(
                        Modifier
                            .clip(pillShape)
                            .background(if (on) studioTeal else paper)
                            .border(1.dp, if (on) studioTeal else studioBorder, pillShape)
                            .clickable { sceneFilter = key }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            label,
                            fontSize = 13.sp,
                            color = if (on) Color.White else studioMuted,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Tapping a studio card writes its id to the draft at once; the highlight follows,
            // because selectedId is read from the draft first.
            filteredStudios.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { w ->
                        val sel = selectedId == w.id
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .border(
                                    if (sel) 2.dp else 1.dp,
                                    if (sel) studioTeal else studioBorder,
                                    RoundedCornerShape(16.dp),
                                )
                                .background(paper)
                                .clickable { store.setProduceWorld(w.id, true) },
                        ) {
                            // The gradient built from artColors stays visible whenever the preview
                            // is blank or while an image is still loading; 0.75 gives the same 3:4
                            // shape as the portrait cards.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(0.75f)
                                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                                    .background(Brush.linearGradient(w.artColors.map { Color(it) })),
                            ) {
                                val prev = w.previewAsset
                                // The prefix test chooses the loader: "http" also matches "https"
                                // URLs, which go to AuthAsyncImage, and any other non-blank value
                                // is treated as a bundled asset path.
                                when {
                                    prev.isBlank() -> { }
                                    prev.startsWith("http") -> AuthAsyncImage(
                                        url = prev,
                                        modifier = Modifier.fillMaxSize(),
                                        scale = ContentScale.Crop,
                                        alignment = Alignment.Center,
                                        contentDescription = w.label,
                                    )
                                    else -> StudioPlateImage(plate = prev, modifier = Modifier.fillMaxSize())
                                }
                            }
                            Column(Modifier.padding(10.dp)) {
                                Text(w.label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                Text(w.sub, fontSize = 11.sp, color = studioMuted, maxLines = 1)
                            }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
            }
            // The user's own backgrounds appear only when the store has some; tapping one goes
            // through setProduceUserBackground, not setProduceWorld.
            if (store.backgrounds.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("我的空镜", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = studioInk)
                Spacer(Modifier.height(8.dp))
                store.backgrounds.chunked(2).forEach { pair ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        pair.forEach { item ->
                            val sel = selectedId == item.id
                            Column(
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .border(
                                        if (sel) 2.dp else 1.dp,
                                        if (sel) studioTeal else studioBorder,
                                        RoundedCornerShape(16.dp),
                                    )
                                    .background(paper)
                                    .clickable { store.setProduceUserBackground(item, true) },
                            ) {
                                AuthAsyncImage(
                                    url = item.url,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(0.75f)
                                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                                    scale = ContentScale.Crop,
                                    alignment = Alignment.Center,
                                    contentDescription = item.name,
                                )
                                Column(Modifier.padding(10.dp)) {
                                    Text(item.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    Text("我的空镜", fontSize = 11.sp, color = studioMuted, maxLines = 1)
                                }
                            }
                        }
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            // Next checks hasProduceScene, then writes selectedId back into the draft, so a
            // fallback id that was only highlighted also gets stored, and it normalises the scene
            // before advancing.
            TealButton(
                text = "下一步",
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedId.isNotBlank(),
                onClick = {
                    if (!store.hasProduceScene()) {
                        store.showToast("请先选择场景")
                        return@TealButton
                    }
                    store.setProduceWorld(selectedId, true)
                    store.ensureProduceSceneForScript()
                    onNext()
                },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The opt-in is needed for WindowInsets.isImeVisible. The editor keeps a local copy of the body
 * and mirrors every change to the store, and the assist results wait in draft until the user
 * adopts or ignores them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProduceScriptStep(store: DemoStore, onNext: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The local body is seeded from store.body once, on first composition, and the LaunchedEffect
    // below refreshes it from the store.
    var body by remember { mutableStateOf(store.body) }
    var instruction by remember { mutableStateOf("") }
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The count removes all whitespace before measuring; for example, "ab c\n" counts as 3
    // characters. The seconds estimate comes from store.estSeconds instead.
    val est = Regex("""\s""").replace(body, "").length
    val bodyScroll = rememberScrollState()
    val draftScroll = rememberScrollState()
    // This runs on each entry into step 3: segments and revision browsing are reset before the
    // stored body is read, and a blank stored body leaves the local text unchanged.
    LaunchedEffect(Unit) {
        // Reset tap-to-edit segments and revision browsing, then pick up the stored body.
        store.clearSegments()
        store.browseRev(null)
        if (store.body.isNotBlank()) body = store.body
    }
    // When the keyboard is open, hide the headers and the Next button and tighten the
    // padding so the editor and the instruction field have room.
    val imeVisible = WindowInsets.isImeVisible
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBg)
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = if (imeVisible) 8.dp else 12.dp),
        ) {
            if (!imeVisible) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("正文预览", color = studioInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("$est 字 · 约 ${store.estSeconds(body)} 秒", color = studioMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
            }
            // Teleprompter preview: an editable BasicTextField on a paper "sheet".
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(paper)
                    .border(1.dp, studioBorder, RoundedCornerShape(16.dp))
                    .padding(16.dp),
            ) {
                // Each keystroke updates both the local state and store.body, so the rail's
                // blank-body gate for step 4 sees the edit at once.
                BasicTextField(
                    value = body,
                    onValueChange = { body = it; store.setBody(it) },
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(bodyScroll),
                    textStyle = TextStyle(color = studioInk, fontSize = 16.sp, lineHeight = 26.sp),
                    cursorBrush = SolidColor(studioTeal),
                    decorationBox = { inner ->
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The placeholder sits under the inner text field in the same Box and
                            // shows only while the body is blank, whitespace included.
                            if (body.isBlank()) Text(
                                "写成口语口播稿，或在下方用指令起草…",
                                color = studioMuted, fontSize = 15.sp, lineHeight = 24.sp,
                            )
                            inner()
                        }
                    },
                )
            }
        }
        // Bottom panel on its own (hairline divider, paper).
        // Instruction chips generate a draft from the body in one tap.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(studioBorder))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .padding(horizontal = 16.dp, vertical = if (imeVisible) 8.dp else 12.dp),
        ) {
            if (!imeVisible) {
                Text("指令", color = studioMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip sends its fixed instruction with the body as it stands when tapped.
                // busy turns the chip row and the instruction field off. finally resets busy, but
                // there is no catch here, so a failed assist shows no toast.
                for ((label, cmd) in assistChips) {
                    Text(
                        text = label,
                        color = studioInk,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (busy) shellStone.copy(alpha = 0.6f) else shellStone)
                            .clickable(enabled = !busy) {
                                scope.launch {
                                    busy = true
                                    try {
                                        draft = store.assist(body, cmd)
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
            // A blank result from assist leaves draft blank, so the preview and the Ignore/Adopt
            // buttons do not appear.
            if (draft.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                // Generated draft preview: capped height, scrolls its own content, and
                // shrinks while the keyboard is open.
                Text(
                    draft,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = if (imeVisible) 72.dp else 120.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(studioTealSoft)
                        .verticalScroll(draftScroll)
                        .padding(12.dp),
                    color = studioInk,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Ignoring only clears the draft; the body and the store stay as they were.
                    GhostButton(
                        text = "忽略",
                        modifier = Modifier.weight(1f),
                        onClick = { draft = "" },
                    )
                    // Adopting writes the draft to the store and to the local editor state, then
                    // clears the draft, which hides this panel.
                    TealButton(
                        text = "采纳",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            store.setBody(draft)
                            body = draft
                            draft = ""
                            // This replaces the teleprompter content in place.
                        },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = instruction,
                onValueChange = { instruction = it },
                enabled = !busy,
                placeholder = {
                    Text(
                        if (busy) "生成中…"
                        else "写想法或改稿指令…",
                    )
                },
                trailingIcon = {
                    IconButton(
                        enabled = !busy && instruction.isNotBlank(),
                        onClick = {
                            val cmd = instruction
                            scope.launch {
                                // cmd is captured before the launch, so typing during generation
                                // does not change the request; the instruction is cleared only
                                // after assist returns without throwing.
                                busy = true
                                try {
                                    draft = store.assist(body, cmd)
                                    instruction = ""
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Hidden while the keyboard is open; pressing it pushes the local body to the store
            // once more before moving to step 4.
            if (!imeVisible) {
                Spacer(Modifier.height(10.dp))
                TealButton(
                    text = "下一步：制作",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        store.setBody(body)
                        onNext()
                    },
                )
            }
        }
    }
}

// Confirmation step of the produce flow: it shows the scene preview, the script
// text and the scene label, and the buttons that start generation or go back.
@Composable
private fun ProduceConfirmStep(store: DemoStore, onJobStarted: (String) -> Unit) {
    // Confirm step: it reads the scene preview, the portrait and the body from the store at each
    // recomposition. On entry it refreshes backgrounds, normalises the scene and sets the
    // transition to "hard".
    val plateAsset = store.scenePreviewAsset()
    val plateUrl = store.scenePreviewUrl()
    // A blank draft portrait falls back to the store's active portrait; item is null if neither id
    // matches a loaded portrait.
    val portraitId = store.produceDraft.portraitId.ifBlank { store.activePortraitId }
    val item = store.portraits.find { it.id == portraitId }
    // Every whitespace run, newlines included, collapses to one space; for example, "a  b\n c"
    // becomes "a b c".
    val bodyText = store.body.replace(Regex("\\s+"), " ").trim()
    // runCatching keeps a failed background refresh from stopping the scene normalisation and the
    // transition reset.
    LaunchedEffect(Unit) {
        runCatching { store.refreshBackgrounds() }
        store.ensureProduceSceneForScript()
        store.setProduceTransition("hard")
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBg),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("生成完整视频", color = studioInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            // Phone-shaped preview of the scene plate
            BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The frame width comes from previewWidthFor using the space BoxWithConstraints
                // measures.
                AbstractPhoneFrame(width = previewWidthFor(maxWidth)) {
                    ProduceConfirmPreview(plateAsset, plateUrl, portrait = item)
                }
            }
            Spacer(Modifier.height(18.dp))
            // Info card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(paper)
                    .border(1.dp, studioBorder.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text("文案", color = studioMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Bodies longer than 120 characters are cut and get an ellipsis; for example, 150
                // characters show as 121. A blank body shows the placeholder text.
                val excerpt =
                    if (bodyText.length > 120) bodyText.take(120) + "…" else bodyText.ifBlank { "暂无正文" }
                Text("「$excerpt」", color = studioInk, fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(10.dp))
                // A blank scene label produces an empty string, so the line stays but shows
                // nothing.
                Text(
                    store.sceneLabel().takeIf { it.isNotBlank() }?.let { "背景 $it" }.orEmpty(),
                    color = studioMuted,
                    fontSize = 12.sp,
                )
            }
        }
        // Bottom action bar
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .border(1.dp, studioBorder.copy(alpha = 0.6f), RoundedCornerShape(0.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TealButton(
                "生成完整视频",
                {
                    // The transition is set again right before startJob, so the job uses "hard"
                    // even if it changed after the step was entered.
                    store.setProduceTransition("hard")
                    val jobId = store.startJob()
                    // A blank job id means no navigation happens and the user stays on this step.
                    if (jobId.isNotBlank()) onJobStarted(jobId)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Going back always targets step 3, the script editor.
            TextButton(onClick = { store.goToProduceStep(3) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("修改", color = studioMuted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * These read the value held by a state holder passed to the helpers below.
 */
private fun readBody(state: MutableState<String>): String = state.value

private fun readSuggestion(state: MutableState<String>): String = state.value

private fun readInput(state: MutableState<String>): String = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

/** 文案协助：按指令基于当前正文改写，结果放进建议待用户采纳。 */
internal fun runAssist(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: DemoStore,
    body: MutableState<String>,
    suggestion: MutableState<String>,
    instruction: String,
) {
    // Busy or blank instructions return at once without launching anything, so repeated taps
    // during generation start no second request.
    if (readBusy(busy) || instruction.isBlank()) return
    scope.launch {
        busy.value = true
        try {
            // The result is read through r.text; a blank result leaves the current suggestion as
            // it is.
            val r = store.assistScriptMode(
                null,
                instruction,
                readBody(body),
            )
            // 协助改的是全文，旧的分段已过时 → 清掉
            store.clearSegments()
            if (r.text.isNotBlank()) suggestion.value = r.text
        } catch (e: Exception) {
            // A failure becomes a toast; finally still clears busy, so the UI is usable again
            // afterwards.
            store.showToast(e.message ?: "协助失败")
        } finally {
            busy.value = false
        }
    }
}

/** 正文编辑回写：更新 [body]，清掉修订浏览，再同步正文到 store。 */
private fun onBodyEdited(store: DemoStore, body: MutableState<String>, value: String) {
    // The local state is updated first, then revision browsing is cleared, then the store gets the
    // text; the store calls are updateBody and browseRev, not setBody.
    body.value = value
    store.browseRev(null)
    store.updateBody(value)
}

/** 文案协助请求：异步跑 runAssist。 */
private fun onAssistRequested(
    instruction: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: DemoStore,
    body: MutableState<String>,
    suggestion: MutableState<String>,
) {
    // Only reorders the arguments to match runAssist; the busy and blank checks happen there.
    runAssist(scope, busy, store, body, suggestion, instruction)
}

/** 采纳建议：用建议替换正文 + 清分段 + 留一条修订快照（"协助采纳"），再清空建议。 */
private fun onAdoptClicked(
    store: DemoStore,
    body: MutableState<String>,
    suggestion: MutableState<String>,
) {
    // body.value is read back after the assignment, so both updateBody and the revision snapshot
    // get the trimmed text.
    body.value = readSuggestion(suggestion).trim()
    store.clearSegments()
    store.updateBody(body.value)
    store.pushScriptRev(body.value, "协助采纳")
    // The suggestion is cleared last, after the snapshot has been pushed.
    suggestion.value = ""
}

/** 存草稿：校验正文非空后落库，再回调 [onSave]。 */
private fun onSaveClicked(
    store: DemoStore,
    body: MutableState<String>,
    onSave: () -> Unit,
) {
    // isBlank rejects whitespace-only bodies too, and in that case nothing is written to the
    // store.
    if (body.value.isBlank()) {
        store.showToast("请先完成正文")
    } else {
        store.clearSegments()
        store.updateBody(body.value)
        store.saveScript(body.value, true)
        // onSave runs only after saveScript has returned, so a throw there skips the callback.
        onSave()
    }
}

/*
 * The storyboard confirmation step: it lists the shots, previews the selected one, lets the user
 * bind portraits and starts the job. It uses clearSegPortrait, pickPortrait and ShotStillPreview
 * below and LegacyProduceConfirmPreview (LegacyProduceConfirmPreview.kt).
 */
@Composable
private fun LegacyProduceConfirmStep(store: DemoStore, onJobStarted: (String) -> Unit) {
    // A blank camera mode is shown as "static" here; the draft itself is left unchanged.
    val cameraMode = store.produceDraft.cameraMode
        .ifBlank { "static" }
    val scenePreviewAsset = store.scenePreviewAsset()
    val scenePreviewUrl = store.scenePreviewUrl()
    // 每句台词 → 一镜（携带情绪/人选绑定）；无拆句时用正文单镜占位
    val shots = remember(
        store.scriptSegments,
        store.body,
        store.defaultEmotion,
        store.produceDraft.portraitId,
        store.activePortraitId,
    ) {
        // Segments map to shots numbered from 1, while their list positions stay 0-based.
        // portraitId is the effective portrait for display, and boundPortraitId is the segment's
        // own binding, trimmed, which can be blank.
        if (store.scriptSegments.isNotEmpty()) {
            store.scriptSegments.mapIndexed { index, seg ->
                StoryboardShot(
                    index = index + 1,
                    text = seg.text,
                    emotion = seg.emotion,
                    portraitId = store.effectiveSegPortraitId(seg),
                    boundPortraitId = seg.portraitId.trim(),
                    segmented = true,
                )
            }
        } else {
            // Without segments there is one shot whose displayed and bound portrait are the same
            // fallback id, so the Default tile below is not offered.
            val bound = store.produceDraft.portraitId.ifBlank { store.activePortraitId }
            listOf(
                StoryboardShot(
                    index = 1,
                    text = store.body,
                    emotion = store.defaultEmotion,
                    portraitId = bound,
                    boundPortraitId = bound,
                    segmented = false,
                ),
            )
        }
    }
    // Keyed on shots.size, so the selection resets to the first shot when the shot count changes,
    // but not when only the text of the shots changes.
    val activeIdxState = remember(shots.size) { mutableIntStateOf(0) }
    var activeIdx by activeIdxState
    // Entry work mirrors the confirm step: a refresh whose failure is swallowed, scene
    // normalisation, and the hard transition.
    LaunchedEffect(Unit) {
        runCatching { store.refreshBackgrounds() }
        store.ensureProduceSceneForScript()
        store.setProduceTransition("hard")  // 台词连接默认硬切
    }
    // Both branches of shots hold at least one element, so the firstOrNull fallback covers an
    // activeIdx left out of range.
    val curShot = shots.getOrNull(activeIdx) ?: shots.firstOrNull()
    // The preview portrait follows the current shot's effective portrait id and is null if no
    // loaded portrait matches.
    val activePortrait = curShot?.let { s -> store.portraits.firstOrNull { it.id == s.portraitId } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFDCE8EF), Color(0xFFF3F7F9), studioBg))),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 分镜栏：点行切换预览的镜头
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(paper)
                    .border(1.dp, studioBorder.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("镜头", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "共 ${shots.size} 镜 · 点选切换预览",
                        color = studioMuted,
                        fontSize = 11.sp,
                    )
                }
                // Each row's text is cut to 36 characters after whitespace is collapsed; for
                // example, a 50-character line shows 36 plus an ellipsis, and a blank line shows
                // the placeholder.
                shots.forEachIndexed { i, shot ->
                    val port = store.portraits.firstOrNull { it.id == shot.portraitId }
                    val oneLine = shot.text.replace(Regex("\\s+"), " ").trim().let { t ->
                        if (t.length > 36) t.take(36) + "…" else t.ifBlank { "（无台词）" }
                    }
                    // The comparison uses the 0-based list position, and a tap stores that
                    // position, not shot.index.
                    val selected = i == activeIdx
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                if (selected) 1.5.dp else 1.dp,
                                if (selected) studioTeal else studioBorder.copy(alpha = 0.75f),
                                RoundedCornerShape(12.dp),
                            )
                            .background(if (selected) studioTeal.copy(alpha = 0.06f) else Color(0xFFF8FAFC))
                            .clickable { activeIdx = i }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 44 dp thumbnail at 9:16 is about 78 dp tall and matches the phone
                        // preview's shape.
                        Box(
                            modifier = Modifier
                                .width(44.dp)
                                .aspectRatio(9f / 16f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF1A2332)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The asset path is passed as ShotStillPreview's first argument, which
                            // it loads through the bundled-asset loader.
                            ShotStillPreview(scenePreviewAsset, scenePreviewUrl, port)
                            Text(
                                "${shot.index}",
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(3.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text("镜 ${shot.index}", color = studioInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(3.dp))
                            Text(
                                oneLine,
                                color = studioInk,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            Text(
                "镜 ${curShot?.index ?: 1}",
                color = studioInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.3).sp,
            )
            // Emotion and camera-mode labels are joined with a dot, and null entries are dropped.
            Text(
                listOfNotNull(
                    curShot?.let { ScriptEmotions.label(it.emotion) },
                    CameraModes.label(cameraMode),
                ).joinToString(" · "),
                color = studioMuted,
                fontSize = 12.sp,
            )
            // 说话预览画幅
            BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AbstractPhoneFrame(
                    width = previewWidthFor(maxWidth),
                ) {
                    LegacyProduceConfirmPreview(scenePreviewAsset, scenePreviewUrl, activePortrait)
                }
            }
            // 说话效果区：本镜台词（随分镜栏切换），超 96 字截断加省略号
            val speechLine = curShot?.text?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
            // The shot's text is shown with whitespace collapsed; past 96 characters it is cut and
            // gets an ellipsis.
            val speechDisplay = speechLine.ifBlank { "（暂无正文）" }
            val speechTrimmed = if (speechDisplay.length > 96) {
                speechDisplay.take(96) + "…"
            } else {
                speechDisplay
            }
            Text(
                "「$speechTrimmed」",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(paper)
                    .border(1.dp, studioBorder.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                color = studioInk,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            // 本镜人像选择
            Text("本镜底图 · 点选即用", color = studioMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 「默认」项：仅拆句时显示，本镜未单独绑定人像时选中
                if (curShot?.segmented == true) {
                    // The Default tile appears only for segmented shots and is highlighted when
                    // the segment has no portrait of its own.
                    val defaultSel = curShot.boundPortraitId.isBlank()
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(if (defaultSel) 2.dp else 1.dp, if (defaultSel) studioTeal else studioBorder, RoundedCornerShape(12.dp))
                            .background(if (defaultSel) studioTeal.copy(alpha = 0.08f) else shellStone)
                            .clickable { clearSegPortrait(store, activeIdxState) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("默认", color = studioMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Segmented shots highlight the portrait bound to the segment, so nothing is
                // highlighted while Default is active; an unsegmented shot highlights its
                // effective portrait.
                store.portraits.forEach { item ->
                    val sel = if (curShot?.segmented == true) {
                        curShot.boundPortraitId == item.id
                    } else {
                        curShot?.portraitId == item.id
                    }
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(if (sel) 2.dp else 1.dp, if (sel) studioTeal else studioBorder, RoundedCornerShape(12.dp))
                            .clickable { pickPortrait(curShot, store, item, activeIdxState) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AuthAsyncImage(item.url, item.name, Modifier.fillMaxSize(), ContentScale.Crop)
                    }
                }
            }
            // The background and emotion labels are joined with a dot, and a blank scene label is
            // left out.
            Text(
                listOfNotNull(
                    store.sceneLabel().takeIf { it.isNotBlank() }?.let { "背景 $it" },
                    curShot?.let { "情绪 ${ScriptEmotions.label(it.emotion)}" },
                ).joinToString(" · "),
                color = studioMuted, fontSize = 12.sp,
            )
        }
        // 底部操作区
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .border(1.dp, studioBorder.copy(alpha = 0.6f), RoundedCornerShape(0.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Same start flow as the confirm step: the transition is forced to "hard", and
            // navigation happens only for a non-blank job id.
            TealButton("开始制作", { store.setProduceTransition("hard"); val id = store.startJob(); if (id.isNotBlank()) onJobStarted(id) }, modifier = Modifier.fillMaxWidth())
            // Back always goes to step 3.
            TextButton(onClick = { store.goToProduceStep(3) }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("上一步", color = studioMuted, fontSize = 12.sp) }
        }
    }
}

/**
 * Layers a background and an optional portrait into one still image, drawing the bundled asset
 * first, then the remote image, then a plain dark fill.
 */
@Composable
internal fun ShotStillPreview(sceneImageUrl: String, slotImageUrl: String, portrait: PortraitItem?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The asset path wins over the URL; when both are blank, a solid color fills the box.
        if (sceneImageUrl.isNotBlank()) {
            StudioPlateImage(sceneImageUrl, Modifier.fillMaxSize())
        } else if (slotImageUrl.isNotBlank()) {
            AuthAsyncImage(slotImageUrl, "背景", Modifier.fillMaxSize(), ContentScale.Crop, Alignment.Center)
        } else {
            Box(Modifier.fillMaxSize().background(Color(0xFF243044)))
        }
        // 人物图贴底居中叠在背景上，作为场景和人物组合后的预览。
        if (portrait != null) {
            // Fit with BottomCenter keeps the whole portrait visible and anchored to the bottom
            // edge over the background.
            AuthAsyncImage(
                url = portrait.url,
                contentDescription = portrait.name,
                modifier = Modifier.fillMaxSize().align(Alignment.BottomCenter),
                scale = ContentScale.Fit,
                alignment = Alignment.BottomCenter,
            )
        } else if (sceneImageUrl.isBlank() && slotImageUrl.isBlank()) {
            // The placeholder text shows only when there is neither a portrait nor any background
            // image.
            Text("待合成", Modifier.align(Alignment.Center), Color.White.copy(alpha = 0.45f),
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * These assign a value to the state holder passed in.
 */
private fun setSceneText(s: MutableState<String>, v: String) { s.value = v }
private fun setScriptLine(s: MutableState<String>, v: String) { s.value = v }
private fun setScriptDraft(s: MutableState<String>, v: String) { s.value = v }
private fun setScriptNote(s: MutableState<String>, v: String) { s.value = v }

/**
 * Reads and writes the selected shot position, which is 0-based, unlike the shot numbers shown on
 * screen.
 */
private fun segIndex(s: MutableIntState): Int = s.intValue
private fun setSegIndex(s: MutableIntState, v: Int) { s.intValue = v }

private fun clearSegPortrait(store: DemoStore, state: MutableIntState) {
    // An empty id clears the segment's binding, so its boundPortraitId becomes blank and the
    // Default tile is highlighted.
    store.setSegPortrait(segIndex(state), "")
}

// 分段镜头只改当前段的人物，否则改整体选中的人物。
private fun pickPortrait(shot: StoryboardShot?, store: DemoStore, item: PortraitItem, state: MutableIntState) {
    // The segment index comes from the shared selection state, not from shot.index. For example,
    // the second shot (index 2) updates segment 1. A null shot falls through to the draft-wide
    // portrait choice.
    if (shot != null && shot.segmented) {
        store.setSegPortrait(segIndex(state), item.id)
    } else {
        store.selectProducePortrait(item.id)
    }
}
