/*
 * Drives each sign-in flow through the UI from a signed-out launch, checking that every error
 * message appears before the success path reaches home, shown by the signed-in user's name. Input
 * is typed via typeInto and corrected in place with performTextReplacement, so a field keeps its
 * other state between attempts. One-time codes come from Host.api.lastCode, and the two-factor
 * test briefly replaces the server with a silent socket to observe the sending and failure states.
 */
package com.dorronex.water.auth

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.LANDLORD
import com.dorronex.water.testing.LANDLORD_PASSWORD
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.typeInto
import com.dorronex.water.testing.waitForText
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sign-in jobs from a signed-out start: password, two-factor, forgot/reset, forced change. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Clicks the single node with exactly this text; a second match makes onNodeWithText fail.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Pairing the label with hasSetTextAction matches only the editable field, not a button or
     * heading with the same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun signInShowsEachErrorThenReachesHome(): Unit = launchApp().use {
        compose.waitForText("Continue")
        val terms = compose.onNode(isToggleable())
        // Ticking the terms enables Continue even with empty fields, so the missing-input message
        // can be shown.
        terms.performClick()
        click("Continue")
        compose.waitForText("Please enter your email and password.")
        // Unticked again before typing, so the next step can confirm that filled fields alone
        // leave Continue disabled.
        terms.performClick()
        compose.typeInto("Email", LANDLORD)
        compose.typeInto("Password", "Wrong#2024")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        terms.performClick()
        click("Continue")
        compose.waitForText("Incorrect email or password.")
        // Only the password is replaced; the email and the ticked terms carry over to the retry.
        field("Password").performTextReplacement(LANDLORD_PASSWORD)
        click("Continue")
        compose.waitForText("Grace Wanjiru")
    }

    @Test
    fun twoFactorResendsGoesBackAndVerifiesTheEmailedCode(): Unit = launchApp().use {
        val email = "twofactor@example.com"
        compose.signIn(email, "Secure#2024", expect = "Enter your code")
        // Going back and signing in again must reach the code screen once more, this time checked
        // by the message naming the email.
        click("Back to sign in")
        compose.signIn(email, "Secure#2024", expect = "We sent a 6 digit code to $email.")

        // While a stand-in socket takes the resend and never answers, the label reads Sending…;
        // when it closes unanswered, the failure shows and the resend can be tried again.
        val port = System.getProperty("water.stub.port", "8787").toInt()
        Host.api.stop()
        try {
            // A plain socket on the server's port accepts the resend connection but never replies,
            // holding the label at Sending…; closing it ends the request with a connection
            // failure.
            ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use {
                click("Resend code")
                compose.waitForText("Sending…")
            }
            compose.waitForText("No connection. Can't reach the server, try again.")
        } finally {
            Host.api.start(port)
        }
        // The code before the resend, so the wait below can tell that a fresh one was issued.
        val first = Host.api.lastCode(email)
        click("Resend code")
        compose.waitForText("Sent")
        compose.waitUntil(10_000) { Host.api.lastCode(email) != first }
        // Advancing the main looper by 2.5 s lets the Sent label turn back into Resend code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        compose.waitForText("Resend code")
        // The code field is the only editable node here; entering the code completes sign-in with
        // no further click.
        compose.onNode(hasSetTextAction()).performTextInput(Host.api.lastCode(email)!!)
        compose.waitForText("Peter Otieno")
    }

    @Test
    fun forgotThenResetChecksInputAndTheNewPasswordSignsIn(): Unit = launchApp().use {
        compose.waitForText("Forgot password?")
        click("Forgot password?")
        compose.typeInto("Email", LANDLORD)
        click("Send code")
        compose.waitForText("Set a new password")
        // Submitting with everything empty reports the missing code first.
        click("Update password")
        compose.waitForText("Enter the 6 digit code.")
        // The code field is the first editable node on the reset screen.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(Host.api.lastCode(LANDLORD)!!)
        // "Short#1" has 7 characters, one under the 8 the reset requires.
        compose.typeInto("New password", "Short#1")
        compose.typeInto("Confirm new password", "Short#1")
        click("Update password")
        compose.waitForText("Password must be at least 8 characters.")
        field("New password").performTextReplacement("Fresh#2025")
        click("Update password")
        // The mismatch is reported only after the length rule passes.
        compose.waitForText("The passwords do not match.")
        field("Confirm new password").performTextReplacement("Fresh#2025")
        click("Update password")
        compose.signIn(LANDLORD, "Fresh#2025")
    }

    @Test
    fun temporaryPasswordMustBeChangedBeforeHome(): Unit = launchApp().use {
        // A temporary password opens the forced change screen instead of home.
        compose.signIn("newlandlord@example.com", "Temp#1234", expect = "Set your own password")
        compose.typeInto("Current (temporary) password", "Wrong#1234")
        compose.typeInto("New password", "Amina#2025")
        compose.typeInto("Confirm new password", "Amina#2025")
        click("Save password")
        // A wrong current password is rejected by the server, and the form stays open for another
        // try.
        compose.waitForText("Current password is incorrect.")
        field("Current (temporary) password").performTextReplacement("Temp#1234")
        click("Save password")
        compose.waitForText("Amina Hassan")
    }
}
