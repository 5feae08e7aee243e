/*
 * Serializable response carrying statement picker choices: a restricted flag, properties as IdName
 * entries, meters linked to properties, and a generation time.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StatementPickersResponse(
    val restricted: Boolean = false,
    val properties: List<IdName> = emptyList(),
    val meters: List<StatementMeterPick> = emptyList(),
    val generatedAt: Long = 0,
) {
    /**
     * Each meter names its property; a missing propertyId decodes as null, and other absent fields
     * take their defaults.
     */
    @Serializable
    data class StatementMeterPick(
        val id: String = "",
        val meterNumber: String = "",
        val label: String = "",
        val propertyId: String? = null,
        val propertyName: String = "",
    )
}
