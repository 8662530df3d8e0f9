/*
 * Represents the update flow's UI as a closed set of states: idle, checking, up to date, an update
 * found, downloading, a downloaded APK ready, or failed.
 */
package com.sylelio.koubo.update

import java.io.File

sealed class UpdateUiState {
    data object Idle : UpdateUiState()
    data object Checking : UpdateUiState()
    data object UpToDate : UpdateUiState()

    data class Available(
        val manifest: UpdateManifest,
        val required: Boolean,
    ) : UpdateUiState()

    data class Downloading(
        val manifest: UpdateManifest,
        val required: Boolean,
        val progress: Float,
    ) : UpdateUiState()

    /**
     * Ready pairs the manifest with the downloaded apkFile.
     */
    data class Ready(
        val manifest: UpdateManifest,
        val required: Boolean,
        val apkFile: File,
    ) : UpdateUiState()

    /**
     * A null manifest lets a failure be reported without one.
     */
    data class Failed(
        val message: String,
        val manifest: UpdateManifest?,
        val required: Boolean,
    ) : UpdateUiState()
}
