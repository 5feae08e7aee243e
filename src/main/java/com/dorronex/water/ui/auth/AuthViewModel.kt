package com.dorronex.water.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.EventTracker
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.domain.util.DorronexResult
import com.dorronex.water.ui.components.OTP_LENGTH
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the auth flow: restoring a saved session, sign in, two factor
 * verification, password reset and change, and sign out. Screens observe `ui`.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val repo: WaterRepository,
    private val tracker: EventTracker,
) : ViewModel() {

    /**
     * loading starts true so screens wait until bootstrap has decided whether a session exists.
     */
    data class UiState(
        val loading: Boolean = true,
        val signedIn: Boolean = false,
        val mustChangePassword: Boolean = false,
        val name: String = "",
        val email: String = "",
        val authScreen: AuthScreen = AuthScreen.Login,
        val pendingEmail: String = "",
        val error: String? = null,
        val signingIn: Boolean = false,
        val verifying: Boolean = false,
        val resend: ResendState = ResendState.Idle,
        val sendingForgot: Boolean = false,
        val resettingPassword: Boolean = false,
        val changingPassword: Boolean = false,
        val signingOut: Boolean = false,
    )

    enum class AuthScreen { Login, Verify2fa, Forgot, Reset }

    /**
     * resend2fa moves Idle to Sending to Sent, then back to Idle after 2.5 seconds; a failed
     * resend goes back to Idle and shows the error.
     */
    enum class ResendState { Idle, Sending, Sent }

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        // Runs once per ViewModel instance, so the session check does not repeat when screens
        // re-observe ui.
        bootstrap()
    }

    /** On launch, restore a saved session: show the cached identity right
     *  away, then check the session against the server. A 401 or 403 drops
     *  the session; any other failure keeps the user signed in. */
    private fun bootstrap() {
        viewModelScope.launch {
            // With no saved session there is no server call and no push registration.
            if (!repo.hasSession()) {
                _ui.update { it.copy(loading = false, signedIn = false) }
                return@launch
            }
            // Show the cached identity while the server check runs.
            repo.cachedMe()?.let { cached ->
                _ui.update { it.copy(loading = false, signedIn = true, name = cached.name, email = cached.email) }
            }
            when (val me = repo.me()) {
                is DorronexResult.Success -> {
                    _ui.update { it.copy(loading = false, signedIn = true, name = me.data.name, email = me.data.email) }
                    // Push is registered only after the server accepts the session, not on the
                    // cached or offline path.
                    repo.registerPush()
                }
                is DorronexResult.Failure -> {
                    val authRejected = me.httpStatus == 401 || me.httpStatus == 403
                    if (authRejected) {
                        repo.dropSession()
                        // Replaces the whole state rather than copying, so the cached name and
                        // email and any flags are wiped; loading must be set false here because
                        // the default is true.
                        _ui.value = UiState(loading = false, signedIn = false)
                    } else {
                        // Any other failure: keep the saved identity.
                        _ui.update { it.copy(loading = false, signedIn = true) }
                    }
                }
            }
        }
    }

    fun clearError() = _ui.update { it.copy(error = null) }

    /** Move from the sign in screen to the forgot password email step. */
    fun goToForgot() = _ui.update { it.copy(authScreen = AuthScreen.Forgot, error = null) }

    /** Return to the sign in screen from any auth step. */
    fun goToLogin() = _ui.update {
        it.copy(authScreen = AuthScreen.Login, pendingEmail = "", error = null)
    }

    /**
     * Sign in with email and password. `agree` is the terms checkbox from the
     * sign in screen: when it is not ticked we stop here with a message and
     * never call the API.
     */
    fun signin(email: String, password: String, agree: Boolean) {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || password.isBlank()) {
            _ui.update { it.copy(error = "Please enter your email and password.") }
            return
        }
        if (!agree) {
            _ui.update { it.copy(error = "Please agree to the Terms and Conditions to continue.") }
            return
        }
        viewModelScope.launch {
            // pendingEmail is kept so hydrateAfterAuth can fall back to it when the profile load
            // fails.
            _ui.update { it.copy(signingIn = true, error = null, pendingEmail = cleanEmail) }
            when (val res = repo.signin(cleanEmail, password, agree)) {
                is DorronexResult.Failure ->
                    _ui.update { it.copy(signingIn = false, error = res.message) }
                is DorronexResult.Success -> {
                    // With two factor the user stays signed out and signingIn is cleared here;
                    // otherwise it stays true until hydration calls onDone.
                    if (res.data.twoFactor) {
                        _ui.update {
                            it.copy(
                                signingIn = false,
                                authScreen = AuthScreen.Verify2fa,
                                resend = ResendState.Idle,
                            )
                        }
                    } else {
                        hydrateAfterAuth(
                            mustChange = res.data.mustChangePassword,
                            onDone = { _ui.update { it.copy(signingIn = false) } },
                        )
                    }
                }
            }
        }
    }

    fun verify2fa(code: String) {
        // Only the length is checked before the request.
        if (code.length != OTP_LENGTH) {
            _ui.update { it.copy(error = "Please enter the full 6 digit code.") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(verifying = true, error = null) }
            when (val res = repo.verify2fa(code)) {
                is DorronexResult.Failure ->
                    _ui.update { it.copy(verifying = false, error = res.message) }
                is DorronexResult.Success ->
                    hydrateAfterAuth(
                        mustChange = res.data.mustChangePassword,
                        onDone = { _ui.update { it.copy(verifying = false) } },
                    )
            }
        }
    }

    /** Ask the server to re-send the two factor code, with a brief confirmation. */
    fun resend2fa() {
        viewModelScope.launch {
            _ui.update { it.copy(resend = ResendState.Sending, error = null) }
            val res = repo.resend2fa()
            if (res is DorronexResult.Failure) {
                _ui.update { it.copy(resend = ResendState.Idle, error = res.message) }
                return@launch
            }
            _ui.update { it.copy(resend = ResendState.Sent) }
            delay(2500)
            _ui.update { it.copy(resend = ResendState.Idle) }
        }
    }

    /** After a successful sign in or two factor verification: start a new
     *  session, load the profile, mark the user signed in, track the event
     *  and register this device for push. */
    private fun hydrateAfterAuth(mustChange: Boolean, onDone: () -> Unit) {
        viewModelScope.launch {
            // Runs before me(), so the profile load follows the new session.
            repo.startNewSession()
            val me = repo.me()
            val name = (me as? DorronexResult.Success)?.data?.name ?: ""
            // Must read pendingEmail before the update below clears it. If me() fails, name is
            // empty and email is the typed address.
            val email = (me as? DorronexResult.Success)?.data?.email ?: _ui.value.pendingEmail
            _ui.update {
                it.copy(
                    signedIn = true,
                    mustChangePassword = mustChange,
                    name = name,
                    email = email,
                    authScreen = AuthScreen.Login,
                    pendingEmail = "",
                )
            }
            // Tracking and onDone run after the signed in state is set; registerPush runs last, so
            // the busy flag clears without waiting on push registration.
            tracker.action("signed_in", mapOf("email" to email))
            onDone()
            repo.registerPush()
        }
    }

    fun sendForgotCode(email: String) {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank()) {
            _ui.update { it.copy(error = "Please enter your email.") }
            return
        }
        viewModelScope.launch {
            // pendingEmail stays set on the Reset screen until goToLogin or a successful reset
            // clears it.
            _ui.update { it.copy(sendingForgot = true, error = null, pendingEmail = cleanEmail) }
            when (val res = repo.forgotPassword(cleanEmail)) {
                is DorronexResult.Failure ->
                    _ui.update { it.copy(sendingForgot = false, error = res.message) }
                is DorronexResult.Success ->
                    _ui.update { it.copy(sendingForgot = false, authScreen = AuthScreen.Reset) }
            }
        }
    }

    fun resetPassword(code: String, newPassword: String, confirm: String) {
        if (code.length != OTP_LENGTH) {
            _ui.update { it.copy(error = "Enter the 6 digit code.") }
            return
        }
        // Checks run in order (code, length, match), and only the first failing message is shown.
        if (newPassword.length < 8) {
            _ui.update { it.copy(error = "Password must be at least 8 characters.") }
            return
        }
        if (newPassword != confirm) {
            _ui.update { it.copy(error = "The passwords do not match.") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(resettingPassword = true, error = null) }
            when (val res = repo.resetPassword(code, newPassword)) {
                is DorronexResult.Failure ->
                    _ui.update { it.copy(resettingPassword = false, error = res.message) }
                is DorronexResult.Success ->
                    _ui.update {
                        it.copy(
                            resettingPassword = false,
                            authScreen = AuthScreen.Login,
                            pendingEmail = "",
                            error = null,
                        )
                    }
            }
        }
    }

    /** Change the password of the signed in user. */
    fun changePassword(
        current: String,
        newPassword: String,
        confirm: String,
        onSuccess: () -> Unit = {},
    ) {
        // The current password is not checked here and is sent as typed, even if empty.
        if (newPassword.length < 8) {
            _ui.update { it.copy(error = "New password must be at least 8 characters.") }
            return
        }
        if (newPassword != confirm) {
            _ui.update { it.copy(error = "The new passwords do not match.") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(changingPassword = true, error = null) }
            when (val res = repo.changePassword(current, newPassword)) {
                is DorronexResult.Failure ->
                    _ui.update { it.copy(changingPassword = false, error = res.message) }
                is DorronexResult.Success -> {
                    // Clearing mustChangePassword lets a forced change prompt close. onSuccess
                    // runs only on success, after the state update.
                    _ui.update { it.copy(changingPassword = false, mustChangePassword = false, error = null) }
                    onSuccess()
                }
            }
        }
    }

    /** Sign out, unless a sign out is already running. */
    fun signOut() {
        // The flag is set only inside the coroutine, after the tracking call.
        if (_ui.value.signingOut) return
        viewModelScope.launch {
            // Capture the identity before clearing it for the sign out event.
            tracker.action("signed_out", mapOf("email" to _ui.value.email))
            // Mark sign out in progress until the server call returns.
            _ui.update { it.copy(signingOut = true) }
            repo.signout()
            // A full reset also clears signingOut, name and email, and returns authScreen to
            // Login.
            _ui.value = UiState(loading = false, signedIn = false)
        }
    }
}
