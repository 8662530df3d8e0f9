package com.sylelio.koubo.ui.nav

import android.util.Log
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore

// A failed portrait refresh is only logged; navigation to produce happens either way.
internal suspend fun refreshPortraitsAndOpenProduce(
    store: DemoStore,
    nav: NavHostController,
) {
    try {
        store.refreshPortraits()
    } catch (e: Exception) {
        Log.e("KouboNav", "onDone refreshPortraits", e)
    }
    // Inclusive pop removes "onboarding", so back from produce cannot return to it.
    nav.navigate("produce") {
        popUpTo("onboarding") { inclusive = true }
    }
}
