/*
 * Fetches one transactions page through the repository's API, turning a blank search query into
 * null.
 */
package com.dorronex.water.data

import com.dorronex.water.data.api.TransactionsPage

internal suspend fun fetchPaymentsPage(
    repository: WaterRepository,
    limit: Int,
    before: Long?,
    q: String?,
    from: Long?,
    to: Long?,
): TransactionsPage = repository.api.transactionsPage(limit, before, q?.takeIf { it.isNotBlank() }, from, to)
