/*
 * Tests the life of a session: the cached identity shown while the server is down, a rejected
 * session at restart, sign out on both server and device, a password change from Account, and the
 * Secure cookie rule in CookieStore. Helpers open the Account tab and pass through the sign-out
 * confirmation dialog. Tests snapshot Host.api.log's size and then inspect only the entries added
 * after it, so the server's shared log from earlier tests does not interfere.
 */
package com.dorronex.water.auth

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.MainActivity
import com.dorronex.water.data.network.CookieStore
import com.dorronex.water.di.NetworkModule
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.LANDLORD
import com.dorronex.water.testing.LANDLORD_PASSWORD
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.typeInto
import com.dorronex.water.testing.waitForText
import java.io.File
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sessions across restarts, sign out, and the password change from Account. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the app again as the launcher would, keeping the device's saved data. */
    private fun relaunch() = ActivityScenario.launch(MainActivity::class.java)

    private fun openAccount() {
        compose.waitForText("Account")
        // Matching Role.Tab selects the navigation tab rather than any other node reading
        // "Account".
        compose.onNode(hasText("Account") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
    }

    private fun signOut() {
        openAccount()
        // Waiting for an account-screen text ensures the scrollable content exists before
        // scrolling.
        compose.waitForText("Payout numbers")
        // Sign out may lie below the visible area, so the scroll container is scrolled to it
        // first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sign out"))
        compose.onNodeWithText("Sign out").performClick()
        // The first click opens a dialog whose confirm button has the same label;
        // hasAnyAncestor(isDialog()) picks that button.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Continue")
    }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun restartShowsTheCachedIdentityAndARejectedSessionSignsOut() {
        launchApp().use { compose.signIn() }
        // With the server stopped, the relaunched app can only show identity it saved on the
        // device.
        Host.api.stop()
        try {
            relaunch().use {
                openAccount()
                compose.waitForText(LANDLORD)
                compose.onNodeWithText("Grace Wanjiru").assertExists()
            }
        } finally {
            // finally restarts the server on the port from water.stub.port, default 8787, so a
            // failure here does not leave later tests without a server.
            Host.api.start(System.getProperty("water.stub.port", "8787").toInt())
        }
        Host.api.revokeSessions()
        val seen = Host.api.log.size
        // The first relaunch asks auth/me, gets 401 and lands on sign-in; the second relaunch asks
        // nothing, so exactly one entry is expected, showing that the 401 dropped the saved
        // session.
        relaunch().use { compose.waitForText("Continue") }
        relaunch().use { compose.waitForText("Continue") }
        assertEquals(listOf("GET /api/auth/me -> 401"), Host.api.log.drop(seen).filter { "auth/me" in it })
    }

    @Test
    fun signOutEndsTheServerSessionAndDropsLocalData() {
        launchApp().use {
            compose.signIn()
            signOut()
            // The last sign-out request in the log must have received 200.
            assertTrue(Host.api.log.last { "/api/auth/signout" in it }.endsWith("-> 200"))
            val cache = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "api_cache")
            // listFiles returns null for a missing directory, and isNullOrEmpty accepts both
            // missing and empty.
            assertTrue(cache.listFiles().isNullOrEmpty())
        }
        val seen = Host.api.log.size
        relaunch().use { compose.waitForText("Continue") }
        // After sign out there is no saved session to check, so a relaunch makes no auth/me
        // request.
        assertEquals(emptyList<String>(), Host.api.log.drop(seen).filter { "auth/me" in it })
    }

    @Test
    fun passwordChangedFromAccountSignsInNextTime(): Unit = launchApp().use {
        compose.signIn()
        openAccount()
        compose.waitForText("Change password")
        compose.onNodeWithText("Change password").performClick()
        compose.waitForText("Change your password")
        compose.typeInto("Current password", LANDLORD_PASSWORD)
        compose.typeInto("New password", "Grace#2025")
        compose.typeInto("Confirm new password", "Grace#2025")
        compose.onNodeWithText("Update password").performClick()
        gone("Change your password")
        signOut()
        // Signing in with the new password proves the change took effect on the server.
        compose.signIn(LANDLORD, "Grace#2025")
    }

    @Test
    fun aSecureSessionCookieIsSentOverHttpsOnly() {
        Host.prepare()
        val store = CookieStore(ApplicationProvider.getApplicationContext(), NetworkModule.provideJson())
        val https = "https://water.example/api/auth/me".toHttpUrl()
        // Cookie.parse returns null for a cookie it rejects, and !! then fails the test.
        store.saveFromResponse(https, listOf(Cookie.parse(https, "water_session=abc; Path=/; Secure")!!))
        assertEquals(listOf("water_session"), store.loadForRequest(https).map { it.name })
        // The same host over plain http gets no cookies because the cookie is Secure.
        assertEquals(emptyList<Cookie>(), store.loadForRequest("http://water.example/api/auth/me".toHttpUrl()))
    }
}
