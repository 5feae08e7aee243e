/*
 * Describes a statement payload for kotlinx serialization, with nested classes for the subject,
 * the totals, each payment row and an optional account. Every property has a default, so a JSON
 * object missing any key still decodes, and an empty object yields a zeroed statement whose
 * subject and summary are empty instances rather than null.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StatementResponse(
    val restricted: Boolean = false,
    val scope: String = "all",
    val from: String = "",
    val to: String = "",
    val subject: StatementSubject = StatementSubject(),
    val meterCount: Int = 0,
    val summary: StatementSummary = StatementSummary(),
    val payments: List<StatementPayment> = emptyList(),
    val payouts: List<Payout> = emptyList(),
    val generatedAt: Long = 0,
    val account: StatementAccount? = null,
) {
    /**
     * Only kind and name are non-null; any other absent detail stays null.
     */
    @Serializable
    data class StatementSubject(
        val kind: String = "all",
        val name: String = "",
        val owner: String? = null,
        val ownerPhone: String? = null,
        val ownerEmail: String? = null,
        val location: String? = null,
        val pendingPayout: Double? = null,
        val payoutMode: String? = null,
        val meterNumber: String? = null,
        val label: String? = null,
        val propertyName: String? = null,
    )

    /**
     * Absent totals read as 0.0 and counts as 0, meaning no activity.
     */
    @Serializable
    data class StatementSummary(
        val gross: Double = 0.0,
        val facilitationFee: Double = 0.0,
        val netEarned: Double = 0.0,
        val transactionFees: Double = 0.0,
        val paidOut: Double = 0.0,
        val debtApplied: Double = 0.0,
        val held: Double = 0.0,
        val txCount: Int = 0,
        val units: Double = 0.0,
        val dorronexEarnings: Double = 0.0,
    )

    /**
     * Meter, receipt, token and units may be null, while missing text falls back to empty strings.
     */
    @Serializable
    data class StatementPayment(
        val ts: Long = 0,
        val meter: String? = null,
        val propertyName: String = "",
        val payer: String = "",
        val payerName: String = "",
        val gross: Double = 0.0,
        val fee: Double = 0.0,
        val rate: Double = 0.0,
        val isMeter: Boolean = false,
        val receipt: String? = null,
        val token: String? = null,
        val units: Double? = null,
    )

    /**
     * Only createdAt is nullable; missing text becomes empty strings.
     */
    @Serializable
    data class StatementAccount(
        val name: String = "",
        val phone: String = "",
        val email: String = "",
        val createdAt: Long? = null,
    )
}
