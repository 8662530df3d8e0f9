/*
 * Unit-level checks of the onboarding helpers against the stub server with a signed-in user. They
 * cover how candidate URLs are pulled from a variant reply, that saving with nothing selected
 * stops before any request, and that the onboarding flag is set only once both a portrait and a
 * voice exist.
 */
package com.sylelio.koubo

import androidx.compose.runtime.mutableStateOf
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.ui.extractVariantUrls
import com.sylelio.koubo.ui.saveSelectedVariants
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules the onboarding steps rest on. */
@RunWith(RobolectricTestRunner::class)
class OnboardingRulesTest {
    @get:Rule val stub = StubRule(signedIn = true)

    @Test fun variantUrlsComeFromTheFirstListOrTheCount() {
        // variant_urls is non-empty, so variants is ignored. Blank strings and numbers are
        // dropped, and objects yield their url or path.
        val listed = JSONObject("""{"variant_urls":["a", "", {"url":"b"}, {"path":"c"}, 7], "variants":["x"]}""")
        assertEquals(listOf("a", "b", "c"), extractVariantUrls(listed))
        val counted = JSONObject("""{"variant_urls":[], "variant_count":2}""")
        // With an empty list, variant_count 2 becomes two indexed variant paths, 0 and 1.
        assertEquals(listOf("/v1/koubo/profile/portrait/variants/0", "/v1/koubo/profile/portrait/variants/1"), extractVariantUrls(counted))
        assertEquals(listOf("r"), extractVariantUrls(JSONObject("""{"result":{"variants":["r"]}}""")))
    }

    @Test fun savingNoCandidateSendsNothing() {
        var done = false
        val busy = mutableStateOf(false)
        // The server's request count is taken before the call, so any request sent would show as a
        // difference.
        val sent = stub.server.requests().size
        runBlocking {
            saveSelectedVariants(stub.app.demoStore, { done = true }, mutableStateOf(emptySet()), busy, mutableStateOf("pick"), mutableStateOf(listOf("u")))
        }
        assertEquals("请至少选择一张候选", ShadowToast.getTextOfLatestToast())
        assertFalse(done || busy.value)
        assertEquals(sent, stub.server.requests().size)
    }

    /**
     * The flag is checked both in the store and in the server profile. With only a portrait,
     * neither may be set; after the voice preset, both must be.
     */
    @Test fun onboardingIsMarkedOnlyWithPortraitAndVoice() {
        val store = stub.app.demoStore
        KouboApi.applyPreset(portrait = "male")
        store.hasPortrait = true
        StubRule.runOnMainLooper { store.finishOnboardingIfReady() }
        assertFalse(store.onboardingCompleted)
        assertFalse(stub.server.user(stub.phone).profile().getBoolean("onboarding_completed"))

        KouboApi.applyPreset(voice = "female")
        store.hasRefAudio = true
        StubRule.runOnMainLooper { store.finishOnboardingIfReady() }
        assertTrue(store.onboardingCompleted)
        assertTrue(stub.server.user(stub.phone).profile().getBoolean("onboarding_completed"))
    }

}
