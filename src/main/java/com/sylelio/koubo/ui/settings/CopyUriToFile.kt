package com.sylelio.koubo.ui.settings

import android.content.Context
import android.net.Uri
import java.io.File

/** Copies [uri] to [out]. Returns the byte count, or null if the uri can't be opened. */
internal suspend fun copyUriToFile(context: Context, uri: Uri, out: File): Long? =
    context.contentResolver.openInputStream(uri)?.use { input ->
        out.outputStream().use { output -> input.copyTo(output) }
    }
