/*
 * Wraps the content in Material3's pull-to-refresh container, whose indicator shows while
 * refreshing is true; the caller owns that flag and must clear it once the work started by
 * onRefresh finishes.
 */
package com.sylelio.koubo.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 统一的下拉刷新容器，基于 Material3 PullToRefreshBox。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KouboPullRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = rememberPullToRefreshState(),
    ) {
        content()
    }
}
