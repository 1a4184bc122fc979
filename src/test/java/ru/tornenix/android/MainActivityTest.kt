/*
 * Runs MainActivity and the glucose widget under Robolectric against an in-process GlucosePortal
 * that answers from a temporary readings file. Before each test the portal starts on a free port
 * and tornenix.server points Api at it. After each test the server stops and the property is
 * cleared. RecordingCanvas files every canvas under the bitmap it draws into, so a test can take
 * the bitmap an ImageView shows and read back its drawn texts and lines. Views are found by
 * walking the window's view tree and matching text, and waitUntil keeps idling the main looper
 * until a condition holds.
 */
package ru.tornenix.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import stubs.GlucosePortal

/** Robolectric's canvas, which records what it draws, findable by the bitmap it draws into. */
@Implements(Canvas::class)
class RecordingCanvas : ShadowLegacyCanvas() {
    /**
     * Robolectric runs this whenever Canvas(bitmap) is constructed, so each chart bitmap can later
     * be mapped to the canvas that drew it.
     */
    @Implementation
    override fun __constructor__(bitmap: Bitmap) { super.__constructor__(bitmap); drawn[bitmap] = this }

    /**
     * Keys are weak, so a bitmap that nothing else holds drops out of the map.
     */
    companion object { val drawn = WeakHashMap<Bitmap, RecordingCanvas>() }
}

/**
 * The shadows setting makes every Canvas in these tests a RecordingCanvas.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCanvas::class])
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Unix seconds, shared by the readings file and time(), so the expected labels name the same
     * minutes as the written readings.
     */
    private val now = System.currentTimeMillis() / 1000
    private lateinit var portal: GlucosePortal

    @Before fun startPortal() {
        // 8.4 two and a half minutes ago, up 0.6 in five minutes: fast rising for fast_rate 0.1.
        val readings = listOf(72000 to 3.5, 36000 to 11.0, 18000 to 3.6, 7200 to 7.5, 450 to 7.8, 150 to 8.4)
        // Each reading becomes a "seconds,value" line; 150 to 8.4 gives "now-150,8.4".
        val file = folder.newFile().apply { writeText(readings.joinToString("\n") { (ago, v) -> "${now - ago},$v" }) }
        // Port 0 lets the system pick a free port, which the next line reads back.
        portal = GlucosePortal(0, EMAIL, PASSWORD, file.toPath())
        System.setProperty("tornenix.server", "http://127.0.0.1:${portal.server.address.port}")
    }

    @After fun stopPortal() { portal.server.stop(0); System.clearProperty("tornenix.server") }

    @Test fun launchOpensLoginWithoutTokenAndDashboardWithOne() {
        assertTrue("Войти" in launch().texts())
        // The dashboard still opens for a token the portal never handed out, so the screen follows
        // the stored token alone.
        Store.prefs(app).edit().putString("token", "stored").apply()
        assertTrue("Обновить" in launch().texts())
    }

    @Test fun logInShowsThePortalsErrorThenTheComputedSnapshot() {
        val activity = launch()
        val (email, password) = activity.views().filterIsInstance<EditText>()
        val login = activity.button("Войти")
        // The mask keeps only the class bits, so any text variation passes.
        assertEquals(InputType.TYPE_CLASS_TEXT, email.inputType and InputType.TYPE_MASK_CLASS)
        email.setText(EMAIL); password.setText("wrong"); login.performClick()
        // The button stays disabled until the call returns, which is why the next line waits for
        // it.
        assertFalse(login.isEnabled)
        waitUntil { login.isEnabled }
        assertTrue("Неверная почта или пароль" in activity.texts())
        password.setText(PASSWORD); login.performClick()
        waitUntil { "8,4  ↑" in activity.texts() }
        // "2 мин назад" comes from age_min = 150 s / 60 = 2 in whole minutes. "Норма" holds
        // because 8.4 is between low 3.9 and high 10.
        assertTrue(activity.texts().containsAll(listOf("ммоль/л · быстро растёт", "Норма", "2 мин назад")))
        assertTrue(Store.prefs(app).getString("token", "")!!.isNotEmpty())
    }

    @Test fun dashboardChartsThePointsOfTheChosenHours() {
        val activity = loggedIn()
        // This looks up the shown bitmap on every call, since each load sets a new bitmap.
        val chart = { RecordingCanvas.drawn[((activity.views().single { it is ChartView } as ImageView).drawable as BitmapDrawable).bitmap] }
        // The first window starts at the 5-hour reading and leaves out the 10-hour one.
        waitUntil { chart()?.timeLabels() == listOf(time(18000), time(150)) }
        // A tap while a load still runs only sets the hours, so the test taps again as a person would.
        for ((label, ago) in listOf("3 ч" to 7200, "24 ч" to 72000)) {
            // "3 ч" covers 10800 s, so the first point is 7200 s old. "24 ч" takes all six
            // readings, so the five segments end at 11.0, 3.6, 7.5, 7.8 and 8.4. Against low 3.9
            // and high 10 these give the amber, red and three greens checked below.
            waitUntil { activity.button(label).performClick(); chart()?.timeLabels() == listOf(time(ago), time(150)) }
        }
        // The low and high lines, then a segment a point, coloured for the zone of its end point.
        assertEquals(listOf(AMBER, RED, GREEN, GREEN, GREEN), chart()!!.lineColors().drop(2))
    }

    @Test fun thresholdEditorShowsChecksAndSavesTheAccountsValues() {
        val activity = loggedIn()
        waitUntil { "Норма" in activity.texts() }
        activity.button("Целевые диапазоны").performClick()
        val save = activity.button("Сохранить")
        waitUntil { save.isEnabled }
        val fields = activity.views().filterIsInstance<EditText>()
        // The portal sends 3.0 and 10.0, which the editor shows without the ".0".
        assertEquals(listOf("3", "3.9", "10", "13.9", "0.1"), fields.map { it.text.toString() })
        fun saveWith(vararg values: String) { values.forEachIndexed { i, v -> fields[i].setText(v) }; save.performClick() }
        saveWith("3", "3,9", "")
        assertTrue("Заполните все поля числами" in activity.texts())
        // These values rise strictly, so the range message comes from a limit on a single field.
        saveWith("3", "3,9", "8", "13,9", "0,5")
        assertTrue(activity.texts().any { it.startsWith("Допустимо:") })
        saveWith("4,5", "4", "8", "13,9", "0,1")
        assertTrue(activity.texts().any { it.startsWith("Значения должны строго возрастать") })
        saveWith("3", "3,9", "8", "13,9", "0,1")
        // With high set to 8, the newest reading 8.4 is above high and at most 13.9, so its status
        // becomes высокий.
        waitUntil { "Высокий" in activity.texts() }
    }

    @Test fun logOutForgetsTheTokenAndShowsTheLogin() {
        val activity = loggedIn()
        activity.button("Выйти").performClick()
        // Log out clears the token at once, with no wait.
        assertEquals("", Store.prefs(app).getString("token", ""))
        assertTrue("Войти" in activity.texts())
    }

    @Test fun widgetShowsEachLoadAndTheEmptySnapshotAfterLogOut() {
        // createWidgets calls onUpdate directly, with no PendingResult to finish; the broadcasts that
        // MainActivity sends reach the provider as Android delivers them.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidgets(GlucoseWidgetProvider::class.java, R.layout.glucose_widget, 1).single()
        // The shadow applies each update on the provider's thread, a view at a time, so the test
        // waits for the whole widget rather than for its first view.
        fun shown() = listOf(R.id.widget_value, R.id.widget_arrow, R.id.widget_status, R.id.widget_age).map { widgets.getViewFor(id).findViewById<TextView>(it)!!.text.toString() }
        // The ImageView has no bitmap drawable before the first update, so the key is null and the
        // lookup gives null.
        fun chart() = RecordingCanvas.drawn[(widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_chart)!!.drawable as? BitmapDrawable)?.bitmap]
        val activity = loggedIn()
        waitUntil { shown() == listOf("8,4", "↑", "Норма", "2 мин назад") && chart()?.timeLabels() == listOf(time(18000), time(150)) }
        activity.button("Выйти").performClick()
        waitUntil { shown() == listOf("—", "→", "Нет данных", "Нет данных") }
    }

    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Api.login stores a token before launch, so the activity opens on the dashboard.
     */
    private fun loggedIn(): Activity { Api.login(app, EMAIL, PASSWORD); return launch() }

    private fun waitUntil(condition: () -> Boolean) {
        // 500 passes with a 10 ms sleep each give at least five seconds. Idling the main looper
        // runs whatever has been posted to it before each check.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(10) }
        fail("not reached in time")
    }

    /**
     * Uses the default locale and time zone, e.g. now-150 formats as the "HH:mm" of two and a half
     * minutes ago.
     */
    private fun time(ago: Int) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((now - ago) * 1000))
    /**
     * Skips the canvas's first three drawn texts and keeps the rest, which the tests expect to be
     * the first and last point times.
     */
    private fun RecordingCanvas.timeLabels() = (3 until textHistoryCount).map { getDrawnTextEvent(it).text }
    private fun RecordingCanvas.lineColors() = (0 until linePaintHistoryCount).map { getDrawnLine(it).paint.color }
    /**
     * Pre-order walk, so a parent comes before its children and children keep their layout order.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    private fun Activity.views() = all(window.decorView)
    private fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * single fails the test if no button, or more than one, carries the label.
     */
    private fun Activity.button(label: String) = views().filterIsInstance<Button>().single { it.text == label }

    private companion object {
        const val EMAIL = "anna@example.ru"
        const val PASSWORD = "s3cret"
        /**
         * Opaque ARGB values; toInt wraps each Long to the negative Int that Paint.color returns.
         */
        const val RED = 0xFFF87171.toInt()
        const val AMBER = 0xFFFBBF24.toInt()
        const val GREEN = 0xFF4ADE80.toInt()
    }
}
