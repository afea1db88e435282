/*
 * Shows a sensor series as a header with the latest reading, its unit and min/max/count summary,
 * above a filled line chart with a numeric Y axis. SensorLineChart picks between a waiting
 * placeholder and the chart. Chart builds a remembered draw lambda that scales the series to a
 * rounded Y range, draws four grid lines with labels, thins long series to about one column per 2
 * dp, then fills and strokes the path and marks the newest sample at the right edge.
 */
package com.pelbetia.sensenfc.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbetia.sensenfc.ui.theme.inkMuted
import com.pelbetia.sensenfc.ui.theme.outline
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Live-updating line/area chart with a Y axis on the left and the last sample
 * called out in the header.
 */
@Composable
fun SensorLineChart(
    data: List<Float>,
    label: String,
    lineColor: Color,
    yAxisLabel: String,
    modifier: Modifier = Modifier,
) {
    Panel(modifier.fillMaxWidth()) {
        ChartHeader(label, lineColor, data, yAxisLabel)

        Spacer(Modifier.height(10.dp))

        // Fewer than two samples cannot form a line. The placeholder also keeps Chart from running
        // on an empty list, where min() and max() would throw.
        if (data.size < 2) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Waiting for samples…",
                    style = MaterialTheme.typography.bodySmall,
                    color = inkMuted,
                )
            }
        } else {
            Chart(data, lineColor, Modifier.fillMaxWidth().height(170.dp))
        }
    }
}

@Composable
private fun ChartHeader(label: String, color: Color, data: List<Float>, yAxisLabel: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SectionLabel(label, color = color)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                // The latest sample is shown to one decimal with US formatting, so the separator
                // is always a dot; an empty series shows a dash.
                Text(
                    text = if (data.isEmpty()) "—" else String.format(Locale.US, "%.1f", data.last()),
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    text = yAxisLabel,
                    modifier = Modifier.padding(bottom = 3.dp),
                    style = MaterialTheme.typography.titleMedium,
                    color = inkMuted,
                )
            }
            // The min/max/count summary is left out for an empty list, because min() and max()
            // throw on one.
            if (data.isNotEmpty()) {
                Text(
                    text = String.format(
                        Locale.US,
                        "min %.1f · max %.1f · %d samples",
                        data.min(), data.max(), data.size,
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = inkMuted,
                    modifier = Modifier.padding(bottom = 5.dp),
                )
            }
        }
    }
}

@Composable
private fun Chart(data: List<Float>, lineColor: Color, modifier: Modifier) {
    // The draw lambda is remembered per series and set of colours.
    val axisColor = inkMuted
    val gridColor = outline
    // Keying remember on the list and colours means a new list instance or a theme colour change
    // rebuilds the lambda. Otherwise the cached lambda is reused on each redraw.
    val onDraw: DrawScope.() -> Unit = remember(data, lineColor, gridColor, axisColor) {
        {
            val axisWidth = 34.dp.toPx()   // left margin carrying the Y-axis numbers
            val plotLeft = axisWidth
            val plotRight = size.width
            val plotWidth = plotRight - plotLeft
            val plotHeight = size.height

            var min = data.min()
            var max = data.max()
            // A nearly flat series is widened to a span of 1 around its midpoint. For example,
            // 20.2..20.6 becomes 19.9..20.9.
            if (max - min < 1f) {
                val mid = (min + max) / 2f
                min = mid - 0.5f; max = mid + 0.5f
            }
            val pad = (max - min) * 0.15f
            min -= pad; max += pad
            // Continuing the example, 15% padding gives 19.75..21.05. Rounding outward to whole
            // numbers gives 19..22, so the four ticks land on 19, 20, 21 and 22.
            min = floor(min); max = ceil(max)

            // Maps min to the bottom (plotHeight) and max to the top (0), inverting the value axis
            // to screen coordinates.
            fun toY(v: Float) = plotHeight - ((v - min) / (max - min)) * plotHeight

            // Y-axis value ticks along the left margin, with light horizontal guides.
            val labelPaint = Paint().apply {
                color = axisColor.toArgb()
                textSize = 10.sp.toPx()
                isAntiAlias = true
                textAlign = Paint.Align.RIGHT
            }
            for (i in 0..3) {
                val v = min + (max - min) * i / 3f
                val y = toY(v)
                drawLine(
                    color = gridColor,
                    start = Offset(plotLeft, y),
                    end = Offset(plotRight, y),
                    strokeWidth = 1.dp.toPx(),
                )
                // Labels are right-aligned 6 dp left of the plot. The baseline sits 4 dp below the
                // grid line and is clamped to [10 dp, height], so the top label is not clipped.
                drawContext.canvas.nativeCanvas.drawText(
                    String.format(Locale.US, "%.0f", v),
                    plotLeft - 6.dp.toPx(),
                    (y + 4.dp.toPx()).coerceIn(10.dp.toPx(), plotHeight),
                    labelPaint,
                )
            }

            // Min/max-decimate to roughly one column per 2 dp: the true peak/trough within
            // each column are connected, so spikes are kept.
            val targetPoints = max(2, (plotWidth / 2.dp.toPx()).toInt())
            val points = ArrayList<Offset>()
            // When every sample fits, each one gets its own x, spread evenly so the last lands on
            // plotRight. The caller guarantees size ≥ 2, so size - 1 is never zero.
            if (data.size <= targetPoints) {
                data.forEachIndexed { i, v ->
                    points += Offset(plotLeft + i * plotWidth / (data.size - 1), toY(v))
                }
            } else {
                // For example, 1000 samples over 150 columns gives about 6.67 samples per column.
                // Column 0 then covers indices 0 to 5.
                val samplesPerColumn = data.size.toFloat() / targetPoints
                for (col in 0 until targetPoints) {
                    val x = plotLeft + col * plotWidth / (targetPoints - 1)
                    val start = (col * samplesPerColumn).toInt()
                    // Forcing end past start keeps every bucket non-empty, so max() and min() on
                    // it cannot throw.
                    val end = min(data.size, ((col + 1) * samplesPerColumn).toInt()).coerceAtLeast(start + 1)
                    val bucket = data.subList(start, end)
                    // Max then min at the same x draws a vertical stroke across each column's full
                    // range.
                    points += Offset(x, toY(bucket.max()))
                    points += Offset(x, toY(bucket.min()))
                }
            }

            val line = Path()
            points.forEachIndexed { i, o -> if (i == 0) line.moveTo(o.x, o.y) else line.lineTo(o.x, o.y) }

            // The fill follows the line, drops to the bottom at the last x, runs back along the
            // bottom to the first x and closes.
            val area = Path().apply {
                addPath(line)
                lineTo(points.last().x, plotHeight)
                lineTo(points.first().x, plotHeight)
                close()
            }
            // The gradient fades from 28% line colour at the top to transparent at the bottom of
            // the canvas.
            drawPath(
                area,
                brush = Brush.verticalGradient(
                    colors = listOf(lineColor.copy(alpha = 0.28f), Color.Transparent),
                    startY = 0f,
                    endY = plotHeight,
                ),
            )

            drawPath(
                path = line,
                color = lineColor,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )

            // The marker sits at plotRight, where the last sample or last column is always placed.
            // It uses the actual last value, not a bucket extreme.
            val last = Offset(plotRight, toY(data.last()))
            drawCircle(color = lineColor.copy(alpha = 0.25f), radius = 7.dp.toPx(), center = last)
            drawCircle(color = Color.White, radius = 3.dp.toPx(), center = last)
        }
    }

    Canvas(modifier = modifier, onDraw = onDraw)
}
