/*
 * Stores a fetched portrait list, picks the active portrait, and fills the preview URL, the
 * draft's portrait and the has-portrait flag from that choice.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

fun applyPortraitList(store: DemoStore, list: ArrayList<PortraitItem>, active: String) {
    store.portraits = list
    // A blank `active` falls back to the first item flagged active, and to an empty id if none is
    // flagged.
    store.activePortraitId = active.ifBlank { list.firstOrNull { it.active }?.id ?: "" }
    // portraitUrl = 当前选中的形象预览；列表中没有可用地址时按形象 id 拼出文件地址。
    val chosen = list.firstOrNull { it.id == store.activePortraitId }?.url
        ?: list.firstOrNull { it.active }?.url
        ?: list.firstOrNull()?.url
    if (!chosen.isNullOrBlank()) {
        store.portraitUrl = chosen
    } else if (store.portraitUrl.isBlank() && store.activePortraitId.isNotBlank()) {
        store.portraitUrl = KouboApi.portraitFileURL(store.activePortraitId)
    }
    if (store.produceDraft.portraitId.isBlank() && store.activePortraitId.isNotBlank()) {
        store.produceDraft = store.produceDraft.copy(portraitId = store.activePortraitId)
    }
    // Once true, `hasPortrait` stays true even when a later list comes back empty.
    store.hasPortrait = list.isNotEmpty() || store.hasPortrait
}
