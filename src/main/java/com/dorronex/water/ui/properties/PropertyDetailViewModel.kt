package com.dorronex.water.ui.properties

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.EventTracker
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.PropertyDetailResponse
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Paints the cached property detail immediately, then refreshes it over the network,
 * and applies one price to every meter of the property.
 */
@HiltViewModel
class PropertyDetailViewModel @Inject constructor(
    private val repo: WaterRepository,
    private val tracker: EventTracker,
) : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val data: PropertyDetailResponse? = null,
        val error: String? = null,
        /** Set while the "apply this price to all" action is in flight. */
        val bulkBusy: Boolean = false,
        /** Set when the bulk-price action fails; kept separate from [error]. */
        val bulkError: String? = null,
        /** Success message ("Set price on N meters."). */
        val bulkMessage: String? = null,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui = _ui.asStateFlow()

    private var propertyId: String = ""

    /** Skips re-initialising when the same property is already loaded. */
    fun start(id: String) {
        if (id == propertyId && _ui.value.data != null) return
        propertyId = id
        // Clearing data here lets the cache guard below see an empty page, and stops the previous
        // property's detail from showing under the new id.
        _ui.update { it.copy(loading = true, data = null, error = null) }
        viewModelScope.launch {
            repo.cachedProperty(id)?.let { cached ->
                // Only paint the cache if we're still on the same property and nothing has loaded yet.
                _ui.update { s -> if (s.data == null && propertyId == id) s.copy(loading = false, data = cached) else s }
            }
        }
        // Runs alongside the cache read. Whichever finishes first paints, but the cache only
        // paints while data is still null, so it never overwrites a network result.
        load()
    }

    fun load() {
        val id = propertyId
        viewModelScope.launch {
            // The spinner shows only when nothing is on screen; a refresh keeps the current detail
            // visible.
            _ui.update { it.copy(loading = it.data == null, error = null) }
            // An answer for a property that is no longer the current one is dropped.
            when (val res = repo.property(id)) {
                is DorronexResult.Success -> _ui.update { if (propertyId != id) it else it.copy(loading = false, data = res.data) }
                // If we're already showing detail, keep it rather than report an error.
                is DorronexResult.Failure -> _ui.update {
                    if (propertyId != id) it else it.copy(loading = false, error = if (it.data == null) res.message else null)
                }
            }
        }
    }

    /** Drop any stale bulk-action feedback. */
    fun clearBulk() = _ui.update { it.copy(bulkError = null, bulkMessage = null) }

    /** Apply one price to every meter in this property, then refresh. */
    fun applyBulkPrice(price: Double, onDone: () -> Unit) {
        viewModelScope.launch {
            // Clears earlier feedback so a stale success or failure isn't shown during the new
            // attempt.
            _ui.update { it.copy(bulkBusy = true, bulkError = null, bulkMessage = null) }
            when (val res = repo.bulkPrice(propertyId, price)) {
                is DorronexResult.Success -> {
                    val n = res.data.updated
                    tracker.action("property_bulk_price", mapOf("property" to propertyId, "price" to price.toString(), "updated" to n.toString()))
                    // Singular only for exactly one, e.g. 1 gives "Set price on 1 meter.", 3 gives
                    // "Set price on 3 meters."
                    _ui.update { it.copy(bulkBusy = false, bulkMessage = "Set price on $n ${if (n == 1) "meter" else "meters"}.") }
                    // load() only launches the refresh, so onDone runs before the new detail
                    // arrives.
                    load()        // refresh the detail
                    onDone()
                }
                // Report the failure via bulkError, leaving the page error untouched.
                is DorronexResult.Failure -> _ui.update { it.copy(bulkBusy = false, bulkError = res.message) }
            }
        }
    }
}
