/*
 * Shows payouts from the repository through one UiState flow. On creation, one coroutine fills the
 * state from cached payouts while load() fetches fresh ones, and either may finish first. The
 * cached copy is applied only if no data has arrived yet, so a faster network result is never
 * replaced by the older cache.
 */
package com.dorronex.water.ui.payouts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.PayoutsResponse
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PayoutsViewModel @Inject constructor(private val repo: WaterRepository) : ViewModel() {
    data class UiState(val loading: Boolean = true, val data: PayoutsResponse? = null,
                       val error: String? = null)
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch { repo.cachedPayouts()?.let { cached -> _ui.update { if (it.data == null) it.copy(loading = false, data = cached) else it } } }
        load()
    }

    fun load() {
        viewModelScope.launch {
            // A reload with payouts already on screen keeps loading false, so the old data stays
            // visible instead of a spinner, and a failure then shows no error.
            _ui.update { it.copy(loading = it.data == null, error = null) }
            when (val r = repo.payouts()) {
                is DorronexResult.Success -> _ui.update { it.copy(loading = false, data = r.data) }
                is DorronexResult.Failure -> _ui.update { it.copy(loading = false,
                    error = if (it.data == null) r.message else null) }
            }
        }
    }
}
