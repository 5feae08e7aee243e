package com.dorronex.water.push

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Links into the app from outside (a tapped payout notification), handed from the activity to the
 * app shell, which switches tabs and refreshes the payments list.
 */
object AppLinks {
    /** Intent action of a payout notification's tap: open the payments tab. */
    const val ACTION_OPEN_PAYMENTS = "com.dorronex.water.action.OPEN_PAYMENTS"

    /** The tab a link asks for ("payments"), or null once the shell has handled it. */
    val openTab = MutableStateFlow<String?>(null)

    /** Grows by one each time the app shell handles a payments link, so the payments list reloads. */
    val paymentsRefresh = MutableStateFlow(0)

    /**
     * Reads the link an [intent] carries. The action is cleared once handled, so the same intent
     * is not handled again when the activity is recreated.
     */
    fun handle(intent: Intent?) {
        if (intent?.action != ACTION_OPEN_PAYMENTS) return
        intent.action = null
        openTab.value = "payments"
    }
}
