package com.sylelio.koubo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.sylelio.koubo.ui.theme.studioBg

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
    // A blank url sends no request, but still fills the caller's modifier bounds with the
    // backdrop.
    if (url.isBlank()) {
        Box(modifier = modifier.background(studioBg))
        return
    }
    val context = LocalContext.current
    SubcomposeAsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .crossfade(180)
            .build(),
        contentDescription = contentDescription,
        modifier = modifier.background(studioBg),
        alignment = alignment,
        contentScale = scale,
    ) {
        // Loading, error and empty states all show the plain backdrop, so a failed load shows no
        // error marker.
        if (painter.state is AsyncImagePainter.State.Success) {
            SubcomposeAsyncImageContent()
        } else {
            Box(modifier = Modifier.fillMaxSize().background(studioBg))
        }
    }
}
