package com.sylelio.koubo.ui.produce

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a grid index to the content type of the item at that index.
@Suppress("unused")
class JobsGridItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Items with equal content types may reuse each other's composition. The index must be in
     * range.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
