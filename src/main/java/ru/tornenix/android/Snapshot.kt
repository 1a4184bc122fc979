/*
 * Holds one server state for display and formats its value and age as Russian text. EMPTY is the
 * placeholder the widget uses when loading fails.
 */
package ru.tornenix.android

import java.util.Locale
import org.json.JSONObject

/** Снимок состояния с сервера. */
data class Snapshot(
    val value: Double?,
    val ageMin: Int?,
    val status: String,
    val trend: String,
    val arrow: String,
    val low: Double,
    val high: Double,
) {
    val valueText: String
        get() = value?.let { "%.1f".format(Locale.US, it).replace('.', ',') } ?: "—"

    val ageText: String
        get() = when {
            ageMin == null -> "Нет данных"
            ageMin == 0 -> "только что"
            else -> "$ageMin мин назад"
        }

    companion object {
        val EMPTY = Snapshot(null, null, "нет данных", "стабильно", "→", 3.9, 10.0)

        /**
         * Only value and age_min may be JSON null; the other keys are required, and getString or
         * getDouble throws if one is absent.
         */
        fun from(json: JSONObject) = Snapshot(
            value = if (json.isNull("value")) null else json.getDouble("value"),
            ageMin = if (json.isNull("age_min")) null else json.getInt("age_min"),
            status = json.getString("status"),
            trend = json.getString("trend"),
            arrow = json.getString("arrow"),
            low = json.getDouble("low"),
            high = json.getDouble("high"),
        )
    }
}
