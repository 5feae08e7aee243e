/*
 * Collects analytics events in memory and posts them to the API in batches. screen and action both
 * go through enqueue, which stamps each event with the stored per-install anonId and a
 * per-instance sessionId. A background loop flushes every 4 seconds, and any add that leaves 10 or
 * more events buffered launches an extra flush. A failed send drops that batch.
 */
package com.dorronex.water.data

import android.content.Context
import android.content.SharedPreferences
import com.dorronex.water.data.api.EventDto
import com.dorronex.water.data.api.EventsRequest
import com.dorronex.water.data.api.WaterApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Мобильный аналитический трекер.
 *  Копит события локально и батчем тихо отправляет на бэк. */
@Singleton
class EventTracker @Inject constructor(
    private val api: WaterApi,
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ps_events", Context.MODE_PRIVATE)
    // Постоянный UUID устройства.
    private val anonId: String = prefs.getString("anonId", null) ?: UUID.randomUUID()
        .toString().also { prefs.edit().putString("anonId", it).apply() }
    /**
     * Made fresh for each tracker; as a singleton, that is once per process.
     */
    private val sessionId: String = UUID.randomUUID().toString()

    /**
     * SupervisorJob keeps a failing flush coroutine from cancelling the endless flush loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val buffer = Collections.synchronizedList(mutableListOf<EventDto>())

    init {
        // Фоновый флаш — раз в ~4с, чтобы батчить события.
        scope.launch {
            while (true) {
                delay(4000)
                flush()
            }
        }
    }

    /** Открытие/переход на экран. Null/blank — игнорируем. */
    fun screen(name: String?) {
        val n = name?.takeIf { it.isNotBlank() } ?: return
        enqueue("screen_view", n, path = n, meta = null)
    }

    /** Произвольное действие (тап по кнопке и т.п.). */
    fun action(name: String, meta: Map<String, String>? = null) {
        enqueue("action", name, path = null, meta = meta)
    }

    private fun enqueue(type: String, name: String, path: String?, meta: Map<String, String>?) {
        // Name and path are cut to 300 characters, and an empty meta map is sent as null.
        buffer.add(
            EventDto(
                type = type,
                name = name.take(300),
                path = path?.take(300),
                meta = meta?.takeIf { it.isNotEmpty() },
                anonId = anonId,
                sessionId = sessionId,
                clientAt = System.currentTimeMillis(),
            ),
        )
        // If two adds reach this line before a flush drains the buffer, two flushes run; the
        // second either gets the remaining events or returns on an empty buffer.
        if (buffer.size >= 10) scope.launch { flush() }
    }

    private suspend fun flush() {
        // Copy and clear happen under the list's own lock, so an event added concurrently is
        // neither lost nor sent twice.
        val batch = synchronized(buffer) {
            if (buffer.isEmpty()) return
            buffer.toList().also { buffer.clear() }
        }
        // Молча глотаем сетевые ошибки — аналитика не должна мешать приложению.
        runCatching { api.sendEvents(EventsRequest(batch)) }
    }
}
