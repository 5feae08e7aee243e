/*
 * Holds the profile screen's state in one StateFlow and runs the network work behind it: loading
 * the profile, downloading the tariff PDF, and two OTP-confirmed changes (payout number, meter
 * status). Every change goes through `_ui.update`, and each side flow keeps its own busy and error
 * fields inside `UiState`. Payout and meter flows must be opened first, then send a code, then
 * confirm; a confirmed change resets its flow and calls `load()` so the shown profile is
 * refreshed.
 */
package com.dorronex.water.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.EventTracker
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.ProfileResponse
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val repo: WaterRepository,
    private val tracker: EventTracker,
) : ViewModel() {
    /**
     * Edit is the starting stage; it moves to Otp only after `sendPayoutCode` succeeds.
     */
    enum class PayoutStage { Edit, Otp }

    data class PayoutFlow(
        val open: Boolean = false,
        val propId: String = "",
        val propName: String = "",
        val number: String = "",
        val stage: PayoutStage = PayoutStage.Edit,
        val busy: Boolean = false,
        val error: String? = null,
    )

    /**
     * `nextStatus` is filled by the first toggle call and stays empty when the server gives no
     * next status.
     */
    data class MeterFlow(
        val open: Boolean = false,
        val meterId: String = "",
        val meterNumber: String = "",
        val nextStatus: String = "",
        val busy: Boolean = false,
        val error: String? = null,
    )

    data class UiState(
        val loading: Boolean = true,
        val data: ProfileResponse? = null,
        val error: String? = null,
        val payout: PayoutFlow = PayoutFlow(),
        val meter: MeterFlow = MeterFlow(),
        val tariffBusy: Boolean = false,
        val tariffError: String? = null,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * The cache read and `load()` run as separate coroutines, so either may finish first.
     */
    init {
        viewModelScope.launch {
            // The cached profile is applied only while `data` is still null, so it never
            // overwrites a fresher network result that arrived first.
            repo.cachedProfile()?.let { c ->
                _ui.update { if (it.data == null) it.copy(loading = false, data = c) else it }
            }
        }
        load()
    }

    /**
     * Fetch the tariff PDF and hand its bytes to the screen's `onReady` callback.
     * Busy and error state are tracked apart from `payout`/`meter`.
     */
    fun downloadTariff(onReady: (ByteArray) -> Unit) {
        // Ignores calls while a download is running.
        if (_ui.value.tariffBusy) return
        viewModelScope.launch {
            _ui.update { it.copy(tariffBusy = true, tariffError = null) }
            when (val r = repo.tariffPdf()) {
                is DorronexResult.Success -> {
                    _ui.update { it.copy(tariffBusy = false) }
                    // Busy is cleared before the callback runs; the callback is not called on
                    // failure.
                    onReady(r.data)
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(tariffBusy = false, tariffError = r.message)
                }
            }
        }
    }

    fun clearTariffError() = _ui.update { it.copy(tariffError = null) }

    fun load() {
        viewModelScope.launch {
            // The spinner shows only when nothing is on screen yet; with cached or earlier data
            // the refresh happens without it.
            _ui.update { it.copy(loading = it.data == null, error = null) }
            when (val r = repo.profile()) {
                is DorronexResult.Success -> _ui.update { it.copy(loading = false, data = r.data) }
                is DorronexResult.Failure -> _ui.update {
                    // When data is already shown, a failed refresh keeps that data and reports no
                    // error.
                    it.copy(loading = false, error = if (it.data == null) r.message else null)
                }
            }
        }
    }

    fun openPayout(propId: String, propName: String, current: String) =
        _ui.update { it.copy(payout = PayoutFlow(open = true, propId = propId, propName = propName, number = current)) }

    fun setPayoutNumber(n: String) = _ui.update { it.copy(payout = it.payout.copy(number = n)) }
    fun cancelPayout() = _ui.update { it.copy(payout = PayoutFlow()) }

    fun sendPayoutCode() {
        // The flow is read once here; the busy update below writes this snapshot back, so edits
        // made after the call are overwritten.
        val f = _ui.value.payout
        viewModelScope.launch {
            _ui.update { it.copy(payout = f.copy(busy = true, error = null)) }
            // A null code asks the server to send an OTP; `confirmPayout` calls the same method
            // with the entered code.
            when (val r = repo.payoutNumber(f.propId, f.number.trim(), null)) {
                is DorronexResult.Success -> _ui.update {
                    it.copy(payout = it.payout.copy(stage = PayoutStage.Otp, busy = false))
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(payout = it.payout.copy(busy = false, error = r.message))
                }
            }
        }
    }

    fun confirmPayout(code: String) {
        val f = _ui.value.payout
        viewModelScope.launch {
            _ui.update { it.copy(payout = f.copy(busy = true, error = null)) }
            when (val r = repo.payoutNumber(f.propId, f.number.trim(), code)) {
                is DorronexResult.Success -> {
                    tracker.action("payout_number_changed", mapOf("property" to f.propId))
                    // The flow is closed before reloading so the new number appears in the
                    // refreshed profile.
                    _ui.update { it.copy(payout = PayoutFlow()) }
                    load()
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(payout = it.payout.copy(busy = false, error = r.message))
                }
            }
        }
    }

    /** Phase 1: request the OTP for the meter's next status. */
    fun startMeterToggle(meterId: String, meterNumber: String) {
        viewModelScope.launch {
            // Starts a fresh flow, dropping any earlier status or error, and shows it busy at
            // once.
            _ui.update { it.copy(meter = MeterFlow(open = true, meterId = meterId, meterNumber = meterNumber, busy = true)) }
            when (val r = repo.toggleMeter(meterId, null)) {
                is DorronexResult.Success -> _ui.update {
                    it.copy(meter = it.meter.copy(nextStatus = r.data.next ?: "", busy = false))
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(meter = it.meter.copy(busy = false, error = r.message))
                }
            }
        }
    }

    /**
     * Resending repeats phase 1 with the stored meter, which also clears `nextStatus` and the
     * error until the reply arrives.
     */
    fun resendMeter() = startMeterToggle(_ui.value.meter.meterId, _ui.value.meter.meterNumber)
    fun cancelMeter() = _ui.update { it.copy(meter = MeterFlow()) }

    /** Phase 2: verify the OTP and toggle. */
    fun confirmMeter(code: String) {
        // The snapshot supplies both the meter id and the `nextStatus` logged on success.
        val f = _ui.value.meter
        viewModelScope.launch {
            _ui.update { it.copy(meter = f.copy(busy = true, error = null)) }
            when (val r = repo.toggleMeter(f.meterId, code)) {
                is DorronexResult.Success -> {
                    tracker.action("meter_toggle", mapOf("meter" to f.meterId, "to" to f.nextStatus))
                    // Closing the flow and reloading lets the profile show the meter's new status.
                    _ui.update { it.copy(meter = MeterFlow()) }
                    load()
                }
                is DorronexResult.Failure -> _ui.update {
                    it.copy(meter = it.meter.copy(busy = false, error = r.message))
                }
            }
        }
    }
}
