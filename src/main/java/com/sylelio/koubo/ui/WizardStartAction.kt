package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A wizard handler kept out of the build (pom.xml excludes); the other wizard handlers are in
// WizardScreens.kt. runAction is defined nowhere and nothing shows what it does.
private fun onStartAction(
    scope: CoroutineScope,
    selectedPath: MutableState<String>,
    learn: MutableState<Boolean>,
    message: MutableState<String>,
) {
    scope.launch {
        runAction(selectedPath, learn, message)
    }
}
