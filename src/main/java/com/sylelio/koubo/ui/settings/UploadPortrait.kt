/*
 * Passes the given file to the store's portrait upload and suspends until it returns.
 */
package com.sylelio.koubo.ui.settings

import com.sylelio.koubo.demo.DemoStore
import java.io.File

// MARK: - Actions

internal suspend fun uploadPortrait(store: DemoStore, file: File) {
    store.uploadPortraitFile(file)
}
