/*
 * Serializable transaction page; absent fields decode as no rows, null cursor, hasMore false.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TransactionsPage(
    val rows: List<TxnRow> = emptyList(),
    val nextCursor: Long? = null,
    val hasMore: Boolean = false,
)
