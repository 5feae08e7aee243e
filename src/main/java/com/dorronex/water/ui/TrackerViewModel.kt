package com.dorronex.water.ui

import androidx.lifecycle.ViewModel
import com.dorronex.water.data.EventTracker
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** Hands the app-wide [EventTracker] to composables, which cannot be injected themselves. */
@HiltViewModel
class TrackerViewModel @Inject constructor(val tracker: EventTracker) : ViewModel()
