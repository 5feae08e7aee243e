/*
 * Tests the push messaging service and what happens after a notification arrives. A new token must
 * reach the server, and an incoming message must post a payout notification whose tap opens the
 * Payments screen and reloads its first page each time. A last test checks the fallback title for
 * a message without text and that an empty message posts nothing. service builds the service with
 * Robolectric and calls onCreate, so it is set up as the system would set it up.
 */
package com.dorronex.water.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.dorronex.water.R
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The messaging service as the system starts it (Hilt injects it in onCreate). */
    private fun service() = Robolectric.buildService(PayoutMessagingService::class.java).create().get()

    @Test
    fun newTokenIsRegisteredWithTheServer(): Unit = launchApp().use {
        compose.signIn()
        // The token is sent after sign-in, and the wait checks that the server has recorded it.
        service().onNewToken("tok-1")
        compose.waitUntil(10_000) { "tok-1" in Host.api.pushTokens() }
    }

    @Test
    fun payoutNotificationTapOpensPaymentsAndRefreshesIt(): Unit = launchApp().use { scenario ->
        compose.signIn()
        service().onMessageReceived(
            RemoteMessage.Builder("x").addData("title", "Payout sent").addData("body", "KES 4,073 sent to M-PESA").build(),
        )
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The channel must exist before the notification is checked, because a notification on
        // Android 8 and later needs its channel.
        assertNotNull(manager.getNotificationChannel(PayoutNotifications.CHANNEL_ID))
        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(PayoutNotifications.CHANNEL_ID, notification.channelId)
        assertEquals(R.drawable.ic_stat_payout, notification.smallIcon.resId)
        assertEquals("Payout sent", notification.extras.getString("android.title"))

        // A tap: the activity is open, so a copy of the notification's intent arrives through onNewIntent.
        val tap = {
            val intent = Intent(shadowOf(notification.contentIntent).savedIntent)
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        }
        // First-page loads of the payments list (a next page carries a "before" cursor).
        val firstPages = { Host.api.log.count { it.startsWith("GET /api/transactions?") && "before=" !in it } }
        val start = firstPages()
        tap()
        compose.waitForText("Every payment made to your meters.")
        // The first tap must open Payments and load its first page exactly once.
        compose.waitUntil(10_000) { firstPages() == start + 1 }
        tap()
        // A second tap while Payments is already open must still reload, giving one more
        // first-page fetch, and the refresh counter ends at 2.
        compose.waitUntil(10_000) { firstPages() == start + 2 }
        assertEquals(2, AppLinks.paymentsRefresh.value)
    }

    @Test
    fun messageWithoutTextGetsThePlainNoticeAndAnEmptyOneIsDropped() {
        // No activity is launched; the service runs only against the prepared test environment.
        Host.prepare()
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)!!
        // A message with no data at all must be dropped, so no notification is posted.
        service().onMessageReceived(RemoteMessage.Builder("x").build())
        assertEquals(0, shadowOf(manager).allNotifications.size)
        service().onMessageReceived(RemoteMessage.Builder("x").addData("payoutId", "po-001").build())
        // A payoutId with no title or body still posts a notice, with the default title "Payout
        // update".
        assertEquals("Payout update", shadowOf(manager).allNotifications.single().extras.getString("android.title"))
    }
}
