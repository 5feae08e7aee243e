/*
 * Holds the state of one meter's detail screen and runs its loads and edits through the
 * repository. start picks the meter, shows any cached copy at once, and calls load to fetch fresh
 * data; each successful save or confirmed toggle calls load again. Every action writes its own
 * busy, message and error fields into the single UiState flow. Turning a meter on or off takes two
 * steps: requestToggle opens the code prompt, and confirmToggle sends the code.
 */
package com.dorronex.water.ui.meters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.EventTracker
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.MeterDetailResponse
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MeterDetailViewModel @Inject constructor(
    private val repo: WaterRepository,
    private val tracker: EventTracker,
) : ViewModel() {

    /**
     * Price, label and toggle each have separate busy, message and error fields, so one action's
     * outcome never overwrites another's.
     */
    data class UiState(
        val loading: Boolean = true,
        val data: MeterDetailResponse? = null,
        val error: String? = null,
        val savingPrice: Boolean = false,
        val priceMessage: String? = null,
        val priceError: String? = null,
        val savingLabel: Boolean = false,
        val labelMessage: String? = null,
        val labelError: String? = null,
        val otpOpen: Boolean = false,
        val toggleBusy: Boolean = false,
        val toggleError: String? = null,
        val nextStatus: String = "",
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Empty until start runs; every action reads it when its coroutine runs, not when the action
     * was called.
     */
    private var meterId: String = ""

    fun start(id: String) {
        // A repeat start for the same meter after data has arrived does nothing, so a second call
        // does not refetch; the same id while data is still null loads again.
        if (id == meterId && _ui.value.data != null) return
        meterId = id
        // Clearing data here lets the cache check below tell that no fresh result has arrived yet.
        _ui.update { it.copy(loading = true, data = null, error = null) }
        viewModelScope.launch {
            repo.cachedMeter(id)?.let { c ->
                // Show the cached meter only if nothing fresher arrived and the meter is still the current one
                _ui.update {
                    if (it.data == null && meterId == id) it.copy(loading = false, data = c) else it
                }
            }
        }
        // Runs alongside the cache read; if the network answer lands first, data is no longer null
        // and the cached copy is skipped.
        load()
    }

    fun load() {
        // Captured so that if start switches meters before the request returns, the comparisons
        // below discard the stale answer.
        val id = meterId
        viewModelScope.launch {
            // The spinner shows only when there is nothing on screen; a refresh keeps the current
            // data visible.
            _ui.update { it.copy(loading = it.data == null, error = null) }
            // An answer for a meter that is no longer the current one is dropped.
            when (val r = repo.meter(id)) {
                is DorronexResult.Success -> _ui.update {
                    if (meterId != id) it else it.copy(loading = false, data = r.data)
                }
                is DorronexResult.Failure -> _ui.update {
                    // The error appears only when no data is shown: a failed refresh over a loaded
                    // meter keeps the old data and shows no error.
                    if (meterId != id) it else it.copy(loading = false, error = if (it.data == null) r.message else null)
                }
            }
        }
    }

    /** Saves the meter's price per unit; null clears it. */
    fun savePrice(price: Double?) {
        viewModelScope.launch {
            _ui.update { it.copy(savingPrice = true, priceMessage = null, priceError = null) }
            when (val r = repo.setMeterPrice(meterId, price)) {
                is DorronexResult.Success -> {
                    tracker.action("meter_save_price",
                        mapOf("meter" to meterId, "price" to price.toString()))
                    _ui.update {
                        // The message comes from the argument: savePrice(null) gives "Price
                        // cleared.", and savePrice(2.5) gives "Price updated.".
                        it.copy(savingPrice = false, priceMessage = if (price == null) "Price cleared." else "Price updated.")
                    }
                    load()
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(savingPrice = false, priceError = r.message)
                }
            }
        }
    }

    fun saveLabel(label: String) {
        viewModelScope.launch {
            _ui.update { it.copy(savingLabel = true, labelMessage = null, labelError = null) }
            when (val r = repo.setMeterLabel(meterId, label.trim())) {
                is DorronexResult.Success -> {
                    tracker.action("meter_save_label", mapOf("meter" to meterId))
                    // The message is based on the label the repository returns, so a label that
                    // was trimmed to blank and came back blank reads "Label removed.".
                    val msg = if (r.data.label.isNullOrBlank()) "Label removed." else "Label saved."
                    _ui.update { it.copy(savingLabel = false, labelMessage = msg) }
                    load()
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(savingLabel = false, labelError = r.message)
                }
            }
        }
    }

    fun requestToggle() {
        viewModelScope.launch {
            _ui.update { it.copy(toggleBusy = true, toggleError = null) }
            when (val r = repo.toggleMeter(meterId, null)) {
                is DorronexResult.Success -> _ui.update {
                    // A failure also opens the prompt, so toggleError is shown inside it;
                    // nextStatus falls back to empty when next is null.
                    it.copy(otpOpen = true, toggleBusy = false, nextStatus = r.data.next ?: "")
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(otpOpen = true, toggleBusy = false, toggleError = r.message)
                }
            }
        }
    }

    fun confirmToggle(code: String) {
        viewModelScope.launch {
            _ui.update { it.copy(toggleBusy = true, toggleError = null) }
            when (val r = repo.toggleMeter(meterId, code)) {
                is DorronexResult.Success -> {
                    tracker.action("meter_toggle",
                        mapOf("meter" to meterId, "to" to _ui.value.nextStatus))
                    _ui.update { it.copy(otpOpen = false, toggleBusy = false) }
                    load()
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(toggleBusy = false, toggleError = r.message)
                }
            }
        }
    }

    fun cancelToggle() {
        // nextStatus is kept; the next requestToggle replaces it only when that call succeeds.
        _ui.update { it.copy(otpOpen = false, toggleError = null) }
    }
}
