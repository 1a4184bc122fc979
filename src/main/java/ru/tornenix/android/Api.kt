/*
 * Calls the account's web portal: form-encoded requests, JSON answers. login stores the portal's
 * token under "token" in Store.prefs, and every call sends the stored token. The address is the
 * portal's unless the system property tornenix.server names another; it is read at each call.
 */
package ru.tornenix.android

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {
    fun login(context: Context, email: String, password: String) {
        val json = call(context, "POST", "/api/login", mapOf("email" to email, "password" to password))
        Store.prefs(context).edit().putString("token", json.getString("token")).apply()
    }

    fun load(context: Context, hours: Int): GlucoseData {
        val json = call(context, "GET", "/api/glucose?hours=$hours")
        val list = json.getJSONArray("points")
        val points = (0 until list.length()).map { list.getJSONArray(it).let { p -> p.getLong(0) to p.getDouble(1) } }
        return GlucoseData(Snapshot.from(json.getJSONObject("snapshot")), points)
    }

    fun thresholds(context: Context) = Thresholds.from(call(context, "GET", "/api/thresholds"))

    fun saveThresholds(context: Context, thresholds: Thresholds) {
        call(context, "PUT", "/api/thresholds", mapOf(
            "urgent_low" to thresholds.urgentLow, "low" to thresholds.low, "high" to thresholds.high,
            "very_high" to thresholds.veryHigh, "fast_rate" to thresholds.fastRate,
        ))
    }

    /** Throws an IOException with the portal's error text when it answers with an error. */
    private fun call(context: Context, method: String, path: String, form: Map<String, Any>? = null): JSONObject {
        val server = System.getProperty("tornenix.server") ?: "https://app.glucose-portal.example"
        val connection = URL(server + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer " + Store.prefs(context).getString("token", ""))
            if (form != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = form.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), "UTF-8") }
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val ok = code in 200..299
            val stream = if (ok) connection.inputStream else connection.errorStream
            val json = JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
            if (!ok) throw IOException(json.optString("error", "Ошибка сервера: $code"))
            return json
        } finally {
            connection.disconnect()
        }
    }
}
