/*
 * Robolectric tests of app-wide behaviour: the update prompt driven by the version the test server
 * publishes, the offline banner, batched analytics events, and the terms link. Effects are
 * observed from outside the UI by polling Host.api's request log and events, and by reading
 * started intents from Robolectric's shadow application. Each test closes its scenario with use,
 * so every launch begins from a new activity.
 */
package com.dorronex.water.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.MainActivity
import com.dorronex.water.data.api.AndroidVersionInfo
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaterAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the app after the stand-in publishes [versionCode] (minimum supported [minSupported]). */
    private fun launchWithPublished(versionCode: Int, minSupported: Int): ActivityScenario<MainActivity> {
        Host.prepare()
        // The version name is derived from the code, so 37 becomes "1.36"; the tests vary only
        // versionCode and minSupported.
        Host.api.publishVersion(AndroidVersionInfo(versionCode, "1.${versionCode - 1}", minSupported, DOWNLOAD_URL))
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** The browser link the app asked the system to open, or null. */
    private fun openedUrl(): String? =
        generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity }
            .firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * Polls for up to 10 s until no node carries the text; waitUntil throws on timeout, which
     * fails the test.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun newerVersionIsOfferedWithItsDownloadLink() {
        // Version 37 with a minimum of 30 produces the prompt that can be dismissed, so Later must
        // be present.
        launchWithPublished(versionCode = 37, minSupported = 30).use {
            compose.waitForText("Update available")
            compose.onNodeWithText("Later").assertExists()
            compose.onNodeWithText("Update").performClick()
            assertEquals(DOWNLOAD_URL, openedUrl())
            // Opening the link must also close the prompt.
            gone("Update available")
        }
    }

    @Test
    fun updatePromptIsForcedBelowTheMinimumAndAbsentWhenNotNewer() {
        // Raising the minimum to 40 with the same version makes the prompt forced, so Later is
        // absent.
        launchWithPublished(versionCode = 37, minSupported = 40).use {
            compose.waitForText("no longer supported", substring = true)
            compose.onNodeWithText("Later").assertDoesNotExist()
        }
        // The count taken before the second launch lets it wait for its own version check;
        // otherwise the absence of the prompt could be asserted before the check had returned.
        val checks = Host.api.log.count { it.startsWith("GET /api/version") }
        launchWithPublished(versionCode = 36, minSupported = 30).use {
            compose.waitUntil(10_000) { Host.api.log.count { it.startsWith("GET /api/version") } > checks }
            compose.waitForText("Continue")
            compose.onNodeWithText("Update available").assertDoesNotExist()
        }
    }

    @Test
    fun offlineBannerShowsWhileTheNetworkIsDown() {
        launchApp().use {
            compose.waitForText("Continue")
            compose.onNodeWithText("Sin conexión a internet").assertDoesNotExist()
            // The banner must appear only after the network goes down and disappear once it comes
            // back.
            Host.setOnline(false)
            compose.waitForText("Sin conexión a internet")
            Host.setOnline(true)
            gone("Sin conexión a internet")
        }
    }

    @Test
    fun screenViewsAndActionsReachTheServerInBatches() {
        // Only log entries after this mark count, since the server log also holds earlier tests'
        // requests.
        val mark = Host.api.log.size
        launchApp().use {
            compose.signIn()
            compose.onNode(hasText("Payments") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.waitForText("Every payment made to your meters.")
            // This install's device id: trackers of earlier tests in this JVM may still flush theirs.
            val device = ApplicationProvider.getApplicationContext<Application>()
                .getSharedPreferences("ps_events", 0).getString("anonId", null)
            // The tracker sends its batch every 4 s.
            compose.waitUntil(10_000) {
                // Events are filtered by this install's anonId so another test's tracker cannot
                // satisfy the check.
                val events = Host.api.events().filter { it.anonId == device }.map { it.type to it.name }
                // All three pairs must be present; their order and any extra events are not
                // checked.
                listOf("screen_view" to "home", "screen_view" to "payments", "action" to "signed_in").all { it in events }
            }
            // The update check ran once for the whole session.
            assertEquals(1, Host.api.log.drop(mark).count { it.startsWith("GET /api/version") })
        }
    }

    @Test
    fun termsLinkOpensTheTermsInTheBrowser() {
        launchApp().use {
            compose.waitForText("Terms and Conditions")
            compose.onNodeWithText("Terms and Conditions").performClick()
            assertEquals("https://water.example/terms", openedUrl())
            // Following the terms link does not tick the agreement, so Continue stays disabled.
            compose.onNodeWithText("Continue").assertIsNotEnabled()
        }
    }

    private companion object {
        /**
         * One constant is both published and asserted, so the test proves the app opens exactly
         * the published link.
         */
        const val DOWNLOAD_URL = "https://water.example/dl/app.apk"
    }
}
