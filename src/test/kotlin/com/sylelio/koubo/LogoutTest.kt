package com.sylelio.koubo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @get:Rule(order = 0) val stub = StubRule(signedIn = true, onboarded = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The stand-in offers no newer version, so no update dialog covers the screen.

    @Test fun logoutReturnsToLoginAndDropsTheSession() {
        val store = stub.app.demoStore
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("制作") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // What the settings screen's logout does (the route then opens "login"; KouboRoot does the same on loggedIn = false).
        compose.runOnUiThread { store.logout() }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("登录 login")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(store.token)
        assertNull(HttpClient.token)
        val restarted = DemoStore(stub.app, CoroutineScope(Dispatchers.Main))
        restarted.bootstrap()
        assertFalse(restarted.loggedIn)
    }
}
