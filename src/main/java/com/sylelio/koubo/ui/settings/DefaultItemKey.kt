/*
 * A single shared function object that returns null for any item.
 */
package com.sylelio.koubo.ui.settings

internal object DefaultItemKey : (Any?) -> Nothing? {
    // 默认内容类型：恒为 null
    override fun invoke(item: Any?): Nothing? = null
}
