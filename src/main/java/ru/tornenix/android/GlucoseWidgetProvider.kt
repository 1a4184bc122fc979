/*
 * Renders the home-screen glucose widget: onUpdate loads data on a background thread, render fills
 * the layout from the snapshot, and chart draws the points into a bitmap for the image view. A
 * failed load still updates every widget, using the empty snapshot with no points. All widget ids
 * get views from the same single load, and tapping any of them opens MainActivity.
 */
package ru.tornenix.android

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/** Виджет на домашний экран: показывает свежее значение и график с трендом. */
class GlucoseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the update broadcast alive after onUpdate returns; finish in the finally
        // block releases it even if rendering throws.
        val pending = goAsync()
        executor.execute {
            try {
                // Any load error falls back to Snapshot.EMPTY with no points, so the widgets are
                // still updated.
                val data = try { Api.load(context, 6) } catch (e: Exception) {
                    GlucoseData(Snapshot.EMPTY, emptyList())
                }
                for (id in ids) manager.updateAppWidget(id, render(context, data))
            } finally {
                pending.finish()
            }
        }
    }

    private fun render(context: Context, data: GlucoseData): RemoteViews {
        val snap = data.snapshot
        val views = RemoteViews(context.packageName, R.layout.glucose_widget)
        views.setTextViewText(R.id.widget_value, snap.valueText)
        views.setTextViewText(R.id.widget_arrow, snap.arrow)
        views.setTextViewText(R.id.widget_status, snap.status.replaceFirstChar { it.uppercase() })
        views.setTextViewText(R.id.widget_age, snap.ageText)
        views.setTextColor(R.id.widget_value, MainActivity.colorFor(snap.status))
        views.setTextColor(R.id.widget_arrow, MainActivity.colorFor(snap.status))
        views.setImageViewBitmap(R.id.widget_chart, chart(data.points, snap.low, snap.high))

        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same immutable pending
        // intent.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
        return views
    }

    companion object {
        /**
         * A single shared thread runs all widget updates in order, so overlapping broadcasts never
         * render at the same time.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /** График, который рисуется сразу в растровом изображении для ImageView. */
        fun chart(points: List<Pair<Long, Double>>, low: Double, high: Double): Bitmap {
            val w = 600; val h = 240
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Fewer than two points cannot form a segment, and xAt would divide by size minus one,
            // which is zero, so an empty bitmap is returned.
            if (points.size < 2) return bmp

            val left = 56f; val right = w - 4f; val top = 14f; val bottom = h - 36f
            fun xAt(i: Int) = left + (right - left) * i / (points.size - 1)
            // The vertical range always covers at least 2 to 12 and pads the data by 1 on either side.
            // For example, values 4 to 9 give a range of 2 to 12, and yAt(7) = 190 * 0.5 + 14 = 109.
            val minV = min(2.0, points.minOf { it.second } - 1.0)
            val maxV = max(12.0, points.maxOf { it.second } + 1.0)
            fun yAt(v: Double) = (bottom - top) * (1 - (v - minV) / (maxV - minV)).toFloat() + top

            val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33494B5C; strokeWidth = 2f }
            canvas.drawLine(left, yAt(low), right, yAt(low), gridPaint)
            canvas.drawLine(left, yAt(high), right, yAt(high), gridPaint)

            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9CA3AF.toInt(); textSize = 20f }
            // Three axis labels mark the minimum, middle and maximum with a decimal comma; the +7
            // offset lowers the baseline toward the level it labels.
            for (v in listOf(minV, (minV + maxV) / 2, maxV)) {
                canvas.drawText(String.format(Locale.US, "%.1f", v).replace('.', ','), 0f, yAt(v) + 7, labelPaint)
            }

            // линия в цвет зоны
            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 6f; strokeCap = Paint.Cap.ROUND }
            for (i in 1 until points.size) {
                val v = points[i].second
                // Each segment takes the color of its end point, so a segment leading into an
                // out-of-range value is already colored for that zone.
                linePaint.color = when {
                    v < low -> 0xFFF87171.toInt()
                    v > high -> 0xFFFBBF24.toInt()
                    else -> 0xFF4ADE80.toInt()
                }
                canvas.drawLine(xAt(i - 1), yAt(points[i - 1].second), xAt(i), yAt(v), linePaint)
            }

            // подписи времени: первая и последняя точка
            val tFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
            for (i in listOf(0, points.size - 1)) {
                // The first label is left-aligned and the last right-aligned so both stay inside the
                // bitmap; times are in seconds, hence the multiplication by 1000.
                labelPaint.textAlign = if (i == 0) Paint.Align.LEFT else Paint.Align.RIGHT
                canvas.drawText(tFmt.format(Date(points[i].first * 1000)), xAt(i), h - 6f, labelPaint)
            }
            return bmp
        }
    }
}
