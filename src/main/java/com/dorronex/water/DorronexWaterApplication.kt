/*
 * Startup hook that plants a Timber debug tree only in debug builds and registers the payout
 * notification channel.
 */
package com.dorronex.water

import com.dorronex.water.push.PayoutNotifications
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

@HiltAndroidApp
class DorronexWaterApplication : Hilt_DorronexWaterApplication() {
    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) Timber.plant(Timber.DebugTree())
        PayoutNotifications.createChannel(this)
    }
}
