/*
 * Serializable transaction rows with a count; absent fields decode as empty and zero.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TransactionsResponse(val rows: List<TxnRow> = emptyList(), val count: Int = 0)
