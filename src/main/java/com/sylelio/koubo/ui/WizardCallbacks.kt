/*
 * Holds the callbacks a wizard UI calls for its scene, face and voice steps. Scene submission
 * checks the selection and then starts creation in the caller's coroutine scope. The face and
 * voice callbacks pass their arguments unchanged, in order, to their step handlers. Compose states
 * are passed as the state objects themselves, so the handlers can write to the same values the
 * screen reads.
 */
package com.sylelio.koubo.ui

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wizard handlers kept out of the build (pom.xml excludes); the wizard state helpers they go with
// are in WizardScreensKt.kt. sceneWizardCreate, faceWizardPickPhoto, faceWizardRequestConsent and
// voiceWizardRequestPermission are defined nowhere.
// Requires a selected scene before starting the creation coroutine.
private fun sceneWizardSubmit(
    store: DemoStore,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedSceneCode: MutableState<String>,
    onClose: () -> Unit,
    creating: MutableState<Boolean>,
    pendingSceneCode: MutableState<String>
) {
    // The value that sceneWizardSelection derives from selectedSceneCode is checked with isBlank,
    // so an empty or whitespace-only code ends the submit here.
    if (sceneWizardSelection(selectedSceneCode).isBlank()) {
        store.showToast("\u8bf7\u5148\u9009\u62e9\u573a\u666f")
        // Returning before launch means no creation runs and neither creating nor pendingSceneCode
        // is touched.
        return
    }
    // launch returns at once, so submit does not wait for creation; cancelling the caller's scope
    // also cancels the creation work.
    scope.launch {
        // Named arguments keep the mapping right regardless of parameter order; the shared states
        // let creation update creating and pendingSceneCode and call onClose.
        sceneWizardCreate(
            store = store,
            creating = creating,
            onClose = onClose,
            selectedSceneCode = selectedSceneCode,
            pendingSceneCode = pendingSceneCode
        )
    }
}

// Forwards a picked photo to the face wizard handler.
fun faceWizardPickPhotoCallback(
    scope: CoroutineScope,
    store: DemoStore,
    context: Context,
    creating: MutableState<Boolean>,
    voiceBusy: MutableState<Boolean>,
    selectedFaceIds: MutableState<Set<Int>>,
    initialPreference: MutableFloatState,
    currentStyle: MutableState<String>,
    currentStyleSummary: MutableState<String>,
    text: MutableState<String>,
    selectedUri: Uri?
) {
    // Positional arguments must stay in the handler's parameter order, and a null selectedUri is
    // passed through as is.
    faceWizardPickPhoto(
        scope,
        store,
        context,
        creating,
        voiceBusy,
        selectedFaceIds,
        initialPreference,
        currentStyle,
        currentStyleSummary,
        text,
        selectedUri
    )
}

// Forwards the consent step to the face wizard handler.
fun faceWizardConsentCallback(
    consentLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    store: DemoStore,
    onClose: () -> Unit,
    manageBusy: MutableState<Boolean>,
    manageText: MutableState<String>,
    voiceBusy: MutableState<Boolean>
) {
    // The launcher takes an Intent and returns an ActivityResult.
    faceWizardRequestConsent(
        consentLauncher,
        scope,
        creating,
        store,
        onClose,
        manageBusy,
        manageText,
        voiceBusy
    )
}

// Forwards the permission step to the voice wizard handler.
fun voiceWizardPermissionCallback(
    scope: CoroutineScope,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    creating: MutableState<Boolean>,
    store: DemoStore,
    onClose: () -> Unit,
    selectedFaceIds: MutableState<Set<Int>>,
    currentStyle: MutableState<String>,
    currentStyleSummary: MutableState<String>,
    voiceStatus: MutableState<String>,
    recorder: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    context: Context,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>
) {
    // Two launchers are passed on: one taking an Intent for an ActivityResult, one taking a String
    // for a Boolean.
    voiceWizardRequestPermission(
        scope,
        launcher,
        creating,
        store,
        onClose,
        selectedFaceIds,
        currentStyle,
        currentStyleSummary,
        voiceStatus,
        recorder,
        recordFile,
        context,
        permissionLauncher
    )
}
