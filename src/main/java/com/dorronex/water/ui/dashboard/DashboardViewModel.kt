package com.dorronex.water.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.DashboardResponse
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val repo: WaterRepository,
) : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val data: DashboardResponse? = null,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        // Offline-first: paint the last-known snapshot immediately, then refresh.
        viewModelScope.launch {
            // Fills in only while nothing has arrived yet, so a network result that lands first is
            // never replaced by the older cached snapshot; a failure that landed first gives way to it.
            repo.cachedDashboard()?.let { cached ->
                _ui.update { if (it.data == null) it.copy(loading = false, data = cached, error = null) else it }
            }
        }
        load()
    }

    fun refresh() = load(pull = true)

    fun load(pull: Boolean = false) {
        viewModelScope.launch {
            // The full-screen spinner shows only when nothing is on screen and this is not a pull;
            // a pull sets refreshing instead.
            _ui.update { it.copy(loading = it.data == null && !pull, refreshing = pull, error = null) }
            // On failure, any data already shown stays, and the error is set only when there is
            // nothing else to display.
            when (val r = repo.dashboard()) {
                is DorronexResult.Success ->
                    _ui.update { it.copy(loading = false, refreshing = false, data = r.data) }
                is DorronexResult.Failure ->
                    _ui.update { it.copy(loading = false, refreshing = false, error = if (it.data == null) r.message else null) }
            }
        }
    }
}
