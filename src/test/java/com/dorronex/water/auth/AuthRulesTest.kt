/*
 * Checks the auth rules at two levels: the view model's own input validation, and how toFailure
 * maps retrofit and IO errors into DorronexResult.Failure. The first test obtains the
 * AuthViewModel the running screen uses, calls its actions and reads ui.value.error after each,
 * then checks that no auth request left the app. The second calls toFailure directly with the JSON
 * instance from NetworkModule, needing no UI.
 */
package com.dorronex.water.auth

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.dorronex.water.di.NetworkModule
import com.dorronex.water.domain.util.DorronexResult
import com.dorronex.water.domain.util.toFailure
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.LANDLORD
import com.dorronex.water.testing.LANDLORD_PASSWORD
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.waitForText
import com.dorronex.water.ui.auth.AuthViewModel
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The rules the auth screens rest on: input checks before any request, and failure mapping. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun inputChecksStopBeforeTheServer(): Unit = launchApp().use { app ->
        compose.waitForText("Continue")
        // lateinit because the view model can only be fetched inside the onActivity callback.
        lateinit var vm: AuthViewModel
        // A ViewModelProvider keyed on the activity returns the screen's own instance, which is
        // why the terms message later shows on screen.
        app.onActivity { vm = ViewModelProvider(it)[AuthViewModel::class.java] }
        // Requests logged after this index are the ones the checks below might have caused.
        val seen = Host.api.log.size
        // apply runs the action and returns vm, and the error is read at once, so each check
        // passes only if validation sets the error synchronously.
        fun error(action: AuthViewModel.() -> Unit): String? = vm.apply(action).ui.value.error

        // A whitespace-only email counts as missing, and missing fields are reported before the
        // terms rule even when agreement is true.
        assertEquals("Please enter your email and password.", error { signin("  ", LANDLORD_PASSWORD, true) })
        assertEquals("Please enter your email and password.", error { signin(LANDLORD, "", false) })
        assertEquals("Please agree to the Terms and Conditions to continue.", error { signin(LANDLORD, LANDLORD_PASSWORD, false) })
        compose.waitForText("Please agree to the Terms and Conditions to continue.")
        // "Ab#4567" has 7 characters, one under the minimum of 8.
        assertEquals("New password must be at least 8 characters.", error { changePassword("x", "Ab#4567", "Ab#4567") })
        // Both new passwords meet the length rule, with 9 and 8 characters, but differ.
        assertEquals("The new passwords do not match.", error { changePassword("x", "Abc#45678", "Abc#4567") })
        assertEquals(emptyList<String>(), Host.api.log.drop(seen).filter { "/api/auth/" in it })
    }

    @Test
    fun failuresCarryTheServerWordsAndTellStatusesApart() {
        val json = NetworkModule.provideJson()
        fun http(status: Int, body: String) = HttpException(
            Response.error<Any>(status, body.toResponseBody("application/json".toMediaType())),
        )
        // The body's "error" text becomes the message and the status is kept; the extra "code"
        // field does not change the result.
        assertEquals(
            DorronexResult.Failure("Incorrect email or password.", 401),
            http(401, """{"error":"Incorrect email or password.","code":"bad_credentials"}""").toFailure(json),
        )
        assertEquals(DorronexResult.Failure("Account suspended.", 403), http(403, """{"error":"Account suspended."}""").toFailure(json))
        // A non-JSON body still keeps the HTTP status.
        assertEquals(403, http(403, "<html>Forbidden</html>").toFailure(json).httpStatus)
        val offline = IOException("Connection refused").toFailure(json)
        // An IOException carries no status and maps to a fixed connection message.
        assertNull(offline.httpStatus)
        assertEquals("No connection. Can't reach the server, try again.", offline.message)
    }
}
