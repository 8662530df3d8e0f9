/*
 * Loads a remote image with Coil and a 180 ms crossfade. It shows a small centred spinner while
 * loading and a flat backdrop on error. A blank URL skips the request and draws only a
 * backdrop-coloured box. Per-state rendering lives in the shared authImageStateContent lambda,
 * which is passed as the content slot. The subcompose image then picks a child from the painter's
 * current state each time that state changes.
 */
package com.sylelio.koubo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope
import coil.request.ImageRequest
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioTeal

/**
 * Image loader for generated photos. A blank [url] just falls back to plain background
 * rather than firing a request.
 */
@Composable
fun AuthAsyncImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
) {
    // isBlank is also true for whitespace-only strings such as "  ", so those take the backdrop
    // path too. The caller's modifier is kept, so the placeholder occupies the same bounds the
    // image would.
    if (url.isBlank()) {
        Box(modifier = modifier.background(studioBg))
        return
    }
    // The request builder needs an Android context, read here from the composition.
    val context = LocalContext.current
    // Any state other than Loading or Error, including Success, falls through to
    // SubcomposeAsyncImageContent, which draws the painter with the alignment and scale given
    // here.
    SubcomposeAsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .crossfade(180)
            .build(),
        contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = scale,
        // Only a failed load fills the bounds with the backdrop; a loaded image covers only what it draws.
        content = authImageStateContent,
    )
}

// 加载中显示转圈，失败显示底色，成功时显示图片
internal val authImageStateContent: @Composable SubcomposeAsyncImageScope.() -> Unit = {
        when (painter.state) {
            is AsyncImagePainter.State.Loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The spinner stays 24dp with a 2dp stroke whatever the image bounds are; only the
                // surrounding box fills them.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = studioTeal,
                    strokeWidth = 2.dp
                )
            }

            is AsyncImagePainter.State.Error -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(studioBg)
            )

            else -> SubcomposeAsyncImageContent()
        }
    }
