/*
 * Runs the app's single activity, which swaps between three screens built in code: a login form, a
 * glucose dashboard and a threshold editor. All network calls go through Api on one background
 * thread. Results are posted back to the main-thread handler before any view is touched. The
 * fields snapshot and points hold the last successful load; render copies them into the views and
 * chart, and updateWidgets asks the home-screen widget provider to redraw. While the activity is
 * resumed, a repeating tick reloads data every minute.
 */
package ru.tornenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * A single thread runs every request in the order it was submitted, so a save and a load never
     * overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var chart: ChartView
    /** The dashboard's value, trend, status and age views, replaced with chart on each build. */
    private var texts: List<TextView?> = List(4) { null }
    /**
     * Set on the main thread when a load starts and cleared in the worker's finally block, so a
     * failed load does not block later refreshes.
     */
    private var loading = false
    /**
     * Window in hours passed to Api.load; the dashboard buttons set it to 3, 6, 12 or 24.
     */
    private var hours = 6
    private var snapshot = Snapshot.EMPTY
    private var points: List<Pair<Long, Double>> = emptyList()
    /**
     * Reschedules itself after each run, giving one refresh per minute; onResume starts it and
     * onPause removes it, so it does not run while the activity is paused.
     */
    private val tick = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 60_000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = Store.prefs(this).getString("token", "")
        // A missing or empty stored token sends the user to the login screen.
        if (token.isNullOrEmpty()) showLogin() else showDashboard()
    }

    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { executor.shutdown(); super.onDestroy() }

    /**
     * Converts density-independent pixels to pixels and truncates the result: at density 2.75,
     * dp(24) gives 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(24), dp(24), dp(32)) }
    private fun text(value: String, size: Float, color: Int = Color.WHITE) = TextView(this).apply { text = value; textSize = size; setTextColor(color) }
    private fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setTextColor(Color.rgb(4, 47, 46)); setBackgroundColor(Color.rgb(45, 212, 191)); setOnClickListener { action() } }

    private fun showLogin() {
        val email = EditText(this).apply { hint = "Почта"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val password = EditText(this).apply { hint = "Пароль"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val error = text("", 14f, Color.rgb(248, 113, 113))
        // lateinit lets the click lambda refer to the button it is being passed to.
        lateinit var login: Button
        login = button("Войти") {
            // Disabling the button stops a second tap from starting a parallel login; only the
            // failure path enables it again.
            error.text = ""; login.isEnabled = false
            executor.execute {
                // showDashboard already starts a load, so this second refresh returns at once
                // while that load is still running.
                try { Api.login(this, email.text.toString(), password.text.toString()); handler.post { showDashboard(); refresh() } }
                catch (e: Exception) { handler.post { error.text = e.message ?: "Нет связи с сервером"; login.isEnabled = true } }
            }
        }
        setContentView(ScrollView(this).apply { addView(column().apply {
            addView(text("TorneNix", 22f, Color.rgb(45, 212, 191)))
            addView(text("Сахар всегда\nна экране", 34f).apply { setPadding(0, dp(28), 0, dp(8)) })
            addView(text("Войдите тем же аккаунтом, что в личном кабинете. После входа добавьте виджет на домашний экран.", 16f, Color.LTGRAY).apply { setPadding(0, 0, 0, dp(24)) })
            addView(email, MATCH_PARENT, WRAP_CONTENT); addView(password, MATCH_PARENT, WRAP_CONTENT); addView(error); addView(login, MATCH_PARENT, WRAP_CONTENT)
            addView(text("Данные Libre подключаются на сайте app.glucose-portal.example", 12f, Color.GRAY).apply { setPadding(0, dp(18), 0, 0) })
        }) })
    }

    private fun showDashboard() {
        val value = text("—", 64f, Color.rgb(74, 222, 128)).apply { gravity = Gravity.CENTER }
        val trend = text("", 18f).apply { gravity = Gravity.CENTER }
        val status = text("", 16f).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(8)) }
        val age = text("", 13f, Color.GRAY).apply { gravity = Gravity.CENTER }
        val error = text("", 13f, Color.rgb(248, 113, 113)).apply { gravity = Gravity.CENTER }
        // Each dashboard build replaces the chart that render draws into.
        chart = ChartView(this)
        val refreshButton = button("Обновить") { refresh() }
        setContentView(ScrollView(this).apply { addView(column().apply {
            addView(value); addView(trend); addView(status); addView(age); addView(error)
            val buttons = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(16), 0, dp(8)) }
            // Equal weights split the row into four buttons. A tap during a running load only
            // changes hours, and the next refresh uses the new value.
            listOf(3, 6, 12, 24).forEach { option -> buttons.addView(Button(this@MainActivity).apply { text = "$option ч"; setOnClickListener { hours = option; refresh() } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
            addView(buttons); addView(chart, MATCH_PARENT, dp(220)); addView(refreshButton, MATCH_PARENT, WRAP_CONTENT)
            addView(button("Целевые диапазоны") { showThresholds() }, MATCH_PARENT, WRAP_CONTENT)
            // Clearing all preferences removes the token, so refresh and tick stop loading;
            // widgets are asked to redraw before the login screen returns.
            addView(button("Выйти") { Store.prefs(this@MainActivity).edit().clear().apply(); updateWidgets(); showLogin() }.apply { setTextColor(Color.WHITE); setBackgroundColor(Color.DKGRAY) }, MATCH_PARENT, WRAP_CONTENT)
        }) })
        // Shows the last snapshot at once, then starts a fresh load.
        texts = listOf(value, trend, status, age); render(); refresh()
    }

    private fun showThresholds() {
        val labels = linkedMapOf("urgentLow" to "Срочно низкий, ммоль/л", "low" to "Нижняя граница, ммоль/л", "high" to "Верхняя граница, ммоль/л", "veryHigh" to "Очень высокий, ммоль/л", "fastRate" to "Быстрое изменение, ммоль/л/мин")
        // mapValues keeps the label order, and the layout below walks the labels in that same
        // order.
        val fields = labels.mapValues { (_, label) -> EditText(this).apply { contentDescription = label; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL } }
        val error = text("Загрузка настроек…", 14f, Color.LTGRAY)
        lateinit var save: Button
        save = button("Сохранить") {
            error.text = ""
            // Commas are accepted as decimal separators, so "3,9" becomes 3.9; an empty or
            // non-numeric field aborts the save with a message.
            val update = try {
                Thresholds(fields.getValue("urgentLow").text.toString().trim().replace(',', '.').toDouble(), fields.getValue("low").text.toString().trim().replace(',', '.').toDouble(), fields.getValue("high").text.toString().trim().replace(',', '.').toDouble(), fields.getValue("veryHigh").text.toString().trim().replace(',', '.').toDouble(), fields.getValue("fastRate").text.toString().trim().replace(',', '.').toDouble())
            } catch (e: NumberFormatException) { error.text = "Заполните все поля числами"; return@button }
            // Each value must lie in its own inclusive range; for example, 3.0, 3.9, 10, 13.9 and
            // 0.1 all pass.
            if (update.urgentLow !in 2.0..5.0 || update.low !in 3.0..6.0 || update.high !in 7.0..15.0 || update.veryHigh !in 10.0..25.0 || update.fastRate !in 0.05..0.3) {
                error.text = "Допустимо: низкий 2–5 и 3–6, высокий 7–15 и 10–25, скорость 0,05–0,3"; return@button
            }
            // The ranges overlap, so the order is checked separately: urgentLow 4.5 with low 4.0
            // fits both ranges but is rejected here.
            if (!(update.urgentLow < update.low && update.low < update.high && update.high < update.veryHigh)) {
                error.text = "Значения должны строго возрастать: срочно низкий < низкий < высокий < очень высокий"; return@button
            }
            save.isEnabled = false
            executor.execute {
                // After a save, the dashboard is rebuilt and the widgets are asked to redraw.
                try { Api.saveThresholds(this, update); handler.post { showDashboard(); updateWidgets() } }
                catch (e: Exception) { handler.post { error.text = e.message ?: "Не удалось сохранить"; save.isEnabled = true } }
            }
        }.apply { isEnabled = false }
        setContentView(ScrollView(this).apply { addView(column().apply {
            addView(text("Целевые диапазоны", 28f, Color.rgb(45, 212, 191)))
            addView(text("Настройки сохраняются в аккаунте и применяются на сайте, в приложениях и виджетах.", 15f, Color.LTGRAY).apply { setPadding(0, dp(8), 0, dp(20)) })
            labels.entries.forEach { entry -> addView(text(entry.value, 14f, Color.LTGRAY).apply { setPadding(0, dp(10), 0, 0) }); addView(fields.getValue(entry.key), MATCH_PARENT, WRAP_CONTENT) }
            addView(error); addView(save, MATCH_PARENT, WRAP_CONTENT); addView(button("Назад") { showDashboard() }.apply { setTextColor(Color.WHITE); setBackgroundColor(Color.DKGRAY) }, MATCH_PARENT, WRAP_CONTENT)
        }) })
        // Fills each field from the stored thresholds, and any key other than the first four maps
        // to fastRate. Values are printed with two decimals in US locale, then trailing zeros and
        // a bare dot are cut: 10.0 gives "10.00", then "10.", then "10", while 3.9 gives "3.9". If
        // loading fails, the message stays and save remains disabled.
        executor.execute { try { val current = Api.thresholds(this); handler.post { fields.forEach { (key, field) -> val src = when (key) { "urgentLow" -> current.urgentLow; "low" -> current.low; "high" -> current.high; "veryHigh" -> current.veryHigh; else -> current.fastRate }; field.setText(String.format(Locale.US, "%.2f", src).trimEnd('0').trimEnd('.')) }; error.text = ""; save.isEnabled = true } } catch (e: Exception) { handler.post { error.text = e.message ?: "Не удалось загрузить настройки" } } }
    }

    /**
     * The view arguments default to the text views of the last dashboard built, so every load
     * reaches them as it reaches the chart. The initialization check covers calls made before
     * any dashboard has built a chart.
     */
    private fun render(value: TextView? = texts[0], trend: TextView? = texts[1], status: TextView? = texts[2], age: TextView? = texts[3]) {
        val color = colorFor(snapshot.status)
        value?.apply { text = "${snapshot.valueText}  ${snapshot.arrow}"; setTextColor(color) }
        trend?.text = "ммоль/л · ${snapshot.trend}"
        // Capitalizes the first letter of the status with a locale-independent rule.
        status?.apply { text = snapshot.status.replaceFirstChar { it.uppercase(Locale.ROOT) }; setTextColor(color) }
        age?.text = snapshot.ageText
        if (::chart.isInitialized) chart.update(points, snapshot.low, snapshot.high)
    }

    private fun refresh() {
        // Returns without loading when a load is already running or no token is stored, which
        // covers ticks on the login screen.
        if (loading || Store.prefs(this).getString("token", "").isNullOrEmpty()) return
        loading = true
        executor.execute {
            // snapshot and points are replaced only on the main thread and only after a successful
            // load.
            try { val result = Api.load(this, hours); handler.post { snapshot = result.snapshot; points = result.points; render(); updateWidgets() } }
            catch (e: Exception) { /* Сохраняем последнее успешное значение. */ }
            finally { loading = false }
        }
    }

    private fun updateWidgets() {
        val intent = Intent(this, GlucoseWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Targets every placed instance of the provider; when none is placed, the array is
            // empty.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this@MainActivity).getAppWidgetIds(ComponentName(this@MainActivity, GlucoseWidgetProvider::class.java)))
        }
        sendBroadcast(intent)
    }

    companion object {
        /**
         * Maps the in-range status to green, both low levels to red and both high levels to amber;
         * any other string, including an empty one, gets gray.
         */
        fun colorFor(status: String) = when (status) {
            "норма" -> Color.rgb(74, 222, 128)
            "низкий", "срочно низкий" -> Color.rgb(248, 113, 113)
            "высокий", "очень высокий" -> Color.rgb(251, 191, 36)
            else -> Color.GRAY
        }
    }
}
