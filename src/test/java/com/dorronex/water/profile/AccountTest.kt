/*
 * Tests the Account tab: changing a payout number with an emailed code, errors inside that dialog,
 * saving the tariff PDF to Downloads, retrying after the server is down, and activating an
 * inactive meter. Most tests call openAccount first and then work through dialogs with
 * requestCode, codeField and gone. Codes are read from Host.api.lastCode(LANDLORD), and saved
 * files are read from Host.media.downloads.
 */
package com.dorronex.water.profile

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.LANDLORD
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import com.dorronex.water.testing.waitUntilEnabled
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun accountTab() =
        compose.onNode(hasText("Account") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    private fun openAccount() {
        compose.signIn()
        accountTab()
        compose.waitForText("Payout numbers")
    }

    /** The save runs on the main looper, which only a Compose wait or an idle call drives. */
    private fun waitForDownload() =
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); Host.media.downloads.isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Opens the first property's payout change, types [number] and asks for the code. */
    private fun requestCode(number: String) {
        // Index 0 picks the first property's Change button when there are several.
        compose.onAllNodesWithText("Change")[0].performClick()
        compose.onNode(hasText("Payout number") and hasSetTextAction()).performTextReplacement(number)
        compose.onNodeWithText("Send code").performClick()
    }

    /**
     * onNode expects exactly one match, so this works only while the dialog's code field is the
     * only editable node on screen.
     */
    private fun codeField() = compose.onNode(hasSetTextAction())

    // The payout dialog holds a text field: Robolectric loops on a text field in a Dialog wider
    // than 320dp (robolectric/robolectric#8460), so its tests run at that width.
    @Test @Config(qualifiers = "w320dp-h900dp")
    fun payoutNumberChangesWithTheEmailedCode(): Unit = launchApp().use {
        openAccount()
        compose.waitForText("254712345678")
        // The local number 0722000111 is expected back in its 254 form as 254722000111 once the
        // change succeeds.
        requestCode("0722000111")
        compose.waitForText("Confirm payout number")
        compose.onNodeWithText("Cancel").performClick()
        gone("Confirm payout number")
        // Cancelling must leave the old number in place, so the new form must not show anywhere.
        compose.onNodeWithText("254722000111").assertDoesNotExist()

        requestCode("0722000111")
        compose.waitForText("Confirm payout number")
        val first = Host.api.lastCode(LANDLORD)
        compose.onNodeWithText("Resend code").performClick()
        // Waits until the resend has delivered a new code, so the code read after this is the
        // newest one.
        compose.waitUntil(10_000) { Host.api.lastCode(LANDLORD) != first }
        // The dialog ignores a full code while the resend is still busy.
        compose.waitUntilEnabled("Resend code")
        // Types the newest code, which must be accepted and must close the dialog once the new
        // number shows.
        codeField().performTextInput(Host.api.lastCode(LANDLORD)!!)
        compose.waitForText("254722000111")
        gone("Confirm payout number")
    }

    @Test @Config(qualifiers = "w320dp-h900dp")
    fun payoutChangeErrorsStayInTheirDialog(): Unit = launchApp().use {
        openAccount()
        // Five digits fail number validation, and the error must appear inside the dialog, which
        // stays open.
        requestCode("12345")
        compose.waitForText("Enter a valid M-PESA number", substring = true)
        compose.onNodeWithText("Change payout number").assertExists()

        compose.onNode(hasText("Payout number") and hasSetTextAction()).performTextReplacement("0722000111")
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("Confirm payout number")
        // Picks a six-digit code that differs from the one actually sent, so the entry is always
        // wrong whatever code was issued.
        val wrong = if (Host.api.lastCode(LANDLORD) == "000000") "111111" else "000000"
        codeField().performTextInput(wrong)
        compose.waitForText("That code is incorrect or has expired.")
        compose.onNodeWithText("Confirm payout number").assertExists()
        // A rejected code must leave the dialog open and the payout number unchanged.
        compose.onNodeWithText("254722000111").assertDoesNotExist()
    }

    @Test
    fun tariffPdfIsSavedToDownloads(): Unit = launchApp().use {
        openAccount()
        compose.onNodeWithText("Download water charges (PDF)").performClick()
        waitForDownload()
        // single() also checks that exactly one file was saved.
        val saved = Host.media.downloads.single()
        assertEquals("water-charges.pdf", saved.name)
        val port = System.getProperty("water.stub.port", "8787")
        // The saved bytes must match what the server returns for the same path, fetched here on
        // the same port, 8787 unless set by the property.
        assertArrayEquals(URL("http://localhost:$port/dl/water-charges.pdf").readBytes(), saved.bytes)
        assertEquals("Saved to Downloads: water-charges.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun profileAndTariffErrorsOfferRetry(): Unit = launchApp().use {
        compose.signIn()
        // With the server stopped, both the profile load and the tariff download fail, giving two
        // Try again banners.
        Host.api.stop()
        try {
            accountTab()
            compose.waitForText("Try again")
            compose.onNodeWithText("Download water charges (PDF)").performClick()
            compose.waitForText("Couldn't download the water charges.", substring = true)
        } finally {
            // Restarts the server in finally, so it runs again even when a step above fails.
            Host.api.start(System.getProperty("water.stub.port", "8787").toInt())
        }
        // The tariff banner comes first, above the profile's.
        compose.onAllNodesWithText("Try again")[0].performClick()
        // Retrying the tariff must now save the file and remove its error, and only then is the
        // profile's own retry pressed.
        waitForDownload()
        gone("Couldn't download the water charges.")
        compose.onNodeWithText("Try again").performClick()
        compose.waitForText("Payout numbers")
    }

    @Test
    fun inactiveMeterIsActivatedWithTheEmailedCode(): Unit = launchApp().use {
        openAccount()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Activate"))
        compose.onNodeWithText("Activate").performClick()
        compose.waitForText("Activate meter")
        // Opening the dialog sends a code without any click, so the test waits for one to exist
        // before reading it.
        compose.waitUntil(10_000) { Host.api.lastCode(LANDLORD) != null }
        compose.waitUntilEnabled("Resend code")
        codeField().performTextInput(Host.api.lastCode(LANDLORD)!!)
        gone("Activate meter")
        // Scrolling toward "Caretaker" makes the list compose again, and then the wait checks that
        // no "Activate" button is left.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Caretaker"))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Activate").fetchSemanticsNodes().isEmpty() }
    }
}
