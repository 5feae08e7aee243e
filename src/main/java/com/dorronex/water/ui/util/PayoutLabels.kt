package com.dorronex.water.ui.util

import com.dorronex.water.data.api.Payout

/** Human labels for the payout `type` discriminator. */
fun payoutTypeLabel(type: String?): String = when (type) {
    "instant" -> "Instant"
    "scheduled" -> "Scheduled"
    "debt" -> "To debt"
    "carried" -> "Carried forward"
    "invoiced" -> "Own paybill"
    else -> "Payout"
}

/** Longer headline for a payout type. */
fun payoutTypeTitle(type: String?): String = when (type) {
    "instant" -> "Instant payout"
    "scheduled" -> "Scheduled payout"
    "debt" -> "Debt repayment"
    "carried" -> "Carried forward"
    "invoiced" -> "Own paybill"
    else -> "Payout"
}

/**
 * Status label for a payout:
 *  - debt → Applied to debt, carried → Added to next payout,
 *    invoiced → In owner's paybill, paid_manually → Paid manually,
 *  - `error` / `failed` → Failed (retryState refines it:
 *    in_progress / scheduled → Retrying, resolved → Resolved,
 *    retried → Retried),
 *  - otherwise the status with underscores as spaces, or "—" if blank.
 */
fun payoutStatusLabel(p: Payout): String = when {
    // Type is checked before status, so a failed debt, carried or invoiced payout still shows its
    // type label.
    p.type == "debt" -> "Applied to debt"
    p.type == "carried" -> "Added to next payout"
    p.type == "invoiced" -> "In owner's paybill"
    p.status == "paid_manually" -> "Paid manually"
    // retryState is read only for failed or error payouts and is ignored for any other status.
    p.status == "failed" || p.status == "error" -> when (p.retryState) {
        "resolved" -> "Resolved"
        "in_progress" -> "Retrying"
        "scheduled" -> "Retrying"
        "retried" -> "Retried"
        else -> "Failed"
    }
    else -> p.status?.takeIf { it.isNotBlank() }?.replace('_', ' ') ?: "—"
}

/** True for an `instant` or `scheduled` payout whose status is not
 *  `error` or `failed`. */
fun isPaidOut(p: Payout): Boolean =
    (p.type == "instant" || p.type == "scheduled") && p.status !in setOf("error", "failed")

/**
 * Who the money went to: the landlord's phone for `instant` / `scheduled`
 * payouts, empty for every other type or when no phone is set.
 */
fun payoutReceiver(p: Payout): String {
    // Unlike isPaidOut, status is not checked, so a failed instant payout still returns the phone.
    if (p.type != "instant" && p.type != "scheduled") return ""
    return p.landlordPhone ?: ""
}

/** Display name of the payout's destination, when available. */
fun payoutReceiverName(p: Payout): String =
    if (payoutReceiver(p).isNotBlank()) p.receiverName else ""
