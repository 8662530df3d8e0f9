/*
 * Forwards the plate asset, the plate URL and a possibly null portrait unchanged to
 * ShotStillPreview, drawing within the caller's Box.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.sylelio.koubo.demo.PortraitItem

@Composable
internal fun BoxScope.LegacyProduceConfirmPreview(
    plateAsset: String,
    plateUrl: String,
    currentPortrait: PortraitItem?,
) = ShotStillPreview(plateAsset, plateUrl, currentPortrait)
