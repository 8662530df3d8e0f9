package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isPortraitBusy(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writing this value recomposes every composable that read it.
 */
internal fun setPortraitBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun launchPortraitStep(scope: CoroutineScope, busy: MutableState<Boolean>, store: DemoStore) {
    // The step runs in scope, so cancelling scope cancels it.
    scope.launch(block = ProducePortraitStepLaunch(busy, store))
}

// Shows a background plate bundled in the app's assets, cropped to fill the given bounds.
@Composable
private fun StudioPlateImage(plate: String, modifier: Modifier = Modifier) {
    // plate is a path relative to the assets folder. Crop keeps the aspect ratio and trims the
    // edges instead of letterboxing.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current).data("file:///android_asset/$plate").crossfade(true).build(),
        contentDescription = "背景预览",
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
