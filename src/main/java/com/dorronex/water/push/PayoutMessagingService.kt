package com.dorronex.water.push

import com.dorronex.water.data.WaterRepository
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Receives push messages: registers a new FCM token with the server and shows a notification for
 * each payout message.
 */
@AndroidEntryPoint
class PayoutMessagingService : Hilt_PayoutMessagingService() {
    @Inject lateinit var repo: WaterRepository

    /** Lives as long as the service; cancelled in [onDestroy]. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // registerPush does nothing without a session; signing in registers the token later.
        scope.launch { repo.registerPush(token) }
    }

    /**
     * Takes the text from the notification part or from the data keys "title"/"body", whichever
     * the server sent; a message with neither still shows a plain payout notice.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"]
        val body = message.notification?.body ?: message.data["body"]
        if (title == null && body == null && message.data.isEmpty()) return
        PayoutNotifications.show(
            this,
            title ?: "Payout update",
            body ?: "Open Dorronex Water to see your payouts.",
        )
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
