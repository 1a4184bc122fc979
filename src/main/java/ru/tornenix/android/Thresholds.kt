/*
 * Parses glucose and rate thresholds from JSON; every key is required, and from passes them
 * positionally, so their order must match the constructor.
 */
package ru.tornenix.android

import org.json.JSONObject

/** Пороговые значения глюкозы и скорости её изменения. */
data class Thresholds(
    val urgentLow: Double,
    val low: Double,
    val high: Double,
    val veryHigh: Double,
    val fastRate: Double,
) {
    companion object {
        fun from(json: JSONObject) = Thresholds(
            json.getDouble("urgent_low"), json.getDouble("low"),
            json.getDouble("high"), json.getDouble("very_high"),
            json.getDouble("fast_rate"),
        )
    }
}
