package com.dorronex.water.ui.statements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.StatementPickersResponse
import com.dorronex.water.data.api.StatementResponse
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class StatementsViewModel @Inject constructor(
    private val repo: WaterRepository,
) : ViewModel() {

    data class UiState(
        val loadingPickers: Boolean = true,
        val pickers: StatementPickersResponse? = null,
        val pickersError: String? = null,
        val refreshing: Boolean = false,
        val generating: Boolean = false,
        val result: StatementResponse? = null,
        val error: String? = null,
    ) { val loading get() = generating }

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private var pickersJob: Job? = null

    init {
        viewModelScope.launch {
            // Cached pickers appear at once, and the network fetch then replaces them.
            repo.cachedStatementPickers()?.let { cached ->
                _ui.update { it.copy(loadingPickers = false, pickers = cached) }
            }
            loadPickers(retries = 2)
        }
    }

    fun loadPickers(retries: Int = 0) {
        // Only one pickers load runs at a time; calls during one are ignored.
        if (pickersJob?.isActive == true) return
        pickersJob = viewModelScope.launch {
            // The spinner shows only when there are no cached or earlier pickers.
            _ui.update { it.copy(loadingPickers = it.pickers == null, pickersError = null) }
            var res = repo.statementPickers()
            var attempt = 0
            while (res is DorronexResult.Failure && attempt < retries) {
                attempt++
                delay(1500L * attempt)
                res = repo.statementPickers()
            }
            when (res) {
                is DorronexResult.Success -> _ui.update {
                    it.copy(loadingPickers = false, pickers = res.data, pickersError = null)
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(
                        loadingPickers = false,
                        pickersError = if (it.pickers == null) res.message else null,
                    )
                }
            }
        }
    }

    /** Refetches pickers without dropping existing data, then re-runs the last statement query, if any. */
    fun refresh() {
        viewModelScope.launch {
            _ui.update { it.copy(refreshing = true, error = null) }
            // loadPickers returns early while a load is active, so the running job (possibly in a
            // retry delay) is cancelled first to force a fresh fetch.
            pickersJob?.cancel()
            pickersJob = null
            loadPickers(retries = 0)
            // Waits for the new pickers load before re-running the last statement query.
            pickersJob?.join()
            lastQuery?.let { q ->
                when (val r = repo.statement(q[0], q[1], q[2], q[3])) {
                    is DorronexResult.Success -> _ui.update { it.copy(result = r.data) }
                    is DorronexResult.Failure -> _ui.update { it.copy(error = r.message) }
                }
            }
            _ui.update { it.copy(refreshing = false) }
        }
    }

    private var lastQuery: List<String>? = null

    /** Drops the shown statement and its error after an input change, so no stale result shows. */
    fun clear() = _ui.update { it.copy(result = null, error = null) }

    /** Re-runs the last statement query, if any (the retry of the error banner). */
    fun load() {
        lastQuery?.let { q -> generate(q[0], q[1], q[2], q[3]) }
    }

    /** Requests a statement for the given scope, id and period; the query is kept for refresh(). */
    fun generate(scope: String, id: String, from: String, to: String) {
        // Kept before the request starts, so refresh() re-runs it even after a failure. Indices 0
        // to 3 are scope, id, from, to.
        // An answer to an earlier query is dropped once a newer one has started.
        val query = listOf(scope, id, from, to)
        lastQuery = query
        viewModelScope.launch {
            _ui.update { it.copy(generating = true, result = null, error = null) }
            when (val r = repo.statement(scope, id, from, to)) {
                is DorronexResult.Success -> _ui.update { if (lastQuery !== query) it else it.copy(generating = false, result = r.data) }
                is DorronexResult.Failure -> _ui.update {
                    if (lastQuery !== query) it else it.copy(generating = false, error = r.message)
                }
            }
        }
    }
}
