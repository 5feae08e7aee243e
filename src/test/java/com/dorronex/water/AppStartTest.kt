/*
 * Robolectric tests of the signed-out start screen and of reaching home after sign-in, driven
 * through a compose rule that attaches to whatever activity launchApp() starts.
 */
package com.dorronex.water

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionTheSplashGivesWayToSignIn() {
        // use closes what launchApp() returns even when an assertion throws, so the next test
        // starts from a fresh launch.
        launchApp().use {
            compose.waitForText("Continue")
            compose.onNodeWithText("Email").assertIsDisplayed()
            compose.onNodeWithText("Password").assertIsDisplayed()
            compose.onNode(isToggleable()).assertIsDisplayed()
            // Continue stays disabled while the terms toggle is unchecked; SignInTest also shows
            // that typed fields alone do not enable it.
            compose.onNodeWithText("Continue").assertIsNotEnabled()
        }
    }

    @Test
    fun signInReachesHome() {
        launchApp().use { compose.signIn() }
    }
}
