/*
 * Tests the signed-in home screen: totals, pull to refresh, shortcuts into other tabs, a payment's
 * detail sheet with copy to clipboard, and the last snapshot shown on relaunch while the server is
 * down. Refresh is proven by counting dashboard requests in Host.api.log before and after the
 * swipe. The offline test signs in first so a snapshot exists, then stops the server and restarts
 * it in finally.
 */
package com.dorronex.water.dashboard

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.MainActivity
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The trailing space matches the dashboard path exactly, so longer paths beginning with it are
     * not counted.
     */
    private fun dashboardCalls() = Host.api.log.count { it.startsWith("GET /api/dashboard ") }

    @Test
    fun homeShowsTotalsRefreshesOpensShortcutsAndPaymentDetail() {
        launchApp().use {
            compose.signIn()
            compose.waitForText("4 payments today")
            compose.onNodeWithText("KES 1,790.00").assertExists()
            val before = dashboardCalls()
            // A downward swipe on the scroll container triggers a pull to refresh, which must add
            // a dashboard request.
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            compose.waitUntil(10_000) { dashboardCalls() > before }
            // Lazy items are composed only near the viewport, so each target is scrolled into view
            // before it is checked or clicked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Pays daily at 18:00"))
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Every M-PESA payment, searchable"))
            compose.onNodeWithText("Every M-PESA payment, searchable").performClick()
            compose.waitForText("Every payment made to your meters.")
            compose.onNodeWithText("Home").performClick()
            // The content description reaches the Account tab through its icon; the selected check
            // then confirms the tab switched.
            compose.onNodeWithContentDescription("Account").performClick()
            compose.onNode(hasText("Account") and isSelectable()).assertIsSelected()
            compose.onNodeWithText("Home").performClick()
            // A recent payment opens its sheet; the receipt's copy button fills the clipboard.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("JOHN KAMAU"))
            compose.onNodeWithText("JOHN KAMAU").performClick()
            compose.waitForText("SWK1DEGZD8")
            compose.onNodeWithText("3016-6131-8609-1390-9960").assertExists()
            // Index 1 is the second Copy button on the sheet, the one the assertion expects to
            // copy the receipt code.
            compose.onAllNodesWithContentDescription("Copy")[1].performClick()
            val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            assertEquals("SWK1DEGZD8", clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
    }

    @Test
    fun relaunchWithSessionShowsLastSnapshotWhileServerIsDown() {
        // Waiting for the totals ensures the dashboard loaded once before the server is stopped.
        launchApp().use { compose.signIn(); compose.waitForText("4 payments today") }
        Host.api.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("Grace Wanjiru")
                compose.waitForText("4 payments today")
                // The totals shown while the server is down must equal those from the earlier
                // online session.
                compose.onNodeWithText("KES 1,790.00").assertExists()
            }
        } finally {
            // The server is restarted in finally so later tests find it even if this one fails.
            Host.api.start(System.getProperty("water.stub.port", "8787").toInt())
        }
    }
}
