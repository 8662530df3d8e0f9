package com.sylelio.koubo.ui.produce

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a grid index to the key of the item at that index.
@Suppress("unused")
class JobsGridItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
