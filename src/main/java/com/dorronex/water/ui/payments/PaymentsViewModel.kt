/*
 * Drives the payments screen's paged, filterable list of transactions and exposes it as one
 * UiState flow. reload fetches the first page without a cursor and replaces the rows, and loadMore
 * appends later pages using the stored cursor. Every reload and term change increments generation.
 * Each request captures that value and drops its answer if a newer load has started since. The
 * filter setters update state and then reload, and the term setter waits 400 ms first.
 */
package com.dorronex.water.ui.payments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.TxnRow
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
class PaymentsViewModel @Inject constructor(private val repo: WaterRepository) : ViewModel() {

    /**
     * anyFilter is true when the term has non-blank text or either date bound is set.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadingMore: Boolean = false,
        val refreshing: Boolean = false,
        val rows: List<TxnRow> = emptyList(),
        val hasMore: Boolean = false,
        val error: String? = null,
        val moreError: String? = null,
        val term: String = "",
        val fromMs: Long? = null,
        val toMs: Long? = null,
    ) { val anyFilter get() = term.isNotBlank() || fromMs != null || toMs != null }

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    /**
     * Null means no next page is known yet, and loadMore returns early while it is null.
     */
    private var cursor: Long? = null
    private var generation = 0
    private var searchJob: Job? = null

    init {
        // Show the cached first page while the fresh one loads.
        viewModelScope.launch {
            val cached = repo.cachedFirstPayments()
            // The reload in init sets generation to 1, so the cache is applied only if no later
            // reload, term change or fresh result has arrived.
            if (cached != null && _ui.value.rows.isEmpty() && !_ui.value.anyFilter && generation <= 1) {
                cursor = cached.nextCursor
                _ui.update { it.copy(loading = false, rows = cached.rows, hasMore = cached.hasMore) }
            }
        }
        reload()
    }

    /** Debounced live search. */
    fun setTerm(t: String) {
        _ui.update { it.copy(term = t) }
        // The shown rows and cursor belong to the old term: loadMore waits for the new search,
        // and answers to the old term are dropped.
        generation++
        cursor = null
        searchJob?.cancel()
        // Each keystroke cancels the pending delay, so only a term left unchanged for 400 ms
        // triggers a search.
        searchJob = viewModelScope.launch { delay(400); reload(clear = true) }
    }
    fun setFrom(ms: Long?) { _ui.update { it.copy(fromMs = ms) }; reload(clear = true) }
    fun setTo(ms: Long?) { _ui.update { it.copy(toMs = ms) }; reload(clear = true) }
    /**
     * Cancelling here stops a pending search from firing after the reset.
     */
    fun clearFilters() { searchJob?.cancel(); _ui.update { it.copy(term = "", fromMs = null, toMs = null) }; reload(clear = true) }
    fun refresh() = reload(pull = true)

    fun reload(clear: Boolean = false, pull: Boolean = false) {
        val gen = ++generation
        cursor = null
        _ui.update {
            val rows = if (clear) emptyList() else it.rows
            it.copy(
                loading = rows.isEmpty() && !pull,
                loadingMore = false,
                refreshing = pull,
                rows = rows,
                hasMore = if (clear) false else it.hasMore,
                error = null,
                moreError = null,
            )
        }
        viewModelScope.launch {
            val s = _ui.value
            // The upper bound is moved one day (86,400,000 ms) past toMs.
            val toEnd = s.toMs?.plus(DAY_MS)
            // The filters are read when the coroutine runs, and a blank or whitespace-only term is
            // sent as null.
            when (val r = repo.paymentsPage(null, s.term.trim().ifBlank { null }, s.fromMs, toEnd)) {
                is DorronexResult.Success -> if (gen == generation) {
                    cursor = r.data.nextCursor
                    _ui.update { it.copy(loading = false, refreshing = false, rows = r.data.rows, hasMore = r.data.hasMore, error = null) }
                }
                is DorronexResult.Failure -> if (gen == generation) {
                    // The error is shown only if no rows are on screen, so a failed refresh over
                    // existing rows sets no error.
                    _ui.update { it.copy(loading = false, refreshing = false, error = if (it.rows.isEmpty()) r.message else null) }
                }
            }
        }
    }

    fun loadMore() {
        val s = _ui.value
        val c = cursor
        // Nothing runs during a first-page load, during another page load, at the end of the list,
        // or without a cursor.
        if (s.loading || s.loadingMore || !s.hasMore || c == null) return
        val gen = generation
        _ui.update { it.copy(loadingMore = true, moreError = null) }
        viewModelScope.launch {
            val toEnd = s.toMs?.plus(DAY_MS)
            when (val r = repo.paymentsPage(c, s.term.trim().ifBlank { null }, s.fromMs, toEnd)) {
                is DorronexResult.Success -> if (gen == generation) {
                    cursor = r.data.nextCursor
                    // distinctBy keeps the first row for each id, so overlapping pages add no
                    // duplicates.
                    _ui.update { it.copy(loadingMore = false, rows = (it.rows + r.data.rows).distinctBy { row -> row.id }, hasMore = r.data.hasMore) }
                }
                is DorronexResult.Failure -> if (gen == generation) _ui.update { it.copy(loadingMore = false, moreError = r.message) }
            }
        }
    }

    private companion object { const val DAY_MS = 86_400_000L }
}
