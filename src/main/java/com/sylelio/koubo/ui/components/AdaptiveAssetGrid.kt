/*
 * Shows items in a lazy vertical grid with a fixed column count derived from the measured width
 * and the number of items. AdaptiveAssetGrid reads its own width from BoxWithConstraints and
 * passes it to adaptiveColumnCount, which returns the count used by GridCells.Fixed.
 */
package com.sylelio.koubo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun <T> AdaptiveAssetGrid(
    items: List<T>,
    modifier: Modifier = Modifier,
    minCardWidth: Dp = 108.dp,
    maxColumns: Int = 4,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalGap: Dp = 10.dp,
    verticalGap: Dp = 10.dp,
    key: ((T) -> Any)? = null,
    itemContent: @Composable (T) -> Unit,
) {
    BoxWithConstraints(modifier = modifier) {
        // The count is recomputed only when the item count, width, minimum card width or column
        // cap changes.
        val columnCount = remember(items.size, maxWidth, minCardWidth, maxColumns) {
            adaptiveColumnCount(
                count = items.size,
                availableWidth = maxWidth,
                minCardWidth = minCardWidth,
                maxColumns = maxColumns,
                gap = horizontalGap,
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(columnCount),
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(horizontalGap),
            verticalArrangement = Arrangement.spacedBy(verticalGap),
        ) {
            // With a null key, the grid identifies items by their position.
            items(items = items, key = key) { item ->
                itemContent(item)
            }
        }
    }
}

// Small collections are capped to fewer columns so cards don't get stretched thin.
fun adaptiveColumnCount(
    count: Int,
    availableWidth: Dp,
    minCardWidth: Dp = 108.dp,
    maxColumns: Int = 4,
    gap: Dp = 10.dp,
): Int {
    // An empty list still gets a valid column count of two.
    if (count <= 0) return 2
    // n cards need only n-1 gaps, so one gap is added to the width. For 360dp with the defaults,
    // 370/118 ≈ 3.14, which rounds to 3 columns.
    val rawColumns = ((availableWidth + gap) / (minCardWidth + gap))
        .roundToInt()
        .coerceAtLeast(1)
        .coerceIn(1, maxColumns)
    // For 3 items with 4 raw columns, the result is 2 columns.
    val preferredColumns = when {
        count == 1 -> 1
        count <= 2 -> minOf(2, rawColumns)
        count <= 4 -> minOf(2, rawColumns)
        count <= 9 -> minOf(3, rawColumns)
        else -> rawColumns
    }
    return preferredColumns.coerceIn(1, maxColumns)
}
