/*
 * Fetches the published version information from the repository and exposes its Android part
 * through a read-only state flow. Callers may invoke check() repeatedly, but only the first call
 * starts a request. The result arrives asynchronously in viewModelScope, and info stays null until
 * a response succeeds.
 */
package com.dorronex.water.ui.components

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.AndroidVersionInfo
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Consulta una sola vez la información de versión Android publicada
 * y la expone en [state].
 */
@HiltViewModel
class UpdateCheckViewModel @Inject constructor(
    private val repo: WaterRepository,
) : ViewModel() {

    data class State(
        val info: AndroidVersionInfo? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * This flag is set before the request is launched, so a failed request is never retried, and
     * info just stays null.
     */
    private var fetched = false

    fun check() {
        if (fetched) return
        fetched = true
        viewModelScope.launch {
            when (val r = repo.version()) {
                is DorronexResult.Success -> _state.update { it.copy(info = r.data.android) }
                is DorronexResult.Failure -> Unit
            }
        }
    }
}
