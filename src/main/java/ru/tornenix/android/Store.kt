/*
 * Opens the private "monitor" preferences through the application context, never an activity.
 */
package ru.tornenix.android

import android.content.Context
import android.content.SharedPreferences

object Store {
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("monitor", Context.MODE_PRIVATE)
}
