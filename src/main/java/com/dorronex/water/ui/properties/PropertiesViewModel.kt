/*
 * Lists properties the same way: cached items seed the state on creation and load() replaces them
 * with fresh ones, while the hasData flag records whether any list has been shown. That flag,
 * rather than an empty items list, decides both whether the full-screen loader appears and whether
 * a failure is reported, so a successful load of zero properties still counts as loaded.
 */
package com.dorronex.water.ui.properties

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorronex.water.data.WaterRepository
import com.dorronex.water.data.api.PropertyListItem
import com.dorronex.water.domain.util.DorronexResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PropertiesViewModel @Inject constructor(private val repo: WaterRepository) : ViewModel() {
    data class UiState(
        val loading: Boolean = true,
        val items: List<PropertyListItem> = emptyList(),
        val refreshing: Boolean = false,
        val error: String? = null
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Set by a cache hit or a network success and never cleared.
     */
    private var hasData = false

    init {
        viewModelScope.launch {
            repo.cachedProperties()?.let { cached ->
                if (!hasData) { hasData = true; _ui.update { it.copy(loading = false, items = cached.items) } }
            }
        }
        load()
    }

    fun refresh() = load(pull = true)

    fun load(pull: Boolean = false) {
        viewModelScope.launch {
            // Example: a pull refresh gives loading=false and refreshing=true, while a first load
            // with nothing shown gives loading=true and refreshing=false.
            _ui.update { it.copy(loading = !hasData && !pull, refreshing = pull, error = null) }
            when (val r = repo.properties()) {
                is DorronexResult.Success -> {
                    hasData = true
                    _ui.update { it.copy(loading = false, items = r.data.items, refreshing = false) }
                }
                is DorronexResult.Failure -> _ui.update { it.copy(loading = false, refreshing = false,
                    error = if (hasData) null else r.message) }
            }
        }
    }
}
