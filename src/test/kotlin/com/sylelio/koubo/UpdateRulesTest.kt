package com.sylelio.koubo

import androidx.core.content.FileProvider
import com.sylelio.koubo.update.ApkDownloader
import com.sylelio.koubo.update.UpdateChecker
import com.sylelio.koubo.update.UpdateController
import com.sylelio.koubo.update.UpdateUiState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FileProvider keeps its roots once per process, but Robolectric gives every test a new data dir. */
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** UpdateController's decisions against the stand-in's feed; the installed app is versionCode 80. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @get:Rule val stub = StubRule()

    // One SupervisorJob is shared by every controller in a test. A failing child does not cancel
    // its siblings, and settle can join all of them.
    private val job = SupervisorJob()

    private fun controller() = UpdateController(stub.app, CoroutineScope(job + Dispatchers.Unconfined))

    // joinAll waits only for the children that exist at the moment of the call. Work launched
    // afterwards needs another settle.
    private fun settle() = runBlocking { job.children.toList().joinAll() }

    private fun UpdateController.check(manual: Boolean) = apply {
        checkForUpdate(manual)
        settle()
    }

    @Test fun belowMinimumIsRequiredAndShown() {
        // The installed 80 is below the minimum 85, so even an automatic check must mark the
        // update as required and show the dialog.
        stub.server.setUpdate(90, 85, "1.0.0", "")
        val c = controller().check(manual = false)
        assertEquals(true, (c.state as UpdateUiState.Available).required)
        assertTrue(c.showDialog)
    }

    @Test fun upToDateIsShownOnlyOnManualCheck() {
        // The feed's code 80 equals the installed version, so there is nothing to offer.
        stub.server.setUpdate(80, 0, "0.5.73", "")
        val c = controller().check(manual = false)
        assertEquals(UpdateUiState.UpToDate, c.state)
        assertFalse(c.showDialog)
        c.check(manual = true)
        assertTrue(c.showDialog)
    }

    @Test fun remindLaterSilencesOnlyAutomaticChecksOfThatVersion() {
        stub.server.setUpdate(90, 0, "1.0.0", "")
        val c = controller().check(manual = false)
        assertEquals(false, (c.state as UpdateUiState.Available).required)
        assertTrue(c.showDialog)
        // Dismissing the dialog remembers version 90. A new controller's automatic check then
        // stays silent, while a manual check still shows the dialog, and version 91 shows it
        // again.
        c.dismissDialog()
        assertFalse(controller().check(manual = false).showDialog)
        assertTrue(c.check(manual = true).showDialog)
        stub.server.setUpdate(91, 0, "1.0.1", "")
        assertTrue(controller().check(manual = false).showDialog)
    }

    @Test fun manualRecheckKeepsTheDownloadedUpdate() {
        stub.server.setUpdate(90, 0, "1.0.0", "")
        shadowOf(stub.app.packageManager).setCanRequestPackageInstalls(true)
        forgetFileProviderRoots()
        val c = controller().check(manual = false)
        c.startDownload()
        settle()
        val ready = c.state as UpdateUiState.Ready
        // A manual check on a controller that is already Ready must keep the same downloaded file
        // rather than fall back to Available.
        c.check(manual = true)
        assertEquals(ready.apkFile, (c.state as UpdateUiState.Ready).apkFile)
    }

    @Test fun downloadReportsProgressToCompletion() {
        stub.server.setUpdate(90, 0, "1.0.0", "")
        val manifest = UpdateChecker.fetch().getOrThrow()
        val seen = ArrayList<Float>()
        val file = ApkDownloader.download(stub.app, manifest) { seen.add(it) }.getOrThrow()
        assertEquals(1f, seen.last())
        // Sorting must leave the list unchanged, so progress values never go down; equal values
        // next to each other are allowed.
        assertEquals(seen.sorted(), seen)
        assertEquals(File("stubs/files/update.apk").length(), file.length())
    }
}
