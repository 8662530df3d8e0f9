/*
 * Draws the confirm preview inside the caller's Box by passing plate asset, URL and optional
 * portrait straight to ShotStillPreview.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.sylelio.koubo.demo.PortraitItem

@Composable
internal fun BoxScope.ProduceConfirmPreview(
    plateAsset: String,
    plateUrl: String,
    portrait: PortraitItem?,
) = ShotStillPreview(plateAsset, plateUrl, portrait)
