/*
 * The dashboard's chart: shows the bitmap that GlucoseWidgetProvider.chart draws for the widget,
 * scaled to the view's bounds.
 */
package ru.tornenix.android

import android.content.Context
import android.widget.ImageView

class ChartView(context: Context) : ImageView(context) {
    init { scaleType = ScaleType.FIT_XY }

    fun update(points: List<Pair<Long, Double>>, low: Double, high: Double) =
        setImageBitmap(GlucoseWidgetProvider.chart(points, low, high))
}
